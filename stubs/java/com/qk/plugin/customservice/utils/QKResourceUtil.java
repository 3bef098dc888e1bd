// Replacement for the customer-service plugin's QKResourceUtil (service SDK, not available here): resource ids by name.
package com.qk.plugin.customservice.utils;

import android.content.Context;

public class QKResourceUtil {

    public static int getRawId(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    public static int getAnimId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }
}
