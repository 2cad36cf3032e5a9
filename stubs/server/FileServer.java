/*
 * Stand-in for the model host that ModelManager downloads from: serves the files of one folder,
 * by path below it; a missing file gets 404.
 * Start (README): server.FileServer PORT FOLDER; point the app at it with
 * -Dpalaver.models=http://localhost:PORT/ (the folder holds REPO/resolve/main/FILE).
 */
package server;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FileServer {
    /** Starts the server on port (0 picks a free one) over folder. */
    public static HttpServer start(int port, File folder) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", x -> {
            File f = new File(folder, x.getRequestURI().getPath());
            if (!f.isFile()) {
                x.sendResponseHeaders(404, -1);
                x.close();
                return;
            }
            x.sendResponseHeaders(200, f.length());
            try (OutputStream o = x.getResponseBody()) { Files.copy(f.toPath(), o); }
        });
        s.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
