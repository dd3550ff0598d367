/*
 * Stand-in for the artist-info web API of the artist screen (BioFragment): answers
 * GET /2.0/?method=artist.getinfo&artist=...&api_key=...&format=json from the artists it holds
 * (stubs/server/artists/*.properties: name, published, bio), and serves their images
 * (stubs/server/artists/*.png) under /images/. An unknown artist gets an error object without
 * "artist".
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ArtistInfoServer extends StubServer {
    public static final int PORT = 8631;
    public static final String API_KEY = "local";
    private static final String BASE = "http://127.0.0.1:" + PORT;
    private final File mDir;
    private int mRequests;

    /** Holds the artists of stubs/server/artists. */
    public ArtistInfoServer() throws IOException {
        this(new File("stubs/server/artists"));
    }

    public ArtistInfoServer(File dir) throws IOException {
        super(PORT, "/");
        mDir = dir;
    }

    /** The artist.getinfo requests answered so far. */
    public synchronized int getRequestCount() {
        return mRequests;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            File file = new File(mDir, new File(path).getName());
            if (file.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/2.0/")) {
            synchronized (this) {
                mRequests++;
            }
            Map<String, String> q = query(exchange);
            Object answer;
            if (!API_KEY.equals(q.get("api_key"))) {
                // Errors come back with status 200 and only a text message under "error"; the real
                // artist-info API gives a numeric "error" code plus a separate "message".
                answer = single("error", "Invalid API key");
            } else if (!"artist.getinfo".equals(q.get("method")) || !"json".equals(q.get("format"))) {
                answer = single("error", "Invalid method or format");
            } else {
                Map<String, Object> artist = find(q.get("artist"));
                answer = artist != null ? single("artist", artist) : single("error", "Artist not found");
            }
            send(exchange, 200, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The artist whose name matches, ignoring case, as the JSON object the API sends. */
    private Map<String, Object> find(String name) throws IOException {
        File[] files = mDir.listFiles((d, n) -> n.endsWith(".properties"));
        if (name == null || files == null) {
            return null;
        }
        for (File file : files) {
            Properties p = new Properties();
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                p.load(reader);
            }
            if (!name.equalsIgnoreCase(p.getProperty("name"))) {
                continue;
            }
            String id = file.getName().replace(".properties", "");
            List<Map<String, Object>> images = new ArrayList<>();
            if (new File(mDir, id + ".png").isFile()) {
                // Lists only medium, large and mega, all pointing to the same file; the real API
                // also lists small and extralarge sizes.
                for (String size : new String[]{"medium", "large", "mega"}) {
                    Map<String, Object> image = single("#text", BASE + "/images/" + id + ".png");
                    image.put("size", size);
                    images.add(image);
                }
            }
            Map<String, Object> bio = single("published", p.getProperty("published"));
            bio.put("content", p.getProperty("bio"));
            Map<String, Object> artist = single("name", p.getProperty("name"));
            artist.put("image", images);
            artist.put("bio", bio);
            return artist;
        }
        return null;
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
