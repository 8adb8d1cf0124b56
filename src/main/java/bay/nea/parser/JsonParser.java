/*
 * Turns JSON from app assets or a server reply into survey, disease, exercise and user model
 * objects. loadJSONStringFromAsset reads an asset into a string, and each parse method walks a
 * named array of a JSONObject to build model objects. The survey, disease and exercise parsers
 * also pass their finished result to a static setter on the model class before returning it. The
 * user parsers need the map built by parseJsonStringToDiseases, because each disease entry of a
 * user is resolved against it by type and level.
 */
package bay.nea.parser;

import android.content.Context;

import bay.nea.Logg;
import bay.nea.data.Disease;
import bay.nea.data.Exercise;
import bay.nea.data.Survey;
import bay.nea.data.SurveyItem;
import bay.nea.data.User;
import bay.nea.data.json.WalkingTestItem;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * Shared by every date field read here; it parses in the device's default time zone, and
     * callers convert its milliseconds to seconds or keep them as each field needs.
     */
    static final SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns the whole asset decoded as UTF-8, or null when opening or reading throws
     * IOException, so callers must check for null before building a JSONObject.
     */
    public static String loadJSONStringFromAsset(Context context, String file) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(file);
            // The buffer is sized from available() and then filled by a single read call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Expects {"surveys":[...]}. The type and disease strings must match enum constant names
     * exactly, or valueOf throws IllegalArgumentException rather than JSONException.
     */
    public static ArrayList<Survey> parseJsonStringToSurvey(JSONObject json) throws JSONException {
        ArrayList<Survey> surveys = new ArrayList<>();
        JSONArray surveyArray = json.getJSONArray("surveys");

        for (int i = 0; i < surveyArray.length(); i++) {
            JSONObject jsonObject = surveyArray.getJSONObject(i);
            Survey survey = new Survey(
                    Survey.Type.valueOf(jsonObject.getString("type")),
                    jsonObject.getString("title"),
                    jsonObject.getString("task"),
                    Disease.Type.valueOf(jsonObject.getString("disease")));
            JSONArray qArray = jsonObject.getJSONArray("questions");
            for (int j = 0; j < qArray.length(); j++) {
                JSONObject qObject = qArray.getJSONObject(j);
                // A missing question gives an empty string, and a missing show gives 0, while a
                // missing answers array or answer field throws.
                String question = qObject.optString("question");
                int show = qObject.optInt("show");
                JSONArray array = qObject.getJSONArray("answers");
                ArrayList<SurveyItem.Answer> answers = new ArrayList<>();
                for (int k = 0; k < array.length(); k++) {
                    JSONObject answerObj = array.getJSONObject(k);
                    String text = answerObj.getString("text");
                    int value = answerObj.getInt("value");
                    answers.add(new SurveyItem.Answer(text, value));
                }
                survey.addQuestion(question, answers, show);
            }
            surveys.add(survey);
        }
        // Runs only after every survey parsed, so an exception part way through leaves the
        // previously set list in place.
        Survey.setSurveyList(surveys);

        return surveys;
    }

    /**
     * Each JSON entry is one level of one disease, so several entries with the same type end up in
     * one list under that type.
     */
    public static HashMap<Disease.Type, List<Disease.Level>> parseJsonStringToDiseases(JSONObject json) throws JSONException {
        Logg.m("parseJsonStringToDiseases: " + json.toString());
        JSONArray jsonArray = json.getJSONArray("diseases");

        HashMap<Disease.Type, List<Disease.Level>> diseaseMap = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject diseaseObj = jsonArray.getJSONObject(i);
            // disease type
            Disease.Type diseaseType = Disease.Type.valueOf(diseaseObj.getString("type"));
            // The list is created on first sight of a type and stored at once, so later entries of
            // that type add to the same list.
            List<Disease.Level> levels = diseaseMap.get(diseaseType);
            if (levels == null) {
                levels = new ArrayList<>();
                diseaseMap.put(diseaseType, levels);
            }

            // levels
            int level = diseaseObj.optInt("level");
            String title = diseaseObj.optString("title");
            // Description is required, while title and recommendation fall back to empty strings
            // and level and points_from to 0.
            String description = diseaseObj.getString("description");
            String recommendation = diseaseObj.optString("recommendation");
            int pointFrom = diseaseObj.optInt("points_from");
            Disease.Level levelItem = new Disease.Level(level, title, description, recommendation, pointFrom);

            JSONArray periodsArray = diseaseObj.getJSONArray("periods");
            List<Disease.Level.Period> periods = new ArrayList<>();
            for (int j = 0; j < periodsArray.length(); j++) {
                JSONObject periodObj = periodsArray.getJSONObject(j);
                int weekFrom = periodObj.getInt("week_from");
                int duration = periodObj.getInt("duration");
                int repeating = periodObj.getInt("repeating");
                int intensity = periodObj.getInt("intensity");
                JSONArray exerArray = periodObj.optJSONArray("exercises");
                // A period without an exercises array has no exercises.
                int[] exIDs = new int[exerArray == null ? 0 : exerArray.length()];
                for (int k = 0; k < exIDs.length; k++) {
                    exIDs[k] = exerArray.getInt(k);
                }
                // Period is an inner class, so each period is bound to the level object it is
                // created from.
                Disease.Level.Period period = levelItem.new Period(duration, repeating, intensity, weekFrom, exIDs);
                periods.add(period);
            }
            // Orders periods by Period's own compareTo before they are attached to the level.
            Collections.sort(periods);
            levelItem.setPeriods(periods);

            // prohibited movements
            JSONArray proExerArray = diseaseObj.optJSONArray("prohibited_exercises");
            if(proExerArray != null) {
                int[] proExerIDs = new int[proExerArray.length()];
                for (int k = 0; k < proExerIDs.length; k++) {
                    proExerIDs[k] = proExerArray.getInt(k);
                }
                levelItem.setProhibitedMovementsId(proExerIDs);
            }
            levels.add(levelItem);
            // Sorting after every add keeps each list ordered at each step, whatever the order of
            // entries in the JSON.
            Collections.sort(levels);
        }
        Disease.setDiseasesMap(diseaseMap);

        return diseaseMap;
    }

    public static ArrayList<Exercise> parseJsonStringToExercises(JSONObject json) throws JSONException {
        // Expects {"exercises":[...]}; id, title and categories are required.
        JSONArray exArray  = json.getJSONArray("exercises");
        ArrayList<Exercise> exercisesList = new ArrayList<>(exArray.length());
        for(int i = 0; i < exArray.length(); i++){
            JSONObject jsonObject = exArray.getJSONObject(i);

            int id = jsonObject.getInt("id");
            // A missing priority becomes 50.
            int priority = jsonObject.optInt("priority", 50);
            String title = jsonObject.getString("title");
            String description = jsonObject.optString("description");
            String resource = jsonObject.optString("resource");
            // Tips stays null when missing, unlike description and resource, which become empty
            // strings.
            String tips = jsonObject.optString("tips", null);

            JSONArray array = jsonObject.getJSONArray("categories");
            String categories[] = new String[array.length()];
            for (int j = 0; j < categories.length; j++) {
                categories[j] = array.getString(j);
            }

            Exercise exercise= new Exercise(id, priority, title, description, categories, resource, tips);
            exercisesList.add(exercise);
        }
        Exercise.setExerciseList(exercisesList);

        return exercisesList;
    }

    /**
     * Reads the user from the "data" object. With a null diseaseMap only the existing instance's
     * fields are modified and its return value passed back. With a map and isAnUpdate the existing
     * instance is modified and given a new disease map, and null is returned. Otherwise a new
     * instance is created with the disease map and walking tests.
     */
    public static User parseJsonStringToUser(JSONObject object, Map<Disease.Type, List<Disease.Level>> diseaseMap, boolean isAnUpdate) throws JSONException, ParseException {
        Logg.m("JSON user: " + object.toString());
        JSONObject json = object.getJSONObject("data");
        int id = json.getInt("id");
        String email = json.getString("email");
        String pass = json.getString("password");
        String name = json.getString("name");
        int birth = json.getInt("birth_year");
        int postcode = json.getInt("postcode");
        boolean isMale = json.getBoolean("is_male");
        // Casting to Number accepts both integer and decimal JSON values; a JSON string here would
        // throw ClassCastException.
        float weight = ((Number) json.get("weight")).floatValue();
        float height = ((Number) json.get("height")).floatValue();
        String lastRunningTest = json.optString("last_running_test", null);
        // Stays 0 when last_running_test is absent; otherwise it holds milliseconds, unlike the
        // test dates below, which are seconds.
        long lastDate = 0;
        if (lastRunningTest != null)
            lastDate = dateFormater.parse(lastRunningTest).getTime(); // milliseconds

        // Stays null when running_tests is absent, which differs from an empty list when the array
        // is present but empty.
        List<WalkingTestItem> walkingTests = null;
        JSONArray array = json.optJSONArray("running_tests");
        if(array != null) {
            walkingTests = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject wtiObject = array.getJSONObject(i);
                // Integer division drops the milliseconds, for example 90,500 ms becomes 90 s.
                long date = dateFormater.parse(wtiObject.getString("date")).getTime() / 1000; // seconds
                int distance = wtiObject.getInt("distance");
                int duration = wtiObject.getInt("time");
                int pulseMax = wtiObject.getInt("pulse_max");
                float fi = ((Number) wtiObject.get("fi")).floatValue();
                float vo2max = ((Number) wtiObject.get("vo2max")).floatValue();
                float bmi = ((Number) wtiObject.get("bmi")).floatValue();
                walkingTests.add(new WalkingTestItem(date, fi, distance, duration, pulseMax, bmi, vo2max));
            }
            // Orders the tests by WalkingTestItem's own compareTo.
            Collections.sort(walkingTests);
        }

        int fitState = json.getInt("fit_state");

        User user = null;
        if(diseaseMap != null) {

            // Only the create branch below receives walkingTests.
            if (isAnUpdate) {
                // updates the existing instance; the returned user stays null
                User instance = User.getInstance();
                instance.modifyInstance(id, email, pass, name, birth, postcode, isMale, weight, height, fitState, lastDate);
                instance.setDiseaseMap(parseJsonArrayToUserDisease(object, diseaseMap));
            } else {
                user = User.createInstance(id, email, pass, name, birth, postcode, isMale,
                    weight, height, fitState, lastDate,
                    parseJsonArrayToUserDisease(object, diseaseMap),
                    walkingTests);
            }
        } else {
            user = User.getInstance().modifyInstance(id, email, pass, name, birth, postcode, isMale, weight, height, fitState, lastDate);
        }

        return user;
    }

    /**
     * Takes the whole response and reads "data" itself. A missing diseases array yields an empty
     * map.
     */
    public static HashMap parseJsonArrayToUserDisease(JSONObject data, Map<Disease.Type, List<Disease.Level>> diseaseMap) throws JSONException, ParseException {
        JSONObject json = data.getJSONObject("data");
        JSONArray diseaseJsonArray = json.optJSONArray("diseases");

        HashMap<Disease.Type, Disease.UserLevel> userDiseaseMap
                = new HashMap<>(diseaseJsonArray != null ? diseaseJsonArray.length() : 0);
        if(diseaseJsonArray != null) {
            for (int i = 0; i < diseaseJsonArray.length(); i++) {
                JSONObject diseaseObj = diseaseJsonArray.getJSONObject(i);
                Disease.Type diseaseType = Disease.Type.valueOf(diseaseObj.getString("type"));
                // Every type listed for the user must be a key in diseaseMap, because the loop
                // below iterates this list.
                List<Disease.Level> levels = diseaseMap.get(diseaseType);
                Disease.UserLevel userLevel = null;
                int level = diseaseObj.getInt("level");
                // Started date is stored in seconds, the same unit as the walking test dates.
                long date = JsonParser.dateFormater.parse(diseaseObj.getString("started_date")).getTime() / 1000; // seconds

                for (Disease.Level levelItem : levels) {
                    // find the matching disease level
                    if (levelItem.getLevel() == level) {
                        userLevel = new Disease.UserLevel(levelItem, date);
                        break;
                    }
                }

                // When no level number matches, the type is still stored, mapped to null.
                userDiseaseMap.put(diseaseType, userLevel);
            }
        }

        return userDiseaseMap;
    }

}
