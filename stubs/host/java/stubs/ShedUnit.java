// A plain stand-in for a shed unit's web page on 127.0.0.1:8086. GET / answers 200 (the app's
// reachability check on local_ip); /door opens when the ACCESSCODE header is the Base64 form of a
// known user's access code (the first line of the app's ec.txt), using the web service's data.
package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public final class ShedUnit {
    public static final int PORT = 8086;

    private static final List<String> opened = new ArrayList<String>();
    private static MiniHttp server;

    private ShedUnit() {
    }

    /** Listens on 127.0.0.1:8086 if not yet listening and forgets earlier openings. Loads the data if needed. */
    public static synchronized void start() {
        WebService.ensureLoaded();
        synchronized (opened) {
            opened.clear();
        }
        if (server == null) {
            try {
                server = MiniHttp.start(PORT, ShedUnit::handle);
            } catch (IOException e) {
                throw new UncheckedIOException("ShedUnit cannot listen on 127.0.0.1:" + PORT, e);
            }
        }
    }

    /** Names of the users the door was opened for since start(), oldest first. */
    public static List<String> doorOpenings() {
        synchronized (opened) {
            return new ArrayList<String>(opened);
        }
    }

    static MiniHttp.Response handle(MiniHttp.Request r) {
        boolean get = r.method.equals("GET");
        if (get && r.rawPath.equals("/")) {
            return new MiniHttp.Response(200, "text/plain", "Shed unit ready");
        }
        // The app sets doOutput on this request, which turns it into a POST on Android.
        if ((get || r.method.equals("POST")) && r.rawPath.equals("/door")) {
            String code = r.header("ACCESSCODE");
            if (code == null || code.trim().isEmpty()) {
                return new MiniHttp.Response(200, "text/plain", "ERROR-Access code missing");
            }
            String user = WebService.userForAccessCode(code);
            if (user == null) {
                return new MiniHttp.Response(200, "text/plain", "ERROR-Access denied");
            }
            synchronized (opened) {
                opened.add(user);
            }
            return new MiniHttp.Response(200, "text/plain", "OK-Door OPENED");
        }
        return new MiniHttp.Response(404, "text/plain", "Not found: " + r.method + " " + r.rawPath);
    }
}
