/*
 * Requests device identifiers from the MSA SDK and forwards them to an AppIdsUpdater. getDeviceIds
 * loads the named native library, then initialises the SDK with this object as its listener. The
 * SDK answers through onSupport, which passes the OAID, VAID and AAID on in one call. Failures in
 * either step are logged and not rethrown.
 */
package com.torrora.and.utils;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Reads OAID/VAID/AAID through the MSA device-id SDK and passes them to an AppIdsUpdater.
 */
public class MiitHelper implements IIdentifierListener {

    private AppIdsUpdater listener;
    private String libName;

    public MiitHelper(AppIdsUpdater callback, String libName) {
        this.listener = callback;
        this.libName = libName;
    }

    public void getDeviceIds(Context context) {
        try {
            // The SDK's native part
            System.loadLibrary(libName);
        } catch (Throwable e) {
            Log.e("gamebox", "MSA load " + libName + " failed: " + e.toString());
        }
        // This is attempted even when loading the library failed.
        try {
            // The return code is logged but not checked.
            int code = MdidSdkHelper.InitSdk(context, true, this);
            Log.d("gamebox", "MSA InitSdk code: " + code);
        } catch (Throwable e) {
            Log.e("gamebox", "MSA InitSdk error: " + e.toString());
        }
    }

    @Override
    public void onSupport(IdSupplier supplier) {
        // With a null supplier the updater is not called at all.
        if (supplier == null) {
            return;
        }
        if (listener != null) {
            listener.onIdsValid(supplier.getOAID(), supplier.getVAID(), supplier.getAAID());
        }
    }

    public interface AppIdsUpdater {
        void onIdsValid(String oaid, String vaid, String aaid);
    }
}
