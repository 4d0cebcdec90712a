// Stand-in for the game's login server, which can't be had here: a small HTTP server on loopback
// that turns a channel login (user_id, session_id) into a game token, uid and cch_data.
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginServer {
    /** The port of RS_LOGIN_URL in the manifest. */
    private static final int PORT = 28461;
    private final HttpServer server;

    private LoginServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/login", this::login);
        server.start();
    }

    public static LoginServer start() throws IOException {
        return new LoginServer();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String user = form.getOrDefault("user_id", "");
        String session = form.getOrDefault("session_id", "");
        JSONObject answer = new JSONObject();
        try {
            if (user.isEmpty() || session.isEmpty()) {
                answer.put("code", 1).put("message", "user_id and session_id are required");
            } else {
                answer.put("code", 0).put("uid", "rs_" + user)
                        .put("token", UUID.nameUUIDFromBytes((user + ":" + session).getBytes(StandardCharsets.UTF_8)).toString())
                        .put("cch_data", new JSONObject().put("user_id", user).put("session_id", session).toString());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
