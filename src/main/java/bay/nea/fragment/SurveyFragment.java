/*
 * Walks a list of Survey objects, taken from the fragment arguments, one question at a time.
 * showSurvey starts the survey at surveyIndex, showQuestion rebuilds the radio buttons for
 * currentQuestion, and the navigation callbacks move currentQuestion forward or back through the
 * Survey. The fields survey, surveyIndex and currentQuestion are shared state that showSurvey must
 * set before any navigation call. On the last question the right button sends two POST requests;
 * only a successful answer to the second one stores the level and moves on to the next survey.
 */
package bay.nea.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.Disease;
import bay.nea.data.Survey;
import bay.nea.data.SurveyItem;
import bay.nea.data.User;
import bay.nea.data.json.JsonResponseObject;
import bay.nea.misc.Communication;
import bay.nea.misc.Utils;
import bay.nea.ui.SummaryDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kérdőív oldal: a kapott kérdőíveket egymás után, kérdésenként kérdezi ki. Egy kérdőív végén a
 * pontszám és a hozzá tartozó szint a szerverre kerül, majd a következő kérdőív jön, az utolsó
 * után vissza a rizikófaktorok oldalára.
 */
public class SurveyFragment extends NavigationPageFragment {

    /**
     * Bundle key under which getInstance stores the survey list and onCreate reads it back.
     */
    private static final String SURVEYS = "surveys";

    private ArrayList<Survey> surveys;
    /**
     * Position in surveys of the survey on screen. It starts at 0, and only onSurveySent increases
     * it.
     */
    private int surveyIndex;
    private Survey survey;
    private SurveyItem currentQuestion;

    private TextView taskTextView;
    private TextView progressTextView;
    private TextView questionTextView;
    private RadioGroup answerGroup;

    /**
     * The list is kept in the arguments Bundle as Parcelables, and onCreate reads it from there
     * rather than from a field set here.
     */
    public static SurveyFragment getInstance(ArrayList<Survey> surveys) {
        SurveyFragment fragment = new SurveyFragment();
        Bundle b = new Bundle();
        b.putParcelableArrayList(SURVEYS, surveys);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surveys = getArguments().getParcelableArrayList(SURVEYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey, container, false);
        taskTextView = (TextView) view.findViewById(R.id.survey_task);
        progressTextView = (TextView) view.findViewById(R.id.survey_progress);
        questionTextView = (TextView) view.findViewById(R.id.survey_question);
        answerGroup = (RadioGroup) view.findViewById(R.id.survey_answers);
        initNavigationByParent(view);
        // Each new view starts the current survey again, because showSurvey asks the Survey for
        // the question after null.
        showSurvey();
        return view;
    }

    private void showSurvey() {
        // Throws if surveyIndex is past the end, so the list must hold at least one survey.
        // onSurveySent checks the bound before calling this again.
        survey = surveys.get(surveyIndex);
        setTitle(survey.getSurveyTitle());
        taskTextView.setText(survey.getTaskString());
        currentQuestion = survey.getNextQuestion(null);
        showQuestion();
    }

