/*
 * Shows the user's weekly reminder schedule as text and lets the user edit it through two chained
 * dialogs. The page holds the AlarmSchedule taken from the User singleton; a day-chooser dialog
 * shows seven day buttons, and a time-picker dialog writes the chosen time into that same
 * schedule. A plain click on an unscheduled day opens the time picker for that day, while long
 * clicks mark several days as pending so that one time can be applied to all of them through the
 * positive button. After each change the page text is refreshed and the host activity is notified
 * through AlarmChangeListener. The dialogs reach the page and each other through references set
 * before show and cleared on detach.
 */
package bay.nea.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.AlarmSchedule;
import bay.nea.data.User;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleFragment extends PageFragment implements View.OnClickListener {

	private TextView scheduleTextView;
	/**
	 * Pads hours and minutes to two digits, so 7 is shown as "07"; it is static and shared by
	 * every instance.
	 */
	static NumberFormat formatter = new DecimalFormat("00");

	/**
	 * The host activity implements this; it is called after each schedule addition or removal made
	 * through the dialogs.
	 */
	public interface AlarmChangeListener
	{
		void onUserAlarmChanged();
	}

	AlarmChangeListener changeListener;
	/**
	 * After onCreate or setAlarmSchedule this is the same object that User holds, and the dialogs
	 * read and change it directly.
	 */
	AlarmSchedule alarmSchedule = null;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This may be null until a time has been set for the first time.
		alarmSchedule = User.getInstance().getAlarmSchedule();
		Logg.m("scheduler null:" + (User.getInstance() == null));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_schedule, container, false);

		Button scheduleButton = (Button) view.findViewById(R.id.schedule_button);
		scheduleButton.setOnClickListener(this);

		scheduleTextView = (TextView) view.findViewById(R.id.scheduler_text);
		refreshText();

		return view;
	}

	/**
	 * Keeps the page field and User pointing at one schedule; the time picker calls this when no
	 * schedule exists yet.
	 */
	void setAlarmSchedule(AlarmSchedule alarmSchedule) {
		this.alarmSchedule = alarmSchedule;
		User.getInstance().setAlarmSchedule(alarmSchedule);
	}

	private void refreshText() {
		// The empty message covers a null schedule, a null map, and a map with no entries.
		if (alarmSchedule == null || alarmSchedule.getScheduleSet() == null || alarmSchedule.getScheduleSet().size() == 0) {
			scheduleTextView.setText("Nincs beállítva emlékeztető!");
		} else {
			// The array is sized to the map so that toArray fills it instead of allocating a new
			// one.
			AlarmSchedule.DaySchedule[] daySchedules = new AlarmSchedule.DaySchedule[alarmSchedule.getScheduleSet().size()];
			StringBuilder builder = new StringBuilder();
			AlarmSchedule.DaySchedule[] arr = alarmSchedule.getScheduleSet().values().toArray(daySchedules);
			for (AlarmSchedule.DaySchedule s : arr) {
				// A time stored as minutes since midnight is split: 545 gives 545/60 = 9 and
				// 545%60 = 5, so the line reads "09:05". Lines follow the map's values() order.
				builder.append(AlarmSchedule.getDayString(s.getDayNumber()) + ", " + formatter.format(s.getTimeInMinute() / 60) + ":" + formatter.format(s.getTimeInMinute() % 60) + "\n");
			}
			scheduleTextView.setText("Következő emlékeztető(k):\n " + builder.toString());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The day chooser opens by itself on each start while nothing is scheduled.
		if (alarmSchedule == null || alarmSchedule.getScheduleSet().size() < 1)
			showDayPickerDialog(null);
	}

	public void showDayPickerDialog(View v) {
		CustomDatePickerFragment newFragment = new CustomDatePickerFragment();
		newFragment.setScheduleFragment(this);
		newFragment.show(getActivity().getSupportFragmentManager(), "dayPicker");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.schedule_button:
				showDayPickerDialog(v);
				break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast only succeeds if the activity implements AlarmChangeListener; a failure is
			// only printed.
			changeListener = (AlarmChangeListener) activity;
		} catch (ClassCastException e) {
			System.out.println("activity must implement AlarmChangeListener");
			System.out.println(e);
		}
	}

	/**
	 * A button is selected when its day is scheduled or pending. An alpha of MARKED means pending
	 * from a long click, and the ids of pending buttons are kept in pendingViews.
	 */
	public static class CustomDatePickerFragment extends DialogFragment implements View.OnClickListener, View.OnLongClickListener {

		AlertDialog alertDialog;
		ScheduleFragment scheduleFragment;
		View customView;

		/**
		 * Alpha doubles as the pending flag: onClick and onLongClick compare it exactly against
		 * MARKED.
		 */
		private static final float MARKED = 0.4f;
		private static final float NOT_MARKED = 1.0f;
		private View lastSelectedButton;

		/**
		 * Holds the ids of long-clicked buttons that wait for one shared time; the capacity is
		 * seven, one per day button.
		 */
		protected List<Integer> pendingViews = new ArrayList<>(7);

		public void setScheduleFragment(ScheduleFragment scheduleFragment) {
			this.scheduleFragment = scheduleFragment;
		}

		@Override
		public void onDetach() {
			super.onDetach();
			// Drops the page reference; a recreated dialog looks the page up again in
			// onCreateDialog.
			scheduleFragment = null;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			return super.onCreateView(inflater, container, savedInstanceState);

		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_day_chooser, null, false);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// The positive listener is null here and is replaced in onStart, so pressing it does
			// not close the dialog by itself.
			builder.setTitle("Napok kijelölése gyakorláshoz").setView(customView).setPositiveButton("Kész", null);

			customView.findViewById(R.id.button_day_1).setOnClickListener(this);
			customView.findViewById(R.id.button_day_2).setOnClickListener(this);
			customView.findViewById(R.id.button_day_3).setOnClickListener(this);
			customView.findViewById(R.id.button_day_4).setOnClickListener(this);
			customView.findViewById(R.id.button_day_5).setOnClickListener(this);
			customView.findViewById(R.id.button_day_6).setOnClickListener(this);
			customView.findViewById(R.id.button_day_7).setOnClickListener(this);

			customView.findViewById(R.id.button_day_1).setOnLongClickListener(this);
			customView.findViewById(R.id.button_day_2).setOnLongClickListener(this);
			customView.findViewById(R.id.button_day_3).setOnLongClickListener(this);
			customView.findViewById(R.id.button_day_4).setOnLongClickListener(this);
			customView.findViewById(R.id.button_day_5).setOnLongClickListener(this);
			customView.findViewById(R.id.button_day_6).setOnLongClickListener(this);
			customView.findViewById(R.id.button_day_7).setOnLongClickListener(this);

			// The dialog is rebuilt from the stored schedule, so no pending marks carry over from
			// an earlier dialog. Recreated without setScheduleFragment, it finds the page itself.
			if (scheduleFragment == null)
				scheduleFragment = (ScheduleFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
			pendingViews.clear();
			if (scheduleFragment.alarmSchedule != null)
				for (AlarmSchedule.DaySchedule d : scheduleFragment.alarmSchedule.getScheduleSet().values())
					switch (d.getDayNumber()) {
						case 0:
							customView.findViewById(R.id.button_day_1).setSelected(true);
							break;
						case 1:
							customView.findViewById(R.id.button_day_2).setSelected(true);
							break;
						case 2:
							customView.findViewById(R.id.button_day_3).setSelected(true);
							break;
						case 3:
							customView.findViewById(R.id.button_day_4).setSelected(true);
							break;
						case 4:
							customView.findViewById(R.id.button_day_5).setSelected(true);
							break;
						case 5:
							customView.findViewById(R.id.button_day_6).setSelected(true);
							break;
						case 6:
							customView.findViewById(R.id.button_day_7).setSelected(true);
							break;
					}
			alertDialog = builder.create();
			return alertDialog;
		}

		@Override
		public void onStart() {
			super.onStart();
			// getButton can only return the button once the dialog is shown, which super.onStart
			// does, so this must run after it.
			alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(okButtonListener);
		}

		private View.OnClickListener okButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With pending days, day -1 tells the time picker to apply its time to all of
				// them; otherwise the dialog simply closes.
				if (pendingViews.size() > 0)
					startTimePicker(-1);
				else
					alertDialog.dismiss();
			}
		};

		private void startTimePicker(int day) {
			TimePickerFragment newFragment = new TimePickerFragment();
			newFragment.setInitDate(this, day);
			newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
		}

		@Override
		public void onClick(View v) {
			// Clicking a pending button only removes its mark; any time already stored for that
			// day stays in the schedule.
			if (v.getAlpha() == MARKED) {
				v.setAlpha(NOT_MARKED);
				v.setSelected(false);

				//nem kell idopont
				pendingViews.remove(new Integer(v.getId()));
				updatePositiveButton();
			} else {
				// A selected day already has a time, so the click removes it from the schedule; an
				// unselected day opens the time picker for that day.
				boolean selectDay = !v.isSelected();
				lastSelectedButton = v;
				int dayNumber = getDaynumberByButton(v.getId());

				if (selectDay) {
					//kell idopont
					startTimePicker(dayNumber);
				} else {
					//nem kell idopont
					onTimeSelected(false, lastSelectedButton.getId());
					scheduleFragment.alarmSchedule.removeSchedule(dayNumber);
					scheduleFragment.refreshText();
					scheduleFragment.changeListener.onUserAlarmChanged();
				}
			}
		}

		/**
		 * This reverses the mapping in onCreateDialog; any other id returns 0.
		 */
		int getDaynumberByButton(int id) {
			switch (id) {
				case R.id.button_day_1:
					return 0;
				case R.id.button_day_2:
					return 1;
				case R.id.button_day_3:
					return 2;
				case R.id.button_day_4:
					return 3;
				case R.id.button_day_5:
					return 4;
				case R.id.button_day_6:
					return 5;
				case R.id.button_day_7:
					return 6;
			}
			return 0;
		}

		// updates the day button after a time was picked or a day was deselected
		void onTimeSelected(boolean success, int buttonId) {
			// On success the button is selected and, if it was pending, restored and taken out of
			// pendingViews, which moves the batch loop in onTimeSet forward. On failure only the
			// last clicked button is deselected.
			View button = customView.findViewById(buttonId);
			if (success) {
				button.setSelected(success);

				if (pendingViews.contains(buttonId)) {
					button.setAlpha(NOT_MARKED);
					pendingViews.remove(new Integer(buttonId));
				}
			} else if (buttonId == lastSelectedButton.getId())
				button.setSelected(success);

		}

		@Override
		public boolean onLongClick(View v) {
			// Toggles pending: a first long click on a day dims it to 0.4, selects it and adds its
			// id; a second restores it. Returning true uses up the long click, so onClick does not
			// also fire.
			boolean marked = v.getAlpha() == MARKED;
			v.setAlpha(marked ? NOT_MARKED : MARKED);
			v.setSelected(!marked);
			if (!marked)
				pendingViews.add(v.getId());
			else
				pendingViews.remove(new Integer(v.getId()));
			updatePositiveButton();
			return true;
		}

		void updatePositiveButton() {
			// While days are pending, the positive button reads "Beállít" and the dialog cannot be
			// cancelled; otherwise it reads "Kész" and can be cancelled.
			if (pendingViews.size() > 0) {
				alertDialog.getButton(Dialog.BUTTON_POSITIVE).setText("Beállít");
				alertDialog.setCancelable(false);
			} else {
				alertDialog.getButton(Dialog.BUTTON_POSITIVE).setText("Kész");
				alertDialog.setCancelable(true);
			}
		}
	}


	/**
	 * Asks for a time and stores it for one day (day 0 to 6) or for every pending day (negative
	 * day).
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		int day;
		private CustomDatePickerFragment prevDialog;

		public void setInitDate(CustomDatePickerFragment dateTimePickerFragment, int day) {
			this.prevDialog = dateTimePickerFragment;
			// Must be called before show; onTimeSet reads prevDialog and day.
			this.day = day;
		}

		@Override
		public void onDetach() {
			super.onDetach();
			prevDialog = null;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			/*====init====*/
			final Calendar c = Calendar.getInstance();
			// The picker starts at the current time and uses the device's 12- or 24-hour setting.
			final int hour = c.get(Calendar.HOUR_OF_DAY);
			final int minute = c.get(Calendar.MINUTE);

			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		/*====set====*/
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// The first time ever set creates the schedule, and setAlarmSchedule also stores it in
			// User.
			if (prevDialog.scheduleFragment.alarmSchedule == null)
				prevDialog.scheduleFragment.setAlarmSchedule(new AlarmSchedule());

			// negative day: apply the time to every pending (long-clicked) day
			if (day < 0) {
				// onTimeSelected removes the processed entry from pendingViews
				while (prevDialog.pendingViews.size() > 0) {
					// The time is stored as minutes since midnight, so 18:30 gives 18*60+30 =
					// 1110. Index 0 is always read because onTimeSelected removes that entry, so
					// two pending ids take two passes.
					prevDialog.scheduleFragment.alarmSchedule.addSchedule(prevDialog.getDaynumberByButton(prevDialog.pendingViews.get(0)), hourOfDay * 60 + minute);
					prevDialog.onTimeSelected(true, prevDialog.pendingViews.get(0));
				}
			} else {
				prevDialog.scheduleFragment.alarmSchedule.addSchedule(day, hourOfDay * 60 + minute);
				// The single-day path uses the button stored by onClick.
				prevDialog.onTimeSelected(true, prevDialog.lastSelectedButton.getId());
			}

			// After either path the page text, the host and the positive button label are all
			// updated.
			prevDialog.scheduleFragment.refreshText();
			prevDialog.scheduleFragment.changeListener.onUserAlarmChanged();
			prevDialog.updatePositiveButton();
		}
	}
}
