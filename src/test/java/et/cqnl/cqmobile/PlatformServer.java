package et.cqnl.cqmobile;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The platform server for the tests: keeps each JSON command POSTed to it and answers {}. */
final class PlatformServer {

    final List<String> requests = new CopyOnWriteArrayList<>();
    final String handlerUrl;

    PlatformServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        handlerUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/handler";
    }

    long count(String command) {
        return requests.stream().filter(request -> request.contains("\"cmd\":\"" + command + "\"")).count();
    }

    String configuration(String name) {
        return "CQMobilePlugin setConfiguration [\"" + name + "\", {\"handlerUrl\": \"" + handlerUrl + "\", \"staticBaseUrl\": \"http://127.0.0.1/\", \"applicationName\": \"Demo\"}]";
    }
}
