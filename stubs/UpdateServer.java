// Stand-in for the ourDisk download server, which can't be had here. It serves a folder of
// published files the way the launcher calls the server, on 127.0.0.1 only:
//   GET /api/dist/ourdisk/version          -> text of <folder>/version
//   GET /download/ourdisk/<name>           -> bytes of <folder>/<name>, with a Content-Length
//   GET /api/dist/ourdisk/checksum/<name>  -> SHA-256 hex of <folder>/<name>, computed when asked,
//                                             or the text of <folder>/<name>.sha256 where one is published
// Whatever is missing answers 404. No build step: java stubs/UpdateServer.java <port> <folder>
// (port 0 picks a free port; the port in use is printed on start).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class UpdateServer {
    private static Path folder;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/UpdateServer.java <port> <folder>");
            System.exit(2);
        }
        folder = Path.of(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/dist/ourdisk/version", ex -> send(ex, file("version"), false));
        server.createContext("/download/ourdisk/", ex -> send(ex, file(name(ex, "/download/ourdisk/")), false));
        server.createContext("/api/dist/ourdisk/checksum/", ex -> send(ex, file(name(ex, "/api/dist/ourdisk/checksum/")), true));
        server.createContext("/", ex -> send(ex, null, false));
        server.start();
        System.out.println("UpdateServer listening on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + folder);
    }

    private static String name(HttpExchange ex, String prefix) {
        return ex.getRequestURI().getPath().substring(prefix.length());
    }

    /** Only plain file names inside the folder; anything else counts as missing. */
    private static Path file(String name) {
        if (name.isEmpty() || name.contains("/") || name.startsWith(".")) return null;
        Path path = folder.resolve(name);
        return Files.isRegularFile(path) ? path : null;
    }

    private static void send(HttpExchange ex, Path path, boolean checksum) throws IOException {
        try (ex) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (path == null ? " -> 404" : ""));
            if (path == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            if (checksum) {
                Path published = path.resolveSibling(path.getFileName() + ".sha256");
                byte[] body = (Files.isRegularFile(published) ? Files.readString(published) : sha256(path))
                        .getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                return;
            }
            ex.sendResponseHeaders(200, Files.size(path));
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(path, out);
            }
        }
    }

    private static String sha256(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(Files.readAllBytes(path)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
