package com.huiwantu.www;

import android.app.Activity;
import android.provider.Settings;

import com.sylaro.adplus.ADP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** README example: a game reports to ADP (server: -Dadp.server). Not in the normal test run (name fits no test pattern). */
@RunWith(RobolectricTestRunner.class)
public class AdpExample {

    @Test
    public void reportLoginAndPay() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // A phone has an Android id; Robolectric's device has none (a null one is signed as "android_id=" but left out of data).
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ADP.getInstance().init(game, "demo-game", "demo-oaid");
        ADP.getInstance().account("10001", "player1");
        ADP.getInstance().pay("10001", "player1", "role-1", "order-20240001", "gem60", "60 gems", 6.0f, "CNY");
        // The reports go out in order on ADP's worker thread, each logging "<call> result: ..." (or "request failed").
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("adp").stream().noneMatch(l -> l.msg.startsWith("pay ")); i++) Thread.sleep(100);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("adp")) {
            if (item.msg.matches("\\w+ (result|request failed).*")) System.out.println(item.msg);
        }
        ADP.getInstance().exit();
    }
}
