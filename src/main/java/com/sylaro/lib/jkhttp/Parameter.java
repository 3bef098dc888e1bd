/*
 * Ordered form fields collected through Builder. encode() turns them into the form text that
 * HttpClient sends as a POST body.
 */
package com.sylaro.lib.jkhttp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields, in the order they were added.
 */
public class Parameter {

    /**
     * This is the Builder's own map, so adding to the Builder after build() also changes this
     * Parameter.
     */
    private final Map<String, String> params;

    private Parameter(Builder builder) {
        params = builder.params;
    }

    // application/x-www-form-urlencoded text, UTF-8
    public String encode() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Adding a key that already exists replaces its value but keeps its first position, as
            // LinkedHashMap does. Example: a=1, then b="x y" gives "a=1&b=x+y"; a null value
            // encodes as "b=".
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    public static class Builder {
        private final Map<String, String> params = new LinkedHashMap<>();

        public Builder addParameter(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Parameter build() {
            return new Parameter(this);
        }
    }
}
