// Replacement for the log server that LogUploader talks to, on the JDK's HTTP server at a free
// loopback port. A POST to /token answers, under "response", one entry per requested resource: an
// upload URL here and the headers for its PUT. A PUT there whose body matches its Content-MD5 is
// stored in the folder and answered 200; any other PUT gets 400.
package logserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts a JDK HTTP server on a free loopback port as soon as it is built, so stop must be called
 * to release it. Each token request's resource entries get a counter-numbered upload URL whose
 * expected Content-MD5 echoes that entry's md5 field. An upload under /upload/ is written to the
 * folder, named by the rest of the path, only when its body's Base64 MD5 matches the Content-MD5
 * header.
 */
public class LogServer {
    private final HttpServer server;
    private final File folder;
    private final AtomicInteger uploads = new AtomicInteger();
    /** The query of each token request, in order. */
    public final List<String> tokenQueries = new CopyOnWriteArrayList<>();

    public LogServer(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", this::token);
        server.createContext("/upload/", this::upload);
        server.start();
    }

    public String tokenUrl() {
        return base() + "/token";
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void token(HttpExchange exchange) throws IOException {
        tokenQueries.add(exchange.getRequestURI().getRawQuery());
        JsonObject request = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        JsonArray entries = new JsonArray();
        for (JsonElement resource : request.getAsJsonArray("resource")) {
            JsonObject headers = new JsonObject();
            headers.add("Content-Type", single("application/zip"));
            headers.add("Content-MD5", single(resource.getAsJsonObject().get("md5").getAsString()));
            JsonObject entry = new JsonObject();
            entry.addProperty("url", base() + "/upload/" + uploads.incrementAndGet() + ".zip");
            entry.add("headers", headers);
            entries.add(entry);
        }
        JsonObject body = new JsonObject();
        body.add("response", entries);
        answer(exchange, 200, body.toString());
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String name = exchange.getRequestURI().getPath().substring("/upload/".length());
        String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        if (!md5Base64(body).equals(md5)) {
            answer(exchange, 400, "");
            return;
        }
        Files.write(new File(folder, name).toPath(), body);
        answer(exchange, 200, "");
    }

    private static JsonArray single(String value) {
        JsonArray values = new JsonArray();
        values.add(value);
        return values;
    }

    private static String md5Base64(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
