/*
 * Base for the Robolectric tests. Before each test, startHost resets the app's singletons,
 * preferences and Timer, starts and resets a NeapServer, and prepares the background service
 * through Host. After each test, stopHost ends the activity, location monitoring and the image
 * loader. The helpers read views, errors and dialogs of the field activity, so launch or signIn
 * must run first to set it. click and dialogButton each idle 100 ms, so the UI reacts before the
 * next check.
 */
package bay.nea;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bay.nea.data.Disease;
import bay.nea.data.Exercise;
import bay.nea.data.Survey;
import bay.nea.data.User;
import bay.nea.misc.Timer;
import bay.nea.service.BackgroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.Host;
import stub.NeapServer;

/**
 * Starts every test from the app's start, against a fresh stand-in server; static state that the
 * app keeps between its starts is cleared, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected NeapServer server;
    protected BackgroundService service;
    protected ActivityController<HealthActivity> controller;
    protected HealthActivity activity;

    @Before
    public void startHost() throws Exception {
        User.destroyInstance();
        Survey.setSurveyList(null);
        Exercise.setExerciseList(null);
        Disease.setDiseasesMap(null);
        HealthApplication.setUpdateRequestData(false);
        HealthApplication.AppPrefs.destroy();
        Timer.getInstance().destroy();
        server = NeapServer.start();
        server.reset();
        // Host.prepare returns the service that stopHost stops, so tests may leave location
        // monitoring running.
        service = Host.prepare();
    }

    @After
    public void stopHost() {
        // Skipped when a test has already destroyed the activity itself, as the restart tests do.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        if (service != null)
            service.stopLocationMonitoring(false);
        HealthApplication.destroyImageLoader();
    }

    protected HealthActivity launch() {
        controller = Host.launch();
        activity = controller.get();
        return activity;
    }

    /** From the start to the recommended exercises, through the login form. */
    protected HealthActivity signIn(String email, String password) {
        launch();
        submitLogin(email, password);
        // Sign-in counts as done once the login fragment is gone. The extra 500 ms lets the first
        // page settle.
        Host.waitFor(() -> fragment("loginfragment") == null);
        Host.idle(500);
        return activity;
    }

    /** Signed in, with the daily tip and the walking reminder closed. */
    protected HealthActivity signInPastDialogs(String email, String password) {
        signIn(email, password);
        Host.waitFor(() -> dialog() != null);
        // Accepts dialogs one at a time until none is showing, however many there are.
        while (dialog() != null)
            dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    protected void submitLogin(String email, String password) {
        type(R.id.email, email);
        type(R.id.password, password);
        click(R.id.email_sign_in_button);
    }

    protected Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected Fragment current() {
        return activity.getCurrentFragment();
    }

    protected <T extends View> T view(int id) {
        T view = activity.findViewById(id);
        // When the id is not on screen, the test fails with the view's resource name rather than
        // with a null.
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
        Host.idle(100);
    }

    protected CharSequence error(int id) {
        return ((EditText) view(id)).getError();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The newest dialog that is showing. */
    protected AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing is checked as well. A dialog that
        // is not an AlertDialog counts as none.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    protected String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected void dialogButton(int which) {
        dialog().getButton(which).performClick();
        Host.idle(100);
    }

    protected void offline() {
        // Clearing the active network makes ConnectivityManager report no connection.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
    }
}
