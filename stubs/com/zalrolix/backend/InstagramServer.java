// Stand-in for the Instagram media service: answers GET /v1/users/self/media/recent/ with the images of a
// folder on this machine (newest first, in pages of the requested count with pagination.next_url) and
// serves those images under /media/. Start it with InstagramServer.start(folder) in a test and point
// InstagramGalleryProvider.cQueryFormat at queryFormat().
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
import java.util.Comparator;

import javax.imageio.ImageIO;

/**
 * Answers recent media from a local folder for any access_token, which is never checked. Each
 * file's three resolutions all point at the same full-size image, unlike Instagram, which serves
 * each size scaled.
 */
public class InstagramServer extends LoopbackServer {
    private final File folder;

    private InstagramServer(HttpServer http, File folder) {
        super(http);
        this.folder = folder;
    }

    public static InstagramServer start(File folder) throws IOException {
        HttpServer http = loopback();
        InstagramServer server = new InstagramServer(http, folder);
        http.createContext("/v1/users/self/media/recent/", server::media);
        http.createContext("/media/", server::image);
        http.start();
        return server;
    }

    /** The query format of InstagramGalleryProvider, on this server. */
    public String queryFormat() {
        return url() + "/v1/users/self/media/recent/?count=%d&access_token=%s";
    }

    private void media(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int count = Integer.parseInt(parameter(query, "count", "33"));
        int from = Integer.parseInt(parameter(query, "from", "0"));
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName));
        JsonArray data = new JsonArray();
        for (int i = from; i < Math.min(files.length, from + count); i++) {
            BufferedImage image = ImageIO.read(files[i]);
            JsonObject size = new JsonObject();
            size.addProperty("url", url() + "/media/" + files[i].getName());
            size.addProperty("width", image.getWidth());
            size.addProperty("height", image.getHeight());
            JsonObject images = new JsonObject();
            images.add("standard_resolution", size);
            images.add("low_resolution", size);
            images.add("thumbnail", size);
            JsonObject entry = new JsonObject();
            entry.addProperty("id", files[i].getName());
            entry.addProperty("type", "image");
            entry.addProperty("created_time", files[i].lastModified() / 1000);
            entry.add("images", images);
            data.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        JsonObject pagination = new JsonObject();
        if (from + count < files.length) {
            // Paging uses its own from parameter in next_url rather than Instagram's max_id.
            pagination.addProperty("next_url", url() + "/v1/users/self/media/recent/?" + query.replaceAll("&from=\\d+", "") + "&from=" + (from + count));
        }
        answer.add("pagination", pagination);
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/media/".length()));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static String parameter(String query, String name, String fallback) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return fallback;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
