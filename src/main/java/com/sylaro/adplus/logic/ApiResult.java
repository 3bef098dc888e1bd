package com.sylaro.adplus.logic;

import com.sylaro.lib.jkhttp.Response;

import org.json.JSONObject;

/**
 * A server reply: the HTTP response code and the body parsed as a JSON object (null when it is not one).
 */
public class ApiResult<T> {

    private final int code;
    private final String body;
    private T data;

    @SuppressWarnings("unchecked")
    public ApiResult(Response response) {
        code = response.getResponseCode();
        body = response.asString();
        try {
            data = (T) new JSONObject(body);
        } catch (Exception e) {
            data = null;
        }
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "code:" + code + " body:" + body;
    }
}
