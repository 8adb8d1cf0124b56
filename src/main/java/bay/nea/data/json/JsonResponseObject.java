/*
 * Wraps a server response whose top-level object has an optional "data" object and a required
 * "error" object. Each constructor throws a JSONException when "error" is absent, while a missing
 * "data" leaves getData returning null. The error object is read for a numeric "code" and a
 * "text".
 */
package bay.nea.data.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseObject {
    JSONObject data;
    JSONObject error;

    // from the raw response bytes
    public JsonResponseObject(byte[] r) throws JSONException {
        // The bytes are decoded with the platform's default charset.
        JSONObject jo = new JSONObject(new String(r));

        data = jo.optJSONObject("data");
        error = jo.getJSONObject("error");
    }

    // from an already parsed response
    public JsonResponseObject(JSONObject r) throws JSONException {
        data = r.optJSONObject("data");
        error = r.getJSONObject("error");

    }

    public JSONObject getData() {
        return data;
    }

    /**
     * A code of 0 means success; a missing or non-numeric code is printed and also gives false.
     */
    public boolean hasError() {
        boolean result = false;
        try {
            if (error.getInt("code") != 0) {
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            return result;
        }
    }

    public String getErrorText() {
        String text = null;
        try {
            text = error.getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text;
    }

}
