package gameserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's server (not rebuilt), on this machine: answers a POST of an action with
 * the body in the folder's file of that action ("ptask/list" reads ptask_list.json), a GET with
 * the folder's file of that path (an apk to download), and 404 where there is no file. Prints
 * each request and keeps it in requests as "action body", with the last one's headers.
 */
public class GameServer {
    private final HttpServer server;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile Headers lastHeaders;

    /**
     * Serves the folder on port, or on a free port when port is 0.
     */
    public GameServer(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath().substring(1);
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                lastHeaders = exchange.getRequestHeaders();
                System.out.println("GameServer " + exchange.getRequestMethod() + " " + path + " " + body
                        + " sign=" + lastHeaders.getFirst("sign") + " timestamp=" + lastHeaders.getFirst("timestamp"));
                requests.add(path + " " + body);
                boolean post = "POST".equals(exchange.getRequestMethod());
                File file = new File(folder, post ? path.replace('/', '_') + ".json" : path);
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] data = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, data.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data);
                    }
                }
                exchange.close();
            }
        });
    }

    /**
     * Starts and returns the base URL that Constant.BASE_URL takes.
     */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
