/*
 * Checks the first launch of the main activity. The consent dialog shows until the user agrees;
 * after that, a new start loads the box page with its full query and both JavaScript bridges.
 * Declining exits and stores nothing. Consent is read from the showPrivace preference through
 * GBUtils.
 */
package com.huiwantu.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.torrora.and.activity.MainActivity;
import com.torrora.and.privace.PrivaceDialogLayout;
import com.torrora.and.utils.GBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartAsksConsentThenLoadsTheBoxWithBothBridges() {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher start opens the dialog because showPrivace is still empty in a fresh
        // sandbox.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        View agree = PageHost.privacyButton(PrivaceDialogLayout.right_btn);
        assertNotNull("privacy dialog shows on the first start", agree);
        assertEquals("", GBUtils.getString(app, "showPrivace"));
        agree.performClick();
        assertEquals("1", GBUtils.getString(app, "showPrivace"));

        // With consent stored, the activity skips the dialog and goes straight to the box page.
        PageHost host = PageHost.start(new Intent(Intent.ACTION_MAIN));   // already agreed: no dialog
        String url = host.loadedUrl();
        // The host comes from the box.host system property. The query must end with these
        // parameters in this order, with deviceId in hex digits and statusBarHeight a number.
        assertTrue(url, url.startsWith(System.getProperty("box.host") + "?manageUid=1&productCode="));
        assertTrue(url, url.matches(".*&channelCode=[^&]*&versionNo=1&theme=pointRecommand4&statusBarHeight=\\d+"
                + "&deviceId=[0-9A-Fa-f]+&cps_id=1001$"));
        android.webkit.WebView web = host.webView("mainWebview");
        assertNotNull(shadowOf(web).getJavascriptInterface("JObject"));
        assertNotNull(shadowOf(web).getJavascriptInterface("AuthJsBridge"));
    }

    @Test
    public void decliningFinishesTheActivity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decline = PageHost.privacyButton(PrivaceDialogLayout.left_btn);
        // Declining counts as one exit and finishes the activity; the dialog is gone and
        // showPrivace stays empty.
        assertEquals("the app exits after declining", 1, PageHost.exits(decline::performClick));
        assertTrue(activity.isFinishing());
        assertNull(PageHost.privacyButton(PrivaceDialogLayout.left_btn));
        assertEquals("", GBUtils.getString(RuntimeEnvironment.getApplication(), "showPrivace"));
    }
}
