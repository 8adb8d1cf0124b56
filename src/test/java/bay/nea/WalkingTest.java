/*
 * Tests the walking fitness measurement through the running app under Robolectric, plus
 * WalkingData, the fitness formulas and StatisticsAdapter called directly. The UI tests drive the
 * app as a device would: they grant or withhold the location permission, type pulses into the
 * pulse dialog, and send GPS status events and location fixes through the location manager's
 * shadow. They then check the progress display, the notifications, the result posted to the test
 * server, and the statistics list rebuilt after a fresh sign-in. fix() and walk() share the
 * latitude and fixTime fields, so every fix lies north of the previous one and one second later,
 * and a step's distance and speed follow from the metres passed. Activity, service, server,
 * dialogs and sign-in come from AppTestBase, and the static User instance is shared state that
 * some tests replace.
 */
package bay.nea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import bay.nea.adapter.StatisticsAdapter;
import bay.nea.data.Disease;
import bay.nea.data.Exercise;
import bay.nea.data.Survey;
import bay.nea.data.User;
import bay.nea.data.WalkingData;
import bay.nea.data.json.WalkingTestItem;
import bay.nea.fragment.StatisticsFragment;
import bay.nea.fragment.WalkingMeasureFragment;
import bay.nea.service.BackgroundService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import stub.GpsStatusLocationManager;
import stub.Host;

/** The 2 km walking fitness test and the statistics page. */
public class WalkingTest extends AppTestBase {
    static final String PETER = "nagy.peter@example.com";
    /**
     * Latitude of the next fix in degrees; fix() adds to it even for fixes the app later rejects,
     * so each fix lies north of the one before.
     */
    private double latitude = 46.0727;
    /**
     * Time of the last fix in milliseconds; it is set to the wall clock before a walk, and fix()
     * adds 1000 before stamping, so consecutive fixes are one second apart.
     */
    private long fixTime;

