/*
 * Builds and sends the SDK's report requests. Each public method puts its arguments under fixed
 * field names into a map and hands it to ApiRequestUtil.getApiParameter, which adds the common app
 * and device fields and returns an encrypted data field plus a sign field. That parameter set is
 * posted to one path under Constant.SERVER_URL, and the raw Response is wrapped in an ApiResult
 * typed to JSONObject. Network and encoding failures are not caught here and reach the caller as
 * exceptions.
 */
package com.sylaro.adplus.logic;

import android.util.Log;

import com.sylaro.lib.jkhttp.HttpClient;
import com.sylaro.lib.jkhttp.Parameter;
import com.sylaro.lib.jkhttp.Request;
import com.sylaro.lib.jkhttp.Response;

import java.util.HashMap;

import org.json.JSONObject;

public class ApiRequest {

    // 发送POST请求
    private Response httpPost(String path, Parameter parameter) throws Exception {
        // Builds a new client on every call, with 5000 ms connect and read timeouts.
        HttpClient httpClient = new HttpClient.Builder()
                .connectTimeout(5000)
                .readTimeout(5000)
                .build();
        // The path is appended directly, so each path starts with a slash: "/init" becomes
        // SERVER_URL followed by "/init".
        return httpClient.newCall(new Request.Builder().
                url(Constant.SERVER_URL + path).
                parameter(parameter).
                post().
                build()).excute();
    }


    /**
     * 上报初始化信息
     */
    public ApiResult<JSONObject> init() throws Exception {
        // Passing null sends only the common fields that getApiParameter collects.
        Parameter parameter = ApiRequestUtil.getApiParameter(null);
        Response response = httpPost("/init", parameter);
        return new ApiResult<JSONObject>(response);
    }

    /**
     * 上报账号信息
     */
    public ApiResult<JSONObject> account(String uid, String username) throws Exception {
        // These keys are merged after the common fields, so a key with the same name as a common
        // field would replace its value.
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("uid", uid);
        postParams.put("username", username);
        Parameter parameter = ApiRequestUtil.getApiParameter(postParams);
        Response response = httpPost("/login", parameter);
        return new ApiResult<JSONObject>(response);
    }

    /**
     * 更新角色信息
     */
    public ApiResult<JSONObject> role(String uid, String username, String roleId, String roleName,
                                      String roleServer, String roleLevel, String roleVip, String roleBalance) throws Exception {
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("uid", uid);
        postParams.put("username", username);
        postParams.put("roleId", roleId);
        postParams.put("roleName", roleName);
        postParams.put("roleServer", roleServer);
        postParams.put("roleLevel", roleLevel);
        postParams.put("roleVip", roleVip);
        postParams.put("roleBalance", roleBalance);
        Parameter parameter = ApiRequestUtil.getApiParameter(postParams);
        Response response = httpPost("/updateRole", parameter);
        return new ApiResult<JSONObject>(response);
    }

    /**
     * 充值信息
     */
    public ApiResult<JSONObject> pay(String uid, String username, String roleId, String uniqueOrder,
                                     String goodsId, String goodsSubject, float amount, String currency) throws Exception {
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("uid", uid);
        postParams.put("username", username);
        postParams.put("roleId", roleId);
        postParams.put("uniqueOrder", uniqueOrder);
        // The float is sent as its Java text form: 6f becomes "6.0", and that text is both
        // encrypted and signed.
        postParams.put("amount", String.valueOf(amount));
        postParams.put("currency", currency);
        postParams.put("goodsId", goodsId);
        postParams.put("goodsSubject", goodsSubject);
        Parameter parameter = ApiRequestUtil.getApiParameter(postParams);
        Response response = httpPost("/pay", parameter);
        return new ApiResult<JSONObject>(response);
    }

    /**
     * 激活
     */
    public ApiResult<JSONObject> activation(String uid, String username, String roleId) throws Exception {
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("uid", uid);
        postParams.put("username", username);
        postParams.put("roleId", roleId);
        Parameter parameter = ApiRequestUtil.getApiParameter(postParams);
        Response response = httpPost("/activation", parameter);
        return new ApiResult<JSONObject>(response);
    }

    /**
     * 设置事件
     */
    public ApiResult<JSONObject> setEvent(String uid, String username, String roleId, String regeventcode,
                                          String regeventparams) throws Exception {
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("uid", uid);
        postParams.put("username", username);
        postParams.put("roleId", roleId);
        // The regeventcode and regeventparams arguments go out as eventCode and eventParams, the
        // same field names that behavior uses.
        postParams.put("eventCode", regeventcode);
        postParams.put("eventParams", regeventparams);
        Parameter parameter = ApiRequestUtil.getApiParameter(postParams);
        Response response = httpPost("/setEvent", parameter);
        return new ApiResult<JSONObject>(response);
    }

    /**
     * 设置业务标签
     */
    public ApiResult<JSONObject> behavior(String uid, String eventcode,
                                          String eventparams) throws Exception {
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("uid", uid);
        postParams.put("eventCode", eventcode);
        postParams.put("eventParams", eventparams);
        Parameter parameter = ApiRequestUtil.getApiParameter(postParams);
        Response response = httpPost("/behavior", parameter);
        // Only this endpoint logs the response body and status code, at error level.
        Log.e("adp", "Response:" + response.asString() + "  code:" + response.getResponseCode());
        return new ApiResult<JSONObject>(response);
    }


}
