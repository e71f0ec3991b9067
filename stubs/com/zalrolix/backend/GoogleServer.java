// Stand-in for the Google services that the photo picker calls: the OAuth token and userinfo endpoints
// (accounts.google.com, www.googleapis.com/oauth2), Drive v3 (www.googleapis.com/drive/v3: files list and
// media) over a drive folder on this machine, and the Photos Library API (photoslibrary.googleapis.com
// and content-photoslibrary.googleapis.com: albums and mediaItems:search) over a photos folder whose
// sub-folders are the albums. Tokens it issues are checked on every call (401 otherwise); lists come in
// pages with nextPageToken. Start it with GoogleServer.start(drive, photos) and route those hosts to url().
package com.zalrolix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves the Google sign-in, Drive and Photos calls from two local folders, with ids made from
 * paths, and sets shared across calls hold the tokens it issued. Unlike Google, it checks no
 * client id or secret. Its tokens never lapse with time, only when expireAccessTokens is called.
 */
public class GoogleServer extends LoopbackServer {
    public static final String[] HOSTS = {"accounts.google.com", "www.googleapis.com", "photoslibrary.googleapis.com",
            "content-photoslibrary.googleapis.com"};
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents");

    private final File drive;
    private final File photos;
    private final Set<String> usedCodes = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();

    private GoogleServer(HttpServer http, File drive, File photos) {
        super(http);
        this.drive = drive;
        this.photos = photos;
    }

    public static GoogleServer start(File drive, File photos) throws IOException {
        HttpServer http = loopback();
        GoogleServer server = new GoogleServer(http, drive, photos);
        http.createContext("/o/oauth2/token", server::token);
        http.createContext("/oauth2/v1/userinfo", server::userInfo);
        http.createContext("/drive/v3/files", server::driveFiles);
        http.createContext("/v1/albums", server::albums);
        http.createContext("/v1/mediaItems:search", server::mediaItems);
        http.createContext("/media/", server::media);
        http.start();
        return server;
    }

    /** Access tokens expire: the ones issued so far stop working. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    private synchronized void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parameters(new String(readAll(exchange), StandardCharsets.UTF_8));
        // Any non-empty code is taken once, whether or not it was issued, and refresh tokens are
        // never revoked, whereas Google accepts only codes it issued.
        String grant = form.get("grant_type");
        // a server auth code (made by the sign-in stand-in) is good once
        boolean granted = "authorization_code".equals(grant) ? !form.getOrDefault("code", "").isEmpty() && usedCodes.add(form.get("code"))
                : "refresh_token".equals(grant) && refreshTokens.contains(form.get("refresh_token"));
        if (!granted) {
            // The error comes as an object with a status inside "error", whereas Google's token
            // endpoint gives the error code as a string in "error".
            sendJson(exchange, 400, error("invalid_grant"));
            return;
        }
        JsonObject answer = new JsonObject();
        String accessToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 3600);
        if ("authorization_code".equals(grant)) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.add(refreshToken);
            answer.addProperty("refresh_token", refreshToken);
        }
        sendJson(exchange, 200, answer);
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", "110000000000000000001");
        answer.addProperty("name", "Stand-in User");
        sendJson(exchange, 200, answer);
    }

    /** files list (q: "'id' in parents" or sharedWithMe, which nothing is here) and files/{id}?alt=media. */
    private void driveFiles(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        // A file id path always yields the file's bytes, whatever alt says, whereas Drive returns
        // metadata unless alt=media is given.
        if (path.startsWith("/drive/v3/files/")) {
            sendFile(exchange, file(drive, path.substring("/drive/v3/files/".length())));
            return;
        }
        List<File> listed = new ArrayList<>();
        // Only the first "'id' in parents" clause of q counts. Other clauses, such as trashed or
        // mimeType filters, are ignored, unlike on Drive.
        Matcher parent = IN_PARENTS.matcher(query.getOrDefault("q", ""));
        File folder = parent.find() ? file(drive, parent.group(1)) : null;
        if (folder != null && folder.isDirectory()) {
            listed.addAll(sorted(folder.listFiles(file -> file.isDirectory() || mimeType(file) != null)));
        }
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int to = Math.min(listed.size(), from + Integer.parseInt(query.getOrDefault("pageSize", "100")));
        JsonArray files = new JsonArray();
        for (File file : listed.subList(from, to)) {
            // Every field is filled whatever the fields parameter asks for, whereas Drive v3
            // returns only the requested fields beyond a few defaults.
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id(drive, file));
            entry.addProperty("name", file.getName());
            entry.addProperty("mimeType", file.isDirectory() ? FOLDER : mimeType(file));
            JsonArray parents = new JsonArray();
            parents.add(id(drive, file.getParentFile()));
            entry.add("parents", parents);
            if (!file.isDirectory()) {
                BufferedImage image = ImageIO.read(file);
                entry.addProperty("createdTime", time(file));
                // thumbnailLink leads to the full-size file, not to a scaled thumbnail as on
                // Drive.
                entry.addProperty("thumbnailLink", url() + "/media/" + id(drive, file));
                JsonObject metadata = new JsonObject();
                metadata.addProperty("width", image.getWidth());
                metadata.addProperty("height", image.getHeight());
                entry.add("imageMediaMetadata", metadata);
            }
            files.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        if (to < listed.size()) {
            answer.addProperty("nextPageToken", String.valueOf(to));
        }
        answer.add("files", files);
        sendJson(exchange, 200, answer);
    }

