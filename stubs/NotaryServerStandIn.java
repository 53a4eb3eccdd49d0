/*
 * STAND-IN for the notary records server, which can't be had here: a small working server that
 * keeps the records it is sent, in memory, for as long as it runs.
 *   GET  /api/servercheck  -> 200 {"status":"UP","records":N}
 *   POST /api/readbio      -> a JSON body is kept: 200 {"id":N,"status":"saved"}; anything else 400
 * Run (Jackson on the classpath): java -cp <classpath> stubs/NotaryServerStandIn.java [port]   (default 8092)
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotaryServerStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<JsonNode> RECORDS = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/servercheck", exchange ->
                answer(exchange, 200, Map.of("status", "UP", "records", RECORDS.size())));
        server.createContext("/api/readbio", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, Map.of("error", "POST a JSON record"));
                return;
            }
            JsonNode record;
            try {
                record = MAPPER.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                record = null;
            }
            if (record == null || record.isMissingNode()) {
                answer(exchange, 400, Map.of("error", "body is not JSON"));
                return;
            }
            synchronized (RECORDS) {
                RECORDS.add(record);
                answer(exchange, 200, Map.of("id", RECORDS.size(), "status", "saved"));
            }
        });
        server.start();
        System.out.println("Notary server stand-in on http://localhost:" + port + "/api");
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
