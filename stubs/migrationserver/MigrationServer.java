// Stand-in for the app's own server at datamigration.example, which a run cannot reach: it hands out the list of
// apps whose data is not moved (POST /whiteList, which BlackListHelper caches as its blacklist). A small local HTTP
// server on 127.0.0.1 that reads the list from a file. The app names the server's host in its URLs, so it is
// reached through the host's HTTP proxy setting (the JVM's http.proxyHost/http.proxyPort, which Android sets
// from its global proxy): the requests arrive here in proxy form and are answered for that host only.
package migrationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.jalvovia.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The datamigration.example stand-in. Its list file holds the list's version on the first line and one package
 * name a line after it. Requests carry the form fields {@code nonce} and {@code sign} (MD5 hex of the nonce and the
 * secret the app and its server share); {@code POST /whiteList} answers
 * {@code {"code":200,"value":"<version>,<package>,..."}}, an unsigned request gets 403, any other path 404 and
 * any other host 502.
 * Run: {@code java migrationserver.MigrationServer <list file> [port]}, or {@link #start(int)}.
 */
public class MigrationServer {

    public static final String HOST = "datamigration.example";

    private final File listFile;
    private HttpServer server;

    public MigrationServer(File listFile) {
        this.listFile = listFile;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: MigrationServer <list file> [port]");
            System.exit(2);
        }
        int port = new MigrationServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(HOST + " stand-in: proxy 127.0.0.1:" + port + " serving " + args[0]);
    }

    /** Starts listening on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || !host.split(":")[0].equals(HOST)) {
            reply(exchange, 502, "{\"code\":502}");
            return;
        }
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String nonce = form.get("nonce");
        if (!"POST".equals(exchange.getRequestMethod()) || nonce == null
                || !HttpUtil.md5(nonce + HttpUtil.signSecret()).equals(form.get("sign"))) {
            reply(exchange, 403, "{\"code\":403}");
        } else if ("/whiteList".equals(exchange.getRequestURI().getPath())) {
            List<String> lines = Files.readAllLines(listFile.toPath(), StandardCharsets.UTF_8);
            lines.removeIf(String::isEmpty);
            reply(exchange, 200, "{\"code\":200,\"value\":\"" + String.join(",", lines) + "\"}");
        } else {
            reply(exchange, 404, "{\"code\":404}");
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
