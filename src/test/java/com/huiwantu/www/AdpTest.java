/*
 * Drives the ADP SDK under Robolectric and checks each request by what a stub server writes to its
 * log file. Each test calls ADP, then report() polls that log for a line on the expected path. The
 * matching line's AES-decrypted data must carry a chosen key and value, and its MD5 sign must
 * equal one recomputed from that data. setUp resets the static OAID and channel id and gives the
 * Activity a fixed Android id. tearDown calls exit so no state or receiver leaks into the next
 * test.
 */
package com.huiwantu.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.sylaro.adplus.ADP;
import com.sylaro.adplus.logic.ApiRequestUtil;
import com.sylaro.adplus.logic.AppConfig;
import com.sylaro.adplus.logic.Constant;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** ADP (com.sylaro.adplus) as a game calls it: init and each report, checked as the stub server logs them. */
@RunWith(RobolectricTestRunner.class)
public class AdpTest {
    /**
     * report() scans this whole log, so each test picks its lines by a value unique to that test,
     * such as productCode or uid.
     */
    private static final File LOG = new File("target/stub-server.log");
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // This comes first because reports are checked only through the stub server's log.
        StubServer.ensure();
        // These are static, so values from an earlier test in the same JVM would otherwise carry
        // over.
        Constant.OAID = "";
        AppConfig.getInstance().setExtra_channelID("");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // This value is asserted later as android_id in the init report.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @After
    public void tearDown() {
        ADP.getInstance().exit();
    }

    @Test
    public void initWithOaidSendsItAsImeiIdfaAndOaid() throws Exception {
        ADP.getInstance().init(game, "adp-oaid", "oaid-123");
        JSONObject r = report("/init", "productCode", "adp-oaid");
        // One OAID passed to init fills the oaid, imei and idfa fields alike.
        for (String k : new String[]{"oaid", "imei", "idfa"}) assertEquals(k, "oaid-123", r.getString(k));
        assertEquals("1", r.getString("platform"));
        assertEquals("1.0.0", r.getString("sdkVersion"));
        assertEquals("com.huiwantu.www", r.getString("package_name"));
        assertEquals("a1b2c3d4", r.getString("android_id"));
        assertEquals("unknow", r.getString("planCode"));      // no quickgame_sdk/ad_id.txt in the app
        assertFalse(r.has("huaweiCallBack"));
        // Thirteen digits is the width of current epoch milliseconds.
        assertTrue(r.get("time").toString().matches("\\d{13}"));
    }

    @Test
    public void initReadingTheDevicesEmptyOaidSendsZero() throws Exception {
        // A leftover value is set so the test shows that init without an OAID argument does not
        // reuse it: all five ids must come back as "0".
        Constant.OAID = "left-over";
        ADP.getInstance().init(game, "adp-device");
        JSONObject r = report("/init", "productCode", "adp-device");
        for (String k : new String[]{"oaid", "imei", "idfa", "aaid", "vaid"}) assertEquals(k, "0", r.getString(k));
    }

