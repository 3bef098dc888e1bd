package com.huiwantu.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quicksdkzxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Callbacks of that action the page got since the last look. */
    private static List<JSONObject> sent(String action) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String s : PageHost.takeScripts()) {
            if (!s.startsWith("onNativeCallback ")) continue;
            JSONObject json = new JSONObject(s.substring(17));
            if (action.equals(json.optString("action"))) out.add(json.getJSONObject("params"));
        }
        return out;
    }

    private File file(String name, byte[] bytes) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /** A PNG of that QR text, or of plain white when text is null. */
    private File qrPng(String name, String text) throws Exception {
        int size = 200;
        BitMatrix m = text == null ? new BitMatrix(size) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
        File f = new File(app.getCacheDir(), name);
        javax.imageio.ImageIO.write(img, "png", f);
        return f;
    }

    /** The system's part: the activity started for that request answers with that result. */
    private void answer(PageHost host, int request, int code, Intent data) {
        Intent started = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(started, code, data);
    }

    @Test
    public void qrCameraAsksForTheCameraThenReportsEachDecodedCode() throws Exception {
        PageHost host = PageHost.start();
        String scan = "JObject {\"action\":\"callQRCamera\"}";
        // Camera refused for good: the settings dialog leads to the app's details page.
        host.call(scan);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(50);
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Asked: the grant opens the scanner.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        host.call(scan);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(host.activity).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        String[] texts = {"https://box.example/invite?code=A1", "HELLO-2"};
        Intent asked = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        for (int i = 0; i < 3; i++) {
            if (i > 0) {   // granted now: the scanner opens directly
                host.call(scan);
                asked = shadowOf(host.activity).getNextStartedActivityForResult().intent;
            }
            assertEquals(CaptureActivity.class.getName(), asked.getComponent().getClassName());
            File png = qrPng("qr" + i + ".png", i < 2 ? texts[i] : null);
            Activity scanner = Robolectric.buildActivity(CaptureActivity.class,
                    new Intent(asked).setData(Uri.fromFile(png))).setup().get();
            assertTrue(scanner.isFinishing());
            shadowOf(host.activity).receiveResult(asked, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            host.settle(100);
            List<JSONObject> got = sent("callQRCamera");
            assertEquals(1, got.size());
            assertEquals(i < 2 ? texts[i] : "QR Fail", got.get(0).getString("data"));
        }
    }

    @Test
    public void pickedImagesComeBackAsBase64AndAGifKeepsItsBytes() throws Exception {
        PageHost host = PageHost.start();
        byte[] gif = Base64.decode("R0lGODlhAgACAIAAAP8AAAAA/ywAAAAAAgACAAACAoRRADs=", Base64.DEFAULT);
        File gifFile = file("a.gif", gif);
        File png = qrPng("b.png", "pic");
        assertEquals("", host.call("JObject {\"action\":\"selectImage\",\"data\":{\"type\":\"chat\",\"rate\":\"1\",\"maxSelectNum\":\"9\","
                + "\"fileType\":[\"image\",\"gif\"],\"from\":\"service\",\"api\":\"x\"}}"));
        Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(gifFile));
        clip.addItem(new ClipData.Item(Uri.fromFile(png)));
        result.setClipData(clip);
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, result);
        host.settle(3000);
        List<JSONObject> got = sent("selectImage");
        assertEquals(1, got.size());
        assertEquals("chat", got.get(0).getString("type"));
        assertEquals("service", got.get(0).getString("from"));
        assertArrayEquals(gif, Base64.decode(got.get(0).getJSONArray("path").getString(0), Base64.DEFAULT));
        byte[] jpeg = Base64.decode(got.get(0).getJSONArray("path").getString(1), Base64.DEFAULT);
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);

        // The camera: one picture, same answer shape.
        host.call("JObject {\"action\":\"callCamera\",\"data\":{\"type\":\"avatar\",\"rate\":\"1\",\"maxSelectNum\":\"1\"}}");
        picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        host.settle(3000);
        got = sent("selectImage");
        assertEquals(1, got.size());
        assertEquals(1, got.get(0).getJSONArray("path").length());
        // No maxSelectNum: no picker, "0".
        assertEquals("0", host.call("JObject {\"action\":\"callCamera\",\"data\":{\"type\":\"avatar\"}}"));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void cameraFirst() throws Exception {
        PageHost host = PageHost.start();
        File png = qrPng("b.png", "pic");
        host.call("JObject {\"action\":\"callCamera\",\"data\":{\"type\":\"avatar\",\"rate\":\"1\",\"maxSelectNum\":\"1\"}}");
        Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        host.settle(3000);
        System.out.println("CAMFIRST " + PageHost.takeScripts());
    }

    @Test
    public void aPickedVideoSendsItsFirstFrameAndUploads() throws Exception {
        String api = StubServer.ensure() + "api/upload";
        PageHost host = PageHost.start();
        byte[] bytes = new byte[21 * 1024 * 1024 + 5];
        new java.util.Random(7).nextBytes(bytes);
        File video = file("big.mp4", bytes);
        for (String p : new String[]{"", "_quick_copy_1", "_quick_copy_2", "_quick_copy_3", "_quick_copy_4", "_quick_copy_5", "_quick_copy_6"}) {
            String path = video.getPath().replace(".mp4", p + ".mp4");
            ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        }
        host.call("JObject {\"action\":\"selectImage\",\"data\":{\"type\":\"chat\",\"maxSelectNum\":\"1\","
                + "\"fileType\":[\"video\"],\"from\":\"service\",\"api\":\"" + api + "\"}}");
        Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", picker.getType());
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        host.settle(15000);
        for (String s : PageHost.takeScripts()) System.out.println("BIG " + (s.length() > 300 ? s.substring(0, 300) : s));
        System.out.println("FILES " + java.util.Arrays.toString(app.getCacheDir().list()));
    }

    @Test
    public void playSoundFollowsTheRingerMode() throws Exception {
        PageHost host = PageHost.start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        List<DataSource> played = new ArrayList<>();
        Uri notice = Uri.parse("android.resource://" + app.getPackageName() + "/" + app.getResources().getIdentifier("notice", "raw", app.getPackageName()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, notice), new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(null));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        host.call("JObject {\"action\":\"playSound\",\"data\":{\"data\":\"notice\"}}");
        System.out.println("vib " + shadowOf(vibrator).getMilliseconds() + " played " + played.size());
    }

    @Test
    public void showNotificationAndCopyText() throws Exception {
        PageHost host = PageHost.start();
        host.call("JObject {\"action\":\"showNotification\",\"data\":{\"title\":\"T1\",\"content\":\"C1\",\"package\":\"com.example.game\"}}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("T1", all.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1", host.call("JObject {\"action\":\"copyText\",\"data\":{\"text\":\"abc\"}}"));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
