/*
 * Holds string constants for building request query parameters: the key names and a few fixed
 * values for the API key, method, response format, artist lookup and image search.
 */
package com.jallevia.app.x.loader;

public class Params {
    public static final String API_KEY = "api_key";
    public static final String METHOD = "method";
    public static final String FORMAT = "format";
    public static final String FORMAT_JSON = "json";

    //Methods
    public static final String METHOD_ARTIST_INFO = "artist.getinfo";
    public static final String ARTIST = "artist";

    //Search images
    public static final String TBS = "tbs";
    public static final String TBM = "tbm";
    /**
     * Values for the TBM and TBS keys defined above.
     */
    public static final String TBM_DEF = "isch";
    public static final String TBS_MEDIUM = "isz:m";
    public static final String TBS_LARGE = "isz:l";
    public static final String Q = "q";
}
