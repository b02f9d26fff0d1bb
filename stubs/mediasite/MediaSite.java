/*
 * Stand-in for the temple's media site (media.temple-site.example), which can't be reached here.
 * A plain static file server: GET /<path> answers 200 with the bytes of stubs/site/<path>, or 404
 * when no such file exists. The app's URLs stay as they are: runs and tests send them here through
 * the JVM's HTTP proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, see pom.xml).
 *
 * By hand: java stubs/mediasite/MediaSite.java [port] [root]   (defaults: 18089, stubs/site)
 */
package mediasite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MediaSite {

    private final Path root;

    public MediaSite(int port, Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
        byte[] body;
        int status;

        if (file.startsWith(root) && Files.isRegularFile(file)) {
            status = 200;
            body = Files.readAllBytes(file);
        } else {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/site");
        new MediaSite(port, root);
        System.out.println("Media site stand-in serving " + root + " on 127.0.0.1:" + port);
    }
}
