/*
 * Wraps a Volley request queue that sends JSON requests to the server endpoints below. The
 * constructor builds the queue on an HTTPS stack and registers itself as the shared instance, so
 * it must run before getInstance, which otherwise throws NullPointerException. Each request gets a
 * CRC header computed from its body and its own growing retry timeout. stop halts the queue and
 * cancels pending requests, and destroy also clears the shared instance.
 */
package bay.nea.misc;

import android.content.Context;

import bay.nea.Logg;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class Communication {
   private final static String TAG="Communication";
    // the server address is a setting (system property nea.server), this is its default
    private static final String URL = System.getProperty("nea.server", "https://health-api.example/neap/");
    /**
     * Endpoint URLs are built once, when the class loads, by appending a script name to the base
     * address.
     */
    public static final String URL_LOGIN = Communication.URL + "login.php";
    public static final String URL_DATA = URL + "get_all_data.php";
    public static final String URL_REMINDER = URL + "new_password.php";
    public static final String URL_REGISTRATION = URL + "registration.php";
    public static final String URL_SEND_SURVEY = URL + "set_survey_result.php";
    public static final String URL_SEND_DISEASE = URL + "set_user_disease.php";
    public static final String URL_USAGE_LOG = URL + "set_usage_log.php";
    public static final String URL_DAILY = URL + "get_daily_message.php";

    private RequestQueue mRequestQueue;

    private static Communication Instance;

    private HurlStack stack;
    private final int TIMEOUT_MS=3000;
    private final int RETRIES=3;



    public Communication(Context context){
        try  {
            SSLContext ctx = SSLContext.getInstance("TLS");

            X509TrustManager tm = new X509TrustManager() {

                public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };

            // Null key and trust manager arrays make the TLS context use the platform defaults;
            // its socket factory then backs the HurlStack.
            ctx.init(null, null, new SecureRandom());
           stack=new HurlStack(null, ctx.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        mRequestQueue = Volley.newRequestQueue(context,stack);
        Instance = this;
    }

    public static Communication getInstance() throws NullPointerException{
        if(Communication.Instance == null){
            throw new NullPointerException();
        }
        return Communication.Instance;
    }

    /**
     * After destroy, getInstance throws until a new Communication is constructed.
     */
    public void destroy(){
        stop();
        Communication.Instance = null;
    }

    /**
     * Builds a JSON request from the method, URL and body, queues it at once and returns it so the
     * caller can keep or cancel it; the listeners get the response JSON or the Volley error.
     */
    public JsonObjectRequest addRequest(int method, String url, final JSONObject jsonObject, Response.Listener responseListener, Response.ErrorListener errorListener){

        JsonObjectRequest req = new JsonObjectRequest(method,url,jsonObject, responseListener, errorListener){
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Each call builds its own map, so requests sent at once do not share one.
                // CRC is the 40-character SHA-1 hex of the body, so jsonObject must not be null.
                Map<String, String> header = new HashMap<>();
                header.put("CRC", Utils.SHA1(jsonObject.toString()));
                return header;
            }
            // Each request has its own policy. Each retry has timeout * (1 + multiplier), so with
            // multiplier 1 the timeouts double: 3 s, 6 s, 12 s, 24 s, for up to four attempts.
            private final RetryPolicy customTimeoutPolicy = new DefaultRetryPolicy(TIMEOUT_MS, RETRIES, 1);
            @Override
            public RetryPolicy getRetryPolicy() {
                return customTimeoutPolicy;
            }
        };
        // Tagged with the server's base address, so stop cancels every request of this instance.
        req.setTag(Communication.URL);
        // getHeaders is called here only to log the CRC, so the hash is computed again when Volley
        // asks for the headers while sending.
        Logg.m("REQ:"+jsonObject.toString());
        try {
                Logg.m("REQ CRC:"+req.getHeaders().get("CRC"));
            } catch (AuthFailureError authFailureError) {
                authFailureError.printStackTrace();
            }

        mRequestQueue.add(req);
        return req;
    }

    /**
     * stop first halts the queue's dispatch threads, then cancelAll marks every request tagged
     * with URL as cancelled, so Volley delivers nothing to their listeners.
     */
    public void stop(){
        mRequestQueue.stop();
        mRequestQueue.cancelAll(URL);
    }


}
