/*
 * Stand-in for the scan receiver of the Mac app ("serve", port 8765), which can't be had here: a small working
 * replacement written from WifiSender's calls. POST /upload stores the body under the X-Filename header's file
 * name in the given folder; POST /done writes book.md there, listing the pages received since the last /done in
 * name order. (The Mac app also makes book.pdf; this stand-in does not.) It listens on 127.0.0.1 only.
 *
 *   java stubs/ScanReceiverStandIn.java <folder> [port, default 8765]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public final class ScanReceiverStandIn {
    private final Path folder;
    private final TreeSet<String> pages = new TreeSet<>();
    private HttpServer server;

    public ScanReceiverStandIn(Path folder) {
        this.folder = folder;
    }

    /** Starts listening on 127.0.0.1:port and returns the bound port. */
    public int start(int port) throws IOException {
        Files.createDirectories(folder);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/done", this::done);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("X-Filename");
        if (!"POST".equals(ex.getRequestMethod()) || header == null || header.isBlank()) {
            reply(ex, 400, "X-Filename required");
            return;
        }
        // Only the name is kept, so a path in the header can't write outside the folder.
        String name = Path.of(header).getFileName().toString();
        try (InputStream body = ex.getRequestBody()) {
            Files.copy(body, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        synchronized (pages) {
            pages.add(name);
        }
        reply(ex, 200, "ok");
    }

    private void done(HttpExchange ex) throws IOException {
        List<String> lines = new ArrayList<>(List.of("# book", ""));
        synchronized (pages) {
            for (String page : pages) lines.add("![" + page + "](" + page + ")");
            pages.clear();
        }
        Files.write(folder.resolve("book.md"), lines, StandardCharsets.UTF_8);
        reply(ex, 200, "ok");
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/ScanReceiverStandIn.java <folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        new ScanReceiverStandIn(Path.of(args[0])).start(port);
        System.out.println("scan receiver stand-in on http://127.0.0.1:" + port + "/, storing in " + args[0]);
    }
}
