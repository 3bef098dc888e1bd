// Stand-in for the Android-OAID library's DeviceIdentifier (device-id SDK, not available here): a device without OAID support, answers "".
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public class DeviceIdentifier {

    public static String getOAID(Context context) {
        return "";
    }
}
