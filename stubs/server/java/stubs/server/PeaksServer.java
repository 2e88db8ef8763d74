// Stands in for the app's own server (mountainsite.example, summitride.example, static.example),
// which is not reachable here: a small working server on 127.0.0.1 that the app reaches through
// the standard http.proxyHost / http.proxyPort properties, for the tests and the start command.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes by path only, so every host the app names reaches the same handlers. Errors the app
 * shows or branches on are plain-text bodies. Requests are handled one at a time on the server's
 * dispatcher thread; the public methods for tests synchronise on the same lock.
 */
public class PeaksServer implements HttpHandler {

    /** What the server stores for one user's climb of one peak. */
    public static class Climb {
        public int id;
        public long start;
        public long finish;
        public long date;
        public boolean stopped;
        public int status;
        public String photo = "";
        public String updated_at;

        Climb copy() {
            Climb c = new Climb();
            c.id = id;
            c.start = start;
            c.finish = finish;
            c.date = date;
            c.stopped = stopped;
            c.status = status;
            c.photo = photo;
            c.updated_at = updated_at;
            return c;
        }
    }

    static class User {
        int id;
        String email;
        String password;
        String full_name;
        String country_id;
        String bike_type;
        String photo = "";
        String code;
        String token;
        String from_date;
        String to_date;
        int pay;
        long date;
        Map<Integer, Climb> climbs = new HashMap<Integer, Climb>();
    }

    static class Upload {
        String fileName;
        byte[] data;
    }

    private static PeaksServer shared;

    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private File dataDir;
    private File uploadDir;
    private JsonObject season;
    private JsonArray countries;
    private JsonArray peaks;
    private final Map<String, User> usersByEmail = new HashMap<String, User>();
    private final Map<String, User> usersByToken = new HashMap<String, User>();
    private final Set<String> codes = new HashSet<String>();
    private final Set<String> failedPaths = new HashSet<String>();
    private final List<String> selfieWall = new ArrayList<String>();
    private int lastId;

