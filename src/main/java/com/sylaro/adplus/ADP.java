/*
 * Public entry point of the SDK: a lazily created singleton whose init overloads store the context
 * and app ID in AppConfig, register a connectivity broadcast receiver if none exists, and then
 * start Connect. The reporting methods hand their arguments unchanged to the Connect singleton.
 * The request fields are built in ApiRequestUtil from the context held by AppConfig, and only the
 * init overloads set that context here, so an init overload should come first. The receiver and
 * the context it was registered on sit in static fields shared by all calls, and exit unregisters
 * through that stored context and clears both.
 */
package com.sylaro.adplus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.sylaro.adplus.logic.AppConfig;
import com.sylaro.adplus.logic.Connect;
import com.sylaro.adplus.logic.Constant;
import com.sylaro.adplus.logic.NetworkReceiver;
import com.sylaro.lib.utility.LogHelper;

public class ADP {

    private static final String TAG = "adp";
    private static ADP instance = null;//单例

    /**
     * Non-null means a receiver was created, so repeated init calls register it only once.
     */
    private static NetworkReceiver mNetwrokReceiver; //广播接收者，监听网络
    private static Context mReceiverContext; // the context the receiver was registered on


    private ADP() {
    }

    // 单例方式获取对象
    public static ADP getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer check from each creating one.
        if (instance == null) {
            synchronized (ADP.class) {
                if (instance == null) {
                    instance = new ADP();
                }
            }
        }
        return instance;
    }


    /**
     * Takes the OAID from the caller instead of querying it as the two-argument overload does.
     */
    public void init(Activity activity, String appid, String oaid) {
        AppConfig.getInstance().setContext(activity);
        AppConfig.getInstance().setAppID(appid);
        registerNetworkReceiver(activity);
        // Set before Connect.init so that every parameter set built by
        // ApiRequestUtil.getApiParameter from then on carries this value in its oaid field.
        Constant.OAID = oaid;

        Connect.getInstance().init();
    }

    public void initMSA(Application application) {
    }


    public void init(Activity activity, String appid) {
        AppConfig.getInstance().setContext(activity);
        AppConfig.getInstance().setAppID(appid);
        registerNetworkReceiver(activity);
        // Queries the OAID through the OAID library's DeviceIdentifier, using the activity as
        // context.
        Constant.OAID = DeviceIdentifier.getOAID(activity);

        Connect.getInstance().init();
    }

    /**
     * Leaves Constant.OAID as it was, which is "" unless set earlier, and stores channelID, which
     * getApiParameter adds as an extra field only when it is non-empty.
     */
    public void init(android.content.Context context, String appid, String channelID, boolean init) {
        AppConfig.getInstance().setContext(context);
        AppConfig.getInstance().setAppID(appid);
        AppConfig.getInstance().setExtra_channelID(channelID);

        registerNetworkReceiver(context);

        Connect.getInstance().init();
    }


    /**
     * 主动调用登陆接口
     *
     * @param uid
     * @param username
     */
    public void account(String uid, String username) {
        // Like the other reporting methods, this only forwards to Connect; the server path and the
        // field names are fixed in ApiRequest.
        Connect.getInstance().account(uid, username);
    }

    /**
     * 上报角色信息
     *
     * @param uid
     * @param username
     * @param roleId
     * @param roleName
     * @param roleServer
     * @param roleLevel
     * @param roleVip
     * @param roleBalance
     */
    public void role(String uid, String username, String roleId, String roleName, String roleServer, String roleLevel, String roleVip, String roleBalance) {
        Connect.getInstance().role(uid, username, roleId, roleName, roleServer, roleLevel, roleVip, roleBalance);
    }

    /**
     * 上报付费
     *
     * @param uid
     * @param username
     * @param roleId
     * @param uniqueOrder
     * @param goodsId
     * @param goodsSubject
     * @param amount
     * @param currency
     */
    public void pay(String uid, String username, String roleId, String uniqueOrder, String goodsId, String goodsSubject, float amount, String currency) {
        Connect.getInstance().pay(uid, username, roleId, uniqueOrder, goodsId, goodsSubject, amount, currency);
    }

    /**
     * 主动调用激活接口
     *
     * @param uid
     * @param username
     * @param roleId
     */
    public void active(String uid, String username, String roleId) {
        Connect.getInstance().activation(uid, username, roleId);
    }

    /**
     * 主动调用设置事件
     * @param uid
     * @param username
     * @param roleId
     * @param regeventcode
     * @param regeventparams
     */
    public  void  setEvent(String uid,String username,String roleId,String regeventcode,String regeventparams){
        Connect.getInstance().setEvent(uid,username,roleId,regeventcode,regeventparams);
    }

    /**
     *  主动调用设置业务标签
     * @param uid
     * @param eventcode
     * @param eventparams
     */
    public void behavior(String uid,String eventcode,String eventparams){
        Connect.getInstance().behavior(uid,eventcode,eventparams);
    }


    /**
     * 主动反注册网络广播接收者
     */
    public void exit() {
        // After this, a later init call can register a new receiver because both static fields are
        // cleared.
        unregisterNetworkReceiver();
    }


    /**
     * 注册网络广播接收者
     *
     * @param context
     */
    private void registerNetworkReceiver(Context context) {
        try {
            // Returning early leaves the receiver field null, so a later call with a real context
            // can still register.
            if (context == null) {
                return;
            }

            // Once a receiver exists, later init calls with other contexts skip registration, and
            // the receiver stays bound to the first context.
            if (mNetwrokReceiver == null) {
                mNetwrokReceiver = new NetworkReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(mNetwrokReceiver, filter);
                // Kept so that unregistering goes through the same context the receiver was
                // registered on.
                mReceiverContext = context;
            }
        } catch (Exception e) {
            //一般不应该发生
            LogHelper.w(TAG, "registerNetworkReceiver,but can be ignored.", e);
        }
    }

    /**
     * 反注册网络广播接收者
     */
    private void unregisterNetworkReceiver() {
        try {
            // Unregisters through the context the receiver was registered on, not the one from the
            // latest init call.
            if (mReceiverContext == null) {
                return;
            }
            if (mNetwrokReceiver != null) {
                try {
                    // Whether this succeeds or throws, the receiver field is set to null, so the
                    // next init creates and registers a fresh one.
                    mReceiverContext.unregisterReceiver(mNetwrokReceiver); // 可能已经注销
                    mNetwrokReceiver = null;
                } catch (Exception e) {
                    mNetwrokReceiver = null;
                }
                // Cleared only when a receiver was present; with no receiver the stored context is
                // kept.
                mReceiverContext = null;
            }
        } catch (Exception e) {
            //一般不应该发生
            LogHelper.w(TAG, "unregisterNetworkReceiver,but can be ignored.", e);
        }
    }
}
