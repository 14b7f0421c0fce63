// Part of the stand-in for the player's API server (see PlayerApiServer): the cover search. It
// answers from the images that a run writes under the data folder's covers/ folder:
// GET /api/covers/search?q=words gives one group, titled by the query, of the images whose file
// names hold every word; GET /api/covers/url?source=s&url=u gives the full image of a found cover,
// which here is the image itself. The images are fetched from /covers/<name>.
package io.landaria.player.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CoversHandler implements HttpHandler {
    private final File coversDir;

    CoversHandler(File dataDir) {
        coversDir = new File(dataDir, "covers");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.endsWith("/search") && query.containsKey("q")) {
            send(exchange, "[" + searchGroup(query.get("q"), "http://" + exchange.getRequestHeaders().getFirst("Host")) + "]");
        } else if (path.endsWith("/url") && query.containsKey("url")) {
            send(exchange, quote(query.get("url")));
        } else {
            Responses.send(exchange, 404, "not found");
        }
    }

    private String searchGroup(String text, String baseUrl) throws UnsupportedEncodingException {
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        String[] names = coversDir.list();
        List<String> images = new ArrayList<>();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                String lowerName = name.toLowerCase(Locale.ROOT);
                if (Arrays.stream(words).allMatch(lowerName::contains)) {
                    images.add(quote(baseUrl + "/covers/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")));
                }
            }
        }
        if (images.isEmpty()) {
            return "";
        }
        return "{\"title\":" + quote(text) + ",\"cover\":[{\"source\":0,\"img\":[" + String.join(",", images) + "]}]}";
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String response) throws IOException {
        byte[] bytes = ("{\"response\":" + response + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
