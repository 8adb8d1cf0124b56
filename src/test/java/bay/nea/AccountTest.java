/*
 * Drives the app from its launch activity against the NeapServer set up by AppTestBase. The tests
 * cover the login form, the password reminder, registration, the profile page, sign-out and
 * restarts. Each test checks both the screens and the static state left behind: User, Survey,
 * Exercise, the preferences and the saved files. Counts such as two disease levels and eight
 * exercises depend on the account data that server returns. Host.waitFor and Host.idle let queued
 * network answers and delayed UI steps run before each check.
 */
package bay.nea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;

import bay.nea.data.AlarmSchedule;
import bay.nea.data.Disease;
import bay.nea.data.Exercise;
import bay.nea.data.Survey;
import bay.nea.data.User;
import bay.nea.fragment.ExercisesFragment;
import bay.nea.fragment.LoginFragment;
import bay.nea.fragment.RegisterFragment;
import bay.nea.misc.Communication;

import com.android.volley.Request;
import com.android.volley.TimeoutError;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.Host;

/** Sign-in, new password, registration, profile, sign-out and the data kept between starts. */
public class AccountTest extends AppTestBase {
    /**
     * Account known to the server data with password anna1234. It holds two disease levels,
     * osteoporosis and depression, as the removal and reload tests show.
     */
    static final String ANNA = "kovacs.anna@example.com";

    @Test
    public void signInShowsExercisesAndMenuAndSavesData() {
        signIn(ANNA, "anna1234");
        assertTrue(current() instanceof ExercisesFragment);
        // Once a sign-in completes, the splash fragment is removed, not just hidden as on the
        // login form.
        assertNull(fragment("animationfragment"));
        assertEquals("Üdvözöljük, Kovács Anna!", text(R.id.welcome_user_text));
        assertEquals(ANNA, text(R.id.user_email_text));
        assertEquals(2, User.getInstance().getDiseaseMap().size());
        assertEquals(8, Exercise.getExerciseList().size());
        assertEquals(3, Survey.getSurveyList().size());
        // Files with these names in the app's private storage show that the data was saved for the
        // next start.
        assertTrue(activity.getFileStreamPath("User").exists());
        assertTrue(activity.getFileStreamPath("Exercise").exists());
        assertEquals(ANNA, HealthApplication.AppPrefs.getInstance().getEmail());
    }

