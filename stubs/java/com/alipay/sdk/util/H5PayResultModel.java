// Stand-in for the Alipay SDK's H5PayResultModel (billing service, not available here): result code and return URL.
package com.alipay.sdk.util;

public class H5PayResultModel {

    private String resultCode = "6001";
    private String returnUrl = "";

    public String getResultCode() {
        return resultCode;
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
