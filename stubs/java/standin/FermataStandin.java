// Stand-in of the product's Fermata HTTP API over HTTPS on loopback (JVM default key store):
// GET /api/v1/token/info?token=... answers that token's permissions.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class FermataStandin {
    /** Each known token and the user permissions it carries. */
    public final Map<String, List<String>> permissions = new ConcurrentHashMap<>();
    private HttpsServer server;

    public void start() throws IOException, NoSuchAlgorithmException {
        start(0);
    }

    /** On that loopback port (443 for the host the SDK's Environment fixes; 0 for any). */
    public void start(int port) throws IOException, NoSuchAlgorithmException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/v1/token/info", this::tokenInfo);
        server.start();
    }

    /** What FermataClient.setHost takes. */
    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void tokenInfo(HttpExchange exchange) throws IOException {
        String token = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equals("token")) {
                token = URLDecoder.decode(keyValue[1], "UTF-8");
            }
        }
        List<String> user = token == null ? null : permissions.get(token);
        String body;
        int status;
        try {
            if (!"GET".equals(exchange.getRequestMethod()) || user == null) {
                status = 404;
                body = new JSONObject().put("error", "unknown token").toString();
            } else {
                status = 200;
                body = new JSONObject().put("permissions", new JSONObject().put("user", new JSONArray(user)))
                        .toString();
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
