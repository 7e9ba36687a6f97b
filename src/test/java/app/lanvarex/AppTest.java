package app.lanvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import app.lanvarex.stubs.PageHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The jobs of the app, driven through its bridge as the page drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.class)
public class AppTest {
    static Object call(Start app, String method, Object... arguments) throws Exception {
        return app.call(method, new JSONArray(Arrays.asList(arguments)));
    }

    /** Opens the app and unlocks it through the credential screen shown after the first frame. */
    static Start unlocked() throws Exception {
        Start app = Start.launch(true);
        call(app, "status");
        assertFalse(app.await("trial").getBoolean("unlocked"));
        app.credential(true);
        app.await("deviceUnlocked");
        return app;
    }

    static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Unlocked, with a new password account of the trial signed in. */
    static Start signedIn() throws Exception {
        Start app = unlocked();
        call(app, "trialPassword", newEmail(), "secreto123", true, 0, "es", "");
        assertTrue(app.await("trialPassword").getBoolean("verified"));
        assertTrue(app.await("trial").getBoolean("authenticated"));
        return app;
    }

    /** Signed in, with a ChatGPT account connected through the browser and the loopback redirect. */
    static Start connected() throws Exception {
        Start app = signedIn();
        call(app, "connect");
        assertTrue(app.await("opened").getString("uri").startsWith("https://auth.openai.com/api/accounts/authorize?"));
        app.browser();
        JSONObject account = app.await("account");
        while (account.getBoolean("busy")) account = app.await("account");
        assertTrue(account.toString(), account.getBoolean("connected"));
        return app;
    }

    /** A valid board of 10 chips: level k puts k chips on "0" and one on each of "1".."10-k". */
    static JSONObject board() throws Exception {
        JSONArray levels = new JSONArray();
        for (int level = 1; level <= 10; level++) {
            JSONArray chips = new JSONArray().put(new JSONObject().put("posicion", "0").put("cantidad", level));
            for (int number = 1; number <= 10 - level; number++) {
                chips.put(new JSONObject().put("posicion", String.valueOf(number)).put("cantidad", 1));
            }
            levels.put(new JSONObject().put("nivel", level).put("opciones", new JSONArray().put(new JSONObject()
                    .put("id", "L" + level).put("fichas", chips).put("resultadosTeoricosConPerdida", 26 + level))));
        }
        return new JSONObject().put("estadisticaPartida", new JSONObject().put("tiradas", 0).put("frecuencias", new JSONObject()))
                .put("historial", new JSONArray()).put("mesa", "europea").put("maxRiskBp", 10_000)
                .put("totalFichas", 10).put("niveles", levels);
    }

