/*
 * The start: runs the app under Robolectric, its host here, against the stand-in servers of
 * stubs/. It reads typed lines from standard input and prints what the app does:
 *   call METHOD [JSON args]   calls that bridge method as the page would, e.g. call saveRiskLevel [3]
 *   credential ok|cancel      answers the device-credential screen
 *   browser                   opens the last URL the app opened, as a browser would
 *   stop | resume | home      leaves the app, comes back, or comes back through the launcher
 *   wait                      waits until the background work has ended
 * Page events print as "event KEY JSON", started activities as "opened ACTION URI-or-text".
 * The tests drive the app through the same methods.
 */
package app.lanvarex;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import app.lanvarex.stubs.Browser;
import app.lanvarex.stubs.PageHost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

public class Start {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Object bridge;
    /** Events and opened activities not yet read, and the last URL and credential prompt seen. */
    final List<String[]> events = new ArrayList<>();
    private int seen;
    String lastUrl;
    Intent credentialPrompt;
    ServiceController<SignInService> service;

    public static void main(String[] arguments) {
        org.junit.runner.Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PageHost.class)
    public static class Console {
        @Test public void run() throws Exception {
            Start app = Start.launch(true);
            app.print();
            System.out.println("ready");
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
                try { app.command(line.trim()); } catch (Exception failure) { System.out.println("error " + failure); }
                app.print();
            }
        }
    }

    /** Starts the stand-in server and the activity as the launcher would, with or without a screen lock. */
    static Start launch(boolean secureLock) throws Exception {
        app.lanvarex.stubs.StandInServer.start();
        PageHost.scripts.clear();
        Start app = new Start();
        KeyguardManager keyguard = Robolectric.setupActivity(Activity.class).getSystemService(KeyguardManager.class);
        Shadows.shadowOf(keyguard).setIsDeviceSecure(secureLock);
        app.controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        app.activity = app.controller.get();
        WebView web = (WebView) Shadows.shadowOf(app.activity).getContentView();
        app.bridge = Shadows.shadowOf(web).getJavascriptInterface("RuletaAndroid");
        return app;
    }

    void command(String line) throws Exception {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "call" -> call(words[1], words.length > 2 ? new JSONArray(words[2]) : new JSONArray());
            case "credential" -> credential(words[1].equals("ok"));
            case "browser" -> browser();
            case "stop" -> controller.pause().stop();
            case "resume" -> controller.restart().resume();
            case "home" -> { controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }
            case "wait" -> settle();
            case "" -> {}
            default -> System.out.println("error unknown command " + words[0]);
        }
        settle();
    }

    /** Calls a bridge method by name, converting the JSON arguments to its parameter types. */
    Object call(String name, JSONArray arguments) throws Exception {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length()) continue;
            Object[] values = new Object[arguments.length()];
            for (int index = 0; index < values.length; index++) {
                Class<?> type = method.getParameterTypes()[index];
                values[index] = type == int.class ? arguments.getInt(index) : type == boolean.class
                        ? arguments.getBoolean(index) : arguments.getString(index);
            }
            method.setAccessible(true);
            Object result = method.invoke(bridge, values);
            settle();
            if (result != null) System.out.println("returned " + result);
            return result;
        }
        throw new IllegalArgumentException("no bridge method " + name);
    }

    void credential(boolean ok) {
        Shadows.shadowOf(activity).receiveResult(credentialPrompt, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        settle();
    }

    /** Opens the last URL the app opened; the app's own link comes back to it as a new intent. */
    String browser() throws Exception {
        String reached = Browser.open(lastUrl);
        if (reached.startsWith("lanvarex:")) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(reached)));
        }
        settle();
        return reached;
    }

    /** Runs the main looper until no page event has come for half a second, at most 20 s. */
    void settle() {
        long quietSince = System.currentTimeMillis(), end = quietSince + 20_000;
        for (int before = -1; System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500; ) {
            step();
            if (events.size() != before) quietSince = System.currentTimeMillis();
            before = events.size();
        }
    }

    private void step() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        collect();
        try { Thread.sleep(25); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
    }

    /** Waits up to 20 s for the next unread event with this key and returns its value. */
    JSONObject await(String key) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; step()) {
            for (int index = seen; index < events.size(); index++) {
                if (events.get(index)[0].equals(key)) {
                    seen = index + 1;
                    return new JSONObject(events.get(index)[1]);
                }
            }
        }
        throw new AssertionError("no " + key + " event; events: " + events.subList(seen, events.size()).stream().map(e -> e[0] + " " + e[1]).toList());
    }

    private void collect() {
        try { collectEvents(); } catch (Exception failure) { throw new IllegalStateException(failure); }
    }

    private void collectEvents() throws Exception {
        while (events.size() < PageHost.scripts.size()) {
            // window.ruletaNative("key","json"): the two JSON string literals the app quoted.
            JSONArray pair = new JSONArray("[" + PageHost.scripts.get(events.size())
                    .replaceFirst("^window\\.ruletaNative\\(", "").replaceFirst("\\)$", "") + "]");
            events.add(new String[]{pair.getString(0), pair.getString(1)});
        }
        // The host runs the started sign-in service and destroys it once stopped.
        // Every stop request is taken, so one made while no service ran cannot stop a later one.
        ShadowApplication host = Shadows.shadowOf(activity.getApplication());
        boolean stopped = false;
        while (host.getNextStoppedService() != null) stopped = true;
        if (service != null && (stopped || Shadows.shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        for (Intent started; (started = host.getNextStartedService()) != null; ) {
            service = Robolectric.buildService(SignInService.class, started).create().startCommand(0, 1);
        }
        for (Intent opened; (opened = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (opened.getData() != null) lastUrl = opened.getData().toString();
            if (KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL.equals(opened.getAction())) credentialPrompt = opened;
            Intent shared = opened.getParcelableExtra(Intent.EXTRA_INTENT);
            events.add(new String[]{"opened", new JSONObject().put("action", opened.getAction()).put("uri", opened.getData() != null
                    ? opened.getData().toString() : shared != null ? shared.getStringExtra(Intent.EXTRA_TEXT) : "").toString()});
            PageHost.scripts.add("window.ruletaNative(\"opened\",\"\")");
        }
    }

    private int printed;

    void print() throws Exception {
        collect();
        for (; printed < events.size(); printed++) {
            String[] event = events.get(printed);
            System.out.println(event[0].equals("opened") ? "opened " + new JSONObject(event[1]).getString("action") + " "
                    + new JSONObject(event[1]).getString("uri") : "event " + event[0] + " " + event[1]);
        }
    }
}
