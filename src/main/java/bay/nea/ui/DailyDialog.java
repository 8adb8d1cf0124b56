/*
 * When the device is online, posts the current user's id to the daily endpoint. On a response
 * without an error, it stores the start of today as the online login day and shows the returned
 * message in a dialog whose close button runs the given listener. Errors are only logged or
 * printed, and offline nothing happens.
 */
package bay.nea.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.User;
import bay.nea.data.json.JsonResponseObject;
import bay.nea.misc.Communication;
import bay.nea.misc.Utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyDialog {

    public static void showDailyMessage(final Context context, final DialogInterface.OnClickListener onClickListener) {
        // When offline, no request is sent, so no dialog appears and the listener is never called.
        if (Utils.isOnline(context)) {
            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("id",User.getInstance().getId());
                Communication.getInstance().addRequest(Request.Method.POST,Communication.URL_DAILY, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JsonResponseObject jr=new JsonResponseObject(response);
                            Logg.m("response daily "+response.toString());
                            if (!jr.hasError()){
                                String msg=jr.getData().getString("message");
                                long currdate=System.currentTimeMillis();
                                // Drops the remainder of a whole DAY_MS from the epoch; with a
                                // 1000 ms unit, 2500 would become 2000.
                                currdate=currdate-currdate%Utils.DAY_MS; //get start of the day
                                HealthApplication.AppPrefs.getInstance().setOnlineLogin(currdate);

                                AlertDialog.Builder dailyBuilder=new AlertDialog.Builder(context);
                                // This runs later in the response callback, so the passed context
                                // must still be able to show a window when the reply arrives.
                                AlertDialog dailyDialog=dailyBuilder.setMessage(msg).setTitle("Napi tipp").setIcon(R.drawable.ic_action_info_outline).setPositiveButton("Bezárás",onClickListener).show();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logg.m("error daily "+error.toString());
                    }
                });
            } catch (JSONException e) {}
        }
    }
}
