package com.huiwantu.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.torrora.and.activity.MainActivity;
import com.torrora.and.privace.PrivaceDialogLayout;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part (a phone's launcher and the box's page): starts MainActivity, agrees to the privacy dialog
 * when it shows, and calls the page's bridges ("JObject json" / "AuthJsBridge method args") on the main WebView.
 */
public class PageHost {
    private static final List<String> scripts = new ArrayList<>();
    private static final Pattern NATIVE_CALLBACK = Pattern.compile("onNativeCallback\\('([^']*)'\\)");

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private static String lastPage;

    static synchronized void record(String url) {
        scripts.add(url);
        if (!url.startsWith("javascript:")) lastPage = url;
    }

    private PageHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts MainActivity with the launcher's intent (or the given one) and agrees to the privacy dialog. */
    public static PageHost start(Intent intent) {
        try {   // FileProvider keeps the folders it read first for the whole JVM, while each test's app gets new ones
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        PageHost host = new PageHost(Robolectric.buildActivity(MainActivity.class, intent).setup());
        View agree = privacyButton(PrivaceDialogLayout.right_btn);
        if (agree != null) {
            agree.performClick();
        }
        host.settle(200);
        return host;
    }

    public static PageHost start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The privacy dialog's button of that id, or null when the dialog is not showing. */
    public static View privacyButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
    }

    /** The system WebView inside the X5 WebView that the activity holds in the given field. */
    public android.webkit.WebView webView(String field) {
        try {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) f.get(activity)).getView();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last page (not script) that any WebView was asked to load. */
    public static synchronized String loadedUrl() {
        return lastPage;
    }

    /** Calls one bridge method as the page would: "JObject {json}" or "AuthJsBridge method [args as JSON array]". */
    public Object call(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 3);
        Object bridge = shadowOf(webView("mainWebview")).getJavascriptInterface(parts[0]);
        Object result;
        if ("JObject".equals(parts[0])) {
            String json = line.trim().substring(parts[0].length()).trim();
            result = bridge.getClass().getMethod("callAndroidFunction", String.class).invoke(bridge, json);
        } else {
            JSONArray args = parts.length > 2 ? new JSONArray(parts[2]) : new JSONArray();
            result = invoke(bridge, parts[1], args);
        }
        settle(300);
        return result;
    }

    private static Object invoke(Object bridge, String name, JSONArray args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length()) continue;
            Object[] values = new Object[args.length()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                if (types[i] == int.class) values[i] = args.getInt(i);
                else if (types[i] == boolean.class) values[i] = args.getBoolean(i);
                else values[i] = args.isNull(i) ? null : args.get(i).toString();
            }
            return m.invoke(bridge, values);
        }
        throw new NoSuchMethodException(name + " with " + args.length() + " arguments");
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> startIds = new HashMap<>();

    /** The system's part for started services: one instance per class (made again once it stopped itself with its
     *  latest start id), each start handed to onStartCommand on the main thread. */
    public void runStartedServices() throws ClassNotFoundException {
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            int id = startIds.getOrDefault(name, 0);
            if (c == null || shadowOf(c.get()).isStoppedBySelf() && shadowOf(c.get()).getStopSelfId() == id) {
                if (c != null) c.destroy();
                services.put(name, c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
            }
            startIds.put(name, ++id);
            c.get().onStartCommand(i, 0, id);
        }
    }

    /** Runs the main looper for about the given real time, so worker threads can post back, and moves its clock on. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Moves the main looper's clock on, running what falls due (timers such as the load-error page). */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Every script sent to the page since the last call, with onNativeCallback payloads decoded. */
    public static synchronized List<String> takeScripts() {
        List<String> out = new ArrayList<>();
        for (String s : scripts) {
            Matcher m = NATIVE_CALLBACK.matcher(s);
            out.add(m.find() ? "onNativeCallback " + new String(Base64.decode(m.group(1), Base64.DEFAULT), StandardCharsets.UTF_8) : s);
        }
        scripts.clear();
        return out;
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step with System.exit turned into an exception; answers how many times exit was asked for. */
    public static int exits(Step step) throws Exception {
        int[] count = {0};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }

            @Override public void checkExit(int status) {
                count[0]++;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            step.run();
        } catch (SecurityException exited) {
            // the exit stopped the step here, as it would have stopped the app
        } finally {
            System.setSecurityManager(before);
        }
        return count[0];
    }
}
