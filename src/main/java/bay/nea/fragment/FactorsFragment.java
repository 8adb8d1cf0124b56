/*
 * Lets the user tick or untick health risk factors shown as check boxes, and keeps them in step
 * with the User singleton's disease map and with the server. Ticking the obesity or blood pressure
 * box opens a two-field dialog. Its validated values are turned into a level and posted through
 * sendDialogSurvey and sendDisease. Other newly ticked boxes stay checked but dimmed until their
 * survey is taken. Unticking a box that already has a stored level asks for confirmation, then
 * removes the entry locally and on the server. After each change, updateNavigationState recomputes
 * the dimming and fills quizList, which onNavigateNext turns into surveys for SurveyFragment.
 */
package bay.nea.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.Disease;
import bay.nea.data.MenuItem;
import bay.nea.data.Survey;
import bay.nea.data.User;
import bay.nea.data.json.JsonResponseObject;
import bay.nea.misc.Communication;
import bay.nea.misc.Timer;
import bay.nea.misc.Utils;
import bay.nea.ui.SummaryDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FactorsFragment extends NavigationPageFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

    /**
     * Bundle key under which quizList is written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String LIST_ID = "checked_list_id";
    /**
     * Formats a BMI to one decimal, e.g. 22.857 becomes "22.9". The same text is used for the
     * preview and for the value posted by sendDialogSurvey.
     */
    private static final DecimalFormat myFormatter = new DecimalFormat("##0.0");
    /**
     * Context for every dialog, toast and string lookup below, including those made inside network
     * callbacks.
     */
    private Activity activity;

    /**
     * Ids of boxes that are checked but have no stored level, in checkBoxes order. It is rebuilt
     * by updateNavigationState and consumed by onNavigateNext.
     */
    ArrayList<Integer> quizList;
    /**
     * Holds only the depression, bone and insomnia boxes. updateNavigationState dims and queues
     * only these; the fat and blood pressure boxes go through dialogs instead.
     */
    List<CheckBox> checkBoxes;
    /**
     * Obesity levels copied into an array in onCreate. getBmiResult walks them in array order and
     * stops at the first level whose points exceed the BMI, so the lookup depends on ascending
     * order.
     */
    Disease.Level[] levelsObesitas;
    /**
     * Gates the live blood pressure preview watchers in showBloodpressureSurveyDialog; it starts
     * false.
     */
    private boolean showBPresult=false;

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("F*cktor","FactorsFragment() onCreate ");

        // A fresh start gets an empty list. On recreation the list comes from the bundle in
        // onCreateView, which runs after onCreate.
        if (savedInstanceState==null) {
            quizList = new ArrayList<Integer>(5);
        }
        // The boxes are new views after every inflation, so this list is refilled in onCreateView
        // rather than restored.
        checkBoxes = new ArrayList<CheckBox>(5);

        // Sizes the array to the OBESITAS level collection, then copies that collection into it
        // with toArray.
        levelsObesitas  = new Disease.Level[Disease.getDiseasesMap().get(Disease.Type.OBESITAS).size()];
        Disease.getDiseasesMap().get(Disease.Type.OBESITAS).toArray(levelsObesitas);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Overwrites the list created in onCreate with the saved one, so a recreated fragment
        // keeps the pending survey ids.
        if (savedInstanceState!=null) {
            quizList = savedInstanceState.getIntegerArrayList(LIST_ID);
            Log.d("F*cktor", "FactorsFragment() quizList: " + quizList.size());
        }
        View view = inflater.inflate(R.layout.fragment_factors, container, false);

        CheckBox bpBox = (CheckBox) view.findViewById(R.id.check_bloodpressure);
        CheckBox depressionBox = (CheckBox) view.findViewById(R.id.check_depression);
        CheckBox fatBox = (CheckBox) view.findViewById(R.id.check_fat);
        CheckBox boneBox = (CheckBox) view.findViewById(R.id.check_bone);
        CheckBox insomniaBox = (CheckBox) view.findViewById(R.id.check_insomnia);

        // Logic runs on clicks, not on checked-state changes. The setChecked calls below, in the
        // dialogs and in the network callbacks therefore never re-enter onClick.
        bpBox.setOnClickListener(this);
        depressionBox.setOnClickListener(this);
        fatBox.setOnClickListener(this);
        boneBox.setOnClickListener(this);
        insomniaBox.setOnClickListener(this);

        // This button is the only non-CheckBox view handled by onClick; it opens the walking menu.
        Button startSurveyButton = (Button) view.findViewById(R.id.fit_state_button);
        startSurveyButton.setOnClickListener(this);

        // Pre-ticks every box whose disease type already has a stored level. Types with no box
        // here fall through the switch untouched.
        Set<Disease.Type> keySet = User.getInstance().getDiseaseMap().keySet();
        for (Disease.Type key:keySet) {
            switch (key) {
                case DEPRESSION:
                    depressionBox.setChecked(true);
                    break;
                case INSOMNIA:
                    insomniaBox.setChecked(true);
                    break;
                case HYPERTONIA:
                    bpBox.setChecked(true);

                    break;
                case OBESITAS:
                    fatBox.setChecked(true);
                    break;
                case OSTEOPOROSIS:
                    boneBox.setChecked(true);
                    break;
            }
        }

        // onCreateView can run again without onCreate, for example when returning from the back
        // stack. Clearing drops views from the previous inflation before the current ones are
        // added.
        checkBoxes.clear();
        checkBoxes.add(depressionBox);
        checkBoxes.add(boneBox);
        checkBoxes.add(insomniaBox);

        initNavigationByParent(view);
        // The previous button is hidden, which is why onNavigatePrevious is empty.
        setLeftButtonVisible(false);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateView under LIST_ID.
        outState.putIntegerArrayList(LIST_ID,quizList);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recomputes dimming and the next button each time the fragment becomes visible, e.g.
        // after returning from SurveyFragment. It also stops the shared Timer if it is still
        // running.
        updateNavigationState();
        Timer timer = Timer.getInstance();
        if (timer.isRunning()) {
            timer.stopTimer();
        }
    }


    @Override
    public void onClick(View v) {

        // By the time this listener runs the CheckBox has already toggled itself. The offline
        // branch therefore flips it back to undo the user's click.
        if (v instanceof CheckBox) {
            if (!Utils.isOnline(activity)) {
              ((CheckBox)v).setChecked(!((CheckBox) v).isChecked());
                Toast.makeText(activity,"A rizikófaktorok módosításához kapcsolódnia kell az internethez!",Toast.LENGTH_SHORT).show();
            } else {
                // A box the click just unticked triggers a confirmation only when fully opaque,
                // which for the three survey boxes means a stored level exists. Unticking a dimmed
                // (0.4) box skips the dialog; the update below then resets its alpha and drops it
                // from quizList.
                if (  (!((CheckBox) v).isChecked()) && (v.getAlpha()==1) )
                    showConfirmDialog((CheckBox) v);
                else if (((CheckBox) v).isChecked()) {

                    // A newly ticked fat box opens the BMI dialog and still falls through to
                    // updateNavigationState. A newly ticked depression, bone or insomnia box only
                    // reaches that update, which dims it and queues its id.
                    if (v.getId() == R.id.check_fat)
                        showBmiSurveyDialog((CheckBox) v);
                    else if (v.getId() == R.id.check_bloodpressure) {
                        showBloodpressureSurveyDialog((CheckBox) v);
                        // The blood pressure path skips the refresh here. The dialog's cancel
                        // button and sendDisease's success path call updateNavigationState
                        // instead.
                        return;
                    }
                }

                updateNavigationState();
            }
        } else { //The Walking-button
            // Any other clicked view is the fit state button, which sends a WALKING menu item to
            // the controller.
            controller.onMenuClicked(new MenuItem(MenuItem.Menu.WALKING, 0, "Fittségi", null));
        }
    }


    /**
     * The dialog is not cancelable, so one of its two buttons must be pressed. Each one sets the
     * box state explicitly because onClick has already unticked it.
     */
    public void showConfirmDialog(final CheckBox v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setNegativeButton(activity.getString(R.string.remove_cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-ticks the box, since keeping the factor means undoing the click's
                        // toggle.
                        v.setChecked(true);
                        updateNavigationState();
                    }
                })
                .setPositiveButton(activity.getString(R.string.remove_factor_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        v.setChecked(false);
                        // The local entry is removed before the server replies. A network error
                        // puts it back and re-checks the box, while an error reported in the
                        // response leaves it unchecked.
                        Disease.Type type = getTypeById(v.getId());
                        // Must run before removeFactorByType. removeDiseaseFromServer reads the
                        // current level out of the map to restore on failure; after the removal it
                        // would read null.
                        removeDiseaseFromServer(type,v);
                        removeFactorByType(type);
                        updateNavigationState();
                    }
                });

        builder
               .setTitle(activity.getString(R.string.remove_factor_dialog_title))
                .setCancelable(false)
               .setMessage(activity.getString(R.string.remove_factor_message));
        builder.create().show();
    }


    /**
     * Posts the type with level -1 built by Utils.getJsonDisease to the disease endpoint. The
     * success listener only reports errors; the error listener rolls the local state back.
     */
    public void removeDiseaseFromServer(final Disease.Type type,final CheckBox checkBox) {

        JSONObject request = Utils.getJsonDisease(type, -1);
        // kept to be put back if the request fails
        final Disease.UserLevel removedLevel = User.getInstance().getDiseaseMap().get(type);

        Communication communication = HealthApplication.getApplication().getCommunication();

            communication.addRequest(
                Request.Method.POST
                , Communication.URL_SEND_DISEASE,
                request,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logg.m("JSON dis resp: " + response.toString());

                        JsonResponseObject responseObject = null;
                        try {
                            responseObject = new JsonResponseObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "Hiba a feldolgozáskor!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (responseObject.hasError()) {

                            Toast.makeText(activity, responseObject.getErrorText(), Toast.LENGTH_SHORT).show();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logg.m("Error :" + error.getMessage());
                        // On a network failure, re-ticks the box and puts the saved level back
                        // into the map. The refresh then sees the type again, restoring full
                        // opacity and removing it from quizList.
                        checkBox.setChecked(true);
                        User.getInstance().getDiseaseMap().put(type, removedLevel);
                        updateNavigationState();

                    }
                });
    }


    /**
     * Prefills height and weight from the User singleton and previews the BMI level while typing.
     * Sending validates both values, posts the survey and disease level, and saves the new
     * measurements.
     */
    private void showBmiSurveyDialog(CheckBox checkBox) {

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_two_inputs, null, false);

        // The positive button gets a null listener here and a real one after show(). A listener
        // given to the builder would dismiss the dialog on every press, even when validation
        // fails.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setNegativeButton("Mégse", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unticks the box, because the tick that opened the dialog was only
                        // provisional.
                        checkBox.setChecked(false);
                        updateNavigationState();
                    }
                })
                .setPositiveButton("Küldés",null)
                .setTitle("Adatok megadása")
                .setCancelable(false)
                .setView(dialogView)
                .setMessage("Aktualizálja magasságát és súlyát!");

        final AlertDialog alertDialog = builder.create();

        final TextView resultTextView = (TextView) dialogView.findViewById(R.id.result_text);
        final EditText weightEditText = (EditText) dialogView.findViewById(R.id.second_input_text);
        // Pressing Done on the weight field acts as pressing Send.
        weightEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
        final EditText heightEditText = (EditText) dialogView.findViewById(R.id.first_input_text);

        // String concatenation of a float yields text such as "175.0", which parses back cleanly
        // in the watchers.
        heightEditText.setText("" + User.getInstance().getHeight());
        weightEditText.setText("" + User.getInstance().getWeight());

        // Shows the level for the stored values before the user edits anything.
        getBmiResult(resultTextView, User.getInstance().getHeight(), User.getInstance().getWeight());

        heightEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // If either field is empty, errors are cleared and the preview is blanked through
                // the negative-value branch of getBmiResult.
                if ( (weightEditText.getText().toString().length()==0) || (heightEditText.getText().toString().length()==0) ) {
                    heightEditText.setError(null);
                    weightEditText.setError(null);
                    getBmiResult(resultTextView, -1, -1);

                } else  {
                    try {
                        // The height comes from the edited text s and the weight from the other
                        // field. A parse failure in either one lands in this catch and marks the
                        // height field.
                        getBmiResult(resultTextView, Float.parseFloat(s.toString()), Float.parseFloat(weightEditText.getText().toString()));
                        heightEditText.setError(null);
                    } catch (NumberFormatException e) {
                        heightEditText.setError(activity.getString(R.string.height_invalid));
                    }

                }
            }

        });

        weightEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                try {
                    // Mirrors the height watcher, with the weight taken from s and the whole block
                    // inside the try.
                    if ( (weightEditText.getText().toString().length()==0) || (heightEditText.getText().toString().length()==0) ) {
                        heightEditText.setError(null);
                        weightEditText.setError(null);
                        getBmiResult(resultTextView, -1, -1);

                    } else {
                        getBmiResult(resultTextView,Float.parseFloat(heightEditText.getText().toString()),Float.parseFloat(s.toString()) );
                        weightEditText.setError(null);
                    }
                } catch (NumberFormatException e) {
                    weightEditText.setError(activity.getString(R.string.weight_error));
                }
            }

        });

        ((TextView) dialogView.findViewById(R.id.first_text_title)).setText("Magasság");
        ((TextView) dialogView.findViewById(R.id.second_text_title)).setText("Súly (kg)");

        // getButton returns the dialog's button only after show() has built it, so the listener
        // below is attached after this call.
        alertDialog.show();


        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When offline, shows a toast and leaves the dialog open so the values can be sent
                // later.
                if (!Utils.isOnline(activity)) {
                    Toast.makeText(HealthApplication.getContext(),activity.getString(R.string.not_online_error),Toast.LENGTH_SHORT).show();
                } else {
                    // A field that fails to parse stays 0. That falls outside both accepted ranges
                    // below, so the submission is rejected with an error on that field.
                    float height =0;
                    float weight =0;
                    try {
                        height = Float.parseFloat(heightEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        heightEditText.requestFocus();
                        heightEditText.setError(activity.getString(R.string.height_invalid));
                    }
                    try {
                        weight = Float.parseFloat(weightEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        weightEditText.requestFocus();
                        weightEditText.setError(activity.getString(R.string.weight_error));
                    }

                    boolean checked = true;
                    // Accepted ranges are inclusive: 100 to 220 cm height and 40 to 300 kg weight.
                    // For example, 175 and 70 pass while 99.9 fails.
                    if ((height < 100) || (height > 220)) {
                        checked = false;
                        heightEditText.setError(activity.getString(R.string.height_invalid));
                    } else {
                        heightEditText.setError(null);

                    }

                    if ((weight < 40) || (weight > 300)) {
                        checked = false;
                        weightEditText.setError(activity.getString(R.string.weight_error));
                    } else {
                        weightEditText.setError(null);
                    }

                    if (checked) {
                        // Example: 175 cm and 70 kg give 70 / 1.75² = 22.857. The survey is sent
                        // "22.9" and sendDisease receives 22, because the int cast truncates.
                        float bmiResult = getBmiResult(height, weight);
                        sendDialogSurvey(Disease.Type.OBESITAS, myFormatter.format(bmiResult));
                        sendDisease(Disease.Type.OBESITAS, (int) bmiResult, checkBox);
                        // Runs regardless of how the two disease requests end. The local height
                        // and weight change only when this request's reply carries no error.
                        saveUserData(height,weight);
                        alertDialog.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Builds a JSON body from every profile field of the User singleton, with the new height and
     * weight, and posts it to the registration endpoint.
     */
    private void saveUserData(final float height, final float weight) {

        final User user = User.getInstance();

        JSONObject request = new JSONObject();
        try {
         request.put("id",user.getId());
         request.put("name",user.getName());
         request.put("email",user.getEmail());
         request.put("password",user.getPassword());
         request.put("birth_year", user.getBirthYear());
         request.put("is_male",user.isMale());
         request.put("weight",weight);
         request.put("height",height);
         request.put("postcode",user.getPostcode());
         request.put("fit_state",user.getFitState());
        } catch (JSONException e) {
          // A JSONException is only printed; the request is still sent with whatever fields were
          // put before the failure.
          System.out.println(e);

        }
        HealthApplication.getApplication().getCommunication().addRequest(
                Request.Method.POST, Communication.URL_REGISTRATION,
                request,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logg.m("JSON weig/heig resp: " + response.toString());
                        JsonResponseObject responseObject = null;
                        try {
                            responseObject = new JsonResponseObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(HealthApplication.getContext(), "Hiba a feldolgozáskor!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (responseObject.hasError()) {

                            Toast.makeText(HealthApplication.getContext(), responseObject.getErrorText(), Toast.LENGTH_SHORT).show();

                        } else {
                            // Stored locally only after an error-free reply. Network errors are
                            // just logged and leave the old values.
                            user.setWeight(weight);
                            user.setHeight(height);

                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logg.m(" error: " + error.toString());

                    }
                });
    }


    /**
     * Negative height or weight clears the text and returns null; the watchers pass -1 for empty
     * fields. Otherwise the title is that of the last level whose points are at or below the BMI.
     * With levels A and B where A's points ≤ BMI < B's points, A's title is chosen. A BMI below
     * every level keeps the default text.
     */
    private String getBmiResult(TextView resultTextView, float height, float weight) {
        if ((height < 0) || (weight < 0)) {
            resultTextView.setText("");
            return null;
        }

        String value="Nem túlsúlyos";
        float result = getBmiResult(height,weight);
        for (int i = 0; i < levelsObesitas.length; i++) {
            Disease.Level level = levelsObesitas[i];
            if (result >= level.getPoints()) {
                value = level.getTitle();
                Logg.m("Check value:"+value+" point:"+level.getPoints());
            } else {
                break;
            }
        }

        resultTextView.setText(activity.getString(R.string.bmi_result, myFormatter.format(result), value));


        return myFormatter.format(result);
    }

    private float getBmiResult(float height, float weight) {
        // Converts centimetres to metres before squaring, e.g. 180 cm and 81 kg give 81 / 3.24 =
        // 25.0. Float division means a height of 0 gives infinity or NaN rather than an exception.
        return weight / (float) Math.pow(height/100f, 2);
    }

    /**
     * Follows the same pattern as the BMI dialog, with two integer inputs mapped to a category
     * through getBPCategory. The keyboard is opened with the dialog.
     */
    public void showBloodpressureSurveyDialog(CheckBox checkBox) {

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_two_inputs, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setNegativeButton("Mégse", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkBox.setChecked(false);
                        updateNavigationState();
                    }
                })
                .setPositiveButton("Küldés",null)
                .setTitle("Vérnyomás megadása")
                .setCancelable(false)
                .setView(dialogView)
                .setMessage("Adja meg a mért vérnyomását!");

        final AlertDialog alertDialog = builder.create();

        // Requests the soft keyboard as soon as the dialog window appears.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        TextView resultTextView = (TextView) dialogView.findViewById(R.id.result_text);
        // second_input_text is the diastole field, so pressing Done there submits through the
        // positive button.
        final EditText diastoleEditText = (EditText) dialogView.findViewById(R.id.second_input_text);
        diastoleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
        final EditText systoleEditText = (EditText) dialogView.findViewById(R.id.first_input_text);


        // Live category preview while typing
        if (showBPresult) {

            systoleEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Either field empty blanks the preview; otherwise the systole comes from s
                    // and the diastole from the other field.
                    if (( systoleEditText.getText().toString().length()==0) || (diastoleEditText.getText().toString().length()==0) ) {
                        systoleEditText.setError(null);
                        diastoleEditText.setError(null);
                        getBloodpressureResult(resultTextView, -1, -1);

                    } else {
                        try {
                            getBloodpressureResult(resultTextView,Float.parseFloat(s.toString()),Float.parseFloat(diastoleEditText.getText().toString()));
                            systoleEditText.setError(null);
                        } catch (NumberFormatException e) {
                            systoleEditText.setError(activity.getString(R.string.bpressure_invalid));
                        }
                    }
                }     });

            diastoleEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Mirrors the systole watcher, with the diastole taken from s.
                    if (( systoleEditText.getText().toString().length()==0) || (diastoleEditText.getText().toString().length()==0) ) {
                        systoleEditText.setError(null);
                        diastoleEditText.setError(null);
                        getBloodpressureResult(resultTextView, -1, -1);

                    } else {
                        try {
                            getBloodpressureResult(resultTextView,Float.parseFloat(systoleEditText.getText().toString()),Float.parseFloat(s.toString()));
                            diastoleEditText.setError(null);
                        } catch (NumberFormatException e) {
                            diastoleEditText.setError(activity.getString(R.string.bpressure_invalid));
                        }
                    }
                }     });

        }


        ((TextView) dialogView.findViewById(R.id.first_text_title)).setText(activity.getString(R.string.systole_hint));
        ((TextView) dialogView.findViewById(R.id.second_text_title)).setText(activity.getString(R.string.diastole_hint));

        alertDialog.show();

        // Starts with an empty result text; only the optional watchers ever fill it.
        getBloodpressureResult(resultTextView, -1, -1);


        // Attached after show() for the same reason as in the BMI dialog: a failed validation must
        // leave the dialog open.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (!Utils.isOnline(activity)) {
                    Toast.makeText(HealthApplication.getContext(),activity.getString(R.string.not_online_error),Toast.LENGTH_SHORT).show();
                } else {
                    // Integer.parseInt rejects decimals, so "120.5" fails to parse and leaves 0,
                    // which the range check then rejects.
                    int systole = 0;
                    int diastole = 0;
                    try {
                        systole = Integer.parseInt(systoleEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        systoleEditText.setError(activity.getString(R.string.bpressure_invalid));
                        systoleEditText.requestFocus();
                    }
                    try {
                        diastole = Integer.parseInt(diastoleEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        diastoleEditText.setError(activity.getString(R.string.bpressure_invalid));
                        diastoleEditText.requestFocus();
                    }

                    boolean checked = true;
                    // Accepted ranges are inclusive: systole 50 to 300 and diastole 40 to 200.
                    if ((systole < 50) || (systole > 300)) {
                        checked = false;
                        systoleEditText.setError(activity.getString(R.string.bpressure_invalid));
                    } else {
                        systoleEditText.setError(null);
                    }

                    if ((diastole < 40) || (diastole > 200)) {
                        checked = false;
                        diastoleEditText.setError(activity.getString(R.string.bpressure_invalid));
                    } else {
                        diastoleEditText.setError(null);
                    }


                    if (checked) {

                        // Example: 135/95 gives systole band 1 and diastole band 2, so the
                        // category is 2 and the survey text is "135/95 cat:2".
                        int bPCategory = getBPCategory(systole, diastole);
                        sendDialogSurvey(Disease.Type.HYPERTONIA, systole+"/"+diastole+" cat:"+bPCategory);

                        Logg.m("Vérnyomás: "+systole+"/"+diastole+" : level:"+bPCategory);

                        // The category, 0 to 3, is passed as points to Disease.getLevelByTypePoint
                        // inside sendDisease.
                        sendDisease(Disease.Type.HYPERTONIA, bPCategory, checkBox);

                        alertDialog.dismiss();
                    }
                }
            }
        });


    }


    /**
     * Negative values blank the text. Otherwise the category indexes bp_results_array, which
     * therefore needs an entry for each of the four categories 0 to 3.
     */
    private void getBloodpressureResult(TextView resultTextView, float systole, float diastole) {

        if ((systole < 0) || (diastole < 0)) {
            resultTextView.setText("");
        } else {
            int result = getBPCategory(systole, diastole);
            String value = activity.getResources().getStringArray(R.array.bp_results_array)[result];
            resultTextView.setText(activity.getString(R.string.bloodpressure_result, value));
        }
    }

    /**
     * Puts each value into one of four bands and returns the worse of the two. Systole bands split
     * at 130, 140 and 160; diastole bands split at 85, 90 and 100. For example, 125/88 gives
     * max(0, 1) = 1 and 165/80 gives max(0, 3) = 3.
     */
    public int getBPCategory(float systole,float diastole) {
        int result_sys = 0;
        int result_dia = 0;

        if (systole < 130) {
            result_sys = 0;
        } else if (systole < 140) {
            result_sys = 1;
        } else if (systole < 160) {
            result_sys = 2;
        } else {
            result_sys = 3;
        }

        if (diastole < 85) {
            result_dia = 0;
        } else if (diastole < 90) {
            result_dia = 1;
        } else if (diastole < 100) {
            result_dia = 2;
        } else {
            result_dia = 3;
        }

        return Math.max(result_dia,result_sys);
    }

    /**
     * Posts the raw answer text, either the formatted BMI or the pressure string, to the survey
     * endpoint. Failures only produce a toast or a log line and change no local state.
     */
    private void sendDialogSurvey(Disease.Type type, String levelString) {

        Communication.getInstance().addRequest(
                Request.Method.POST
                , Communication.URL_SEND_SURVEY,
                Utils.getJsonSurvey(type, levelString),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logg.m("JSON sur resp: " + response.toString());
                        JsonResponseObject responseObject = null;
                        try {
                            responseObject = new JsonResponseObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(HealthApplication.getContext(), "Hiba a feldolgozáskor!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (responseObject.hasError()) {

                            Toast.makeText(HealthApplication.getContext(), responseObject.getErrorText(), Toast.LENGTH_SHORT).show();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logg.m("Error: " + error.getMessage());

                    }
                });
    }



    /**
     * Maps the points to a Level and posts that level's number. On an error-free reply the level
     * is stored on the User with the current time, the box is made opaque, a recommendation is
     * shown, and navigation is refreshed. Parse, response and network failures each untick the box
     * but leave the disease map unchanged.
     */
    private void sendDisease(final Disease.Type type, int points, final CheckBox checkBox) {
        final Disease.Level fitLevel = Disease.getLevelByTypePoint(type, points);

        int level = fitLevel.getLevel();

        Communication communication = HealthApplication.getApplication().getCommunication();

        communication.addRequest(
                Request.Method.POST
                , Communication.URL_SEND_DISEASE,
                Utils.getJsonDisease(type, level),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logg.m("JSON dis resp: " + response.toString());
                        JsonResponseObject responseObject = null;
                        try {
                            responseObject = new JsonResponseObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(HealthApplication.getContext(), "Hiba a feldolgozáskor!", Toast.LENGTH_SHORT).show();
                            checkBox.setChecked(false);
                            return;

                        }
                        if (responseObject.hasError()) {

                            Toast.makeText(HealthApplication.getContext(), responseObject.getErrorText(), Toast.LENGTH_SHORT).show();
                            checkBox.setChecked(false);

                        } else if (fitLevel != null) {
                            // The timestamp is in whole seconds since the epoch, e.g. 1000500 ms
                            // becomes 1000.
                            User.getInstance().addDiseaseLevel(type, new Disease.UserLevel(fitLevel, System.currentTimeMillis() / 1000L));
                            checkBox.setAlpha(1);
                            SummaryDialog.showLevelRecommendation(getActivity(), fitLevel);
                            updateNavigationState();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logg.m("error:" + error.toString());
                        checkBox.setChecked(false);
                    }
                });
    }

    /**
     * Removes the type through the map returned by the User singleton; the server side is handled
     * separately by removeDiseaseFromServer.
     */
    public void removeFactorByType(Disease.Type type) {
        User.getInstance().getDiseaseMap().remove(type);
    }

    /**
     * Maps each of the five box ids to its disease type; any other id yields null.
     */
    private Disease.Type getTypeById(int id) {
        Disease.Type type=null;
        switch (id) {
            case R.id.check_bloodpressure:
                type = Disease.Type.HYPERTONIA;
                break;
            case R.id.check_depression:
                type = Disease.Type.DEPRESSION;
                break;
            case R.id.check_bone:
                type = Disease.Type.OSTEOPOROSIS;
                break;
            case R.id.check_insomnia:
                type = Disease.Type.INSOMNIA;
                break;
            case R.id.check_fat:
                type = Disease.Type.OBESITAS;
                break;
        }
        return type;
    }

    /**
     * Builds one survey per queued box id and shows them in a SurveyFragment that replaces this
     * one. The transaction is added to the back stack, so Back returns here and onStart refreshes
     * the state.
     */
    @Override
    public void onNavigateNext() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction= fragmentManager.beginTransaction();

        ArrayList<Survey> surveyList = new ArrayList<Survey>(5);
        Survey survey = null;
        // quizList follows checkBoxes order, so the surveys always come in depression, bone,
        // insomnia order. For example, bone and insomnia queued give a YES_NO survey followed by a
        // WITH_TEXT one.
        for (Integer checkBoxId : quizList) {
            switch (checkBoxId) {

                case R.id.check_bone:
                    survey = getSurveyByType(Survey.Type.QUESTION_YES_NO).getCleanSurvey();
                    surveyList.add(survey);
                    break;

                case R.id.check_depression:
                    survey = getSurveyByType(Survey.Type.QUESTION_WITHOUT_TEXT).getCleanSurvey();
                    surveyList.add(survey);
                    break;

                case R.id.check_insomnia:
                    survey = getSurveyByType(Survey.Type.QUESTION_WITH_TEXT).getCleanSurvey();
                    surveyList.add(survey);
                    break;

            }
        }

        SurveyFragment fragment = SurveyFragment.getInstance(surveyList);


        fragmentTransaction.setCustomAnimations(
                 R.anim.slide_in_right,
                 R.anim.slide_out_left
                , android.R.anim.slide_in_left
                , android.R.anim.slide_out_right
        );

        fragmentTransaction.replace(R.id.container,fragment).addToBackStack(null).commit();

    }

    /**
     * Returns the first survey in Survey.getSurveyList with the given type, or null if none
     * matches.
     */
    public Survey getSurveyByType(Survey.Type type) {
        Survey result = null;
        for (Survey survey :Survey.getSurveyList()) {
            if (survey.getType() == type) {
                result = survey;
                Logg.m("type found:"+type);
                break;
            }
        }

        return  result;
    }

    /**
     * Left empty because onCreateView hides the previous button.
     */
    @Override
    public void onNavigatePrevious() {

    }

    /**
     * Applies three opacity rules to the survey boxes. A stored level makes a box opaque, and so
     * does being unchecked. A box that is checked without a stored level is dimmed to 0.4 and
     * queued. For example, insomnia ticked but not stored gives quizList = [insomnia id] and shows
     * the next button.
     */
    @Override
    public void updateNavigationState() {
        HashMap<Disease.Type, Disease.UserLevel> userDisease =  User.getInstance().getDiseaseMap();
        // Cleared first so the list reflects only the current box states, never ones left over
        // from earlier calls.
        quizList.clear();

        for (CheckBox box : checkBoxes) {

            if (userDisease.containsKey(getTypeById(box.getId()))) {
                box.setAlpha(1);
            } else if (!box.isChecked()) {
                box.setAlpha(1);
            } else {
                box.setAlpha(0.4f);
            }

            // After the rules above, a box can be both checked and below full opacity only in the
            // dimmed branch, so exactly the dimmed boxes are queued.
            if ((box.isChecked())&&(box.getAlpha()<1)) {
                quizList.add(box.getId());
            }

        }

        // The next button is shown only while at least one survey is pending.
        if (quizList.size()>0) {
            showNavigation(true);
        } else {
            showNavigation(false);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only logs the box id and its new state.
        Logg.m(buttonView.getId() + " is " + (isChecked ? "checked" : "NOT checked"));
    }


}
