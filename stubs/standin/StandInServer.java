// Stand-in for the game's servers: the Parrot server (users, migrations, linked accounts, device
// connections, products, purchases) and the Mine log server. One HTTP server on 127.0.0.1 at the
// port of the SDK's server setting; state in memory; answers computed from the requests; the
// products come from products.csv beside this file. Errors answer {"code", "detail"}.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInServer {

    private static StandInServer sServer;

    private final ObjectMapper mJson = new ObjectMapper();
    private final Map<String, String> mUserNames = new HashMap<>();
    /** token -> user id; a token is valid while it is here. */
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, String> mMigrations = new HashMap<>();
    /** "kind:key" -> {user id, password} */
    private final Map<String, String[]> mLinks = new HashMap<>();
    private final Map<String, Connection> mConnections = new HashMap<>();
    private final Map<String, ObjectNode> mProducts = new LinkedHashMap<>();
    /** tid -> {user id, product id, status} */
    private final Map<String, String[]> mPurchases = new HashMap<>();
    private final List<JsonNode> mLogs = new ArrayList<>();
    private int mSerial;

    private static class Connection {
        String userId;
        final Map<String, String> names = new HashMap<>();
        final Set<String> devices = new HashSet<>();
    }

    /** An error answer. */
    private static class Answer extends Exception {
        final int status;

        Answer(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    /**
     * Starts the server at the port of the address (once per process) and returns it.
     */
    public static synchronized StandInServer start(String address) throws IOException {
        if (sServer == null) {
            StandInServer server = new StandInServer();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(address).getPort()), 0);
            http.createContext("/", server::handle);
            http.start();
            sServer = server;
        }
        return sServer;
    }

    private StandInServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get(com.android.vending.billing.StandInStore.PRODUCTS), StandardCharsets.UTF_8)) {
            String[] f = line.split(",", -1);
            if (!line.startsWith("#") && f.length >= 5) {
                mProducts.put(f[0], mJson.createObjectNode().put("priceJPY", Integer.parseInt(f[1]))
                        .put("paidAmount", Integer.parseInt(f[2])).put("earnedAmount", Integer.parseInt(f[3]))
                        .put("additionalAmount", Integer.parseInt(f[4])));
            }
        }
    }

    /** The logs kept so far. */
    public synchronized List<JsonNode> logs() {
        return new ArrayList<>(mLogs);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode answer;
        try {
            JsonNode body = mJson.readTree(exchange.getRequestBody());
            String[] path = exchange.getRequestURI().getPath().split("/");
            String device = exchange.getRequestHeaders().getFirst("X-Parrot-Device");
            if (path.length == 4 && path[1].equals("mine") && path[3].equals("logs")) {
                mLogs.add(((ObjectNode) body).put("notificationId", path[2]));
                answer = null;
            } else if (path.length == 5 && path[1].equals("parrot")) {
                answer = parrot(path[3] + "/" + path[4], body, device);
            } else if (path.length == 6 && path[1].equals("parrot") && path[3].equals("links")) {
                answer = link(path[4], path[5], body);
            } else {
                throw new Answer(404, "not.found");
            }
        } catch (Answer e) {
            status = e.status;
            answer = mJson.createObjectNode().put("code", e.getMessage()).put("detail", exchange.getRequestURI().getPath());
        } catch (RuntimeException e) {
            status = 400;
            answer = mJson.createObjectNode().put("code", "bad.request").put("detail", String.valueOf(e));
        }
        byte[] bytes = answer == null ? new byte[0] : mJson.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 204 : status, answer == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonNode parrot(String call, JsonNode body, String device) throws Answer {
        String code = body.path("code").asText(null);
        switch (call) {
            case "users/create":
                String id = "u" + (++mSerial);
                mUserNames.put(id, body.path("user").path("name").asText(""));
                return user(id, true);
            case "users/check":
                return mJson.createObjectNode().put("isValid", mTokens.containsKey(token(body)));
            case "users/reset":
                String reset = userOf(body);
                mTokens.remove(token(body));
                return user(reset, true);
            case "users/get":
                return user(userOf(body), false);
            case "devices/register":
                userOf(body);
                return null;
            case "migrations/create":
                String migration = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                mMigrations.put(migration, userOf(body));
                return mJson.createObjectNode().put("code", migration);
            case "migrations/apply":
                String moved = mMigrations.remove(code);
                if (moved == null) {
                    throw new Answer(404, "migration.not.found");
                }
                return move(moved);
            case "connects/create":
                String owner = userOf(body);
                if (code == null || (mConnections.containsKey(code) && !mConnections.get(code).userId.equals(owner))) {
                    throw new Answer(409, "connect.key.taken");
                }
                Connection created = new Connection();
                created.userId = owner;
                mConnections.put(code, created);
                return join(created, code, device, body);
            case "connects/apply":
                return join(connection(code), code, device, body).set("user", user(connection(code).userId, true));
            case "connects/add":
                userOf(body);
                return join(connection(code), code, device, body);
            case "connects/check":
                userOf(body);
                if (!connection(code).devices.contains(device)) {
                    throw new Answer(404, "connect.device.not.found");
                }
                return null;
            case "connects/check_key":
                connection(code);
                return null;
            case "connects/remove":
                userOf(body);
                if (!connection(code).devices.remove(device)) {
                    throw new Answer(404, "connect.device.not.found");
                }
                return null;
            case "connects/switch":
                userOf(body);
                Connection connection = connection(code);
                if (!connection.devices.contains(device)) {
                    throw new Answer(404, "connect.device.not.found");
                }
                return mJson.createObjectNode().put("connectKey", code).set("user", user(connection.userId, true));
            case "products/list":
                userOf(body);
                ObjectNode products = mJson.createObjectNode();
                mProducts.forEach(products::set);
                return products;
            case "purchases/register":
                String productId = body.path("purchase").path("productId").asText();
                if (!mProducts.containsKey(productId)) {
                    throw new Answer(404, "product.not.found");
                }
                String tid = "T" + (++mSerial);
                mPurchases.put(tid, new String[]{userOf(body), productId, "INITIATED"});
                return mJson.createObjectNode().put("tid", tid);
            case "purchases/get":
                return mJson.createObjectNode().put("status", purchase(body)[2]);
            case "purchases/charge":
                String[] purchase = purchase(body);
                JsonNode data = readTree(body.path("purchase").path("purchaseData").asText());
                if (!purchase[1].equals(data.path("productId").asText())
                        || !body.path("purchase").path("tid").asText().equals(data.path("developerPayload").asText())) {
                    throw new Answer(400, "purchase.data.mismatch");
                }
                if (!purchase[2].equals("INITIATED")) {
                    throw new Answer(409, "purchase.already.charged");
                }
                purchase[2] = "CHARGED";
                return null;
            default:
                throw new Answer(404, "not.found");
        }
    }

    private JsonNode link(String kind, String call, JsonNode body) throws Answer {
        String key = kind + ":" + body.path("code").asText();
        String[] link = mLinks.get(key);
        switch (call) {
            case "create":
                String userId = userOf(body);
                if (link != null && !link[0].equals(userId)) {
                    throw new Answer(409, "link.taken");
                }
                mLinks.put(key, new String[]{userId, body.path("password").asText(null)});
                return null;
            case "apply":
                if (link == null) {
                    throw new Answer(404, "link.not.found");
                }
                if (link[1] != null && !link[1].equals(body.path("password").asText())) {
                    throw new Answer(401, "password.invalid");
                }
                return move(link[0]);
            case "check":
                if (link == null) {
                    throw new Answer(404, "link.not.found");
                }
                return null;
            case "remove":
                if (link == null || !link[0].equals(userOf(body))) {
                    throw new Answer(404, "link.not.found");
                }
                mLinks.remove(key);
                return null;
            default:
                throw new Answer(404, "not.found");
        }
    }

    private String token(JsonNode body) {
        return body.path("user").path("token").asText(null);
    }

    private String userOf(JsonNode body) throws Answer {
        String userId = mTokens.get(token(body));
        if (userId == null) {
            throw new Answer(401, "user.token.invalid");
        }
        return userId;
    }

    /** The user, with a new token when asked. */
    private ObjectNode user(String userId, boolean newToken) {
        ObjectNode user = mJson.createObjectNode().put("id", userId).put("name", mUserNames.get(userId));
        if (newToken) {
            String token = UUID.randomUUID().toString();
            mTokens.put(token, userId);
            user.put("token", token);
        }
        return user;
    }

    /** The user moves to the asking device: the tokens of its other devices end. */
    private ObjectNode move(String userId) {
        mTokens.values().removeIf(userId::equals);
        return user(userId, true);
    }

    private Connection connection(String key) throws Answer {
        Connection connection = mConnections.get(key);
        if (connection == null) {
            throw new Answer(404, "connect.not.found");
        }
        return connection;
    }

    private ObjectNode join(Connection connection, String key, String device, JsonNode body) {
        if (body.hasNonNull("deviceName")) {
            connection.names.put(device, body.get("deviceName").asText());
        }
        connection.devices.add(device);
        return mJson.createObjectNode().put("connectKey", key).put("deviceName", connection.names.get(device));
    }

    private String[] purchase(JsonNode body) throws Answer {
        String[] purchase = mPurchases.get(body.path("purchase").path("tid").asText());
        if (purchase == null || !purchase[0].equals(userOf(body))) {
            throw new Answer(404, "purchase.not.found");
        }
        return purchase;
    }

    private JsonNode readTree(String json) throws Answer {
        try {
            return mJson.readTree(json);
        } catch (IOException e) {
            throw new Answer(400, "purchase.data.invalid");
        }
    }
}
