// Stand-in for the website the mod calls (see README): a loopback HTTP server serving a folder.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves a folder: a path ending in "/" is answered with that folder's index.json, any other path
 * with that file, 404 when there is none or the path leaves the folder. Each request is printed on
 * standard error.
 */
public final class Site {
    private Site() {
    }

    /**
     * Listens on the port of {@code base} when it names 127.0.0.1 or localhost, on every loopback
     * address of both names, so links to either host reach it.
     */
    public static void start(URI base, Path dir) throws IOException {
        String host = base.getHost();
        if (!"127.0.0.1".equals(host) && !"localhost".equalsIgnoreCase(host)) {
            System.err.println("site: not started, " + base + " is not on loopback");
            return;
        }
        int port = base.getPort() >= 0 ? base.getPort() : 80;
        Path root = dir.toAbsolutePath().normalize();
        Set<InetAddress> addresses = new LinkedHashSet<>(List.of(InetAddress.getByName("127.0.0.1")));
        addresses.addAll(List.of(InetAddress.getAllByName("localhost")));
        for (InetAddress address : addresses) {
            if (!address.isLoopbackAddress()) {
                continue;
            }
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress(address, port), 0);
            } catch (IOException err) {
                // 127.0.0.1 must work; another loopback address (::1) may be missing on this machine.
                if (address.getAddress().length == 4) {
                    throw err;
                }
                System.err.println("site: cannot listen on " + address + ": " + err);
                continue;
            }
            server.createContext("/", exchange -> serve(root, exchange));
            server.start();
        }
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        try {
            Path file = root.resolve(path.substring(1)).normalize();
            if (path.endsWith("/")) {
                file = file.resolve("index.json");
            }
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
        } catch (InvalidPathException bad) {
            // not a file name: answered 404
        }
        int status = body == null ? 404 : 200;
        System.err.println("site: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
