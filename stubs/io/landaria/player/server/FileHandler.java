// Part of the stand-in for the player's API server (see PlayerApiServer): answers a GET with the
// file that the run wrote at the request's path under the data folder, ".json" added when the path
// has no extension; 404 when there is none.
package io.landaria.player.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

final class FileHandler implements HttpHandler {
    private final File dataDir;

    FileHandler(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dataDir, path);
        if (!file.getName().contains(".")) {
            file = new File(dataDir, path + ".json");
        }
        if (!"GET".equals(exchange.getRequestMethod()) || path.contains("..") || !file.isFile()) {
            Responses.send(exchange, 404, "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
                file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }
}
