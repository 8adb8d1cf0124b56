/*
 * Builds the exercise list from the user's disease levels in onCreate. For each level it picks the
 * period that fits the current week, joins the exercise ids, and keeps the smallest repetition,
 * intensity and duration. It then filters and sorts the global exercise list. A non-empty result
 * shows a RecyclerView with a timer button, and the shared Timer gets duration * 60; an empty
 * result shows an empty layout with no timer. While the timer runs, an indefinite snackbar with
 * the time and a stop action replaces the button, and the fragment observes the timer from
 * onResume to onPause. Tapping a row opens the shared detail fragment with the exercise and the
 * hypertonia warning flag.
 */
package bay.nea.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.transition.Slide;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;
import bay.nea.adapter.ExerciseAdapter;
import bay.nea.data.Disease;
import bay.nea.data.Exercise;
import bay.nea.data.User;
import bay.nea.misc.Timer;
import bay.nea.misc.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/*
 * RecyclerView-ban gyakorlatokat listázó fragment.
 * A fragment mindenkor a user állapotának megfelelő információkat jeleníti meg.
 * */
public class ExercisesFragment extends PageFragment implements ExerciseAdapter.ExerciseListListener, Observer
{
	public static final String SNACKBAR_TRANSITION_NAME = "snackbar";
	public final static String TAG="exercisesfragment";

	// Adapter
	private ExerciseAdapter mExerciseAdapter;
	// Recycler view
	private RecyclerView recyclerView;
	/**
	 * Layout-manager state saved in onPause and restored when onCreateView builds the list again,
	 * for example after coming back from the detail screen.
	 */
	private Parcelable positionParcelable;
	// Gyakorlat lista
	private List<Exercise> mExerciseList;
	/**
	 * True only when some disease is above normal and the hypertonia level is above 0; it is
	 * passed to the detail screen as WARNING.
	 */
	private boolean hasHypertonia;
	private boolean hasDiseaseAboveNormal;
	private FloatingActionButton fab;
	private ViewGroup root;
	/**
	 * Left null when the filtered list is empty, which makes onPause and onResume skip all timer
	 * work.
	 */
	private Timer timer;
	private Snackbar snackbar;
	/**
	 * Zero means unset; for repetition, intensity and duration, each chosen period that is lower
	 * replaces the value, so the smallest one wins.
	 */
	int repetition;
	int intensity;
	private int duration;

	/*
	 * Fragment példányosítás esetén jelenik meg,
	 * a fragment konstruktorban is hívható függvények setupolása történik itt
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setSharedElementReturnTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.exercise_menu_transition));
		}

		Logg.m("onCreate exercises");

		List<Exercise> exerciseList = Exercise.getExerciseList();

		// Felhasználó meghatározása, hogy milyen gyakorlatokat csinálhat / melyek aktuálisak
		HashMap<Disease.Type, Disease.UserLevel> map = User.getInstance().getDiseaseMap();
		Collection<Disease.UserLevel> userLevels = map.values();

		Set<Exercise> newList = new HashSet<Exercise>();
		Set<Integer> exerciseSet = new HashSet<Integer>();
		mExerciseList = new ArrayList<Exercise>();

		// With no disease levels, nothing is added, and onCreateView shows the empty layout.
		if (userLevels.size() > 0) {

			List<Disease.UserLevel> levels;
			hasDiseaseAboveNormal = User.getInstance().hasDiseaseAboveNormal();
			hasHypertonia = false;
			// With a disease above normal, only the levels the user object returns as related are
			// used; otherwise every level in the map is used.
			if (hasDiseaseAboveNormal) {
				levels = User.getInstance().getRelatedLevel();
				Disease.UserLevel currentLevel = map.get(Disease.Type.HYPERTONIA);
				hasHypertonia = (currentLevel != null && currentLevel.getLevel() > 0);
			} else {
				Set<Disease.Type> types = map.keySet();
				levels = new ArrayList<Disease.UserLevel>();

				for (Disease.Type type : types) {
					levels.add(map.get(type));
				}
			}

			for (Disease.UserLevel level : levels) {
				int weekNum = level.getWeekNumber();
				Logg.m("Disease week number: " + weekNum);
				if (level.getPeriods().size() > 0) {
					// The loop keeps the last period whose weekFrom is not past the current week,
					// falling back to the first period. With periods from weeks 1, 4 and 8 and
					// week 5, it takes 1, then 4, and stops at 8.
					Disease.Level.Period fitPeriod = level.getPeriods().get(0);


					for (Disease.Level.Period period : level.getPeriods()) {
						if (period.getWeekFrom() > weekNum) {
							break;
						}
						fitPeriod = period;
					}
					int[] exerciseIds = fitPeriod.getExercises();
					for (int i = 0; i < exerciseIds.length; i++) {
						exerciseSet.add(exerciseIds[i]);
					}

					// For example, periods with 3 and then 2 repetitions leave repetition at 2; a
					// period value of 0 resets it to unset.
					if (repetition == 0 || repetition > fitPeriod.getRepetition()) {
						repetition = fitPeriod.getRepetition();
					}
					if (intensity == 0 || intensity > fitPeriod.getIntensity()) {
						intensity = fitPeriod.getIntensity();
					}
					if (duration == 0 || duration > fitPeriod.getDuration()) {
						duration = fitPeriod.getDuration();
					}

				}
			}

			// The id set merges ids shared by several diseases, and the exercise set removes
			// duplicates before sorting by Exercise's own ordering.
			for (Exercise exercise : exerciseList) {
				if (exerciseSet.contains(exercise.getId())) {
					newList.add(exercise);
				}
			}
			mExerciseList.addAll(newList);
			Collections.sort(mExerciseList);

			if (mExerciseList.size() > 0) {
				timer = Timer.getInstance();
				// The chosen duration is multiplied by 60, so 20 becomes 1200, and the timer
				// exists only when there are exercises.
				timer.setDuration(duration * 60);
			}
		}
	}

	/*
	 * Content view létrehozása
	 * */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final FragmentActivity activity = getActivity();

