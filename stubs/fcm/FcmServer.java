// Stand-in for FCM's server, which can't be had here: it takes POST /fcm/send of the legacy HTTP
// send API on 127.0.0.1, answers as FCM does and prints each message it takes. Started by the
// README's command, or by tests through start(port).
package fcm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unlike FCM, this stub ignores the Authorization key and reports every registration id as a
 * success.
 */
public class FcmServer {

    /** Each message taken, as printed: "to <registration id>: <title> / <message>". */
    public static final BlockingQueue<String> MESSAGES = new LinkedBlockingQueue<>();
    private static final AtomicLong ids = new AtomicLong();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/fcm/send", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject data = request.getAsJsonObject("data");
            JsonArray results = new JsonArray();
            // Only registration_ids is read, so a request using "to", which FCM accepts, fails
            // here.
            for (JsonElement to : request.getAsJsonArray("registration_ids")) {
                String line = "to " + to.getAsString() + ": " + data.get("title").getAsString() + " / " + data.get("message").getAsString();
                System.out.println(line);
                MESSAGES.add(line);
                JsonObject result = new JsonObject();
                result.addProperty("message_id", "0:" + ids.incrementAndGet());
                results.add(result);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("multicast_id", ids.incrementAndGet());
            answer.addProperty("success", results.size());
            answer.addProperty("failure", 0);
            answer.addProperty("canonical_ids", 0);
            answer.add("results", results);
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9099;
        start(port);
        System.out.println("FCM stand-in at http://127.0.0.1:" + port + "/fcm/send");
    }
}
