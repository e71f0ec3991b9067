// Stand-in for Flickr, for a user whose photos are the images of a folder on this machine (each sub-folder a
// photoset): the OAuth 1.0a sign-in (request token, the authorize page, which approves at once and sends the
// browser back to the callback with a verifier, access token) under /services/oauth/, the REST API in JSON
// under /services/rest/ (flickr.photosets.getList, flickr.photosets.getPhotos, flickr.people.getPhotos,
// flickr.photos.getSizes) and the images at /{server}/{id}_{secret}[_size].jpg. Start it with
// FlickrServer.start(folder) in a test and route api.flickr.com, www.flickr.com and the image host to url().
package com.zalrolix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers the Flickr calls from a local folder with a fixed server, secret and user id, and its
 * maps of tokens persist across calls. Unlike Flickr, it never checks OAuth signatures, consumer
 * keys or token secrets. It only checks that a token was issued here.
 */
public class FlickrServer extends LoopbackServer {
    public static final String USER_ID = "10000001@N01";
    private static final String SERVER = "1", SECRET = "5ecre7";

    private final File folder;
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();

    private FlickrServer(HttpServer http, File folder) {
        super(http);
        this.folder = folder;
    }

    public static FlickrServer start(File folder) throws IOException {
        HttpServer http = loopback();
        FlickrServer server = new FlickrServer(http, folder);
        http.createContext("/services/oauth/", server::oauth);
        http.createContext("/services/rest", server::rest);
        http.createContext("/" + SERVER + "/", server::image);
        http.start();
        return server;
    }

    /** The Flickr id of an image of the folder, by its path under the folder (e.g. "Holidays/sea.jpg"). */
    public String photoId(String path) {
        return String.valueOf(photos().indexOf(new File(folder, path)) + 1);
    }

    private synchronized void oauth(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String token = query.get("oauth_token");
        switch (exchange.getRequestURI().getPath()) {
            case "/services/oauth/request_token":
                String requestToken = UUID.randomUUID().toString();
                callbacks.put(requestToken, query.get("oauth_callback"));
                send(exchange, 200, "oauth_callback_confirmed=true&oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID());
                return;
            case "/services/oauth/authorize":
                if (callbacks.containsKey(token)) {
                    String issued = UUID.randomUUID().toString();
                    verifiers.put(token, issued);
                    exchange.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + issued);
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                }
                break;
            case "/services/oauth/access_token":
                String verifier = verifiers.remove(token);
                if (verifier != null && verifier.equals(query.get("oauth_verifier"))) {
                    callbacks.remove(token);
                    String accessToken = UUID.randomUUID().toString();
                    accessTokens.add(accessToken);
                    send(exchange, 200, "fullname=Stand%20In&oauth_token=" + accessToken + "&oauth_token_secret=" + UUID.randomUUID() + "&user_nsid=" + USER_ID.replace("@", "%40") + "&username=standin");
                    return;
                }
                break;
            default:
        }
        send(exchange, 401, "oauth_problem=token_rejected");
    }

