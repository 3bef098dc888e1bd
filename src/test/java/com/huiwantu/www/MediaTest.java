/*
 * Robolectric tests that drive MainActivity's page bridge. Each test sends "JObject {...}" action
 * strings through PageHost.call and then plays the part of the system: it answers permission
 * prompts, started activities, pickers and a local upload server. It reads the page-bound
 * "onNativeCallback" scripts through PageHost.takeScripts and checks them. Replies are read from a
 * drain of those scripts, so each read sees only what arrived since the previous one. Each pick or
 * receiveResult must follow the call that started the matching activity.
 */
package com.huiwantu.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Robolectric's application, used for the cache directory, system services and the package
     * name in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Params of every callback of that action the page got since the last look. */
    private static List<JSONObject> sent(String action) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Scripts of other actions that arrive in the same drain are dropped, so a later look for
        // them finds nothing.
        for (String s : PageHost.takeScripts()) {
            if (!s.startsWith("onNativeCallback ")) continue;
            // The prefix "onNativeCallback " is 16 letters plus a space, hence 17 characters are
            // cut before the JSON starts.
            JSONObject json = new JSONObject(s.substring(17));
            // Only the "params" object is kept; a matching callback without one makes
            // getJSONObject throw and fails the test.
            if (action.equals(json.optString("action"))) out.add(json.getJSONObject("params"));
        }
        return out;
    }

    private File file(String name, byte[] bytes) throws Exception {
        // Files live in the cache directory and a repeated name overwrites the earlier file.
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /** A PNG with that text as a QR code, or all white when text is null. */
    private File png(String name, String text) throws Exception {
        int size = 200;
        // A fresh BitMatrix has no bits set, so the null case yields a 200 by 200 image with no
        // dark module and nothing to decode.
        BitMatrix m = text == null ? new BitMatrix(size) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // Set modules become black (0) and the rest white (0xffffff), one pixel per matrix cell.
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
        File f = new File(app.getCacheDir(), name);
        ImageIO.write(img, "png", f);
        return f;
    }

    /** The user picks these files in the picker MainActivity opened (request 188). */
    private Intent pick(PageHost host, String type, File... files) {
        // Precondition: the last action opened a picker for a result; otherwise started is null
        // and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(188, started.requestCode);
        Intent picker = started.intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(type, picker.getType());
        Intent result = new Intent();
        // At least one file is required because files[0] is read unguarded; the rest are added as
        // extra clip items in order, e.g. a.gif then b.png.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        result.setClipData(clip);
        // Delivers RESULT_OK with the clip to the activity as if the user had confirmed the
        // choice.
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, result);
        // Returned so the caller can check extras such as EXTRA_ALLOW_MULTIPLE.
        return picker;
    }

    private static String select(String json) {
        // Wraps the data object in a selectImage action envelope so cases differ only in their
        // JSON.
        return "JObject {\"action\":\"selectImage\",\"data\":" + json + "}";
    }

    @Test
    public void qrCameraAsksForTheCameraThenReportsEachCode() throws Exception {
        PageHost host = PageHost.start();
        String scan = "JObject {\"action\":\"callQRCamera\"}";
        // Never asked: the system's prompt, which the user refuses for good.
        host.call(scan);
        String[] camera = {Manifest.permission.CAMERA};
        // Robolectric records the request and also shows it as a started activity; the denial is
        // replayed through that intent's result extras.
        assertArrayEquals(camera, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        Intent ask = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        shadowOf(host.activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", camera)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        // Asked and refused (no rationale is due): the settings dialog leads to the app's details page.
        host.call(scan);
        // With no rationale due after a denial, the activity shows a dialog instead of asking
        // again; its positive button leads to settings.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the posted click handling time to start the settings activity before it is read.
        host.settle(50);
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Asked for it: the grant opens the scanner.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        host.call(scan);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(host.activity).getNextStartedActivity().getAction());
        // Empty names and results mean the request was cut short, and the activity must not open
        // the scanner.
        host.activity.onRequestPermissionsResult(1, new String[0], new int[0]);   // interrupted: nothing opens
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Two codes that decode and a blank picture; for the null entry the expected reply is "QR
        // Fail".
        String[] texts = {"https://box.example/invite?code=A1", "HELLO-2", null};
        for (int i = 0; i < texts.length; i++) {
            // On the first pass the scanner was opened by the grant above, so no new call is
            // needed.
            if (i > 0) host.call(scan);   // granted now: the scanner opens directly
            ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
            // The scanner is started for a result with request code 10009; this and the class name
            // tie the reply back to the activity.
            assertEquals(10009, started.requestCode);
            Intent asked = started.intent;
            assertEquals(CaptureActivity.class.getName(), asked.getComponent().getClassName());
            // The scanner sees this picture (the stand-in reads it from the intent data).
            Activity scanner = Robolectric.buildActivity(CaptureActivity.class,
                    new Intent(asked).setData(Uri.fromFile(png("qr" + i + ".png", texts[i])))).setup().get();
            // The scanner finishes during setup, so its result code and intent are ready to hand
            // back.
            assertTrue(scanner.isFinishing());
            shadowOf(host.activity).receiveResult(asked, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            host.settle(100);
            List<JSONObject> got = sent("callQRCamera");
            // Exactly one reply per scan, so no earlier scan's reply leaks into this round.
            assertEquals(1, got.size());
            assertEquals(texts[i] != null ? texts[i] : "QR Fail", got.get(0).getString("data"));
        }
    }

    @Test
    public void pickedImagesReachThePageAsBase64AndAGifKeepsItsBytes() throws Exception {
        PageHost host = PageHost.start();
        byte[] gif = Base64.decode("R0lGODlhAgACAIAAAP8AAAAA/ywAAAAAAgACAAACAoRRADs=", Base64.DEFAULT);
        File still = png("b.png", "pic");
        // The camera first: it writes the shot where it is asked, and its own type comes back.
        assertEquals("no", host.call("JObject {\"action\":\"callCamera\",\"data\":{\"type\":\"avatar\",\"rate\":\"1\",\"maxSelectNum\":\"1\"}}"));
        Intent shot = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);   // content://<app>.fileprovider/camera/<name>
        // Puts the PNG where the activity will look for the shot, which is the URI's path under
        // the cache directory.
        Files.copy(still.toPath(), new File(app.getCacheDir(), output.getPath()).toPath());
        // No result intent: the activity has to read the file it named in EXTRA_OUTPUT.
        shadowOf(host.activity).receiveResult(shot, Activity.RESULT_OK, null);
        // Image encoding runs off the calling thread, so two seconds are let pass before the
        // callbacks are read.
        host.settle(2000);
        List<JSONObject> got = sent("selectImage");
        assertEquals(1, got.size());
        assertEquals("avatar", got.get(0).getString("type"));
        assertEquals(1, got.get(0).getJSONArray("path").length());

        // selectImage itself answers with an empty string; the files come back through a later
        // callback.
        assertEquals("", host.call(select("{\"type\":\"chat\",\"rate\":\"1\",\"maxSelectNum\":\"9\","
                + "\"fileType\":[\"image\",\"gif\"],\"from\":\"service\",\"api\":\"x\"}")));
        Intent picker = pick(host, "image/*", file("a.gif", gif), still);
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        host.settle(2000);
        got = sent("selectImage");
        assertEquals(1, got.size());
        assertEquals("chat", got.get(0).getString("type"));
        assertEquals("service", got.get(0).getString("from"));
        // The GIF comes back byte for byte, while the PNG at index 1 is re-encoded.
        assertArrayEquals(gif, Base64.decode(got.get(0).getJSONArray("path").getString(0), Base64.DEFAULT));
        byte[] jpeg = Base64.decode(got.get(0).getJSONArray("path").getString(1), Base64.DEFAULT);
        // The first two bytes FF D8 are the JPEG start-of-image marker, so the PNG was turned into
        // JPEG.
        assertEquals(0xffd8, (jpeg[0] & 0xff) << 8 | jpeg[1] & 0xff);

        // No maxSelectNum: "0" and no picker.
        assertEquals("0", host.call("JObject {\"action\":\"callCamera\",\"data\":{\"type\":\"avatar\"}}"));
        // Without maxSelectNum nothing is started at all.
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void aPickedVideoSendsItsFirstFrameAndIsUploaded() throws Exception {
        String api = StubServer.ensure() + "api/upload";
        int closed;
        // Binding port 0 and closing the socket leaves a local port with no listener, used for the
        // failing upload case.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        PageHost host = PageHost.start();
        Random random = new Random(7);
        // The big file is 21 × 1024 × 1024 + 5 = 22,020,101 bytes, over the 20 MB limit; the fixed
        // seed 7 makes the bytes repeatable.
        byte[] small = new byte[300_000], big = new byte[21 * 1024 * 1024 + 5];
        random.nextBytes(small);
        random.nextBytes(big);
        // {bytes, api, name}: uploaded as is; upload server down; over 20 MB at every bitrate of the transcoder
        Object[][] cases = {{small, api, "clip.mp4"}, {small, "http://127.0.0.1:" + closed + "/api/upload", "down.mp4"}, {big, api, "big.mov"}};
        for (Object[] c : cases) {
            File video = file((String) c[2], (byte[]) c[0]);
            // What the device's decoder finds in it (the transcoder makes copies _quick_copy_1.. of it)
            for (int i = 0; i < 7; i++) {
                // The regex swaps the extension, e.g. big.mov becomes big_quick_copy_3.mp4, so the
                // original and six copies each get a frame and a 640×360 size.
                String path = i == 0 ? video.getPath() : video.getPath().replaceFirst("\\.\\w+$", "_quick_copy_" + i + ".mp4");
                ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
            }
            host.call(select("{\"type\":\"chat\",\"maxSelectNum\":\"1\",\"fileType\":[\"video\"],\"from\":\"service\",\"api\":\"" + c[1] + "\"}"));
            pick(host, "video/*", video);
            List<JSONObject> frame = new ArrayList<>(), ok = new ArrayList<>(), fail = new ArrayList<>();
            StringBuilder rates = new StringBuilder();
            // At most 300 rounds of 100 ms, about 30 s, in case neither an answer nor the toast
            // ever comes.
            for (int t = 0, after = 0; t < 300 && after < 10; t++) {   // until 1 s after the answer or the toast
                host.settle(100);
                // The toast is the only sign for the oversized file, as it gets no upload
                // callback.
                if (ok.size() + fail.size() > 0 || "无法压缩到小于20M".equals(ShadowToast.getTextOfLatestToast())) after++;
                for (String s : PageHost.takeScripts()) {
                    if (!s.startsWith("onNativeCallback ")) continue;
                    JSONObject json = new JSONObject(s.substring(17));
                    String action = json.getString("action");
                    // A video must never be reported through selectImage; the failure message
                    // names the action.
                    assertFalse(action, action.equals("selectImage"));
                    if (action.equals("uploadVideoRate")) rates.append(json.getJSONObject("params").getString("rate")).append(' ');
                    else (action.equals("sendVideo") ? frame : action.equals("uploadVideoSuccess") ? ok : fail).add(json.getJSONObject("params"));
                }
            }
            // The first frame is sent exactly once and before any upload answer, as a JPEG with a
            // key that later answers must repeat.
            assertEquals(1, frame.size());
            String key = frame.get(0).getString("messageKey");
            byte[] jpeg = Base64.decode(frame.get(0).getString("data"), Base64.DEFAULT);
            assertEquals(0xffd8, (jpeg[0] & 0xff) << 8 | jpeg[1] & 0xff);
            assertEquals("service", frame.get(0).getString("from"));
            // Compared by reference, since c[0] is the same array as big.
            if (c[0] == big) {   // the toast, no upload, and the picked file stays whole
                // Only compression progress is reported, and the file on disk keeps its picked
                // length afterwards.
                assertTrue(rates.toString(), rates.toString().matches("(压缩中\\d+% )+"));
                assertEquals("无法压缩到小于20M", ShadowToast.getTextOfLatestToast());
                assertEquals(0, ok.size() + fail.size());
                assertEquals(big.length, video.length());
                continue;
            }
            assertEquals(1, ok.size() + fail.size());   // one answer per video
            if (c[2].equals("down.mp4")) {
                // When the server cannot be reached, the failure carries the same message key as
                // the frame.
                assertEquals(key, fail.get(0).getString("messageKey"));
                continue;
            }
            // Any number of upload steps may come first, but the last must be 100%.
            assertTrue(rates.toString(), rates.toString().matches("(上传中\\d+% )*上传中100% "));
            assertEquals(key, ok.get(0).getString("messageKey"));
            String url = ok.get(0).getString("url");
            // The file URL is served from files/ on the same server as the upload API.
            assertTrue(url, url.startsWith(api.replace("api/upload", "files/")));
            // The stored file, named by the URL's last segment in StubServer.DIR, must equal the
            // picked bytes.
            assertArrayEquals((byte[]) c[0], Files.readAllBytes(new File(StubServer.DIR, url.substring(url.lastIndexOf('/') + 1)).toPath()));
        }
    }

    @Test
    public void playSoundFollowsTheRingerMode() throws Exception {
        PageHost host = PageHost.start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        Uri notice = Uri.parse("android.resource://" + app.getPackageName() + "/"
                + app.getResources().getIdentifier("notice", "raw", app.getPackageName()));
        // Registers the sound with a 300 ms duration and no preparation delay, so a player can
        // start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, notice), new ShadowMediaPlayer.MediaInfo(300, 0));
        // Ring volume is raised so that only the ringer mode and the two stop flags decide the
        // outcome.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);   // the phone's ring volume is up
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the activity creates, letting a case check whether any sound
        // played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // {ringer mode, stopVibration, stopVoice, vibrates, plays}
        Object[][] cases = {{AudioManager.RINGER_MODE_SILENT, "", "", false, false},
                {AudioManager.RINGER_MODE_VIBRATE, "", "", true, false},
                {AudioManager.RINGER_MODE_NORMAL, "", "", true, true},
                {AudioManager.RINGER_MODE_NORMAL, "1", "1", false, false}};
        for (Object[] c : cases) {
            // Resets the vibrator and the player list so each case sees only its own call.
            ShadowVibrator.reset();
            players.clear();
            audio.setRingerMode((Integer) c[0]);
            host.call("JObject {\"action\":\"playSound\",\"data\":{\"data\":\"notice\",\"stopVibration\":\"" + c[1]
                    + "\",\"stopVoice\":\"" + c[2] + "\"}}");
            // A vibration lasts 500 ms when due; 0 means the vibrator was not used.
            assertEquals((Boolean) c[3] ? 500 : 0, shadowOf(vibrator).getMilliseconds());
            assertEquals(c[4], !players.isEmpty());
            for (ShadowMediaPlayer p : players) {
                assertEquals(DataSource.toDataSource(app, notice), p.getDataSource());
                // Each player must use the notice sound and be playing by the time the call
                // returns.
                assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
            }
        }
    }

    @Test
    public void showNotificationOpensTheNamedGameOrElseTheBox() throws Exception {
        PageHost host = PageHost.start();
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The game gets a launcher activity, so its package resolves to something that can be
        // opened.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[][] cases = {{"com.example.game", "Gift ready", "Open the game", "com.example.game"},
                {"com.example.absent", "New game", "Come and play", app.getPackageName()}};
        for (String[] c : cases) {
            host.call("JObject {\"action\":\"showNotification\",\"data\":{\"title\":\"" + c[1] + "\",\"content\":\"" + c[2]
                    + "\",\"package\":\"" + c[0] + "\"}}");
            // The notification id is the hashCode of the requested package name, so each case has
            // its own entry.
            Notification n = shadowOf(nm).getNotification(c[0].hashCode());
            assertEquals(c[1], n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(c[2], n.extras.getString(Notification.EXTRA_TEXT));
            // An absent package falls back to this app's own package as the tap target.
            assertEquals(c[3], shadowOf(n.contentIntent).getSavedIntent().getComponent().getPackageName());
        }
        // Two different ids leave two notifications, so the second case did not replace the first.
        assertEquals(2, shadowOf(nm).size());
    }

    @Test
    public void copyTextPutsTheTextOnTheClipboard() throws Exception {
        PageHost host = PageHost.start();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        for (String text : new String[]{"INVITE-42", "礼包码 A1B2"}) {
            // The call answers "1", and the non-ASCII second text must reach the clipboard
            // unchanged.
            assertEquals("1", host.call("JObject {\"action\":\"copyText\",\"data\":{\"text\":\"" + text + "\"}}"));
            assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }
}
