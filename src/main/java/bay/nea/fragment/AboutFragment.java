/*
 * Shows the about page: onCreateView wraps the about layout in a new FrameLayout, makes the link
 * text clickable, opens the logo's tag as a browser URL, and fills the developer line with the
 * app's version name. On a configuration change the same frame is emptied and filled again through
 * populateViews, which reads the activity saved in onAttach.
 */
package bay.nea.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import bay.nea.R;

public class AboutFragment extends PageFragment
{
	/**
	 * The frame returned by onCreateView; onConfigurationChanged relies on it already existing,
	 * because it empties it before refilling it.
	 */
	private FrameLayout view;
	Activity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Névjegy");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Removing the old children first keeps the second inflate from stacking a new copy of the
		// layout over the old one.
		view.removeAllViewsInLayout();
		super.onConfigurationChanged(newConfig);
		populateViews(getActivity().getLayoutInflater(), (ViewGroup) getView());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = new FrameLayout(getActivity());
		populateViews(inflater, view);
		return view;
	}

	private void populateViews(LayoutInflater layoutInflater, ViewGroup root) {
		// With a root given, inflate attaches the layout to root and returns root, so the lookups
		// below search the whole frame.
		View view = layoutInflater.inflate(R.layout.fragment_about, root);
		TextView tv = (TextView) view.findViewById(R.id.link);

		tv.setMovementMethod(LinkMovementMethod.getInstance());
		View logo = view.findViewById(R.id.pte_logo);

		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The logo view's tag must hold the URL as a String; any other tag type fails this
				// cast.
				String url = (String)view.getTag();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});


		try {
			// If the package is not found, the exception is only printed and the developer text
			// keeps its layout value.
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			TextView dev = (TextView)view.findViewById(R.id.developer);
			dev.setText(activity.getResources().getString(R.string.about_creator, info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}
}
