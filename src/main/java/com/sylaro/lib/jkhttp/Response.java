package com.sylaro.lib.jkhttp;

import java.nio.charset.StandardCharsets;

/**
 * A finished reply; the body is read in full when the call runs, so asString() can be called again.
 */
public class Response {

    private final int responseCode;
    private final byte[] body;

    Response(int responseCode, byte[] body) {
        this.responseCode = responseCode;
        this.body = body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String asString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