    /**
     * Starts the one server of this class loader (or returns the running one, which answers every
     * path again) and points the standard proxy properties at it.
     */
    public static synchronized PeaksServer startShared() {
        if (shared == null) {
            try {
                PeaksServer server = new PeaksServer();
                server.start();
                shared = server;
            } catch (IOException e) {
                throw new IllegalStateException("PeaksServer could not start", e);
            }
        }
        shared.healAll();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(shared.port()));
        return shared;
    }

    public static void main(String[] args) {
        PeaksServer server = startShared();
        System.out.println("PeaksServer listening on 127.0.0.1:" + server.port()
                + " - use it as the HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port() + ")");
    }

    private void start() throws IOException {
        File dataFile = new File(System.getProperty("peaks.data", "stubs/server/data/peaks.json"));
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8);
        JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
        reader.close();
        season = data.getAsJsonObject("season");
        countries = data.getAsJsonArray("countries");
        peaks = data.getAsJsonArray("peaks");
        uploadDir = Files.createTempDirectory("peaks-uploads").toFile();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized void addActivationCode(String code) {
        codes.add(code);
    }

    /** Changes the season and every peak's from/to dates. */
    public synchronized void setSeason(String from, String to) {
        season.addProperty("from_date", from);
        season.addProperty("to_date", to);
        for (JsonElement peak : peaks) {
            peak.getAsJsonObject().addProperty("from_date", from);
            peak.getAsJsonObject().addProperty("to_date", to);
        }
    }

    /** From now on this path (an image or an API call) answers 404, until healed. */
    public synchronized void failPath(String path) {
        failedPaths.add(path);
    }

    public synchronized void heal(String path) {
        failedPaths.remove(path);
    }

    private synchronized void healAll() {
        failedPaths.clear();
    }

    /** A copy of what is stored for this user's climb, or null. */
    public synchronized Climb climb(String email, int peakId) {
        User user = usersByEmail.get(email);
        Climb climb = user == null ? null : user.climbs.get(peakId);
        return climb == null ? null : climb.copy();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            Map<String, Upload> files = new HashMap<String, Upload>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(body, type, params, files);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            synchronized (this) {
                route(ex, ex.getRequestURI().getPath(), params, files);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendText(ex, 500, "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p, Map<String, Upload> files) throws IOException {
        if (failedPaths.contains(path)) {
            sendText(ex, 404, "Not found");
            return;
        }
        if (path.startsWith("/images/") || path.startsWith("/flags/")) {
            sendFile(ex, path, new File(dataDir, path.substring(1)));
            return;
        }
        if (path.startsWith("/uploads/")) {
            sendFile(ex, path, new File(uploadDir, path.substring("/uploads/".length())));
            return;
        }
        if (path.equals("/api/register")) {
            register(ex, p, files);
            return;
        }
        if (path.equals("/api/login")) {
            User user = usersByEmail.get(p.get("email"));
            if (user == null || !user.password.equals(p.get("password"))) {
                sendText(ex, 401, "Wrong email or password");
            } else {
                sendJson(ex, 200, userJson(user));
            }
            return;
        }
        if (path.equals("/api/countries")) {
            sendJson(ex, 200, countries);
            return;
        }
        if (path.equals("/api/selfies")) {
            JsonArray wall = new JsonArray();
            for (String photo : selfieWall) {
                JsonObject selfie = new JsonObject();
                selfie.addProperty("photo", photo);
                wall.add(selfie);
            }
            sendJson(ex, 200, wall);
            return;
        }
        if (!path.startsWith("/api/")) {
            sendText(ex, 404, "Not found");
            return;
        }
        User user = usersByToken.get(p.get("auth_key"));
        if (user == null) {
            sendText(ex, 401, "Not authorized");
            return;
        }
        if (path.equals("/api/season")) {
            sendJson(ex, 200, season);
        } else if (path.equals("/api/peaks")) {
            JsonArray result = new JsonArray();
            for (JsonElement e : peaks) {
                JsonObject peak = e.getAsJsonObject().deepCopy();
                JsonArray rows = new JsonArray();
                Climb climb = user.climbs.get(peak.get("id").getAsInt());
                if (climb != null) {
                    rows.add(climbJson(user, peak.get("id").getAsInt(), climb));
                }
                peak.add("user", rows);
                result.add(peak);
            }
            sendJson(ex, 200, result);
        } else if (path.startsWith("/api/peaks/")) {
            climbAction(ex, path.substring("/api/peaks/".length()), user, p, files);
        } else if (path.equals("/api/user/update")) {
            if (p.get("full_name") != null) user.full_name = p.get("full_name");
            if (p.get("country_id") != null) user.country_id = p.get("country_id");
            if (p.get("bike_type") != null) user.bike_type = p.get("bike_type");
            if (files.get("photo") != null) user.photo = store(files.get("photo"), "avatar_" + user.id);
            sendJson(ex, 200, userJson(user));
        } else if (path.equals("/api/pay/activate")) {
            String code = p.get("code");
            if (code == null || !codes.remove(code)) {
                sendText(ex, 400, "Invalid code");
                return;
            }
            user.pay = 1;
            user.code = code;
            user.from_date = season.get("from_date").getAsString();
            user.to_date = season.get("to_date").getAsString();
            sendJson(ex, 200, userJson(user));
        } else {
            sendText(ex, 404, "Not found");
        }
    }

    private void register(HttpExchange ex, Map<String, String> p, Map<String, Upload> files) throws IOException {
        String email = p.get("email");
        String password = p.get("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            sendText(ex, 400, "Email and password are required");
            return;
        }
        if (usersByEmail.containsKey(email)) {
            sendText(ex, 409, "Email already registered");
            return;
        }
        User user = new User();
        user.id = ++lastId;
        user.email = email;
        user.password = password;
        user.full_name = p.get("full_name");
        user.country_id = p.get("country_id");
        user.bike_type = p.get("bike_type");
        user.date = System.currentTimeMillis() / 1000;
        byte[] token = new byte[16];
        random.nextBytes(token);
        user.token = String.format("%032x", new BigInteger(1, token));
        if (files.get("photo") != null) user.photo = store(files.get("photo"), "avatar_" + user.id);
        usersByEmail.put(email, user);
        usersByToken.put(user.token, user);
        sendJson(ex, 200, userJson(user));
    }

    private void climbAction(HttpExchange ex, String action, User user, Map<String, String> p, Map<String, Upload> files) throws IOException {
        int peakId = parseInt(p.get("peak_id"));
        if (!hasPeak(peakId)) {
            sendText(ex, 404, "No such peak");
            return;
        }
        Climb climb = user.climbs.get(peakId);
        long time = parseLong(p.get("time"));
        if (action.equals("start")) {
            // A start while the climb runs, or the same start sent again, is refused.
            if (climb != null && climb.start > 0 && (!climb.stopped || climb.start == time)) {
                sendText(ex, 410, "Climb already started");
                return;
            }
            if (climb == null) climb = newClimb(user, peakId);
            climb.start = time;
            climb.finish = 0;
            climb.stopped = false;
        } else if (action.equals("finish")) {
            if (climb == null || climb.start == 0 || climb.stopped) {
                sendText(ex, 400, "Climb not started");
                return;
            }
            climb.finish = time;
            climb.date = time - climb.start;
            climb.status = 1;
        } else if (action.equals("stop")) {
            if (climb == null) {
                sendText(ex, 400, "Climb not started");
                return;
            }
            climb.stopped = true;
        } else if (action.equals("selfie")) {
            Upload photo = files.get("photo");
            if (photo == null) {
                sendText(ex, 400, "No photo");
                return;
            }
            if (climb == null) climb = newClimb(user, peakId);
            selfieWall.remove(climb.photo);
            climb.photo = store(photo, "selfie_" + user.id + "_" + peakId);
            selfieWall.add(0, climb.photo);
        } else {
            sendText(ex, 404, "Not found");
            return;
        }
        climb.updated_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        sendJson(ex, 200, climbJson(user, peakId, climb));
    }

    private Climb newClimb(User user, int peakId) {
        Climb climb = new Climb();
        climb.id = ++lastId;
        user.climbs.put(peakId, climb);
        return climb;
    }

    private boolean hasPeak(int peakId) {
        for (JsonElement peak : peaks) {
            if (peak.getAsJsonObject().get("id").getAsInt() == peakId) return true;
        }
        return false;
    }

    private JsonObject climbJson(User user, int peakId, Climb climb) {
        JsonObject row = new JsonObject();
        row.addProperty("id", climb.id);
        row.addProperty("user_id", user.id);
        row.addProperty("peak_id", peakId);
        row.addProperty("status", climb.status);
        row.addProperty("photo", climb.photo);
        row.addProperty("date", climb.date);
        row.addProperty("updated_at", climb.updated_at);
        return row;
    }

    private JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("full_name", user.full_name);
        json.addProperty("email", user.email);
        json.addProperty("photo", user.photo);
        json.addProperty("country_id", user.country_id);
        json.addProperty("bike_type", user.bike_type);
        json.addProperty("pay", user.pay);
        json.addProperty("code", user.code);
        json.addProperty("auth_key", user.token);
        json.addProperty("date", user.date);
        json.addProperty("from_date", user.from_date);
        json.addProperty("to_date", user.to_date);
        return json;
    }

    /** Keeps an uploaded file and answers the path it is served under. */
    private String store(Upload upload, String prefix) throws IOException {
        String ext = upload.fileName.contains(".") ? upload.fileName.substring(upload.fileName.lastIndexOf('.')) : ".jpg";
        String name = prefix + "_" + (++lastId) + ext.toLowerCase(Locale.ROOT);
        Files.write(new File(uploadDir, name).toPath(), upload.data);
        return "/uploads/" + name;
    }

    private void sendFile(HttpExchange ex, String path, File file) throws IOException {
        if (path.contains("..") || !file.isFile()) {
            sendText(ex, 404, "Not found");
            return;
        }
        String type = path.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private void sendText(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** Each part: headers, a blank line, the content, then CRLF and the next boundary line. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, Upload> files) {
        String boundary = contentType.substring(contentType.toLowerCase(Locale.ROOT).indexOf("boundary=") + 9);
        if (boundary.contains(";")) boundary = boundary.substring(0, boundary.indexOf(';'));
        boundary = boundary.trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // Searching for CRLF + boundary finds the first boundary too once a CRLF is put in front.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            if (partStart + 1 >= data.length || (data[partStart] == '-' && data[partStart + 1] == '-')) break;
            int headersEnd = indexOf(data, blankLine, partStart);
            int next = indexOf(data, delimiter, partStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) break;
            String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + blankLine.length, next);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILE_NAME.matcher(headers);
            if (name.find()) {
                if (fileName.find()) {
                    Upload upload = new Upload();
                    upload.fileName = fileName.group(1);
                    upload.data = content;
                    files.put(name.group(1), upload);
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = from; i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
