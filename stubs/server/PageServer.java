// Stand-in for the game's page server, which can't be had: serves the page files of a folder for
// GET and POST on 127.0.0.1, and appends each posted form to the file "posted" in that folder.
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PageServer {
    /** Usage: PageServer folder port (port 0 takes a free one). */
    public static void main(String[] args) throws Exception {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(final File folder, int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        return server;
    }

    static void serve(File folder, HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] form = readAll(exchange.getRequestBody());
            synchronized (PageServer.class) {
                try (OutputStream log = new FileOutputStream(new File(folder, "posted"), true)) {
                    log.write((path + " ").getBytes("UTF-8"));
                    log.write(form);
                    log.write('\n');
                }
            }
        }
        File file = new File(folder, path);
        boolean found = file.isFile();
        byte[] page = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? page.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
