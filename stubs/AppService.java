// Stand-in for the app service (https://api.app-service.example), which cannot be reached here.
// Run: java stubs/AppService.java PORT DIST_DIR TOKEN...
// Serves on 127.0.0.1:PORT a home page at /, a dashboard at /dashboard/<token> for guest and the
// given tokens (403 for any other), and the files of DIST_DIR at /dist/<name> (404 when missing).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.HashSet;
import java.util.List;

public class AppService {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dist = Path.of(args[1]);
        Set<String> tokens = new HashSet<>(List.of(args).subList(2, args.length));
        tokens.add("guest");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/")) {
                page(ex, 200, "App service", "<p>Open /dashboard/&lt;token&gt; for a dashboard.</p>");
            } else if (path.startsWith("/dashboard/")) {
                String token = path.substring("/dashboard/".length());
                if (tokens.contains(token)) page(ex, 200, "Dashboard", "<p>Dashboard for token " + token + "</p>");
                else page(ex, 403, "403 Forbidden", "<p>Unknown token.</p>");
            } else if (path.matches("/dist/[^/]+") && Files.isRegularFile(dist.resolve(path.substring(6)))) {
                byte[] body = Files.readAllBytes(dist.resolve(path.substring(6)));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            } else {
                page(ex, 404, "404 Not Found", "<p>" + path + "</p>");
            }
        });
        server.start();
        System.out.println("App service stand-in on http://127.0.0.1:" + port);
    }

    private static void page(HttpExchange ex, int code, String title, String body) throws IOException {
        byte[] html = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
            + "<style>html,body{background:#fff}</style></head><body><h1>" + title + "</h1>" + body
            + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, html.length);
        ex.getResponseBody().write(html);
        ex.close();
    }
}
