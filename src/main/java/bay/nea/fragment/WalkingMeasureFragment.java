/*
 * Runs a timed walking test screen on top of a BackgroundService that the host activity supplies
 * through ServiceController. The start button opens a pulse dialog, and only a valid pulse entered
 * there starts location monitoring. The service then calls back with location updates and a
 * finished walk. A second pulse dialog records the closing pulse and posts a survey with the
 * computed fitness index and VO2 max. A server reply without errors leads to a result dialog,
 * which also stores the walk in the user's history. Every view reads its state from the service,
 * so onAttach must have set the service before any other method runs.
 */
package bay.nea.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.User;
import bay.nea.data.WalkingData;
import bay.nea.data.json.JsonResponseObject;
import bay.nea.data.json.WalkingTestItem;
import bay.nea.misc.Communication;
import bay.nea.misc.Utils;
import bay.nea.service.BackgroundService;
import bay.nea.ui.ProgressExtend;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkingMeasureFragment extends PageFragment implements BackgroundService.OnLocationChangeListener {

    public static final String TAG = WalkingMeasureFragment.class.getName();
    /**
     * Lazily created single shared fragment; the static field keeps the same object across attach
     * and detach cycles, so per-instance state such as lastEventState survives between visits.
     */
    private static WalkingMeasureFragment instance = null;
    /**
     * Selects which variant showPulseDialog builds: INIT asks for the starting pulse, FINISH asks
     * for the closing pulse and then submits the survey.
     */
    private static final int PULSE_DIALOG_FINISH = 1;
    private static final int PULSE_DIALOG_INIT = 0;

    private TextView distanceTextView;
    private TextView timeTextView;
    private Button startStopButton;
    private ProgressBar gpsProgress;
    private ProgressExtend arcProgress;
    private BackgroundService service;
    private ServiceController serviceController;
    private TextView statusTextView;
    /**
     * The walk handed over by onFinishMeasurement; the finish dialog, survey and result dialog all
     * read it, so it must be non-null from the FINISH dialog onwards, and it is cleared on a new
     * view or a new start.
     */
    private WalkingData finishedMeasurement;
    private FrameLayout view;
    /**
     * Pads to two digits so a duration of 125 seconds shows as 02:05.
     */
    NumberFormat format = new DecimalFormat("00");

    /**
     * Last status text from the service; kept here so updateUi can restore it after the views are
     * re-inflated.
     */
    private String lastEventState = "";

    /**
     * Upper bound on average speed, read once at class load from the max_meter_per_sec dimension
     * resource, which requires the application context to exist before this class is first
     * touched.
     */
    private final static float WALKING_AVG_SPEED_LIMIT;
    static {
        TypedValue v = new TypedValue();
        HealthApplication.getContext().getResources().getValue(R.dimen.max_meter_per_sec, v, true);
        WALKING_AVG_SPEED_LIMIT = v.getFloat();
    }

    /**
     * Not synchronized, so it relies on being called from the main thread only.
     */
    public static WalkingMeasureFragment getInstance() {
        if ( instance == null ) {
            instance = new WalkingMeasureFragment();
        }
        return instance;
    }

    /**
     * Uses service for the string lookup, which works only because onAttach has already run and
     * set it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(service.getString(R.string.toolbar_title));
    }

    /**
     * A fresh FrameLayout is the root so that onConfigurationChanged can empty it and inflate the
     * layout again into the same container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new FrameLayout(getActivity());
        populateViews(inflater, view);
        finishedMeasurement = null;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.showToolbar(true);
        controller.setHomeAsUp(true);
        controller.enableMenuDrawer(false);
        updateUi();
    }

    /**
     * Clears the old children before inflating again, so the widget fields are rebound to the new
     * layout instead of piling a second copy into the root.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        view.removeAllViewsInLayout();
        super.onConfigurationChanged(newConfig);
        populateViews(getActivity().getLayoutInflater(), (ViewGroup) getView());
    }

    /**
     * Inflating with a non-null root attaches the layout and returns the root, so the lookups
     * search the whole container; updateUi then fills the new widgets from the service state.
     */
    private void populateViews(LayoutInflater layoutInflater, ViewGroup root) {
        View view = layoutInflater.inflate(R.layout.fragment_walking_measure, root);

        arcProgress = (ProgressExtend) view.findViewById(R.id.arc_progress);
        startStopButton = (Button) view.findViewById(R.id.start_stop_button);
        startStopButton.setOnClickListener(startStopButtonClick);
        statusTextView = (TextView) view.findViewById(R.id.measure_status);
        gpsProgress = (ProgressBar) view.findViewById(R.id.gps_progress_image);
        timeTextView = (TextView) view.findViewById(R.id.title_details_time);
        distanceTextView = (TextView) view.findViewById(R.id.title_details_distance);
        updateUi();
    }

    /**
     * A tap while idle does not start measuring by itself: it only opens the INIT pulse dialog
     * when location permission is granted, and the dialog's positive button starts monitoring; a
     * tap while measuring stops it with the true flag.
     */
    View.OnClickListener startStopButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (! service.isMeasuring()) {
                if (controller.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                    showPulseDialog(PULSE_DIALOG_INIT);
            } else
                service.stopLocationMonitoring(true);
            updateUi();
        }
    };

    /**
     * Redraws everything from the service's current walk, or from zeros when there is none, so it
     * can be called at any time after the views exist.
     */
    public void updateUi() {
        boolean isActive = service.isMeasuring();

        startStopButton.setText(isActive ? service.getString(R.string.button_stop)
                                        : service.getString(R.string.button_start));
        gpsProgress.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);

        WalkingData walk = service.getWalkingData();

        if (walk != null) {
            // Duration is treated as seconds: 125 gives 125/60 = 2 and 125%60 = 5, shown as 02:05.
            timeTextView.setText(format.format(walk.getDuration() / 60) + ":" + format.format(walk.getDuration() % 60));
            distanceTextView.setText(service.getString(R.string.walking_status_distance,
                    (int)walk.getDistance(), BackgroundService.MEASUREMENT_DISTANCE));
            arcProgress.setProgress((int)walk.getDistance());
        } else {
            arcProgress.setProgress(0);
            timeTextView.setText("00:00");
            distanceTextView.setText(service.getString(R.string.walking_status_distance, 0, BackgroundService.MEASUREMENT_DISTANCE));
        }
        statusTextView.setText(lastEventState);
    }

    /**
     * Binds to the host's service and registers for callbacks; a host that does not implement
     * ServiceController fails here with a clearer ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            serviceController = (ServiceController) activity;
            service = serviceController.getService();
            service.registerLocationChangeListener(this);
            updateTitle();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ServiceController");
        }
    }

    /**
     * Unregisters and drops the service reference so callbacks stop reaching a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (service != null) {
            service.unregisterListener();
            service = null;
        }
        serviceController = null;
    }

    /**
     * Writes to the label only when the state text changes, avoiding redundant redraws on repeated
     * identical events.
     */
    @Override
    public void showPendingStart(String state) {
        if ( ! state.equals(lastEventState)) {
            lastEventState = state;
            statusTextView.setText(lastEventState);
        }
    }

    /**
     * Ignores updates that arrive when the service is not measuring.
     */
    @Override
    public void onLocationUpdated(WalkingData walk) {
        if (service.isMeasuring()) {
            int distance = (int)walk.getDistance();
            timeTextView.setText(format.format(walk.getDuration() / 60) + ":" + format.format(walk.getDuration() % 60));
            distanceTextView.setText(distance + " m / " + BackgroundService.MEASUREMENT_DISTANCE + " m");
            arcProgress.setProgress(distance);

            // Stop the measurement if the average speed is too high for walking
            if (distance > BackgroundService.MEASUREMENT_DISTANCE/50 && walk.getSpeedAvg() > WALKING_AVG_SPEED_LIMIT) {
                // The dialog is created before monitoring stops and the UI is refreshed, so the
                // user sees why the button switched back to start.
                showSpeedLimitDialog();
                service.stopLocationMonitoring(true);
                updateUi();
            }
        }
    }

    /**
     * Has only a dismiss button; the stop itself is done by the caller.
     */
    private void showSpeedLimitDialog() {
        new AlertDialog.Builder(getActivity()).setMessage
                ("Túllépte a megengedett sebességlimitet, ami fals eredményt eredményez! A valós méréshez gyalogolnia kell!\n\n A mérés most befejeződik."
                ).setPositiveButton("Értem",null).create().show();

    }

    /**
     * Stops monitoring with the false flag, unlike the manual stop, then keeps the walk for the
     * finish dialog.
     */
    @Override
    public void onFinishMeasurement(WalkingData walk) {
        service.stopLocationMonitoring(false);
        finishedMeasurement = walk;
        onLocationUpdated(finishedMeasurement);
        lastEventState = service.getString(R.string.measurement_success);
        // finishedMeasurement has to be set before this call, because the FINISH message reads its
        // duration.
        showPulseDialog(PULSE_DIALOG_FINISH);
        updateUi();
    }

    public void showPulseDialog(int initOrFinish) {
        final FragmentActivity activity = getActivity();
        String message;
        // The finish message pads only the seconds, so 125 seconds reads as 2:05.
        if (initOrFinish == PULSE_DIALOG_INIT)
            message = activity.getString(R.string.measurement_start_info);
        else
            message = activity.getString(R.string.measurement_finish_info,
                    finishedMeasurement.getDuration() / 60 + ":"
                    + format.format(finishedMeasurement.getDuration() % 60));

        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        final EditText inputText = new EditText(activity);
        inputText.setHint(activity.getString(R.string.pulse_hint_text));
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputText.setMaxEms(3);
        inputText.setEms(6);
        inputText.setGravity(4);
        inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputText.setLayoutParams(editTextParams);
        inputText.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(inputText);
        ((LinearLayout.LayoutParams)inputText.getLayoutParams()).gravity = Gravity.CENTER;

        // Buttons get null listeners here because the real handlers are attached after show();
        // getButton gives no button before the dialog is shown, and setCancelable(false) forces
        // the user to choose a button.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                .setPositiveButton(initOrFinish == PULSE_DIALOG_INIT ?
                        activity.getString(R.string.begin_button) : activity.getString(R.string.finish_button), null)
                .setNegativeButton(activity.getString(R.string.exit_button), null)
                .setNeutralButton(activity.getString(R.string.start_external_app), null)
                .setTitle(activity.getString(R.string.dialog_title))
                .setCancelable(false).setView(layout).setMessage(message);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // The keyboard's done action clicks the positive button, so typed input goes through the
        // same validation.
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // Replacing the neutral handler keeps the dialog open; it launches the external heart-rate
        // app if installed, otherwise it opens the store page, falling back to the web store URL
        // when no app handles the market scheme.
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String packageName = activity.getString(R.string.external_heartrate_app_pck);
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                // null check in case the package was not found
                if (launchIntent != null) {
                    startActivity(launchIntent);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
            }
        });

        // Set button OnClick here to suppress automatic dismiss.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Empty or non-numeric text throws NumberFormatException and is answered by
                    // the toast in the catch block, leaving the dialog open.
                    int pulse = Integer.parseInt(inputText.getText().toString());
                    boolean ok = true;
                    // Accepts 30 to 250 inclusive; an out-of-range value shows an error on the
                    // field and the dialog stays open.
                    if (pulse < 30 || pulse > 250) {
                        ok = false;
                        inputText.setError(activity.getString(R.string.pulse_parameter_error));
                    } else
                        inputText.setError(null);

                    if (ok) {
                        // Both variants need GPS on; without it only a toast appears and nothing
                        // is started or submitted.
                        if ( ! service.isGPSEnabled()) {
                            Toast.makeText(activity, "A méréshez kapcsolja be a GPS-t!", Toast.LENGTH_SHORT).show();
                        } else {
                            // Handle positive event. Dismiss on success.
                            if (initOrFinish == PULSE_DIALOG_INIT) {
                                // The starting pulse goes to the service before monitoring begins,
                                // and the old finished walk is dropped so a stale result cannot be
                                // submitted.
                                service.setStartPulse(pulse);
                                finishedMeasurement = null;
                                service.startLocationMonitoring();
                            } else {
                                // Returning here skips dismiss, so the user can retry once online
                                // without retyping the pulse.
                                if( ! Utils.isOnline(activity)) {
                                    Toast.makeText(activity, "A méréshez befejezéséhez kapcsolódjon az internethez!",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The stop pulse must be stored first, because both formulas and
                                // the survey payload read it from the walk.
                                finishedMeasurement.setStopPulse(pulse);
                                sendDialogSurvey(activity, getFitnessIndex(finishedMeasurement), getVo2Max(finishedMeasurement));
                            }
                            // Reached only after successful validation and action; every failure
                            // path leaves the dialog showing.
                            alertDialog.dismiss();
                            updateUi();
                        }
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(activity, activity.getString(R.string.pulse_parameter_invalid), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts the survey built from the current finishedMeasurement and the given values; the two
     * precomputed values are captured so a retry resends the same numbers.
     */
    private void sendDialogSurvey(final Context context, final float fitnessIndex, final float VO2Max) {

        Communication.getInstance().addRequest(Request.Method.POST,
                Communication.URL_SEND_SURVEY, Utils.getJsonWalkingSurvey(finishedMeasurement, fitnessIndex, VO2Max),
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logg.m( "JSON sur resp: " + response.toString());
                JsonResponseObject responseObject = null;
                try {
                    responseObject = new JsonResponseObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(HealthApplication.getContext(), "Hiba a feldolgozáskor!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A reply that parses but carries an error only shows its text; the result dialog
                // and history update happen only on success.
                if (responseObject.hasError())
                    Toast.makeText(HealthApplication.getContext(), responseObject.getErrorText(), Toast.LENGTH_SHORT).show();
                else
                    showResultDialog(context);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failures offer a retry dialog instead of losing the finished
                // walk.
                showTryAgainDialog(context, fitnessIndex, VO2Max);
                Toast.makeText(HealthApplication.getContext(), "Hiba a szerver kapcsolatban!", Toast.LENGTH_SHORT).show();
                Logg.m(error.getMessage());
            }
        });
    }

    /**
     * Retry calls sendDialogSurvey again with the same values, so each failure can chain a new
     * retry dialog.
     */
    private void showTryAgainDialog(final Context context, final float fitnessIndex, final float VO2Max) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Adatok mentése sikertelen");
        builder.setMessage("Előfordulhat, hogy nincs internet kapcsolat.\nKérjük, ellenőrizze és próbálja újra!");
        builder.setNegativeButton("Kilépés", null);
        builder.setPositiveButton("Újra", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendDialogSurvey(context, fitnessIndex, VO2Max);
            }
        });
        builder.create().show();
    }

    /**
     * Recomputes the fitness index rather than using the submitted value; with unchanged user data
     * the result is the same.
     */
    private void showResultDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Mérési eredmény");
        String msg;

        float fitnessIndex = getFitnessIndex(finishedMeasurement);

        // Picks the rating text by threshold: for example 105.8 is not above 110 but is above 89,
        // so entry 2 is used; exactly 130 falls to entry 1.
        if (fitnessIndex > 130)
            msg = context.getResources().getStringArray(R.array.fitness_array)[0];
        else if (fitnessIndex > 110)
            msg = context.getResources().getStringArray(R.array.fitness_array)[1];
        else if (fitnessIndex > 89)
            msg = context.getResources().getStringArray(R.array.fitness_array)[2];
        else if (fitnessIndex > 70)
            msg = context.getResources().getStringArray(R.array.fitness_array)[3];
        else
            msg = context.getResources().getStringArray(R.array.fitness_array)[4];

        // Built as HTML so the italic and bold tags are rendered by Html.fromHtml.
        msg = "Fitnesz index eredménye: <i>" + String.format("%.2f", fitnessIndex) + "</i><b> - " + msg + " </b>" +
                "<br>Maximális oxygénfelvétel: <i>" + String.format("%.2f", getVo2Max(finishedMeasurement)) + "</i>" +
                "<br><br>Időtartam: " + finishedMeasurement.getDuration() / 60 + " perc "
                + finishedMeasurement.getDuration() % 60 + " mp" +
                "<br>Megtett táv: " + (int)finishedMeasurement.getDistance() + " m" +
                "<br>Pulzus maximum: " + finishedMeasurement.getStopPulse() + " bpm" +
                "<br>BMI: " + String.format("%.2f", User.getInstance().getBmi()) +
                "<br>Kor: " + User.getInstance().getAge() + " év";
        builder.setMessage(Html.fromHtml(msg));
        builder.setPositiveButton("Befejezés", null);

        // Inserts at index 0 so the history list stays newest first; the start date is divided by
        // 1000, turning milliseconds into seconds.
        User.getInstance().getWalkingList().add(0, new WalkingTestItem(finishedMeasurement.getStartDate() / 1000L,
                fitnessIndex, (int)finishedMeasurement.getDistance(), finishedMeasurement.getDuration(),
                finishedMeasurement.getStopPulse(), User.getInstance().getBmi(), getVo2Max(finishedMeasurement)));
        // Records the time the result was shown, not the time the walk started.
        User.getInstance().setLastWalkingDate(System.currentTimeMillis());

        builder.create().show();

    }

    // Férfi: 420-(11,6xpercben mért időtartam+0,56xpulzusszám+2,6xBMI+0,2x évesben megadott életkor)
    // Női: 304-(8,5xpercben mért időtartam+0,32xpulzusszám+1,1xBMI+0,4x évesben megadott életkor)
    public float getFitnessIndex(WalkingData finishedMeasurement)
    {
        float fi;
        // Whole minutes plus the leftover seconds as a fraction: 125 seconds gives 2 + 5/60 =
        // 2.083 minutes. Worked male example with 15 minutes, pulse 120, BMI 25 and age 40: 420 -
        // (174 + 67.2 + 65 + 8) = 105.8.
        float durationMinutes = finishedMeasurement.getDuration() / 60 + finishedMeasurement.getDuration() % 60 / 60.0f;
        float bmi = User.getInstance().getBmi();
        // Age is the difference of calendar years only, so someone born in a given year counts one
        // year older before their birthday.
        int age = Calendar.getInstance().get(Calendar.YEAR) - User.getInstance().getBirthYear();

        Logg.m("Result: fi=");
        Logg.m("Result: dur=" + durationMinutes + " bmi=" + bmi + " age=" + age + " pulse=" + this.finishedMeasurement.getStopPulse());

        // The male and female formulas differ in every constant; a higher result comes from a
        // shorter walk, lower pulse, lower BMI and younger age.
        if (User.getInstance().isMale())
            fi = 420.0f - (float)(11.6 * durationMinutes + 0.56 * finishedMeasurement.getStopPulse() + 2.6 * bmi + 0.2 * age);
        else
            fi = 304.0f - (float)(8.5 * durationMinutes + 0.32 * finishedMeasurement.getStopPulse() + 1.1 * bmi + 0.4 * age);
        return fi;
    }

    // Férfi: 189,4-(4,65xpercben mért időtartam+0,22xpulzusszám+1,05xBMI+0,26x életkor évben)
    // Nő: 116,2-(2,98xpercben mért időtartam+0,11xpulzusszám+0,39xBMI+0,14x életkor évben)
    public float getVo2Max(WalkingData finishedMeasurement)
    {
        float vo2max;
        // Same duration, BMI and age inputs as getFitnessIndex. Male example with 15 minutes,
        // pulse 120, BMI 25 and age 40: 189.4 - (69.75 + 26.4 + 26.25 + 10.4) = 56.6.
        float durationMinutes = finishedMeasurement.getDuration() / 60 + finishedMeasurement.getDuration() % 60 / 60.0f;
        float bmi = User.getInstance().getBmi();
        int age = Calendar.getInstance().get(Calendar.YEAR) - User.getInstance().getBirthYear();

        // Which formula applies is chosen by the user's sex flag, as in the fitness index.
        if (User.getInstance().isMale())
            vo2max = 189.4f - (float)(4.65 * durationMinutes + 0.22 * finishedMeasurement.getStopPulse() + 1.05 * bmi + 0.26 * age);
        else
            vo2max = 116.2f - (float)(2.98 * durationMinutes + 0.11 * finishedMeasurement.getStopPulse() + 0.39 * bmi + 0.14 * age);
        return vo2max;
    }

    /**
     * The host activity must implement this, because onAttach casts the activity to it to get the
     * shared BackgroundService.
     */
    public interface ServiceController {
        BackgroundService getService();
    }
}
