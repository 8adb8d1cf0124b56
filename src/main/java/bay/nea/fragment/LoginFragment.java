/*
 * Provides the login screen and the password-reminder request. A login first validates the email
 * and password locally, then checks connectivity. It then tells the host controller a login is
 * starting and asks the application to reload data using the email and a SHA-1 hash of the
 * password. The reminder button posts the email to the reminder endpoint through the shared
 * Communication queue and reports success or the server's error text in a dialog. The hosting
 * activity supplies the HealthController used for the context, navigation to registration and
 * toolbar/drawer state.
 */
package bay.nea.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.json.JsonResponseObject;
import bay.nea.interfaces.HealthController;
import bay.nea.misc.Communication;
import bay.nea.misc.Utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginFragment extends Fragment {

    /**
     * Identifier under which this fragment is known outside this class.
     */
    public static final String TAG = "loginfragment";
    private EditText mEmailView;
    private EditText mPasswordView;

    /**
     * Assigned in onAttach from the hosting activity. If the activity is not a HealthController,
     * the cast exception is only printed and the field stays null.
     */
    private HealthController controller;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            controller = (HealthController) activity;
        }catch(ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Set up the login form.
        mEmailView = (EditText) view.findViewById(R.id.email);
        mPasswordView = (EditText) view.findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the custom login action and the keyboard's Done action submit the form.
                // Returning true marks the event as handled, and other actions fall through to
                // default handling.
                if (id == R.id.login || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin(textView);
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = (Button) view.findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin(view);
            }
        });
        Button mRegisterButton = (Button)view.findViewById(R.id.email_register_button);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.showRegisterFragment();
            }
        });

        Button reminderButton = (Button)view.findViewById(R.id.reminder_button);
        reminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReminder(view);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logg.m("Frg resumed");
        // While the login screen is showing, the toolbar is hidden and the menu drawer is
        // disabled.
        controller.showToolbar(false);
        controller.enableMenuDrawer(false);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin(View view) {
        // Hides the soft keyboard using the window token of whichever view triggered the attempt,
        // either the password field or the sign-in button.
        InputMethodManager imm = (InputMethodManager) controller.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            mPasswordView.setError(TextUtils.isEmpty(password)?getString(R.string.error_field_required):getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!Utils.isValidEmail(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // When offline, only a toast is shown and no login state changes.
            if(!Utils.isOnline(getActivity())) {
                Toast.makeText(controller.getContext(), R.string.error_msg_no_internet, Toast.LENGTH_SHORT).show();
                return;
            }

            // Start loading app data & login.
            controller.performLogin();
            HealthApplication.getApplication().setUpdateRequestData(false);
            HealthApplication.getApplication().reloadData(email, Utils.SHA1(password), controller);
        }
    }

    /**
     * The password needs at least five characters: "abcd" is rejected and "abcde" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    private void sendReminder(final View view) {
        if(!Utils.isOnline(controller.getContext())) {
            Toast.makeText(controller.getContext(), getResources().getString(R.string.error_msg_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The button stays disabled while a request is in flight. It is re-enabled on a
            // validation failure and in both response callbacks.
            view.setEnabled(false);
            String emailString = mEmailView.getText().toString();
            mEmailView.setError(null);
            boolean isEmpty = TextUtils.isEmpty(emailString);
            if (isEmpty || !Utils.isValidEmail(emailString)) {
                mEmailView.setError(isEmpty?getResources().getString(R.string.error_field_required):getResources().getString(R.string.error_invalid_email));
                mEmailView.requestFocus();
                view.setEnabled(true);
                return;
            }
            // Sends a POST whose JSON body holds only the "email" field to the reminder URL.
            HealthApplication.getApplication().getCommunication().addRequest(Request.Method.POST, Communication.URL_REMINDER, new JSONObject().put("email", emailString), new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    // On success, a confirmation dialog is shown and the button is enabled again.
                    AlertDialog dialog = new AlertDialog.Builder(controller.getContext())
                            .setMessage("Az új jelszót elküldtük a megadott email címre!")
                            .setPositiveButton("rendben",null)
                            .create();
                    dialog.show();
                    view.setEnabled(true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // The message starts as a generic communication error and becomes a
                    // certificate error when the cause is an SSL handshake failure. If the server
                    // sent a body, its parsed error text overrides both. A body that fails to
                    // parse keeps the earlier message.
                    String message = "Hiba történt a kommunikáció során!";
                    Logg.m("response: "+volleyError.toString());
                    if(volleyError.getCause() instanceof SSLHandshakeException) {
                        message = "Tanusítvány hiba!";
                    }
                    if(volleyError!=null && volleyError.networkResponse != null) {
                        NetworkResponse response = volleyError.networkResponse;
                        try {
                            JsonResponseObject object = new JsonResponseObject(response.data);
                            Logg.m("error: "+object.toString());
                            message = object.getErrorText();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog dialog = new AlertDialog.Builder(controller.getContext())
                            .setTitle("Hoppá")
                            .setMessage(message)
                            .setPositiveButton("rendben",null)
                            .create();
                    dialog.show();
                    view.setEnabled(true);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
