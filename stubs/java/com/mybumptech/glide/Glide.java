// Stand-in for the app's repackaged copy of Glide (com.mybumptech.glide): hands every call on to real Glide 4.12.
package com.mybumptech.glide;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class Glide {
    // Source data is kept in the disk cache, so asFile() also gives a local file (as downloadOnly() does).
    private static final RequestOptions KEEP_SOURCE = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA);

    public static RequestManager with(Context context) {
        return com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(KEEP_SOURCE);
    }

    public static RequestManager with(Activity activity) {
        return com.bumptech.glide.Glide.with(activity).applyDefaultRequestOptions(KEEP_SOURCE);
    }
}