    private synchronized void rest(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        JsonObject answer = new JsonObject();
        List<File> photos = photos();
        if (!accessTokens.contains(query.get("oauth_token"))) {
            answer.addProperty("stat", "fail");
            answer.addProperty("code", 98);
            answer.addProperty("message", "Invalid auth token");
            send(exchange, 200, answer.toString());
            return;
        }
        String method = query.get("method");
        if ("flickr.photosets.getList".equals(method)) {
            JsonArray sets = new JsonArray();
            for (File set : sets()) {
                List<File> inSet = images(set);
                if (!inSet.isEmpty()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("id", setId(set));
                    entry.addProperty("primary", String.valueOf(photos.indexOf(inSet.get(0)) + 1));
                    entry.addProperty("secret", SECRET);
                    entry.addProperty("server", SERVER);
                    entry.addProperty("farm", 1);
                    entry.addProperty("photos", inSet.size());
                    entry.add("title", content(set.getName()));
                    entry.add("description", content(""));
                    sets.add(entry);
                }
            }
            // Every set comes back in one page, whatever page or per_page ask for, whereas Flickr
            // pages this list.
            answer.add("photosets", page(sets, "photoset", sets.size(), 1, 1));
        } else if ("flickr.photosets.getPhotos".equals(method) || "flickr.people.getPhotos".equals(method)) {
            // An unknown or missing photoset_id falls back to all the user's photos, listed under
            // "photos", whereas Flickr answers photosets.getPhotos with an error. people.getPhotos
            // also ignores user_id.
            List<File> listed = photos;
            File set = null;
            for (File candidate : sets()) {
                if (setId(candidate).equals(query.get("photoset_id"))) {
                    set = candidate;
                    listed = images(candidate);
                }
            }
            int perPage = Integer.parseInt(query.getOrDefault("per_page", "100"));
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * perPage; i < Math.min(listed.size(), page * perPage); i++) {
                list.add(photo(listed.get(i), photos.indexOf(listed.get(i)) + 1, set != null && i == 0));
            }
            JsonObject pageOf = page(list, "photo", listed.size(), page, perPage);
            if (set != null) {
                pageOf.addProperty("id", setId(set));
                pageOf.addProperty("primary", String.valueOf(photos.indexOf(listed.get(0)) + 1));
                pageOf.addProperty("owner", USER_ID);
                pageOf.addProperty("title", set.getName());
                pageOf.addProperty("per_page", perPage);
                answer.add("photoset", pageOf);
            } else {
                answer.add("photos", pageOf);
            }
        } else if ("flickr.photos.getSizes".equals(method)) {
            // Only the Original size is listed, whereas Flickr also lists the smaller sizes.
            File photo = photos.get(Integer.parseInt(query.get("photo_id")) - 1);
            JsonObject original = new JsonObject();
            original.addProperty("label", "Original");
            original.addProperty("source", "https://farm1.static.flickr.com/" + SERVER + "/" + query.get("photo_id") + "_" + SECRET + "_o." + format(photo));
            original.addProperty("url", "https://www.flickr.com/photos/" + USER_ID + "/" + query.get("photo_id") + "/sizes/o/");
            JsonArray sizes = new JsonArray();
            sizes.add(original);
            JsonObject all = new JsonObject();
            all.add("size", sizes);
            answer.add("sizes", all);
        } else {
            answer.addProperty("stat", "fail");
            answer.addProperty("code", 112);
            answer.addProperty("message", "Method \"" + method + "\" not found");
            send(exchange, 200, answer.toString());
            return;
        }
        answer.addProperty("stat", "ok");
        send(exchange, 200, answer.toString());
    }

    /**
     * The secret and the size suffix in the name are ignored, and the original bytes come back for
     * any size. Flickr checks the secret and serves each size scaled.
     */
    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(SERVER.length() + 2);
        List<File> photos = photos();
        int id = Integer.parseInt(name.substring(0, name.indexOf('_')));
        if (id >= 1 && id <= photos.size()) {
            byte[] body = Files.readAllBytes(photos.get(id - 1).toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /**
     * originalformat and datetaken are always filled, the date from the file's modification time,
     * whatever extras asks for. Flickr adds such fields only when extras requests them.
     */
    private JsonObject photo(File file, int id, boolean primary) {
        JsonObject photo = new JsonObject();
        photo.addProperty("id", String.valueOf(id));
        photo.addProperty("secret", SECRET);
        photo.addProperty("server", SERVER);
        photo.addProperty("farm", 1);
        photo.addProperty("title", file.getName());
        photo.addProperty("isprimary", primary ? "1" : "0");
        photo.addProperty("originalformat", format(file));
        photo.addProperty("datetaken", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(file.lastModified())));
        return photo;
    }

    private static JsonObject page(JsonArray items, String name, int total, int page, int perPage) {
        JsonObject pageOf = new JsonObject();
        pageOf.addProperty("page", page);
        pageOf.addProperty("pages", Math.max(1, (total + perPage - 1) / perPage));
        pageOf.addProperty("perpage", perPage);
        pageOf.addProperty("total", total);
        pageOf.add(name, items);
        return pageOf;
    }

    private static JsonObject content(String text) {
        JsonObject content = new JsonObject();
        content.addProperty("_content", text);
        return content;
    }

    private static String format(File file) {
        return file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.US).replace("jpeg", "jpg");
    }

    private String setId(File set) {
        return String.valueOf(72157000000L + sets().indexOf(set));
    }

    private List<File> sets() {
        File[] sets = folder.listFiles(File::isDirectory);
        Arrays.sort(sets);
        return Arrays.asList(sets);
    }

    /** All the user's photos: the images of the folder, then those of each set. */
    private List<File> photos() {
        List<File> photos = new ArrayList<>(images(folder));
        for (File set : sets()) {
            photos.addAll(images(set));
        }
        return photos;
    }

    private static List<File> images(File in) {
        File[] images = in.listFiles(file -> file.isFile() && file.getName().toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|gif)"));
        Arrays.sort(images);
        return Arrays.asList(images);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
