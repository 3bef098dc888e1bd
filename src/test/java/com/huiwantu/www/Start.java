/*
 * Sets up the Robolectric device from system properties before PageHost.start launches the app:
 * the launch intent, granted permissions, SIM number and carrier, a playable notice sound and an
 * unmuted ringer. It then prints the loaded URL and replays the call file line by line, skipping
 * blank and # lines. A wait line settles and advances the host, and any other line goes to
 * host.call, with its return printed.
 */
package com.huiwantu.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: MainActivity under Robolectric as a phone's launcher starts it, then the page's calls from the
 * file named by -Dpage.calls, one a line ("JObject {json}", "AuthJsBridge method [args]", "wait ms").
 * -Dstart.uri=huiwantubox://open?... starts it from a link, -Dstart.fromApp=pkg as another app would;
 * -Dstart.grant=permission,... grants permissions first, -Dstart.phone=number (-Dstart.carrier=name) sets the SIM.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // The fromApp extra is added after this choice, so it goes on the launcher intent or, with
        // start.uri, on the VIEW intent that replaces it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("start.uri") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("start.uri")));
        }
        if (System.getProperty("start.fromApp") != null) {
            intent.putExtra("fromApp", System.getProperty("start.fromApp"));
        }
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("start.grant") != null) {
            // The list is split on commas only, so "a,b" grants two permissions, and spaces around
            // a name stay part of it.
            shadowOf(app).grantPermissions(System.getProperty("start.grant").split(","));
        }
        if (System.getProperty("start.phone") != null) {
            // The carrier name is set only together with a phone number, so with no start.phone
            // neither is set.
            TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setLine1Number(System.getProperty("start.phone"));
            shadowOf(phone).setNetworkOperatorName(System.getProperty("start.carrier", "中国移动"));
        }
        // The device can play the app's sounds and its ringer is not muted.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notice)),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        PageHost host = PageHost.start(intent);
        System.out.println("loaded: " + host.loadedUrl());
        print();
        String calls = System.getProperty("page.calls");
        // With no page.calls the loop is empty and the run ends after the first print; a
        // page.calls path that does not exist makes readAllLines throw, which fails the test.
        for (String line : calls == null ? new String[0] : Files.readAllLines(Paths.get(calls)).toArray(new String[0])) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.startsWith("wait ")) {
                // For "wait 500" this parses 500, then settles and advances the host by 500 ms;
                // text that is not a number throws NumberFormatException.
                long ms = Long.parseLong(line.substring(5).trim());
                host.settle(ms);
                host.advance(ms);
            } else {
                System.out.println("returned: " + host.call(line));
            }
            // Services, started activities and page scripts are checked after every line, wait
            // lines included, so each effect prints under the line that caused it.
            host.runStartedServices();
            // Each getNextStartedActivity call removes the next queued intent, so the loop empties
            // the queue and each started activity prints once.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started + " " + started.getExtras());
            }
            print();
        }
    }

    private static void print() {
        for (String script : PageHost.takeScripts()) {
            System.out.println("page got: " + script);
        }
    }
}
