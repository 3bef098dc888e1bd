/*
 * Runs game downloads end to end. The page's JObject actions queue DownloadService starts, and
 * run() builds the service and delivers each intent as the system would, while the APKs come from
 * StubServer on the local host. pull() gathers the scripts sent to the page into page, and rows()
 * reads what the download database stored. await() repeats settle, pull and a check for up to 20
 * seconds. apk() builds zips that carry a signing block, and gated() puts a relay in front of the
 * server that holds each transfer after 64 KB until the test releases it.
 */
package com.huiwantu.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quicksdk.download.db.DBHelper;
import com.quicksdk.download.db.ThreadDAOImple;
import com.quicksdk.download.entitis.ThreadInfo;
import com.quicksdk.download.service.DownloadService;
import com.sun.net.httpserver.HttpServer;
import com.torrora.and.utils.GBUtils;
import com.torrora.signblock.WalleChannelReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Game downloads through the page's JObject actions, with DownloadService run as the system runs it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private PageHost host;
    private String box;
    /**
     * Every script the page received since the test began, gathered by pull().
     */
    private final List<String> page = new ArrayList<>();
    /**
     * The single live service instance; run() replaces it once it has stopped itself.
     */
    private ServiceController<DownloadService> service;
    /**
     * Last start id passed to onStartCommand; stopped() compares the stopSelf id against it.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // DBHelper keeps a static instance that would outlive this test's application. Closing and
        // clearing it makes the next use open the database for the new application.
        java.lang.reflect.Field helper = DBHelper.class.getDeclaredField("sHelper");   // one process per test
        helper.setAccessible(true);
        if (helper.get(null) != null) ((DBHelper) helper.get(null)).close();
        helper.set(null, null);
        box = StubServer.ensure();
        host = PageHost.start();
        PageHost.takeScripts();
    }

    @After
    public void tearDown() {
        // The relay exists only in the gated test; stopping it frees its port.
        if (relay != null) relay.stop(0);
    }

    @Test
    public void downloadShowsProgressSucceedsOnceAndAnswersDoneAfterwards() throws Exception {
        byte[] apk = apk("a", 300_000);
        String url = put("a.apk", apk);
        // Before any download the state is status 0 and rate 0, and downloadApk answers "100" when
        // it starts a download.
        assertEquals("{\"status\":0,\"rate\":0}", call("getAppDownloadStates", "com.game.a", url));
        assertEquals("100", download("com.game.a", url));
        // The test waits for the success script and the service stopping itself together, so the
        // checks below see the final row and file.
        await(() -> page.contains("javascript:onDownLoadSuccess(\"com.game.a\",\"" + url + "\")") && stopped());
        // The last progress script gives 100.00 percent, the total size twice and a speed of "0
        // B/s".
        assertTrue(page.toString(), page.contains("javascript:onDownProcessChange(\"com.game.a\",100.00,\""
                + apk.length + "\",\"" + apk.length + "\",\"0 B/s\")"));
        List<ThreadInfo> rows = rows("com.game.a");
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getIsDownloaded());
        File saved = new File(DownloadService.getDownloadDir(host.activity), "com.game.a.apk");
        assertEquals(saved.getAbsolutePath(), rows.get(0).getSavePath());
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
        // status 2 marks a finished download.
        assertEquals("{\"status\":2,\"rate\":0}", call("getAppDownloadStates", "com.game.a", url));
        JSONObject task = new JSONArray(call("getRuningDownTask", null, null)).getJSONObject(0);
        assertEquals("1", task.getString("isDownFinish"));
        assertEquals("100.00", task.getString("rate"));
        assertEquals(String.valueOf(apk.length), task.getString("totalSize"));

        // A second downloadApk for a finished package answers {status:true}, starts no service and
        // sends no second success script.
        assertEquals("{status:true}", download("com.game.a", url));
        assertNull("no new download", shadowOf(app()).getNextStartedService());
        assertEquals(1, Collections.frequency(page, "javascript:onDownLoadSuccess(\"com.game.a\",\"" + url + "\")"));
    }

    @Test
    public void pauseAndStopAllResumeFromTheStoppedOffset() throws Exception {
        byte[] apk = apk("p", 1_000_000);
        // The relay holds the transfer after 64 KB, which leaves time to pause part way.
        String url = gated(put("p.apk", apk));
        download("com.game.p", url);
        await(() -> !rows("com.game.p").isEmpty());
        // Pause answers "100" and queues a service intent. run() delivers it, and the gate release
        // lets the held transfer go on, so the service notices the pause and stops.
        assertEquals("100", call("pauseDownloadApk", "com.game.p", url));
        run();
        gate.release();
        await(this::stopped);
        int first = rows("com.game.p").get(0).getFinished();
        assertTrue("paused part way: " + first, first > 0 && first < apk.length);
        JSONObject state = new JSONObject(call("getAppDownloadStates", "com.game.p", url));
        assertEquals(1, state.getInt("status"));
        // The rate is finished bytes over length minus one. For example, 65,536 of 1,000,000 bytes
        // gives 6553600 / 999999, formatted as "6.55".
        assertEquals(String.format("%.2f", first * 100f / (apk.length - 1)), state.getString("rate"));
        JSONObject task = new JSONArray(call("getRuningDownTask", null, null)).getJSONObject(0);
        assertEquals("0", task.getString("isDownFinish"));
        assertEquals(String.valueOf(first), task.getString("downloadedSize"));

        download("com.game.p", url);                       // resumes
        // A second recorded range means the resumed request has reached the relay.
        await(() -> ranges.size() == 2);
        // stopAllDownloadFiles and restartAllDownloadFiles pause and resume every task, each
        // queuing a service intent that run() then delivers.
        GBUtils.stopAllDownloadFiles(host.activity);
        run();
        gate.release();
        await(this::stopped);
        int second = rows("com.game.p").get(0).getFinished();
        assertTrue(second > first && second < apk.length);
        GBUtils.restartAllDownloadFiles(host.activity);
        run();
        gate.release();
        await(() -> page.contains("javascript:onDownLoadSuccess(\"com.game.p\",\"" + url + "\")") && stopped());
        // The first request asked for the whole file, and each later one from the offset where the
        // row's finished count stood.
        assertEquals(List.of("null", "bytes=" + first + "-", "bytes=" + second + "-"), ranges);
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(new File(rows("com.game.p").get(0).getSavePath()).toPath())));
    }

    @Test
    public void installWritesTheBoxChannelAndOpensTheInstallerThroughTheFileProvider() throws Exception {
        byte[] apk = apk("i", 50_000);
        String url = put("i.apk", apk);
        download("com.game.i", url);
        await(() -> page.contains("javascript:onDownLoadSuccess(\"com.game.i\",\"" + url + "\")") && stopped());
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        // installApk opens the system installer with the APK's FileProvider content URI and grants
        // read access to it.
        assertEquals("{status:true}", call("installApk", "com.game.i", url));
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.huiwantu.www.fileprovider/download/com.game.i.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        File saved = new File(rows("com.game.i").get(0).getSavePath());
        String channel = GBUtils.initChannelID(host.activity);
        // Pointing sourceDir at the saved file lets WalleChannelReader read the channel written
        // into it, which must equal this app's channel.
        app().getApplicationInfo().sourceDir = saved.getPath();
        assertEquals(channel, WalleChannelReader.getChannel(app()));
        byte[] out = Files.readAllBytes(saved.toPath());
        ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        // In a zip without a comment, the EOCD is the last 22 bytes and holds the central
        // directory offset at byte 16. The four bytes at that offset must be the directory's
        // signature, so the offset was moved past the inserted data.
        assertEquals("EOCD points at the central directory", 0x02014b50, b.getInt(b.getInt(out.length - 22 + 16)));
        // The file grew by exactly one pair: 8 length bytes, 4 id bytes and the JSON value.
        assertEquals(apk.length + 12 + ("{\"channel\":\"" + channel + "\"}").length(), out.length);
        call("installApk", "com.game.i", url);             // again: the pair is replaced, not added
        assertEquals(out.length, saved.length());
        assertEquals(channel, WalleChannelReader.getChannel(app()));
    }

    @Test
    public void aGoneFileReadsAsNoneCannotBeInstalledAndDownloadsAfresh() throws Exception {
        String url = put("g.apk", apk("g", 20_000));
        download("com.game.g", url);
        await(() -> page.contains("javascript:onDownLoadSuccess(\"com.game.g\",\"" + url + "\")") && stopped());
        // Deleting the file behind a finished row makes the state read as none and makes
        // installApk fail with a message. By then the row is gone too, so downloadApk starts
        // afresh and finishes.
        assertTrue(new File(rows("com.game.g").get(0).getSavePath()).delete());
        assertEquals("{\"status\":0,\"rate\":0}", call("getAppDownloadStates", "com.game.g", url));
        assertEquals("{status:false,message:\"package has not exists\"}", call("installApk", "com.game.g", url));
        assertTrue(rows("com.game.g").isEmpty());
        page.clear();
        assertEquals("100", download("com.game.g", url));
        await(() -> page.contains("javascript:onDownLoadSuccess(\"com.game.g\",\"" + url + "\")") && stopped());
        assertEquals(1, rows("com.game.g").get(0).getIsDownloaded());
    }

    @Test
    public void deletionsRemoveRowsAndFiles() throws Exception {
        for (String n : new String[]{"d", "e", "f"}) {
            String url = put(n + ".apk", apk(n, 10_000));
            download("com.game." + n, url);
            await(() -> page.contains("javascript:onDownLoadSuccess(\"com.game." + n + "\",\"" + url + "\")") && stopped());
        }
        File dir = DownloadService.getDownloadDir(host.activity);
        // deleteDownload removes a task by row id; delApk removes one by package, file included;
        // clearAllEndApk takes a list, where d is already gone, and leaves the directory empty.
        host.call("JObject {\"action\":\"deleteDownload\",\"data\":{\"id\":\"" + rows("com.game.d").get(0).getId() + "\"}}");
        assertTrue(rows("com.game.d").isEmpty());
        host.call("JObject {\"action\":\"delApk\",\"data\":{\"packageName\":\"com.game.e\"}}");
        assertTrue(rows("com.game.e").isEmpty());
        assertFalse(new File(dir, "com.game.e.apk").exists());
        host.call("JObject {\"action\":\"clearAllEndApk\",\"data\":{\"packs\":[\"com.game.d\",\"com.game.f\"]}}");
        assertTrue(rows("com.game.f").isEmpty());
        assertEquals(0, dir.list().length);
        assertEquals("[]", call("getRuningDownTask", null, null));
    }

    @Test
    public void unreachableOr404EndsWithoutSuccessOrFinishedRow() throws Exception {
        // Port 1 on the local host refuses connections, and the second URL is a 404 from
        // StubServer. Both must end with the service stopped, no success script, no row and state
        // 0.
        download("com.game.x", "http://127.0.0.1:1/x.apk");
        await(this::stopped);
        download("com.game.y", box + "files/no-such.apk");
        await(this::stopped);
        // The settle and pull collect any script sent after the service stopped.
        host.settle(200);
        pull();
        assertFalse(page.toString(), page.toString().contains("onDownLoadSuccess"));
        assertTrue(rows("com.game.x").isEmpty() && rows("com.game.y").isEmpty());
        assertEquals("{\"status\":0,\"rate\":0}", call("getAppDownloadStates", "com.game.y", box + "files/no-such.apk"));
    }

    // --- the page's calls, and the system's part: run the services the app started, one instance per class

    private String download(String pkg, String url) throws Exception {
        // Starts a download the way the page does, then delivers the service intent that the start
        // queued.
        String r = (String) host.call("JObject {\"action\":\"downloadApk\",\"data\":{\"packageName\":\"" + pkg
                + "\",\"downUrl\":\"" + url + "\",\"icon\":\"icon.png\",\"showName\":\"Game\"}}");
        run();
        return r;
    }

    private String call(String action, String pkg, String url) throws Exception {
        // pkg and url may be null, in which case they appear in the JSON as the text null.
        return (String) host.call("JObject {\"action\":\"" + action + "\",\"data\":{\"packageName\":\"" + pkg
                + "\",\"downUrl\":\"" + url + "\"}}");
    }

    private void run() {
        ShadowApplication shadow = shadowOf(app());
        // Pops each started service intent and skips services other than DownloadService. A new
        // instance is built when none exists or the current one has stopped itself with the latest
        // id; otherwise the intent goes to the running instance. Each delivery gets the next start
        // id.
        for (Intent i; (i = shadow.getNextStartedService()) != null; ) {
            if (!DownloadService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (service == null || stopped()) {
                if (service != null) service.destroy();
                service = Robolectric.buildService(DownloadService.class, i).create();
            }
            service.get().onStartCommand(i, 0, ++startId);
        }
    }

    private boolean stopped() {
        // A stopSelf call counts here only when its id is the latest start id, so a stop with an
        // older id leaves the service running.
        return shadowOf(service.get()).isStoppedBySelf() && shadowOf(service.get()).getStopSelfId() == startId;
    }

    private void await(BooleanSupplier done) {
        // A wall-clock limit, since downloads run on real threads and sockets. Each round settles
        // the host for 50 ms and collects scripts before checking.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            host.settle(50);
            pull();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out; page got " + page);
    }

    private void pull() {
        page.addAll(PageHost.takeScripts());
    }

    private List<ThreadInfo> rows(String pkg) {
        // Rows come from the same download database the service writes.
        return new ThreadDAOImple(app()).queryThreads(pkg);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // --- test data: a small zip with an APK Signing Block (one fake signature pair) before its central directory

    private static byte[] apk(String name, int size) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            // One entry of size random bytes. Seeding Random with the name's hash gives each name
            // the same bytes every time.
            z.putNextEntry(new ZipEntry("classes.dex"));
            byte[] data = new byte[size];
            new Random(name.hashCode()).nextBytes(data);
            z.write(data);
        }
        byte[] b = zip.toByteArray();
        // The EOCD is the last 22 bytes when the zip has no comment, and the central directory
        // offset sits at byte 16 of it.
        int cd = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(b.length - 22 + 16);
        byte[] sig = "v2-signature".getBytes(StandardCharsets.US_ASCII);
        // The size field counts everything after itself: one pair of 8 length bytes, 4 id bytes
        // and the value, then the repeated size (8 bytes) and the 16-byte magic. With the 12-byte
        // value that is 48, and the whole block is 56 bytes including the leading size field.
        long size8 = 12 + sig.length + 24;
        ByteBuffer block = ByteBuffer.allocate((int) size8 + 8).order(ByteOrder.LITTLE_ENDIAN).putLong(size8)
                .putLong(sig.length + 4).putInt(0x7109871a).put(sig).putLong(size8)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The block goes right before the central directory, and the EOCD offset is then moved by
        // the block's length so that zip readers still find the directory.
        out.write(b, 0, cd);
        out.write(block.array());
        out.write(b, cd, b.length - cd);
        byte[] r = out.toByteArray();
        ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN).putInt(r.length - 22 + 16, cd + block.capacity());
        return r;
    }

    private String put(String name, byte[] bytes) throws IOException {
        StubServer.DIR.mkdirs();
        Files.write(new File(StubServer.DIR, name).toPath(), bytes);
        // Files written under StubServer.DIR are served at box + "files/" + name.
        return box + "files/" + name;
    }

    // --- a relay in front of the stub server that holds each transfer after its first 64 KB until released

    private HttpServer relay;
    /**
     * Each release lets one held transfer continue past its first 64 KB.
     */
    private final Semaphore gate = new Semaphore(0);
    /**
     * Range headers in request order, with "null" for a request that had none; the list is
     * synchronized because handler threads add to it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());

    private String gated(String url) throws IOException {
        relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Forwards the request to the stub server with the same Range and passes the status
            // and length back, so a resumed request gets the partial response.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (range != null) c.setRequestProperty("Range", range);
            ex.sendResponseHeaders(c.getResponseCode(), c.getContentLengthLong());
            try (InputStream in = c.getInputStream(); OutputStream out = ex.getResponseBody()) {
                // Sends the first 65536 bytes and flushes them so the download sees progress, then
                // blocks until the test releases the gate.
                out.write(in.readNBytes(65536));
                out.flush();
                gate.acquireUninterruptibly();
                in.transferTo(out);
            } catch (IOException closed) {
                // the download stopped reading
            }
        });
        // A cached pool lets a new request be served while an earlier one is still blocked on the
        // gate.
        relay.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        relay.start();
        // Any path reaches the "/" context, and the relay always fetches the url passed in here.
        return "http://127.0.0.1:" + relay.getAddress().getPort() + "/p.apk";
    }
}