		Logg.m("onCreateView exercises");
		// mExerciseList is always set in onCreate, so this check only chooses between the two
		// layouts.
		if (mExerciseList.size() > 0) {
			// Layout inflate üres lista / nem üres lista esetén megfelelően
			root = (CoordinatorLayout) inflater.inflate(R.layout.fragment_main, container, false);

			recyclerView = (RecyclerView) root.findViewById(R.id.exeList);

			// Adapter létrehozása az ahhoz szükséges adatokkal
			mExerciseAdapter = new ExerciseAdapter(activity, mExerciseList);
			// Adapter fragment ben történő példányosítása esetén a fragment signál implementálása
			// új nézet létrehozása esetére
			mExerciseAdapter.setExerciseListListener(this);
			Logg.m("ocv INSTANCE:" + (mExerciseAdapter == null) + " / " + (recyclerView == null));

			recyclerView.setAdapter(mExerciseAdapter);
			if (positionParcelable != null) {
				Logg.m("RESTORED INSTANCE");
				recyclerView.getLayoutManager().onRestoreInstanceState(positionParcelable);
			}
			// The subtitle format gets duration, intensity and repetition in that order.
			setSubTitle(activity.getString(R.string.exercise_info_subtitle, duration, intensity, repetition));
			fab = (FloatingActionButton) root.findViewById(R.id.fab_timer);
			fab.setOnClickListener(timerOnClick);

		} else {
			root = (ViewGroup) inflater.inflate(R.layout.view_exercise_empty, container, false);
		}

