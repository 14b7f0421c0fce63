// Part of the stand-in for the player's API server (see PlayerApiServer): the licence checks
// (/api/license/player, /api/license/themes) always refuse.
package io.landaria.player.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class LicenseHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().close();
        Responses.send(exchange, 200, "error");
    }
}
