/*
 * Shows one exercise passed in the arguments: its title, description, optional tips, an optional
 * warning, and an image loaded by the image loader with this fragment as listener. For URIs ending
 * in gif, the image is read again from the disk cache so it can animate. If the shared Timer is
 * already running when the view is built, an indefinite snackbar shows the time and a stop action,
 * and the fragment observes the timer from onResume to onPause. On detach, the exercise id and the
 * seconds since view creation go to the activity, which must implement ExerciseCloseListener, and
 * the shared instance is cleared.
 */
package bay.nea.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.Exercise;
import bay.nea.interfaces.HealthController;
import bay.nea.misc.Timer;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/*
 * Egy gyakorlat részletes leírását tartalmazó view contextbe helyezett fragment
 * */
public class ExerciseDetailFragment extends Fragment implements ImageLoadingListener, Observer
{
	public static final String EXERCISE = "exercise";
	public static final String WARNING = "warning";
	/**
	 * The single instance handed out by getInstance; onDetach resets it to null, so the next call
	 * builds a new fragment.
	 */
	private static ExerciseDetailFragment detailFragmentInstance = null;
	private Exercise exercise;

	private GifImageView exerciseImageView;

	// Activity context
	private Context mContext;

	private View root;
	/**
	 * Wall-clock time in milliseconds, taken in onCreateView; onDetach turns the difference into
	 * whole seconds.
	 */
	private long startedTime;
	private ExerciseCloseListener closeListener;
	private boolean showWarning;
	private HealthController controller;
	private Timer timer;
	/**
	 * Non-null only after makeSnackbar ran, which onResume uses to decide whether to observe the
	 * timer again.
	 */
	private Snackbar snackbar;

	/**
	 * Builds the instance lazily on the first call and returns that same object until onDetach
	 * clears the field.
	 */
	public static ExerciseDetailFragment getInstance() {
		if (detailFragmentInstance == null) {
			detailFragmentInstance = new ExerciseDetailFragment();
		}
		return detailFragmentInstance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Context beállítása
		mContext = activity;

		try {
			closeListener = (ExerciseCloseListener)activity;
			// ExerciseCloseListener extends HealthController, so this cast succeeds whenever the
			// one above does; if the first cast fails, both fields stay null.
			controller = (HealthController)activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Fragment indítás response eljárás
	 * */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// mContext is already set here because onAttach runs before onCreate.
			setSharedElementReturnTransition(TransitionInflater.from(mContext).inflateTransition(R.transition.exercise_menu_transition));
		}
		// Lekérdezni a paraméterekkel átküldött gyakorlatot
		exercise = getArguments().getParcelable(EXERCISE);
		// Arguments are required, because they are read without a null check.
		showWarning = getArguments().getBoolean(WARNING, false);
		setHasOptionsMenu(true);

		timer = Timer.getInstance();
	}

	/*
	 * Content view inflate
	 * */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflate
		root = inflater.inflate(R.layout.fragment_exercise_details, container, false);

		// Kellékek beállítása

		//Get view items
		TextView titleTextView = (TextView) root.findViewById(R.id.exercise_title);
		TextView descriptionTextView = (TextView) root.findViewById(R.id.exercise_description);
		TextView tipsTextView = (TextView) root.findViewById(R.id.exercise_tips);
		// A null tips value hides the tips view; the warning view follows the WARNING flag, which
		// defaults to false.
		tipsTextView.setVisibility(exercise.getTips() == null? View.GONE : View.VISIBLE);
		root.findViewById(R.id.exercise_warning).setVisibility(showWarning? View.VISIBLE : View.GONE);
		if (exercise.getTips() != null) {
			tipsTextView.setText(exercise.getTips());
		}
		exerciseImageView = (GifImageView) root.findViewById(R.id.exercise_picture);

		titleTextView.setText(exercise.getTitle());
		descriptionTextView.setText(exercise.getDescription());

