/*
 * Runs a local HTTP server on a free loopback port for the app's tests and records each request's
 * path and body in arrival order. It answers every request with an empty JSON object, except
 * requests for the Dutch online translation file, which get a fixed JSON set. A test points the
 * app at this server with the command from configuration(), then reads the recorded list through
 * count() and downloads() to check what the app sent or fetched.
 */
package et.cqnl.cqmobile;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The platform server for the tests: keeps the path and body of each request and answers {} to
 * JSON commands, and serves one online translation file, Dutch, for any application.
 */
final class PlatformServer {

    /**
     * Each entry is the path and the body joined by one space; the list is thread-safe because the
     * server's handler thread appends while the test thread reads.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    static final String DUTCH = "{\"__LastModifiedDateTime\": \"2024-05-01T12:00:00Z\", \"SingleMessage\": \"Er is 1 bericht\"}";
    final String baseUrl;
    final String handlerUrl;

    PlatformServer() throws Exception {
        // Port 0 lets the system pick a free port, so parallel tests never clash; a backlog of 0
        // takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only the end of the path is matched, so this file name under any folder gets the
            // Dutch set, and every other path gets {}.
            byte[] answer = (exchange.getRequestURI().getPath().endsWith("App.Online.nl.json.ashx") ? DUTCH : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The port is read after the server starts, so the url holds the port the system picked.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        handlerUrl = baseUrl + "handler";
    }

    /**
     * Matches "cmd":"name" written with no spaces, so a body that puts a space after the colon is
     * not counted.
     */
    long count(String command) {
        return requests.stream().filter(request -> request.contains("\"cmd\":\"" + command + "\"")).count();
    }

    long downloads() {
        // Entries start with the path, so this counts only translation file fetches under
        // /Languages/.
        return requests.stream().filter(request -> request.startsWith("/Languages/")).count();
    }

    /**
     * Builds the console command that names a configuration and points the handler at /handler and
     * static files at the server root.
     */
    String configuration(String name) {
        return "CQMobilePlugin setConfiguration [\"" + name + "\", {\"handlerUrl\": \"" + handlerUrl + "\", \"staticBaseUrl\": \"" + baseUrl + "\", \"applicationName\": \"Demo\"}]";
    }
}