		return root;
	}

	/**
	 * Starts the shared timer and then swaps the button for the running-time snackbar.
	 */
	View.OnClickListener timerOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			timer.startTimer();
			setupTimerController();
		}
	};

	/**
	 * Shows the snackbar while the timer runs, otherwise the button; fab and timer are both set
	 * only when the list is non-empty.
	 */
	public void setupTimerController() {
		if (timer.isRunning()) {
			makeSnackbar();
		} else {
			fab.show();
		}
	}

	private void makeSnackbar() {
		// Reuses a visible snackbar; a new one is built only after the old one detached and its
		// field was cleared.
		if (snackbar == null) {
			snackbar = Snackbar.make(root, timer.getTimeString(), Snackbar.LENGTH_INDEFINITE)
					.setAction("Leállít", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							timer.stopTimer();
							setupTimerController();
						}
					});

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				snackbar.getView().setTransitionName(SNACKBAR_TRANSITION_NAME);
			}

			// The attach listener is registered once, on the new snackbar's view.
			snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					timer.setIntenseUpdate(true);
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					timer.setIntenseUpdate(false);
					// Clearing the field lets the next makeSnackbar build a fresh snackbar with a
					// fresh attach listener.
					snackbar = null;
				}
			});
		}

		fab.hide();
		snackbar.show();
	}

	/*
	 * Paused állpot esetében bekövetkező esemény
	 * */
	@Override
	public void onPause() {
		super.onPause();

		// recyclerView is null when the empty layout is shown.
		if (recyclerView != null)
			positionParcelable = recyclerView.getLayoutManager().onSaveInstanceState();

		if (timer != null) {
			// Stops frequent updates and observing while paused; onResume turns both back on.
			timer.setIntenseUpdate(false);
			timer.deleteObserver(this);
		}
	}

	/*
	 * Resumed állapotba kerülés esetén a nézet és az időzítő frissítése
	 * */
	@Override
	public void onResume() {
		super.onResume();

		controller.showToolbar(true);
		controller.setHomeAsUp(false);
		updateView();

		if (timer != null) {
			timer.addObserver(this);
			timer.setIntenseUpdate(true);
			// Brings back the snackbar or the button to match the timer's state, which may have
			// changed while the screen was hidden.
			setupTimerController();
		}
	}

	/*
	 * Amennyiben szükséges a view-n megjelenő egyes komponensek
	 * frissítése
	 * */
	private void updateView() {

	}

	/*
	 * Item sorra kattintás esetén váltás a részleteket tartalmazó fragmentre
	 * */
	@Override
	public void OnExerciseClicked(Exercise exercise, View view) {
		// Fragment létrehozása
		ExerciseDetailFragment fragment = ExerciseDetailFragment.getInstance();
		// Paraméter
		Bundle b = new Bundle();
		b.putParcelable(ExerciseDetailFragment.EXERCISE, exercise);
		b.putBoolean(ExerciseDetailFragment.WARNING, hasHypertonia);
		fragment.setArguments(b);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Slide slide = new Slide();
			slide.setStartDelay(0);
			setExitTransition(slide);

			fragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.exercise_menu_transition));
			fragment.setEnterTransition(slide);

			// These row views are paired by transition name with the matching views of the detail
			// layout.
			CardView cardView = (CardView) view.findViewById(R.id.card_view);
			TextView textView = (TextView) view.findViewById(R.id.exercise_title);
			TextView catView = (TextView) view.findViewById(R.id.exercise_category);
			ImageView imageView = (ImageView) view.findViewById(R.id.exercise_picture);

			FragmentTransaction ft = getFragmentManager().beginTransaction()

					.replace(R.id.container, fragment)
					.addToBackStack("transaction")
					.addSharedElement(cardView, "card_view")
					.addSharedElement(imageView, "image_view")
					.addSharedElement(catView, "exercise_tip")
					.addSharedElement(textView, "exercise_title")
					;

			// The snackbar joins the transition only while shown, under the same name the detail
			// screen gives its own snackbar.
			if (snackbar != null) {
				ft.addSharedElement(snackbar.getView(), SNACKBAR_TRANSITION_NAME);
			}

			ft.commit();
		} else {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			transaction.replace(R.id.container, fragment).addToBackStack(null).commit();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The refresh menu exists only for a non-empty list, so mExerciseAdapter is set whenever
		// the refresh item is handled.
		if (mExerciseList.size() > 0) {
			inflater.inflate(R.menu.menu_exercises_list, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		switch (item.getItemId()) {
			case R.id.exercises_refresh:
				// Clears both image caches so rebinding the rows loads the images again; when
				// offline, only an error toast is shown.
				if (Utils.isOnline(getActivity())) {
					HealthApplication.getImageLoader().clearDiskCache();
					HealthApplication.getImageLoader().clearMemoryCache();
					mExerciseAdapter.notifyDataSetChanged();
					Logg.m("Refresh performed");
				} else {
					Toast.makeText(getActivity(), R.string.error_connection, Toast.LENGTH_SHORT).show();
				}
				ret = true;
				break;
		}

		return ret;
	}

	@Override
	public void update(Observable observable, Object data) {
		// With frequent updates on, each notification only updates the text; otherwise the timer
		// state is checked again, which shows the button once the timer stopped.
		if (timer.isIntenseUpdate()) {
			this.snackbar.setText(timer.getTimeString());
		} else {
			setupTimerController();
		}
	}
}
