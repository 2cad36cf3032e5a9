/*
 * Stand-in for Google Drive's appData calls that Sync makes: list by name, get (fields),
 * get media, multipart create and media update (POST with X-HTTP-Method-Override: PATCH).
 * Files are kept in memory; a request without a bearer token gets 401.
 * Start (README): server.DriveServer PORT; point the app at it with -Dpalaver.drive=http://localhost:PORT
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps files in memory and accepts any Authorization header other than a bare Bearer one, where
 * Drive rejects a token it cannot verify.
 */
public final class DriveServer {
    /** File id to {name, content, modifiedTime}. */
    public final Map<String, String[]> files = new ConcurrentHashMap<>();
    public HttpServer http;

    /** Starts the server on port (0 picks a free one). */
    public static DriveServer start(int port) throws Exception {
        DriveServer d = new DriveServer();
        d.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        d.http.createContext("/", x -> {
            try { d.handle(x); } catch (Exception e) { send(x, 500, "{}"); }
        });
        d.http.start();
        return d;
    }

    private void handle(HttpExchange x) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.trim().equals("Bearer")) { send(x, 401, "{}"); return; }
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
        query = query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8);
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) method = x.getRequestMethod();
        String id = path.replaceFirst("^.*/files/?", "");
        if (method.equals("GET") && id.isEmpty()) {
            // Only a name = '...' term of q is matched and every other term is ignored; with no
            // such term no file is listed, where Drive would list them all.
            Matcher m = Pattern.compile("name = '([^']*)'").matcher(query);
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, String[]> f : files.entrySet())
                if (m.find(0) && f.getValue()[0].equals(m.group(1)))
                    list.append(list.length() > 0 ? "," : "").append("{\"id\":\"").append(f.getKey())
                        .append("\",\"modifiedTime\":\"").append(f.getValue()[2]).append("\"}");
            send(x, 200, "{\"files\":[" + list + "]}");
        } else if (method.equals("POST") && id.isEmpty()) {
            String boundary = x.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
            String[] parts = body.split("--" + Pattern.quote(boundary));
            Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(parts[1]);
            String content = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4, parts[2].length() - 2);
            String newId = "f" + (files.size() + 1);
            files.put(newId, new String[] {name.find() ? name.group(1) : "", content, Instant.now().toString()});
            send(x, 200, "{\"id\":\"" + newId + "\"}");
        } else if (!files.containsKey(id)) {
            send(x, 404, "{}");
        } else if (method.equals("PATCH")) {
            files.put(id, new String[] {files.get(id)[0], body, Instant.now().toString()});
            send(x, 200, "{\"id\":\"" + id + "\"}");
        } else if (query.contains("alt=media")) {
            send(x, 200, files.get(id)[1]);
        } else {
            // Metadata holds only id and trashed whatever fields asks for, where Drive returns the
            // fields named.
            send(x, 200, "{\"id\":\"" + id + "\",\"trashed\":false}");
        }
    }

    static void send(HttpExchange x, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args.length > 0 ? args[0] : "8082"));
    }
}
