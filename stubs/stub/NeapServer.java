/*
 * Runs one loopback HTTP server per JVM: start creates it on the port in the stub.port property
 * (default 18080), and reset loads the demo users and catalogue and clears the results and logs.
 * handle closes each connection while setUnreachable(true) holds. It serves PNG files only from
 * inside data/pictures. Any other request must carry a CRC header equal to the SHA-1 hex of its
 * body before answer dispatches it by endpoint name, under the same instance lock that guards
 * reset and the log getters. A reply with error.code 0 goes out as HTTP 200 and any other code as
 * 400. A body that does not parse as JSON gets code 3.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (the neap/*.php endpoints), which cannot be had here. A small HTTP
 * server on 127.0.0.1 that does the server's work as the app's code reads it: users kept while it
 * runs (demo users from stubs/data/users.json), the catalogue and daily tips from
 * stubs/data/catalogue.json, placeholder pictures from stubs/data/pictures. Every request is a
 * JSON POST whose CRC header must be the SHA-1 hex of its body.
 */
public class NeapServer {
    private static final Path DATA = Paths.get(System.getProperty("stub.data", "stubs/data"));
    private static NeapServer instance;

    private final HttpServer server;
    private final String base;
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final List<JSONObject> surveyResults = new ArrayList<>();
    private final List<JSONObject> usageLog = new ArrayList<>();
    private final List<String> mailLog = new ArrayList<>();
    private JSONObject catalogue;
    private int nextId;
    private volatile boolean unreachable;

    /** Starts the server once for this JVM, on the port of the system property stub.port. */
    public static synchronized NeapServer start() throws IOException, JSONException {
        if (instance == null)
            instance = new NeapServer(Integer.parseInt(System.getProperty("stub.port", "18080")));
        return instance;
    }

    private NeapServer(int port) throws IOException, JSONException {
        base = "http://127.0.0.1:" + port + "/neap/";
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/neap/", this::handle);
        server.start();
        System.out.println("stand-in server at " + base);
    }

    /** Back to the data files: the demo users, no results, no logs. */
    public synchronized void reset() throws IOException, JSONException {
        unreachable = false;
        users.clear();
        surveyResults.clear();
        usageLog.clear();
        mailLog.clear();
        catalogue = new JSONObject(read("catalogue.json"));
        JSONArray demo = new JSONArray(read("users.json"));
        nextId = 1;
        for (int i = 0; i < demo.length(); i++) {
            JSONObject user = demo.getJSONObject(i);
            users.put(user.getInt("id"), user);
            nextId = Math.max(nextId, user.getInt("id") + 1);
        }
    }

    /** While set, every connection is closed with no answer, as a lost network would. */
    public void setUnreachable(boolean unreachable) {
        this.unreachable = unreachable;
    }

    public synchronized List<String> getMailLog() {
        return new ArrayList<>(mailLog);
    }

    public synchronized List<JSONObject> getSurveyResults() {
        return new ArrayList<>(surveyResults);
    }

