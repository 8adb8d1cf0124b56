/*
 * Keeps app-wide state for a health app. On start it rebuilds the user, survey, disease and
 * exercise data from private files, and it starts the background service only if all four come
 * back. Login runs in two network steps: reloadData posts the credentials, and on success
 * loginUser either parses the user at once from catalogs already in memory or posts to the data
 * URL and keeps the user response in tempUserResponse until onResponse has parsed diseases,
 * exercises and surveys. Static fields hold the instance, the context, the image loader and the
 * controller to notify, so onCreate must run before any static helper is used. Logout tears down
 * the singletons, clears the preferences and deletes the saved files.
 */
package bay.nea;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Toast;

import bay.nea.data.AlarmSchedule;
import bay.nea.data.Disease;
import bay.nea.data.Exercise;
import bay.nea.data.Survey;
import bay.nea.data.User;
import bay.nea.data.json.JsonResponseObject;
import bay.nea.interfaces.HealthController;
import bay.nea.interfaces.PersistObject;
import bay.nea.misc.Communication;
import bay.nea.misc.Timer;
import bay.nea.parser.JsonParser;
import bay.nea.service.BackgroundService;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kezdő Application class, amelyből az applikáció elindul.
 * Kezeli a hitelesítést, a szolgáltatás indítását és az egyéb alkalmazás szintű adatokat.
 */
public class HealthApplication extends Application implements ImageLoadingListener, Response.Listener<JSONObject> {

    /**
     * Set in onCreate and read by static helpers such as logoutUser and AppPrefs.getInstance, so
     * those helpers hit a null reference if called before onCreate.
     */
    private static HealthApplication application; //a statikus példány
    private static Context mContext;
    private static BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Built lazily by getImageLoader and set back to null by destroyImageLoader, so the next
     * getImageLoader call configures a fresh loader.
     */
    private static ImageLoader imageLoader;
    /**
     * Controller told about the login outcome. reloadData sets it, loginUser sets it only when
     * given a non-null controller, onResponse reads it, and startMainActivity reads it and then
     * clears it.
     */
    private static HealthController requestedActivity = null;

    /**
     * User part of the login response, held between loginUser and onResponse. The user can only be
     * parsed after the disease map is loaded, because parseJsonStringToUser takes that map as an
     * argument.
     */
    public static JSONObject tempUserResponse = null;
    /**
     * When true, loginUser always fetches the catalogs again, even if they are already in memory;
     * onResponse sets it back to false after a successful parse.
     */
    private static boolean updateRequestData = false;

    private User user; //bejelentkezett felhasználó
    private Communication communication;


    /**
     * Rebuilds the Communication on demand because logoutUser sets this field to null; reloadData
     * sends its request through this getter.
     */
    public Communication getCommunication() {
        if (communication == null)
            communication = new Communication(this);
        return communication;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The static fields are assigned first because tryRestoreStaticData and every file helper
        // open files through mContext.
        application = this;
        mContext = this;

        communication = new Communication(this);
        Logg.log("APPLICATION CREATED");
        // Shared decode options, set to a 32-bit mutable bitmap configuration.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;

        //ha megtalálhatóak elmentett adatok, akkor elindítjuk a háttérszolgáltatást
        if (tryRestoreStaticData()) {
            //háttérszolgáltatás indul
            startService(new Intent(mContext, BackgroundService.class));
        }
    }

    /**
     * The first call configures the library's singleton loader with disk and memory caching and a
     * loading drawable; later calls return the same instance until destroyImageLoader runs.
     */
    public static ImageLoader getImageLoader() {
        //betöltési paraméterek beállítása az alap ImageLoader-nek (ezt az Exercise-ban fogjuk használni, aszinkron kép betöltésre
        if (imageLoader == null) {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .showImageOnLoading(R.drawable.loading_animation)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(application)
                    .defaultDisplayImageOptions(defaultOptions)
                    .build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        }
        return imageLoader;
    }


    /**
     * Frees cached bitmaps, shuts the loader down and drops the reference; calling it when no
     * loader exists does nothing.
     */
    public static void destroyImageLoader(){
        if(imageLoader!=null){
            imageLoader.clearMemoryCache();
            imageLoader.destroy();
            imageLoader = null;
        }
    }

