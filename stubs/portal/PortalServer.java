// Stand-in for the game portal server that RequestFactory talks to, which can't be had here: a
// small HTTP server on 127.0.0.1, in memory, for the requests that the SDK's jobs send (play-now
// registration, login, bind, logout, payment). It is also the billing service and answers every
// payment unpaid. Answers are JSON: {"status": 1 on success, else 0, "message": ..., "data": {...}}.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PortalServer {
    private static final String API = "/v2.2/";

    private static class User {
        String id, username, password, email, token, securityToken;
    }

    private final HttpServer mServer;
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final List<Map<String, String>> mOrders = new ArrayList<>();
    private int mNextId = 100001;

    public PortalServer(int aPort) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange aExchange) throws IOException {
                try {
                    answer(aExchange);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The billing service's verdict on an order: unpaid.
     */
    protected boolean pay(Map<String, String> aOrder) {
        return false;
    }

    private synchronized void answer(HttpExchange aExchange) throws IOException, JSONException {
        String path = aExchange.getRequestURI().getPath();
        Map<String, String> fields = fields(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer = null;
        if (path.equals(API + "auth") && "1".equals(fields.get("pn"))) {
            answer = playNow();
        } else if (path.equals(API + "auth/login")) {
            answer = login(fields.get("u"), fields.get("p"));
        } else if (path.equals(API + "bindGarvitia")) {
            answer = bind(session(fields.get("i"), fields.get("tk"), null), fields);
        } else if (path.equals(API + "auth/logout")) {
            answer = logout(session(fields.get("i"), fields.get("tk"), null));
        } else if (path.equals(API + "transaction/sdk")) {
            answer = payment(session(fields.get("i"), aExchange.getRequestHeaders().getFirst("tk"),
                    aExchange.getRequestHeaders().getFirst("sk")), fields);
        }
        System.out.println("portal: " + aExchange.getRequestMethod() + " " + path + " " + fields + " -> "
                + (answer == null ? 404 : answer));
        byte[] body = (answer == null ? "Not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        aExchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json");
        aExchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = aExchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject playNow() throws JSONException {
        User user = new User();
        user.id = String.valueOf(mNextId++);
        user.username = "guest" + user.id;
        mUsers.put(user.id, user);
        return account(user);
    }

    private JSONObject login(String aUsername, String aPassword) throws JSONException {
        for (User user : mUsers.values()) {
            if (user.password != null && user.username.equals(aUsername) && user.password.equals(aPassword))
                return account(user);
        }
        return status(0, "Wrong username or password");
    }

    private JSONObject bind(User aUser, Map<String, String> aFields) throws JSONException {
        String username = aFields.get("u"), password = aFields.get("p"), email = aFields.get("e");
        if (aUser == null)
            return status(0, "Invalid session");
        if (aUser.password != null)
            return status(0, "This account is bound already");
        if (username == null || username.isEmpty() || password == null || password.isEmpty() || email == null || email.isEmpty())
            return status(0, "Username, password and email are needed");
        for (User user : mUsers.values()) {
            if (user.username.equals(username))
                return status(0, "This username is taken");
        }
        aUser.username = username;
        aUser.password = password;
        aUser.email = email;
        return status(1, "Account bound").put("data", new JSONObject().put("i", aUser.id).put("u", aUser.username));
    }

    private JSONObject logout(User aUser) throws JSONException {
        if (aUser == null)
            return status(0, "Invalid session");
        aUser.token = null;
        aUser.securityToken = null;
        return status(1, "Logged out");
    }

    private JSONObject payment(User aUser, Map<String, String> aOrder) throws JSONException {
        if (aUser == null)
            return status(0, "Invalid session");
        mOrders.add(aOrder);
        boolean paid = pay(aOrder);
        return status(paid ? 1 : 0, paid ? "Paid" : "Unpaid").put("data",
                new JSONObject().put("oi", aOrder.get("oi")).put("gi", aOrder.get("gi")).put("gn", aOrder.get("gn")));
    }

    /** A new session for aUser, answered with its account data. */
    private JSONObject account(User aUser) throws JSONException {
        aUser.token = UUID.randomUUID().toString();
        aUser.securityToken = UUID.randomUUID().toString();
        return status(1, "OK").put("data", new JSONObject().put("i", aUser.id).put("u", aUser.username)
                .put("tk", aUser.token).put("sk", aUser.securityToken));
    }

    /** The user whose open session has this token (and security token, where one is given), or null. */
    private User session(String aUserId, String aToken, String aSecurityToken) {
        User user = aUserId == null ? null : mUsers.get(aUserId);
        if (user == null || user.token == null || !user.token.equals(aToken))
            return null;
        return aSecurityToken == null || aSecurityToken.equals(user.securityToken) ? user : null;
    }

    private static JSONObject status(int aStatus, String aMessage) throws JSONException {
        return new JSONObject().put("status", aStatus).put("message", aMessage);
    }

    private static Map<String, String> fields(String aForm) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : aForm.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
