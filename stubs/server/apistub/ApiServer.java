/*
 * Stand-in for the app's PHP server (the API behind R.string.url1): a small HTTP server on 127.0.0.1
 * that answers the endpoints the app calls, in the formats the app sends and parses. Its data starts
 * from data.json beside this file and lives in memory, per user, while it runs. Messages that the real
 * server hands over by other ways (an SMS with an OTP) go to its log.
 * The tests and the README's start command start it in-process.
 */
package apistub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the JSON data loaded at construction over HTTP on the loopback address, and also over
 * HTTPS when a keystore exists at start. Each request is parsed into a Request, routed by path to
 * a Handler and answered with its Reply. The handlers read and change one in-memory JSON object,
 * so a login's token or an OTP lasts while the process runs and is never written back to the file.
 */
public class ApiServer {

    public static final int DEFAULT_PORT = 8085;
    /** The https port for the hosts in stubs/hosts, with the certificate scripts/stub-tls.sh makes. */
    public static final int TLS_PORT = 443;

    /** A request: its headers (names in lower case), its query and form fields and its uploaded files. */
    public static class Request {
        public final String method, path;
        /**
         * The keys are case-insensitive, so header("Content-Type") finds the value whatever case
         * the client sent.
         */
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /**
         * Query and form fields share one map. Body fields are parsed after the query, so a body
         * field replaces a query field of the same name.
         */
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        public byte[] body = new byte[0];

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        /**
         * An absent field reads as "", so handlers can compare with equals without a null check.
         */
        public String field(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        public String header(String name) {
            String value = headers.get(name);
            return value == null ? "" : value;
        }
    }

    /** A reply: its status, content type and body. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(JsonElement json) {
            return json(200, json);
        }

        public static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(String text) {
            return new Reply(200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * serve does not catch an IOException thrown here, so it does not become a 500 reply; only
     * RuntimeExceptions do.
     */
    public interface Handler {
        Reply handle(Request request) throws IOException;
    }

