/*
 * Stand-in for the app's remote servers, so the app can be tried on this machine. It stands in for
 * the app-status (deactivation) server, which here always answers that the app is deactivated, with
 * a short HTML message, and for the push server and the sample push server, which keep and print
 * each registration they receive (a GET on their path lists what they kept).
 *
 * Run: java stubs/StubServer.java [port]   (port 8089 by default, the one the shipped settings name)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    static final String DEACTIVATED = "{\"deactivated\": true, \"deactivationHTML\": "
            + "\"<html><body><h1>This app is no longer available</h1><p>It has been deactivated.</p></body></html>\"}";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app-status", exchange -> answer(exchange, DEACTIVATED));
        server.createContext("/push/register", registrations(new CopyOnWriteArrayList<>()));
        server.createContext("/sample/register", registrations(new CopyOnWriteArrayList<>()));
        server.start();
        System.out.println("Stub server on http://localhost:" + port);
    }

    static com.sun.net.httpserver.HttpHandler registrations(List<String> kept) {
        return exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                kept.add(body);
                System.out.println(exchange.getRequestURI().getPath() + " received: " + body);
            }
            answer(exchange, String.join("\n", kept));
        };
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
