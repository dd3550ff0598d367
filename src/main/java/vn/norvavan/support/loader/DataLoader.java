package vn.norvavan.support.loader;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads Gson models from JSON, read from a stream or fetched over HTTP.
 */
public class DataLoader {

    /**
     * Returns null when the JSON is empty or cannot be parsed into type.
     */
    public static <T> T loadFromStream(InputStream is, Class<T> type) throws IOException {
        try {
            return new Gson().fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class Builder<T> {
        private Class<T> mType;
        private String mLink;
        private Map<String, String> mRequestProperties = new HashMap<>();

        public Builder() {
        }

        public Builder(Class<T> type) {
            this.mType = type;
        }

        public Builder<T> setObjectType(Class<T> type) {
            this.mType = type;
            return this;
        }

        public Builder<T> setLink(String link) {
            this.mLink = link;
            return this;
        }

        /**
         * Adds a request header; one with a null value is not sent.
         */
        public Builder<T> addRequestProperty(String key, String value) {
            mRequestProperties.put(key, value);
            return this;
        }

        /**
         * Blocking GET of the link, so call it off the main thread. Returns null on a status other
         * than 200, an IO error or bad JSON.
         */
        public T ok() {
            if (mLink == null || mType == null) {
                return null;
            }
            HttpURLConnection connection = null;
            InputStream is = null;
            try {
                connection = (HttpURLConnection) new URL(mLink).openConnection();
                for (Map.Entry<String, String> entry : mRequestProperties.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        connection.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                is = connection.getInputStream();
                return loadFromStream(is, mType);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
