// Stand-in for Apple's iCloud servers (sign-in, two-step code, contacts and photo records, photo
// downloads), which a run cannot reach. A small local HTTP server on 127.0.0.1 answering what
// cloudapi.ICloudClient and its fetchers ask; point the app at it with the ICloudClient setting
// (shared preferences "icloud_server"/"base_url" or the system property "icloud.server.url").
package cloudapi.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The iCloud stand-in server. It keeps everything in files under a data folder:
 * <pre>
 *   accounts/&lt;Apple ID&gt;/account.properties   password=…, authMethod=0|1|2 (see session.SessionInfo)
 *   accounts/&lt;Apple ID&gt;/contacts.vcf         the account's contacts, vCard text (N, FN, TEL)
 *   accounts/&lt;Apple ID&gt;/photos/              the account's photos, one file each
 *   accounts/&lt;Apple ID&gt;/last_code.txt        written by the server: "sms 123456" or "device 123456",
 *                                           the code it last "sent" to the phone or trusted devices
 * </pre>
 * Requests (JSON bodies and replies; the session token travels in the header
 * {@code X-Apple-Session-Token}, or as {@code token} in a download URL):
 * <pre>
 *   POST auth/signin {accountName, password}          → {sessionToken, authMethod} | 401 {error}
 *   POST auth/verify/phone | auth/verify/trusteddevice → sends a new code
 *   POST auth/verify/phone/securitycode {code}         → 200 | 400 {error} (same for trusteddevice)
 *   GET  contacts/list                                 → {contacts: [{firstName, lastName, contactId,
 *                                                          phones: [{field, label}], etag}]}
 *   POST photos/records/query (CplQuery's JSON)        → {records: [...]} from startRank, pageSize a page
 *   GET  photos/download/&lt;file name&gt;?token=…           → the photo's bytes
 * </pre>
 * Contacts, photo records and downloads need a session whose code was verified.
 * Run: {@code java cloudapi.server.ICloudServer <data folder> [port]}, or {@link #start(int)}.
 */
public class ICloudServer {

    public static final int DEFAULT_PORT = 18080;

    private static final String HEADER_SESSION = "X-Apple-Session-Token";

    private final File dataDir;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    /** One signed-in session and the code last sent for it. */
    private static class Session {
        final String account;
        final int authMethod;
        volatile String pendingChannel;
        volatile String pendingCode;
        volatile boolean verified;

        Session(String account, int authMethod) {
            this.account = account;
            this.authMethod = authMethod;
        }
    }

    public ICloudServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ICloudServer <data folder> [port]");
            System.exit(2);
        }
        ICloudServer standIn = new ICloudServer(new File(args[0]));
        String url = standIn.start(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        System.out.println("iCloud stand-in at " + url + " serving " + args[0]);
    }

    /**
     * Starts listening on 127.0.0.1 (port 0 picks a free one) and returns the base URL.
     */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return getBaseUrl();
    }

    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(1);
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && "auth/signin".equals(path)) {
                signIn(exchange);
            } else if ("POST".equals(method) && ("auth/verify/phone".equals(path)
                    || "auth/verify/trusteddevice".equals(path))) {
                sendCode(exchange, path.endsWith("phone") ? "sms" : "device");
            } else if ("POST".equals(method) && path.startsWith("auth/verify/") && path.endsWith("/securitycode")) {
                verifyCode(exchange, path.startsWith("auth/verify/phone/") ? "sms" : "device");
            } else if ("GET".equals(method) && "contacts/list".equals(path)) {
                contacts(exchange);
            } else if ("POST".equals(method) && "photos/records/query".equals(path)) {
                photoRecords(exchange);
            } else if ("GET".equals(method) && path.startsWith("photos/download/")) {
                download(exchange, URLDecoder.decode(path.substring("photos/download/".length()), "UTF-8"));
            } else {
                error(exchange, 404, "Not found: " + path);
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "Bad request: " + e);
        } finally {
            exchange.close();
        }
    }

    private void signIn(HttpExchange exchange) throws IOException {
        JsonObject body = readJson(exchange);
        String account = body.has("accountName") ? body.get("accountName").getAsString() : "";
        String password = body.has("password") ? body.get("password").getAsString() : "";
        Properties props = accountProperties(account);
        if (props == null || !password.equals(props.getProperty("password"))) {
            error(exchange, 401, "Your Apple ID or password was incorrect.");
            return;
        }
        byte[] tokenBytes = new byte[24];
        random.nextBytes(tokenBytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
        Session session = new Session(account, Integer.parseInt(props.getProperty("authMethod", "0").trim()));
        sessions.put(token, session);
        JsonObject reply = new JsonObject();
        reply.addProperty("sessionToken", token);
        reply.addProperty("authMethod", session.authMethod);
        send(exchange, 200, reply);
    }

    private void sendCode(HttpExchange exchange, String channel) throws IOException {
        Session session = sessions.get(headerToken(exchange));
        if (session == null) {
            error(exchange, 401, "Not signed in.");
            return;
        }
        if (session.authMethod == 1 && "device".equals(channel)) {
            error(exchange, 400, "This account has no trusted device.");
            return;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        session.pendingChannel = channel;
        session.pendingCode = code;
        Files.write(new File(accountDir(session.account), "last_code.txt").toPath(),
                (channel + " " + code + "\n").getBytes(StandardCharsets.UTF_8));
        JsonObject reply = new JsonObject();
        reply.addProperty("sent", true);
        reply.addProperty("channel", channel);
        send(exchange, 200, reply);
    }

    private void verifyCode(HttpExchange exchange, String channel) throws IOException {
        Session session = sessions.get(headerToken(exchange));
        if (session == null) {
            error(exchange, 401, "Not signed in.");
            return;
        }
        JsonObject body = readJson(exchange);
        String code = body.has("code") ? body.get("code").getAsString().trim() : "";
        if (!channel.equals(session.pendingChannel) || !code.equals(session.pendingCode)) {
            error(exchange, 400, "Incorrect verification code.");
            return;
        }
        session.verified = true;
        session.pendingCode = null;
        JsonObject reply = new JsonObject();
        reply.addProperty("verified", true);
        send(exchange, 200, reply);
    }

    private void contacts(HttpExchange exchange) throws IOException {
        Session session = verifiedSession(exchange, headerToken(exchange));
        if (session == null) {
            return;
        }
        File vcf = new File(accountDir(session.account), "contacts.vcf");
        String text = vcf.isFile() ? new String(Files.readAllBytes(vcf.toPath()), StandardCharsets.UTF_8) : "";
        JsonArray contacts = new JsonArray();
        // Unfold continuation lines, then read one card at a time.
        String[] lines = text.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "").split("\n");
        JsonObject card = null;
        for (String line : lines) {
            String upper = line.toUpperCase();
            if (upper.startsWith("BEGIN:VCARD")) {
                card = new JsonObject();
                card.addProperty("firstName", "");
                card.addProperty("lastName", "");
                card.addProperty("contactId", "contact-" + (contacts.size() + 1));
                card.add("phones", new JsonArray());
            } else if (card != null && upper.startsWith("END:VCARD")) {
                card.addProperty("etag", "C=" + Integer.toHexString(card.toString().hashCode()));
                contacts.add(card);
                card = null;
            } else if (card != null && line.indexOf(':') > 0) {
                String name = upper.substring(0, line.indexOf(':'));
                String value = line.substring(line.indexOf(':') + 1);
                String property = name.split(";")[0];
                if ("N".equals(property)) {
                    String[] parts = value.split(";", -1);
                    card.addProperty("lastName", parts[0]);
                    card.addProperty("firstName", parts.length > 1 ? parts[1] : "");
                } else if ("FN".equals(property) && card.get("firstName").getAsString().isEmpty()
                        && card.get("lastName").getAsString().isEmpty()) {
                    card.addProperty("firstName", value);
                } else if ("TEL".equals(property)) {
                    JsonObject phone = new JsonObject();
                    phone.addProperty("field", value.trim());
                    phone.addProperty("label", telLabel(name));
                    card.getAsJsonArray("phones").add(phone);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("contacts", contacts);
        send(exchange, 200, reply);
    }

    /** The first TYPE of a TEL property ("TEL;TYPE=CELL,VOICE" or "TEL;HOME"), "" when none. */
    private static String telLabel(String name) {
        for (String param : name.split(";")) {
            String type = param.startsWith("TYPE=") ? param.substring(5) : param;
            if (!param.equals("TEL") && !type.isEmpty() && !type.contains("=")) {
                return type.split(",")[0];
            }
        }
        return "";
    }

    private void photoRecords(HttpExchange exchange) throws IOException {
        String token = headerToken(exchange);
        Session session = verifiedSession(exchange, token);
        if (session == null) {
            return;
        }
        JsonObject query = readJson(exchange);
        int startRank = 0;
        for (JsonElement filter : query.getAsJsonObject("filter").getAsJsonArray("filters")) {
            JsonObject f = filter.getAsJsonObject();
            if ("startRank".equals(f.get("name").getAsString())) {
                startRank = f.getAsJsonObject("value").get("value").getAsInt();
            }
        }
        int pageSize = query.has("pageSize") ? query.get("pageSize").getAsInt() : 60;
        List<File> photos = photoFiles(session.account);
        JsonArray records = new JsonArray();
        for (int i = startRank; i < photos.size() && i < startRank + pageSize; i++) {
            File photo = photos.get(i);
            // fields comes before created/modified and filenameEnc before resOriginalRes, the
            // order the client's parser reads them in.
            JsonObject record = new JsonObject();
            record.addProperty("recordName", "photo-" + i);
            record.addProperty("recordType", "CPLMaster");
            JsonObject fields = new JsonObject();
            JsonObject fileName = new JsonObject();
            fileName.addProperty("value", Base64.getEncoder().encodeToString(
                    photo.getName().getBytes(StandardCharsets.UTF_8)));
            fileName.addProperty("type", "ENCRYPTED_BYTES");
            fields.add("filenameEnc", fileName);
            JsonObject res = new JsonObject();
            JsonObject resValue = new JsonObject();
            resValue.addProperty("downloadURL", getBaseUrl() + "photos/download/"
                    + URLEncoder.encode(photo.getName(), "UTF-8").replace("+", "%20")
                    + "?token=" + token);
            resValue.addProperty("size", photo.length());
            res.add("value", resValue);
            res.addProperty("type", "ASSETID");
            fields.add("resOriginalRes", res);
            record.add("fields", fields);
            JsonObject created = new JsonObject();
            created.addProperty("timestamp", photo.lastModified());
            record.add("created", created);
            JsonObject modified = new JsonObject();
            modified.addProperty("timestamp", photo.lastModified());
            record.add("modified", modified);
            records.add(record);
        }
        JsonObject reply = new JsonObject();
        reply.add("records", records);
        send(exchange, 200, reply);
    }

    private void download(HttpExchange exchange, String fileName) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String token = query != null && query.startsWith("token=") ? query.substring(6) : null;
        Session session = verifiedSession(exchange, token);
        if (session == null) {
            return;
        }
        File photo = null;
        for (File candidate : photoFiles(session.account)) {
            if (candidate.getName().equals(fileName)) {
                photo = candidate;
            }
        }
        if (photo == null) {
            error(exchange, 404, "No such photo: " + fileName);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, photo.length());
        try (InputStream in = new FileInputStream(photo); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    private Session verifiedSession(HttpExchange exchange, String token) throws IOException {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || !session.verified) {
            error(exchange, 401, session == null ? "Not signed in." : "Verification code needed.");
            return null;
        }
        return session;
    }

    private List<File> photoFiles(String account) {
        File[] files = new File(accountDir(account), "photos").listFiles(File::isFile);
        List<File> list = new ArrayList<>(files == null ? new ArrayList<>() : Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    private File accountDir(String account) {
        return new File(new File(dataDir, "accounts"), account);
    }

    /** The account's properties, or null when there is no such account. */
    private Properties accountProperties(String account) throws IOException {
        if (account.isEmpty() || account.contains("/") || account.contains("\\") || account.startsWith(".")) {
            return null;
        }
        File file = new File(accountDir(account), "account.properties");
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    private static String headerToken(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst(HEADER_SESSION);
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String text = new String(bytes, StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        send(exchange, status, reply);
    }

    private static void send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
