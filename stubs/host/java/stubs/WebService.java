// A small working replacement for the app's web service (ILSService.svc) on 127.0.0.1:8085: the
// endpoints the app's screens call, answered from stubs/webservice-data.txt. Plain JDK + org.json.
// Every reply is one line of JSON keyed the way the app reads it. Changes (sign-ins, passwords,
// issued parts, lock openings) live in memory until the next start().
package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebService {
    public static final int PORT = 8085;
    public static final String DATA_FILE = "stubs/webservice-data.txt";
    static final String INVALID = "INVALID ACCESS CODE OR NOKE";
    static final double EARTH_RADIUS_MILES = 3958.8;

    /** One lock opening recorded by SaveLockOpeningData. The MAC is in colon form. */
    public static final class Opening {
        public final String user, client, mac, battery, log;
        public final Date time;

        Opening(String user, String client, String mac, String battery, String log, Date time) {
            this.user = user;
            this.client = client;
            this.mac = mac;
            this.battery = battery;
            this.log = log;
            this.time = time;
        }

        @Override
        public String toString() {
            return user + "|" + client + "|" + mac + "|" + battery + "|" + log + "|" + utcFormat().format(time);
        }
    }

    private static final class User {
        String name, password, email, accessCode;
        List<String> macs;
        boolean signedIn;
    }

    private static final class Part {
        String rfid, partNumber, market, shedId, bin, address;
        double latitude, longitude;
    }

    private static final class Issued {
        String user, rfid, shedName, partNumber, issueDate, shedId;
    }

    // NotificationActivity's record for one ticked part: _I|_E|<RFID>_!E|_S|<ShedID>_!S|_!I|
    private static final Pattern RECORD = Pattern.compile("_I\\|_E\\|(.*?)_!E\\|_S\\|(.*?)_!S\\|_!I\\|");
    private static final Pattern RELATIVE_DATE = Pattern.compile("NOW(?:-(\\d+)([MHD]))?");

    private static final Object lock = new Object(); // guards the data below
    private static List<User> users = new ArrayList<User>();
    private static List<Part> parts = new ArrayList<Part>();
    private static Map<String, List<String>> substitutes = new HashMap<String, List<String>>();
    private static List<Issued> issued = new ArrayList<Issued>();
    private static List<Opening> openings = new ArrayList<Opening>();
    private static boolean loaded;

    private static MiniHttp server;

    private WebService() {
    }

    /** (Re)loads the data file, dropping all changes, and listens on 127.0.0.1:8085 if not yet listening. */
    public static synchronized void start() {
        load();
        if (server == null) {
            try {
                server = MiniHttp.start(PORT, WebService::handle);
            } catch (IOException e) {
                throw new UncheckedIOException("WebService cannot listen on 127.0.0.1:" + PORT, e);
            }
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Lock openings recorded since the last start(), oldest first. */
    public static List<Opening> openings() {
        synchronized (lock) {
            return new ArrayList<Opening>(openings);
        }
    }

    /** The access code of a user (case-insensitive name), or null. The app stores its Base64 in ec.txt. */
    public static String accessCode(String userName) {
        synchronized (lock) {
            User u = user(userName);
            return u == null ? null : u.accessCode;
        }
    }

    /** True while the user is signed in (ValidateUser succeeded, no logout or password change since). */
    public static boolean isSignedIn(String userName) {
        synchronized (lock) {
            User u = user(userName);
            return u != null && u.signedIn;
        }
    }

    /** The name of the user whose access code has this Base64 form (the first line of ec.txt), or null. */
    static String userForAccessCode(String base64) {
        synchronized (lock) {
            User u = userByCode(base64);
            return u == null ? null : u.name;
        }
    }

    static void ensureLoaded() {
        synchronized (lock) {
            if (!loaded) load();
        }
    }

    // ---- data file ----

    static void load() {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + Paths.get(DATA_FILE).toAbsolutePath(), e);
        }
        List<User> newUsers = new ArrayList<User>();
        List<Part> newParts = new ArrayList<Part>();
        Map<String, List<String>> newSubstitutes = new HashMap<String, List<String>>();
        List<Issued> newIssued = new ArrayList<Issued>();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            try {
                if (f[0].equals("USER") && f.length == 6) {
                    User u = new User();
                    u.name = f[1];
                    u.password = f[2];
                    u.email = f[3];
                    u.accessCode = f[4];
                    u.macs = new ArrayList<String>();
                    for (String mac : list(f[5])) u.macs.add(mac.toUpperCase(Locale.ROOT));
                    newUsers.add(u);
                } else if (f[0].equals("PART") && f.length == 9) {
                    Part p = new Part();
                    p.rfid = f[1];
                    p.partNumber = f[2];
                    p.market = f[3];
                    p.shedId = f[4];
                    p.bin = f[5];
                    p.address = f[6];
                    p.latitude = Double.parseDouble(f[7]);
                    p.longitude = Double.parseDouble(f[8]);
                    newParts.add(p);
                } else if (f[0].equals("SUB") && f.length == 3) {
                    newSubstitutes.put(f[1].toUpperCase(Locale.ROOT), list(f[2]));
                } else if (f[0].equals("ISSUED") && f.length == 7) {
                    Issued i = new Issued();
                    i.user = f[1];
                    i.rfid = f[2];
                    i.shedName = f[3];
                    i.partNumber = f[4];
                    i.issueDate = f[5];
                    i.shedId = f[6];
                    newIssued.add(i);
                } else {
                    throw new IllegalArgumentException("unknown record or wrong field count");
                }
            } catch (RuntimeException e) {
                throw new IllegalStateException(DATA_FILE + " line " + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        synchronized (lock) {
            users = newUsers;
            parts = newParts;
            substitutes = newSubstitutes;
            issued = newIssued;
            openings = new ArrayList<Opening>();
            loaded = true;
        }
    }

    private static List<String> list(String commaSeparated) {
        List<String> items = new ArrayList<String>();
        for (String s : commaSeparated.split(",")) {
            if (!s.trim().isEmpty()) items.add(s.trim());
        }
        return items;
    }

    // ---- requests ----

    static MiniHttp.Response handle(MiniHttp.Request r) throws JSONException {
        List<String> s = r.segments;
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        if (!s.get(0).equalsIgnoreCase("ILSService.svc")) return notFound(r);
        synchronized (lock) {
            if (s.size() == 1) {
                return get ? new MiniHttp.Response(200, "application/json", new JSONObject()
                        .put("ILSService", "running").put("Users", users.size()).put("Parts", parts.size()).toString())
                        : notFound(r);
            }
            String op = s.get(1).toLowerCase(Locale.ROOT);
            List<String> a = s.subList(2, s.size());
            if (post && op.equals("validateuser") && a.isEmpty()) {
                return json("ValidateUserResult", validateUser(r.body));
            }
            if (post && op.equals("changepassword") && a.size() == 1) {
                return json("ChangePasswordResult", changePassword(a.get(0), r.body));
            }
            if (get && op.equals("validateuserjson") && a.size() == 3
                    && a.get(1).equalsIgnoreCase("Password") && a.get(2).equalsIgnoreCase("LOGOUT")) {
                return json("ValidateUserJsonResult", logout(a.get(0)));
            }
            if (get && op.equals("verifyemail") && a.size() == 1) {
                return json("VerifyEmailResult", verifyEmail(a.get(0)));
            }
            if (get && op.equals("getdatajson") && a.size() == 4 && isNumber(a.get(2)) && isNumber(a.get(3))) {
                return json("GetDataJsonResult", rows(Collections.singletonList(a.get(1)), a.get(0),
                        Double.parseDouble(a.get(2)), Double.parseDouble(a.get(3))));
            }
            if (get && op.equals("getsubstitutionparts") && a.size() == 3 && isNumber(a.get(1)) && isNumber(a.get(2))) {
                List<String> subs = substitutes.get(a.get(0).toUpperCase(Locale.ROOT));
                return json("GetSubstitutionPartsResult", rows(subs == null ? Collections.<String>emptyList() : subs,
                        null, Double.parseDouble(a.get(1)), Double.parseDouble(a.get(2))));
            }
            if (get && op.equals("getnotificationjson") && a.size() == 1) {
                return json("GetNotificationJsonResult", issuedTo(a.get(0)));
            }
            if (get && op.equals("updatenotificationjson") && a.size() == 2) {
                return json("UpdateNotificationJsonResult", unissue(a.get(0), a.get(1)));
            }
            if (get && op.equals("validateaccessidandnokemac") && a.size() == 5) {
                return json("ValidateAccessIDAndNOKEMACResult", lockUser(a) != null ? "SUCCESS" : INVALID);
            }
            if (get && op.equals("savelockopeningdata") && a.size() == 5) {
                return json("SaveLockOpeningDataResult", saveOpening(a));
            }
        }
        return notFound(r);
    }

    /** Body {"UserData":{"userData":"name|password"}} -> the access code, NOTFOUND, LOGGEDIN or ERROR. */
    private static String validateUser(String body) {
        String data;
        try {
            data = new JSONObject(body).getJSONObject("UserData").getString("userData");
        } catch (JSONException e) {
            return "ERROR";
        }
        int bar = data.indexOf('|');
        if (bar < 0) return "ERROR";
        User u = user(data.substring(0, bar).trim());
        if (u == null || !u.password.equals(data.substring(bar + 1))) return "NOTFOUND";
        if (u.signedIn) return "LOGGEDIN";
        u.signedIn = true;
        return u.accessCode;
    }

    private static String logout(String name) {
        User u = user(name);
        if (u == null) return "NOTFOUND";
        u.signedIn = false;
        return "OK";
    }

    /** Body {"ChangePasswordInput":{"changePasswordInput":"old|new"}}. */
    private static String changePassword(String name, String body) {
        User u = user(name);
        if (u == null) return "User not found";
        String data;
        try {
            data = new JSONObject(body).getJSONObject("ChangePasswordInput").getString("changePasswordInput");
        } catch (JSONException e) {
            return "Invalid request";
        }
        int bar = data.indexOf('|');
        if (bar < 0) return "Invalid request";
        if (!u.password.equals(data.substring(0, bar))) return "Old password is incorrect";
        if (data.substring(bar + 1).isEmpty()) return "New password is empty";
        u.password = data.substring(bar + 1);
        u.signedIn = false;
        return "OK";
    }

    private static String verifyEmail(String email) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email.trim())) return "OK";
        }
        return "Email not registered";
    }

    /** Rows of the given part numbers (in one market, or all when market is null), nearest first. */
    private static JSONArray rows(List<String> partNumbers, String market, double lat, double lon) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Part p : parts) {
            if (!containsIgnoreCase(partNumbers, p.partNumber)) continue;
            if (market != null && !p.market.equalsIgnoreCase(market)) continue;
            found.add(new JSONObject()
                    .put("PartNumber", p.partNumber)
                    .put("RFID", p.rfid)
                    .put("ShedID", p.shedId)
                    .put("BinLocation", p.bin)
                    .put("Address", p.address)
                    .put("Latitude", p.latitude)
                    .put("Longitude", p.longitude)
                    .put("Distance", miles(lat, lon, p.latitude, p.longitude)));
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            public int compare(JSONObject x, JSONObject y) {
                return Double.compare(x.optDouble("Distance"), y.optDouble("Distance"));
            }
        });
        return new JSONArray(found);
    }

    /** Great-circle (haversine) distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static JSONArray issuedTo(String name) throws JSONException {
        JSONArray result = new JSONArray();
        for (Issued i : issued) {
            if (!i.user.equalsIgnoreCase(name)) continue;
            result.put(new JSONObject()
                    .put("RFID", i.rfid)
                    .put("ShedName", i.shedName)
                    .put("PartNumber", i.partNumber)
                    .put("IssueDate", issueDate(i.issueDate))
                    .put("ShedID", i.shedId));
        }
        return result;
    }

    /** Removes each part named by a record from the user's issued list. */
    private static String unissue(String name, String records) {
        final User u = user(name);
        if (u == null) return "User not found";
        Matcher m = RECORD.matcher(records);
        int count = 0;
        while (m.find()) {
            count++;
            final String rfid = m.group(1), shedId = m.group(2);
            issued.removeIf(i -> i.user.equalsIgnoreCase(u.name) && i.rfid.equals(rfid) && i.shedId.equals(shedId));
        }
        return count == 0 ? "No parts selected" : "OK";
    }

    /** a = code, client, mac (dashes), battery, log. The user if the code is known and may open that lock. */
    private static User lockUser(List<String> a) {
        User u = userByCode(a.get(0));
        String mac = a.get(2).replace('-', ':').toUpperCase(Locale.ROOT);
        return u != null && u.macs.contains(mac) ? u : null;
    }

    private static String saveOpening(List<String> a) {
        User u = lockUser(a);
        if (u == null) return INVALID;
        openings.add(new Opening(u.name, a.get(1), a.get(2).replace('-', ':').toUpperCase(Locale.ROOT),
                a.get(3), a.get(4), new Date()));
        return "SUCCESS";
    }

    // ---- helpers ----

    private static User user(String name) {
        if (name == null) return null;
        for (User u : users) {
            if (u.name.equalsIgnoreCase(name.trim())) return u;
        }
        return null;
    }

    private static User userByCode(String base64) {
        if (base64 == null) return null;
        for (User u : users) {
            if (base64(u.accessCode.trim()).equals(base64.trim())) return u;
        }
        return null;
    }

    private static String base64(String code) {
        return Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean containsIgnoreCase(List<String> items, String item) {
        for (String s : items) {
            if (s.equalsIgnoreCase(item)) return true;
        }
        return false;
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static SimpleDateFormat utcFormat() {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    /** The data file's IssueDate as UTC "MM/dd/yyyy hh:mm:ss aa"; NOW-2H etc. count back from this moment. */
    static String issueDate(String raw) {
        SimpleDateFormat f = utcFormat();
        Matcher m = RELATIVE_DATE.matcher(raw.toUpperCase(Locale.ROOT));
        if (m.matches()) {
            long unit = m.group(2) == null ? 0 : m.group(2).equals("M") ? 60000L : m.group(2).equals("H") ? 3600000L : 86400000L;
            long back = m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * unit;
            return f.format(new Date(new Date().getTime() - back)); // new Date(): real time even under Robolectric
        }
        try {
            return f.format(f.parse(raw));
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad IssueDate " + raw);
        }
    }

    private static MiniHttp.Response json(String key, Object value) throws JSONException {
        return new MiniHttp.Response(200, "application/json", new JSONObject().put(key, value).toString());
    }

    private static MiniHttp.Response notFound(MiniHttp.Request r) throws JSONException {
        return new MiniHttp.Response(404, "application/json",
                new JSONObject().put("Error", "Not found: " + r.method + " " + r.rawPath).toString());
    }
}
