/*
 * Static helpers shared by the app. They validate e-mail addresses by regular expression, hash
 * text with SHA-1 into lowercase hex, check the network, build the JSON bodies for survey, walking
 * test and disease uploads, and count weeks since a timestamp. The JSON builders read the user id
 * from the User singleton and stamp each entry with the current time in Unix seconds.
 */
package bay.nea.misc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bay.nea.Logg;
import bay.nea.data.Disease;
import bay.nea.data.User;
import bay.nea.data.WalkingData;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * 604,800 seconds; getWeekNumberFromNow divides by it.
     */
    static final  int WEEKINSECONDS=60*60*24*7;
    /**
     * 86,400,000 ms, computed in int arithmetic, where it fits, then widened to long.
     */
    public static final long DAY_MS=1000*60*60*24;

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private static Pattern pattern = Pattern.compile(EMAIL_PATTERN);
    private static Matcher matcher;

    /**
     * Validate an e-mail address with regular expression
     *
     * @param email
     *            e-mail address for validation
     * @return true valid e-mail address, false invalid e-mail address
     */
    public static boolean isValidEmail(String email) {
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, because the do-while runs
     * exactly twice per byte; byte 0xA7 gives a then 7, so the output is twice the input length.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // A negative byte widens with sign bits, and >>> leaves some of them, so & 0x0F keeps
            // only the high nibble: 0xA7 becomes 0xFFFFFFA7, then 0x0FFFFFFA, then 0xA.
            int halfbyte = (b >>> 4) & 0x0F;
            int twoHalfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (twoHalfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Hashes the UTF-8 bytes of text into a 20-byte digest, which becomes 40 hex characters. If
     * either exception is caught, sha1hash stays null and convertToHex throws
     * NullPointerException.
     */
    public static String SHA1(String text) {
        byte[] sha1hash = null;
        try {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA-1");
                byte[] utf8 = text.getBytes("UTF-8");
                md.update(utf8, 0, utf8.length);
                sha1hash = md.digest();
        } catch (NoSuchAlgorithmException e) {
            Logg.m(e.toString());
        } catch (UnsupportedEncodingException e) {
            Logg.m(e.toString());
        }
        return convertToHex(sha1hash);
    }

    /**
     * Returns false when there is no active network, and true while it is connected or still
     * connecting.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Collect survey data and make a valid json object
     * @param type
     * @param value in string
     * @return valid json object
     */
    public static JSONObject getJsonSurvey(Disease.Type type, String value){
        // Produces {id, survey:{type, value, date}}. A JSONException is only logged, so the
        // returned object may be partly filled.
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("id",User.getInstance().getId());
            JSONObject diseaseObj=new JSONObject();
            diseaseObj.put("type",type);
            diseaseObj.put("value",value);
            diseaseObj.put("date",System.currentTimeMillis()/1000);
            jsonObject.put("survey", diseaseObj);
            Logg.m("JSON surv: " + jsonObject.toString());
        } catch (JSONException e) {
            Logg.m("JSON object create error: "+e);
        }

        return jsonObject;
    }

    /**
     * Collect walking test data and make a valid json object
     * @param fIndex
     * @return valid json object
     */
    public static JSONObject getJsonWalkingSurvey(WalkingData data, float fIndex, float vo2maxvalue){

        JSONObject jsonObject=new JSONObject();
        // The user is fetched once and supplies both the id and the BMI. data.getStartLocation()
        // must not be null. The layout matches getJsonSurvey, with the walking test figures and
        // the start coordinates in the survey object.
        User user=User.getInstance();
        try {
            jsonObject.put("id",user.getId());
            JSONObject diseaseObj=new JSONObject();
            diseaseObj.put("type",Disease.Type.WALKING_TEST);
            diseaseObj.put("fi",fIndex);
            diseaseObj.put("vo2max",vo2maxvalue);
            diseaseObj.put("distance",data.getDistance());
            diseaseObj.put("time",data.getDuration());
            diseaseObj.put("max_pulse",data.getStopPulse());
            diseaseObj.put("bmi",user.getBmi());
            diseaseObj.put("lat",data.getStartLocation().getLatitude());
            diseaseObj.put("long",data.getStartLocation().getLongitude());
            diseaseObj.put("height_diff",data.getElevation());
            diseaseObj.put("date",System.currentTimeMillis()/1000);
            jsonObject.put("survey", diseaseObj);
            Logg.m("JSON walking: " + jsonObject.toString());
        } catch (JSONException e) {
            Logg.m("JSON object create error: "+e);
        }

        return jsonObject;
    }

    /**
     * collect disease data and make a valid json object
     * @param type
     * @param level
     * @return return a valid json object
     */
    public static JSONObject getJsonDisease(Disease.Type type, int level){
        // Same pattern, but the inner object goes under disease and holds a numeric level instead
        // of a value string.
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("id",User.getInstance().getId());
            JSONObject diseaseObj=new JSONObject();
            diseaseObj.put("type",type);
            diseaseObj.put("level",level);
            diseaseObj.put("date",System.currentTimeMillis() / 1000);
            jsonObject.put("disease", diseaseObj);
            Logg.m("JSON dis: " + jsonObject.toString());
        } catch (JSONException e) {
            Logg.m("JSON object create error: "+e);
        }

        return jsonObject;
    }



    /**
     * Get weeks from a date until now
     * @param fromDateInLong
     * @return count of weeks
     */
    public static int getWeekNumberFromNow(long fromDateInLong) {
        // fromDateInLong is compared with seconds, so it must be in Unix seconds. The division
        // truncates toward zero, so 13 days ago gives 1 and a date 3 days ahead gives 0.
        int nowInSec =(int)(System.currentTimeMillis()/1000);
        return (int)((nowInSec-fromDateInLong)/WEEKINSECONDS);
    }
}
