/*
 * Stand-in for the back end that SqbaHelper asks about purchases: a small HTTP server on
 * 127.0.0.1 at a free port. It answers true the first time it sees a purchase token, false for a
 * token it has already credited, and 400 for a body without purchase data.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BackendServer {
    private final HttpServer server;
    private final Set<String> creditedTokens = new HashSet<>();
    private final List<JSONObject> received = new ArrayList<>();

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/billing";
    }

    /** The request bodies that held purchase data, oldest first. */
    public synchronized List<JSONObject> getReceived() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String token = new JSONObject(body.getString("data")).getString("purchaseToken");
            synchronized (this) {
                received.add(body);
                answer = String.valueOf(creditedTokens.add(token));
            }
        } catch (JSONException e) {
            code = 400;
            answer = "no purchase data";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
