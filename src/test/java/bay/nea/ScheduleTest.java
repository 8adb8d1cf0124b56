/*
 * Robolectric tests of the schedule page: the "dayPicker" and "timePicker" dialog fragments, the
 * AlarmSchedule kept in User, the alarm set through AlarmManager, the reminder notification from
 * BackgroundService.AlarmReceiver, and BootReceiver starting BackgroundService. Expected trigger
 * times come from next(), which computes them independently, and are compared in whole minutes so
 * that seconds carried over from the current time drop out.
 * ShadowAlarmManager.getNextScheduledAlarm removes the alarm it returns. A following
 * peekNextScheduledAlarm of null therefore shows that exactly one alarm was set. Some tests clear
 * singletons, static lists or the default time zone to imitate a new process or a fixed clock.
 */
package bay.nea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;

import bay.nea.data.AlarmSchedule;
import bay.nea.data.Disease;
import bay.nea.data.Exercise;
import bay.nea.data.Survey;
import bay.nea.data.User;
import bay.nea.fragment.ScheduleFragment;
import bay.nea.service.BackgroundService;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import stub.Host;

/** The exercise schedule, its alarm, the reminder notification and the restart after boot. */
public class ScheduleTest extends AppTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private void openSchedule() {
        signInPastDialogs("nagy.peter@example.com", "peter1234");
        MenuTestSupport.clickMenu(activity, "Ütemezés");
        assertTrue(current() instanceof ScheduleFragment);
    }

    /**
     * The fragment is looked up by tag on each call, so after the activity is recreated the new
     * dialog's buttons are returned.
     */
    private View dayButton(int id) {
        DialogFragment days = (DialogFragment) fragment("dayPicker");
        return days.getDialog().findViewById(id);
    }

    /**
     * The picker is set and confirmed through its positive button, as a user would do it.
     */
    private void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) fragment("timePicker")).getDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    /** The next time of the given weekday (Monday 0) and minute from now, as the alarm should be. */
    private static long next(int day, int minutes) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, minutes / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        // Calendar numbers Sunday 1 to Saturday 7. (x + 5) % 7 maps Monday 2 to 0 and Sunday 1 to
        // 6.
        int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // For example, day 2 (Wednesday) on a Friday (today 4) gives (2 - 4 + 7) % 7 = 5 days
        // ahead.
        int ahead = (day - today + 7) % 7;
        // A time today that passed more than a minute ago moves to next week. The minute of slack
        // covers a test that crosses the set minute.
        if (ahead == 0 && c.getTimeInMillis() < System.currentTimeMillis() - 60000)
            ahead = 7;
        c.add(Calendar.DAY_OF_MONTH, ahead);
        return c.getTimeInMillis() / 60000;
    }

    @Test
    public void dayChooserTimePickerStoresDayAndSetsAlarm() throws Exception {
        openSchedule();
        assertNotNull(fragment("dayPicker"));
        // recreated (a configuration the activity does not handle itself): the dialog finds its page
        controller.recreate();
        activity = controller.get();
        Host.idle(500);
        assertTrue(current() instanceof ScheduleFragment);
        dayButton(R.id.button_day_3).performClick();
        Host.idle(100);
        setTime(17, 30);
        // button_day_3 is index 2, Wednesday. 17:30 is stored as 1050 minutes.
        assertEquals(17 * 60 + 30, User.getInstance().getAlarmSchedule().getScheduleSet().get(2).getTimeInMinute());
        assertTrue(dayButton(R.id.button_day_3).isSelected());
        assertEquals("Következő emlékeztető(k):\n Szerda, 17:30\n", text(R.id.scheduler_text));
        assertEquals(next(2, 17 * 60 + 30), alarms().getNextScheduledAlarm().triggerAtTime / 60000);
        // The schedule is saved to a file named after the AlarmSchedule class.
        assertTrue(activity.getFileStreamPath(AlarmSchedule.class.getName()).exists());

        // a marked day is removed by a tap
        dayButton(R.id.button_day_3).performClick();
        Host.idle(100);
        assertTrue(User.getInstance().getAlarmSchedule().getScheduleSet().isEmpty());
        assertFalse(dayButton(R.id.button_day_3).isSelected());
        assertEquals("Nincs beállítva emlékeztető!", text(R.id.scheduler_text));
        assertNull(alarms().peekNextScheduledAlarm());
        // the empty schedule is written so that it reads back
        assertTrue(new AlarmSchedule(User.getInstance().getAlarmSchedule().toJsonObject()).getScheduleSet().isEmpty());
    }

    @Test
    public void longClickedDaysGetOneTime() {
        openSchedule();
        dayButton(R.id.button_day_1).performLongClick();
        // Long clicks mark several days. The positive button reads "Beállít" until a time is
        // chosen, then "Kész".
        dayButton(R.id.button_day_5).performLongClick();
        DialogFragment days = (DialogFragment) fragment("dayPicker");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) days.getDialog();
        assertEquals("Beállít", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        setTime(7, 5);
        assertEquals("Következő emlékeztető(k):\n Hétfő, 07:05\nPéntek, 07:05\n", text(R.id.scheduler_text));
        assertEquals("Kész", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // 425 is 7 * 60 + 5. Only the earlier of the Monday and Friday times is scheduled.
        assertEquals(Math.min(next(0, 425), next(4, 425)), alarms().getNextScheduledAlarm().triggerAtTime / 60000);
    }

    @Test
    public void alarmPostsReminderThatOpensFirstPage() {
        openSchedule();
        MenuTestSupport.clickMenu(activity, "Névjegy");
        // Calling the receiver directly with an empty intent posts the reminder notification.
        new BackgroundService.AlarmReceiver().onReceive(activity, new Intent());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(BackgroundService.AlarmReceiver.ALARM_ID);
        assertEquals("Emlékeztető!", shadowOf(notification).getContentTitle().toString());

        // the next alarm a minute later, set by the service
        User.getInstance().getAlarmSchedule().addSchedule(3, 600);
        // Adding a schedule entry sets no alarm by itself. The alarm appears only after the
        // service handles its start a minute later.
        assertNull(alarms().peekNextScheduledAlarm());
        Host.idle(60000);
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        assertEquals(next(3, 600), alarms().getNextScheduledAlarm().triggerAtTime / 60000);

        // The notification's tap intent carries code 2. Delivering it returns the drawer to entry
        // 0.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(2, tap.getIntExtra("code", 0));
        Host.deliver(controller, tap);
        assertEquals(0, ((bay.nea.adapter.MenuAdapter) ((android.support.v7.widget.RecyclerView)
                view(R.id.menu_recycler_view)).getAdapter()).getSelectedItemNumber());

        // not while a walk is measured
        manager.cancelAll();
        // While location monitoring runs, the receiver posts no notification.
        service.startLocationMonitoring();
        new BackgroundService.AlarmReceiver().onReceive(activity, new Intent());
        assertNull(shadowOf(manager).getNotification(BackgroundService.AlarmReceiver.ALARM_ID));
    }

    @Test
    public void bootStartsServiceWhichSetsSavedAlarm() throws Exception {
        openSchedule();
        dayButton(R.id.button_day_7).performClick();
        Host.idle(100);
        setTime(8, 0);
        controller.pause().stop().destroy();
        // The alarm set when the time was chosen is drained here, so the alarm checked after the
        // boot must come from the service.
        alarms().getNextScheduledAlarm();
        // after a reboot: a new process with only the saved files
        User.destroyInstance();
        Survey.setSurveyList(null);
        Disease.setDiseasesMap(null);
        Exercise.setExerciseList(null);

        new BackgroundService.BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 1);
        // button_day_7 is index 6, Sunday, at 8:00 (480 minutes).
        assertEquals(next(6, 480), alarms().getNextScheduledAlarm().triggerAtTime / 60000);

        // the alarm comes to a new process, where no service has been created
        User.destroyInstance();
        // The service's static managers are nulled, so the receiver has to work without a created
        // service.
        ReflectionHelpers.setStaticField(BackgroundService.class, "notificationManager", null);
        ReflectionHelpers.setStaticField(BackgroundService.class, "alarmMgr", null);
        new BackgroundService.AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(BackgroundService.AlarmReceiver.ALARM_ID));
        Host.idle(60000);
        // A fresh service built from the intent the receiver started restores the saved alarm.
        Robolectric.buildService(BackgroundService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 2);
        assertEquals(next(6, 480), alarms().getNextScheduledAlarm().triggerAtTime / 60000);
    }

    @Test
    public void nextAlarmDayChoice() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // a clock at noon, local time
            long now = System.currentTimeMillis();
            // The offset is chosen so that local time is noon, kept within −12 h to +12 h. At
            // 03:00 UTC (10800000 ms): (32400000 + 129600000) % 86400000 − 43200000 = 32400000, or
            // +9 h.
            long offset = ((12 * 3600000L - now % 86400000L) % 86400000L + 86400000L + 43200000L) % 86400000L - 43200000L;
            TimeZone.setDefault(new SimpleTimeZone((int) offset, "noon"));
            Calendar c = Calendar.getInstance();
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // A fresh user is created, and its schedule is refilled for each case.
            User.createInstance(1, "a@b.hu", "x", "Teszt", 1980, 7600, true, 80, 180, 2, 0, null, null);
            AlarmSchedule schedule = User.getInstance().getAlarmSchedule();
            long[][] cases = {
                    // {day, minute} added, expected days ahead and minute
                    {today, 14 * 60, 0, 14 * 60},            // later today
                    {(today + 2) % 7, 9 * 60, 2, 9 * 60},    // today passed, another day
                    {(today + 6) % 7, 9 * 60, 6, 9 * 60},    // wraps to next week
                    {today, 10 * 60, 7, 10 * 60}};           // only day, passed: next week
            for (long[] k : cases) {
                schedule.getScheduleSet().clear();
                // Only the "another day" case also gets today at 10:00, already past at noon,
                // which the alarm must skip.
                if (k[2] == 2)
                    schedule.addSchedule(today, 10 * 60);
                schedule.addSchedule((int) k[0], (int) k[1]);
                BackgroundService.setNextAlarm();
                Calendar expected = Calendar.getInstance();
                expected.add(Calendar.DAY_OF_MONTH, (int) k[2]);
                expected.set(Calendar.HOUR_OF_DAY, (int) k[3] / 60);
                expected.set(Calendar.MINUTE, (int) k[3] % 60);
                // Now's seconds carry into `expected`, but dividing by 60000 drops them on both
                // sides.
                assertEquals("case " + k[2], expected.getTimeInMillis() / 60000, alarms().getNextScheduledAlarm().triggerAtTime / 60000);
                assertNull(alarms().peekNextScheduledAlarm());
            }
        } finally {
            // The saved zone is restored even on failure, so later tests keep the real clock's
            // zone.
            TimeZone.setDefault(saved);
        }
    }
}