    private LocationManager locations() {
        return (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * GpsStatus events reach the app only through GpsStatusLocationManager's sendGpsStatus; the 10
     * ms of looper time lets the app handle each one.
     */
    private void gps(int event) {
        ((GpsStatusLocationManager) Shadow.extract(locations())).sendGpsStatus(event);
        Host.idle(10);
    }

    /** A fix the given metres north of the last one; no time passes on the app's main loop. */
    private void walk(double metres, float accuracy) {
        Location location = fix(metres, accuracy);
        // Uses fixTime after fix() has advanced it, so the elapsed-realtime stamp matches the
        // fix's wall time.
        location.setElapsedRealtimeNanos(fixTime * 1000000L);
        shadowOf(locations()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openWalkingTest() {
        signInPastDialogs(PETER, "peter1234");
        MenuTestSupport.clickMenu(activity, "Rizikófaktorok");
        click(R.id.fit_state_button);
        // Half a second of looper time lets the page change finish before the fragment is checked.
        Host.idle(500);
        assertTrue(current() instanceof WalkingMeasureFragment);
    }

    private EditText pulseField() {
        return find((ViewGroup) dialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search returning the first EditText under the group, or null if there is none; a
     * subgroup that holds one is searched a second time to return it.
     */
    private static EditText find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText)
                return (EditText) child;
            if (child instanceof ViewGroup && find((ViewGroup) child) != null)
                return find((ViewGroup) child);
        }
        return null;
    }

    private void pulse(String value) {
        pulseField().setText(value);
        // The positive button submits the value; 100 ms of looper time lets the app check it and
        // show a toast, a field error or the next step.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    /** Permission, pulse dialog and the GPS fix; the walk starts at 0 m. */
    private void startWalk() {
        // With the permission already granted, the start button goes straight to the pulse dialog
        // instead of requesting it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(R.id.start_stop_button);
        pulse("70");
        // The fix clock starts at the wall clock here, so the first fix is stamped one second
        // later.
        fixTime = System.currentTimeMillis();
        // The events come as started, a fix, first fix and satellite status, followed by a second
        // fix; both fixes are at 0 m and add no distance.
        gps(GpsStatus.GPS_EVENT_STARTED);
        walk(0, 5);
        gps(GpsStatus.GPS_EVENT_FIRST_FIX);
        gps(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        walk(0, 5);
    }

    /**
     * A full walk: permission request, start, progress, the end at 2000 m, pulse entry and upload,
     * and after a new sign-in the walk listed on the statistics page.
     */
    @Test
    public void walkingTestMeasuresSendsAndShowsResult() throws Exception {
        openWalkingTest();
        assertEquals(activity.getString(R.string.toolbar_title), ((android.support.v7.widget.Toolbar) view(R.id.toolbar_root)).getTitle().toString());
        // Without the location permission the button only requests it, and no pulse dialog opens.
        click(R.id.start_stop_button);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(dialog());

        startWalk();
        assertTrue(BackgroundService.isMeasuring());
        assertEquals(BackgroundService.STATUS_TEXT_IN_PROGRESS, text(R.id.measure_status));
        assertEquals(activity.getString(R.string.button_stop), text(R.id.start_stop_button));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 shows the running measurement flagged ongoing; after the end the same
        // id holds a finished notification without that flag.
        Notification ongoing = shadowOf(manager).getNotification(1);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        walk(30, 5);
        walk(20, 50); // inaccurate: not counted
        // Both a real pause and a second of looper time pass, so the on-screen timer has ticked
        // whichever clock it reads; the pattern accepts 1 to 3 seconds.
        Thread.sleep(1100);
        Host.idle(1000);
        // Only the 30 m step counts at this point, as the fix with accuracy 50 is dropped; the
        // tolerance is 1 m.
        int metres = (int) service.getWalkingData().getDistance();
        assertEquals(30, metres, 1);
        assertEquals(metres + " m / 2000 m", text(R.id.title_details_distance));
        assertEquals(metres, ((ProgressBar) view(R.id.arc_progress)).getProgress());
        assertEquals(2000, ((ProgressBar) view(R.id.arc_progress)).getMax());
        assertTrue(text(R.id.title_details_time).matches("00:0[1-3]"));

        // Twenty 100 m steps, sent back to back with no looper time between them, bring the total
        // to 30 + 20 + 2000 = 2050 m, which ends the measurement.
        for (int i = 0; i < 20; i++)
            walk(100, 5);
        assertFalse(BackgroundService.isMeasuring());
        assertEquals(activity.getString(R.string.measurement_success), text(R.id.measure_status));
        assertTrue(dialogMessage().startsWith("Gratulálunk"));
        Notification finished = shadowOf(manager).getNotification(1);
        assertTrue(finished.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Megtett táv: "));
        assertEquals(0, finished.flags & Notification.FLAG_ONGOING_EVENT);
        // 300 is refused with an error on the field and the dialog stays open, so the next pulse
        // goes into the same field.
        pulse("300");
        assertEquals(activity.getString(R.string.pulse_parameter_error), pulseField().getError());
        pulse("130");
        Host.waitFor(() -> dialog() != null && dialog().isShowing() && dialogMessage().startsWith("Fitnesz index"));

        WalkingTestItem walk = User.getInstance().getWalkingList().get(0);
        // the inaccurate fix's 20 m count with the next accurate one
        assertEquals(2050, walk.getDistance(), 5);
        assertEquals(130, walk.getPulseMax());
        WalkingMeasureFragment page = (WalkingMeasureFragment) current();
        // The result dialog shows the fitness index formatted to two decimals.
        assertTrue(dialogMessage().contains(String.format("%.2f", walk.getFi())));
        assertTrue(dialogMessage().contains("Pulzus maximum: 130 bpm"));
        // The server keeps each request as posted, so its survey object carries the type, fitness
        // index and max pulse checked here.
        JSONObject sent = server.getSurveyResults().get(0).getJSONObject("survey");
        assertEquals("WALKING_TEST", sent.getString("type"));
        assertEquals(walk.getFi(), sent.getDouble("fi"), 0.01);
        assertEquals(130, sent.getInt("max_pulse"));
        assertNotNull(page);

        // signed in again, the stand-in answers the walk, and the statistics page lists it
        controller.pause().stop().destroy();
        User.destroyInstance();
        HealthApplication.AppPrefs.getInstance().removeUser();
        signIn(PETER, "peter1234");
        // The list now comes from the server, which stored the posted walk under running_tests and
        // returns it with the user.
        assertEquals(1, User.getInstance().getWalkingList().size());
        assertEquals(130, User.getInstance().getWalkingList().get(0).getPulseMax());
        // Dialogs shown after sign-in are dismissed one at a time with their positive button.
        while (dialog() != null)
            dialogButton(DialogInterface.BUTTON_POSITIVE);
        MenuTestSupport.clickMenu(activity, "Eredményeim");
        assertTrue(current() instanceof StatisticsFragment);
        RecyclerView list = view(R.id.statList);
        // Three items: the walk at position 1 plus two header rows, which matches the adapter test
        // where n walks and no disease rows give n + 2 items.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Táv: " + walk.getDistance() + " m", ((TextView) list.findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.distance)).getText().toString());
    }

    /**
     * The pulse dialog's range and number checks, the refusal while GPS is off, and the store link
     * for the heart-rate app.
     */
    @Test
    public void pulseDialogChecksAndGpsOff() {
        openWalkingTest();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(R.id.start_stop_button);
        // 20 is outside the accepted range, so the field shows an error and nothing starts.
        pulse("20");
        assertEquals(activity.getString(R.string.pulse_parameter_error), pulseField().getError());
        // Text that is not a number gives a toast instead of a field error.
        pulse("sok");
        assertEquals(activity.getString(R.string.pulse_parameter_invalid), ShadowToast.getTextOfLatestToast());
        // With the GPS provider disabled, a valid pulse gives a toast asking to turn GPS on, and
        // measuring does not start.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        pulse("70");
        assertEquals("A méréshez kapcsolja be a GPS-t!", ShadowToast.getTextOfLatestToast());
        assertFalse(BackgroundService.isMeasuring());

        // the heart-rate app is missing: its store page
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button starts a market: intent for the package named in resources, and the
        // pulse dialog stays open behind it.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getString(R.string.external_heartrate_app_pck), store.getDataString());
        assertTrue(dialog().isShowing());
    }

    /**
     * A step too fast for walking ends the measurement, and a second walk is cancelled with the
     * start/stop button.
     */
    @Test
    public void tooFastStopsAndStopCancels() {
        openWalkingTest();
        startWalk();
        // 100 m one fix-second after the last fix is 100 m/s; after a second of looper time the
        // app stops and shows the speed-limit message.
        walk(100, 5);
        Host.idle(1000);
        assertFalse(BackgroundService.isMeasuring());
        assertTrue(dialogMessage().startsWith("Túllépte a megengedett sebességlimitet"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        startWalk();
        assertTrue(BackgroundService.isMeasuring());
        // Pressing the button while measuring cancels the walk: the button reads start again and
        // the service holds no WalkingData.
        click(R.id.start_stop_button);
        assertFalse(BackgroundService.isMeasuring());
        assertEquals(activity.getString(R.string.button_start), text(R.id.start_stop_button));
        assertNull(service.getWalkingData());
    }

    /**
     * A failed upload offers a retry, and tapping the notification brings the walking page back
     * from another page.
     */
    @Test
    public void failedSendOffersRetryAndNotificationReopensTest() {
        openWalkingTest();
        startWalk();
        Intent tap = shadowOf(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1).contentIntent).getSavedIntent();
        // The tap intent carries code 1, which leads the app back to WalkingMeasureFragment.
        assertEquals(1, tap.getIntExtra("code", 0));
        // The about page is opened first, so the check shows that the delivered intent, not the
        // current page, brings the walk back.
        MenuTestSupport.clickMenu(activity, "Névjegy");
        Host.deliver(controller, tap);
        assertTrue(current() instanceof WalkingMeasureFragment);

        // 21 steps of 100 m pass the 2000 m goal and end the walk.
        for (int i = 0; i < 21; i++)
            walk(100, 5);
        User user = User.getInstance();
        // A copy of the user with id 999, which the server does not know, makes the upload fail,
        // so the app offers "Újra" on the positive button.
        User.setInstance(new User(999, user.getEmail(), user.getPassword(), user.getName(), user.getBirthYear(),
                user.getPostcode(), user.isMale(), user.getWeight(), user.getHeight(), user.getFitState(), 0));
        pulse("130");
        Host.waitFor(() -> dialog() != null && "Újra".contentEquals(dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        // The real user is restored before the retry, so the retry is accepted.
        User.setInstance(user);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> dialog() != null && dialogMessage().startsWith("Fitnesz index"));
        // Exactly one result is stored, because the server answers an unknown id with an error
        // before it stores the request.
        assertEquals(1, server.getSurveyResults().size());
    }

    /**
     * Statistics rows for an account with a stored walk and risk factors, then the empty page.
     */
    @Test
    public void statisticsRowsAndEmptyPage() {
        signInPastDialogs("szabo.janos@example.com", "janos1234");
        MenuTestSupport.clickMenu(activity, "Eredményeim");
        RecyclerView list = view(R.id.statList);
        // Five items: a header, the walk at 1, the risk-factor header at 2 and factor rows after
        // it.
        assertEquals(5, list.getAdapter().getItemCount());
        View walk = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Táv: 2004 m", ((TextView) walk.findViewById(R.id.distance)).getText().toString());
        assertEquals("Időtartam: 19 perc 0 mp", ((TextView) walk.findViewById(R.id.duration)).getText().toString());
        // 96.40 is above 89 and not above 110, the band the category test maps to index 2 of
        // fitness_array.
        assertEquals("96.40", ((TextView) walk.findViewById(R.id.point)).getText().toString());
        assertEquals("átlagos", ((TextView) walk.findViewById(R.id.point_summary)).getText().toString());
        assertEquals("Rizikófaktorok", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.header_text)).getText().toString());
        // Scrolling makes the list lay out its lower rows; findViewHolderForAdapterPosition finds
        // only rows that are laid out.
        list.scrollToPosition(4);
        Host.idle(100);
        View factor = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("3. kategória", ((TextView) factor.findViewById(R.id.category)).getText().toString());
        // The factor's show button opens an evaluation dialog, which is closed with its neutral
        // button.
        factor.findViewById(R.id.btn_show).performClick();
        Host.idle(100);
        assertEquals("Értékelés", ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialogButton(DialogInterface.BUTTON_NEUTRAL);

        // With both lists emptied, leaving and reopening the page rebuilds it, and it then shows
        // the empty text.
        User.getInstance().getWalkingList().clear();
        User.getInstance().getDiseaseMap().clear();
        MenuTestSupport.clickMenu(activity, "Névjegy");
        MenuTestSupport.clickMenu(activity, "Eredményeim");
        assertEquals(activity.getString(R.string.no_results_available), text(R.id.empty_text));
    }

    /**
     * WalkingData's rules for accepting fixes and completing a walk, fed directly without the
     * service.
     */
    @Test
    public void walkingDataRules() throws Exception {
        // Fixes the static limits the checks below rely on: fixes with accuracy 25 and 30 are
        // refused, 5 is taken, and 2000 m completes the walk.
        BackgroundService.GPS_ACCURACY = 20;
        BackgroundService.MEASUREMENT_DISTANCE = 2000;
        WalkingData data = new WalkingData(70);
        fixTime = System.currentTimeMillis();
        Location bad = fix(0, 25);
        assertFalse(data.updateWithNewLocation(bad));
        // A null fix is refused as well, without throwing.
        assertFalse(data.updateWithNewLocation(null));
        // Before any fix is accepted, setting the duration has no effect and it stays 0.
        data.setDuration(100);
        assertEquals(0, data.getDuration());
        // the first accepted fix starts the clock, so the first segment's time counts
        Location first = fix(0, 5);
        data.updateWithNewLocation(first);
        assertTrue(data.getStartDate() > 0);
        // Feeding the same fix again adds no distance, as the 1500 m total below shows.
        assertFalse(data.updateWithNewLocation(first));
        Thread.sleep(1000);
        // Returns false because 1500 m is still below the 2000 m goal.
        assertFalse(data.updateWithNewLocation(fix(1500, 5)));
        assertEquals(1500, data.getDistance(), 2);
        assertTrue(data.getSpeedAvg() <= 1500);
        // Refused, but fix() still moved 400 m north, so the next accepted fix lies 510 m from the
        // last one: 1500 + 510 = 2010, which reaches 2000, so it returns true.
        assertFalse(data.updateWithNewLocation(fix(400, 30)));
        assertTrue(data.updateWithNewLocation(fix(110, 5)));
        assertEquals(2010, data.getDistance(), 3);
        data.setDuration(754);
        assertEquals(754, data.getDuration());
        // The start location is the first accepted fix, not the refused one with accuracy 25.
        assertEquals(first, data.getStartLocation());
    }

    /**
     * One degree of latitude is about 111195 m on a sphere of radius 6371 km, so 100 m adds
     * 0.000899 degrees; the longitude is fixed, so every step goes due north.
     */
    private Location fix(double metres, float accuracy) {
        latitude += metres / 111195.0;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(18.2330);
        location.setAccuracy(accuracy);
        // Pre-increment: the fix is stamped with the advanced time, one second after the previous
        // fix.
        location.setTime(fixTime += 1000);
        return location;
    }

    /**
     * The fitness index and VO2max formulas for a man and a woman, and the category band
     * StatisticsAdapter shows for each fitness index.
     */
    @Test
    public void fitnessFormulasAndCategories() throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        WalkingData data = new WalkingData(70);
        BackgroundService.GPS_ACCURACY = 20;
        fixTime = System.currentTimeMillis();
        data.updateWithNewLocation(fix(0, 5));
        data.updateWithNewLocation(fix(10, 5));
        // 754 s is 12 min 34 s, the minutes value used in the expected formulas.
        data.setDuration(754);
        data.setStopPulse(120);
        WalkingMeasureFragment page = new WalkingMeasureFragment();
        // as after onFinishMeasurement, which the formulas' log line reads
        java.lang.reflect.Field finished = WalkingMeasureFragment.class.getDeclaredField("finishedMeasurement");
        finished.setAccessible(true);
        // finishedMeasurement is private, so it is set through reflection.
        finished.set(page, data);
        double minutes = 12 + 34 / 60.0;

        // A birth year 40 years back gives age 40, and 81 kg at 1.80 m gives a BMI of 81 / 3.24 =
        // 25, the constants in the expected values; 120 is the stop pulse.
        User.createInstance(1, "a@b.hu", "x", "Férfi", year - 40, 7600, true, 81, 180, 2, 0, null, null);
        // For the man: 420 − (145.77 + 67.2 + 65 + 8) ≈ 134.03, and VO2max is 189.4 − (58.44 +
        // 26.4 + 26.25 + 10.4) ≈ 67.92.
        assertEquals(420 - (11.6 * minutes + 0.56 * 120 + 2.6 * 25 + 0.2 * 40), page.getFitnessIndex(data), 0.01);
        assertEquals(189.4 - (4.65 * minutes + 0.22 * 120 + 1.05 * 25 + 0.26 * 40), page.getVo2Max(data), 0.01);
        User.createInstance(2, "c@d.hu", "x", "Nő", year - 40, 7600, false, 81, 180, 2, 0, null, null);
        // For the woman: 304 − (106.82 + 38.4 + 27.5 + 16) ≈ 115.28, and VO2max is 116.2 − (37.45
        // + 13.2 + 9.75 + 5.6) ≈ 50.20.
        assertEquals(304 - (8.5 * minutes + 0.32 * 120 + 1.1 * 25 + 0.4 * 40), page.getFitnessIndex(data), 0.01);
        assertEquals(116.2 - (2.98 * minutes + 0.11 * 120 + 0.39 * 25 + 0.14 * 40), page.getVo2Max(data), 0.01);

        // categories: strictly above 130, 110, 89, 70
        float[] fis = {131, 130, 111, 90, 89, 71, 70};
        // A value equal to a bound falls into the band below it: 130 gives 1, 89 gives 3 and 70
        // gives 4.
        int[] categories = {0, 1, 1, 2, 3, 3, 4};
        List<WalkingTestItem> walks = new ArrayList<>();
        for (float fi : fis)
            walks.add(new WalkingTestItem(1700000000L, fi, 2000, 900, 120, 24, 40));
        Context context = RuntimeEnvironment.getApplication();
        // With no disease types or levels, the adapter holds only the seven walk rows between two
        // header rows, which are the type-0 items at the first and last positions.
        StatisticsAdapter adapter = new StatisticsAdapter(context, walks, new Disease.Type[0], new Disease.UserLevel[0]);
        assertEquals(fis.length + 2, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(0, adapter.getItemViewType(fis.length + 1));
        String[] names = context.getResources().getStringArray(R.array.fitness_array);
        android.widget.FrameLayout parent = new android.widget.FrameLayout(context);
        for (int i = 0; i < fis.length; i++) {
            assertEquals(1, adapter.getItemViewType(i + 1));
            // Each row is bound into a freshly created holder, as the list does when it first
            // shows a row.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 1);
            adapter.onBindViewHolder(holder, i + 1);
            assertEquals("fi " + fis[i], names[categories[i]],
                    ((TextView) holder.itemView.findViewById(R.id.point_summary)).getText().toString());
        }
    }
}
