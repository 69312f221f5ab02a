package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the maker's firmware server, which cannot be had here. A small HTTP server on the
 * loopback address (free port) serving firmware versions and images from the files it is given:
 * <pre>
 *   GET /firmware/&lt;serial&gt;            -> {"serialNumber":..,"versionNumber":..,"changeLog":..} of the
 *                                      highest version held for that serial, 404 if none
 *   GET /firmware/&lt;serial&gt;/&lt;version&gt;  -> the image file's bytes, 404 if not held
 * </pre>
 * The app's WebService reads the base address from its setting (WebService.PREF_BASE_URL); give it
 * {@link #getBaseUrl()}.
 */
public class FirmwareServer {

    private final Map<String, TreeMap<String, File>> images = new HashMap<>();
    private HttpServer server;

    /** Serves the given image file as firmware version for the device with this serial. */
    public synchronized FirmwareServer put(String serial, String version, File image) {
        images.computeIfAbsent(serial, s -> new TreeMap<>()).put(version, image);
        return this;
    }

    public FirmwareServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/firmware/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring("/firmware/".length()).split("/");
        byte[] body = null;
        synchronized (this) {
            TreeMap<String, File> versions = images.get(parts[0]);
            if (versions != null && !versions.isEmpty() && parts.length == 1) {
                body = ("{\"serialNumber\":\"" + parts[0] + "\",\"versionNumber\":\"" + versions.lastKey()
                        + "\",\"changeLog\":\"" + versions.lastEntry().getValue().getName() + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
            } else if (versions != null && parts.length == 2 && versions.containsKey(parts[1])) {
                body = Files.readAllBytes(versions.get(parts[1]).toPath());
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            }
        }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
