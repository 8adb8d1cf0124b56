/*
 * Shows the loading screen with the toolbar and menu drawer turned off through the
 * HealthController activity. If showAnimation(true) was called before the view is built, the logo
 * fades in and bounces downward. When that animation ends, the progress indicator replaces it, and
 * one second later the controller is told the start animation finished. Without the flag, only the
 * progress indicator shows and no finish callback is made.
 */
package bay.nea.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;

import bay.nea.Logg;
import bay.nea.R;
import bay.nea.interfaces.HealthController;

public class AnimationFragment extends Fragment
{
	public final static String TAG = "animationfragment";
	boolean startWithAnimation;
	/**
	 * Set from the activity in onAttach. If the activity is not a HealthController, the failed
	 * cast is only printed, this stays null, and onCreateView fails on its first use.
	 */
	HealthController controller;

	public AnimationFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.controller = (HealthController)activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns this so it can be chained after construction; it affects only views created after
	 * the call.
	 */
	public AnimationFragment showAnimation(boolean withAnimation) {
		startWithAnimation = withAnimation;
		return this;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.loading_view, container, false);


		controller.showToolbar(false);
		controller.enableMenuDrawer(false);

		final View mProgressLoadingView = view.findViewById(R.id.login_progress_loading);
		final View mLogoView = view.findViewById(R.id.logo_view);
		if (startWithAnimation) {
			Logg.m("animate...");
			mProgressLoadingView.setVisibility(View.GONE);
			mLogoView.setVisibility(View.VISIBLE);

			mLogoView.setAlpha(0f);
			// The logo starts 400 px above its place and moves down by 300, so it settles 100 px
			// above its layout position.
			mLogoView.setTranslationY(-400);
			mLogoView.animate().alpha(1f).translationYBy(300).setDuration(1500).setInterpolator(new BounceInterpolator())
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressLoadingView.setVisibility(View.VISIBLE);
							mLogoView.setVisibility(View.GONE);
							// Uses the controller's handler so the finish callback runs 1000 ms
							// after the progress view appears.
							controller.getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									controller.onStartAnimationFinished();
								}
							}, 1000);
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					}).start();
		} else {
			mProgressLoadingView.setVisibility(View.VISIBLE);
			mLogoView.setVisibility(View.GONE);
		}

		return view;
	}
}
