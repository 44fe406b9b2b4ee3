/*
 * Runs a JDK HttpServer on localhost port 8765. It serves files from a new temporary copy of the
 * stubs/server directory, so tests can edit or delete served files without touching the originals.
 * The constructor finishes copying before it binds the port, and close stops the server at once.
 * Only one instance can hold the port, so each test closes its server before another starts one.
 */
package socrates.quotes.dubapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The tests' own copy of the stand-in media and feed server: serves a temporary copy of
 * stubs/server on http://localhost:8765/, which a test may change through {@link #file(String)}.
 */
final class StubServer implements AutoCloseable {

    static final String URL = "http://localhost:8765/";

    private final File root;
    private final HttpServer server;

    StubServer() throws IOException {
        Path source = new File("stubs/server").toPath();
        Path copy = Files.createTempDirectory("stub-server");
        // Files.walk yields each directory before its contents, so parents are created before
        // files are copied into them. The walk begins with source itself, whose empty relative
        // path resolves to copy.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = copy.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        root = copy.toFile();
        // Backlog 0 leaves the system default. Binding throws if port 8765 is already taken.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    File file(String path) {
        // A request path such as /news.xml maps to news.xml under the temporary root.
        return new File(root, path);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = file(exchange.getRequestURI().getPath());
        // Directories and missing files both get a 404 with no body, which -1 requests.
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        // The type is chosen by file extension alone: .wav gives audio, .xml gives RSS, and
        // anything else gives HTML. For example, news.xml is sent as application/rss+xml.
        String type = name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".xml") ? "application/rss+xml" : "text/html";
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent, so the response has a fixed length rather than chunked
        // encoding.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
