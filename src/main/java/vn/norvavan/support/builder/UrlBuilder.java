/*
 * Builds a request URL by joining two string resources and an optional query string made from a
 * parameter map, with each value passed through Formatter.encodeStr.
 */
package vn.norvavan.support.builder;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import vn.norvavan.support.util.Formatter;

public class UrlBuilder {
    public String build(Context context, int baseStringId, int apiStringId, HashMap<String, String> params) {
        if (context == null) return "";

        // Query order follows HashMap iteration order, not insertion order; a null or empty map
        // adds no '?'.
        String paramStr = mapToString(params);
        if (paramStr.length() > 0) paramStr = "?" + paramStr;

        return context.getResources().getString(baseStringId) + context.getResources().getString(apiStringId) + paramStr;
    }

     private String mapToString(HashMap<String, String> src) {
        if (src == null) return "";

        StringBuilder builder = new StringBuilder();

        Set<Map.Entry<String, String>> entrySet = src.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            if (entry.getKey() != null)
                builder.append(entry.getKey()).append("=").append(Formatter.encodeStr(entry.getValue()));

            builder.append("&");
        }

        // Removes the trailing '&': one entry builds key=value& and ends as key=value.
        if (builder.length() > 0) builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }
}
