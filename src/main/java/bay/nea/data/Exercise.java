/*
 * Describes one exercise with an id, a priority, texts, categories and an optional image
 * reference, and keeps a static list shared by all exercises. It can pass between Android
 * components as a Parcel, where writeToParcel and the Parcel constructor must write and read the
 * fields in the same order. Exercises sort by priority, then by id.
 */
package bay.nea.data;

import android.os.Parcel;
import android.os.Parcelable;

import bay.nea.interfaces.PersistObject;

import java.io.Serializable;
import java.util.List;

/**
 *
 * Exercise is a fitness movement which have a name, an id and belonging to the categories also the priority numbers
 * A fitness program consist of exercises
 */
public class Exercise extends PersistObject implements Parcelable, Serializable, Comparable<Exercise> {
    /**
     * Filename where the exercise list stored
     */
    public static final String FILENAME = "Exercise";
    /**
     * Shared across all instances; null until setExerciseList is called.
     */
    private static List<Exercise> exerciseList = null;

    private int id;
    private final int priority;
    private String title;
    private String description;
    private String tips;
    private String[] categories;
    private String imageResource;

    public static void setExerciseList(List<Exercise> exerciseList) {
        Exercise.exerciseList = exerciseList;
    }

    public static List<Exercise> getExerciseList() {
        return exerciseList;
    }

    @Override
    public String getFileName() {
        return FILENAME;
    }

    public Exercise(int id, int priority, String title, String description, String[] categories, String imageResource, String tips) {
        this.id = id;
        this.priority = priority;
        this.title = title;
        this.description = description;
        this.categories = categories;
        this.imageResource = imageResource;
        this.tips = tips;
    }

    /**
     * Builds an exercise with no image resource.
     */
    public Exercise(int id, int priority, String title, String description, String[] categories, String tips) {
        this(id, priority, title, description, categories, null, tips);
    }

    public int getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public String getTitle() {
        return title;
    }

    public String getTips() {
        return tips;
    }

    public String getDescription() {
        return description;
    }

    public String[] getCategories() {
        return categories;
    }

    /**
     * Joins the categories with ", " and upper-cases the result, so {"arm", "leg"} gives "ARM,
     * LEG"; null or empty categories give an empty string.
     */
    public String getCategoriesString() {
        String result = "";
        int length = categories != null ? categories.length : 0;
        if (length != 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < categories.length; i++) {
                stringBuilder.append(categories[i]);
                if (i < categories.length - 1) {
                    stringBuilder.append(", ");
                }
            }
            result = stringBuilder.toString().toUpperCase();
        }
        return result;
    }

    public String getImageResource() {
        return imageResource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in Exercise(Parcel): id, priority, title flag and
        // title, description, image, tips, then category count and categories.
        dest.writeInt(this.id);
        dest.writeInt(this.priority);
        dest.writeByte((byte) (this.title == null ? 0 : 1));
        // the title is only read back when the flag above is set
        if (this.title != null) {
            dest.writeString(this.title);
        }
        dest.writeString(this.description);
        dest.writeString(this.imageResource);
        dest.writeString(this.tips);

        // The length is written before the array so the reader can allocate a matching array for
        // readStringArray. No categories are written as an empty array.
        dest.writeInt(this.categories == null ? 0 : this.categories.length);
        dest.writeStringArray(this.categories == null ? new String[0] : this.categories);
    }

    public Exercise(Parcel parcel) {
        this.id = parcel.readInt();
        this.priority = parcel.readInt();
        // Reads the title only when the writer flagged it as present, otherwise the title stays
        // null.
        if (parcel.readByte() == 1) {
            this.title = parcel.readString();
        }
        this.description = parcel.readString();
        this.imageResource = parcel.readString();
        this.tips = parcel.readString();
        int clength = parcel.readInt();
        // Allocates the array with the written count so readStringArray can fill it in place.
        this.categories = new String[clength];
        parcel.readStringArray(this.categories);
    }

    /**
     * Used by Android to rebuild exercises and arrays of exercises from a Parcel.
     */
    public static final Creator<Exercise> CREATOR = new Creator<Exercise>() {
        @Override
        public Exercise createFromParcel(Parcel source) {
            return new Exercise(source);
        }

        @Override
        public Exercise[] newArray(int size) {
            return new Exercise[size];
        }
    };

    @Override
    public int compareTo(Exercise another) {
        // Sorts ascending by priority and, for equal priority, ascending by id: comparing priority
        // 2 id 5 against priority 2 id 3 returns 1, so id 5 comes after id 3.
        return another.priority <= this.priority ? another.priority == this.priority ? another.id <= this.id ? 1 : -1 : 1 : -1;
    }
}