    public synchronized List<JSONObject> getUsageLog() {
        return new ArrayList<>(usageLog);
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (unreachable) {
            exchange.close();
            return;
        }
        String name = exchange.getRequestURI().getPath().substring("/neap/".length());
        try {
            if (name.startsWith("pictures/")) {
                Path file = DATA.resolve(name).normalize();
                if (!file.startsWith(DATA.resolve("pictures")) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "image/png", Files.readAllBytes(file));
                }
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            JSONObject answer;
            if (!sha1(body).equalsIgnoreCase(String.valueOf(exchange.getRequestHeaders().getFirst("CRC")))) {
                answer = error(2, "Hibás ellenőrzőösszeg!");
            } else {
                synchronized (this) {
                    answer = answer(name, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                }
            }
            // an error answer comes with HTTP 400: the app reads its text from the error response
            int status = answer.getJSONObject("error").getInt("code") == 0 ? 200 : 400;
            send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, "application/json; charset=utf-8", error(3, "Hibás kérés!").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String endpoint, JSONObject request) throws JSONException {
        switch (endpoint) {
            case "login.php":
                return login(request);
            case "get_all_data.php":
                return allData(request);
            case "new_password.php":
                return newPassword(request);
            case "registration.php":
                return registration(request);
            case "set_user_disease.php":
                return setDisease(request);
            case "set_survey_result.php":
                return setSurveyResult(request);
            case "set_usage_log.php":
                return setUsage(request);
            case "get_daily_message.php":
                return dailyMessage(request);
            default:
                return error(404, "Ismeretlen kérés: " + endpoint);
        }
    }

    private JSONObject login(JSONObject request) throws JSONException {
        JSONObject user = byEmail(request.getString("email"));
        if (user == null || !user.getString("password").equalsIgnoreCase(request.getString("password")))
            return error(1, "Hibás e-mail cím vagy jelszó!");
        return ok().put("data", user);
    }

    /** Answers the catalogue to the login or registration answer of a known user. */
    private JSONObject allData(JSONObject request) throws JSONException {
        JSONObject data = request.optJSONObject("data");
        if (data == null || !users.containsKey(data.optInt("id")))
            return error(4, "Ismeretlen felhasználó!");
        JSONObject answer = ok()
                .put("diseases", catalogue.getJSONArray("diseases"))
                .put("surveys", catalogue.getJSONArray("surveys"));
        JSONArray exercises = new JSONArray(catalogue.getJSONArray("exercises").toString());
        for (int i = 0; i < exercises.length(); i++) {
            JSONObject exercise = exercises.getJSONObject(i);
            String resource = exercise.optString("resource");
            if (!resource.isEmpty())
                exercise.put("resource", base + resource);
        }
        return answer.put("exercises", exercises);
    }

    private JSONObject newPassword(JSONObject request) throws JSONException {
        String email = request.getString("email");
        JSONObject user = byEmail(email);
        if (user == null)
            return error(5, "Nincs ilyen e-mail címmel regisztrált felhasználó!");
        String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++)
            password.append(alphabet.charAt(random.nextInt(alphabet.length())));
        user.put("password", sha1(password.toString().getBytes(StandardCharsets.UTF_8)));
        String mail = "To: " + email + " | Új jelszava: " + password;
        mailLog.add(mail);
        System.out.println("stand-in mail: " + mail);
        return ok();
    }

    private JSONObject registration(JSONObject request) throws JSONException {
        int id = request.getInt("id");
        String email = request.getString("email");
        JSONObject owner = byEmail(email);
        JSONObject user;
        if (id == 0) {
            if (owner != null)
                return error(6, "Ezzel az e-mail címmel már regisztráltak!");
            id = nextId++;
            user = new JSONObject().put("id", id);
            users.put(id, user);
        } else {
            user = users.get(id);
            if (user == null)
                return error(4, "Ismeretlen felhasználó!");
            if (owner != null && owner != user)
                return error(6, "Ezzel az e-mail címmel már regisztráltak!");
        }
        for (String key : new String[]{"name", "email", "password", "birth_year", "is_male", "weight", "height", "postcode", "fit_state"})
            user.put(key, request.get(key));
        return ok().put("data", user);
    }

    private JSONObject setDisease(JSONObject request) throws JSONException {
        JSONObject user = users.get(request.getInt("id"));
        if (user == null)
            return error(4, "Ismeretlen felhasználó!");
        JSONObject disease = request.getJSONObject("disease");
        String type = disease.getString("type");
        JSONArray kept = new JSONArray();
        JSONArray diseases = user.optJSONArray("diseases");
        for (int i = 0; diseases != null && i < diseases.length(); i++) {
            if (!diseases.getJSONObject(i).getString("type").equals(type))
                kept.put(diseases.getJSONObject(i));
        }
        int level = disease.getInt("level");
        if (level >= 0) {
            kept.put(new JSONObject().put("type", type).put("level", level)
                    .put("started_date", date(disease.getLong("date"))));
        }
        user.put("diseases", kept);
        return ok();
    }

    private JSONObject setSurveyResult(JSONObject request) throws JSONException {
        JSONObject user = users.get(request.getInt("id"));
        if (user == null)
            return error(4, "Ismeretlen felhasználó!");
        JSONObject survey = request.getJSONObject("survey");
        surveyResults.add(request);
        if ("WALKING_TEST".equals(survey.getString("type"))) {
            String date = date(survey.getLong("date"));
            JSONObject walk = new JSONObject().put("date", date)
                    .put("distance", Math.round(survey.getDouble("distance")))
                    .put("time", survey.getInt("time"))
                    .put("pulse_max", survey.getInt("max_pulse"))
                    .put("fi", survey.getDouble("fi"))
                    .put("vo2max", survey.getDouble("vo2max"))
                    .put("bmi", survey.getDouble("bmi"));
            JSONArray walks = user.optJSONArray("running_tests");
            user.put("running_tests", (walks == null ? new JSONArray() : walks).put(walk));
            user.put("last_running_test", date);
        }
        return ok();
    }

    private JSONObject setUsage(JSONObject request) throws JSONException {
        if (!users.containsKey(request.getInt("id")))
            return error(4, "Ismeretlen felhasználó!");
        usageLog.add(request);
        return ok();
    }

    private JSONObject dailyMessage(JSONObject request) throws JSONException {
        if (!users.containsKey(request.getInt("id")))
            return error(4, "Ismeretlen felhasználó!");
        JSONArray tips = catalogue.getJSONArray("tips");
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        return ok().put("data", new JSONObject().put("message", tips.getString(day % tips.length())));
    }

    private JSONObject byEmail(String email) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("email").equalsIgnoreCase(email))
                return user;
        }
        return null;
    }

    private static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    private static JSONObject ok() throws JSONException {
        return error(0, "");
    }

    private static JSONObject error(int code, String text) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("text", text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
