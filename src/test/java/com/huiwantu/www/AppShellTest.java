/*
 * Drives the main activity under Robolectric through PageHost and checks what the page and the
 * system see. Each test starts a host, calls the page's JObject bridge with JSON actions through
 * call(), and reads back the JavaScript the app sent with PageHost.takeScripts(). The helpers
 * below pick onEnterOptions and onNativeCallback payloads out of those scripts. Other checks go
 * through Robolectric shadows of the activity, package manager, connectivity, WebViews and
 * dialogs, and through reflection into private fields of the activity and its bridge. Installed
 * packages and the network are set per test by install() and network().
 */
package com.huiwantu.www;

import static com.huiwantu.www.PageHost.takeScripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torrora.and.Constant;
import com.torrora.and.TokenService;
import com.torrora.and.activity.GameActivity;
import com.torrora.and.activity.MainActivity;
import com.torrora.and.privace.PrivaceDialogLayout;
import com.torrora.and.utils.GBUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

/** App shell jobs: entry, return to the calling app, error page, window, info and exit actions. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * Prefix of the script that hands launch options to the page. enterOptions() cuts the JSON out
     * between this prefix and the closing "')", so any change in how the activity builds this call
     * must be matched here, doubled "javascript:" included.
     */
    private static final String ENTER = "javascript:javascript:onEnterOptions(JSON.parse('";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        // Drops scripts queued before this test, so that later takeScripts() calls and script()
        // searches see only this test's output.
        takeScripts();
        // Constant.OAID is static and the device info test changes it, so it is reset here to keep
        // one test's value from reaching another's device info.
        Constant.OAID = "";
    }

    /** Calls JObject as the page does; the JSON is written with ' for ". */
    private static String call(PageHost host, String json) throws Exception {
        // String.valueOf turns a null answer into the text "null". Because of the quote swap, JSON
        // written this way can't contain a ' of its own.
        return String.valueOf(host.call("JObject " + json.replace('\'', '"')));
    }

    private static View view(PageHost host, int id) {
        // findViewById returns null once a view has been removed from the hierarchy; several tests
        // rely on this to check that a button is gone rather than only hidden.
        return host.activity.findViewById(id);
    }

    private static String script(List<String> scripts, String prefix) {
        String found = null;
        // Keeps the last match rather than the first, so when the same kind of script was sent
        // more than once, the most recent one wins.
        for (String s : scripts) if (s.startsWith(prefix)) found = s;
        return found;
    }

    private static JSONObject callback(List<String> scripts, String action) throws Exception {
        for (String s : scripts) {
            // "onNativeCallback " is 17 characters, so substring(17) is the JSON payload; scripts
            // of any other kind are skipped.
            JSONObject j = s.startsWith("onNativeCallback ") ? new JSONObject(s.substring(17)) : null;
            if (j != null && action.equals(j.getString("action"))) return j;
        }
        // Returns the first payload whose action matches, or null when none did.
        return null;
    }

    private static JSONObject enterOptions(List<String> scripts) throws Exception {
        String s = script(scripts, ENTER);
        // Failing here prints the whole script list, which shows what the page did get when the
        // options were late or missing.
        assertNotNull(scripts.toString(), s);
        // lastIndexOf("')") finds the quote that closes JSON.parse, so an escaped \' inside a
        // value, as in r\'1, stays part of the JSON text.
        return new JSONObject(s.substring(ENTER.length(), s.lastIndexOf("')")));
    }

    private void install(String pkg) {
        // Registers pkg with an activity answering MAIN/LAUNCHER in the shadow package manager.
        // That is enough for the app to find and launch it; a name never registered this way, such
        // as com.missing.app, resolves to nothing.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private void network(int type, boolean up) {
        // Up gives a connected NetworkInfo of the given type; down removes the active network
        // entirely, which getNetType and the retry button read as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass would throw NoSuchFieldException. setAccessible lets the tests read private
        // state.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }


    @Test
    public void privacyLinksOpenThePoliciesInTheDialogAndTheRightButtonReturns() {
        // With no consent stored, the activity shows the consent dialog first, so the latest
        // dialog is that one.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView right = dialog.findViewById(PrivaceDialogLayout.right_btn);
        // findStateDrawableIndex is non-negative only when the selector has a drawable for the
        // button's current state set.
        assertTrue("a background for the agree button as it shows",
                ((StateListDrawable) right.getBackground()).findStateDrawableIndex(right.getDrawableState()) >= 0);
        // Climbs from the button to the enclosing PrivaceDialogLayout, whatever wrappers the
        // dialog puts in between.
        View v = right;
        while (!(v instanceof PrivaceDialogLayout)) v = (View) v.getParent();
        PrivaceDialogLayout layout = (PrivaceDialogLayout) v;
        Spanned text = (Spanned) layout.hintTextView.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Sorting by start offset puts the spans in text order, matching the expected table
        // whatever order getSpans returned them in.
        Arrays.sort(links, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        String[][] expected = {{"【用户协议】", Constant.REGISTER_URL}, {"【隐私政策】", Constant.PRIVACY_URL}};
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i][0], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // Each link loads its URL into the dialog's own WebView. While that page shows, the
            // right button reads "返回" and acts as back.
            links[i].onClick(layout.hintTextView);
            assertEquals(expected[i][1], shadowOf(layout.webView).getLastLoadedUrl());
            assertEquals(View.VISIBLE, layout.webView.getVisibility());
            assertEquals("返回", right.getText().toString());
            right.performClick();   // back to the text, not consent
            assertEquals(View.GONE, layout.webView.getVisibility());
            assertEquals(View.VISIBLE, layout.leftButton.getVisibility());
            assertTrue(dialog.isShowing());
            // The back press stores nothing; showPrivace stays empty until the final click.
            assertEquals("", GBUtils.getString(app, "showPrivace"));
        }
        // With the text showing again, the right button is the agree button: it stores "1" and
        // loads the box page with manageUid=1.
        right.performClick();
        assertEquals("1", GBUtils.getString(app, "showPrivace"));
        assertTrue(PageHost.loadedUrl().startsWith(Constant.BOX_HOST + "?manageUid=1"));
    }

    @Test
    public void deepLinkPassesOpenUrlAndTheReturnButtonLaunchesTheCallingApp() throws Exception {
        // The calling app must be launchable, or the return button would only show a toast, as the
        // extras test shows.
        install("com.other.game");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("huiwantubox://open?gameId=12&name=a%20b&fromApp=com.other.game"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        PageHost host = PageHost.start(link);
        String url = PageHost.loadedUrl();
        // A plain open link has no callAuth; only the open/auth path adds it, as
        // authResultsAndExitEndTheApp checks.
        assertFalse(url, url.contains("callAuth"));
        // openUrl is read as the rest of the URL, so it must be the last parameter; 9 is the
        // length of "&openUrl=". The decoded value is the link's query as a JSON object of strings
        // in query order, with %20 turned into a space.
        String open = URLDecoder.decode(url.substring(url.indexOf("&openUrl=") + 9), "UTF-8");
        assertEquals("{\"gameId\":\"12\",\"name\":\"a b\",\"fromApp\":\"com.other.game\"}", open);
        // The options reach the page only after a delay, and 2000 ms is past it.
        host.advance(2000);
        assertEquals(open, enterOptions(takeScripts()).toString());

        // The return button starts the calling app in a new task and is then removed from the
        // layout.
        view(host, R.id.btn_return_app).performClick();
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.other.game", started.getComponent().getPackageName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull("hidden once the app is launched", view(host, R.id.btn_return_app));
    }

    @Test
    public void extrasLaunchAndNewIntentsSendEnterOptionsAndCloseHidesTheButton() throws Exception {
        // Here the options come as typed extras instead of a link query.
        PageHost host = PageHost.start(new Intent(Intent.ACTION_MAIN).putExtra("fromApp", "com.missing.app")
                .putExtra("level", 3).putExtra("vip", true));
        host.advance(2000);
        JSONObject options = enterOptions(takeScripts());   // extras keep their types
        assertEquals("com.missing.app 3 true", options.get("fromApp") + " " + options.get("level") + " " + options.get("vip"));
        assertTrue(options.get("level") instanceof Integer && options.get("vip") instanceof Boolean);
        view(host, R.id.btn_return_app).performClick();   // not installed: a toast, the button stays
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertEquals("无法启动源应用", ShadowToast.getTextOfLatestToast());
        // The close button removes the return button without launching anything.
        view(host, R.id.btn_close_return).performClick();
        assertNull(view(host, R.id.btn_return_app));

        // A new intent while running sends fresh options and brings the button back. The ' in
        // "r'1" must arrive as \' because the JSON sits inside a single-quoted JavaScript string.
        host.controller.newIntent(new Intent().putExtra("fromApp", "com.other.game").putExtra("room", "r'1"));
        host.advance(2000);
        List<String> scripts = takeScripts();
        assertEquals("com.other.game", enterOptions(scripts).getString("fromApp"));
        assertTrue("' escaped for the page's quoted string", script(scripts, ENTER).contains("r\\'1"));
        assertNotNull("the button shows again", view(host, R.id.btn_return_app));

        // A query key without a value becomes an empty string, so "a=1&b" gives {"a":"1","b":""}.
        // This link intent has no fromApp, yet it still sends options.
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("huiwantubox://open?a=1&b")));
        host.advance(1000);
        assertEquals("{\"a\":\"1\",\"b\":\"\"}", enterOptions(takeScripts()).toString());
        host.controller.newIntent(new Intent().putExtra("room", "r2"));   // no fromApp: nothing for the page
        host.advance(2000);
        // An extras intent without fromApp sends no onEnterOptions at all.
        assertNull(script(takeScripts(), ENTER));
    }

    @Test
    public void withoutPageLoadedTheErrorPageShowsAfterSixSecondsAndRetryNeedsTheNetwork() {
        PageHost host = PageHost.start();
        View error = view(host, R.id.qg_web_load_erro_layout);
        // The error page stays hidden through 5000 ms without a pageLoaded call and shows by 6500
        // ms, so its timer fires between the two.
        host.settle(5000);
        assertEquals(View.GONE, error.getVisibility());
        host.settle(1500);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Retry checks the network first. Offline, it keeps the error page and shows a toast;
        // online, it hides the page and reloads the main WebView exactly once.
        network(ConnectivityManager.TYPE_WIFI, false);
        view(host, R.id.qg_web_load_erro_retry).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("网络异常，请检查您的网络环境", ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_WIFI, true);
        view(host, R.id.qg_web_load_erro_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shadowOf(host.webView("mainWebview")).getReloadInvocations());
    }

    @Test
    public void pageLoadedHidesTheSplashAndStopsTheErrorTimer() throws Exception {
        PageHost host = PageHost.start();
        assertEquals(View.VISIBLE, view(host, R.id.splashImage).getVisibility());
        // pageLoaded answers "1" at once. The splash hides, the navigation bar takes its colour
        // and onPageLoadSuccess is sent only by the 400 ms advance.
        assertEquals("1", call(host, "{'action':'pageLoaded'}"));
        host.advance(400);
        assertEquals(View.INVISIBLE, view(host, R.id.splashImage).getVisibility());
        assertEquals(Color.parseColor("#f7f7f8"), host.activity.getWindow().getNavigationBarColor());
        assertTrue(takeScripts().contains("javascript:onPageLoadSuccess()"));
        // Settling past the 6500 ms mark shows that pageLoaded cancelled the error timer.
        host.settle(6500);
        assertEquals(View.GONE, view(host, R.id.qg_web_load_erro_layout).getVisibility());
    }

    @Test
    public void backKeyAndPauseResumeReachThePage() throws Exception {
        PageHost host = PageHost.start();
        // Drops the start-up scripts, so the back key's script is the only one left.
        takeScripts();
        // A back press is sent as a full down and up pair. The activity must hand it to the page
        // as onBackButtonClick and must not finish.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse("back is the page's, the app stays", host.activity.isFinishing());
        assertEquals(Arrays.asList("javascript:onBackButtonClick()"), takeScripts());
        // Pause and resume reach the page as onNativeCallback payloads, with onPause carrying
        // params {"data":""}; settle(50) lets posted work run before the scripts are read.
        host.controller.pause();
        host.settle(50);
        assertEquals("{\"data\":\"\"}", callback(takeScripts(), "onPause").get("params").toString());
        host.controller.resume();
        host.settle(50);
        assertNotNull(callback(takeScripts(), "onResume"));
    }

    @Test
    public void fullScreenVideoShowsTheNavbarAndItsBackButtonRestoresThePage() throws Exception {
        PageHost host = PageHost.start();
        WebView web = host.webView("mainWebview");
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Saved so the test can check that the orientation is restored after full screen.
        int before = host.activity.getRequestedOrientation();
        chrome.onReceivedTitle(web, "Trailer");
        View video = new View(host.activity);
        boolean[] full = {true};
        // The callback imitates the WebView: the first exit request posts onHideCustomView to the
        // main looper, and full[0] records that the exit happened; later calls do nothing.
        chrome.onShowCustomView(video, () -> {   // as the WebView does: leaves full screen, then tells the client
            if (full[0]) new Handler(Looper.getMainLooper()).post(chrome::onHideCustomView);
            full[0] = false;
        });
        // The video is wrapped in a container added to mainLayout, the screen is forced to
        // landscape, and the last received title shows in the full-screen bar.
        ViewGroup container = (ViewGroup) video.getParent();
        assertTrue(container.getParent() == view(host, R.id.mainLayout));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        assertEquals("Trailer", ((TextView) view(host, R.id.tv_fullscreen_title)).getText().toString());

        takeScripts();
        // The back button must go through the callback. Once the posted hide runs, the container
        // and back button are removed and the saved orientation returns.
        view(host, R.id.btn_fullscreen_back).performClick();
        host.settle(50);
        assertFalse(full[0]);
        assertNull(container.getParent());
        assertNull(view(host, R.id.btn_fullscreen_back));
        assertEquals(before, host.activity.getRequestedOrientation());
        // After 300 ms the page is asked to update its status-bar height.
        host.advance(300);
        assertNotNull(script(takeScripts(), "javascript:javascript:if(window.updateStatusBarHeight){window.updateStatusBarHeight("));
    }

    @Test
    public void clientsHandPaymentLinksToTheSystemAndOtherLinksToTheWebView() throws Exception {
        PageHost host = PageHost.start();
        WebView web = host.webView("mainWebview");
        WebView other = host.webView("otherWebview");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Payment app schemes go to the system as ACTION_VIEW intents with the URL unchanged. true
        // tells the WebView not to load them itself.
        for (String url : new String[]{"weixin://wap/pay?prepayid=7", "alipays://platformapi/startApp?appId=1"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            Intent view = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + url, view.getAction() + " " + view.getDataString());
        }
        // A tenpay checkout page loads in the second WebView with Constant.DEFAULT_REFERER, not in
        // the main one.
        String tenpay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        assertTrue(client.shouldOverrideUrlLoading(web, tenpay));
        assertEquals(tenpay, shadowOf(other).getLastLoadedUrl());
        assertEquals(Constant.DEFAULT_REFERER, shadowOf(other).getLastAdditionalHttpHeaders().get("Referer"));
        // Box pages load in the main WebView with BOX_HOST as the Referer.
        String game = Constant.BOX_HOST + "game/7";
        assertTrue(client.shouldOverrideUrlLoading(web, game));
        assertEquals(game, shadowOf(web).getLastLoadedUrl());
        assertEquals(Constant.BOX_HOST, shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        String site = "https://news.example.com/a";   // another site: the system's, not the bridge WebView's
        assertTrue(client.shouldOverrideUrlLoading(web, site));
        // The main WebView's last URL is still the game page, so the other site was never loaded
        // there.
        assertEquals(game, shadowOf(web).getLastLoadedUrl());
        assertEquals(site, shadowOf(host.activity).getNextStartedActivity().getDataString());
        // null leaves the request to the network.
        assertNull("no localsource copy: from the network", client.shouldInterceptRequest(web, Constant.BOX_HOST + "a/zepto.min.js"));

        // With checkActivities on, starting an activity no app handles fails, which stands for the
        // missing Alipay app, and the client then shows the install alert. It is switched off
        // again so that later starts succeed.
        shadowOf(app).checkActivities(true);   // no Alipay app: the install prompt
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startApp?appId=2"));
        assertEquals("未检测到支付宝客户端，请安装后重试。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(app).checkActivities(false);

        takeScripts();
        // In the second WebView, a WeChat pay link also goes to the system. That WebView is then
        // hidden, and the page gets onWxPayOpendCallback with the URL in quotes.
        assertTrue(shadowOf(other).getWebViewClient().shouldOverrideUrlLoading(other, "weixin://wap/pay?prepayid=8"));
        assertEquals("weixin://wap/pay?prepayid=8", shadowOf(host.activity).getNextStartedActivity().getDataString());
        assertEquals(View.INVISIBLE, ((View) field(host.activity, "otherWebview")).getVisibility());
        assertTrue(takeScripts().contains("javascript:onWxPayOpendCallback(\"weixin://wap/pay?prepayid=8\")"));
    }

    @Test
    public void tokenServiceAnswersTheBoxTokenToABindingApp() throws Exception {
        // The service is found by its action within this package, and it must be exported for
        // other apps to bind it.
        Intent bind = new Intent("com.gamebox.getToken").setPackage(app.getPackageName());
        ServiceInfo service = app.getPackageManager().resolveService(bind, 0).serviceInfo;
        assertTrue(service.name.equals(TokenService.class.getName()) && service.exported);
        IBinder binder = Robolectric.buildService(TokenService.class, bind).create().get().onBind(bind);
        // openApp with authToken and username stores that pair, and the bound service later
        // answers with it.
        call(PageHost.start(), "{'action':'openApp','data':{'packageName':'com.example.partner','authToken':'tk-889','username':'wren_7'}}");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The call must begin with the interface token "com.quickgamesdk.aidl.GetToken", and
        // FIRST_CALL_TRANSACTION selects the interface's first method.
        data.writeInterfaceToken("com.quickgamesdk.aidl.GetToken");
        assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        // The reply is rewound before reading. readException consumes the exception header that
        // AIDL stubs write first, and the JSON string follows it.
        reply.setDataPosition(0);
        reply.readException();
        assertEquals("{\"authToken\":\"tk-889\",\"username\":\"wren_7\"}", reply.readString());
    }

    @Test
    public void barColourActionsColourTheWindow() throws Exception {
        PageHost host = PageHost.start();
        Window window = host.activity.getWindow();
        // fontColor "0" sets the light status bar flag for dark icons, and the layout-stable and
        // layout-fullscreen flags set at start stay on; fontColor "1" clears the light flag.
        call(host, "{'action':'setActionBarColor','data':{'colors':'#112233','fontColor':'0'}}");
        assertEquals(Color.parseColor("#112233"), window.getStatusBarColor());
        int layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        assertEquals("dark icons keep the start's layout flags", layout, window.getDecorView().getSystemUiVisibility() & layout);
        call(host, "{'action':'setActionBarColor','data':{'colors':'','fontColor':'1'}}");
        assertEquals("an empty colour keeps the bar's", Color.parseColor("#112233"), window.getStatusBarColor());
        assertEquals(0, window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        call(host, "{'action':'setNavigationBarColor','data':{'color':'#445566'}}");
        assertEquals(Color.parseColor("#445566"), window.getNavigationBarColor());
        // setBottomViewColor takes separate a, r, g and b components and writes them to the
        // navigation bar, here argb(128, 1, 2, 3).
        call(host, "{'action':'setBottomViewColor','data':{'a':128,'r':1,'g':2,'b':3}}");
        assertEquals(Color.argb(128, 1, 2, 3), window.getNavigationBarColor());
        // Colours the page gets wrong, from the page's own thread: ignored on the UI thread, the bars keep theirs.
        Object bridge = shadowOf(host.webView("mainWebview")).getJavascriptInterface("JObject");
        for (String bad : new String[]{"{'action':'setActionBarColor','data':{'colors':'#12','fontColor':'1'}}",
                "{'action':'setNavigationBarColor','data':{'color':'blue-ish'}}"}) {
            // Calls the bridge method directly on a new thread, as a WebView would, and joins it.
            // The settle afterwards lets any work posted to the UI thread run before the colours
            // are checked.
            Thread page = new Thread(() -> ((com.torrora.and.QuickJsInterface) bridge).callAndroidFunction(bad.replace('\'', '"')));
            page.start();
            page.join();
            host.settle(50);
        }
        assertEquals(Color.parseColor("#112233"), window.getStatusBarColor());
        assertEquals(Color.argb(128, 1, 2, 3), window.getNavigationBarColor());
    }

    @Test
    public void reloadWebViewPutsAFreshWebViewWithTheBridgeInPlace() throws Exception {
        PageHost host = PageHost.start();
        call(host, "{'action':'pageLoaded'}");
        host.advance(400);
        // The error page is forced visible so the test can check that reloadWebView hides it.
        view(host, R.id.qg_web_load_erro_layout).setVisibility(View.VISIBLE);
        // The bridge object is kept to check that the fresh WebView gets this same instance.
        Object bridge = field(host.activity, "jsInterface");
        View old = (View) field(host.activity, "mainWebview");
        // reloadWebView answers "1", shows the splash again, hides the error page and swaps the
        // main WebView. The old one leaves mainLayout, the new one takes its place, and the
        // bridge's mainWebView field points to the new one.
        assertEquals("1", call(host, "{'action':'reloadWebView'}"));
        assertEquals(View.VISIBLE, view(host, R.id.splashImage).getVisibility());
        assertEquals(View.GONE, view(host, R.id.qg_web_load_erro_layout).getVisibility());
        com.tencent.smtt.sdk.WebView fresh = (com.tencent.smtt.sdk.WebView) field(bridge, "mainWebView");
        assertTrue(fresh != old && old.getParent() == null && fresh.getParent() == view(host, R.id.mainLayout));
        // getView() yields the platform WebView behind the Tencent one, and that is the view the
        // shadows inspect.
        WebView freshView = (WebView) fresh.getView();
        assertTrue(shadowOf(freshView).getJavascriptInterface("JObject") == bridge);
        String url = shadowOf(freshView).getLastLoadedUrl();
        // The fresh page URL has the same shape as at start: manageUid=1&productCode= first and
        // cps_id=1001 last.
        assertTrue(url, url.startsWith(Constant.BOX_HOST + "?manageUid=1&productCode=") && url.endsWith("&cps_id=1001"));
        WebViewClient client = shadowOf(freshView).getWebViewClient();   // the box's pages stay, other sites go to the system
        assertFalse(client.shouldOverrideUrlLoading(freshView, Constant.BOX_HOST + "game/7"));
        assertTrue(client.shouldOverrideUrlLoading(freshView, "https://elsewhere.example/x"));
        assertEquals("https://elsewhere.example/x", shadowOf(host.activity).getNextStartedActivity().getDataString());
        // A login result given to GBUtils reaches the page as onNativeCallback through the fresh
        // WebView, so after a reload GBUtils must hold the new view.
        GBUtils.getInstance().initIUListener().onComplete(new JSONObject("{'openid':'o1','access_token':'a1'}"));
        host.settle(50);   // GBUtils answers through the fresh one
        assertTrue(shadowOf(freshView).getLastLoadedUrl().startsWith("javascript:onNativeCallback('"));
    }

    @Test
    public void appActionsCheckAndLaunchAppsAndGames() throws Exception {
        PageHost host = PageHost.start();
        install("com.other.game");
        // isApkInstall answers "1" for a package with a launcher activity and "0" for an unknown
        // or empty name.
        assertEquals("1", call(host, "{'action':'isApkInstall','data':{'packageName':'com.other.game'}}"));
        assertEquals("0", call(host, "{'action':'isApkInstall','data':{'packageName':'com.missing.app'}}"));
        assertEquals("0", call(host, "{'action':'isApkInstall','data':{'packageName':''}}"));
        // A token set beforehand is replaced by empty authToken and username values when openApp
        // carries none.
        GBUtils.getInstance().setAuthToken("{\"authToken\":\"t1\"}");
        call(host, "{'action':'openApp','data':{'packageName':'com.other.game'}}");
        assertEquals("com.other.game", shadowOf(host.activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("{\"authToken\":\"\",\"username\":\"\"}", GBUtils.getAuthToken());
        call(host, "{'action':'openApp','data':{'packageName':'com.missing.app'}}");
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        // screenOrientation=0 in the game URL makes GameActivity ask for sensor landscape; without
        // it the game stays in portrait. In both cases the game URL is loaded.
        for (String game : new String[]{Constant.BOX_HOST + "h5/1?screenOrientation=0", Constant.BOX_HOST + "h5/2"}) {
            boolean landscape = game.endsWith("=0");
            call(host, "{'action':'gameEntry','data':{'url':'" + game + "'}}");
            Intent start = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), start.getComponent().getClassName());
            Activity played = Robolectric.buildActivity(GameActivity.class, start).setup().get();
            assertEquals(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    played.getRequestedOrientation());
            assertEquals(game, PageHost.loadedUrl());
            if (landscape) {
                // backToApp puts the main activity back in portrait after a landscape game.
                call(host, "{'action':'backToApp'}");
                assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
            }
        }
    }

    @Test
    public void authResultsAndExitEndTheApp() throws Exception {
        // The open/auth link adds callAuth=1 to the box URL.
        PageHost auth = PageHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("huiwantubox://open/auth?fromApp=com.other.game")));
        assertTrue(PageHost.loadedUrl().contains("&callAuth=1&"));
        // doAppAuth with a token finishes the activity with RESULT_FIRST_USER and the token in the
        // result extras, and the call counts as one exit.
        assertEquals(1, PageHost.exits(() -> call(auth, "{'action':'doAppAuth','data':{'authToken':'tk1'}}")));
        assertTrue(auth.activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(auth.activity).getResultCode());
        assertEquals("tk1", shadowOf(auth.activity).getResultIntent().getStringExtra("authToken"));
        // An empty token or backAppAuth finishes the activity with RESULT_CANCELED instead.
        for (String json : new String[]{"{'action':'doAppAuth','data':{'authToken':''}}", "{'action':'backAppAuth'}"}) {
            PageHost host = PageHost.start();
            assertEquals(1, PageHost.exits(() -> call(host, json)));
            assertTrue(host.activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(host.activity).getResultCode());
        }

        PageHost host = PageHost.start();
        Object js = field(host.activity, "jsInterface");
        // exitApp finishes the activity and unregisters both receivers the bridge holds in its
        // mRecive and aRecive fields.
        assertEquals(1, PageHost.exits(() -> call(host, "{'action':'exitApp'}")));
        assertTrue(host.activity.isFinishing());
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(w.getBroadcastReceiver() == field(js, "mRecive") || w.getBroadcastReceiver() == field(js, "aRecive"));
        }
    }

    @Test
    public void cacheActionsMeasureAndClearTheWebCaches() throws Exception {
        PageHost host = PageHost.start();
        // One 3072-byte file goes into the WebView cache directory and another becomes the WebView
        // database.
        File webCache = new File(app.getCacheDir(), "webviewCache");
        File db = app.getDatabasePath("webview.db");
        for (File f : new File[]{new File(webCache, "page.bin"), db}) {
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[3072]);
            }
        }
        // getWebViewCacheSize reports "3.00" here, which is 3072 bytes counted in units of 1024.
        // Once clearWebViewCache has removed the cache directory, it reports "0.0Byte".
        assertEquals("3.00", call(host, "{'action':'getWebViewCacheSize'}"));
        call(host, "{'action':'clearWebViewCache'}");
        assertFalse(webCache.exists());
        assertEquals("0.0Byte", call(host, "{'action':'getWebViewCacheSize'}"));
        new File(webCache, "x").mkdirs();
        // clearCache answers "1" and removes the cache directory, the database and the external
        // webcache directory.
        assertEquals("1", call(host, "{'action':'clearCache'}"));
        assertFalse(webCache.exists() || db.exists() || new File(app.getExternalCacheDir(), "webcache").exists());
    }

    @Test
    public void infoActionsReportNetworkVersionAndDevice() throws Exception {
        PageHost host = PageHost.start();
        for (boolean up : new boolean[]{true, false}) {
            // Wi-Fi reads as "5" and no network as "0". The same code comes from getNetType and
            // from the networkChange callback that the connectivity broadcast triggers.
            network(ConnectivityManager.TYPE_WIFI, up);
            assertEquals(up ? "5" : "0", call(host, "{'action':'getNetType'}"));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            host.settle(50);
            assertEquals(up ? "5" : "0", callback(takeScripts(), "networkChange").get("params").toString());
        }
        network(ConnectivityManager.TYPE_MOBILE, true);
        // A mobile network of LTE type reads as "4", and as "4G" in the device info.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4", call(host, "{'action':'getNetType'}"));
        assertEquals("1 1.0", call(host, "{'action':'getVersion'}") + " " + call(host, "{'action':'getVersionName'}"));

        // deviceId repeats the OAID when one is set. The value "0" counts as no OAID and gives an
        // empty oaid.
        Constant.OAID = "oaid-77";
        JSONObject info = new JSONObject(call(host, "{'action':'getDeviceInfo'}"));
        assertEquals("com.huiwantu.www 1.0 4G", info.getString("packageName") + " " + info.getString("appVersionName")
                + " " + info.getString("networkType"));
        assertEquals("oaid-77 oaid-77", info.getString("oaid") + " " + info.getString("deviceId"));
        Constant.OAID = "0";   // "0" is no OAID
        Object bridge = shadowOf(host.webView("mainWebview")).getJavascriptInterface("JObject");
        // getDeviceInfo is also exposed to JavaScript directly, so it must carry
        // @JavascriptInterface; networkTypeCode holds the numeric network type.
        java.lang.reflect.Method direct = bridge.getClass().getMethod("getDeviceInfo");
        assertNotNull(direct.getAnnotation(JavascriptInterface.class));
        info = new JSONObject((String) direct.invoke(bridge));
        assertEquals("", info.getString("oaid"));
        assertEquals(4, info.getInt("networkTypeCode"));

        takeScripts();
        // Within 10 s of start, the page also receives the device info as onDeviceInfoReady.
        host.advance(10000);
        assertEquals("com.huiwantu.www", callback(takeScripts(), "onDeviceInfoReady").getJSONObject("params").getString("packageName"));
    }
}