    @Test
    public void initWithChannelIdAddsHuaweiCallBackOffTheMainThreadAndReadsAdIdAsset() throws Exception {
        // A ZIP holding the asset at its APK path lets a real AssetManager serve
        // quickgame_sdk/ad_id.txt.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "adid.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/quickgame_sdk/ad_id.txt"));
            zip.write("plan-42\n".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        // A zero cookie means the path was not added.
        assertTrue(assets.addAssetPath(apk.getPath()) != 0);
        final Thread[] readOn = new Thread[1];
        // Records which thread asks for assets, so the test can show the asset is read off the
        // calling thread.
        Context withAsset = new ContextWrapper(game) {
            @Override
            public AssetManager getAssets() {
                readOn[0] = Thread.currentThread();
                return assets;
            }
        };
        ADP.getInstance().init(withAsset, "adp-channel", "hw-cb-1", true);
        JSONObject r = report("/init", "productCode", "adp-channel");
        assertEquals("hw-cb-1", r.getString("huaweiCallBack"));
        // The trailing newline is kept, so planCode is the file content unchanged.
        assertEquals("plan-42\n", r.getString("planCode"));
        assertNotSame("built and sent off the caller's thread", Thread.currentThread(), readOn[0]);
    }

    @Test
    public void eachReportPostsItsFieldsToItsPath() throws Exception {
        ADP adp = ADP.getInstance();
        adp.init(game, "adp-reports", "oaid-r");
        adp.account("u-acc", "alice");
        adp.role("u-role", "alice", "r1", "Knight", "s9", "30", "2", "100");
        adp.pay("u-pay", "alice", "r1", "order-7", "gem60", "60 gems", 6.0f, "CNY");
        adp.active("u-act", "alice", "r1");
        adp.setEvent("u-set", "alice", "r1", "reg", "{\"a\":1}");
        adp.behavior("u-beh", "tag", "p=1");
        // Each report is located by its own uid, so the order of the calls above is not checked.
        expect(report("/login", "uid", "u-acc"), "username", "alice", "productCode", "adp-reports", "oaid", "oaid-r");
        expect(report("/updateRole", "uid", "u-role"), "username", "alice", "roleId", "r1", "roleName", "Knight",
                "roleServer", "s9", "roleLevel", "30", "roleVip", "2", "roleBalance", "100");
        // The float 6.0f arrives as its string form "6.0".
        expect(report("/pay", "uid", "u-pay"), "roleId", "r1", "uniqueOrder", "order-7", "goodsId", "gem60",
                "goodsSubject", "60 gems", "amount", "6.0", "currency", "CNY");
        expect(report("/activation", "uid", "u-act"), "username", "alice", "roleId", "r1");
        expect(report("/setEvent", "uid", "u-set"), "username", "alice", "eventCode", "reg", "eventParams", "{\"a\":1}");
        expect(report("/behavior", "uid", "u-beh"), "eventCode", "tag", "eventParams", "p=1", "productCode", "adp-reports");
    }

    @Test
    public void netTypeComesFromTheReceiverUntilExit() throws Exception {
        ADP.getInstance().init(game, "adp-net", "");
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This sets a connected Wi-Fi network, and the broadcast below makes the SDK's receiver
        // pick it up.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcastConnectivity();
        ADP.getInstance().behavior("u-net1", "e", "");
        assertEquals("wifi", report("/behavior", "uid", "u-net1").getString("net_type"));

        // After exit the receiver is gone. Clearing the network and broadcasting again therefore
        // leaves net_type at its earlier wifi value.
        ADP.getInstance().exit();
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcastConnectivity();
        ADP.getInstance().behavior("u-net2", "e", "");
        assertEquals("no receiver after exit", "wifi", report("/behavior", "uid", "u-net2").getString("net_type"));
    }

    @Test
    public void linkStringIsSortedWithNullsEmptyAndEndpointFieldsOverrideCommonOnes() throws Exception {
        ADP.getInstance().init(game, "adp-rules", "x");
        HashMap<String, Object> p = new HashMap<>();
        // The map mixes an Integer with a null value, and the null becomes an empty value.
        p.put("uid", 7);
        p.put("amount", "6.0");
        p.put("note", null);
        // Keys are sorted as amount, note, uid, each joined as key=value with '&', and note is
        // empty.
        assertEquals("amount=6.0&note=&uid=7", ApiRequestUtil.createLinkString(p));
        // The sign is the MD5 of the link string, then '&', then the crypt key.
        assertEquals(md5("amount=6.0&note=&uid=7&" + AppConfig.getInstance().generateCryptKey()), ApiRequestUtil.getSign(p));

        HashMap<String, Object> own = new HashMap<>();
        own.put("platform", "9");
        own.put("productCode", "mine");
        HashMap<String, String> form = new HashMap<>();
        // Here platform and productCode are also common fields. The encoded form is split into
        // fields and each value URL-decoded, to show the endpoint's own values win.
        for (String kv : ApiRequestUtil.getApiParameter(own).encode().split("&")) {
            String[] f = kv.split("=", 2);
            form.put(f[0], URLDecoder.decode(f[1], "UTF-8"));
        }
        JSONObject data = open(form.get("data"));
        assertEquals("9", data.getString("platform"));
        assertEquals("mine", data.getString("productCode"));
        // The sign is computed over the decrypted data's sorted key=value pairs.
        assertEquals(sign(data), form.get("sign"));
    }

    private void broadcastConnectivity() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper lets the receiver handle the broadcast before the next report is
        // made.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void expect(JSONObject r, String... kv) throws Exception {
        // Arguments alternate key and expected value, and the key doubles as the assertion
        // message.
        for (int i = 0; i < kv.length; i += 2) assertEquals(kv[i], kv[i + 1], r.getString(kv[i]));
    }

    /** The report to that path whose decrypted data has key = value, as the stub server logged it; its sign must check out. */
    static JSONObject report(String path, String key, String value) throws Exception {
        // The lazy data group stops at the first " sign=". \s admits line breaks that MIME base64
        // may contain.
        Pattern p = Pattern.compile("ADP /adp" + path + " data=([A-Za-z0-9+/=\\s]*?) sign=(\\w*)");
        // The whole log is reread every 100 ms for about 10 seconds, since ADP sends its reports
        // off the test thread.
        for (int i = 0; i < 100; i++) {
            Matcher m = p.matcher(LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "");
            while (m.find()) {
                JSONObject data = open(m.group(1));
                // Lines are tried from the top of the file down, and the first whose data has key
                // equal to value is returned.
                if (value.equals(data.optString(key))) {
                    assertEquals("sign of " + path, sign(data), m.group(2));
                    return data;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + path + " report with " + key + "=" + value);
    }

    static JSONObject open(String data) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the UTF-8 bytes of generateCryptKey. The data is AES-ECB with PKCS5 padding,
        // then MIME base64, which also tolerates line breaks.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AppConfig.getInstance().generateCryptKey().getBytes(StandardCharsets.UTF_8), "AES"));
        return new JSONObject(new String(c.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8));
    }

    static String sign(JSONObject data) throws Exception {
        StringBuilder sb = new StringBuilder();
        TreeSet<String> keys = new TreeSet<>();
        // JSONObject keys come unordered, so a TreeSet sorts them the same way createLinkString
        // does.
        for (Iterator<String> it = data.keys(); it.hasNext(); ) keys.add(it.next());
        // Every pair ends with '&', so the key follows one: data {"a":1} gives "a=1&" plus the
        // key.
        for (String k : keys) sb.append(k).append('=').append(data.get(k)).append('&');
        return md5(sb + AppConfig.getInstance().generateCryptKey());
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
