// Stand-in for the Amazon Cloud Drive REST service (v1): GET /drive/v1/account/endpoint names this
// server's own metadata and content URLs; GET /drive/v1/nodes?filters=isRoot:true answers the root
// folder, GET /drive/v1/nodes/{id}/children its folders and files (with a temporary link when asked),
// and /cdproxy/templink/{id} serves a file's bytes. The drive is a folder on this machine; node ids
// are the relative paths, base64url-encoded. Every call needs a Bearer token (401 without one).
// Start it with AmazonDriveServer.start(folder) and route drive.amazonaws.com to url() in a test.
package com.zalrolix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class AmazonDriveServer extends LoopbackServer {
    private final File folder;

    private AmazonDriveServer(HttpServer http, File folder) {
        super(http);
        this.folder = folder;
    }

    public static AmazonDriveServer start(File folder) throws IOException {
        HttpServer http = loopback();
        AmazonDriveServer server = new AmazonDriveServer(http, folder);
        http.createContext("/drive/v1/", server::drive);
        http.createContext("/cdproxy/templink/", server::content);
        http.start();
        return server;
    }

    private void drive(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any Bearer value with at least one character after the prefix is let through and the
        // token itself is never checked, whereas the real drive service rejects a token it did not
        // issue.
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == "Bearer ".length()) {
            send(exchange, 401, new byte[0]);
            return;
        }
        String path = exchange.getRequestURI().getRawPath().substring("/drive/v1/".length());
        JsonObject answer = new JsonObject();
        if (path.equals("account/endpoint")) {
            answer.addProperty("customerExists", true);
            answer.addProperty("metadataUrl", url() + "/drive/v1/");
            answer.addProperty("contentUrl", url() + "/cdproxy/");
        } else if (path.equals("nodes") && "filters=isRoot:true".equals(exchange.getRequestURI().getQuery())) {
            JsonArray data = new JsonArray();
            data.add(node(folder, null, false));
            answer.add("data", data);
        } else if (path.startsWith("nodes/") && path.endsWith("/children")) {
            File parent = file(path.substring("nodes/".length(), path.length() - "/children".length()));
            File[] children = parent.listFiles();
            if (children == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            Arrays.sort(children);
            boolean tempLink = String.valueOf(exchange.getRequestURI().getQuery()).contains("tempLink=true");
            JsonArray data = new JsonArray();
            for (File child : children) {
                data.add(node(child, id(parent), tempLink));
            }
            answer.add("data", data);
        } else {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void content(HttpExchange exchange) throws IOException {
        File file = file(exchange.getRequestURI().getRawPath().substring("/cdproxy/templink/".length()));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private JsonObject node(File file, String parentId, boolean tempLink) throws IOException {
        JsonObject node = new JsonObject();
        node.addProperty("id", id(file));
        node.addProperty("name", file.getName());
        node.addProperty("kind", file.isDirectory() ? "FOLDER" : "FILE");
        node.addProperty("status", "AVAILABLE");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        node.addProperty("createdDate", iso.format(new Date(file.lastModified())));
        JsonArray parents = new JsonArray();
        if (parentId != null) {
            parents.add(parentId);
        }
        node.add("parents", parents);
        if (file.isFile()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String name = file.getName();
            String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
            JsonObject content = new JsonObject();
            content.addProperty("contentType", extension.equals("png") ? "image/png"
                    : extension.equals("jpg") || extension.equals("jpeg") ? "image/jpeg" : "application/octet-stream");
            content.addProperty("extension", extension);
            content.addProperty("md5", md5(bytes));
            content.addProperty("size", bytes.length);
            BufferedImage picture = ImageIO.read(file);
            if (picture != null) {
                JsonObject image = new JsonObject();
                image.addProperty("width", picture.getWidth());
                image.addProperty("height", picture.getHeight());
                content.add("image", image);
            }
            node.add("contentProperties", content);
            if (tempLink) {
                node.addProperty("tempLink", url() + "/cdproxy/templink/" + id(file));
            }
        }
        return node;
    }

    private String id(File file) {
        String relative = folder.toPath().relativize(file.toPath()).toString();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("/" + relative).getBytes(StandardCharsets.UTF_8));
    }

    private File file(String id) {
        return new File(folder, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
