/*
 * Holds one survey question, its answer choices and the value of the chosen choice, and flattens
 * all of it into an Android Parcel. Answer is Serializable but not Parcelable, so writeToParcel
 * writes each choice field by field and the Parcel constructor, reached only through CREATOR,
 * rebuilds them. The two must be changed together, since any change to the field sequence on one
 * side breaks reading on the other.
 */
package bay.nea.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One question of a survey with its possible answers. The chosen answer's value is stored, -1
 * means not answered yet.
 */
public class SurveyItem implements Parcelable, Serializable {
    private final String question;
    private final ArrayList<Answer> answers;
    /**
     * 0 everyone, 1 only male users, 2 only other users.
     */
    private final int show;
    /**
     * Stays -1 until setAnswer stores the value of a chosen Answer. A question counts as answered
     * once this differs from -1.
     */
    private int answer = -1;

    public static final Parcelable.Creator<SurveyItem> CREATOR = new Parcelable.Creator<SurveyItem>() {
        @Override
        public SurveyItem createFromParcel(Parcel source) {
            return new SurveyItem(source);
        }

        @Override
        public SurveyItem[] newArray(int size) {
            return new SurveyItem[size];
        }
    };

    public SurveyItem(String question, ArrayList<Answer> answers, int show) {
        this.question = question;
        // A null list becomes empty, so writeToParcel can call size() and loop without a null
        // check.
        this.answers = answers == null ? new ArrayList<Answer>() : answers;
        this.show = show;
    }

    private SurveyItem(Parcel in) {
        // Reads in the order writeToParcel writes.
        question = in.readString();
        show = in.readInt();
        answer = in.readInt();
        int size = in.readInt();
        answers = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            answers.add(new Answer(in.readString(), in.readInt()));
        }
    }

    public String getQuestion() {
        return question;
    }

    /**
     * Returns the stored list itself, not a copy, so edits by a caller change this question.
     */
    public ArrayList<Answer> getAnswers() {
        return answers;
    }

    public int getShow() {
        return show;
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(question);
        dest.writeInt(show);
        dest.writeInt(answer);
        // The count goes first so the reader knows how many text-then-value pairs follow.
        dest.writeInt(answers.size());
        for (Answer a : answers) {
            dest.writeString(a.text);
            dest.writeInt(a.value);
        }
    }

    /**
     * A possible answer: its text and the points it is worth.
     */
    public static class Answer implements Serializable {
        private final String text;
        private final int value;

        public Answer(String text, int value) {
            this.text = text;
            this.value = value;
        }

        public String getText() {
            return text;
        }

        public int getValue() {
            return value;
        }
    }
}