    /**
     * Only the shape dd-mm-yyyy is checked: 31-12-1999 matches, and so does 99-99-0000, but
     * 1-1-1999 does not.
     */
    private static final Pattern DOB = Pattern.compile("\\d{2}-\\d{2}-\\d{4}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final int port;
    private final JsonObject data;
    private final PrintStream log;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Both stay null until start(), and tlsServer stays null when no keystore file exists.
     */
    private HttpServer server;
    private HttpsServer tlsServer;

    /**
     * Reads the whole file at once; it must hold a JSON object, or getAsJsonObject throws. The
     * four user paths are put before the other API objects are built with this server.
     */
    public ApiServer(int port, Path dataFile, PrintStream log) throws IOException {
        this.port = port;
        this.data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        this.log = log;
        handlers.put("/login.php", this::login);
        handlers.put("/register_user.php", this::registerUser);
        handlers.put("/varify_otp.php", this::verifyOtp);
        handlers.put("/student_status.php", this::studentStatus);
        new ContentApi(this);
        new LicenceApi(this);
        new BooksApi(this);
        new VideoPlatformApi(this);
        new NotesPhotoApi(this);
        new OfflineLicenceApi(this);
    }

    /** Answers requests for path with handler; a path ending in "/" answers every path below it. */
    public void handle(String path, Handler handler) {
        // A second call with the same path replaces the first handler.
        handlers.put(path, handler);
    }

    public Handler handler(String path) {
        return handlers.get(path);
    }

    /**
     * Tries the exact path first, then each prefix ending in "/" from longest to shortest. For
     * "/api/v1/x" it then tries "/api/v1/", "/api/" and "/" in turn, and returns the first match
     * or null.
     */
    Handler handlerFor(String path) {
        Handler handler = handlers.get(path);
        for (int slash = path.lastIndexOf('/'); handler == null && slash >= 0; slash = path.lastIndexOf('/', slash - 1)) {
            handler = handlers.get(path.substring(0, slash + 1));
        }
        return handler;
    }

    /** The data file beside this source, as the tests and the start command find it. */
    public static Path defaultDataFile() {
        return Paths.get("stubs/server/apistub/data.json");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        log.println("ApiServer listening on http://127.0.0.1:" + port + "/");
        Path store = Paths.get("target/stub-tls.p12");
        if (Files.exists(store)) {
            tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", TLS_PORT), 50);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext(store)));
            tlsServer.createContext("/", this::serve);
            tlsServer.setExecutor(Executors.newFixedThreadPool(4));
            tlsServer.start();
        }
    }

    /**
     * Opens the PKCS12 store with the password written in the code, for both the store and its
     * keys. Trust managers and randomness are left to the JDK defaults, and any
     * GeneralSecurityException comes out as an IOException.
     */
    private static SSLContext tlsContext(Path store) throws IOException {
        try (InputStream in = Files.newInputStream(store)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, "changeit".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        for (HttpServer running : new HttpServer[]{server, tlsServer}) {
            if (running != null) {
                // Stops at once, with no delay, then shuts the worker pool down. The cast holds
                // because start() gave each server a pool from Executors.newFixedThreadPool.
                running.stop(0);
                ((java.util.concurrent.ExecutorService) running.getExecutor()).shutdownNow();
            }
        }
    }

    public JsonObject data() {
        return data;
    }

    /**
     * A RuntimeException from parsing or from a handler becomes a 500 reply carrying the
     * exception's text, with the stack trace in the log. A path with no handler, even by prefix,
     * gets a 404.
     */
    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = parse(exchange);
            Handler handler = handlerFor(request.path);
            // Logs only the names of the fields, not their values.
            log.println(request.method + " " + request.path + " " + request.fields.keySet());
            reply = handler != null ? handler.handle(request)
                    : new Reply(404, "text/plain", ("No such page: " + request.path).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace(log);
            reply = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        // For HEAD the body's length goes in Content-Length, and -1 tells sendResponseHeaders that
        // no body follows.
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
        }
        exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(reply.body);
            }
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name, values.get(0)));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, request.fields);
        }
        try (InputStream in = exchange.getRequestBody()) {
            request.body = in.readAllBytes();
        }
        // Body fields come only from form-urlencoded or multipart bodies; any other body stays raw
        // in request.body.
        String type = request.header("Content-Type");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(request.body, StandardCharsets.ISO_8859_1), request.fields);
        } else if (type.startsWith("multipart/form-data")) {
            // Takes the text after boundary= up to the next ';', without quotes: from
            // multipart/form-data; boundary="xyz"; charset=utf-8 it gets xyz.
            parseMultipart(request, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
        }
        return request;
    }

    /**
     * Splits on '&' and skips empty pairs. A pair without '=' gets an empty value, and a later
     * duplicate replaces an earlier one: a=1&&b&a=2 gives a=2 and b="". URLDecoder turns '+' into
     * a space and %xx escapes into UTF-8 text.
     */
    private static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(Request request, String boundary) {
        // ISO-8859-1 maps each byte to one char and back, so uploaded file bytes come through the
        // string split unchanged.
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        // The preamble before the first delimiter and the closing "--" after the last have no
        // blank line, so the check below skips them.
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            // A part with a filename is stored as a file. One with only a name is a field, its
            // bytes read as UTF-8. A part with neither is ignored.
            if (fileName != null) {
                request.files.put(name, bytes);
                request.fileNames.put(name, fileName);
            } else if (name != null) {
                request.fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String head, String name) {
        // The [; ] before the name keeps "name" from matching inside "filename"; only quoted
        // values are found.
        java.util.regex.Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    // ---- users ----

    JsonObject userById(String uid) {
        // A linear search of the users array. Each user needs a uid, and the live object is
        // returned, so callers change the stored user.
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user whose uid and token the request's headers carry, or null. */
    JsonObject authorised(Request request) {
        JsonObject user = userById(request.header("uid"));
        if (user == null || !user.has("user_token")
                || !user.get("user_token").getAsString().equals(request.header("usertoken"))) {
            return null;
        }
        return user;
    }

    /**
     * The reply shape the handlers share: result 1 for success, 0 for failure, with a message.
     */
    static JsonObject result(int result, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", result);
        reply.addProperty("message", message);
        return reply;
    }

    /**
     * The first user whose username and password both equal the fields gets a new random 128-bit
     * token. It is written as hex without leading zeros, so it can be shorter than 32 characters,
     * and the previous token stops working.
     */
    private Reply login(Request request) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("username").getAsString().equals(request.field("username"))
                    && user.get("password").getAsString().equals(request.field("password"))) {
                byte[] token = new byte[16];
                random.nextBytes(token);
                user.addProperty("user_token", new java.math.BigInteger(1, token).toString(16));
                user.addProperty("device_id", request.field("device_id"));
                user.addProperty("fcm_token", request.field("fcm_token"));
                JsonObject reply = result(1, "Welcome " + user.get("fname").getAsString());
                for (String key : new String[]{"uid", "user_token", "fname", "mname", "lname", "email", "mobile",
                        "nickname", "dob", "gender", "photo_url", "home_index", "user_status"}) {
                    if (user.has(key)) {
                        reply.add(key, user.get(key));
                    }
                }
                return Reply.json(reply);
            }
        }
        return Reply.json(result(0, "Invalid username or password."));
    }

    private Reply registerUser(Request request) {
        JsonObject user = authorised(request);
        // The uid field must also name the user the headers authorise.
        if (user == null || !user.get("uid").getAsString().equals(request.field("uid"))) {
            return Reply.json(result(0, "Your session has expired. Please login again."));
        }
        String problem = checkSignUp(request);
        if (problem != null) {
            return Reply.json(result(0, problem));
        }
        // Six digits, zero-padded: a draw of 42 gives 000042. A new request replaces any OTP still
        // pending.
        String otp = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        user.addProperty("pending_otp", otp);
        log.println("SMS to " + request.field("mobile_number") + ": Your Onlinevarsity OTP is " + otp);
        return Reply.json(result(1, "An OTP has been sent to " + request.field("mobile_number")
                + ". Please enter it to complete the sign up."));
    }

    /**
     * Returns the message of the first failing check, in the order mobile, email, dob, nickname,
     * pincode, or null when all pass. A mobile number is an optional '+' and 10 to 13 digits, so
     * '+' followed by 12 digits passes and 9 digits fail.
     */
    private static String checkSignUp(Request request) {
        if (!request.field("mobile_number").matches("\\+?\\d{10,13}")) {
            return "Please enter a valid mobile number.";
        }
        if (!EMAIL.matcher(request.field("email")).matches()) {
            return "Please enter a valid email id.";
        }
        if (!DOB.matcher(request.field("dob")).matches()) {
            return "Please enter the date of birth as dd-mm-yyyy.";
        }
        if (request.field("nickname").isEmpty()) {
            return "Please enter a nick name.";
        }
        if (!request.field("pincode").matches("\\d{4,10}")) {
            return "Please enter a valid zip code.";
        }
        return null;
    }

    private Reply verifyOtp(Request request) {
        JsonObject user = authorised(request);
        if (user == null || !user.get("uid").getAsString().equals(request.field("uid"))) {
            return Reply.json(result(0, "Your session has expired. Please login again."));
        }
        if (!user.has("pending_otp")) {
            return Reply.json(result(0, "Please submit your details to get an OTP first."));
        }
        // The OTP must equal the stored one exactly, as text, so its leading zeros count.
        if (!user.get("pending_otp").getAsString().equals(request.field("otp"))) {
            return Reply.json(result(0, "The OTP you entered is wrong. Please try again."));
        }
        // The details are checked again as sent with the OTP, and those are the ones stored.
        String problem = checkSignUp(request);
        if (problem != null) {
            return Reply.json(result(0, problem));
        }
        user.remove("pending_otp");
        user.addProperty("mobile", request.field("mobile_number"));
        user.addProperty("email", request.field("email"));
        user.addProperty("dob", request.field("dob"));
        user.addProperty("nickname", request.field("nickname"));
        user.addProperty("pincode", request.field("pincode"));
        user.addProperty("registered", true);
        JsonObject reply = result(1, "You are registered.");
        reply.add("username", user.get("username"));
        reply.add("password", user.get("password"));
        return Reply.json(reply);
    }

    private Reply studentStatus(Request request) {
        JsonObject user = authorised(request);
        // This endpoint reads the uid from the field UID; field names, unlike header names, are
        // case-sensitive.
        if (user == null || !user.get("uid").getAsString().equals(request.field("UID"))) {
            return Reply.json(result(0, "Your session has expired. Please login again."));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("result", 1);
        reply.add("user_status", user.get("user_status"));
        return Reply.json(reply);
    }
}
