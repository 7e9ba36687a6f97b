package app.lanvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.lanvarex.stubs.PageHost;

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
    /** Opens the app and unlocks it through the credential screen shown after the first frame. */
    static Start unlocked() throws Exception {
        Start app = Start.launch(true);
        app.call("status", new JSONArray());
        assertFalse(app.await("trial").getBoolean("unlocked"));
        app.credential(true);
        app.await("deviceUnlocked");
        return app;
    }

    @Test public void appOpensWithThePage() throws Exception {
        Start app = Start.launch(true);
        String page = Shadows.shadowOf((android.webkit.WebView) Shadows.shadowOf(app.activity).getContentView())
                .getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("window.ruletaNative"));
    }

    @Test public void deviceUnlockAfterFirstFrame() throws Exception {
        Start app = unlocked();
        JSONObject trial = app.await("trial");
        assertTrue(trial.getBoolean("unlocked"));
        assertTrue(trial.getBoolean("passwordConfigured"));
    }
}
