// Stand-in for the Alipay SDK's PayTask (billing service, not available here): always answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Returns a fixed unpaid map without paying, unlike Alipay's payV2, which runs the payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Log.d("PayStandIn", "alipay payV2 not available: unpaid");
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "unpaid");
        return result;
    }

    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        return false;
    }
}
