// Stand-in for the game's update server (not rebuilt here): a static file server on 127.0.0.1
// that answers GET with the files of one folder, and keeps the paths it was asked for.
package com.ValreRio.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class UpdateServer {
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    public UpdateServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                File file = new File(root, path);
                if (file.isFile()) {
                    byte[] data = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(data);
                    out.close();
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        // The updater downloads up to four files at once.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }
}
