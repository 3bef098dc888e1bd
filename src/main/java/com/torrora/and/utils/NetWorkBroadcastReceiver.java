/*
 * Forwards the current network status, computed by a fresh QuickJsInterface, to the NetEvevt given
 * at construction. The intent is not inspected, so every broadcast this receiver gets causes a
 * recheck.
 */
package com.torrora.and.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrora.and.QuickJsInterface;

/**
 * Passes the network state on each connectivity change, as QuickJsInterface.getNetWorkStatus counts it.
 */
public class NetWorkBroadcastReceiver extends BroadcastReceiver {

    private NetEvevt evevt;

    public NetWorkBroadcastReceiver(NetEvevt evevt) {
        this.evevt = evevt;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        evevt.onNetWorkChange(new QuickJsInterface().getNetWorkStatus(context));
    }

    public interface NetEvevt {
        void onNetWorkChange(int netStatus);
    }
}
