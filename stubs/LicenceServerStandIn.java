/*
 * STAND-IN for the license server, which can't be had here. It answers every request (public key,
 * license, anything else) with 403 and a short refusal: it holds no key and issues no license, so
 * nothing lets the service pass its license check.
 * Run: java stubs/LicenceServerStandIn.java [port]   (default 8091)
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServerStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "License refused: this server issues no key and no license"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("License server stand-in refusing on port " + port);
    }
}
