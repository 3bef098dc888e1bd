/*
 * Holds the URL, an optional Parameter and the method. Builder creates it, and HttpClient.Call
 * reads it through package-private fields.
 */
package com.sylaro.lib.jkhttp;

public class Request {

    final String url;
    final Parameter parameter;
    final String method;

    private Request(Builder builder) {
        url = builder.url;
        parameter = builder.parameter;
        method = builder.method;
    }

    public static class Builder {
        private String url;
        private Parameter parameter;
        /**
         * GET unless post() is called. HttpClient writes parameters only for POST.
         */
        private String method = "GET";

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder parameter(Parameter parameter) {
            this.parameter = parameter;
            return this;
        }

        // The parameters go in the body, form-encoded.
        public Builder post() {
            method = "POST";
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
