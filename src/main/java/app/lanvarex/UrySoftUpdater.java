/*
 * Checks the trial server for a newer build of the app and opens its download page. Each check
 * runs off the UI thread and hands the page {available, version, manual}, or {error, manual} when
 * the server cannot be asked. The first automatic check waits until the page is ready and the
 * activity is shown; a manual check runs whenever the page asks.
 */
package app.lanvarex;

import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

final class UrySoftUpdater {
    private final MainActivity activity;
    private final Consumer<JSONObject> listener;
    /**
     * One thread, which ends after 30 idle seconds, so an updater of a destroyed activity leaves
     * none behind.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Download page of the newest version the server last named.
     */
    private volatile String url;
    private boolean shown, ready, checked;

    UrySoftUpdater(MainActivity activity, Consumer<JSONObject> listener) {
        this.activity = activity;
        this.listener = listener;
    }

    void resume() {
        shown = true;
        automatic();
    }

    void pause() {
        shown = false;
    }

    void ready() {
        ready = true;
        automatic();
    }

    private void automatic() {
        if (!shown || !ready || checked) return;
        checked = true;
        check(false);
    }

    void check(boolean manual) {
        worker.execute(() -> {
            JSONObject value = new JSONObject();
            try {
                value.put("manual", manual);
                JSONObject latest = TrialAccount.request("GET", "/api/app/version", null, null);
                long installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                url = latest.getString("url");
                value.put("available", latest.getLong("versionCode") > installed)
                        .put("version", latest.getString("versionName"));
            } catch (Exception error) {
                try { value.put("error", "updateUnavailable"); } catch (Exception ignored) {}
            }
            listener.accept(value);
        });
    }

    void openDownload() {
        if (url == null) return;
        try {
            activity.openAppAction(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException missingBrowser) {
            try { listener.accept(new JSONObject().put("error", "updateUnavailable").put("manual", true)); }
            catch (Exception ignored) {}
        }
    }
}
