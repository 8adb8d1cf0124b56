/*
 * Builds one form that both registers a new user and edits the stored one; which mode applies
 * depends on whether User.getInstance() returns a user in onCreate. In edit mode the fields show
 * stored values as hints and stay empty, and any field left empty on submit falls back to the
 * stored value. The button handler validates every field, hashes a newly typed password, then
 * POSTs the user JSON through the application's Communication queue. A reply either shows a
 * welcome dialog that logs the new user in, or refreshes the hints and saved credentials, and
 * onResume asks a new user to accept a disclaimer first.
 */
package bay.nea.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.User;
import bay.nea.data.json.JsonResponseObject;
import bay.nea.misc.Communication;
import bay.nea.misc.Utils;
import bay.nea.parser.JsonParser;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.util.Calendar;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends PageFragment {

    /**
     * getTAG() still returns the canonical class name from PageFragment, not this constant.
     */
    public static final String TAG = "regfragment";
    /**
     * Shared by the disclaimer in onResume and the welcome dialog in showNotification; once it is
     * non-null, the disclaimer is not built again.
     */
    AlertDialog.Builder alertDialog;
    private User currentUser;
    private boolean isAgreed;
    Button registerButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = User.getInstance();
        // An existing user counts as having accepted the disclaimer, so onResume skips it.
        isAgreed = currentUser != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        initForm(view);
        return view;
    }
    /**
     * Fitness-state spinner position sent with the user. It is first read after fillUserdata sets
     * the selection, then kept current by the listener.
     */
    int fitState;
    private void initForm(final View root) {
        registerButton = (Button) root.findViewById(R.id.register_button);
        // The label depends on the mode: one text for a new registration, another for editing an
        // existing user.
        registerButton.setText(currentUser==null?"Regisztráció":"Módosítás");

        final EditText emailText = (EditText) root.findViewById(R.id.email_address_text);
        final EditText nameText = (EditText) root.findViewById(R.id.name_text);
        final EditText passText = (EditText) root.findViewById(R.id.password_text);
        final EditText zipText = (EditText) root.findViewById(R.id.zipcode_text);
        final EditText birthText = (EditText) root.findViewById(R.id.birthyear_text);
        final EditText weightText = (EditText) root.findViewById(R.id.weight_text);
        final EditText heightText = (EditText) root.findViewById(R.id.height_text);
        final Spinner genderSpinner = (Spinner) root.findViewById(R.id.gender_spinner);
        final Spinner fitstateSpinner = (Spinner) root.findViewById(R.id.fitt_state_spinner);
        final CheckBox diseaseBox = (CheckBox) root.findViewById(R.id.disease_check);
        final CheckBox akutBox = (CheckBox) root.findViewById(R.id.akut_check);




        // In edit mode focus goes to the root view, so no field holding a stored hint is focused
        // at start.
        if(currentUser != null){
            root.requestFocus();
            fillUserdata(emailText, nameText, passText, zipText, birthText, weightText, heightText, genderSpinner,
                    fitstateSpinner,  diseaseBox, akutBox);
        }else{
            nameText.requestFocus();
        }

        fitState = fitstateSpinner.getSelectedItemPosition();

        fitstateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fitState = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        registerButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled until the request ends or validation fails; each branch at the
                        // end of this handler enables it again.
                        registerButton.setEnabled(false);
                        // Each failing check clears this flag, sets its error and requests focus,
                        // so the last failing field ends up focused. All checks run, so every
                        // error shows at once.
                        boolean isValid=true;



                        String email = emailText.getText().toString().trim();
                        // In edit mode an empty field means keep the stored value; the fields
                        // below apply the same fallback.
                        if(currentUser!=null && email.equals(""))
                            email = currentUser.getEmail();
                        if(!Utils.isValidEmail(email)) {
                            emailText.setError("Nem érvényes email cím!");
                            emailText.requestFocus();
                            isValid = false;
                        }else
                            emailText.setError(null);



                        String name = nameText.getText().toString().trim();
                        if(currentUser!=null && name.equals(""))
                            name = currentUser.getName();
                        // Accepts 3 to 30 characters after trimming: "Al" fails, "Ann" passes.
                        if(name.length()<3 || name.length()>30) {
                            nameText.setError("A neve legalább 3 karakter hosszú legyen");
                            nameText.requestFocus();
                            isValid = false;
                        }else
                            nameText.setError(null);



                        String pass = passText.getText().toString();
                        boolean isEncrypted=false;
                        if(currentUser!=null && pass.equals("")){
                            // the stored password is already hashed
                            pass = currentUser.getPassword();
                            // Marking the stored value skips both the length rule and the hashing
                            // below, so it is sent unchanged.
                            isEncrypted=true;
                        }

                        if(!isEncrypted && (pass.length()<5 || pass.length()>30)) {
                            passText.setError("A jelszó legalább 5 karakter hosszú legyen");
                            passText.requestFocus();
                            isValid = false;
                        }else{
                            passText.setError(null);
                            // Only a newly typed password is hashed with Utils.SHA1, before it is
                            // sent or saved in preferences.
                            if(!isEncrypted) pass = Utils.SHA1(pass);
                        }

                        int zip=0;
                        String postcode = zipText.getText().toString().trim();

                        if(currentUser!=null && postcode.equals(""))
                            postcode = currentUser.getPostcode() + "";
                        try {
                            zip = Integer.parseInt(postcode);
                            // Out-of-range codes reuse the parse-failure branch: "123" parses to
                            // 123, which is below 1000, and gets the same error as "abc".
                            if (zip<1000 || zip>9999) throw new NumberFormatException();
                            zipText.setError(null);
                        } catch (NumberFormatException e) {
                            zipText.setError("Valós, magyarországi irányítószámot adjon meg!");
                            zipText.requestFocus();
                            isValid = false;
                        }

                        int year=0;
                        String birthYear = birthText.getText().toString().trim();

                        if(currentUser!=null && birthYear.equals(""))
                            birthYear = currentUser.getBirthYear() + "";
                        try {
                            year = Integer.parseInt(birthYear);
                            Calendar calendar = Calendar.getInstance();
                            int cYear = calendar.get(Calendar.YEAR);
                            // Age is just the difference of calendar years and must be 8 to 120: a
                            // birth year 7 years before the current one fails, 8 years passes.
                            int age = cYear - year;
                            if (age<8 || age>120) throw new NumberFormatException();
                            birthText.setError(null);
                        } catch (NumberFormatException e) {
                            birthText.setError("Valós születési dátumot adjon meg!");
                            birthText.requestFocus();
                            isValid = false;
                        }

                        float weight =0;
                        String weightString = weightText.getText().toString().trim();

                        if(currentUser!=null && weightString.equals(""))
                            weightString = currentUser.getWeight() + "";
                        try{
                            weight = Float.parseFloat(weightString);
                            // Weight 20 to 300 and height 50 to 250 are inclusive bounds, and both
                            // parse as float, so decimals are accepted.
                            if (weight<20 || weight>300) throw new NumberFormatException();
                            weightText.setError(null);
                        }catch(NumberFormatException exp){
                            weightText.setError("Valós súlyt adjon meg! (Kilogramban)");
                            weightText.requestFocus();
                            isValid = false;
                        }

                        float height = 0;
                        String heightString = heightText.getText().toString().trim();

                        if(currentUser!=null && heightString.equals(""))
                            heightString = currentUser.getHeight()+ "";
                        try{
                            height = Float.parseFloat(heightString);
                            if (height<50 || height>250) throw new NumberFormatException();
                            heightText.setError(null);
                        }catch(NumberFormatException exp){
                            heightText.setError("Valós magasságot adjon meg centiméterben!");
                            heightText.requestFocus();
                            isValid = false;
                        }

                        // Both boxes must be checked to submit; in edit mode fillUserdata
                        // pre-checks them.
                        if(!diseaseBox.isChecked()){
                            diseaseBox.setError("Betegségben szenvedőknek nem javasolt az alkalmazás");
                            diseaseBox.requestFocus();
                            isValid = false;
                        }else{
                            diseaseBox.setError(null);
                        }


                        if(!akutBox.isChecked()){
                            akutBox.setError("Akut állapot esetén nem javasolt az alkalmazás");
                            akutBox.requestFocus();
                            isValid = false;

                        }else{
                            akutBox.setError(null);
                        }
                        // Connectivity is checked before validity, so when offline only the toast
                        // appears, even for a valid form, and nothing is sent.
                        if(!Utils.isOnline(getActivity())){
                            Toast.makeText(getActivity(),"Nincs internet-kapcsolat!",Toast.LENGTH_SHORT).show();
                            registerButton.setEnabled(true);
                        }else if(isValid){
                             // Id 0 marks a new registration, while edits keep the stored id.
                             // Spinner position 0 is sent as true for male, matching
                             // fillUserdata's mapping.
                             User user = new User(currentUser==null?0:currentUser.getId(),
                                    email,
                                    pass,
                                    name,
                                    year,
                                    zip,
                                    genderSpinner.getSelectedItemPosition() == 0,
                                    weight,
                                    height,
                                    fitState,
                                    0L);
                            // Effectively final copies, needed because email and pass were
                            // reassigned above and the anonymous listener captures them for the
                            // preferences update.
                            final String finalEmail = email;
                            final String finalPass = pass;
                            HealthApplication.getApplication().getCommunication().addRequest(Request.Method.POST,
                                    Communication.URL_REGISTRATION,
                                    User.getUserRegisterJson(user),
                                    new Response.Listener<JSONObject>(){
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            registerButton.setEnabled(true);
                                            Logg.m(response.toString());
                                            try {
                                                JsonResponseObject responseObject = new JsonResponseObject(response);
                                                // A delivered reply can still carry an application
                                                // error; its text is shown as a toast and nothing
                                                // else changes.
                                                if(responseObject.hasError()){
                                                    String message = responseObject.getErrorText();
                                                    Toast.makeText(HealthApplication.getContext(), message, Toast.LENGTH_SHORT).show();
                                                }else {
                                                    root.requestFocus();
                                                    // The page may have been left before the reply: only its views are used.
                                                    InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(root.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                    // currentUser is the value captured in onCreate, so
                                                    // this branch follows the mode the form opened in.
                                                    if (currentUser == null) {
                                                        HealthApplication.setUpdateRequestData(false);
                                                        // showNotification builds its dialog from
                                                        // getActivity(), which is usable only while the
                                                        // fragment is added.
                                                        if (isAdded())
                                                            showNotification(response);
                                                    }else{
                                                        // Parses the reply into user data; fillUserdata then
                                                        // rebuilds the hints from currentUser and clears the
                                                        // typed text.
                                                        JsonParser.parseJsonStringToUser(response,  null, false );
                                                        Toast.makeText(HealthApplication.getContext(), "Sikeres módosítás!", Toast.LENGTH_SHORT).show();
                                                        fillUserdata(emailText,nameText,passText,
                                                                zipText,birthText,weightText,heightText,genderSpinner,
                                                                fitstateSpinner,diseaseBox,akutBox);
                                                        // Saves the submitted email and the hashed or stored
                                                        // password as the credentials in preferences.
                                                        HealthApplication.AppPrefs.getInstance().setEmail(finalEmail);
                                                        HealthApplication.AppPrefs.getInstance().setPassword(finalPass);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(HealthApplication.getContext(), "Hiba a feldolgozáskor!\n", Toast.LENGTH_SHORT).show();
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                Toast.makeText(HealthApplication.getContext(), "Hiba a feldolgozáskor!\n", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener(){
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            registerButton.setEnabled(true);
                                            Logg.m("Error: " + error.getMessage());
                                            String msg = "Hiba történt a kommunikáció során!";
                                            Logg.m("response: "+error.toString());
                                            // The message is chosen in this order: the generic
                                            // default, the certificate text when the cause is an
                                            // SSL handshake failure, then the server's error text
                                            // when a response body exists and parses as JSON.
                                            if(error.getCause() instanceof SSLHandshakeException){
                                                msg = "Tanusítvány hiba!";
                                            }

                                            if (error != null && error.networkResponse != null) {
                                                final NetworkResponse response = error.networkResponse;
                                                JsonResponseObject obj;
                                                try {
                                                    obj = new JsonResponseObject(response.data);
                                                    Logg.m("error: " + obj.toString());
                                                    msg = obj.getErrorText();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            AlertDialog alertDialog = new AlertDialog.Builder(root.getContext())
                                                    .setTitle("Hoppá")
                                                    .setMessage(msg)
                                                    .setPositiveButton("rendben",null)
                                                    .create();
                                            alertDialog.show();
                                        }
                                    }
                            );
                        }else{
                            //Enable Again button for retry Submit
                            registerButton.setEnabled(true);
                        }
                    }
                });
    }

    /**
     * Puts stored values into hints and clears the text, so an untouched field submits empty and
     * the click handler falls back to the stored value. Requires currentUser to be non-null.
     */
    private void fillUserdata(EditText emailText, EditText nameText, EditText passText, EditText zipText, EditText birthText, EditText weightText, EditText heightText, Spinner genderSpinner, Spinner fitstateSpinner,  CheckBox diseaseBox, CheckBox akutBox) {
        emailText.setHint(currentUser.getEmail());
        emailText.setText(null);

        nameText.setHint(currentUser.getName());
        nameText.setText(null);

        // The password hint is fixed text rather than anything derived from the stored hash.
        passText.setHint("Nem változott");
        passText.setText(null);

        zipText.setHint(currentUser.getPostcode()+"");
        zipText.setText(null);

        birthText.setHint(currentUser.getBirthYear()+"");
        birthText.setText(null);

        weightText.setHint(currentUser.getWeight()+"");
        weightText.setText(null);

        heightText.setHint(currentUser.getHeight()+"");
        heightText.setText(null);

        // Position 0 means male, the inverse of the mapping used when building the User.
        genderSpinner.setSelection(currentUser.isMale()?0:1);

        // The stored fit state is used directly as the spinner position.
        fitstateSpinner.setSelection(currentUser.getFitState());

        // Pre-checked because an existing user has already accepted the disclaimer.
        diseaseBox.setChecked(true);
        akutBox.setChecked(true);
    }

    /**
     * Shows the welcome dialog after a successful registration; pressing its button logs the new
     * user in from the server reply.
     */
    private void showNotification(final JSONObject response) {
        String msg = "Sikeres regisztráció!";
        alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(msg);
        // Not cancelable, so the user has to press the button, which is what triggers the login.
        alertDialog.setCancelable(false);
        alertDialog.setMessage("A program a kérdőívek kitöltéséhez internet-kapcsolatot igényel. Ezt követően az egyes gyakorlatok instrukcióihoz mozgóképes illusztráció is tartozhat," +
                " melyek első alkalommal letöltődnek és mentésre kerülnek a készülékén. A gyakorlatok méretüktől függően több megabyte adatforgalmat generálhatnak!" +
                " Javasolt ezeket WiFi kapcsolaton keresztül letölteni.");
        alertDialog.setPositiveButton("Értem", null);
        final AlertDialog dialog =alertDialog.create();
        dialog.show();
                // getButton returns the button only after show(). Replacing its click listener
                // bypasses the dialog's automatic dismissal, so the button can change its text and
                // be disabled first.
                Button btn= dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setEnabled(true);
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ((Button) v).setText("Várjon...");
                        alertDialog.setCancelable(true);
                        // Dismisses after one second on the controller's handler, giving the
                        // changed button text time to show.
                        controller.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 1000);
                        try {
                            // Any exception from the login is caught and shown in a separate
                            // dialog built on the controller's context.
                            HealthApplication.loginUser(response, controller);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AlertDialog.Builder errorDialog = new AlertDialog.Builder(controller.getContext())
                                    .setTitle("Hoppá")
                                    .setMessage("Valami hiba történt a regisztráció során!\n" + "(" + e.getLocalizedMessage() + ")")
                                    .setPositiveButton("értem", null);
                            errorDialog.create().show();
                        }
                        // Disabled after one press, so the login runs only once even before the
                        // delayed dismiss.
                        v.setEnabled(false);
                    }
                }
        );
    }

    @Override
    public void onResume(){
        super.onResume();


        // Shown only to new users who have not accepted yet, and only while no dialog has been
        // stored in alertDialog.
        if(!isAgreed && alertDialog==null) {
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Nyilatkozat")
                    .setCancelable(false)
                    .setMessage("Elfogadja, hogy a program: \n- Saját felelősséggel használható\n" +
                            "Kizáró tényezők:\n" +
                            "- Testi fogyatékosság\n" +
                            "- Rendszeres orvosi kezelés\n" +
                            "- Betegség")
                    .setPositiveButton("Elfogadom", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Acceptance is kept in memory only; a new fragment instance starts
                            // from onCreate's value and asks again.
                            isAgreed = true;
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Nem fogadom el", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining leaves the page through the activity's back navigation.
                            getActivity().onBackPressed();
                        }
                    });
            alertDialog.show();
        }
        // Without a logged-in user the drawer is disabled and home-as-up is shown, overriding what
        // PageFragment.onResume just set.
        if(User.getInstance() == null) {
            controller.enableMenuDrawer(false);
            controller.setHomeAsUp(true);
        }
    }

}
