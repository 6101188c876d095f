// A plain stand-in for the lock maker's web server (nokeClientDefines.MAIN_URL) on 127.0.0.1:8087,
// built on MiniHttp and written from nokeClient's calls. POST noke/user/auth/ hands out a fresh
// random token for a known user; every other path wants "Bearer <token>" (else HTTP 401). unlock and
// noke/locks/sync answer with unlock packets made by nokeServerSDK for the session sent; the account,
// lock, group and activity calls work on plain in-memory lists. start() resets everything.
package stubs;

import com.callabex.ilspartlookup.nokeClient.nokeClientDefines;
import com.callabex.ilspartlookup.nokeSDK.nokeServerSDK;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LockServer {
    public static final int PORT = 8087;
    public static final String URL = "http://127.0.0.1:" + PORT + "/";
    /** The one account known at start, and the lock the app registers (lockId 34, as sync sends). */
    public static final String COMPANY = "callabex", USER = "ilsadmin", PASSWORD = "Noke-Shed-1";
    public static final String LOCK_MAC = "C8:4B:87:65:B4:AA";
    public static final int LOCK_ID = 34;

    private static final Object lock = new Object(); // guards the data below
    private static final Map<String, List<JSONObject>> store = new HashMap<String, List<JSONObject>>();
    private static final Map<String, String> passwords = new HashMap<String, String>(); // by user name
    private static final Map<String, String> tokens = new HashMap<String, String>(); // token -> user name
    private static final SecureRandom random = new SecureRandom();
    private static final nokeServerSDK commands = new nokeServerSDK(null);
    private static int nextId, nextCommand;
    private static MiniHttp server;

    private LockServer() {
    }

    /** Drops all changes and tokens, points MAIN_URL here (over AndroidHttp) and listens on 127.0.0.1:8087 if not yet listening. */
    public static synchronized void start() {
        synchronized (lock) {
            store.clear();
            passwords.clear();
            tokens.clear();
            nextId = 100;
            try {
                add("users", new JSONObject().put("userId", 1).put("userName", USER).put("companyDomain", COMPANY));
                add("locks", new JSONObject().put("lockId", LOCK_ID).put("macAddress", LOCK_MAC).put("name", "Shed padlock"));
                list("company").add(new JSONObject().put("companyDomain", COMPANY).put("name", "Callabex"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            passwords.put(USER, PASSWORD);
        }
        nokeClientDefines.MAIN_URL = URL;
        AndroidHttp.install(); // nokeClient posts without setDoOutput, as a device allows
        if (server == null) {
            try {
                server = MiniHttp.start(PORT, LockServer::handle);
            } catch (IOException e) {
                throw new UncheckedIOException("LockServer cannot listen on 127.0.0.1:" + PORT, e);
            }
        }
    }

    /** The "data" arrays uploaded since start(), oldest first. */
    public static List<JSONArray> uploads() {
        List<JSONArray> result = new ArrayList<JSONArray>();
        synchronized (lock) {
            for (JSONObject event : list("activity")) {
                if (event.has("data")) result.add(event.optJSONArray("data"));
            }
        }
        return result;
    }

    static MiniHttp.Response handle(MiniHttp.Request r) throws JSONException {
        String path = r.rawPath.replaceAll("^/+|/+$", "");
        if (!r.method.equals("POST")) return reply(405, new JSONObject().put("error", "POST only"));
        JSONObject in = r.body.trim().isEmpty() ? new JSONObject() : new JSONObject(r.body);
        synchronized (lock) {
            if (path.equals("noke/user/auth")) return login(in);
            String auth = r.header("Authorization");
            String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (user == null) return reply(401, new JSONObject().put("error", "not logged in"));
            JSONObject out = call(path, in, user);
            return out == null ? reply(404, new JSONObject().put("error", "no such call: " + path)) : reply(200, out);
        }
    }

    private static MiniHttp.Response login(JSONObject in) throws JSONException {
        String name = in.optString("userName");
        if (!COMPANY.equalsIgnoreCase(in.optString("companyDomain")) || !passwords.containsKey(name)
                || !passwords.get(name).equals(in.optString("password"))) {
            return reply(401, new JSONObject().put("error", "unknown company, user or password"));
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), name);
        return reply(200, new JSONObject().put("token", token.toString()));
    }

    /** The reply to one authorized call, or null for an unknown path. */
    private static JSONObject call(String path, JSONObject in, String user) throws JSONException {
        switch (path) {
            case "unlock":
                return new JSONObject().put("cmds", unlock(LOCK_MAC, in.optString("session"), user));
            case "noke/locks/sync": {
                JSONObject padlock = find("locks", "lockId", in.opt("lockId"));
                JSONArray cmds = padlock == null ? new JSONArray() : unlock(padlock.getString("macAddress"), in.optString("session"), user);
                return new JSONObject().put("Commands", cmds);
            }
            case "noke/locks/upload":
                list("activity").add(event("upload", user, LOCK_MAC).put("session", in.optString("session"))
                        .put("data", in.optJSONArray("data") == null ? new JSONArray() : in.getJSONArray("data")));
                return success();
            case "noke/locks/setqc":
                list("quickclicks").removeIf(q -> q.optString("macAddress").equals(in.optString("macAddress"))
                        && q.optInt("qcPos") == in.optInt("qcPos"));
                list("quickclicks").add(in);
                return success().put("quickClick", in);
            case "noke/user/newuser":
                if (in.optString("userName").isEmpty() || passwords.containsKey(in.optString("userName"))) return failure("user name taken or empty");
                passwords.put(in.getString("userName"), (String) in.remove("password"));
                return success().put("userId", add("users", in.put("companyDomain", COMPANY)).get("userId"));
            case "noke/user/getuser":
                return found("user", find("users", "userId", in.opt("userId")));
            case "noke/user/getusers":
                return new JSONObject().put("users", new JSONArray(list("users")));
            case "noke/locks/newpadlock":
                if (in.optString("macAddress").isEmpty()) return failure("macAddress missing");
                return success().put("lockId", add("locks", in).get("lockId"));
            case "noke/locks/getpadlock":
                return found("lock", find("locks", "lockId", in.opt("padlockId")));
            case "noke/locks/getlocks":
                return new JSONObject().put("locks", new JSONArray(list("locks")));
            case "noke/locks/removelock": {
                JSONObject padlock = find("locks", "lockId", in.opt("lockId"));
                if (padlock == null) return failure("no such lock");
                list("locks").remove(padlock);
                list("grouplocks").removeIf(g -> same(g.opt("lockId"), padlock.opt("lockId")));
                return success();
            }
            case "noke/locks/decipher":
                return new JSONObject().put("data", in.opt("data"));
            case "noke/group/newgroup":
                if (in.optString("groupName").isEmpty()) return failure("groupName missing");
                return success().put("groupId", add("groups", in).get("groupId"));
            case "noke/group/getgroup":
                return found("group", find("groups", "groupId", in.opt("groupId")));
            case "noke/groups/getgroups":
                return new JSONObject().put("groups", new JSONArray(list("groups")));
            case "noke/group/addlock":
                if (find("groups", "groupId", in.opt("groupId")) == null || find("locks", "lockId", in.opt("lockId")) == null) {
                    return failure("no such group or lock");
                }
                list("grouplocks").add(new JSONObject().put("groupId", in.get("groupId")).put("lockId", in.get("lockId")));
                return success();
            case "noke/activity/getgroup":
                return new JSONObject().put("activity", groupActivity(in.opt("groupId"), null));
            case "noke/activity/getgrouppadlock":
                return new JSONObject().put("activity", groupActivity(in.opt("groupId"), in.opt("lockId")));
            case "noke/activity/getgroupuser": {
                Set<String> names = new LinkedHashSet<String>();
                JSONArray events = groupActivity(in.opt("groupId"), null);
                for (int i = 0; i < events.length(); i++) names.add(events.getJSONObject(i).getString("user"));
                return new JSONObject().put("users", new JSONArray(names));
            }
            case "noke/company/getcompany":
                return found("company", find("company", "companyDomain", COMPANY))
                        .put("users", list("users").size()).put("locks", list("locks").size());
            case "noke/activity/getactivity":
                return new JSONObject().put("activity", new JSONArray(list("activity")));
            default:
                return null;
        }
    }

    /** One unlock packet for the lock with this MAC under the session (hex), recorded as activity. */
    private static JSONArray unlock(String mac, String session, String user) throws JSONException {
        if (!session.matches("([0-9A-Fa-f]{2})+")) return new JSONArray();
        list("activity").add(event("unlock", user, mac).put("session", session));
        return new JSONArray().put(commands.createUnlock(mac, session, ++nextCommand & 0xFF));
    }

    private static JSONObject event(String type, String user, String mac) throws JSONException {
        JSONObject padlock = find("locks", "macAddress", mac);
        return new JSONObject().put("event", type).put("user", user).put("macAddress", mac)
                .put("lockId", padlock == null ? JSONObject.NULL : padlock.get("lockId"))
                .put("time", System.currentTimeMillis());
    }

    /** The activity on the group's locks (only lockId's, when given and in the group). */
    private static JSONArray groupActivity(Object groupId, Object lockId) {
        JSONArray result = new JSONArray();
        for (JSONObject event : list("activity")) {
            for (JSONObject g : list("grouplocks")) {
                if (same(g.opt("groupId"), groupId) && same(g.opt("lockId"), event.opt("lockId"))
                        && (lockId == null || same(lockId, event.opt("lockId")))) {
                    result.put(event);
                    break;
                }
            }
        }
        return result;
    }

    private static List<JSONObject> list(String kind) {
        List<JSONObject> items = store.get(kind);
        if (items == null) store.put(kind, items = new ArrayList<JSONObject>());
        return items;
    }

    /** Adds the record, giving it a fresh id under the kind's id field ("users" -> "userId") when it has none. */
    private static JSONObject add(String kind, JSONObject record) throws JSONException {
        String idField = kind.substring(0, kind.length() - 1) + "Id";
        if (!record.has(idField)) record.put(idField, ++nextId);
        list(kind).add(record);
        return record;
    }

    private static JSONObject find(String kind, String field, Object value) {
        for (JSONObject item : list(kind)) {
            if (same(item.opt(field), value)) return item;
        }
        return null;
    }

    /** Equal as text, so 34 and "34" (or "c8:4b…" and "C8:4B…") match. */
    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
    }

    private static JSONObject found(String key, JSONObject item) throws JSONException {
        return item == null ? failure(key + " not found") : success().put(key, item);
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("result", "success");
    }

    private static JSONObject failure(String why) throws JSONException {
        return new JSONObject().put("result", "failure").put("error", why);
    }

    private static MiniHttp.Response reply(int status, JSONObject body) {
        return new MiniHttp.Response(status, "application/json", body.toString());
    }
}
