// Stand-in for the app's repackaged copy of Glide (com.mybumptech.glide): hands every call on to real Glide 4.12.
package com.mybumptech.glide;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.RequestManager;

public class Glide {
    public static RequestManager with(Context context) {
        return com.bumptech.glide.Glide.with(context);
    }

    public static RequestManager with(Activity activity) {
        return com.bumptech.glide.Glide.with(activity);
    }
}
