// Stand-in for the Dropbox API v2 (api.dropboxapi.com) as the Dropbox SDK's client calls it: POST
// /2/files/list_folder lists a folder of this machine (sub-folders and files, with the whole tree when
// "recursive" is set) and /2/files/get_temporary_link gives a link to a file, which this server serves under
// /files/. Start it with DropboxServer.start(folder) in a test and route the host api.dropboxapi.com to url().
package com.zalrolix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves a local folder over loopback HTTP in the shape of two Dropbox file endpoints; start
 * registers three handlers, and each resolves its request path case-insensitively through find
 * against that folder, answering 409 with a not_found error where nothing matches.
 */
public class DropboxServer extends LoopbackServer {
    private static final String NOT_FOUND = "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}";

    private final File folder;

    private DropboxServer(HttpServer http, File folder) {
        super(http);
        this.folder = folder;
    }

    public static DropboxServer start(File folder) throws IOException {
        HttpServer http = loopback();
        DropboxServer server = new DropboxServer(http, folder);
        http.createContext("/2/files/list_folder", server::listFolder);
        http.createContext("/2/files/get_temporary_link", server::temporaryLink);
        http.createContext("/files/", server::file);
        http.start();
        return server;
    }

    private void listFolder(HttpExchange exchange) throws IOException {
        JsonObject argument = argument(exchange);
        String path = argument.get("path").getAsString();
        File listed = find(path);
        if (listed == null || !listed.isDirectory()) {
            send(exchange, 409, NOT_FOUND);
            return;
        }
        JsonArray entries = new JsonArray();
        list(listed, path, argument.has("recursive") && argument.get("recursive").getAsBoolean(), entries);
        JsonObject answer = new JsonObject();
        answer.add("entries", entries);
        // Every entry comes back in one answer with has_more false, unlike Dropbox, which pages
        // large listings and hands out a cursor for list_folder/continue.
        answer.addProperty("cursor", "end");
        answer.addProperty("has_more", false);
        send(exchange, 200, answer.toString());
    }

    private void list(File listed, String path, boolean recursive, JsonArray entries) {
        File[] children = listed.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            String childPath = path + "/" + child.getName();
            entries.add(metadata(child, childPath));
            if (recursive && child.isDirectory()) {
                list(child, childPath, true, entries);
            }
        }
    }

    private void temporaryLink(HttpExchange exchange) throws IOException {
        String path = argument(exchange).get("path").getAsString();
        File file = find(path);
        if (file == null || !file.isFile()) {
            send(exchange, 409, NOT_FOUND);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("metadata", metadata(file, path));
        // The link points back at this server and never expires, unlike Dropbox's temporary links,
        // which last four hours.
        answer.addProperty("link", url() + "/files" + path.toLowerCase(Locale.US));
        send(exchange, 200, answer.toString());
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = find(exchange.getRequestURI().getPath().substring("/files".length()));
        if (file != null && file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /** The file or folder of a Dropbox path ("" is the root); Dropbox paths ignore case. */
    private File find(String path) {
        File found = folder;
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            File[] children = found.listFiles((dir, child) -> child.equalsIgnoreCase(name));
            if (children == null || children.length == 0) {
                return null;
            }
            found = children[0];
        }
        return found;
    }

    private static JsonObject metadata(File file, String path) {
        JsonObject entry = new JsonObject();
        entry.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        entry.addProperty("name", file.getName());
        // The id is a hash of the lowercased path, so it changes when the file is renamed or
        // moved, unlike a Dropbox id, which stays with the file.
        entry.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.US).hashCode()));
        entry.addProperty("path_lower", path.toLowerCase(Locale.US));
        entry.addProperty("path_display", path);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            entry.addProperty("client_modified", modified);
            entry.addProperty("server_modified", modified);
            entry.addProperty("rev", String.format("%016x", file.lastModified()));
            entry.addProperty("size", file.length());
        }
        return entry;
    }

    private static JsonObject argument(HttpExchange exchange) throws IOException {
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(body).getAsJsonObject();
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
