/*
 * Hosts a single-page web interface in a WebView and gives it a JavaScript bridge to native
 * account, payment, update and query features. The page calls Bridge methods; long or
 * network-bound work goes to one background executor, and every result returns to the page through
 * emit as a named event. Most bridge actions do nothing until the device credential prompt, shown
 * after the page's first frame, succeeds and sets deviceUnlocked. Leaving the app other than for
 * an action it launched itself suspends access, locks the device again and forgets the trial
 * session, and a sign-in result receiver tracks attempt numbers so late results are ignored.
 */
package app.lanvarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Base origin for the locally loaded page, so page-relative URLs and window.origin resolve
     * against it; the .invalid top-level domain is reserved and never resolves.
     */
    private static final String LOCAL_PAGE = "https://ruleta-clara.invalid/";
    private static final int PICK_PHOTO = 1;
    private static final int DEVICE_CREDENTIAL = 2;
    /**
     * A single thread runs bridge, account and status work in submission order, so a task queued
     * after suspendAccess's cleanup sees the session already forgotten. The thread ends after 30
     * idle seconds and the next task starts another, so destroyed activities leave no threads.
     */
    private final ExecutorService io = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private final TrialAccount trialAccount = new TrialAccount();
    /**
     * Each value the updater produces reaches the page as an "update" event.
     */
    private final UrySoftUpdater updater = new UrySoftUpdater(this, value -> emit("update", value));
    private WebView web;
    /**
     * Pending file-chooser callback from the WebView; it must receive exactly one value, null
     * meaning cancelled, before it is dropped.
     */
    private ValueCallback<Uri[]> photoPicker;
    /**
     * Incremented for each sign-in start and each cancel, so a result receiver can tell whether it
     * still belongs to the current attempt.
     */
    private int signInAttempt;
    private boolean signInInProgress;
    /**
     * Volatile because it is read and written from the UI thread, the JavaScript bridge threads
     * and the executor thread.
     */
    private volatile boolean deviceUnlocked;
    private boolean devicePromptOpen;
    private boolean initialPromptScheduled;
    /**
     * Set when this activity launches another app or browser, so the resulting onStop is treated
     * as a planned trip out rather than the user leaving.
     */
    private boolean returningFromAppAction;
    /**
     * True from the moment access is suspended until the executor has forgotten the session;
     * status and payment paths check it to avoid showing a signed-in state in that window.
     */
    private volatile boolean accessSuspending;
    /**
     * Account callback URI that arrived before the device was unlocked; finishDeviceUnlock
     * consumes it once.
     */
    private Uri pendingAccountCallback;

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Session's static context and preferences must be set before anything reads them,
        // including applyTheme a few steps below.
        Session.context = getApplicationContext();
        Session.preferences = getSharedPreferences("ruleta-clara", MODE_PRIVATE);
        TrialAccount.removeLegacySession();
        // A launch through an account callback link is kept, not processed, until the device
        // credential check succeeds.
        Uri launchUri = getIntent().getData();
        if (TrialAccount.isCallback(launchUri)) {
            pendingAccountCallback = launchUri;
        }
        web = new WebView(this);
        applyTheme(Session.preferences.getString("theme", "dark"));
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        // Keeps autofill services out of the WebView and every element inside it.
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        web.addJavascriptInterface(new Bridge(), "RuletaAndroid");
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation inside the WebView, so the loaded page can
            // never be replaced by another URL; outside links are opened through intents instead.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                // Only content, blob and data URLs load normally (null); every other request,
                // including http and https, gets an empty text/plain body, so the page cannot
                // fetch remote resources. For example, an https image URL resolves to zero bytes.
                return "content".equals(scheme) || "blob".equals(scheme) || "data".equals(scheme) ? null : new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // The WebView expects each earlier chooser callback to be answered before it is
                // replaced, so a still-open one is cancelled with null.
                if (photoPicker != null) photoPicker.onReceiveValue(null);
                photoPicker = callback;
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
                // The flag is set only after the picker starts, so that picker's onStop does not
                // suspend access; if no picker can start, the callback is cancelled at once.
                try { startActivityForResult(picker, PICK_PHOTO); returningFromAppAction = true; } catch (Exception error) { photoPicker = null; callback.onReceiveValue(null); }
                return true;
            }
        });
        setContentView(web);
        try {
            // The page comes from the app's assets and is loaded as a string with LOCAL_PAGE as
            // its base; a missing or unreadable asset aborts creation with an exception.
            byte[] page = ChatGptHttp.read(getAssets().open("index.html"), 300_000);
            web.loadDataWithBaseURL(LOCAL_PAGE, new String(page, StandardCharsets.UTF_8), "text/html", "UTF-8", null);
        } catch (Exception error) {
            throw new IllegalStateException("Missing application page", error);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Any planned trip out has ended once the activity is visible again.
        returningFromAppAction = false;
        updater.resume();
        // After returning, the trial state is re-read from the server, but only once the device
        // has been unlocked.
        if (deviceUnlocked) io.execute(() -> trialStatus("", false));
    }

    @Override protected void onPause() {
        updater.pause();
        super.onPause();
    }

    @Override protected void onStop() {
        super.onStop();
        // Leaving for an action this activity launched, or being recreated for a configuration
        // change, keeps access; any other stop suspends it.
        if (!returningFromAppAction && !isChangingConfigurations()) suspendAccess();
    }

    @Override protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }

    private void suspendAccess() {
        // The flag goes up before the page is told and before the executor task runs, so a
        // trialStatus already queued cannot report an authenticated state in between. The device
        // is locked again, so access returns only through a new credential check.
        accessSuspending = true;
        deviceUnlocked = false;
        emit("accessSuspended", new JSONObject());
        io.execute(() -> {
            trialAccount.forgetSession();
            accessSuspending = false;
        });
    }

    void openAppAction(Intent intent) {
        // startActivity throws if nothing handles the intent, so the flag is set only after a
        // launch succeeded.
        startActivity(intent);
        returningFromAppAction = true;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == DEVICE_CREDENTIAL) {
            // Any result other than RESULT_OK counts as a refused unlock.
            finishDeviceUnlock(result == RESULT_OK, "deviceUnlockCancelled");
        } else if (request == PICK_PHOTO && photoPicker != null) {
            Uri selected = data == null ? null : data.getData();
            // A picked image is passed as a one-element array; a cancelled pick or a missing URI
            // cancels the chooser with null.
            photoPicker.onReceiveValue(result == RESULT_OK && selected != null ? new Uri[] { selected } : null);
            photoPicker = null;
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A launcher intent arriving while an action was open means the user returned through the
        // home screen instead of from that action, which is treated like leaving.
        if (returningFromAppAction && Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) suspendAccess();
        Uri callback = intent.getData();
        if (!TrialAccount.isCallback(callback)) return;
        if (!deviceUnlocked) {
            // Callbacks received while locked wait; a second one before unlock replaces the first.
            pendingAccountCallback = callback;
        } else {
            io.execute(() -> completeAccount(callback));
        }
    }

    private void requestDeviceUnlock() {
        // Refuses a second prompt while one is open, once unlocked, or while the activity is going
        // away.
        if (deviceUnlocked || devicePromptOpen || isFinishing() || isDestroyed()) return;
        devicePromptOpen = true;
        try {
            // finishDeviceUnlock is the completion callback, with the same signature used by
            // onActivityResult.
            DeviceUnlock.request(this, DEVICE_CREDENTIAL,
                    this::finishDeviceUnlock);
        } catch (RuntimeException error) {
            // A prompt that cannot be shown denies access.
            finishDeviceUnlock(false, "deviceUnlockCancelled");
        }
    }

    private void promptAfterFirstFrame() {
        // Runs at most once per activity instance, and not at all once the device is already
        // unlocked.
        if (initialPromptScheduled || deviceUnlocked || web == null) return;
        initialPromptScheduled = true;
        // The visual state callback fires once the content requested before it has been drawn;
        // waiting one more animation frame keeps the prompt from covering a blank WebView.
        web.postVisualStateCallback(1L, new WebView.VisualStateCallback() {
            @Override public void onComplete(long requestId) {
                web.postOnAnimation(MainActivity.this::requestDeviceUnlock);
            }
        });
    }

    private void finishDeviceUnlock(boolean unlocked, String status) {
        // Clearing the open flag first lets a refused attempt be retried through unlockDevice.
        devicePromptOpen = false;
        deviceUnlocked = unlocked;
        if (!unlocked) {
            // With deviceUnlocked now false, trialStatus makes no network calls, so it is safe on
            // the calling thread and just reports the locked state with the given code.
            trialStatus(status, false);
            return;
        }
        emit("deviceUnlocked", new JSONObject());
        // The pending callback is taken and cleared on this thread before the background task uses
        // it, so it is handled once.
        Uri callback = pendingAccountCallback;
        pendingAccountCallback = null;
        io.execute(() -> {
            if (callback != null) completeAccount(callback);
            else trialStatus("", false);
            // The connected-account state is sent after the trial state, in the same executor
            // task.
            account("", false);
        });
    }

    /**
     * Runs on the executor; a true result from complete asks the page to show its "microsoftLink"
     * email stage after the status refresh.
     */
    private void completeAccount(Uri callback) {
        try {
            boolean shareInvitation = trialAccount.complete(callback);
            trialStatus("", false);
            if (shareInvitation) emit("trialEmail", new JSONObject().put("stage", "microsoftLink"));
        } catch (Exception error) {
            trialStatus(trialError(error), false);
        }
    }

    /**
     * Trial failures keep their own code; every other exception becomes "trialUnavailable".
     */
    private static String trialError(Exception error) {
        return error instanceof TrialAccount.Failure
                ? ((TrialAccount.Failure) error).code : "trialUnavailable";
    }

    /**
     * Builds the "trial" event, querying the server only when unlocked, configured and not busy. A
     * message passed in by the caller wins over any error found here; "trialSignInRequired" from
     * me() is the normal signed-out case and adds no message. When not authenticated, the
     * available sign-in method flags are added. Example: unlocked, me() fails with
     * "trialSignInRequired", methods() succeeds, so the page gets authenticated absent, four
     * method flags and an empty message.
     */
    private void trialStatus(String message, boolean busy) {
        try {
            JSONObject state = new JSONObject();
            if (deviceUnlocked && TrialAccount.configured() && !busy) {
                try {
                    state = trialAccount.me();
                } catch (Exception error) {
                    String code = trialError(error);
                    if (message.isEmpty() && !"trialSignInRequired".equals(code)) message = code;
                }
                if (!state.optBoolean("authenticated")) {
                    try {
                        JSONObject methods = trialAccount.methods();
                        state.put("googleConfigured", methods.optBoolean("google"))
                                .put("emailConfigured", methods.optBoolean("email"))
                                .put("microsoftConfigured", methods.optBoolean("microsoft"))
                                .put("passwordConfigured", methods.optBoolean("password"));
                    } catch (Exception error) {
                        if (message.isEmpty()) message = trialError(error);
                    }
                }
            }
            // Suppress an authenticated state while the session is still being forgotten.
            if (accessSuspending && state.optBoolean("authenticated")) return;
            // JSON errors while building the event are swallowed, so a status refresh never throws
            // into its caller.
            emit("trial", state.put("unlocked", deviceUnlocked)
                    .put("configured", TrialAccount.configured())
                    .put("busy", busy)
                    .put("message", message));
        } catch (Exception ignored) {}
    }

    /**
     * The value is sent as a JSON string literal that the page parses itself. U+2028 and U+2029
     * are escaped because older JavaScript engines treat them as line breaks inside string
     * literals. Example: emit("notice", {"message":"x"}) evaluates
     * window.ruletaNative("notice","{\"message\":\"x\"}").
     */
    private void emit(String key, JSONObject value) {
        // Serialize here; WebView evaluation must run on the UI thread.
        String arguments = JSONObject.quote(value.toString())
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        runOnUiThread(() -> {
            // Events emitted while the activity is finishing are dropped.
            if (web == null || isFinishing()) return;
            web.evaluateJavascript("window.ruletaNative("
                    + JSONObject.quote(key) + "," + arguments + ")", null);
        });
    }

    /**
     * Reports the connected ChatGPT account, with an empty model list and slug when no account is
     * active; a failure to read the stored account becomes a notice instead.
     */
    private void account(String message, boolean busy) {
        try {
            JSONObject current = ChatGptAccount.active();
            JSONArray models = current == null ? null : current.optJSONArray("models");
            emit("account", new JSONObject()
                    .put("connected", ChatGptAccount.authorized(current))
                    .put("models", models == null ? new JSONArray() : models)
                    .put("model", current == null ? "" : current.optString("model_slug"))
                    .put("message", message)
                    .put("busy", busy));
        } catch (Exception error) {
            notice("No se pudo leer la cuenta guardada.");
        }
    }

    private void notice(String message) {
        try { emit("notice", new JSONObject().put("message", message)); } catch (Exception ignored) {}
    }

    /**
     * Protocol failures are mapped through their code, malformed JSON gets its own message, and
     * any other error is treated as a connection problem.
     */
    private static String explain(Exception error) {
        if (error instanceof ChatGptProtocol.Failure) return explainCode(((ChatGptProtocol.Failure) error).code);
        if (error instanceof JSONException) return "ChatGPT devolvió un formato inesperado. Reintenta la consulta.";
        return "No se pudo completar la conexión con ChatGPT. Comprueba tu conexión y reintenta.";
    }

    /**
     * Several codes share one user message, and any code not listed falls to the generic retry
     * message.
     */
    private static String explainCode(String code) {
        switch (code) {
            case "cloud_login_cancelled": return "Has cancelado la autorización.";
            case "cloud_permission_required": return "Autoriza el uso de tu plan al conectar con ChatGPT.";
            case "chatpass_v2_scope_not_authorized": return "Autoriza el uso de tu plan al conectar con ChatGPT.";
            case "cloud_auth_required", "subscription_sharing_invalid_user": return "Vuelve a conectar tu cuenta de ChatGPT.";
            case "cloud_login_timeout": return "La autorización ha caducado. Vuelve a conectar.";
            case "cloud_login_failed", "cloud_identity_invalid": return "No se pudo verificar el inicio de sesión.";
            case "cloud_login_start_failed": return "Android no pudo mantener abierta la conexión. Vuelve a intentarlo desde la app.";
            case "cloud_not_eligible", "subscription_sharing_user_not_eligible": return "ChatGPT no habilitó el uso del plan para esta cuenta o conexión.";
            case "subscription_sharing_usage_limit_exceeded", "rate_limit_exceeded": return "Has alcanzado un límite de ChatGPT. Puedes revisarlo en Gestionar uso.";
            case "subscription_sharing_unsupported_capability", "image_not_supported", "unsupported_image": return "Este modelo no admite la foto. Elige otro modelo o retira la foto.";
            case "cloud_no_models": return "La cuenta no tiene modelos disponibles.";
            case "cloud_photo_required": return "Faltan los datos de la foto para esta consulta.";
            case "cloud_invalid_board": return "ChatGPT devolvió una posición fuera de las opciones. Reintenta.";
            default: return "La consulta de ChatGPT no se completó. Reintenta.";
        }
    }

    /**
     * Only one sign-in runs at a time. Each start takes a new attempt number, captured by the
     * receiver; after cancelSignInAttempt bumps the counter from, say, 3 to 4, a late result for
     * attempt 3 is ignored. The sign-in service reports through a ResultReceiver on the main
     * looper.
     */
    private void beginSignIn() {
        if (signInInProgress) return;
        signInInProgress = true;
        int attempt = ++signInAttempt;
        io.execute(() -> account("Abriendo la autorización de ChatGPT…", true));
        ResultReceiver result = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override protected void onReceiveResult(int code, Bundle bundle) {
                if (attempt != signInAttempt) return;
                // 1: authorization URL ready, 2: authorized, otherwise failed.
                if (code == 1) {
                    // Code 1 leaves signInInProgress set, because the service will report again
                    // once authorization ends in the browser.
                    try { openAppAction(new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("url")))); }
                    catch (Exception error) { cancelSignInAttempt("No se pudo abrir el navegador."); }
                    return;
                }
                // Codes other than 1 end the attempt, so a new sign-in may start.
                signInInProgress = false;
                if (code == 2) {
                    boolean permission = bundle.getBoolean("sharing");
                    io.execute(() -> finishSignIn(permission));
                } else {
                    // A failure without a code is shown as "cloud_login_failed".
                    io.execute(() -> account(explainCode(bundle.getString("code", "cloud_login_failed")), false));
                }
            }
        };
        try {
            startForegroundService(new Intent(this, SignInService.class).putExtra("signInResult", result));
        } catch (Exception error) {
            // If the foreground service cannot start, the attempt is cancelled and the reason
            // shown.
            cancelSignInAttempt(explainCode("cloud_login_start_failed"));
        }
    }

    /**
     * Runs on the executor; the account counts as ready only when the plan sharing permission was
     * granted and the model list could be refreshed.
     */
    private void finishSignIn(boolean sharingAuthorized) {
        if (!sharingAuthorized) {
            account(explainCode("cloud_permission_required"), false);
            return;
        }
        try { ChatGptAccount.refreshModels(); account("Cuenta conectada. Uso del plan autorizado.", false); }
        catch (Exception error) { account(explain(error), false); }
    }

    private void cancelSignInAttempt(String message) {
        // Bumping the counter orphans any receiver from the abandoned attempt, and the service is
        // stopped before the page is told.
        ++signInAttempt;
        signInInProgress = false;
        stopService(new Intent(this, SignInService.class));
        io.execute(() -> account(message, false));
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The stored theme is reapplied whenever the window regains focus, so bar colours and
        // visibility match it again.
        if (focused && web != null) applyTheme(Session.preferences.getString("theme", "dark"));
    }

    /**
     * Any value other than "light" or "red-black" gets the dark colours; the same colour fills the
     * WebView and both system bars.
     */
    private void applyTheme(String theme) {
        boolean light = "light".equals(theme);
        boolean high = "red-black".equals(theme);
        int background = light ? 0xfff3f6f3 : high ? 0xff000000 : 0xff0b1513;
        web.setBackgroundColor(background);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        int appearance = light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && high) appearance |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        // setSystemUiVisibility replaces every flag at once, so a theme change also clears flags
        // set by the previous one.
        getWindow().getDecorView().setSystemUiVisibility(appearance);
        // Before Android R the red-black theme hides the status bar with the fullscreen flag; from
        // R on, the insets controller hides or shows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                if (high) controller.hide(WindowInsets.Type.statusBars());
                else controller.show(WindowInsets.Type.statusBars());
            }
        }
    }

    /**
     * Its methods are called by the page on WebView background threads, so UI work is posted with
     * runOnUiThread and slower work goes to the executor.
     */
    final class Bridge {
        /**
         * Returns stored display and table settings with their defaults as a JSON string, or "{}"
         * if it cannot be built.
         */
        @JavascriptInterface public String appearance() {
            try {
                return new JSONObject().put("theme", Session.preferences.getString("theme", "dark"))
                        .put("language", Session.preferences.getString("language", "system"))
                        .put("deviceLanguage", Locale.getDefault().getLanguage())
                        .put("redIntensity", Session.redIntensity())
                        .put("maxRisk", Session.preferences.getInt("maxRisk", 3_000))
                        .put("engine", Session.preferences.getString("engine", "local"))
                        .put("riskLevel", Session.preferences.getInt("riskLevel", 1)).toString();
            }
            catch (Exception ignored) { return "{}"; }
        }

        /**
         * Unknown themes or languages reject the whole call; intensity is clamped to 45..100, so
         * 120 is stored as 100 and 10 as 45. This call does not require an unlocked device.
         */
        @JavascriptInterface public void saveAppearance(String theme, String language, int redIntensity) {
            boolean validTheme = "dark".equals(theme) || "light".equals(theme) || "red-black".equals(theme);
            boolean validLanguage = "system".equals(language) || "es".equals(language)
                    || "ca".equals(language) || "en".equals(language);
            if (!validTheme || !validLanguage) return;
            Session.preferences.edit().putString("theme", theme).putString("language", language)
                    .putInt("redIntensity", Math.max(45, Math.min(100, redIntensity))).apply();
            runOnUiThread(() -> applyTheme(theme));
        }

        @JavascriptInterface public void saveTablePreferences(int maxRisk, String engine) {
            if (!deviceUnlocked) return;
            // Risk outside 0..10000 or an engine other than "local" or "chatgpt" is silently
            // ignored.
            if (maxRisk < 0 || maxRisk > 10_000 || (!"local".equals(engine) && !"chatgpt".equals(engine))) return;
            Session.preferences.edit().putInt("maxRisk", maxRisk).putString("engine", engine).apply();
        }

        @JavascriptInterface public void saveRiskLevel(int riskLevel) {
            if (!deviceUnlocked || riskLevel < 1 || riskLevel > 10) return;
            Session.preferences.edit().putInt("riskLevel", riskLevel).apply();
        }

        /**
         * Refreshes trial and account state in the background, then on the UI thread marks the
         * updater ready and schedules the first unlock prompt.
         */
        @JavascriptInterface public void status() {
            io.execute(() -> {
                trialStatus("", false);
                if (deviceUnlocked) account("", false);
            });
            runOnUiThread(() -> {
                updater.ready();
                promptAfterFirstFrame();
            });
        }

        @JavascriptInterface public void checkForUpdates() {
            runOnUiThread(() -> updater.check(true));
        }

        @JavascriptInterface public void downloadUpdate() {
            runOnUiThread(updater::openDownload);
        }

        @JavascriptInterface public void unlockDevice() {
            runOnUiThread(MainActivity.this::requestDeviceUnlock);
        }

        /**
         * The page is shown as busy while the executor asks the trial service for a sign-in URL,
         * then the URL is opened in a browser and the busy state cleared; a browser that cannot
         * open reports "trialUnavailable".
         */
        @JavascriptInterface public void trialConnect(String provider, int shareInvitation,
                                                      String locale, String invitationCode) {
            if (!deviceUnlocked) return;
            io.execute(() -> {
                trialStatus("", true);
                try {
                    String url = trialAccount.begin(provider, shareInvitation, locale, invitationCode);
                    runOnUiThread(() -> {
                        try {
                            openAppAction(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            io.execute(() -> trialStatus("", false));
                        } catch (RuntimeException error) {
                            io.execute(() -> trialStatus("trialUnavailable", false));
                        }
                    });
                } catch (Exception error) {
                    trialStatus(trialError(error), false);
                }
            });
        }

        /**
         * Success moves the page to the "sent" email stage; any failure is sent as a trialEmail
         * error code.
         */
        @JavascriptInterface public void trialEmailStart(String email, int shareInvitation,
                                                          String locale, boolean trustedDevice,
                                                          String invitationCode) {
            if (!deviceUnlocked) return;
            io.execute(() -> {
                try {
                    trialAccount.beginEmail(email, shareInvitation, locale, trustedDevice, invitationCode);
                    emit("trialEmail", new JSONObject().put("stage", "sent"));
                } catch (Exception error) {
                    emitEmailError(error);
                }
            });
        }

        /**
         * An empty string is returned while locked, so no stored username reaches the page before
         * unlock.
         */
        @JavascriptInterface public String trialUsername() {
            return deviceUnlocked ? TrialAccount.rememberedUsername() : "";
        }

        /**
         * The page first gets a trialPassword event, verified or an error code, and after success
         * a fresh trial status.
         */
        @JavascriptInterface public void trialPassword(String email, String password,
                                                        boolean createAccount,
                                                        int shareInvitation, String locale,
                                                        String invitationCode) {
            if (!deviceUnlocked) return;
            io.execute(() -> {
                try {
                    trialAccount.passwordAccess(email, password, createAccount,
                            shareInvitation, locale, invitationCode);
                    emit("trialPassword", new JSONObject().put("verified", true));
                    trialStatus("", false);
                } catch (Exception error) {
                    try { emit("trialPassword", new JSONObject().put("error", trialError(error))); }
                    catch (Exception ignored) {}
                }
            });
        }

        @JavascriptInterface public void trialEmailVerify(String code) {
            if (!deviceUnlocked) return;
            io.execute(() -> {
                try {
                    trialAccount.completeEmail(code);
                    emit("trialEmail", new JSONObject().put("stage", "verified"));
                    trialStatus("", false);
                } catch (Exception error) {
                    emitEmailError(error);
                }
            });
        }

        /**
         * Email errors reach the page in the same "trialEmail" event as stages, keyed "error".
         */
        private void emitEmailError(Exception error) {
            try { emit("trialEmail", new JSONObject().put("error", trialError(error))); }
            catch (Exception ignored) {}
        }

        @JavascriptInterface public void trialDisconnect() {
            if (!deviceUnlocked) return;
            io.execute(() -> {
                String message = "";
                try { trialAccount.logout(); }
                catch (Exception error) { message = trialError(error); }
                // The lock is restored even when logout fails, so any later account action needs a
                // new credential check.
                deviceUnlocked = false;
                trialStatus(message, false);
            });
        }

        @JavascriptInterface public void openProfilePage(boolean deleteSection, String language) {
            // Languages other than Catalan and Spanish fall back to English, and deleteSection
            // adds the delete-account fragment.
            String supported = "ca".equals(language) || "es".equals(language) ? language : "en";
            Uri privacy = Uri.parse("https://www.appmaker.example/legal/roulette-analytics/privacidad/"
                    + supported + "/" + (deleteSection ? "#delete-account" : ""));
            runOnUiThread(() -> {
                try { openAppAction(new Intent(Intent.ACTION_VIEW, privacy)); }
                catch (ActivityNotFoundException missingBrowser) {
                    // With no browser installed, the address is shown in a toast instead.
                    Toast.makeText(MainActivity.this, privacy.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface public void trialRefresh() {
            if (deviceUnlocked) io.execute(() -> trialStatus("", false));
        }

        /**
         * On any failure the page still gets a "paypalCatalog" event, with an empty object.
         */
        @JavascriptInterface public void paypalCatalog() {
            if (!deviceUnlocked || accessSuspending) return;
            io.execute(() -> {
                try { emit("paypalCatalog", trialAccount.paypalCatalog()); }
                catch (Exception error) { emit("paypalCatalog", new JSONObject()); }
            });
        }

        @JavascriptInterface public void paypalOrder(String planId, String locale) {
            if (!deviceUnlocked || accessSuspending) return;
            io.execute(() -> {
                try {
                    Uri approval = trialAccount.paypalOrder(planId, locale);
                    runOnUiThread(() -> {
                        // Checked again on the UI thread because access may have been suspended or
                        // locked while the order request ran.
                        if (!deviceUnlocked || accessSuspending) {
                            emitPaypalLaunch(false);
                            return;
                        }
                        try {
                            openAppAction(new Intent(Intent.ACTION_VIEW, approval)
                                    .addCategory(Intent.CATEGORY_BROWSABLE));
                            emitPaypalLaunch(true);
                        } catch (Exception browserFailure) { emitPaypalLaunch(false); }
                    });
                } catch (Exception error) { emitPaypalLaunch(false); }
            });
        }

        private void emitPaypalLaunch(boolean opened) {
            try { emit("paypalLaunch", new JSONObject().put("opened", opened)); }
            catch (Exception ignored) {}
        }

        @JavascriptInterface public void trialShareInvitation(String message) {
            if (!deviceUnlocked) return;
            io.execute(() -> {
                try {
                    // The shared text is the page's message, the invitation code and a referral
                    // link carrying that code, one per line; the code is also sent to the page.
                    String code = trialAccount.invitationCode();
                    Uri share = Uri.parse("https://www.appmaker.example/apps/roulette-analytics/")
                            .buildUpon().appendQueryParameter("ref", code).build();
                    emit("invitation", new JSONObject().put("code", code));
                    Intent sender = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, message + "\n" + code + "\n" + share);
                    runOnUiThread(() -> {
                        // The chooser is skipped if the activity is going away by the time the
                        // code arrives.
                        if (!isFinishing() && !isDestroyed())
                            openAppAction(Intent.createChooser(sender, null));
                    });
                } catch (Exception error) {
                    try { emit("invitation", new JSONObject().put("error", trialError(error))); }
                    catch (Exception ignored) {}
                }
            });
        }

        /**
         * Sign-in starts only after me() confirms a trial session; beginSignIn must run on the UI
         * thread, where its guard flags and receiver live.
         */
        @JavascriptInterface public void connect() {
            if (!deviceUnlocked) return;
            io.execute(() -> {
                // Verify the trial session before starting the ChatGPT sign-in.
                try {
                    trialAccount.me();
                    runOnUiThread(MainActivity.this::beginSignIn);
                } catch (Exception error) {
                    trialStatus(trialError(error), false);
                }
            });
        }
        @JavascriptInterface public void cancelSignIn() { runOnUiThread(() -> cancelSignInAttempt("Autorización cancelada.")); }
        @JavascriptInterface public void signOut() { io.execute(() -> {
            try {
                // signOut reports whether the grant was revoked remotely; otherwise only the local
                // session ended.
                boolean revoked = ChatGptAccount.signOut();
                account(revoked ? "Sesión cerrada." : "Sesión local cerrada. Puedes revocar el acceso desde ChatGPT.", false);
            } catch (Exception error) { account(explain(error), false); }
        }); }
        @JavascriptInterface public void model(String slug) { io.execute(() -> {
            try { ChatGptAccount.chooseModel(slug); account("Modelo guardado.", false); }
            catch (Exception error) { account(explain(error), false); }
        }); }
        @JavascriptInterface public void usage() { runOnUiThread(() -> {
            try {
                openAppAction(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chatgpt.com/#settings/Usage")));
            } catch (Exception error) {
                notice("No se pudo abrir la configuración de ChatGPT.");
            }
        }); }
        @JavascriptInterface public void recommend(int id, String payloadJson) { ask(id, payloadJson, false); }
        @JavascriptInterface public void analyzePhoto(int id, String payloadJson) { ask(id, payloadJson, true); }

        /**
         * The page always gets a "calculationCharged" event with the same id: paid true on
         * success, else a trial error code or "creditNetworkError". A returned balance is
         * forwarded at once; a null balance triggers a full trial status refresh instead.
         */
        @JavascriptInterface public void chargeCalculation(int id, String source) {
            io.execute(() -> {
                JSONObject response = new JSONObject();
                try {
                    response.put("id", id);
                    if (!deviceUnlocked) throw new TrialAccount.Failure("trialSignInRequired");
                    JSONObject credits = trialAccount.chargeCalculation(source);
                    if (credits != null) {
                        emit("creditBalance", new JSONObject()
                                .put("credits", credits.getInt("credits"))
                                .put("unlimited", credits.getBoolean("unlimited")));
                    }
                    response.put("paid", true);
                    emit("calculationCharged", response);
                    if (credits == null && deviceUnlocked) trialStatus("", false);
                } catch (Exception error) {
                    try {
                        response.put("trialError", error instanceof TrialAccount.Failure
                                ? trialError(error) : "creditNetworkError");
                        emit("calculationCharged", response);
                    } catch (Exception ignored) {}
                }
            });
        }

        /**
         * Photo queries only need authorization; text queries reserve a credit, run the query,
         * then settle it as used, and the settlement must be "completed". Payloads over 1,650,000
         * characters are rejected before parsing.
         */
        private void ask(int id, String payloadJson, boolean photo) {
            io.execute(() -> {
                JSONObject response = new JSONObject();
                String requestId = null;
                boolean consumed = false;
                try {
                    response.put("id", id);
                    if (!deviceUnlocked) throw new TrialAccount.Failure("trialSignInRequired");
                    if (payloadJson.length() > 1_650_000) throw new IllegalArgumentException("size");
                    JSONObject payload = new JSONObject(payloadJson);
                    if (photo) {
                        trialAccount.authorizePhoto();
                        BoardQuery.analyzePhoto(payload, response);
                    } else {
                        JSONObject reservation = trialAccount.reserve();
                        requestId = reservation.getString("id");
                        // The balance is forwarded only when the reservation carries both fields.
                        if (reservation.has("credits") && reservation.has("unlimited")) {
                            emit("creditBalance", new JSONObject()
                                    .put("credits", reservation.getInt("credits"))
                                    .put("unlimited", reservation.getBoolean("unlimited")));
                        }
                        BoardQuery.run(payload, response);
                        consumed = true;
                        String settlement = trialAccount.settle(requestId, true);
                        if (!"completed".equals(settlement)) throw new TrialAccount.Failure("creditRequestExpired");
                    }
                } catch (Exception error) {
                    // Release a reserved query; report the error unless a finished query was settled.
                    boolean refunded = false;
                    // A reservation that was made is always released with settle(false) on
                    // failure; errors from that release are ignored.
                    if (requestId != null) {
                        try { refunded = "completed".equals(trialAccount.settle(requestId, false)); }
                        catch (Exception ignored) {}
                    }
                    // Example: the query succeeds (consumed), settle(true) returns something other
                    // than "completed" and throws, then the release returns "completed"
                    // (refunded), so no error is added and the page still gets the answer. If
                    // BoardQuery.run itself threw, consumed is false and the error is reported
                    // whether or not the refund worked.
                    if (!consumed || !refunded) {
                        try {
                            if (error instanceof TrialAccount.Failure) {
                                response.put("trialError", trialError(error)).put("error", true);
                            } else {
                                response.put("error", explain(error));
                            }
                        }
                        catch (Exception ignored) {}
                    }
                }
                // Exactly one result event is sent per call, successful or not, followed by a
                // status refresh while unlocked.
                emit(photo ? "photo" : "answer", response);
                if (deviceUnlocked) trialStatus("", false);
            });
        }
    }
}
