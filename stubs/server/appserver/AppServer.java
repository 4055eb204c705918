// Small working replacement for the app's server, on loopback (the JDK's HTTP server). It serves the
// app json files and the records in stubs/data, keeps what it is sent, and computes its answers from
// the request and that data.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {
    public static final File DATA = new File("stubs/data");
    public static final List<String> devices = new ArrayList<>();
    public static final List<String> emails = new ArrayList<>();
    public static final List<String> tokens = new ArrayList<>();
    /** Logged-in users by device id. */
    public static final Map<String, String> sessions = new HashMap<>();
    private static HttpServer server;

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AppServer::handle);
        server.start();
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
        }
        byte[] answer = null;
        int refused = 404;
        try {
            JSONObject records = new JSONObject(read("records.json"));
            JSONObject json = new JSONObject();
            switch (path.length > 1 ? path[1] : "") {
                case "app":
                    answer = new File(DATA, "app-" + path[2] + ".json").exists() ? read("app-" + path[2] + ".json").getBytes(StandardCharsets.UTF_8) : null;
                    break;
                case "files":
                    answer = new File(DATA, path[2]).exists() ? Files.readAllBytes(new File(DATA, path[2]).toPath()) : null;
                    break;
                case "device":
                    devices.add(form.get("device"));
                    json.put("id", path[2] + "-" + devices.size());
                    break;
                case "login":
                    String username = form.get("username");
                    JSONObject users = records.getJSONObject("users");
                    if (username == null || !users.has(username) || !users.getString(username).equals(form.get("password"))) {
                        json = null;
                        refused = 401;
                    } else {
                        sessions.put(form.get("device"), username);
                        json.put("username", username);
                    }
                    break;
                case "logout":
                    json.put("logged_out", sessions.remove(form.get("device")) != null);
                    break;
                case "promo":
                    json.put("message", records.getJSONObject("promo").optString(path[2], ""));
                    break;
                case "mailinglist":
                    emails.add(form.get("email"));
                    json.put("registered", form.get("email"));
                    break;
                case "facebook":
                    String token = form.get("token");
                    tokens.add(token);
                    json.put("user_profile", new JSONObject().put("id", Integer.toHexString(token.hashCode())).put("app", path[2]));
                    break;
                default:
                    json = null;
            }
            if (answer == null && json != null && json.length() > 0) answer = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.sendResponseHeaders(answer == null ? refused : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        }
        exchange.close();
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }
}
