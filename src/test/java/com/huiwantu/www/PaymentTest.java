/*
 * Drives the page's JObject bridge through PageHost and checks where each pay request goes: which
 * activity MainActivity starts for result, with which extras, and which scripts reach the page.
 * Each test gets a fresh MainActivity and first drains the start-up scripts, so takeScripts later
 * returns only what that test caused, with onNativeCallback payloads already decoded. Robolectric
 * records started activities without launching them, so the coin-pay and web-pay screens are built
 * by hand from the captured intents and then poked directly. Calls that finish work off the main
 * thread are followed by host.settle, which gives posted results real time to arrive.
 */
package com.huiwantu.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torrora.and.Constant;
import com.torrora.and.PassWordEditText;
import com.torrora.and.activity.AliWebPayActivity;
import com.torrora.and.activity.SdkCoinPayActivity;
import com.torrora.and.activity.WeChatWebPayActivity;
import com.torrora.and.utils.GBUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** dopay in its branches, Alipay / WeChat H5 pay, the coin-pay password screen and pay results. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Replaced in start() before every test, so no test sees an earlier test's activity or queued
     * intents.
     */
    private PageHost host;

    @Before
    public void start() {
        host = PageHost.start();
        // The script list in PageHost is static and outlives a test, so it is drained here;
        // otherwise the start-up page's loads would appear in the first assertion on takeScripts.
        PageHost.takeScripts();
    }

    /**
     * NO_WRAP matters because dopay pastes this text straight into a JSON string literal, and the
     * line breaks that DEFAULT adds would make that JSON invalid.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private String dopay(String payParams, String payType, String orderNo, String extra) throws Exception {
        return (String) host.call("JObject {\"action\":\"dopay\",\"data\":{\"payParams\":\"" + payParams
                + "\",\"payType\":\"" + payType + "\",\"orderNo\":\"" + orderNo + "\"" + extra + "}}");
    }

    /**
     * Each call consumes one queued start and returns null when none is left, so a test calls it
     * exactly once per start it expects.
     */
    private IntentForResult started() {
        return shadowOf(host.activity).getNextStartedActivityForResult();
    }

    /**
     * The decoded form that takeScripts yields for a startCheckPay callback; orderNo and payType
     * are compared as strings, e.g. checkPay("A1","1").
     */
    private static String checkPay(String orderNo, String payType) {
        return "onNativeCallback {\"action\":\"startCheckPay\",\"params\":{\"orderNo\":\"" + orderNo
                + "\",\"payType\":\"" + payType + "\"}}";
    }

    /**
     * Field.get only accepts instances of AliWebPayActivity, so passing a WeChatWebPayActivity
     * works only while it extends that class. The X5 view is unwrapped to the system WebView whose
     * shadow records loads and the client.
     */
    private static WebView payWebView(Activity pay) throws Exception {
        java.lang.reflect.Field f = AliWebPayActivity.class.getDeclaredField("payWebview");
        f.setAccessible(true);
        return (WebView) ((com.tencent.smtt.sdk.WebView) f.get(pay)).getView();
    }

    @Test
    public void appPayRunsOnAWorkerAndTheUnpaidStandInNeverReportsSuccess() throws Exception {
        // dopay answers "" at once while the pay runs on a worker, so settle(500) gives it real
        // time to post back. Only the check callback and a single cancel toast follow, and no
        // screen is started.
        assertEquals("", dopay(b64("app_id=2021&biz_content=order-A1"), "1", "A1", ""));
        host.settle(500);
        assertEquals(Arrays.asList(checkPay("A1", "1")), PageHost.takeScripts());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void dopayRoutesEachPayTypeAndAlwaysStartsTheCheck() throws Exception {
        // payType 2 with an https URL starts AliWebPayActivity for result with request code 21,
        // and the decoded params become the url extra.
        dopay(b64("https://openapi.alipay.example/h5pay?o=A2"), "2", "A2", "");
        IntentForResult ali = started();
        assertEquals(21, ali.requestCode);
        assertEquals(AliWebPayActivity.class.getName(), ali.intent.getComponent().getClassName());
        assertEquals("https://openapi.alipay.example/h5pay?o=A2", ali.intent.getStringExtra("url"));

        // payType 33 takes the WeChat page with request code 22. The wxReferer member turns into
        // the referer extra, and payType arrives as an int, so the string "33" has to parse.
        dopay(b64("https://wx.tenpay.example/pay?p=1"), "33", "A3", ",\"wxReferer\":\"http://ref.example/\"");
        IntentForResult wx = started();
        assertEquals(22, wx.requestCode);
        assertEquals(WeChatWebPayActivity.class.getName(), wx.intent.getComponent().getClassName());
        assertEquals("https://wx.tenpay.example/pay?p=1", wx.intent.getStringExtra("url"));
        assertEquals(33, wx.intent.getIntExtra("payType", 0));
        assertEquals("A3", wx.intent.getStringExtra("orderNo"));
        assertEquals("http://ref.example/", wx.intent.getStringExtra("referer"));

        // payType 167 with an https link also takes the WeChat page, and a missing wxReferer falls
        // back to Constant.DEFAULT_REFERER.
        dopay(b64("https://wx.tenpay.example/pay?p=2"), "167", "A4", "");   // no wxReferer: the default one
        wx = started();
        assertEquals(WeChatWebPayActivity.class.getName(), wx.intent.getComponent().getClassName());
        assertEquals(167, wx.intent.getIntExtra("payType", 0));
        assertEquals(Constant.DEFAULT_REFERER, wx.intent.getStringExtra("referer"));

        // The same payType 167 with an alipays: link instead becomes a bare ACTION_VIEW with no
        // component or package, so here the link's scheme, not the type, decides the route.
        dopay(b64("alipays://platformapi/startApp?appId=20000067"), "167", "A5", "");
        Intent view = started().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("alipays://platformapi/startApp?appId=20000067", view.getDataString());
        assertNull(view.getComponent());
        assertNull(view.getPackage());

        dopay(b64("https://work.weixin.qq.com/kfid/kfc123abc"), "10", "A6", "");
        view = started().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.tencent.mm", view.getPackage());
        assertEquals("weixin://dl/business/?t=kfc123abc&business_id=YOUR_WECHAT_APP_ID&scene=123", view.getDataString());

        dopay(b64("weixin://dl/business/?t=plain"), "176", "A7", "");   // not a work.weixin link: as given
        view = started().intent;
        assertEquals("com.tencent.mm", view.getPackage());
        assertEquals("weixin://dl/business/?t=plain", view.getDataString());

        // Neither payType 7 nor the unknown 999 starts an activity. Even so, the list below shows
        // that every dopay, these two included, sent startCheckPay, in call order A2 to A9.
        dopay(b64("appId=1&mhtOrderNo=A8"), "7", "A8", "");   // iPayNow plugin: the stand-in opens nothing
        dopay(b64("anything"), "999", "A9", "");              // unknown type: nothing
        // Every earlier start was already popped, so null here proves that the last two calls
        // queued nothing.
        assertNull(started());
        assertEquals(Arrays.asList(checkPay("A2", "2"), checkPay("A3", "33"), checkPay("A4", "167"),
                checkPay("A5", "167"), checkPay("A6", "10"), checkPay("A7", "176"), checkPay("A8", "7"),
                checkPay("A9", "999")), PageHost.takeScripts());
    }

    @Test
    public void dopayWithBadParamsDoesNothing() throws Exception {
        // Params that are not Base64, and a payType that is not a number, both return "" with no
        // start, no toast and not even a startCheckPay. The numeric but unknown 999 above still
        // got its check.
        assertEquals("", dopay("%%%not base64", "2", "B1", ""));
        assertEquals("", dopay(b64("https://openapi.alipay.example/h5pay"), "two", "B2", ""));
        assertNull(started());
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(PageHost.takeScripts().isEmpty());
    }

    @Test
    public void callAliPayAnswersNotInterceptedAndPassesTheCallbackBroadcastToThePage() throws Exception {
        // With a url, callAliPay answers a status-0 JSON; without one it answers "0". Neither case
        // sends the page any script.
        assertEquals("{\"status\":0,\"message\":\"can not call alipay sdk\"}",
                host.call("JObject {\"action\":\"callAliPay\",\"data\":{\"url\":\"https://mclient.alipay.example/h5?x=1\"}}"));
        assertEquals("0", host.call("JObject {\"action\":\"callAliPay\",\"data\":{}}"));
        assertTrue(PageHost.takeScripts().isEmpty());

        // Only the app itself may send the broadcasts whose extras go into the page's script.
        int receivers = 0;
        // The mask tests only the not-exported bit, so other flags given at registration do not
        // affect the check.
        for (ShadowApplication.Wrapper r : shadowOf(host.activity.getApplication()).getRegisteredReceivers()) {
            if (r.intentFilter.hasAction("ALIPAYCALLBACK") || r.intentFilter.hasAction("ACTION_DOWNLOADEND")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, r.flags & Context.RECEIVER_NOT_EXPORTED);
                receivers++;
            }
        }
        // Exactly two registrations carry either action, so an extra or missing receiver for them
        // fails here.
        assertEquals(2, receivers);
        // what the SDK's H5PayCallback sends when it has intercepted a pay
        host.activity.sendBroadcast(new Intent("ALIPAYCALLBACK").putExtra("code", "9000").putExtra("url", "https://shop.example/ok"));
        host.activity.sendBroadcast(new Intent("ALIPAYCALLBACK").putExtra("code", "6001").putExtra("url", ""));
        // Delivery and the receiver's loadUrl run on the main looper, so it has to run before the
        // scripts are read.
        host.settle(200);
        // The code goes into the call unquoted as a number and the url as a quoted string, so an
        // empty url gives "".
        assertEquals(Arrays.asList("javascript:onAliPayCallback(9000,\"https://shop.example/ok\")",
                "javascript:onAliPayCallback(6001,\"\")"), PageHost.takeScripts());
    }

    @Test
    public void callWxPayShowsTheSecondWebViewAndTellsThePageWhenWeChatOpens() throws Exception {
        WebView other = host.webView("otherWebview");
        // callWxPay loads the url into the second WebView with a fixed Referer header and makes
        // that WebView visible.
        host.call("JObject {\"action\":\"callWxPay\",\"data\":{\"url\":\"https://wx.tenpay.example/mweb?prepay=9\"}}");
        assertEquals("https://wx.tenpay.example/mweb?prepay=9", shadowOf(other).getLastLoadedUrl());
        assertEquals("http://h5.sdk.gamepay.example", shadowOf(other).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals(View.VISIBLE, other.getVisibility());

        android.webkit.WebViewClient client = shadowOf(other).getWebViewClient();
        // Returning true means the client loads the next https page itself, this time with
        // Constant.BOX_HOST as the Referer.
        assertTrue(client.shouldOverrideUrlLoading(other, "https://wx.tenpay.example/checkmweb?prepay=9"));
        assertEquals("https://wx.tenpay.example/checkmweb?prepay=9", shadowOf(other).getLastLoadedUrl());
        assertEquals(Constant.BOX_HOST, shadowOf(other).getLastAdditionalHttpHeaders().get("Referer"));
        // Drained so that the next check sees only what the weixin: link causes.
        PageHost.takeScripts();

        // A weixin: link is claimed, handed to the system as ACTION_VIEW, and reported to the page
        // by onWxPayOpendCallback with the link. The WebView becomes INVISIBLE, which keeps its
        // space in the layout.
        assertTrue(client.shouldOverrideUrlLoading(other, "weixin://wap/pay?prepayid=wx9&sign=s"));
        host.settle(200);
        Intent view = started().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://wap/pay?prepayid=wx9&sign=s", view.getDataString());
        assertEquals(View.INVISIBLE, other.getVisibility());
        // contains is used rather than equality because the page may receive other scripts around
        // this one.
        assertTrue(PageHost.takeScripts().contains("javascript:onWxPayOpendCallback(\"weixin://wap/pay?prepayid=wx9&sign=s\")"));
    }

    /**
     * The data is pasted in as a raw JSON object. The pay screen is built from the intent
     * MainActivity started for result, or null is returned when nothing was started.
     */
    private SdkCoinPayActivity openPayPass(String data) throws Exception {
        host.call("JObject {\"action\":\"doInputPayPass\",\"data\":" + data + "}");
        IntentForResult next = started();
        return next == null ? null : Robolectric.buildActivity(SdkCoinPayActivity.class, next.intent).setup().get();
    }

    /**
     * The id is looked up through GBUtils.getResId by the name of the R.id field, not through a
     * generated constant.
     */
    private static PassWordEditText edit(Activity a) {
        return a.findViewById(GBUtils.getResId(a, "R.id.qg_sdkcoins_edit"));
    }

    /**
     * Appending one character at a time makes every keystroke a separate text change, as single
     * key presses would.
     */
    private static void type(Activity a, String digits) {
        for (char c : digits.toCharArray()) edit(a).append(String.valueOf(c));
    }

    @Test
    public void payPasswordSendsTheMd5WithThePageParamsAndBackDoesNothing() throws Exception {
        SdkCoinPayActivity pay = openPayPass("{\"amount\":\"6.00\",\"userWalletAmount\":\"10.00\",\"orderNo\":\"C1\"}");
        // The amount is shown exactly as given, and userWalletAmount appears inside the balance
        // label's prefix and parentheses.
        assertEquals("6.00", ((TextView) pay.findViewById(GBUtils.getResId(pay, "R.id.qg_sdkcoins_amount"))).getText().toString());
        assertEquals("余额(10.00)", ((TextView) pay.findViewById(GBUtils.getResId(pay, "R.id.qg_sdkcoins_balance"))).getText().toString());
        // Back is consumed (true) but does not finish the screen, so the only ways out are the
        // digits, close or forgot-password.
        assertTrue(pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(pay.isFinishing());

        // Five digits send nothing. The sixth sends completePayPassword with every page param
        // echoed back plus payPass, and then the screen finishes.
        type(pay, "12345");
        host.settle(100);
        assertTrue(PageHost.takeScripts().isEmpty());
        assertFalse(pay.isFinishing());
        type(pay, "6");
        host.settle(100);
        // payPass is a 32-hex-digit digest, so the typed digits never reach the page as typed.
        assertEquals(Arrays.asList("onNativeCallback {\"action\":\"completePayPassword\",\"params\":{\"amount\":\"6.00\","
                + "\"userWalletAmount\":\"10.00\",\"orderNo\":\"C1\",\"payPass\":\"e10adc3949ba59abbe56e057f20f883e\"}}"),
                PageHost.takeScripts());
        assertTrue(pay.isFinishing());

        // When only amount is given, the action answers "0" and starts no screen.
        assertEquals("0", host.call("JObject {\"action\":\"doInputPayPass\",\"data\":{\"amount\":\"6.00\"}}"));
        assertNull(started());
    }

    @Test
    public void closeAndForgotPasswordTellThePage() throws Exception {
        SdkCoinPayActivity pay = openPayPass("{\"amount\":\"1\",\"userWalletAmount\":\"2\"}");
        // Close finishes the screen and sends closePayPassWindow, which is why that script comes
        // first in the list below.
        pay.findViewById(GBUtils.getResId(pay, "R.id.qg_sdkcoins_close")).performClick();
        assertTrue(pay.isFinishing());
        pay = openPayPass("{\"amount\":\"3\",\"userWalletAmount\":\"4\"}");
        type(pay, "99");
        // Forgot-password clears the typed digits, finishes the screen and sends payCancel.
        pay.findViewById(GBUtils.getResId(pay, "R.id.qg_sdkcoins_forgetPassword")).performClick();
        assertTrue(pay.isFinishing());
        assertEquals("", edit(pay).getText().toString());
        host.settle(100);
        assertEquals(Arrays.asList("onNativeCallback {\"action\":\"closePayPassWindow\"}",
                "onNativeCallback {\"action\":\"payCancel\"}"), PageHost.takeScripts());
    }

    @Test
    public void payResultFailureClearsTheDigitsAndSuccessCloses() throws Exception {
        SdkCoinPayActivity pay = openPayPass("{\"amount\":\"5\",\"userWalletAmount\":\"9\"}");
        type(pay, "123");
        // A payResult without msg changes nothing, so the three digits stay.
        host.call("JObject {\"action\":\"payResult\",\"data\":{\"result\":\"true\"}}");   // no msg: ignored
        assertEquals("123", edit(pay).getText().toString());
        // "false" with a msg clears the digits for a new try but keeps the screen open.
        host.call("JObject {\"action\":\"payResult\",\"data\":{\"result\":\"false\",\"msg\":\"密码错误\"}}");
        assertEquals("", edit(pay).getText().toString());
        assertFalse(pay.isFinishing());
        // Both "0" and "true" with a msg close the screen, and no payResult sends a script back to
        // the page.
        host.call("JObject {\"action\":\"payResult\",\"data\":{\"result\":\"0\",\"msg\":\"ok\"}}");
        assertTrue(pay.isFinishing());
        // The previous screen has finished, so a new one is opened; payResult reaches whichever
        // screen is open now.
        pay = openPayPass("{\"amount\":\"5\",\"userWalletAmount\":\"9\"}");
        host.call("JObject {\"action\":\"payResult\",\"data\":{\"result\":\"true\",\"msg\":\"ok\"}}");
        assertTrue(pay.isFinishing());
        assertTrue(PageHost.takeScripts().isEmpty());
    }

    @Test
    public void webPayPagesHandAppLinksToTheSystemAndReportOkElseCanceled() throws Exception {
        // payType 34 also takes the WeChat page; its screen is built from the captured intent so
        // its WebView can be inspected.
        dopay(b64("https://wx.tenpay.example/pay?p=3"), "34", "D1", ",\"wxReferer\":\"http://ref.example/\"");
        WeChatWebPayActivity wx = Robolectric.buildActivity(WeChatWebPayActivity.class, started().intent).setup().get();
        WebView page = payWebView(wx);
        assertEquals("https://wx.tenpay.example/pay?p=3", shadowOf(page).getLastLoadedUrl());
        // The referer extra becomes the Referer header of the first load.
        assertEquals("http://ref.example/", shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));
        android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
        // Ordinary https pages stay inside the WebView (false) and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://wx.tenpay.example/next"));
        assertNull(shadowOf(wx).getNextStartedActivityForResult());
        // A weixin: link is handed to the system, and the screen finishes with RESULT_OK.
        assertTrue(client.shouldOverrideUrlLoading(page, "weixin://wap/pay?prepayid=wx1"));
        Intent view = shadowOf(wx).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://wap/pay?prepayid=wx1", view.getDataString());
        assertEquals(Activity.RESULT_OK, shadowOf(wx).getResultCode());
        assertTrue(wx.isFinishing());

        dopay(b64("https://openapi.alipay.example/h5pay?o=D2"), "2", "D2", "");
        Intent aliIntent = started().intent;
        AliWebPayActivity ali = Robolectric.buildActivity(AliWebPayActivity.class, aliIntent).setup().get();
        assertEquals("https://openapi.alipay.example/h5pay?o=D2", shadowOf(payWebView(ali)).getLastLoadedUrl());
        // Leaving the Alipay page with Back gives RESULT_CANCELED.
        ali.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ali).getResultCode());
        assertTrue(ali.isFinishing());

        // The first instance has finished, so a new one is built from the same intent; an alipays:
        // link in it gives RESULT_OK.
        ali = Robolectric.buildActivity(AliWebPayActivity.class, aliIntent).setup().get();
        page = payWebView(ali);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "alipays://platformapi/startApp?s=1"));
        assertEquals("alipays://platformapi/startApp?s=1", shadowOf(ali).getNextStartedActivityForResult().intent.getDataString());
        assertEquals(Activity.RESULT_OK, shadowOf(ali).getResultCode());
    }
}
