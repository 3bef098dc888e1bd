/*
 * Fixed addresses and ids for the box app. The two host bases can be overridden by system
 * properties read when the class loads, and the agreement page URLs are built from BOX_HOST at
 * that same moment.
 */
package com.torrora.and;

import android.content.Context;

import java.io.File;

public class Constant {

    /**
     * 盒子主页地址（以 / 结尾），可用 -Dbox.host= 指向其他服务器
     */
    public final static String BOX_HOST = System.getProperty("box.host", "https://box.huiwantu.example/");

    /**
     * 微信开放平台接口地址（以 / 结尾），可用 -Dwx.api= 指向其他服务器
     */
    public final static String WX_API = System.getProperty("wx.api", "https://api.weixin.qq.com/");

    public final static String PRODUCT_ID = "10001";

    public final static String TOUTIAO_APPID = "100000";

    public final static String DEFAULT_REFERER = "https://box.huiwantu.example";

    /**
     * 用户协议、隐私政策页面
     */
    public final static String REGISTER_URL = BOX_HOST + "agreement/register.html";

    public final static String PRIVACY_URL = BOX_HOST + "agreement/privacy.html";

    /**
     * 设备 OAID，获取成功后写入
     */
    public static String OAID = "";

    /**
     * 设备标识保存目录（应用内部）
     */
    public static String getDeviceIdPath(Context context) {
        // The path ends with a separator so file names can be appended directly. This method does
        // not create the directory.
        return context.getFilesDir().getAbsolutePath() + File.separator + "quickgame" + File.separator;
    }
}
