/*
 * Signs in through AppTestBase, opens the risk factors page from the menu and drives its check
 * boxes. These open a BMI or blood-pressure input dialog, a removal confirmation, or the survey
 * pages. Results are checked in the User's disease map, in the summary dialog and in the survey
 * results the server recorded. The last two tests call Survey, Disease and FactorsFragment
 * directly, without the UI, to pin down question filtering by gender, result points, level
 * thresholds and blood-pressure bands.
 */
package bay.nea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import bay.nea.data.Disease;
import bay.nea.data.Survey;
import bay.nea.data.SurveyItem;
import bay.nea.data.User;
import bay.nea.fragment.FactorsFragment;
import bay.nea.fragment.SurveyFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.Host;

/** Risk factors: the BMI and blood-pressure dialogs, removing a factor, and the surveys. */
public class FactorsTest extends AppTestBase {
    /**
     * Second account. Its profile gives the BMI dialog 180 and 80 as starting values.
     */
    static final String PETER = "nagy.peter@example.com";

    private void openFactors(String email, String password) {
        signInPastDialogs(email, password);
        MenuTestSupport.clickMenu(activity, "Rizikófaktorok");
        assertTrue(current() instanceof FactorsFragment);
    }

    private EditText dialogField(int id) {
        return (EditText) dialog().findViewById(id);
    }

