// Stand-in for the app's backend: the HTTP side. It answers POST /api/?_method=... (form fields or multipart
// files, with the session key in _sessionKey) with the JSON the app reads, serves the stored files under
// /files/, the data's placeholder art under /art/ and plain pages under /services/ (PayPal's approval page
// among them). Start it with BackendServer.start(0) in a test, or alone with main(port). Its data starts from
// stubs/server-data (or the folder the system property backend.data names).
package com.zalrolix.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class BackendServer {

    /** One request to /api/: its fields (query and body together), repeated fields, and uploaded files. */
    public static final class Request {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, List<String>> lists = new HashMap<>();
        public final Map<String, Upload> files = new LinkedHashMap<>();

        public String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value.trim();
        }

        public List<String> list(String name) {
            List<String> values = lists.get(name);
            return values == null ? new ArrayList<String>() : values;
        }

        void put(String name, String value) {
            fields.put(name, value);
            lists.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    /** A file part: its file name and bytes. */
    public static final class Upload {
        public final String fileName;
        public final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        /** The bytes, unzipped when they are gzip data (the app sends its carts gzipped). */
        public String text() throws IOException {
            byte[] bytes = data;
            if (bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
                bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(bytes)));
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer http;
    private final BackendService service;

    private BackendServer(HttpServer http, BackendService service) {
        this.http = http;
        this.service = service;
    }

    /** Starts on 127.0.0.1 at the given port (0 = a free one) with the data of the default data folder. */
    public static BackendServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("backend.data", "stubs/server-data")));
    }

    public static BackendServer start(int port, File dataFolder) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        File storage = Files.createTempDirectory("backend-files").toFile();
        final BackendServer server = new BackendServer(http, new BackendService(dataFolder, storage));
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        server.service.setBaseUrl(server.url());
        return server;
    }

    /** The base URL for the app's custom server setting, e.g. http://127.0.0.1:40123 (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public BackendService service() {
        return service;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendServer server = start(port);
        System.out.println("Backend stand-in listening at " + server.url() + " (data " + new File(System.getProperty("backend.data", "stubs/server-data")).getAbsolutePath() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/") || path.startsWith("/art/")) {
                File file = path.startsWith("/art/") ? service.artFile(path.substring("/art/".length())) : service.storedFile(path.substring("/files/".length()));
                if (file == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
                }
                return;
            }
            if (path.startsWith("/services/")) {
                String page = path.substring(path.lastIndexOf('/') + 1);
                Request query = new Request();
                parseForm(exchange.getRequestURI().getRawQuery(), query);
                String html = page.equals("paypal_approve.php") ? service.payPalPage(query.get("token"))
                        : "<html><body><h1>" + page.replace(".php", "") + "</h1></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!path.startsWith("/api")) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Request request = new Request();
            parseForm(exchange.getRequestURI().getRawQuery(), request);
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
                parseMultipart(body, contentType, request);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), request);
            }
            service.awaitUploadGate(request.get("_method"));
            String answer = service.call(request.get("_method"), request);
            send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject error = BackendService.fail(ServerError.SERVER_DOWN, "Server error: " + e);
            send(exchange, 200, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Error codes the app knows (ServerResponseErrorCode). */
    interface ServerError {
        int NO_SUCH_METHOD = 1;
        int METHOD_DISABLED = 2;
        int SESSIONKEY_INVALID = 3;
        int SERVER_DOWN = 4;
        int INVALID_PROMOCODE = 5;
        int EMAIL_PASSWORD_NOT_MATCH = 7;
        int PROMOCODE_ITEMS_NOT_MATCH = 8;
        int MISSING_PHOTOS = 11;
        int PAYMENT_FAILED = 12;
        int EMAIL_EXIST = 16;
        int MOBILENUMBER_EXIST = 27;
        int PHONE_NOT_VERIFIED = 41;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType == null ? "application/octet-stream" : contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String text, Request request) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            request.put(decode(name), equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
    }

    // The app builds some query strings without encoding them; a value that does not decode is kept as sent.
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static void parseMultipart(byte[] body, String contentType, Request request) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).split(";")[0].trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, marker, 0);
        while (start >= 0) {
            int headerStart = start + marker.length;
            if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, marker, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int dataEnd = next;
            if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
                dataEnd -= 2;
            }
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    request.files.put(name, new Upload(fileName, data));
                } else {
                    request.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
