// A minimal HTTP/1.1 server on a plain java.net.ServerSocket, shared by stubs.WebService and
// stubs.ShedUnit. It exists because com.sun.net.httpserver answers 400 to request lines such as
// "GET /UpdateNotificationJson/jsmith/_I|_E|E200001_!E|..." ('|' is not a legal URI character),
// which the app sends unencoded. One request per connection; every reply ends with Connection: close.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MiniHttp {

    /** A parsed request. Header names are lower case; segments are the %xx-decoded path parts. */
    static final class Request {
        final String method;
        final String rawPath;
        final List<String> segments;
        final Map<String, String> headers;
        final String body;

        Request(String method, String rawPath, Map<String, String> headers, String body) {
            this.method = method;
            this.rawPath = rawPath;
            this.headers = headers;
            this.body = body;
            // "/a/b/" gives [a, b, ""]: a trailing empty segment is kept.
            List<String> parts = new ArrayList<String>();
            for (String s : rawPath.substring(1).split("/", -1)) parts.add(decode(s));
            this.segments = parts;
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final String body;

        Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final ServerSocket serverSocket;
    private final ExecutorService pool;

    private MiniHttp(ServerSocket serverSocket, ExecutorService pool) {
        this.serverSocket = serverSocket;
        this.pool = pool;
    }

    /** Listens on 127.0.0.1:port; each connection is served on its own pooled thread. */
    static MiniHttp start(final int port, final Handler handler) throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        final ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http-" + port);
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    final Socket socket = ss.accept();
                    pool.execute(() -> serve(socket, handler));
                } catch (Exception e) {
                    // closed by stop(), or the pool is shutting down
                }
            }
        });
        return new MiniHttp(ss, pool);
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    private static void serve(Socket socket, Handler handler) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            Response response;
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length != 3 || !requestLine[1].startsWith("/") && !requestLine[1].startsWith("http")) {
                response = new Response(400, "text/plain", "Bad request line");
            } else {
                Map<String, String> headers = new HashMap<String, String>();
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        // A header name that appears twice keeps only its last value, whereas
                        // HTTP/1.1 lets a field repeat and combines the values.
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                    }
                }
                String length = headers.get("content-length");
                // The body is read only by Content-Length; a chunked request body, which HTTP/1.1
                // allows, is not decoded but taken as empty.
                byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
                new DataInputStream(in).readFully(body);
                String target = requestLine[1];
                if (target.startsWith("http")) { // absolute form: http://host:port/path
                    int slash = target.indexOf('/', target.indexOf("//") + 2);
                    target = slash < 0 ? "/" : target.substring(slash);
                }
                // The query string is cut off and kept nowhere on Request, unlike
                // com.sun.net.httpserver, whose request URI keeps it.
                int query = target.indexOf('?');
                String path = query < 0 ? target : target.substring(0, query);
                Request request = new Request(requestLine[0].toUpperCase(Locale.ROOT), path, headers,
                        new String(body, StandardCharsets.UTF_8));
                try {
                    response = handler.handle(request);
                } catch (Exception e) {
                    response = new Response(500, "text/plain", "Server error: " + e);
                }
            }
            write(s.getOutputStream(), response);
        } catch (Exception e) {
            // the client went away or sent garbage; nothing more to do
        }
    }

    private static void write(OutputStream out, Response r) throws IOException {
        byte[] body = r.body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + r.status + " " + reason(r.status) + "\r\n"
                + "Content-Type: " + r.contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * Statuses other than 200, 400 and 404, such as 401, 405 and 500, get the phrase "Error"
     * instead of the standard Unauthorized, Method Not Allowed or Internal Server Error.
     */
    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            default: return "Error";
        }
    }

    /** One line as ISO-8859-1 (so each char is one raw byte), without its CR LF. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connection closed mid-request");
            if (sb.length() > 65536) throw new IOException("line too long");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** %xx-decodes one path segment as UTF-8. '+' stays '+' (it only means space in query strings). */
    static String decode(String segment) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (c == '%' && i + 2 < segment.length() && isHex(segment.charAt(i + 1)) && isHex(segment.charAt(i + 2))) {
                bytes.write(Integer.parseInt(segment.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write((byte) c);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