    @Test
    public void signInFormErrorsSendNothing() {
        launch();
        // Each bad form is rejected on the client: an empty address, an address without a domain,
        // a too short password and an empty password.
        submitLogin("", "anna1234");
        assertEquals(activity.getString(R.string.error_field_required), error(R.id.email));
        submitLogin("kovacs.anna", "anna1234");
        assertEquals(activity.getString(R.string.error_invalid_email), error(R.id.email));
        submitLogin(ANNA, "anna");
        // Once the address is valid its error is cleared, so only the password field reports one.
        assertNull(error(R.id.email));
        assertEquals(activity.getString(R.string.error_invalid_password), error(R.id.password));
        submitLogin(ANNA, "");
        assertEquals(activity.getString(R.string.error_field_required), error(R.id.password));
        // Gives any request half a second to answer. The form staying visible and no saved email
        // show that none went out.
        Host.idle(500);
        assertFalse(fragment("loginfragment").isHidden());
        assertTrue(fragment("animationfragment").isHidden());
        assertNull(HealthApplication.AppPrefs.getInstance().getEmail());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndLoginForm() throws Exception {
        launch();
        submitLogin(ANNA, "rossz-jelszo");
        // The server's error text comes back in an alert, and the form is kept for another try.
        Host.waitFor(() -> dialog() != null);
        assertEquals("Hibás e-mail cím vagy jelszó!", dialogMessage());
        assertFalse(fragment("loginfragment").isHidden());
        // A refused sign-in creates no User.
        assertNull(User.getInstance());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // no answer at all: the login form is given back with an error
        server.setUnreachable(true);
        submitLogin(ANNA, "anna1234");
        Host.waitFor(() -> dialog() != null);
        // With no answer at all, the app shows its generic communication error instead of a server
        // text.
        assertEquals("Hiba történt a kommunikáció során!", dialogMessage());
        assertFalse(fragment("loginfragment").isHidden());

        // each request has its own retries and timeouts
        Communication communication = HealthApplication.getApplication().getCommunication();
        // A timeout retry on one request must not change the next request's policy: a fresh
        // request still starts at 3000 ms, so policies are not shared.
        communication.addRequest(Request.Method.POST, Communication.URL_DAILY, new JSONObject(), null, null)
                .getRetryPolicy().retry(new TimeoutError());
        assertEquals(3000, communication.addRequest(Request.Method.POST, Communication.URL_DAILY, new JSONObject(), null, null)
                .getRetryPolicy().getCurrentTimeout());
    }

    @Test
    public void newPasswordIsMailedAndWorks() {
        launch();
        type(R.id.email, ANNA);
        click(R.id.reminder_button);
        Host.waitFor(() -> dialog() != null);
        assertEquals("Az új jelszót elküldtük a megadott email címre!", dialogMessage());
        List<String> mails = server.getMailLog();
        assertEquals(1, mails.size());
        // The mailed text ends with the new password, so the part after the last space is taken.
        String password = mails.get(0).substring(mails.get(0).lastIndexOf(' ') + 1);
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        submitLogin(ANNA, password);
        // Signing in with the mailed password removes the login fragment, which is what the wait
        // checks.
        Host.waitFor(() -> fragment("loginfragment") == null);
        assertEquals("Kovács Anna", User.getInstance().getName());
    }

    @Test
    public void newPasswordErrors() {
        launch();
        type(R.id.email, "senki@example.com");
        click(R.id.reminder_button);
        Host.waitFor(() -> dialog() != null);
        assertEquals("Nincs ilyen e-mail címmel regisztrált felhasználó!", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // A malformed address is refused before any request, and the empty mail log shows neither
        // case sent a mail.
        type(R.id.email, "senki");
        click(R.id.reminder_button);
        assertEquals(activity.getString(R.string.error_invalid_email), error(R.id.email));
        assertTrue(server.getMailLog().isEmpty());
    }

    /**
     * Opening registration first shows a declaration dialog, which must be accepted before the
     * form can be used.
     */
    private void openRegistration() {
        click(R.id.email_register_button);
        assertTrue(fragment("regfragment") instanceof RegisterFragment);
        assertEquals("Nyilatkozat", ((android.widget.TextView) dialog().findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Fills every field with values that pass the checks and ticks both check boxes. Unticking
     * akut_check alone is enough for an error.
     */
    private void fillRegistration(String email) {
        type(R.id.name_text, "Teszt Elek");
        type(R.id.email_address_text, email);
        type(R.id.password_text, "elek12345");
        type(R.id.zipcode_text, "7630");
        type(R.id.birthyear_text, "1990");
        type(R.id.weight_text, "72");
        type(R.id.height_text, "178");
        ((CheckBox) view(R.id.disease_check)).setChecked(true);
        ((CheckBox) view(R.id.akut_check)).setChecked(true);
    }

    @Test
    public void registrationAfterSignOutCreatesUserAndSignsIn() {
        signInPastDialogs(ANNA, "anna1234");
        // Sign-out goes through the menu and a confirmation. The 3 s idle lets the splash give way
        // to the login form.
        MenuTestSupport.clickMenu(activity, "Kijelentkezés");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.idle(3000);
        openRegistration();
        fillRegistration("teszt.elek@example.com");
        click(R.id.register_button);
        // Waits until the newest dialog has an enabled positive button labelled Értem, then
        // accepts it.
        Host.waitFor(() -> dialog() != null && dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()
                && "Értem".contentEquals(dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> current() instanceof ExercisesFragment);
        assertEquals("teszt.elek@example.com", User.getInstance().getEmail());
        // The server gives the new account id 4.
        assertEquals(4, User.getInstance().getId());
        assertTrue(User.getInstance().isMale());
        assertEquals(72f, User.getInstance().getWeight(), 0.01);
    }

    @Test
    public void registrationFieldChecksAndTakenEmail() {
        launch();
        openRegistration();
        // Each row is one field, and badValues holds at the same index a value that field must
        // refuse: a two-letter name, an address without a domain, a short password, a three-digit
        // zip code, a too late birth year, weight 15 and height 300.
        int[][] badFields = {
                {R.id.name_text}, {R.id.email_address_text}, {R.id.password_text}, {R.id.zipcode_text},
                {R.id.birthyear_text}, {R.id.weight_text}, {R.id.height_text}};
        String[] badValues = {"Al", "teszt.elek@", "abcd", "123", "2025", "15", "300"};
        for (int i = 0; i < badFields.length; i++) {
            fillRegistration("teszt.elek@example.com");
            type(badFields[i][0], badValues[i]);
            click(R.id.register_button);
            // After each submit, only the field given the bad value has an error. The resource
            // name in the message tells which field failed.
            for (int[] field : badFields)
                assertEquals(activity.getResources().getResourceEntryName(field[0]),
                        field[0] == badFields[i][0], error(field[0]) != null);
        }
        fillRegistration("teszt.elek@example.com");
        ((CheckBox) view(R.id.akut_check)).setChecked(false);
        click(R.id.register_button);
        // Unticking akut_check blocks the submit with an error on the check box itself.
        assertNotNull(((CheckBox) view(R.id.akut_check)).getError());

        fillRegistration(ANNA);
        click(R.id.register_button);
        // A taken address is refused by the server, not the form: the page stays and no User is
        // made.
        Host.waitFor(() -> dialog() != null && "Ezzel az e-mail címmel már regisztráltak!".equals(dialogMessage()));
        assertTrue(current() instanceof RegisterFragment);
        assertNull(User.getInstance());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // back to the login form before the answer: the account is made, and signs in
        fillRegistration("teszt.elek@example.com");
        // performClick is called directly, without click's idle, so the request is still pending
        // when back is pressed.
        view(R.id.register_button).performClick();
        activity.onBackPressed();
        // Runs the back navigation's fragment transaction at once, so the registration fragment is
        // gone before the check.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(fragment("regfragment"));
        // The request sent before leaving still creates the account, so its password works on the
        // login form.
        submitLogin("teszt.elek@example.com", "elek12345");
        Host.waitFor(() -> fragment("loginfragment") == null);
        assertEquals("Teszt Elek", User.getInstance().getName());
    }

    @Test
    public void profileChangeIsSentAndKept() {
        signIn(ANNA, "anna1234");
        MenuTestSupport.clickMenu(activity, "Profil");
        assertTrue(current() instanceof RegisterFragment);
        // A decimal weight is accepted and kept as 64.5.
        type(R.id.weight_text, "64.5");
        type(R.id.name_text, "Kovács Anna Mária");
        click(R.id.register_button);
        // The success toast marks the server's answer. After it, the user, the welcome text and
        // the field hint all carry the new values.
        Host.waitFor(() -> "Sikeres módosítás!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(64.5f, User.getInstance().getWeight(), 0.01);
        assertEquals("Üdvözöljük, Kovács Anna Mária!", text(R.id.welcome_user_text));
        assertEquals("64.5", ((android.widget.EditText) view(R.id.weight_text)).getHint().toString());
        assertEquals(ANNA, HealthApplication.AppPrefs.getInstance().getEmail());
        // The preferences still hold this exact password value after the profile edit.
        assertEquals("8826b11bf0cfc736c2a431096036c36ddb141e07", HealthApplication.AppPrefs.getInstance().getPassword());
        // The disease levels survive the profile update.
        assertEquals(2, User.getInstance().getDiseaseMap().size());
    }

    @Test
    public void signOutClearsDataAndShowsLogin() {
        signInPastDialogs(ANNA, "anna1234");
        // from the walking test, a page on the back stack
        MenuTestSupport.clickMenu(activity, "Rizikófaktorok");
        click(R.id.fit_state_button);
        Host.idle(500);
        MenuTestSupport.clickMenu(activity, "Kijelentkezés");
        assertEquals(activity.getString(R.string.dialog_confirm_exit_msg), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming clears the user, the saved email, the User file, the alarm schedule file
        // named after its class, and the exercise list.
        assertNull(User.getInstance());
        assertNull(HealthApplication.AppPrefs.getInstance().getEmail());
        assertFalse(activity.getFileStreamPath("User").exists());
        assertFalse(activity.getFileStreamPath(AlarmSchedule.class.getName()).exists());
        assertNull(Exercise.getExerciseList());
        assertNotNull(fragment("animationfragment"));
        Host.idle(3000);
        assertTrue(fragment("loginfragment") instanceof LoginFragment);
        assertFalse(fragment("loginfragment").isHidden());
        // No PageFragment may remain, so the walking test page on the back stack must be gone as
        // well.
        for (android.support.v4.app.Fragment shown : activity.getSupportFragmentManager().getFragments())
            assertFalse(shown.toString(), shown instanceof bay.nea.fragment.PageFragment);
    }

    @Test
    public void storedUserStartsAgainOnlineAndOffline() {
        signIn(ANNA, "anna1234");
        // The activity ends without User.destroyInstance, so the signed-in user stays in memory
        // for the next launch.
        controller.pause().stop().destroy();

        // online: the data is reloaded as an update
        launch();
        Host.waitFor(() -> current() instanceof ExercisesFragment);
        assertEquals("Kovács Anna", User.getInstance().getName());
        // isUpdateRequestData is false again once the exercises page shows.
        assertFalse(HealthApplication.isUpdateRequestData());
        controller.pause().stop().destroy();

        // offline, a new process: the saved files
        User.destroyInstance();
        Survey.setSurveyList(null);
        controller = Robolectric.buildActivity(HealthActivity.class).setup();
        activity = controller.get();
        // The network is taken away after setup but before the 3 s idle, so the start path sees no
        // connection.
        offline();
        Host.idle(3000);
        assertTrue(current() instanceof ExercisesFragment);
        assertEquals(ANNA, User.getInstance().getEmail());
        controller.pause().stop().destroy();

        // offline, with the saved files gone
        User.destroyInstance();
        // With the User file deleted and no network, the app has nothing to start from. It shows
        // the no-internet dialog with retry, sign-out and exit buttons.
        activity.deleteFile("User");
        controller = Robolectric.buildActivity(HealthActivity.class).setup();
        activity = controller.get();
        offline();
        Host.idle(3000);
        assertEquals(activity.getString(R.string.dialog_error_no_internet), dialogMessage());
        assertEquals(activity.getString(R.string.dialog_error_retry_btn), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.dialog_error_signout_btn), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.dialog_error_exit_btn), dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Choosing sign-out in that dialog clears the saved email.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(HealthApplication.AppPrefs.getInstance().getEmail());
    }

    @Test
    public void savedDataLoadsBackEqual() throws Exception {
        signIn(ANNA, "anna1234");
        // Adds a schedule entry so the saved schedule is not empty. Its JSON text is compared
        // after the reload.
        User.getInstance().getAlarmSchedule().addSchedule(2, 17 * 60 + 30);
        HealthApplication.savePersistentData();
        User before = User.getInstance();
        String schedule = before.getAlarmSchedule().toJsonObject().toString();

        User.destroyInstance();
        Survey.setSurveyList(null);
        Disease.setDiseasesMap(null);
        Exercise.setExerciseList(null);
        // Fills the cleared statics back from the files that savePersistentData wrote.
        HealthApplication.loadPersistentData();
        User after = User.getInstance();
        assertEquals(before.getId(), after.getId());
        assertEquals(before.getEmail(), after.getEmail());
        assertEquals(before.getWeight(), after.getWeight(), 0);
        assertEquals(before.getDiseaseMap().keySet(), after.getDiseaseMap().keySet());
        assertEquals(1, after.getDiseaseMap().get(Disease.Type.DEPRESSION).getLevel());
        assertEquals(schedule, after.getAlarmSchedule().toJsonObject().toString());
        assertEquals(3, Survey.getSurveyList().size());
        // After the reload there are five disease types, three surveys and eight exercises,
        // matching what was saved.
        assertEquals(5, Disease.getDiseasesMap().size());
        assertEquals(8, Exercise.getExerciseList().size());
    }
}
