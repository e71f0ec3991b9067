// Stand-in for the Snapfish open API (v1): GET /v1/albums answers the albums (each sub-folder of a
// folder on this machine), GET /v1/albums/{id}/photos an album's photos (its images, oldest first),
// and /media/{album id}/{name} serves an image. Album ids are the folder names, base64url-encoded.
// Every call of the API needs the account's OAuth token (401 for any other). Start it with
// SnapFishServer.start(folder, token) and route openapi.snapfish.com to url() in a test.
package com.zalrolix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;

import javax.imageio.ImageIO;

/**
 * start binds two handlers on one loopback server. The albums handler checks the OAuth header,
 * then picks the album list or one album's photos from the raw path. The media handler maps the
 * decoded album id and the file name back to a file. Photos are sorted by last-modified time and
 * then by name, so an album's cover is its oldest file. Each photo's createdTime is that time in
 * milliseconds, and its width and height are read with ImageIO.
 */
public class SnapFishServer extends LoopbackServer {
    private final File folder;
    private final String token;

    private SnapFishServer(HttpServer http, File folder, String token) {
        super(http);
        this.folder = folder;
        this.token = token;
    }

    public static SnapFishServer start(File folder, String token) throws IOException {
        HttpServer http = loopback();
        SnapFishServer server = new SnapFishServer(http, folder, token);
        http.createContext("/v1/albums", server::albums);
        http.createContext("/media/", server::image);
        http.start();
        return server;
    }

    private void albums(HttpExchange exchange) throws IOException {
        if (!("OAuth " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, new byte[0]);
            return;
        }
        String path = exchange.getRequestURI().getRawPath();
        JsonObject answer = new JsonObject();
        if (path.equals("/v1/albums")) {
            File[] albums = folder.listFiles(File::isDirectory);
            JsonArray list = new JsonArray();
            for (File album : albums == null ? new File[0] : albums) {
                File[] photos = photos(album);
                JsonObject entry = new JsonObject();
                entry.addProperty("id", id(album.getName()));
                entry.addProperty("name", album.getName());
                entry.addProperty("photoCount", photos.length);
                if (photos.length > 0) {
                    entry.addProperty("coverUrl", mediaUrl(album, photos[0]));
                }
                list.add(entry);
            }
            answer.add("albums", list);
        } else if (path.startsWith("/v1/albums/") && path.endsWith("/photos")) {
            String id = path.substring("/v1/albums/".length(), path.length() - "/photos".length());
            File album = new File(folder, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
            if (!album.isDirectory()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            JsonArray list = new JsonArray();
            for (File photo : photos(album)) {
                BufferedImage image = ImageIO.read(photo);
                JsonObject entry = new JsonObject();
                entry.addProperty("id", id + "/" + photo.getName());
                entry.addProperty("name", photo.getName());
                entry.addProperty("url", mediaUrl(album, photo));
                entry.addProperty("width", image.getWidth());
                entry.addProperty("height", image.getHeight());
                entry.addProperty("createdTime", photo.lastModified());
                list.add(entry);
            }
            answer.add("photos", list);
        } else {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/media/".length()).split("/", 2);
        File file = new File(new File(folder, new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)), parts[1]);
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static File[] photos(File album) {
        File[] files = album.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        return files;
    }

    private String mediaUrl(File album, File photo) {
        return url() + "/media/" + id(album.getName()) + "/" + photo.getName();
    }

    private static String id(String name) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
