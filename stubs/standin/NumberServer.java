// Stand-in for the number-lookup and report server, which can't be reached here: a small HTTP server on
// this machine (the JDK's), answering from a JSON number table
// {"number": {"Province": ..., "AreaZone": ..., "Text": ...}} and keeping what it received.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NumberServer {

    /** Each request as "path body", in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The reports kept by ReportCloudPhone. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    private final JSONObject numbers;
    private final HttpServer server;

    /** Listens on 127.0.0.1 at the port (0 for any free one). */
    public NumberServer(int port, String numbersJson) throws IOException, JSONException {
        numbers = new JSONObject(numbersJson);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/get/WasteCat/FindPhoneInfo", this::find);
        server.createContext("/api/v1/add/WasteCat/ReportCloudPhone", this::report);
        server.start();
    }

    /** The base that the app's API setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void find(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            String phone = read(exchange).optString("phone");
            if (phone.isEmpty()) {
                answer.put("code", 1).put("msg", "phone is required");
            } else {
                JSONObject entry = numbers.optJSONObject(phone);
                JSONObject data = new JSONObject().put("IsHave", entry == null ? 0 : 1);
                for (String key : new String[]{"Province", "AreaZone", "Text"}) {
                    data.put(key, entry == null ? "" : entry.optString(key));
                }
                answer.put("code", 0).put("data", data);
            }
        } catch (JSONException e) {
            answer = error(e);
        }
        write(exchange, answer);
    }

    private void report(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject body = read(exchange);
            JSONObject kept = new JSONObject();
            for (String key : new String[]{"key", "phone", "text", "status"}) {
                kept.put(key, body.opt(key));
            }
            reports.add(kept);
            answer = new JSONObject().put("code", 0);
        } catch (JSONException e) {
            answer = error(e);
        }
        write(exchange, answer);
    }

    private JSONObject read(HttpExchange exchange) throws IOException, JSONException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(exchange.getRequestURI().getPath() + " " + body);
        return new JSONObject(body);
    }

    private static JSONObject error(JSONException e) {
        try {
            return new JSONObject().put("code", 2).put("msg", e.getMessage());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void write(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
