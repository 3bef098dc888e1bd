package com.torrora.and;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quickgamesdk.aidl.GetToken;
import com.torrora.and.utils.GBUtils;

/**
 * Hands the box's login token to games that bind with action com.gamebox.getToken.
 */
public class TokenService extends Service {

    private final GetToken.Stub binder = new GetToken.Stub() {
        @Override
        public String getToken() {
            return GBUtils.getAuthToken();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
