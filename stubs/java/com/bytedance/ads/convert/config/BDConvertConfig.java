// Stand-in for the Bytedance ad-convert SDK's BDConvertConfig (ad conversion tracking, not available here).
package com.bytedance.ads.convert.config;

public class BDConvertConfig {

    private boolean enableLog;

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    @Override
    public String toString() {
        return "BDConvertConfig{enableLog=" + enableLog + "}";
    }
}