    /**
     * Fills both fields of the showing input dialog and presses its positive button. The dialog
     * stays open when a value is refused.
     */
    private void send(String first, String second) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.first_input_text)).setText(first);
        ((EditText) dialog.findViewById(R.id.second_input_text)).setText(second);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    private String summaryTitle() {
        return ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void bmiDialogSendsLevelAndProfile() {
        openFactors(PETER, "peter1234");
        click(R.id.check_fat);
        assertEquals("180.0", dialogField(R.id.first_input_text).getText().toString());
        assertEquals("80.0", dialogField(R.id.second_input_text).getText().toString());
        // Worked values: 80 / (1.8 * 1.8) = 24.69, shown as 24.7. With 100 kg it is 30.86, shown
        // as 30.9, and the text updates as the field changes.
        assertEquals("BMI: 24.7 (Normál testsúly)", ((TextView) dialog().findViewById(R.id.result_text)).getText().toString());
        dialogField(R.id.second_input_text).setText("100");
        assertEquals("BMI: 30.9 (Elhízás)", ((TextView) dialog().findViewById(R.id.result_text)).getText().toString());

        AlertDialog bmiDialog = dialog();
        // A height of 90 is refused and the dialog stays open. So is the non-numeric weight below.
        send("90", "100");
        assertTrue(bmiDialog.isShowing());
        assertEquals(activity.getString(R.string.height_invalid), dialogField(R.id.first_input_text).getError());
        send("180", "sok");
        assertTrue(bmiDialog.isShowing());
        assertEquals(activity.getString(R.string.weight_error), dialogField(R.id.second_input_text).getError());

        send("180", "100");
        assertFalse(bmiDialog.isShowing());
        // The level, the new weight and the summary dialog all arrive with the server's answer, so
        // the test waits for all three together.
        Host.waitFor(() -> User.getInstance().getDiseaseMap().containsKey(Disease.Type.OBESITAS)
                && User.getInstance().getWeight() == 100f && dialog() != null);
        assertEquals(2, User.getInstance().getDiseaseMap().get(Disease.Type.OBESITAS).getLevel());
        assertEquals("Értékelés", summaryTitle());
        assertTrue(((CheckBox) view(R.id.check_fat)).isChecked());
        assertEquals(1f, view(R.id.check_fat).getAlpha(), 0);
        Host.waitFor(() -> server.getSurveyResults().size() == 1);
        JSONObject survey = server.getSurveyResults().get(0).optJSONObject("survey");
        assertEquals("OBESITAS", survey.optString("type"));
        // The BMI is sent as the survey value, rounded as the dialog shows it.
        assertEquals("30.9", survey.optString("value"));
    }

    @Test
    public void bmiCancelUnchecksAndOfflineUndoesTheClick() {
        openFactors(PETER, "peter1234");
        click(R.id.check_fat);
        // Cancelling the dialog removes the tick again.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBox) view(R.id.check_fat)).isChecked());

        offline();
        // Without a network the click is undone at once, and a toast explains why.
        click(R.id.check_depression);
        assertFalse(((CheckBox) view(R.id.check_depression)).isChecked());
        assertEquals("A rizikófaktorok módosításához kapcsolódnia kell az internethez!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bloodPressureCategoryIsSent() {
        openFactors(PETER, "peter1234");
        click(R.id.check_bloodpressure);
        AlertDialog bpDialog = dialog();
        // The reading 40/30 puts both fields in error at once.
        send("40", "30");
        assertTrue(bpDialog.isShowing());
        assertEquals(activity.getString(R.string.bpressure_invalid), dialogField(R.id.first_input_text).getError());
        assertEquals(activity.getString(R.string.bpressure_invalid), dialogField(R.id.second_input_text).getError());
        // The reading 135/92 gives category 2 because the diastolic 92 reaches 90, as in
        // bloodPressureBands.
        send("135", "92");
        assertFalse(bpDialog.isShowing());
        Host.waitFor(() -> User.getInstance().getDiseaseMap().containsKey(Disease.Type.HYPERTONIA) && dialog() != null);
        assertEquals(2, User.getInstance().getDiseaseMap().get(Disease.Type.HYPERTONIA).getLevel());
        Host.waitFor(() -> server.getSurveyResults().size() == 1);
        // The value sent holds both readings and the category.
        assertEquals("135/92 cat:2", server.getSurveyResults().get(0).optJSONObject("survey").optString("value"));
    }

    @Test
    public void removingASavedFactorAfterConfirmation() throws Exception {
        openFactors("kovacs.anna@example.com", "anna1234");
        CheckBox bone = view(R.id.check_bone);
        assertTrue(bone.isChecked());
        click(R.id.check_bone);
        assertEquals(activity.getString(R.string.remove_factor_message), dialogMessage());
        // Declining the confirmation leaves the box ticked and the level kept.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(bone.isChecked());
        assertTrue(User.getInstance().getDiseaseMap().containsKey(Disease.Type.OSTEOPOROSIS));

        click(R.id.check_bone);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(bone.isChecked());
        assertFalse(User.getInstance().getDiseaseMap().containsKey(Disease.Type.OSTEOPOROSIS));
        Thread.sleep(500); // the removal reaches the stand-in, which answers nothing to show
        controller.pause().stop().destroy();

        User.destroyInstance();
        // Removing the stored user from the preferences forces a real sign-in. The disease map
        // then comes from the server, which shows that the removal was kept there.
        HealthApplication.AppPrefs.getInstance().removeUser();
        signIn("kovacs.anna@example.com", "anna1234");
        assertEquals(1, User.getInstance().getDiseaseMap().size());
        assertTrue(User.getInstance().getDiseaseMap().containsKey(Disease.Type.DEPRESSION));
    }

    private void answer(int index) {
        RadioGroup answers = view(R.id.survey_answers);
        // Picks the answer at this position. In the surveys used here a position's value equals
        // its index, as the point sums below show.
        answers.getChildAt(index).performClick();
        Host.idle(50);
    }

    @Test
    public void surveysAreAskedInTurnAndSaved() {
        openFactors(PETER, "peter1234");
        // The lower container is hidden until a survey factor is ticked.
        assertEquals(View.GONE, view(R.id.lower_container).getVisibility());
        click(R.id.check_insomnia);
        click(R.id.check_depression);
        assertEquals(View.VISIBLE, view(R.id.lower_container).getVisibility());
        // Starts the surveys for both ticked factors. Depression comes first, although insomnia
        // was ticked first.
        click(R.id.button_right);
        Host.idle(500);
        assertTrue(current() instanceof SurveyFragment);

        // depression: statements only, no question text
        assertEquals("Hangulati kérdőív", ((android.support.v7.widget.Toolbar) view(R.id.toolbar_root)).getTitle().toString());
        assertEquals(View.GONE, view(R.id.survey_question).getVisibility());
        assertEquals("1 / 4", text(R.id.survey_progress));
        // Both buttons are INVISIBLE, not GONE: there is no answer yet and no previous question.
        assertEquals(View.INVISIBLE, view(R.id.button_right).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.button_left).getVisibility());
        // Index 3 on question 1, then index 2 on question 2, then back to question 1, where the
        // saved answer keeps the right button visible, then forward twice to question 3.
        answer(3);
        click(R.id.button_right);
        answer(2);
        click(R.id.button_left);
        assertEquals("1 / 4", text(R.id.survey_progress));
        assertEquals(View.VISIBLE, view(R.id.button_right).getVisibility());
        click(R.id.button_right);
        click(R.id.button_right);
        answer(1);
        click(R.id.button_right);
        answer(0);
        assertEquals("4 / 4", text(R.id.survey_progress));
        assertEquals(activity.getString(R.string.survey_send_button), ((TextView) view(R.id.button_right)).getText().toString());
        click(R.id.button_right);
        // 3 + 2 + 1 + 0 = 6 points: level 1 from 4
        Host.waitFor(() -> User.getInstance().getDiseaseMap().containsKey(Disease.Type.DEPRESSION));
        assertEquals(1, User.getInstance().getDiseaseMap().get(Disease.Type.DEPRESSION).getLevel());
        assertEquals("Értékelés", summaryTitle());
        // Closes the summary. The insomnia survey is already showing under it.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);

        // insomnia
        assertEquals("Elalvási nehézség", text(R.id.survey_question));
        // Index 3 on all four questions gives 12 points and level 2. After this last survey the
        // page returns to the factors.
        for (int i = 0; i < 4; i++) {
            answer(3);
            click(R.id.button_right);
        }
        Host.waitFor(() -> current() instanceof FactorsFragment);
        assertEquals(2, User.getInstance().getDiseaseMap().get(Disease.Type.INSOMNIA).getLevel());
        assertTrue(((CheckBox) view(R.id.check_depression)).isChecked());
        assertEquals(1f, view(R.id.check_insomnia).getAlpha(), 0);
        assertEquals(View.GONE, view(R.id.lower_container).getVisibility());
        // Both raw point sums reached the server, in the order the surveys were sent.
        Host.waitFor(() -> server.getSurveyResults().size() == 2);
        assertEquals(Arrays.asList("6", "12"), Arrays.asList(
                server.getSurveyResults().get(0).optJSONObject("survey").optString("value"),
                server.getSurveyResults().get(1).optJSONObject("survey").optString("value")));
    }

    @Test
    public void surveyRulesGenderPointsAndLevels() {
        // A male user, so items with show 2 are skipped and items with show 0 or 1 are asked.
        User.createInstance(1, "a@b.hu", "x", "Teszt", 1980, 7600, true, 80, 180, 2, 0, null, null);
        ArrayList<SurveyItem.Answer> yesNo = new ArrayList<>(Arrays.asList(new SurveyItem.Answer("Igen", 1), new SurveyItem.Answer("Nem", 0)));
        Survey survey = new Survey(Survey.Type.QUESTION_YES_NO, "Csont", "", Disease.Type.OSTEOPOROSIS);
        survey.addQuestion("mindenki", yesNo, 0);
        survey.addQuestion("csak nők", yesNo, 2);
        survey.addQuestion("csak férfiak", yesNo, 1);
        survey.addQuestion("csak nők 2", yesNo, 2);
        // Of the four questions added, only the show 0 and show 1 ones count, so the length is 2
        // and the second question is the male-only one.
        assertEquals(2, survey.getQuestionsLength());
        SurveyItem first = survey.getNextQuestion(null);
        SurveyItem second = survey.getNextQuestion(first);
        assertEquals("csak férfiak", second.getQuestion());
        // The question number counts from 0.
        assertEquals(1, survey.getCurrentQuestionNumber());
        assertFalse(survey.hasNextQuestion(second));
        assertTrue(survey.hasPreviousQuestion(second));
        assertEquals(first, survey.getPreviousQuestion(second));

        first.setAnswer(1);
        second.setAnswer(1);
        // Points are the sum of the stored answer values, 1 + 1 = 2. A clean copy scores 0.
        assertEquals(2, survey.getResultPoints());
        assertEquals(0, survey.getCleanSurvey().getResultPoints());

        ArrayList<Disease.Level> levels = new ArrayList<>();
        levels.add(new Disease.Level(0, "L0", "", "", 0));
        levels.add(new Disease.Level(1, "L1", "", "", 10));
        levels.add(new Disease.Level(2, "L2", "", "", 20));
        java.util.HashMap<Disease.Type, java.util.List<Disease.Level>> map = new java.util.HashMap<>();
        map.put(Disease.Type.DEPRESSION, levels);
        Disease.setDiseasesMap(map);
        // A level applies from its minimum points upward. 9 is below 10 and gives level 0, 10
        // gives level 1, and 50, past the last minimum of 20, gives level 2.
        assertEquals(0, Disease.getLevelByTypePoint(Disease.Type.DEPRESSION, 9).getLevel());
        assertEquals(1, Disease.getLevelByTypePoint(Disease.Type.DEPRESSION, 10).getLevel());
        assertEquals(2, Disease.getLevelByTypePoint(Disease.Type.DEPRESSION, 50).getLevel());
    }

    @Test
    public void bloodPressureBands() {
        FactorsFragment factors = new FactorsFragment();
        // Each row is systolic, diastolic and the expected category. The rows fit a rule where the
        // higher of the two readings' bands wins: 130 or 85 reach 1, 140 or 90 reach 2, and 160 or
        // 100 reach 3.
        int[][] cases = {{129, 84, 0}, {130, 80, 1}, {120, 85, 1}, {140, 80, 2}, {120, 90, 2},
                {135, 92, 2}, {160, 80, 3}, {120, 100, 3}};
        for (int[] c : cases)
            assertEquals(c[0] + "/" + c[1], c[2], factors.getBPCategory(c[0], c[1]));
    }
}
