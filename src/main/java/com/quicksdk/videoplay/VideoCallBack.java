/*
 * Callback pair that returns either a result object or a failure message.
 */
package com.quicksdk.videoplay;

//返回数据
public interface VideoCallBack {
    public void onSuccess(Object result);
    public void onFailed(String msg);;
}
