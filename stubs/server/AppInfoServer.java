/*
 * Stand-in for the app-info server of the update check (vn.norvavan.support.updater.Updater):
 * answers GET /app/info, asked with an x-auth-token header, with the newest version it holds.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AppInfoServer extends StubServer {
    public static final int PORT = 8633;
    private final List<String> mVersions = new ArrayList<>();
    private int mRequests;

    public AppInfoServer() throws IOException {
        super(PORT, "/app/info");
    }

    /** Holds a released version such as "v125". */
    public synchronized void addVersion(String version) {
        mVersions.add(version);
    }

    public synchronized int getRequestCount() {
        return mRequests;
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        mRequests++;
        if (exchange.getRequestHeaders().getFirst("x-auth-token") == null) {
            send(exchange, 401, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String newest = null;
        for (String v : mVersions) {
            if (newest == null || number(v) > number(newest)) {
                newest = v;
            }
        }
        if (newest == null) {
            send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String json = "{\"id\":\"x\",\"appName\":\"X Player\",\"osName\":\"android\",\"version\":\""
                + newest + "\",\"versionName\":\"" + newest + "\"}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static int number(String version) {
        return Integer.parseInt(version.replaceAll("\\D", ""));
    }
}
