/*
 * Replacement for the cloud save server, which can't be had here: a small HTTP server on 127.0.0.1 that stores
 * saves for real, in memory, per game, channel and user.
 * GET /getuserdata?gameId&channelId&secret&version&userId answers a code byte (1: the save follows, 2: no save
 * yet, 0: wrong secret), then the stored version and a new token as little-endian ints, then with code 1 the
 * stored gzipped save.
 * POST /saveuserdata?gameId&channelId&secret&version&userId&token stores the gzipped body and version when the
 * token is the one last given to that user and answers {"code":1,...}; else {"code":0,...}.
 * Run: java -cp target/classes cloudsave.CloudSaveServer PORT SECRET
 */
package cloudsave;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudSaveServer {
    /** One user's save: data is null until the first upload. */
    public static class Save {
        public int version;
        public int token;
        public byte[] data;
    }

    /** The saves by "gameId/channelId/userId". */
    public final Map<String, Save> saves = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String secret;
    private final SecureRandom random = new SecureRandom();

    public CloudSaveServer(int port, String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getuserdata", this::getUserData);
        server.createContext("/saveuserdata", this::saveUserData);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static String key(String gameId, String channelId, String userId) {
        return gameId + "/" + channelId + "/" + userId;
    }

    private void getUserData(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!secret.equals(query.get("secret"))) {
            out.write(0);
        } else {
            Save save = saves.computeIfAbsent(key(query), k -> new Save());
            synchronized (save) {
                save.token = random.nextInt();
                out.write(save.data == null ? 2 : 1);
                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(save.version).putInt(save.token).array());
                if (save.data != null) {
                    out.write(save.data);
                }
            }
        }
        reply(exchange, out.toByteArray());
    }

    private void saveUserData(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        byte[] body = exchange.getRequestBody().readAllBytes();
        Save save = saves.get(key(query));
        String answer;
        if (!secret.equals(query.get("secret"))) {
            answer = "{\"code\":0,\"msg\":\"wrong secret\"}";
        } else if (save == null || !String.valueOf(save.token).equals(query.get("token"))) {
            answer = "{\"code\":0,\"msg\":\"token expired\"}";
        } else {
            synchronized (save) {
                save.version = Integer.parseInt(query.get("version"));
                save.data = body;
            }
            answer = "{\"code\":1,\"msg\":\"saved\"}";
        }
        reply(exchange, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String key(Map<String, String> query) {
        return key(query.get("gameId"), query.get("channelId"), query.get("userId"));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new CloudSaveServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("cloud save server on 127.0.0.1:" + args[0]);
    }
}
