// Stand-in for the map server (not reachable here): a small HTTP server on 127.0.0.1 that serves the
// files of the folder it is given (city_maps_gh.csv, maps/X.zip, nav/X.gh.zip, tiles/z/x/y.png) and
// answers ContentServer.aspx map requests with 200 for a city and country it has not seen and 201
// for one already requested.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class MapServer {
    private final HttpServer server;
    private final Set<String> requested = new HashSet<>();

    public MapServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/ContentServer.aspx")) {
                answerRequest(exchange);
                return;
            }
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
    }

    private void answerRequest(HttpExchange exchange) throws IOException {
        String city = null;
        String country = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";
            if (keyValue[0].equals("requestCityName")) {
                city = value;
            } else if (keyValue[0].equals("requestCountry")) {
                country = value;
            }
        }
        if (city == null || city.isEmpty() || country == null || country.isEmpty()) {
            send(exchange, 400, "missing city or country".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean isNew;
        synchronized (requested) {
            isNew = requested.add(city.toLowerCase() + "\n" + country.toLowerCase());
        }
        send(exchange, isNew ? 200 : 201, (isNew ? "requested" : "already requested").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The address to give the app's server setting, e.g. http://127.0.0.1:40123/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
