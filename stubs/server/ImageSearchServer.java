/*
 * Stand-in for the web image search page that AlbumArtLoader.searchAlbumArt scrapes
 * (api_base_search + api_search): answers GET /search?q=... with an HTML page of
 * "#rg div.rg_di div.rg_meta" blocks, each holding the JSON of one found image, and serves
 * those images under /images/. It finds the images of its own folder (stubs/server/images)
 * whose names match the query: every word of the name (split at "_") is in q.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class ImageSearchServer extends StubServer {
    public static final int PORT = 8632;
    private static final String BASE = "http://127.0.0.1:" + PORT;
    private final File mFolder = new File("stubs/server/images");
    private int mSearches;

    public ImageSearchServer() throws IOException {
        super(PORT, "/");
    }

    public synchronized int getSearchCount() {
        return mSearches;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            File file = new File(mFolder, path.substring("/images/".length()));
            if (file.isFile() && file.getParentFile().equals(mFolder)) {
                send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } else if (path.equals("/search")) {
            synchronized (this) {
                mSearches++;
            }
            String q = query(exchange).getOrDefault("q", "").toLowerCase(Locale.ROOT);
            StringBuilder html = new StringBuilder("<html><body><div id=\"rg\">");
            File[] files = mFolder.listFiles();
            for (File file : files != null ? files : new File[0]) {
                if (matches(file.getName(), q)) {
                    String link = BASE + "/images/" + file.getName();
                    html.append("<div class=\"rg_di\"><div class=\"rg_meta\">{\"id\":\"")
                            .append(file.getName()).append("\",\"ity\":\"png\",\"ou\":\"").append(link)
                            .append("\",\"tu\":\"").append(link).append("\"}</div></div>");
                }
            }
            html.append("</div></body></html>");
            send(exchange, 200, "text/html", html.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static boolean matches(String fileName, String q) {
        if (!fileName.endsWith(".png")) {
            return false;
        }
        for (String word : fileName.substring(0, fileName.length() - 4).toLowerCase(Locale.ROOT).split("_")) {
            if (!q.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
