// Stand-in for the fleet portal's server, which can't be had here. It takes the location fixes that
// TrackingService posts to /api/tracker/location, records each with its actor and token, and
// prints a line for each. It is not part of the app.
// Start: java stubs/portal/PortalServer.java [port]   (127.0.0.1, port 8099 unless given)
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalServer {

    /** One fix as the portal took it; body is the JSON that was posted. */
    public record Fix(String actor, String token, double lat, double lng, String body) {}

    /** Every fix taken, in order; tests read it. */
    public final List<Fix> fixes = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PortalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/tracker/location", this::handle);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/tracker/location";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher lat = field(body, "lat", "(-?[0-9.eE+-]+)");
        Matcher lng = field(body, "lng", "(-?[0-9.eE+-]+)");
        Matcher actor = field(body, "actor", "\"([^\"]*)\"");
        int status;
        if (!"POST".equals(ex.getRequestMethod())) {
            status = 405;
        } else if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
            status = 401;
        } else if (!lat.find() || !lng.find()) {
            status = 400;
        } else {
            Fix fix = new Fix(actor.find() ? actor.group(1) : null, auth.substring(7),
                    Double.parseDouble(lat.group(1)), Double.parseDouble(lng.group(1)), body);
            fixes.add(fix);
            System.out.println("fix: actor=" + fix.actor() + " token=" + fix.token() + " lat=" + fix.lat() + " lng=" + fix.lng());
            status = 200;
        }
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    private static Matcher field(String body, String name, String value) {
        return Pattern.compile("\"" + name + "\"\\s*:\\s*" + value).matcher(body);
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("portal replacement listening: " + portal.endpoint());
    }
}
