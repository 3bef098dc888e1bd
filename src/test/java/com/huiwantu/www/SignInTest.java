/*
 * Drives the app's web-page bridges inside Robolectric and checks what reaches the page, the
 * system and the log. Each test calls start() to clear the one-tap helper singleton, set the SIM
 * line and permission, and open a PageHost. It then sends bridge calls through call() or js() and
 * drains the scripts the page received with page(), using only() to pick out single callbacks and
 * pick() to read their fields. page() and ads() empty what they read, so each assertion sees only
 * what happened since the previous look. close() tears the host down after each test.
 */
package com.huiwantu.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import com.huiwantu.www.wxapi.WXEntryActivity;
import com.qk.plugin.customservice.ChatActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.torrora.and.auth.AliAuthHelper;
import com.torrora.and.utils.GBUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The Robolectric application, through whose shadows the tests set and read permissions,
     * telephony, the package manager and started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); it stays null if a test fails before the host is built, which close() checks
     * for.
     */
    private PageHost host;

    /**
     * Prepares a test in a fixed order. The helper singleton is cleared first so it is rebuilt for
     * this test's activity. The permission and SIM line are set before the host starts, so they
     * are in place when the page loads. The start-up scripts are then drained so page() sees only
     * the test's own calls.
     */
    private void start(boolean granted, String number, String carrier) throws Exception {
        // The static field is found by name, so renaming it in AliAuthHelper breaks every test
        // here.
        java.lang.reflect.Field helper = AliAuthHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        helper.set(null, null);   // one-tap helper of an earlier test's app, if that test left it
        // When granted is false nothing is granted, which is how the permission test starts
        // without READ_PHONE_STATE.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        line(number, carrier);
        host = PageHost.start();
        PageHost.takeScripts();
    }

    /**
     * Sets the SIM's line number and operator name. Tests call this again partway through, and the
     * next login reports the new values.
     */
    private void line(String number, String carrier) {
        org.robolectric.shadows.ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        sim.setLine1Number(number);
        sim.setNetworkOperatorName(carrier);
    }

    /** host.call with ' for " and ` for \" (a JSON text inside an argument). */
    private Object call(String line) throws Exception {
        // Backticks become \" and single quotes become ", so ['{`navText`:`x`}'] turns into
        // ["{\"navText\":\"x\"}"], a JSON string argument that itself holds JSON. A literal ' or `
        // can't be passed through this helper.
        return host.call(line.replace("`", "\\\"").replace('\'', '"'));
    }

    private Object js(String action, String data) throws Exception {
        // The data is spliced in raw, so it must already be JSON in the single-quote form. For
        // example, js("snsQQLogin", "{'appId':'1101'}") sends JObject
        // {"action":"snsQQLogin","data":{"appId":"1101"}}.
        return call("JObject {'action':'" + action + "','data':" + data + "}");
    }

    @After
    public void close() {
        if (host != null) host.controller.pause().stop().destroy();   // releases the auth helper singleton
    }

    /** What the page got since the last look: "fn {json}" for AuthJsBridge calls, "action {params}" for onNativeCallback. */
    private static List<String> page() throws Exception {
        List<String> out = new ArrayList<>();
        // takeScripts empties the host's record, so a second page() straight after returns an
        // empty list. Scripts of neither form are dropped.
        for (String s : PageHost.takeScripts()) {
            if (s.startsWith("onNativeCallback ")) {
                // 17 is the length of "onNativeCallback ", so the rest is the JSON message, whose
                // action and params are kept.
                JSONObject j = new JSONObject(s.substring(17));
                out.add(j.getString("action") + " " + j.opt("params"));
            } else if (s.startsWith("javascript:if(typeof ")) {
                // 21 is the length of "javascript:if(typeof ". The function name runs from there
                // to the next space.
                String fn = s.substring(21, s.indexOf(' ', 21));
                // The argument starts right after the first "name(" and ends three characters
                // before the script's end. only() later parses it as JSON, so it must be a JSON
                // object.
                out.add(fn + " " + s.substring(s.indexOf(fn + "(") + fn.length() + 1, s.length() - 3));
            }
        }
        return out;
    }

    /**
     * Returns the one entry for fn, parsed as JSON, and fails when there is none or more than one.
     * The space after fn in the prefix stops it matching a longer name that begins with fn.
     */
    private static JSONObject only(List<String> got, String fn) throws Exception {
        JSONObject found = null;
        for (String s : got) {
            if (!s.startsWith(fn + " ")) continue;
            // found is still null at the first match, so this fails only at a second match,
            // listing everything received.
            assertNull("one " + fn + " in " + got, found);
            found = new JSONObject(s.substring(fn.length() + 1));
        }
        assertNotNull(fn + " in " + got, found);
        return found;
    }

    /**
     * Joins the named fields with spaces. A missing key shows as ?, so a wrong key fails visibly.
     * An empty value leaves a bare space, as pageOutAnim does in "fade_in ".
     */
    private static String pick(JSONObject o, String... keys) {
        List<String> out = new ArrayList<>();
        for (String k : keys) out.add(o.optString(k, "?"));
        return String.join(" ", out);
    }

    /**
     * The token expected for a number: URL-safe Base64, without padding, of "numberauth:" plus the
     * digits. This ties each asserted token to the SIM line it came from.
     */
    private static String token(String number) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(("numberauth:" + number).getBytes());
    }

    /** What the attribution stand-ins logged since the last look. */
    private static List<String> ads() {
        List<String> out = new ArrayList<>();
        // Messages logged under the AdStandIn tag, in order. Clearing the log afterwards makes the
        // next ads() start empty.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdStandIn")) out.add(item.msg);
        ShadowLog.clear();
        return out;
    }

    /** The system's answer to the pending permission request, as it reaches the activity. */
    private void answerPhoneState(boolean granted) {
        // Granting before the result arrives keeps checkSelfPermission in step with what the
        // callback reports. The request shows up as an activity started for result, and returning
        // these two extras to it makes the activity deliver its permission-result callback.
        String[] perm = {Manifest.permission.READ_PHONE_STATE};
        if (granted) shadowOf(app).grantPermissions(perm);
        Intent ask = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perm)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        host.settle(50);
    }

    /**
     * Covers the one-tap path, a change of SIM between logins, and a SIM with no number. A number
     * given with a country code and dashes comes back as 13812345678 inside the token and masked
     * as 138****5678.
     */
    @Test
    public void oneTapLoginAnswersWithTheSimLineAndReportsANumberlessSim() throws Exception {
        start(true, "+86 138-1234-5678", "中国移动");
        // The environment check answers at once, with the carrier name read from the SIM.
        call("AuthJsBridge checkEnvAvailable");
        JSONObject raw = only(page(), "onAuthRawResult");
        assertTrue(raw.getBoolean("success"));
        assertEquals("中国移动", raw.getJSONObject("rawResult").getString("vendorName"));
        call("AuthJsBridge preAuth");
        // preAuth answers only once time has passed, so the clock is advanced before page() is
        // read.
        host.advance(50);
        assertEquals(List.of("onAuthPreSuccess {}"), page());

        call("AuthJsBridge startOneKeyLogin");
        host.advance(200);
        List<String> got = page();
        // A login begins with its own pre-auth success, so the first entry repeats it before the
        // login results.
        assertEquals("onAuthPreSuccess {}", got.get(0));
        assertEquals(token("13812345678") + " 138****5678 中国移动",
                pick(only(got, "onAuthLoginBtnClickWithParams"), "token", "phoneNumber", "carrierName"));
        assertEquals("{\"success\":true,\"token\":\"" + token("13812345678") + "\"}", only(got, "onAuthResult").toString());

        line("13900001111", "中国联通");   // another user, through the config form
        // The config form answers without the clock being advanced, and getUIConfig later reads
        // back the config it was given.
        call("AuthJsBridge startOneKeyLoginWithConfig ['{`navText`:`登录`}']");
        got = page();
        assertEquals("139****1111 中国联通", pick(only(got, "onAuthLoginBtnClickWithParams"), "phoneNumber", "carrierName"));
        assertEquals(token("13900001111"), only(got, "onAuthResult").getString("token"));
        assertEquals("登录", new JSONObject((String) call("AuthJsBridge getUIConfig")).getString("navText"));

        // With an empty line number, the login and the environment check both fail with the same
        // message, and the check sends onAuthResult alongside its raw result. An empty config
        // string fails earlier, on its format.
        line("", "中国联通");
        call("AuthJsBridge startOneKeyLogin");
        host.advance(200);
        assertEquals("{\"success\":false,\"error\":\"未检测到本机号码\"}", only(page(), "onAuthResult").toString());
        call("AuthJsBridge checkEnvAvailable");
        got = page();
        assertEquals(false, only(got, "onAuthRawResult").getBoolean("success"));
        assertEquals("未检测到本机号码", only(got, "onAuthResult").getString("error"));
        call("AuthJsBridge startOneKeyLoginWithConfig ['']");
        assertEquals("配置参数格式错误", only(page(), "onAuthResult").getString("error"));
    }

    /**
     * Without READ_PHONE_STATE, setUIConfig reports an uninitialised helper. While a rationale is
     * due, a login first shows an explanation dialog; otherwise it requests the permission. A
     * denial ends in an error, and a grant carries the pending call through to a full login.
     */
    @Test
    public void withoutPhoneStateTheBridgeAsksAndResumesTheLoginOnlyWhenGranted() throws Exception {
        start(false, "13812345678", "中国电信");
        Activity activity = host.activity;
        assertEquals(false, new JSONObject((String) call("AuthJsBridge checkPermissionStatus")).getBoolean("hasPhoneStatePermission"));
        call("AuthJsBridge setUIConfig ['{}']");
        assertEquals("认证Helper未初始化", only(page(), "onAuthConfigResult").getString("error"));

        // A rationale is due: the explanation first. Backing out of it ends the request, so the next call explains again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        AlertDialog explained = null;
        for (int i = 0; i < 2; i++) {
            call("AuthJsBridge startOneKeyLogin");
            // The first argument is evaluated before the assignment, so this compares the previous
            // dialog with the one just shown: each call must open a fresh dialog.
            assertNotSame(explained, explained = ShadowAlertDialog.getLatestAlertDialog());
            explained.cancel();
        }
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        // Drops whatever the two cancelled explanations sent to the page.
        page();

        call("AuthJsBridge startOneKeyLogin");
        // The page is told at once that the request was made; the outcome arrives later.
        assertEquals("缺少电话状态权限，已发起权限申请", only(page(), "onAuthResult").getString("error"));
        assertEquals(10010, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPhoneState(false);
        host.advance(200);
        assertEquals(List.of("onAuthResult {\"success\":false,\"error\":\"电话状态权限被拒绝\"}"), page());

        // After the denial, the next call asks again rather than failing outright.
        call("AuthJsBridge preAuth");
        assertEquals("缺少电话状态权限，已发起权限申请", only(page(), "onAuthResult").getString("error"));
        answerPhoneState(true);
        // Although the retry came through preAuth, the grant leads to a full login result with a
        // token and a masked number.
        host.advance(150);
        List<String> got = page();
        assertEquals("138****5678", only(got, "onAuthLoginBtnClickWithParams").getString("phoneNumber"));
        assertEquals(token("13812345678"), only(got, "onAuthResult").getString("token"));
        assertEquals(true, new JSONObject((String) call("AuthJsBridge checkPermissionStatus")).getBoolean("hasPhoneStatePermission"));
    }

    /**
     * Each setter must answer success; getUIConfig then shows how they combine. Colours come back
     * as #AARRGGBB, so #112233 becomes #FF112233 and red becomes #FFFF0000. A later setter
     * overwrites an earlier one, so background none becomes #FF00FF00 through setLogBtnStyle.
     * setNetworkLogo's width 0 and offset -1 leave setLogoConfig's 64 and 10, while its height 32
     * and hidden flag replace the earlier values.
     */
    @Test
    public void configSettersShapeTheLoginPageAndGetUIConfigReadsItBack() throws Exception {
        start(true, "13812345678", "中国移动");
        String[] calls = {
                "setUIConfig ['{`statusBarColor`:`#112233`,`navText`:`登录A`,`navTextColor`:`red`,"
                        + "`logBtnBackgroundColor`:`none`,`switchAccHidden`:true,`screenOrientation`:0}']",
                "setDialogConfig [300,400,5,-6,true,true]",
                "setPageConfig ['bg.png','fade_in','']",
                "setLogBtnStyle ['Go','#80FF0000','#00FF00',0,48,-1]",
                "setLogoConfig ['logo/local.png',64,0,10,false]",
                "setNetworkLogo ['http://127.0.0.1/l.png',0,32,-1,true]",
                "setPrivacyConfig ['协议一','https://a/1','',null]"};
        for (String setter : calls) {
            call("AuthJsBridge " + setter);
            assertTrue(setter, only(page(), "onAuthConfigResult").getBoolean("success"));
        }
        JSONObject c = new JSONObject((String) call("AuthJsBridge getUIConfig"));
        assertEquals("#FF112233 登录A #FFFF0000 Go #80FF0000 #FF00FF00 0 48 true 0", pick(c, "statusBarColor", "navText", "navTextColor",
                "logBtnText", "logBtnTextColor", "logBtnBackgroundColor", "logBtnWidth", "logBtnHeight", "switchAccHidden", "screenOrientation"));
        assertEquals("true 300 400 5 -6 true true fade_in ", pick(c, "isDialog", "dialogWidth", "dialogHeight", "dialogOffsetX",
                "dialogOffsetY", "dialogBottom", "tapDialogMaskClose", "pageInAnim", "pageOutAnim"));
        assertEquals("logo/local.png http://127.0.0.1/l.png 64 32 10 true https://a/1 ", pick(c, "logoImgPath", "logoImgUrl",
                "logoWidth", "logoHeight", "logoOffsetY", "logoHidden", "privacyOneUrl", "privacyTwoUrl"));

        // A two-digit hex colour fails to parse, and the error carries the parser's message. The
        // empty config fails as well, and neither failure changes the colour set earlier.
        call("AuthJsBridge setUIConfig ['{`navTextColor`:`#12`}']");
        assertEquals("设置UI配置失败: Unknown color", only(page(), "onAuthConfigResult").getString("error"));
        call("AuthJsBridge setUIConfig ['']");
        assertTrue(only(page(), "onAuthConfigResult").getString("error").startsWith("设置UI配置失败: "));
        assertEquals("#FFFF0000", new JSONObject((String) call("AuthJsBridge getUIConfig")).getString("navTextColor"));
    }

    /**
     * Each control answers the page with a callback. The token and login notifications choose
     * their callbacks by the success flag, and a true flag paired with text that isn't JSON is
     * reported as a failure.
     */
    @Test
    public void pageControlsReachTheHelperAndAnswerThePage() throws Exception {
        start(true, "13812345678", "中国移动");
        call("AuthJsBridge hideLoginLoading");
        assertEquals("登录加载框隐藏成功", only(page(), "onAuthConfigResult").getString("message"));
        call("AuthJsBridge quitLoginPage");
        assertEquals("quit", only(page(), "onAuthPageClose").getString("reason"));
        call("AuthJsBridge resetSDKState");
        assertEquals("SDK状态重置成功", only(page(), "onAuthConfigResult").getString("message"));
        call("AuthJsBridge forceReinitSDK");
        assertEquals("SDK强制重新初始化成功", only(page(), "onAuthConfigResult").getString("message"));
        call("AuthJsBridge setAuthSecret ['s3cret']");
        assertEquals("密钥设置成功", only(page(), "onAuthConfigResult").getString("message"));

        call("AuthJsBridge notifyTokenValidationResult ['tok1',false,'expired']");
        List<String> got = page();
        assertEquals("{\"token\":\"tok1\",\"errorMsg\":\"expired\"}", only(got, "onTokenValidationFailed").toString());
        assertEquals("Token验证失败: expired", only(got, "onAuthConfigResult").getString("message"));
        call("AuthJsBridge notifyTokenValidationResult ['tok2',true,'']");
        assertEquals("login_success", only(page(), "onAuthPageClose").getString("reason"));

        call("AuthJsBridge notifyLoginComplete [true,'{`uid`:`u7`}']");
        assertEquals("u7", only(page(), "onWebViewLoginComplete").getJSONObject("userInfo").getString("uid"));
        call("AuthJsBridge notifyLoginComplete [false,'密码错误']");
        assertEquals("密码错误", only(page(), "onWebViewLoginComplete").getString("error"));
        call("AuthJsBridge notifyLoginComplete [true,'not json']");
        assertEquals("处理登录结果失败", only(page(), "onWebViewLoginComplete").getString("error"));

        call("AuthJsBridge showToast ['你好']");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        call("AuthJsBridge showToast ['再见','LONG']");
        assertEquals("再见", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Each showToast call also sends the page one entry.
        assertEquals(2, page().size());
        assertEquals("2.14.10", new JSONObject((String) call("AuthJsBridge getSDKVersion")).getString("sdkVersion"));
    }

    /**
     * Before QQ is installed, neither login nor group join starts anything, and join returns an
     * empty string. Once a launchable QQ activity exists, both go to QQ.
     */
    @Test
    public void qqLoginAndGroupJoinGoThroughQq() throws Exception {
        start(false, "", "");
        js("snsQQLogin", "{'appId':'1101'}");
        assertEquals("", js("QQ_joinGroup", "{'key':'g1'}"));
        assertNull("QQ is not installed", shadowOf(app).getNextStartedActivity());
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
        // QQ's splash activity is registered with a launcher filter, which is what these calls
        // need in order to find QQ.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(qq);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(qq, launcher);

        String[][] users = {{"OPENID1", "TOKEN1"}, {"OPENID2", "TOKEN2"}};
        // Two users in turn show that each login reports its own result, not an earlier one.
        for (String[] user : users) {
            js("snsQQLogin", "{'appId':'1101'}");
            org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
            assertEquals(11101, asked.requestCode);
            assertEquals(qq, asked.intent.getComponent());
            assertEquals("1101", asked.intent.getStringExtra("client_id"));
            shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_OK,
                    new Intent().putExtra("openid", user[0]).putExtra("access_token", user[1]));
            host.settle(50);
            // openType is 5 for this QQ login, against 4 for the WeChat logins below.
            assertEquals(List.of("snsLoginBack {\"accessToken\":\"" + user[1] + "\",\"userOpenId\":\"" + user[0] + "\",\"openType\":5}"), page());
        }
        js("snsQQLogin", "{'appId':'1101'}");
        // A cancelled login sends the page nothing.
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        host.settle(50);
        assertEquals(List.of(), page());

        assertEquals("", js("QQ_joinGroup", "{'key':'g1'}"));
        // The join link carries the group key, URL-encoded, at its end.
        String join = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(join, join.startsWith("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com") && join.endsWith("%26k%3Dg1"));
    }

    /**
     * Without WeChat, login and customer service only show a toast. openWeChatApp returns "1" when
     * it can hand a kfUrl to the system as a VIEW intent, and "0" otherwise, with a different
     * toast for each failure.
     */
    @Test
    public void weChatJobsToastWhileWeChatIsMissingAndLinksGoToTheSystem() throws Exception {
        start(false, "", "");
        js("snsWxLogin", "{'appId':'wx1','appkey':'k1'}");
        assertEquals("请先安装微信app", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        js("wxCustomService", "{'appId':'wx1','url':'https://work.weixin.qq.com/kfid/x','corpId':'c1'}");
        assertEquals("请先安装微信app", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        assertEquals("0", js("openWeChatApp", "{}"));
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        assertEquals("1", js("openWeChatApp", "{'kfUrl':'https://work.weixin.qq.com/kfid/k1'}"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://work.weixin.qq.com/kfid/k1", view.getAction() + " " + view.getDataString());
        js("openMiniApp", "{'url':'weixin://dl/business/?t=m1'}");
        view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " weixin://dl/business/?t=m1", view.getAction() + " " + view.getDataString());
        shadowOf(app).checkActivities(true);   // nothing handles the link either
        // With checkActivities on, starting an unresolvable intent throws, and that case yields
        // "0".
        assertEquals("0", js("openWeChatApp", "{'kfUrl':'https://work.weixin.qq.com/kfid/k2'}"));
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Installs a package that passes the OpenSDK signature check, then replays WeChat's answers
     * through WXEntryActivity. A fresh code yields tokens in snsLoginBack, while a reused code and
     * a cancel give the page nothing.
     */
    @Test
    public void weChatLoginTradesWeChatsCodeForTheTokenThePageGets() throws Exception {
        start(false, "", "");
        StubServer.ensure();
        PackageInfo weChat = new PackageInfo();   // WeChat, signed as the OpenSDK checks
        weChat.packageName = "com.tencent.mm";
        // The expected certificate is read from the SDK's own private static field, so the
        // installed package matches whatever the SDK compares against.
        java.lang.reflect.Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        weChat.signatures = new Signature[]{new Signature((String) cert.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
        js("snsWxLogin", "{'appId':'wx1','appkey':'k1'}");
        Intent asked = shadowOf(app).getNextStartedActivity();
        // The login goes out as an activity start to the WeChat package, carrying the send-auth
        // command type.
        assertEquals("com.tencent.mm " + ConstantsAPI.COMMAND_SENDAUTH, asked.getComponent().getPackageName() + " " + asked.getIntExtra("_wxapi_command_type", 0));

        // Each row holds the response code, the auth code, and the page entry expected, or null
        // for none. The tokens pair the app id wx1 with the code.
        String[][] answers = {{"0", "c1", "snsLoginBack {\"accessToken\":\"at_wx1_c1\",\"userOpenId\":\"o_wx1_c1\",\"openType\":4}"},
                {"0", "c1", null},   // a code already used: the server answers errcode
                {"-2", "c2", null},   // cancelled
                {"restart", "c3", "snsLoginBack {\"accessToken\":\"at_wx1_c3\",\"userOpenId\":\"o_wx1_c3\",\"openType\":4}"}};
        for (String[] a : answers) {
            if (a[0].equals("restart")) {   // a new process: only the saved app id and key are left
                GBUtils.getInstance().setmWXAPI(null);
                GBUtils.getInstance().setWXappID(null);
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = a[0].equals("-2") ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK;
            resp.code = a[1];
            // String.valueOf turns a null expectation into "null", which is what fromWeChat
            // returns when nothing arrived.
            assertEquals(String.valueOf(a[2]), String.join(",", fromWeChat(resp)));
        }
        // A share response goes to the same entry activity but must not reach the page.
        assertEquals("a share's result", "null", String.join(",", fromWeChat(new SendMessageToWX.Resp())));
    }

    /** WeChat answers as it does: the response's bundle and the message extras with the SDK's checksum. */
    private List<String> fromWeChat(BaseResp resp) throws Exception {
        // Builds the intent WeChat would send back: the response's fields, the content, the SDK
        // level and the package. The checksum is computed by the SDK's own routine over those
        // three values, so WXEntryActivity's check accepts it.
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=wx1";
        int sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        Intent answer = new Intent(app, WXEntryActivity.class).putExtras(extras)
                .putExtra(ConstantsAPI.CONTENT, content).putExtra(ConstantsAPI.SDK_VERSION, sdk)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.a.a(content, sdk, "com.tencent.mm"))
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, "com.tencent.mm.openapi.token");
        // The entry activity must finish once it has handled the response.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        List<String> got = new ArrayList<>();
        // Polls up to 20 times, settling 50 ms each time, so for about one second in all. It stops
        // at the first non-empty look, since the page may hear back only after a delay.
        for (int i = 0; i < 20 && got.isEmpty(); i++) {
            host.settle(50);
            got = page();
        }
        // An empty result becomes the single entry "null", matching the table's null rows.
        return got.isEmpty() ? List.of("null") : got;
    }

    @Test
    public void sharingSendsWeChatTheIconAsAThumbnailForChatOrMoments() throws Exception {
        start(false, "", "");
        StubServer.ensure();   // serves the icon: a 300x200 PNG
        // The icon is written into StubServer's directory, and box.host supplies the address the
        // app fetches it from.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        StubServer.DIR.mkdirs();
        javax.imageio.ImageIO.write(img, "png", new java.io.File(StubServer.DIR, "sign-icon.png"));
        String box = System.getProperty("box.host");
        // long side scaled to 120; an icon that can't be fetched gives a plain blue 120x120
        String[][] shares = {{"shareToWX", "sign-icon.png", "0", "120x80"}, {"shareToMoments", "missing.png", "1", "120x120 ff2196f3"}};
        for (String[] share : shares) {
            js(share[0], "{'icon':'" + box + "files/" + share[1] + "','title':'T" + share[2] + "','desc':'D','url':'https://s/" + share[2] + "'}");
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
            // The scene is the table's third column: 0 for a chat share and 1 for Moments.
            assertEquals(share[2], String.valueOf(sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1)));
            assertEquals("T" + share[2] + " https://s/" + share[2], sent.getStringExtra("_wxobject_title") + " " + sent.getStringExtra("_wxwebpageobject_webpageUrl"));
            byte[] thumb = sent.getByteArrayExtra("_wxobject_thumbdata");
            // 32768 bytes is the most the thumbnail may hold.
            assertTrue(thumb.length <= 32768);
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            // Width, height and the colour at pixel (9,9) are compared by prefix, so the first row
            // checks size only. A 300x200 image scaled to a long side of 120 gives 120x80.
            assertTrue(share[3], (b.getWidth() + "x" + b.getHeight() + " " + Integer.toHexString(b.getPixel(9, 9))).startsWith(share[3]));
        }
    }

    @Test
    public void customServiceShowsThePagesUser() throws Exception {
        start(false, "", "");
        String[][] users = {{"u1", "alice", "Knight", "r1", "3"}, {"u2", "bob", "Mage", "r2", "7"}};
        for (String[] u : users) {
            assertEquals("1", js("openService", "{'productCode':'P1','uid':'" + u[0] + "','username':'" + u[1] + "','roleName':'" + u[2]
                    + "','roleBalance':'10','roleId':'" + u[3] + "','roleParty':'','roleServer':'s1','vipLevel':'" + u[4] + "'}"));
            Intent chat = shadowOf(app).getNextStartedActivity();
            assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
            assertEquals("用户: " + u[1] + " (" + u[0] + ")\n角色: " + u[2] + " (" + u[3] + ")\nVIP: " + u[4],
                    ((TextView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void attributionReportsCarryThePagesValues() throws Exception {
        start(false, "", "");
        // Clears the start-up log lines so the first ads() holds only the login reports.
        ShadowLog.clear();
        for (String uid : new String[]{"1001", "1002"}) {
            js("returnUid", "{'uid':'" + uid + "'}");
            assertEquals(List.of("Tracking login " + uid, "GameReport register channel_login true",
                    "BaiduAction REGISTER {\"uid\":\"" + uid + "\"}", "Convert register wechat true"), ads());
        }
        js("payment", "{'uid':'1001','amount':'30','orderNo':'O1'}");
        assertEquals(List.of("Tracking paymentStart O1 other RMB 30.0", "Tracking payment O1 other RMB 30.0",
                "GameReport purchase O1 平台币 1 1 gamebox_pay ¥ true 30", "BaiduAction PURCHASE {\"purchase_money\":30}"), ads());
        js("payment", "{'uid':'1002','amount':'6.5','orderNo':'O2'}");   // a decimal amount reaches every tracker, rounded where whole
        assertEquals(List.of("Tracking paymentStart O2 other RMB 6.5", "Tracking payment O2 other RMB 6.5",
                "GameReport purchase O2 平台币 1 1 gamebox_pay ¥ true 7", "BaiduAction PURCHASE {\"purchase_money\":7}"), ads());
        js("payment_success", "{'goodsType':'coin','goodsName':'金币','goodsId':'g1','goodsNum':2,'orderNo':'O1','payChannel':'alipay','payAmount':30}");
        assertEquals(List.of("Convert purchase coin 金币 g1 2 alipay ¥ true 30"), ads());
    }
}
