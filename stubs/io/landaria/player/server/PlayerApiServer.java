// Stands in for the player's API server (https://player-api.example), which can't be had here: a
// small HTTP server on this machine. It answers GET requests from files that a run writes under
// its data folder (GET /api/store reads api/store.json, /files/x.landaria reads files/x.landaria),
// records the marketing events posted to it, and always refuses the licence endpoints. A run
// points the app at it with the system property player.api.url = getUrl().
package io.landaria.player.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class PlayerApiServer {
    private final HttpServer server;

    private PlayerApiServer(HttpServer server) {
        this.server = server;
    }

    public static PlayerApiServer start(File dataDir) throws IOException {
        return start(dataDir, 0);
    }

    /** On the given port of this machine; 0 takes a free one. */
    public static PlayerApiServer start(File dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/license/", new LicenseHandler());
        server.createContext("/api/marketing/", new MarketingHandler(dataDir));
        server.createContext("/api/covers/", new CoversHandler(dataDir));
        server.createContext("/", new FileHandler(dataDir));
        server.start();
        return new PlayerApiServer(server);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
