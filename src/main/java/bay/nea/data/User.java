/*
 * Holds one user's profile, disease levels, walking test history and alarm schedule, and keeps a
 * single shared instance in a static field. createInstance builds and stores that instance,
 * setInstance replaces it, destroyInstance clears it, and getInstance returns it, so getInstance
 * gives null until one of the first two has run. modifyInstance overwrites profile values and then
 * notifies observers through the inherited setChanged and notifyObservers. getUserRegisterJson
 * turns the profile into a registration JSON object and logs it without the password.
 */
package bay.nea.data;

import bay.nea.Logg;
import bay.nea.data.json.WalkingTestItem;
import bay.nea.interfaces.PersistObject;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends PersistObject implements Serializable {
    /**
     * Name under which the persistence layer stores this object; getFileName returns it.
     */
    public static final String FILENAME = "User";
    /**
     * The shared instance, set only by createInstance and setInstance and cleared by
     * destroyInstance.
     */
    private static User user = null;

    /**
     * Fit states run from 0 (bad) to 4 (excellent), so a higher number means a fitter user.
     */
    public static final int FIT_STATE_BAD = 0;
    public static final int FIT_STATE_BELOW_AVERAGE = 1;
    public static final int FIT_STATE_AVERAGE = 2;
    public static final int FIT_STATE_ABOVE_AVERAGE = 3;
    public static final int FIT_STATE_EXCELLENT = 4;

    /**
     * With SOURCE retention this marker exists only in source code; it labels int parameters meant
     * to hold a FIT_STATE_* value, and nothing here checks the value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FitState {}

    private int id;
    private String email;
    private String password;
    private String name;
    private int birthYear;
    private int postcode;
    private boolean isMale;
    private float weight;
    private float height;
    private int fitState;
    private long lastWalkingDate;
    private List<WalkingTestItem> walkingList;
    private HashMap<Disease.Type, Disease.UserLevel> diseaseMap;
    private AlarmSchedule alarmSchedule;

    /**
     * Replaces any previous shared instance; a null disease map or walking list becomes an empty
     * one.
     */
    public static User createInstance(int id, String email, String password, String name, int birthYear, int postcode, boolean isMale, float weight, float height, int fittState, long last_walking_date, HashMap<Disease.Type, Disease.UserLevel> diseaseMap, List<WalkingTestItem> walkingList) {
        user = new User(id, email, password, name, birthYear, postcode, isMale, weight, height, fittState, last_walking_date, diseaseMap, walkingList);
        return user;
    }

    /**
     * Overwrites the profile values and returns the shared instance; the disease map, walking list
     * and alarm schedule are kept.
     */
    public User modifyInstance(int id, String email, String password, String name, int birthYear, int postcode, boolean isMale, float weight, float height, int fittState, long last_walking_date) {
        user.id = id;
        user.email = email;
        user.password = password;
        user.name = name;
        user.birthYear = birthYear;
        user.postcode = postcode;
        user.isMale = isMale;
        user.weight = weight;
        user.height = height;
        user.fitState = fittState;
        this.lastWalkingDate = last_walking_date;

        // Observers are notified only after every value is written, so they see the whole update.
        setChanged();
        notifyObservers();
        return user;
    }

    /**
     * Installs the given object, which may be null, as the shared instance and returns it.
     */
    public static User setInstance(User u) {
        return user = u;
    }

    public static void destroyInstance() {
        user = null;
    }

    public static User getInstance() {
        return user;
    }

    /**
     * Every new object gets its own fresh AlarmSchedule, whatever schedule existed before.
     */
    private User(int id, String email, String password, String name, int birthYear, int postcode, boolean isMale, float weight, float height, int fittState, long lastWalkingDate, HashMap<Disease.Type, Disease.UserLevel> map, List<WalkingTestItem> walkingList) {
        this.id = id;
        this.email = email;
        this.password = password;
        this.name = name;
        this.birthYear = birthYear;
        this.postcode = postcode;
        this.isMale = isMale;
        this.weight = weight;
        this.height = height;
        this.fitState = fittState;
        this.lastWalkingDate = lastWalkingDate;
        this.walkingList = walkingList == null ? new ArrayList<WalkingTestItem>() : walkingList;
        this.diseaseMap = (map == null ? new HashMap<Disease.Type, Disease.UserLevel>() : map);
        alarmSchedule = new AlarmSchedule();
    }

    /**
     * Starts with no diseases and an empty walking list, and does not become the shared instance.
     */
    public User(int id, String email, String password, String name, int birthYear, int postcode, boolean isMale, float weight, float height, int fittState, long lastWalkingDate) {
        this(id, email, password, name, birthYear, postcode, isMale, weight, height, fittState, lastWalkingDate, null, null);

    }

    /**
     * Stops at the first disease with a level above 0; an empty map gives false.
     */
    public boolean hasDiseaseAboveNormal() {
        boolean result = false;

        if (diseaseMap.size() != 0) {
            Set<Disease.Type> types = diseaseMap.keySet();

            for (Disease.Type type : types) {
                Disease.UserLevel userLevel = diseaseMap.get(type);

                if (userLevel.getLevel() > 0) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Picks levels by priority: hypertonia alone if its level is above 0, else obesitas alone if
     * its level is above 0, else every entry in the map's iteration order. With hypertonia at 0
     * and obesitas at 2, the result holds only the obesitas level; an empty map gives an empty
     * list. The capacity of 5 only sizes the list at the start.
     */
    public List<Disease.UserLevel> getRelatedLevel() {
        Set<Disease.Type> types = diseaseMap.keySet();
        List<Disease.UserLevel> levelArray = new ArrayList<Disease.UserLevel>(5);

        Disease.UserLevel currentLevel = diseaseMap.get(Disease.Type.HYPERTONIA);
        if (currentLevel != null && currentLevel.getLevel() > 0) {
            levelArray.add(currentLevel);
        }
        else {
            currentLevel = diseaseMap.get(Disease.Type.OBESITAS);
            if (currentLevel != null && currentLevel.getLevel() > 0) {
                levelArray.add(currentLevel);
            }
            else {
                for (Disease.Type type : types) {
                    levelArray.add(diseaseMap.get(type));
                }
            }
        }
        return levelArray;
    }

    public List<WalkingTestItem> getWalkingList() {
        return walkingList;
    }

    public void setWalkingList(List<WalkingTestItem> walkingList) {
        this.walkingList = walkingList;
    }

    public int getId() {
        return id;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public long getLastWalkingDate() {
        return lastWalkingDate;
    }

    public void setLastWalkingDate(long lastWalkingDate) {
        this.lastWalkingDate = lastWalkingDate;
    }

    public AlarmSchedule getAlarmSchedule() {
        return alarmSchedule;
    }

    public void setAlarmSchedule(AlarmSchedule alarmSchedule) {
        this.alarmSchedule = alarmSchedule;
    }

    public void addDiseaseLevel(Disease.Type type, Disease.UserLevel level) {
        diseaseMap.put(type, level);
    }

    /**
     * Height is in centimetres and is divided by 100 to get metres: 80 kg at 180 cm gives 80 /
     * 3.24, about 24.7. A height of 0 gives Infinity.
     */
    public float getBmi() {
        return weight / (float) Math.pow((height / 100), 2);
    }

    /**
     * Counts whole calendar years and ignores whether the birthday has passed this year.
     */
    public int getAge() {
        return Calendar.getInstance().get(Calendar.YEAR) - birthYear;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public boolean isMale() {
        return isMale;
    }

    public float getWeight() {
        return weight;
    }

    public float getHeight() {
        return height;
    }

    public int getFitState() {
        return fitState;
    }

    public HashMap<Disease.Type, Disease.UserLevel> getDiseaseMap() {
        return diseaseMap;
    }

    public void setDiseaseMap(HashMap<Disease.Type, Disease.UserLevel> diseaseMap) {
        this.diseaseMap = diseaseMap;
    }

    @Override
    public String getFileName() {
        return FILENAME;
    }

    /**
     * Builds the registration object with the keys id, name, email, password, birth_year, is_male,
     * weight, height, postcode and fit_state. If a JSONException occurs, it is printed and the
     * object is returned with the keys put so far.
     */
    public static JSONObject getUserRegisterJson(User u) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("id", u.id);
            obj.put("name", u.name);
            obj.put("email", u.email);
            obj.put("password", u.password);
            obj.put("birth_year", u.birthYear);
            obj.put("is_male", u.isMale);
            obj.put("weight", u.weight);
            obj.put("height", u.height);
            obj.put("postcode", u.postcode);
            obj.put("fit_state", u.fitState);
        } catch (JSONException e) {
            System.out.println(e);
        }
        // keep the password out of the log
        Object password = obj.remove("password");
        Logg.m(obj.toString());
        try {
            // putOpt adds the key only when the value is not null, so a user without a password is
            // sent without a password key.
            obj.putOpt("password", password);
        } catch (JSONException e) {
            System.out.println(e);
        }
        return obj;
    }

    public int getPostcode() {
        return postcode;
    }

    public String getPassword() {
        return password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBirthYear(int birth) {
        this.birthYear = birth;
    }

    public void setFitState(@FitState int fitState) {
        this.fitState = fitState;
    }

    public void setPostcode(int postcode) {
        this.postcode = postcode;
    }
}