    @Test public void appOpensWithThePage() throws Exception {
        Start app = Start.launch(true);
        String page = Shadows.shadowOf((WebView) Shadows.shadowOf(app.activity).getContentView())
                .getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("window.ruletaNative"));
    }

    @Test public void deviceUnlockAfterFirstFrame() throws Exception {
        Start app = unlocked();
        JSONObject trial = app.await("trial");
        assertTrue(trial.getBoolean("unlocked"));
        assertTrue(trial.getBoolean("passwordConfigured"));
    }

    @Test public void deviceUnlockCancelledCanBeRetried() throws Exception {
        Start app = Start.launch(true);
        call(app, "status");
        app.await("opened");
        app.credential(false);
        JSONObject trial = app.await("trial");
        while (trial.getString("message").isEmpty()) trial = app.await("trial");
        assertEquals("deviceUnlockCancelled", trial.getString("message"));
        assertFalse(trial.getBoolean("unlocked"));
        call(app, "unlockDevice");
        assertEquals(android.app.KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, app.await("opened").getString("action"));
    }

    @Test public void deviceWithoutLockIsRefused() throws Exception {
        Start app = Start.launch(false);
        call(app, "status");
        JSONObject trial = app.await("trial");
        while (trial.getString("message").isEmpty()) trial = app.await("trial");
        assertEquals("deviceLockRequired", trial.getString("message"));
    }

    @Test public void appearanceIsSavedClampedAndValidated() throws Exception {
        Start app = Start.launch(true);
        call(app, "saveAppearance", "red-black", "ca", 120);
        call(app, "saveAppearance", "blue", "es", 50);
        JSONObject look = new JSONObject((String) call(app, "appearance"));
        assertEquals("red-black", look.getString("theme"));
        assertEquals("ca", look.getString("language"));
        assertEquals(100, look.getInt("redIntensity"));
    }

    @Test public void tablePreferencesAndRiskLevelNeedUnlockAndRange() throws Exception {
        Start app = Start.launch(true);
        call(app, "saveTablePreferences", 2_500, "chatgpt");
        call(app, "saveRiskLevel", 4);
        JSONObject look = new JSONObject((String) call(app, "appearance"));
        assertEquals(3_000, look.getInt("maxRisk"));
        assertEquals(1, look.getInt("riskLevel"));
        app = unlocked();
        call(app, "saveTablePreferences", 2_500, "chatgpt");
        call(app, "saveTablePreferences", 10_001, "local");
        call(app, "saveTablePreferences", 2_000, "other");
        call(app, "saveRiskLevel", 7);
        call(app, "saveRiskLevel", 11);
        look = new JSONObject((String) call(app, "appearance"));
        assertEquals(2_500, look.getInt("maxRisk"));
        assertEquals("chatgpt", look.getString("engine"));
        assertEquals(7, look.getInt("riskLevel"));
    }

    @Test public void providerSignInReturnsThroughTheAppLink() throws Exception {
        Start app = unlocked();
        call(app, "trialConnect", "google", 0, "es", "");
        assertTrue(app.await("opened").getString("uri").startsWith("https://access.example/signin/google"));
        assertTrue(app.browser().startsWith("lanvarex://trial/callback?"));
        JSONObject trial = app.await("trial");
        while (!trial.optBoolean("authenticated")) trial = app.await("trial");
        assertEquals("google.user@google.example", trial.getString("email"));
        call(app, "trialConnect", "microsoft", 0, "es", "");
        app.await("opened");
        app.browser();
        assertEquals("microsoftLink", app.await("trialEmail").getString("stage"));
    }

    @Test public void emailCodeSignIn() throws Exception {
        Start app = unlocked();
        String email = newEmail();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            call(app, "trialEmailStart", email, 0, "es", false, "");
            assertEquals("sent", app.await("trialEmail").getString("stage"));
        } finally {
            System.setOut(console);
        }
        Matcher code = Pattern.compile("código para " + Pattern.quote(email) + ": (\\d+)").matcher(printed.toString());
        assertTrue(code.find());
        call(app, "trialEmailVerify", "x" + code.group(1));
        assertEquals("trialEmailCodeInvalid", app.await("trialEmail").getString("error"));
        call(app, "trialEmailVerify", code.group(1));
        assertEquals("verified", app.await("trialEmail").getString("stage"));
        assertEquals(email, app.await("trial").getString("email"));
    }

    @Test public void passwordAccountCreateSignInAndWrongPassword() throws Exception {
        Start app = unlocked();
        String email = newEmail();
        call(app, "trialPassword", email, "secreto123", true, 0, "es", "");
        assertTrue(app.await("trialPassword").getBoolean("verified"));
        call(app, "trialPassword", email, "otra-clave", false, 0, "es", "");
        assertEquals("trialPasswordInvalid", app.await("trialPassword").getString("error"));
        call(app, "trialPassword", email, "secreto123", false, 0, "es", "");
        assertTrue(app.await("trialPassword").getBoolean("verified"));
        call(app, "trialRefresh");
        JSONObject trial = app.await("trial");
        assertEquals(email, trial.getString("email"));
        assertEquals(0, trial.getInt("credits"));
        assertEquals(email, call(app, "trialUsername"));
    }

    @Test public void disconnectLocksAgain() throws Exception {
        Start app = signedIn();
        call(app, "trialDisconnect");
        JSONObject trial = app.await("trial");
        assertFalse(trial.getBoolean("unlocked"));
        assertFalse(trial.optBoolean("authenticated"));
        assertEquals("", call(app, "trialUsername"));
    }

    @Test public void leavingTheAppSuspendsAccess() throws Exception {
        Start app = signedIn();
        app.command("stop");
        app.await("accessSuspended");
        app.command("resume");
        assertEquals("", call(app, "trialUsername"));
        call(app, "unlockDevice");
        app.credential(true);
        app.await("deviceUnlocked");
        assertFalse(app.await("trial").optBoolean("authenticated"));
    }

    @Test public void profilePageOpensInTheBrowser() throws Exception {
        Start app = Start.launch(true);
        call(app, "openProfilePage", true, "fr");
        assertEquals("https://www.appmaker.example/legal/roulette-analytics/privacidad/en/#delete-account",
                app.await("opened").getString("uri"));
    }

    @Test public void paypalCatalogAndOrderStayUnpaid() throws Exception {
        Start app = signedIn();
        call(app, "paypalCatalog");
        JSONArray plans = app.await("paypalCatalog").getJSONArray("plans");
        call(app, "paypalOrder", plans.getJSONObject(0).getString("id"), "es");
        assertTrue(app.await("paypalLaunch").getBoolean("opened"));
        assertTrue(app.await("opened").getString("uri").startsWith("https://access.example/paypal/approve?"));
        app.browser();
        call(app, "trialRefresh");
        assertEquals(0, app.await("trial").getInt("credits"));
    }

    @Test public void invitationIsSharedWithItsCode() throws Exception {
        Start app = signedIn();
        call(app, "trialShareInvitation", "Prueba la app");
        String code = app.await("invitation").getString("code");
        JSONObject chooser = app.await("opened");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getString("action"));
        assertTrue(chooser.getString("uri").startsWith("Prueba la app\n" + code + "\nhttps://"));
    }

    @Test public void chatGptConnectListsTheModels() throws Exception {
        Start app = connected();
        call(app, "status");
        JSONObject account = app.await("account");
        assertEquals("gpt-5", account.getJSONArray("models").getJSONObject(0).getString("slug"));
        assertEquals("gpt-5-mini", account.getJSONArray("models").getJSONObject(1).getString("slug"));
    }

    @Test public void modelUsageCancelAndSignOut() throws Exception {
        Start app = connected();
        call(app, "model", "gpt-5-mini");
        assertEquals("gpt-5-mini", app.await("account").getString("model"));
        call(app, "model", "gpt-0");
        assertEquals("La cuenta no tiene modelos disponibles.", app.await("account").getString("message"));
        call(app, "usage");
        assertEquals("https://chatgpt.com/#settings/Usage", app.await("opened").getString("uri"));
        call(app, "connect");
        app.await("opened");
        call(app, "cancelSignIn");
        JSONObject account = app.await("account");
        while (!account.getString("message").equals("Autorización cancelada.")) account = app.await("account");
        assertTrue(account.getBoolean("connected"));
        call(app, "signOut");
        account = app.await("account");
        assertEquals("Sesión cerrada.", account.getString("message"));
        assertFalse(account.getBoolean("connected"));
    }

    @Test public void queriesAreRefusedByTheCreditGate() throws Exception {
        Start app = connected();
        call(app, "recommend", 1, board().toString());
        JSONObject answer = app.await("answer");
        assertEquals("trialCreditsExhausted", answer.getString("trialError"));
        assertFalse(answer.has("selecciones"));
        call(app, "analyzePhoto", 2, new JSONObject().put("photo", "AAAA").toString());
        assertEquals("trialCreditsExhausted", app.await("photo").getString("trialError"));
        call(app, "chargeCalculation", 3, "local");
        JSONObject charged = app.await("calculationCharged");
        assertEquals("trialCreditsExhausted", charged.getString("trialError"));
        assertFalse(charged.has("paid"));
    }

    @Test public void boardQueryAndPhotoBehindTheGate() throws Exception {
        connected();
        JSONObject result = new JSONObject();
        BoardQuery.run(board(), result);
        for (int level = 1; level <= 10; level++) {
            assertEquals("L" + level, result.getJSONObject("selecciones").getString(String.valueOf(level)));
        }
        JSONObject malformed = board();
        malformed.getJSONArray("niveles").remove(9);
        JSONObject refused = new JSONObject();
        assertThrows(IllegalArgumentException.class, () -> BoardQuery.run(malformed, refused));
        assertFalse(refused.has("model"));
        result = new JSONObject();
        BoardQuery.analyzePhoto(new JSONObject().put("photo", "AAAA"), result);
        assertEquals("unknown", result.getJSONObject("evidence").getString("order"));
    }

    @Test public void tokenNearExpiryIsRefreshedBeforeAQuery() throws Exception {
        connected();
        JSONObject account = ChatGptAccount.active();
        String before = account.getString("access_token");
        account.put("expires_at", System.currentTimeMillis() / 1000 + 60);
        ChatGptAccount.save(account, false);
        JSONObject refreshed = ChatGptAccount.access();
        assertNotEquals(before, refreshed.getString("access_token"));
        assertTrue(refreshed.getLong("expires_at") > System.currentTimeMillis() / 1000 + 3_000);
    }

    @Test public void updateCheckAndDownload() throws Exception {
        Start app = Start.launch(true);
        call(app, "checkForUpdates");
        JSONObject update = app.await("update");
        while (!update.getBoolean("manual")) update = app.await("update");
        assertTrue(update.getBoolean("available"));
        assertEquals("1.1.20", update.getString("version"));
        call(app, "downloadUpdate");
        assertEquals("https://access.example/download/lanvarex-1.1.20.apk", app.await("opened").getString("uri"));
        Path same = Files.createTempFile("version", ".json");
        Files.writeString(same, "{\"versionCode\": 10119, \"versionName\": \"1.1.19\", \"url\": \"https://access.example/a.apk\"}");
        System.setProperty("standin.version", same.toString());
        try {
            call(app, "checkForUpdates");
            assertFalse(app.await("update").getBoolean("available"));
        } finally {
            System.clearProperty("standin.version");
        }
    }
}
