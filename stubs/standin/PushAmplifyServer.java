package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the PushAmplify server (it cannot be had here): plain HTTP on loopback. A sender's
 * backend queues pushes for a device with queue(); GET get hands a device the pushes it has not
 * marked, GET isrecved tells whether one is marked, POST markrecved (a JSON body) marks one. Only
 * the API key it was made with is served.
 */
public class PushAmplifyServer {
    private final String apiKey;
    private final HttpServer server;
    /** deviceid -> uniqid -> push */
    private final Map<String, Map<String, JSONObject>> pushes = new HashMap<>();
    private final Set<String> marked = ConcurrentHashMap.newKeySet();
    /** The path of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Every markrecved body received. */
    public final List<JSONObject> marks = new CopyOnWriteArrayList<>();

    public PushAmplifyServer(String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The PUSHAMPLIFY_SERVER setting: a URL ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Queues a push (it must carry "__pa_uniqid") for a device. */
    public synchronized void queue(String deviceId, JSONObject push) throws JSONException {
        pushes.computeIfAbsent(deviceId, d -> new LinkedHashMap<>()).put(push.getString("__pa_uniqid"), push);
    }

    public boolean isMarked(String deviceId, String uniqid) {
        return marked.contains(deviceId + ":" + uniqid);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            if (path.equals("/markrecved") && exchange.getRequestMethod().equals("POST")) {
                query.clear();
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (String key : new String[]{"apikey", "deviceid", "uniqid"}) {
                    query.put(key, body.optString(key, null));
                }
                marks.add(body);
            }
            if (!apiKey.equals(query.get("apikey"))) {
                answer.put("status", "failure").put("error", "unknown apikey");
            } else if (path.equals("/get")) {
                answer.put("status", "success").put("push_data", unmarked(query.get("deviceid")));
            } else if (path.equals("/isrecved")) {
                answer.put("status", "success").put("received", isMarked(query.get("deviceid"), query.get("uniqid")));
            } else if (path.equals("/markrecved")) {
                marked.add(query.get("deviceid") + ":" + query.get("uniqid"));
                answer.put("status", "success");
            } else {
                status = 404;
                answer.put("status", "failure").put("error", "not found");
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONArray unmarked(String deviceId) {
        List<JSONObject> list = new ArrayList<>(pushes.getOrDefault(deviceId, new HashMap<>()).values());
        JSONArray array = new JSONArray();
        for (JSONObject push : list) {
            if (!isMarked(deviceId, push.optString("__pa_uniqid"))) {
                array.put(push);
            }
        }
        return array;
    }
}
