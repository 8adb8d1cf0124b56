package bay.nea.data;

import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For storing every day's schedule settings
 * <code>
 * {"schedules":[{"day":0,"time":0},{"day":2,"time":30}]}
 * </code>
 *
 */
public class AlarmSchedule implements Serializable{

    /**
     * Keys of the JSON format shown above. The JSON constructor and toJsonObject must use the same
     * ones.
     */
    private static final String DAY = "day";
    private static final String TIME = "time";
    private static final String SCHEDULES = "schedules";
    /**
     * Loaded once, when the class is first used, so the application context must already be
     * available. toJsonObject writes only days below this array's length.
     */
    static String[] daysName = HealthApplication.getContext().getResources().getStringArray(R.array.days_of_week);
    /**
     * Keyed by day number, so each day has at most one schedule. The TreeMap keeps the days in
     * ascending order.
     */
    private Map<Integer, DaySchedule> scheduleSet = new TreeMap<>();


    public AlarmSchedule() {
    }
    /**
     * Create schedule from json
     * @param json object holding the schedules json array
     * @throws JSONException
     */
    public AlarmSchedule(JSONObject json) throws JSONException {
        // Throws JSONException if the schedules key, or any day or time entry, is missing. A
        // repeated day keeps its last entry.
        JSONArray scheduleArray = json.getJSONArray(SCHEDULES);
        if (scheduleArray.length()>0){
            for (int i = 0; i < scheduleArray.length(); i++) {
                JSONObject dayScheduleJson = scheduleArray.getJSONObject(i);
                int dayNumber = dayScheduleJson.getInt(DAY);
                int time = dayScheduleJson.getInt(TIME);
                scheduleSet.put(dayNumber, new DaySchedule(dayNumber, time));
            }
        }
        Logg.m("AlarmSchedule created from JSON");
    }

    /**
     * Add or overwrite the schedules, overwrite if exists.
     *
     * @param day    the day number
     * @param minute the exercises starting time in minutes
     */
    public void addSchedule(int day, int minute) {
        DaySchedule daySchedule = new DaySchedule(day, minute);
        scheduleSet.put(day, daySchedule);
    }

    /**
     * Remove day from scheduling
     *
     * @param dayNumber the day number
     */
    public void removeSchedule(int dayNumber) {
        scheduleSet.remove(dayNumber);
    }

    class DayComp implements Comparator<DaySchedule> {
        @Override
        public int compare(DaySchedule lhs, DaySchedule rhs) {
            return lhs.dayNumber > rhs.dayNumber ? 1 : -1;
        }
    }

    /**
     * Returns the live map, so changes made by a caller alter this schedule.
     */
    public Map<Integer, DaySchedule> getScheduleSet() {
        return scheduleSet;
    }

    public static String getDayString(int dayNumber) {
        return daysName[dayNumber];
    }

    /**
     * Inner class, so serializing it also serializes the enclosing AlarmSchedule. Equality and
     * hash use only the day number.
     */
    public class DaySchedule implements Serializable {
        int dayNumber;
        int timeInMinute;

        public DaySchedule(int dayNumber, int timeInMinute) {
            this.dayNumber = dayNumber;
            this.timeInMinute = timeInMinute;
        }

        public int getDayNumber() {
            return dayNumber;
        }

        public int getTimeInMinute() {
            return timeInMinute;
        }

        @Override
        public int hashCode() {
            return dayNumber + 1681;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (obj != null && obj instanceof DaySchedule) {
                DaySchedule ds = (DaySchedule) obj;
                result = ds.dayNumber == dayNumber;
            }
            return result;
        }
    }

    /**
     * Get the json representation of this schedule
     *
     * @return {@code schedules: [{"day": 0,"time": 0}, {"day": 2,"time": 0}]}<p>
     * numbers: day of week, time in minutes, when the excercises starts
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray schedules = new JSONArray();
        // An empty schedule gives an empty schedules array. Days outside 0 to daysName.length - 1
        // are not written.
        if (scheduleSet.size() > 0) {
            for (int i = 0; i < daysName.length; i++) {
                DaySchedule d = scheduleSet.get(i);
                if (d != null) {
                    JSONObject jsonDay = new JSONObject();
                    jsonDay.put(DAY, d.dayNumber);
                    jsonDay.put(TIME, d.timeInMinute);
                    schedules.put(jsonDay);
                }
            }
        }
        result.put(SCHEDULES, schedules);
        Logg.m("schedules json required:(" + scheduleSet.size() + ") " + result.toString());
        return result;
    }
}