		// Bitmap betöltés ASYNC módban (UIL)
		if (!exercise.getImageResource().equals("")) {
			// Bitmap betöltés
			HealthApplication.getImageLoader().displayImage(exercise.getImageResource(), exerciseImageView, this);
		}  else {
			// An empty image resource clears both background and image, so no image and no loading
			// animation appear.
			exerciseImageView.setBackgroundResource(0);
			exerciseImageView.setImageResource(0);
		}

		exerciseImageView.postInvalidate();

		// Kezdés idejének feljegyzése
		startedTime = System.currentTimeMillis();

		// The snackbar appears only if the timer was already running when the view was created.
		// The observer added here is removed in onPause and added again in onResume.
		if (timer.isRunning()) {
			timer.addObserver(this);
			makeSnackbar();
		}

		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("Ex fragment", "onOptionsItemSelected "+item.getTitle());

		switch (item.getItemId()) {
			case android.R.id.home:
				Log.d("Ex fragment", "home pressed");
				// Home pops the back stack to return to the list; any other item returns false so
				// other handlers can take it.
				getActivity().getSupportFragmentManager().popBackStack();
				return true;
		}

		return false;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		Logg.m("Detail Bitmap onLoadingStarted");
		// The loading_animation drawable must be an AnimationDrawable for the cast below, and it
		// is started by hand.
		exerciseImageView.setImageResource(R.drawable.loading_animation);
		exerciseImageView.setScaleType(ImageView.ScaleType.CENTER);
		AnimationDrawable drawable = (AnimationDrawable) exerciseImageView.getDrawable();
		drawable.start();
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		Logg.m("Detail Bitmap onLoadingFailed");
		exerciseImageView.setImageResource(0);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		Logg.m("Detail Bitmap onLoadingComplete " + loadedImage.getByteCount());
		exerciseImageView.setImageResource(0);
		Drawable drawable = null;
		// GIF URIs are rebuilt from the cached file so they animate; if that read fails, drawable
		// stays null and the view is left empty.
		if (imageUri.endsWith("gif")) {
			try {
				drawable = new GifDrawable(HealthApplication.getImageLoader().getDiskCache().get(imageUri));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			drawable = new BitmapDrawable(loadedImage);
		}
		exerciseImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		exerciseImageView.setImageDrawable(drawable);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		Logg.m("Detail Bitmap onLoadingCancelled");
		exerciseImageView.setImageResource(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		controller.showToolbar(true);
		controller.setHomeAsUp(true);
		controller.enableMenuDrawer(false);
		// Re-observes only when a snackbar was made in onCreateView, which balances the observer
		// removal in onPause.
		if (snackbar != null)
			timer.addObserver(this);
	}

	private void makeSnackbar() {

		snackbar = Snackbar.make(root, timer.getTimeString(), Snackbar.LENGTH_INDEFINITE)
				.setAction("Leállít", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						timer.stopTimer();
					}
				});

		// Frequent timer updates are turned on only while the snackbar's view is attached to a
		// window.
		snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				timer.setIntenseUpdate(true);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				timer.setIntenseUpdate(false);
			}
		});

		snackbar.show();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Uses the same transition name as the list screen's snackbar so the two can be paired
			// as a shared element.
			snackbar.getView().setTransitionName(ExercisesFragment.SNACKBAR_TRANSITION_NAME);
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		timer.deleteObserver(this);
	}

	@Override
	public void onDetach() {
		Logg.m("Detail detached");
		// Eltelt idő meghatározása
		closeListener.OnExerciseClosed(exercise.getId(), (int) ((System.currentTimeMillis() - startedTime)/1000));
		detailFragmentInstance = null;
		super.onDetach();
	}


	@Override
	public void update(Observable observable, Object data) {
		// The timer calls this on each notification; snackbar is set here because the observer is
		// only added together with it.
		this.snackbar.setText(timer.getTimeString());
	}

	/*
	 * Interface, amelyen keresztül a fragment bezárásakor a gyakorlat azonosítója
	 * és a gyakorlattal eltöltött idő (másodpercben) visszajelezhető
	 * */
	public interface ExerciseCloseListener extends HealthController {
		/**
		 * Receives the exercise id and the whole seconds that passed between view creation and
		 * detach.
		 */
		public void  OnExerciseClosed(int exerciseId, int seconds);
	}
}
