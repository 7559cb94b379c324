// Stand-in: the incubation gateway, the game's server for incubation mode, as an HTTP server on
// loopback. It answers what IncubationGatewayClient posts under /<gameId>/: register makes a user
// with a password and opens a session, login checks the password and opens a new session, events
// and user attributes are kept for inspection and answered with no body, and a receipt is
// answered as a store answers an unpaid one. Run it with: java incubationgateway.IncubationGateway
// [port]
package incubationgateway;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IncubationGateway {

    /** A request the gateway received: its path below the game id and its JSON body. */
    public static class Request {
        public final String path;
        public final JsonElement body;

        Request(String path, JsonElement body) {
            this.path = path;
            this.body = body;
        }
    }

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();

    public IncubationGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        IncubationGateway gateway = new IncubationGateway(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("incubation gateway at " + gateway.url());
    }

    /** The incubationGatewayUrl to configure. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received so far on paths ending with the given text, oldest first. */
    public synchronized List<Request> requests(String pathEnd) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.endsWith(pathEnd)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The path is /<gameId>/<endpoint...>
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.indexOf('/', 1) + 1);
        JsonElement body = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonElement.class);
        synchronized (this) {
            requests.add(new Request(endpoint, body));
        }

        if (endpoint.equals("register")) {
            String user = UUID.randomUUID().toString();
            passwords.put(user, UUID.randomUUID().toString());
            answer(exchange, 200, credentials(user));
        } else if (endpoint.equals("login")) {
            String user = body.getAsJsonObject().get("platformUserId").getAsString();
            String password = body.getAsJsonObject().get("password").getAsString();
            if (password.equals(passwords.get(user))) {
                answer(exchange, 200, credentials(user));
            } else {
                answer(exchange, 401, error("wrong user or password"));
            }
        } else if (endpoint.equals("events") || endpoint.matches("users/[^/]+/attributes")) {
            // The client reads these answers as Void: no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else if (endpoint.equals("receipts/validate")) {
            answer(exchange, 402, error("the receipt is not paid"));
        } else {
            answer(exchange, 404, error("no such endpoint"));
        }
    }

    private JsonObject credentials(String user) {
        JsonObject account = new JsonObject();
        account.addProperty("platformUserId", user);
        account.addProperty("password", passwords.get(user));
        JsonObject credentials = new JsonObject();
        credentials.add("user", account);
        credentials.addProperty("sessionId", UUID.randomUUID().toString());
        credentials.addProperty("countryFromIp", "ZZ");
        return credentials;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
