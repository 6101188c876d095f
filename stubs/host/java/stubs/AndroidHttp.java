// The host's part for http URLs: on a device, HttpURLConnection (okhttp) lets a POST write its body
// without setDoOutput(true), which nokeClient.POST relies on; the JDK's connection that Robolectric
// leaves in place refuses ("cannot write to a URLConnection if doOutput=false"). install() sets, once
// per JVM, a URL handler for http whose connections are the JDK's, switching doOutput on when a body
// is asked for by a method that takes one, as on the device. Everything else is passed through.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

final class AndroidHttp extends HttpURLConnection {
    private static final String INSTALLED = "stubs.AndroidHttp.installed";

    static synchronized void install() {
        if (System.getProperty(INSTALLED) != null) return;
        try {
            final URL jdk = new URL("http://127.0.0.1/"); // keeps the JDK's own http handler
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new AndroidHttp(u, (HttpURLConnection) new URL(jdk, u.toExternalForm()).openConnection());
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                    return new AndroidHttp(u, (HttpURLConnection) new URL(jdk, u.toExternalForm()).openConnection(p));
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(INSTALLED, "true");
    }

    private final HttpURLConnection real;

    private AndroidHttp(URL url, HttpURLConnection real) {
        super(url);
        this.real = real;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        String method = real.getRequestMethod();
        // When doOutput is already on, the call goes straight to the JDK's connection, which sends
        // a GET as a POST instead of throwing; only the doOutput-off case is handled here.
        if (!real.getDoOutput()) {
            if (method.equals("GET") || method.equals("HEAD")) {
                throw new ProtocolException("method does not support a request body: " + method);
            }
            real.setDoOutput(true);
        }
        return real.getOutputStream();
    }

    @Override public void setRequestMethod(String method) throws ProtocolException { real.setRequestMethod(method); }
    @Override public String getRequestMethod() { return real.getRequestMethod(); }
    @Override public void connect() throws IOException { real.connect(); }
    @Override public void disconnect() { real.disconnect(); }
    @Override public boolean usingProxy() { return real.usingProxy(); }
    @Override public void setDoInput(boolean on) { real.setDoInput(on); }
    @Override public boolean getDoInput() { return real.getDoInput(); }
    @Override public void setDoOutput(boolean on) { real.setDoOutput(on); }
    @Override public boolean getDoOutput() { return real.getDoOutput(); }
    @Override public void setUseCaches(boolean on) { real.setUseCaches(on); }
    @Override public boolean getUseCaches() { return real.getUseCaches(); }
    @Override public void setConnectTimeout(int ms) { real.setConnectTimeout(ms); }
    @Override public int getConnectTimeout() { return real.getConnectTimeout(); }
    @Override public void setReadTimeout(int ms) { real.setReadTimeout(ms); }
    @Override public int getReadTimeout() { return real.getReadTimeout(); }
    @Override public void setInstanceFollowRedirects(boolean on) { real.setInstanceFollowRedirects(on); }
    @Override public boolean getInstanceFollowRedirects() { return real.getInstanceFollowRedirects(); }
    @Override public void setChunkedStreamingMode(int chunk) { real.setChunkedStreamingMode(chunk); }
    @Override public void setFixedLengthStreamingMode(long length) { real.setFixedLengthStreamingMode(length); }
    @Override public void setRequestProperty(String key, String value) { real.setRequestProperty(key, value); }
    @Override public void addRequestProperty(String key, String value) { real.addRequestProperty(key, value); }
    @Override public String getRequestProperty(String key) { return real.getRequestProperty(key); }
    @Override public Map<String, List<String>> getRequestProperties() { return real.getRequestProperties(); }
    @Override public InputStream getInputStream() throws IOException { return real.getInputStream(); }
    @Override public InputStream getErrorStream() { return real.getErrorStream(); }
    @Override public int getResponseCode() throws IOException { return real.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return real.getResponseMessage(); }
    @Override public String getHeaderField(int n) { return real.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return real.getHeaderFieldKey(n); }
    @Override public String getHeaderField(String name) { return real.getHeaderField(name); }
    @Override public Map<String, List<String>> getHeaderFields() { return real.getHeaderFields(); }
}