    /** The sub-folders of the photos folder, in pages of pageSize. */
    private void albums(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        List<File> folders = sorted(photos.listFiles(File::isDirectory));
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int to = Math.min(folders.size(), from + Integer.parseInt(query.getOrDefault("pageSize", "20")));
        JsonArray albums = new JsonArray();
        for (File folder : folders.subList(from, to)) {
            List<File> items = sorted(folder.listFiles(file -> mimeType(file) != null));
            JsonObject album = new JsonObject();
            album.addProperty("id", id(photos, folder));
            album.addProperty("title", folder.getName());
            album.addProperty("mediaItemsCount", String.valueOf(items.size()));
            if (!items.isEmpty()) {
                album.addProperty("coverPhotoBaseUrl", url() + "/media/" + id(photos, items.get(0)));
            }
            albums.add(album);
        }
        JsonObject answer = new JsonObject();
        answer.add("albums", albums);
        if (to < folders.size()) {
            answer.addProperty("nextPageToken", String.valueOf(to));
        }
        sendJson(exchange, 200, answer);
    }

    /** The images of one album, or of the whole library when albumId is empty; newest first. */
    private void mediaItems(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        // The body is read as form parameters, whereas the Photos Library API takes
        // mediaItems:search as a JSON body.
        Map<String, String> form = parameters(new String(readAll(exchange), StandardCharsets.UTF_8));
        String albumId = form.getOrDefault("albumId", "");
        List<File> folders = new ArrayList<>();
        folders.add(albumId.isEmpty() ? photos : file(photos, albumId));
        if (albumId.isEmpty()) {
            folders.addAll(sorted(photos.listFiles(File::isDirectory)));
        }
        List<File> items = new ArrayList<>();
        for (File folder : folders) {
            items.addAll(sorted(folder.listFiles(file -> mimeType(file) != null)));
        }
        items.sort(Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName));
        int from = form.getOrDefault("pageToken", "").isEmpty() ? 0 : Integer.parseInt(form.get("pageToken"));
        int to = Math.min(items.size(), from + Integer.parseInt(form.getOrDefault("pageSize", "25")));
        JsonArray mediaItems = new JsonArray();
        for (File file : items.subList(from, to)) {
            BufferedImage image = ImageIO.read(file);
            JsonObject metadata = new JsonObject();
            metadata.addProperty("creationTime", time(file));
            metadata.addProperty("width", String.valueOf(image.getWidth()));
            metadata.addProperty("height", String.valueOf(image.getHeight()));
            JsonObject item = new JsonObject();
            item.addProperty("id", id(photos, file));
            item.addProperty("baseUrl", url() + "/media/" + id(photos, file));
            item.addProperty("filename", file.getName());
            item.addProperty("mimeType", mimeType(file));
            item.add("mediaMetadata", metadata);
            mediaItems.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("mediaItems", mediaItems);
        if (to < items.size()) {
            answer.addProperty("nextPageToken", String.valueOf(to));
        }
        sendJson(exchange, 200, answer);
    }

    /** The bytes of a photo of either folder; a size suffix (=w256-h256, =s220) is ignored. */
    private void media(HttpExchange exchange) throws IOException {
        // Google scales the image to match the suffix, but here the full file always comes back.
        String id = exchange.getRequestURI().getPath().substring("/media/".length()).split("=")[0];
        File file = file(drive, id);
        sendFile(exchange, file.isFile() ? file : file(photos, id));
    }

    private synchronized boolean authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length())
                : parameters(exchange.getRequestURI().getRawQuery()).get("access_token");
        if (accessTokens.contains(token)) {
            return true;
        }
        sendJson(exchange, 401, error("UNAUTHENTICATED"));
        return false;
    }

    /** Ids are the paths below the folder, made opaque (url-safe base64); the folder itself is "root". */
    private static String id(File folder, File file) {
        String path = folder.toPath().relativize(file.toPath()).toString();
        return path.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private static File file(File folder, String id) {
        try {
            return "root".equals(id) ? folder : new File(folder, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return new File(folder, id);
        }
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        return !file.isFile() ? null : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : null;
    }

    private static List<File> sorted(File[] files) {
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    private static String time(File file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(file.lastModified()));
    }

    private static JsonObject error(String status) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    private static Map<String, String> parameters(String encoded) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