    private void showQuestion() {
        // getCurrentQuestionNumber counts from 0, hence the +1: the first of four questions shows
        // "1 / 4".
        progressTextView.setText((survey.getCurrentQuestionNumber() + 1) + " / " + survey.getQuestionsLength());
        // A QUESTION_WITHOUT_TEXT survey has only the statements to choose from.
        boolean hasText = survey.getType() != Survey.Type.QUESTION_WITHOUT_TEXT;
        questionTextView.setVisibility(hasText ? View.VISIBLE : View.GONE);
        questionTextView.setText(currentQuestion.getQuestion());

        // The listener is removed before rebuilding, so checking the saved answer below does not
        // call setAnswer and updateNavigationState for the restored button. updateNavigationState
        // runs once at the end instead.
        answerGroup.setOnCheckedChangeListener(null);
        answerGroup.removeAllViews();
        for (SurveyItem.Answer answer : currentQuestion.getAnswers()) {
            // Buttons get no id here. RadioGroup gives an id to each child added without one,
            // which is why check reads getId only after addView.
            RadioButton button = new RadioButton(getActivity());
            button.setText(answer.getText());
            // The Answer is attached to the button as its tag, so the listener can read the value
            // from the checked view alone.
            button.setTag(answer);
            answerGroup.addView(button);
            // Re-checks the answer given earlier when the user returns with the previous button.
            if (currentQuestion.getAnswer() == answer.getValue())
                answerGroup.check(button.getId());
        }
        answerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SurveyItem.Answer answer = (SurveyItem.Answer) group.findViewById(checkedId).getTag();
                // Stores the answer's value, not its position, because the Survey's result points
                // are summed from these stored values.
                currentQuestion.setAnswer(answer.getValue());
                // Runs on each choice, so the right button appears as soon as the question has an
                // answer.
                updateNavigationState();
            }
        });
        updateNavigationState();
    }

    @Override
    public void onNavigateNext() {
        // On the last question the same button sends instead of moving on, matching the title that
        // updateNavigationState sets.
        if (survey.hasNextQuestion(currentQuestion)) {
            currentQuestion = survey.getNextQuestion(currentQuestion);
            showQuestion();
        } else {
            sendSurvey();
        }
    }

    @Override
    public void onNavigatePrevious() {
        // Does nothing on the first question, where the left button is hidden anyway.
        if (survey.hasPreviousQuestion(currentQuestion)) {
            currentQuestion = survey.getPreviousQuestion(currentQuestion);
            showQuestion();
        }
    }

    /**
     * The next button shows only once the question is answered; on the last question it sends.
     */
    @Override
    public void updateNavigationState() {
        setLeftButtonVisible(survey.hasPreviousQuestion(currentQuestion));
        setRightButtonVisible(currentQuestion.getAnswer() != -1);
        setRightButtonTitle(getString(survey.hasNextQuestion(currentQuestion) ?
                R.string.navigation_next_button : R.string.survey_send_button));
    }

    /**
     * The points give the level, as FactorsFragment.sendDisease does for the dialogs: the result
     * and the level are sent, and the level is stored once the server took it.
     */
    private void sendSurvey() {
        // These are final because both anonymous listeners below read them after this method
        // returns.
        final Disease.Type type = survey.getDiseaseType();
        int points = survey.getResultPoints();
        // For example, answers worth 3, 2, 1 and 0 give 6 points, which the depression levels in
        // the tests map to level 1.
        final Disease.Level fitLevel = Disease.getLevelByTypePoint(type, points);
        Logg.m("Survey " + type + " points: " + points + " level: " + fitLevel.getLevel());

        Communication communication = HealthApplication.getApplication().getCommunication();
        // This request carries the raw points as a string. Its answer is only logged, so its
        // failure neither stops nor repeats the flow.
        communication.addRequest(Request.Method.POST, Communication.URL_SEND_SURVEY,
                Utils.getJsonSurvey(type, String.valueOf(points)),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logg.m("JSON sur resp: " + response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logg.m("Error: " + error.getMessage());
                    }
                });

        // Only this request decides what happens next. The two requests are queued independently,
        // so their answers may arrive in either order.
        communication.addRequest(Request.Method.POST, Communication.URL_SEND_DISEASE,
                Utils.getJsonDisease(type, fitLevel.getLevel()),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logg.m("JSON dis resp: " + response.toString());
                        try {
                            JsonResponseObject responseObject = new JsonResponseObject(response);
                            if (responseObject.hasError()) {
                                Toast.makeText(HealthApplication.getContext(), responseObject.getErrorText(), Toast.LENGTH_SHORT).show();
                                // On an error reported by the server nothing is stored and the
                                // page stays on the last question, so pressing send again repeats
                                // both requests.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(HealthApplication.getContext(), "Hiba a feldolgozáskor!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The timestamp is in whole seconds, from the millisecond clock divided by
                        // 1000.
                        User.getInstance().addDiseaseLevel(type, new Disease.UserLevel(fitLevel, System.currentTimeMillis() / 1000L));
                        SummaryDialog.showLevelRecommendation(getActivity(), fitLevel);
                        // Moves on only after the level is stored and the summary dialog has been
                        // opened over the page.
                        onSurveySent();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logg.m("error:" + error.toString());
                        // A network failure also leaves the user on the last question with the
                        // send button, the same as a server error.
                        Toast.makeText(HealthApplication.getContext(), "Hiba a szerver kapcsolatban!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void onSurveySent() {
        surveyIndex++;
        // After the last survey the fragment pops the back stack, which in the tests returns to
        // the risk factors page.
        if (surveyIndex < surveys.size())
            showSurvey();
        else
            getFragmentManager().popBackStack();
    }
}
