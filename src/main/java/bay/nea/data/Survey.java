package bay.nea.data;

import android.os.Parcel;
import android.os.Parcelable;

import bay.nea.interfaces.PersistObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Survey extends PersistObject implements Parcelable, Serializable {
    public static final String FILENAME = "Survey";
    private static List<Survey> surveyList;
    public enum Type
    {
        QUESTION_YES_NO, QUESTION_WITH_TEXT, QUESTION_WITHOUT_TEXT
    }
	private ArrayList<SurveyItem> questionList; 
	private Survey.Type type;
    private Disease.Type diseaseType;
    /**
     * Counts only steps to questions shown for the user's gender. It is not written to the Parcel,
     * so a parcelled copy starts at 0.
     */
    private int currentQuestionNumber = 0;
    /**
     * Defaults to empty and is not parcelled, so a parcelled copy has an empty task string.
     */
    private String taskString = "";
	final private String surveyTitle;
	public static Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>()
	{

		@Override
		public Survey createFromParcel(Parcel source)
		{
			return new Survey(source);
		}

		@Override
		public Survey[] newArray(int size)
		{
			return new Survey[size];
		}
	};

    public static List<Survey> getSurveyList() {
        return surveyList;
    }

    public static void setSurveyList(List<Survey> surveyList) {
        Survey.surveyList = surveyList;
    }

    @Override
    public String getFileName() {
        return FILENAME;
    }
	public Survey(Parcel in)
	{
		// Reads in the order writeToParcel writes. Enum names go through valueOf, which throws on
		// an unknown name.
		surveyTitle = in.readString();
		type = Survey.Type.valueOf(in.readString());
        diseaseType = Disease.Type.valueOf(in.readString());
		questionList = new ArrayList<>();
		in.readTypedList(questionList, SurveyItem.CREATOR);

	}

	/**
	 * Survey
	 * @param type If the survey is about questions
	 * @param surveyTitle Title of them
	 * @param taskString If you have a task you might want to remember, you can pass this as the last parameter
	 */
	public Survey(Survey.Type type, String surveyTitle, String taskString, Disease.Type diseaseType) {
		this.type = type;
		this.surveyTitle = surveyTitle;
        this.diseaseType = diseaseType;
        this.taskString = taskString == null ? "" : taskString;
        questionList = new ArrayList<>();
	}

    public Disease.Type getDiseaseType() {
        return diseaseType;
    }

    public  Survey.Type getType()
	{
		return type;
	}

    public int getCurrentQuestionNumber() {
        return currentQuestionNumber;
    }

    /**
     * show selects who sees the question: 0 everyone, 1 only male users, 2 only other users.
     */
    public void addQuestion(String question, ArrayList<SurveyItem.Answer> answers, int show) {
		questionList.add(new SurveyItem(question, answers, show));
	}

    public void addQuestion(ArrayList<SurveyItem.Answer> answers, int show) {
        addQuestion(null, answers, show);
    }

    public void addQuestion(String question, int show) {
        addQuestion(question, null, show);
    }

	/**
	 * Has next question shown for the user's gender
	 * @param currentQuestion The current question
	 * @return true, if a next question is available
	 */
	public boolean hasNextQuestion(SurveyItem currentQuestion){
        // A null current question means the survey has not started, and the method always reports
        // true.
        if (currentQuestion == null) {
            return true;
        }
        else {
            boolean result = (questionList.indexOf(currentQuestion) < (questionList.size() - 1));
            if (result){
                // Recurses past questions hidden for the user's gender until a visible one or the
                // end of the list is found.
                int showGender = questionList.get(questionList.indexOf(currentQuestion) + 1).getShow();
                if (!(showGender == 0 || showGender == (User.getInstance().isMale() ? 1 : 2))){
                    result = hasNextQuestion(questionList.get(questionList.indexOf(currentQuestion) + 1));
                }
            }
            return result;
        }
	}

	/**
	 * Has previous question shown for the user's gender
	 * @param currentQuestion the current question
	 * @return true, if previous available
	 */
	public boolean hasPreviousQuestion(SurveyItem currentQuestion){
        boolean result = questionList.indexOf(currentQuestion) > 0;
        if (result){
            int showGender = questionList.get(questionList.indexOf(currentQuestion) - 1).getShow();
            if (!(showGender == 0 || showGender == (User.getInstance().isMale() ? 1 : 2))){
                result = hasPreviousQuestion(questionList.get(questionList.indexOf(currentQuestion) - 1));
            }
        }
        return result;
	}

    /**
     * Check with hasPreviousQuestion first that a question shown for the user's gender exists before the current one
     * @param currentQuestion the old current
     * @return the question before
     */
    public SurveyItem getPreviousQuestion(SurveyItem currentQuestion) {
        SurveyItem result;
        // Throws if currentQuestion is first in the list, so call hasPreviousQuestion first.
        result = questionList.get(questionList.indexOf(currentQuestion) - 1);
        int showGender = result.getShow();
        if (showGender == 0 || showGender == (User.getInstance().isMale() ? 1 : 2)) {
            currentQuestionNumber--;
        } else {
            result = getPreviousQuestion(result);
        }
        return result;
    }

    /**
	 * The next question shown for the user's gender
	 * @param currentQuestion the current question
	 * @return if there is no current question, the first one returns
	 */
	public SurveyItem getNextQuestion(SurveyItem currentQuestion){
		SurveyItem result;
		// Starting over resets the counter and returns the first question without checking its
		// show value.
		if (currentQuestion == null){
            currentQuestionNumber = 0;
			result = questionList.get(0);
		} else {
			result = questionList.get(questionList.indexOf(currentQuestion) + 1);
			int showGender = result.getShow();
			if (showGender == 0 || showGender == (User.getInstance().isMale()?1:2)) {
                currentQuestionNumber++;
            }
            else {
				// A hidden question is skipped by recursion without counting it, so
				// currentQuestionNumber tracks only visible steps.
				result = getNextQuestion(result);
			}
		}
		
		return result;
	}

    /**
     * Resets this survey in place, setting every answer to -1, and returns the same instance, not
     * a copy.
     */
    public Survey getCleanSurvey() {
        for (SurveyItem question : questionList) {
            question.setAnswer(-1);
        }
        this.currentQuestionNumber = 0;
        return this;
    }

    public int getCurrentAnswerPosition(SurveyItem currentAnswer) {
        return questionList.indexOf(currentAnswer);
    }

    /**
     * Get the number of questions shown for the user's gender
     * @return number of questions
     */
    public int getQuestionsLength() {
        int result = 0;
        boolean isMale = User.getInstance().isMale();
        for (SurveyItem question : questionList) {
            int showGender = question.getShow();
            if (showGender == 0 || showGender == (isMale ? 1 : 2)) {
                result++;
            }
        }
        return result;
    }

    public String getSurveyTitle() {
        return surveyTitle;
    }

    @Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the Parcel constructor.
		dest.writeString(surveyTitle);
		dest.writeString(type.name());
        dest.writeString(diseaseType.name());
		dest.writeTypedList(questionList);
	}

    public String getTaskString() {
        return taskString;
    }

    /**
     * Only positive answers count, so the -1 left by getCleanSurvey and 0 add nothing. Example:
     * answers 2, -1 and 3 give 5.
     */
    public int getResultPoints() {
        int result = 0;
        for (SurveyItem question : questionList) {
            if (question.getAnswer() > 0) {
                result += question.getAnswer();
            }
        }
        return result;
    }
}
