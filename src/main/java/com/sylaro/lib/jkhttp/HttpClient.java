/*
 * Blocking HTTP client built on HttpURLConnection. The Builder fixes the connect and read
 * timeouts, newCall wraps a Request, and Call.excute opens the connection, sends form-encoded
 * parameters for POST and reads the whole reply into a Response. GET sends no body and ignores the
 * parameters, so any query must already be in the URL.
 */
package com.sylaro.lib.jkhttp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClient {

    private final int connectTimeout;
    private final int readTimeout;

    private HttpClient(Builder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
    }

    public Call newCall(Request request) {
        return new Call(request);
    }

    public class Call {
        private final Request request;

        Call(Request request) {
            this.request = request;
        }

        // Runs the request on the calling thread.
        public Response excute() throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
            try {
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                conn.setRequestMethod(request.method);
                // Only POST writes a body. A null Parameter still sends an empty form with
                // Content-Length 0.
                if ("POST".equals(request.method)) {
                    byte[] form = request.parameter == null ? new byte[0]
                            : request.parameter.encode().getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // Fixed-length mode sends Content-Length up front, so the value must equal the
                    // bytes written. It counts bytes, not characters, which is why the form is
                    // encoded to UTF-8 first.
                    conn.setFixedLengthStreamingMode(form.length);
                    OutputStream out = conn.getOutputStream();
                    out.write(form);
                    out.close();
                }
                int code = conn.getResponseCode();
                // Codes of 400 or more come back as a Response rather than an exception. Their
                // body comes from the error stream, which can be null, and then the body is empty.
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        body.write(buf, 0, n);
                    }
                    in.close();
                }
                return new Response(code, body.toByteArray());
            } finally {
                conn.disconnect();
            }
        }
    }

    public static class Builder {
        /**
         * Zero, the value when the setter is not called, means HttpURLConnection waits without
         * limit.
         */
        private int connectTimeout;
        private int readTimeout;

        public Builder connectTimeout(int ms) {
            connectTimeout = ms;
            return this;
        }

        public Builder readTimeout(int ms) {
            readTimeout = ms;
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }
}