    public static HealthApplication getApplication() {
        return application;
    }

    public static Context getContext() {
        return mContext;
    }


    public User getCurrentUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }


    /**
     * törli a mentett usert a sharedprefsből, leállítja a servicet
     */
    public static void logoutUser() {
        // The Timer and Communication singletons are destroyed and the field is nulled, so
        // getCommunication creates a new Communication on the next login.
        Timer.getInstance().destroy();
        application.communication = null;
        Communication.getInstance().destroy();

        application.stopService(new Intent(mContext, BackgroundService.class));

        User.destroyInstance();
        // removeUser deletes the stored email, password and online time, then destroy drops the
        // AppPrefs singleton so the next getInstance builds a new one.
        AppPrefs.getInstance().removeUser();
        AppPrefs.getInstance().destroy();

        // The static catalogs are nulled, so isObjectsFine reports false until data is loaded
        // again.
        Exercise.setExerciseList(null);
        Survey.setSurveyList(null);
        Disease.setDiseasesMap(null);

        // These names match the ones used when saving: simple class names for the serialized
        // objects and the fully qualified name for the AlarmSchedule JSON file.
        deletePersistentObjects(User.class.getSimpleName(), Exercise.class.getSimpleName(), Survey.class.getSimpleName(), Disease.class.getSimpleName(), AlarmSchedule.class.getName());
    }


    /**
     * minden szükséges adat behívása a lokális storageból
     *
     * @return ha minden adat betöltött sikeresen, akkor true, egyébként false.
     */
    public static boolean tryRestoreStaticData() {
        // Returns true at once when all four objects are already in memory; otherwise it loads
        // them from files and checks again.
        boolean success = true;

        if (!isObjectsFine()) {
            try {
                loadPersistentData();
                // loadPersistentData can leave the user null, because loadObject returns null for
                // a missing file, so only this second check decides success.
                if (!isObjectsFine())
                    success = false;
            } catch (ClassNotFoundException e) {
                success = false;
            } catch (IOException e) {
                // A missing catalog file raises FileNotFoundException, which is an IOException, so
                // it ends here as a failure.
                success = false;
                e.printStackTrace();
            }
        }
        else
            Logg.log("sch size: " + User.getInstance().getAlarmSchedule().getScheduleSet().size());
        return success;
    }

    private static boolean isObjectsFine() {
        // All four objects must be non-null. Empty lists or maps still count as present.
        return User.getInstance() != null && Survey.getSurveyList() != null && Disease.getDiseasesMap() != null && Exercise.getExerciseList() != null;
    }

    /**
     * Starts an asynchronous download for each exercise whose image resource is non-empty and not
     * in the memory cache; the bitmaps go to the listener, and the method itself returns null in
     * every case. It uses the field directly, so getImageLoader must have run first.
     */
    public static Bitmap loadImage(ImageLoadingListener listener) {
        imageLoader.getDiskCache().getDirectory().getAbsolutePath();

        List<Exercise> exercises = Exercise.getExerciseList();

        for (Exercise exercise : exercises) {
            String resource = exercise.getImageResource();
            if (resource == null || resource.equals(""))
                continue;

            Bitmap exerciseBitmap = imageLoader.getMemoryCache().get(resource);
            if (exerciseBitmap != null) {
                Logg.log("Bitmap is in cache");
                continue;
            }

            if (exerciseBitmap == null) {
                Logg.log("Bitmap not in storage");
                Logg.log("Bitmap download start");
                imageLoader.loadImage(resource, listener);
            }
        }

        return null;
    }


    /**
     * az összes betöltött adat mentése a fájlrendszerbe
     */
    public static void savePersistentData() {
        // The saves run in order. An IOException from any of them skips the ones after it, and
        // files already on disk keep their earlier contents.
        try {
            saveObject(User.class.getSimpleName(), User.getInstance());
            saveObject(Survey.class.getSimpleName(), Survey.getSurveyList());
            saveObject(Disease.class.getSimpleName(), Disease.getDiseasesMap());
            saveObject(Exercise.class.getSimpleName(), Exercise.getExerciseList());
            Logg.log("classname: " +
                    AlarmSchedule.class.getName());
            try {
                // The alarm schedule is stored as JSON text, not as a serialized object. Its file
                // is named with the fully qualified class name so that loadJSONObj can rebuild it
                // by reflection.
                saveJSONObject(AlarmSchedule.class.getName(), User.getInstance().getAlarmSchedule().toJsonObject());
            } catch (JSONException e) {
                e.printStackTrace();
                Logg.log(e.getLocalizedMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logg.log(e.getLocalizedMessage());
        }
    }

    public static void loadPersistentData() throws IOException, ClassNotFoundException {
        // The user goes through loadObject, which returns null for a missing file. The three
        // catalog loaders instead throw FileNotFoundException, which propagates to the caller.
        User.setInstance((loadObject(User.class.getSimpleName(), User.class)));
        Survey.setSurveyList(loadSurvey(Survey.class.getSimpleName()));
        Disease.setDiseasesMap(loadDiseases(Disease.class.getSimpleName()));
        Exercise.setExerciseList(loadExercises(Exercise.class.getSimpleName()));
        // Any failure while rebuilding the schedule is only printed, including a null user. In
        // that case setAlarmSchedule is not called, so the user keeps whatever schedule came out
        // of its own deserialization.
        try {
            User.getInstance().setAlarmSchedule((AlarmSchedule) loadJSONObj(AlarmSchedule.class.getName()));
            Logg.log("alarmsch loaded successfully " + (User.getInstance().getAlarmSchedule() == null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Context.deleteFile returns false for a file that does not exist; the result is ignored, so
     * names with no file are harmless.
     */
    private static void deletePersistentObjects(String... classNames) {
        for (String obj : classNames) {
            mContext.deleteFile(obj);
        }
    }

    /**
     * széria írása fájlrendszerbe
     *
     * @param fileName
     * @param obj      menteni kívánt objektum
     * @throws IOException
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void saveObject(String fileName, Object obj) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name. An object that is not serializable
        // makes writeObject throw NotSerializableException, which is an IOException.
        FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
        ObjectOutputStream os = new ObjectOutputStream(fos);
        os.writeObject(obj);
        os.close();
        fos.close();
    }

    /**
     * A missing file or a stored object of another type gives null instead of an exception. Other
     * I/O errors and unknown classes still propagate to the caller.
     */
    private static <T extends PersistObject> T loadObject(String fileName, Class<T> tClass) throws IOException, ClassNotFoundException {
        T obj = null;
        try {
            FileInputStream fis = mContext.openFileInput(fileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            try {
                // Class.cast throws ClassCastException when the deserialized object is not a T;
                // that exception is caught below and the method returns null.
                obj = tClass.cast(is.readObject());
            } finally {
                is.close();
                fis.close();
            }
        } catch (FileNotFoundException e) {
            Logg.log("File not found when loadObject: " + fileName);
        } catch (ClassCastException e) {
            Logg.log("File version not match when loadObject: " + fileName);
        }
        return obj;
    }


    /**
     * Only the JSON text is written, as a serialized String, and the file name is the key that
     * loadJSONObj later reads.
     */
    private static void saveJSONObject(String classNameWithPackage, JSONObject obj) throws IOException {
        Logg.log("saveJSONObject sch: " + obj.toString());
        FileOutputStream fos = mContext.openFileOutput(classNameWithPackage, Context.MODE_PRIVATE);
        ObjectOutputStream os = new ObjectOutputStream(fos);
        os.writeObject(obj.toString());
        Logg.log("saving sch: " + obj.toString());
        os.close();
        fos.close();
    }

    /**
     * Reads the saved text, parses it, and uses the file name as a class name: for
     * AlarmSchedule.class.getName(), which is bay.nea.data.AlarmSchedule, it calls that class's
     * public constructor taking a JSONObject. A missing file, a missing constructor or malformed
     * JSON all surface as exceptions.
     */
    private static Object loadJSONObj(String classNameWithPackage) throws IOException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, JSONException {
        FileInputStream fis = mContext.openFileInput(classNameWithPackage);
        ObjectInputStream is = new ObjectInputStream(fis);
        try {
            JSONObject jo = new JSONObject((String) is.readObject());
            Logg.log("1 sch: " + jo.toString());
            Class<?> act = Class.forName(classNameWithPackage);
            Constructor<?> ctor = act.getConstructor(JSONObject.class);
            Object object = ctor.newInstance(jo);
            Logg.log("loading sch: " + jo.toString());
            return object;
        } finally {
            is.close();
            fis.close();
        }
    }


    /**
     * The cast is unchecked, so a map holding other types is not detected here but only later,
     * when its entries are used.
     */
    private static Map<Integer, String> loadCategories(String fileName) throws IOException, ClassNotFoundException {
        FileInputStream fis = mContext.openFileInput(fileName);
        ObjectInputStream is = new ObjectInputStream(fis);
        @SuppressWarnings("unchecked")
        Map<Integer, String> obj = (Map<Integer, String>) is.readObject();
        is.close();
        fis.close();
        return obj;
    }

    /**
     * A missing file throws FileNotFoundException, unlike loadObject. The unchecked cast only
     * checks that the stored object is a List.
     */
    private static List<Survey> loadSurvey(String fileName) throws IOException, ClassNotFoundException {
        FileInputStream fis = mContext.openFileInput(fileName);
        ObjectInputStream is = new ObjectInputStream(fis);
        @SuppressWarnings("unchecked")
        List<Survey> obj = (List<Survey>) is.readObject();
        is.close();
        fis.close();
        return obj;
    }

    /**
     * Same pattern as loadSurvey. The enum keys and level lists are restored exactly as they were
     * serialized.
     */
    private static Map<Disease.Type, List<Disease.Level>> loadDiseases(String fileName) throws IOException, ClassNotFoundException {
        FileInputStream fis = mContext.openFileInput(fileName);
        ObjectInputStream is = new ObjectInputStream(fis);
        @SuppressWarnings("unchecked")
        Map<Disease.Type, List<Disease.Level>> obj = (Map<Disease.Type, List<Disease.Level>>) is.readObject();
        is.close();
        fis.close();
        return obj;
    }

    /**
     * Same pattern as loadSurvey, and the restored list becomes the one loadImage walks.
     */
    private static List<Exercise> loadExercises(String fileName) throws IOException, ClassNotFoundException {
        FileInputStream fis = mContext.openFileInput(fileName);
        ObjectInputStream is = new ObjectInputStream(fis);
        @SuppressWarnings("unchecked")
        List<Exercise> obj = (List<Exercise>) is.readObject();
        is.close();
        fis.close();
        return obj;
    }


    //override metodusok a képbetöltés eseményeinek kezelésére
    @Override
    public void onLoadingStarted(String imageUri, View view) {
        Logg.log("Bitmap onLoadingStarted");
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Logg.log("Bitmap onLoadingFailed");
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // getByteCount reports the decoded bitmap's size in memory, not the downloaded size.
        Logg.log("Bitmap onLoadingComplete " + (loadedImage.getByteCount()));
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        Logg.log("Bitmap onLoadingCancelled");
    }


    public static boolean isUpdateRequestData() {
        return updateRequestData;
    }

    public static void setUpdateRequestData(boolean updateRequestData) {
        HealthApplication.updateRequestData = updateRequestData;
    }


    /**
     * If no update is requested and all three catalogs are in memory, the user is parsed straight
     * away and success is reported. Otherwise the response is kept and posted to the data URL with
     * the application as listener, so the result arrives in onResponse.
     */
    public static void loginUser(JSONObject responseObject, final HealthController activity) throws JSONException, ParseException {
        if (activity != null)
            requestedActivity = activity;
        Logg.log("loginUser upd:" + updateRequestData +
                " responseObject: " + responseObject);
        if (!updateRequestData && Survey.getSurveyList() != null && Exercise.getExerciseList() != null && Disease.getDiseasesMap() != null) {
            JsonParser.parseJsonStringToUser(
                    responseObject,
                    Disease.getDiseasesMap(), updateRequestData);
            activity.onLoginCompleted(true, null);
        } else {
            // Stored before the request is queued so that onResponse can find it when the reply
            // comes back.
            tempUserResponse = responseObject;
            Communication.getInstance().addRequest(Request.Method.POST, Communication.URL_DATA, responseObject, getApplication(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the failure is shown and reported, and the held response
                    // is dropped so that a later onResponse does not parse it.
                    Toast.makeText(mContext, "Error(0): " + error.getMessage(), Toast.LENGTH_LONG).show();
                    Logg.log("Error on loginUser");
                    activity.onLoginCompleted(false, "Időtúllépés! Próbálkozzon később!");
                    tempUserResponse =
                            null;

                }
            });
        }
    }




    /**
     * Sends an email and password JSON body to the login URL. A reply without an error flag saves
     * the credentials and continues in loginUser. An error flag, or a JSON or parse failure, is
     * reported to the controller only when one was given.
     */
    public void reloadData(final String email, final String passwordSHA1, final HealthController loginActivity) {
        requestedActivity = loginActivity;
        JSONObject loginObject = new JSONObject();
        try {
            loginObject.put("email", email);
            loginObject.put("password", passwordSHA1);
            Logg.log("Login request: " + email);
            final AppPrefs appPrefs = AppPrefs.getInstance();
            getCommunication().addRequest(Request.Method.POST, Communication.URL_LOGIN, loginObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logg.log("Response: " + response);
                    try {
                        JsonResponseObject obj = new JsonResponseObject(response);
                        if (obj.hasError()) {
                            if (loginActivity != null) {
                                loginActivity.onLoginCompleted(false, obj.getErrorText());
                            }
                            Logg.log("Error on reload data: " + obj.getErrorText() + response);

                        } else {
                            // The credentials are stored only after the server has accepted them,
                            // so a rejected login leaves the earlier values in place.
                            appPrefs.setEmail(email);
                            appPrefs.setPassword(passwordSHA1);
                            loginUser(response, loginActivity);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (loginActivity != null) {
                            loginActivity.onLoginCompleted(false, "Hiba a feldolgozáskor!");
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        if (loginActivity != null) {
                            loginActivity.onLoginCompleted(false, "Hiba a feldolgozáskor!");
                        }
                    }
                }
            }, new Response.ErrorListener() {
                //if login failed
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed TLS handshake gets its own message before the general handling
                    // below.
                    if (error.getCause() instanceof SSLHandshakeException) {
                        loginActivity.onLoginCompleted(false, "Tanusítvány hiba!");
                    }
                    String msg = "Hiba történt a kommunikáció során!";


                    // When the server sent a body, its error text replaces the generic message. If
                    // the body cannot be parsed, the generic text is kept, and the finally block
                    // still notifies the controller.
                    if (error != null && error.networkResponse != null) {
                        NetworkResponse response = error.networkResponse;
                            try {
                                JsonResponseObject obj = new JsonResponseObject(response.data);
                                Logg.log("error: " + obj.toString());
                                msg = obj.getErrorText();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            } finally {
                                loginActivity.onLoginCompleted(false, msg);
                                Logg.log("Error on reload data: " + error.toString());
                            }


                    } else if (!(error.getCause() instanceof SSLHandshakeException)) {
                        loginActivity.onLoginCompleted(false, msg);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e1) {
            communication = new Communication(application);
        }


    }

    /**
     * Handles the reply from the data URL. Diseases are parsed before the user because user
     * parsing takes the disease map.
     */
    @Override
    public void onResponse(JSONObject response) {
        try {
            JsonResponseObject jsonResponseObject = new JsonResponseObject(response);
            if (jsonResponseObject.hasError()) {
                if (requestedActivity != null) {
                    requestedActivity.onLoginCompleted(false, jsonResponseObject.getErrorText());
                }
                Logg.log("json response error!: " + response);
            } else {
                JsonParser.parseJsonStringToDiseases(response);
                JsonParser.parseJsonStringToExercises(response);
                JsonParser.parseJsonStringToSurvey(response);

                // With the update flag set, the held user response is parsed in update mode.
                // Otherwise it is parsed only when one is waiting, and then it is cleared.
                if (updateRequestData) {
                    JsonParser.parseJsonStringToUser(tempUserResponse, Disease.getDiseasesMap(), updateRequestData);
                    updateRequestData = false;
                } else {
                    if (tempUserResponse != null)
                        JsonParser.parseJsonStringToUser(
                                tempUserResponse,
                                Disease.getDiseasesMap(), updateRequestData);
                    tempUserResponse = null;
                }
                // Reset on every successful path, so the next loginUser can reuse the catalogs
                // already in memory.
                updateRequestData = false;
                requestedActivity.onLoginCompleted(true, null);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Parse failures are reported only when a controller is registered, so they are
            // dropped when nothing is waiting for login.
            if (requestedActivity != null)
                requestedActivity.onLoginCompleted(false, "Hiba a feldolgozáskor!");
        } catch (ParseException e) {
            e.printStackTrace();
            if (requestedActivity != null)
                requestedActivity.onLoginCompleted(false, "Hiba a feldolgozáskor!");
        }

    }

    /**
     * With a given activity, it starts the main screen from that activity and finishes it.
     * Otherwise it relies on requestedActivity being set, uses its activity in the same way, and
     * clears the reference.
     */
    protected static void startMainActivity(Activity activityToFinish) {
        Intent mainIntent = new Intent(mContext, HealthActivity.class);
        if (activityToFinish != null) {
            activityToFinish.startActivity(mainIntent);
            activityToFinish.finish();
        } else {
            requestedActivity.getActivity().startActivity(mainIntent);
            requestedActivity.getActivity().finish();
            requestedActivity = null;
            if (activityToFinish != null)
                activityToFinish.finish();
        }
    }

    /**
     * Contract for login callers: onLoginCompleted receives a null error text on success, and
     * getActivity supplies the screen to start from and finish.
     */
    public interface OnLoginPerformed {
        public void onLoginCompleted(boolean success, String errorText);

        public Activity getActivity();
    }

    /**
     * Singleton wrapper over the last_user preferences file. It keeps one editor, and each setter
     * commits at once and returns whether the write succeeded.
     */
    public static class AppPrefs {


        private static final String LAST_USER = "last_user";
        private static final String USERNAME = "username";
        private static final String PASSWORD = "password";
        private static final String ONLINE_TIME = "online_time";
        private final SharedPreferences sharedPreferences;
        private final SharedPreferences.Editor editor;
        private static AppPrefs instance = null;

        private long lastWalkingTest;

        public static AppPrefs getInstance() {
            if (instance == null)
                instance = new AppPrefs(HealthApplication.application);
            return instance;
        }


        public AppPrefs(Context context) {
            sharedPreferences = context.getSharedPreferences(LAST_USER, Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
        }

        public String getEmail() {
            Logg.log("appprefs getEmail");
            // Returns null when no email was stored or after removeUser.
            return sharedPreferences.getString(USERNAME, null);
        }

        public boolean setEmail(String emailAddress) {
            Logg.log("appprefs setEmail");
            return editor.putString(USERNAME, emailAddress).commit();
        }

        public String getPassword() {
            Logg.log("appprefs getPw");
            return sharedPreferences.getString(PASSWORD, null);
        }

        public boolean setPassword(String pw) {
            Logg.log("appprefs setPw");
            return editor.putString(PASSWORD, pw).commit();
        }

        public long getOnlineLogin() {
            // Returns 0 when no login time has been stored.
            return sharedPreferences.getLong(ONLINE_TIME, 0);
        }

        public boolean setOnlineLogin(long time) {
            return editor.putLong(ONLINE_TIME, time).commit();
        }


        public void removeUser() {
            Logg.log("appprefs removed");
            // All three keys are removed in a single commit.
            editor.remove(USERNAME).remove(PASSWORD).remove(ONLINE_TIME).commit();
        }

        /**
         * Only the static reference is dropped; any AppPrefs a caller still holds keeps working on
         * the same preferences file.
         */
        public static void destroy() {
            instance = null;
        }

    }
}
