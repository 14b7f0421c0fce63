// Part of the stand-in for the player's API server (see PlayerApiServer): the marketing dialogs
// list is a file the run wrote (api/marketing/dialogs.json); the events posted to
// /api/marketing/shown, /click and /rating are appended, one form body a line, to
// api/marketing/<event>.log.
package io.landaria.player.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

final class MarketingHandler implements HttpHandler {
    private final File dataDir;
    private final FileHandler files;

    MarketingHandler(File dataDir) {
        this.dataDir = dataDir;
        this.files = new FileHandler(dataDir);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            files.handle(exchange);
            return;
        }
        String event = exchange.getRequestURI().getPath().substring("/api/marketing/".length());
        if (event.isEmpty() || event.contains("/") || event.contains(".")) {
            Responses.send(exchange, 404, "not found");
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        File log = new File(dataDir, "api/marketing/" + event + ".log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), (body + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Responses.send(exchange, 200, "ok");
    }
}
