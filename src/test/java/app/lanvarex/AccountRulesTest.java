/*
 * Checks account rules under Robolectric with the PageHost shadow. refreshFailure stores the
 * active account with an expired token and one altered field, then expects access to throw, and
 * the first two tests assert the failure code and whether the account stays connected. The
 * loopback test starts a connect, reads the redirect and state from the opened authorization URL,
 * and probes the loopback server with wrong and right requests.
 */
package app.lanvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import app.lanvarex.stubs.PageHost;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules of the ChatGPT account: token refresh outcomes and the loopback redirect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.class)
public class AccountRulesTest {
    /** Marks the stored tokens as expired, with one field replaced, and refreshes them. */
    static ChatGptProtocol.Failure refreshFailure(String field, String value) throws Exception {
        // An expires_at of 0 makes the stored tokens count as expired, so access must refresh
        // them.
        JSONObject account = ChatGptAccount.active().put("expires_at", 0).put(field, value);
        ChatGptAccount.save(account, false);
        // assertThrows returns the thrown Failure, so callers can read its code.
        return assertThrows(ChatGptProtocol.Failure.class, ChatGptAccount::access);
    }

    @Test public void spentRefreshTokenClearsTheTokens() throws Exception {
        AppTest.connected();
        assertEquals("cloud_auth_required", refreshFailure("refresh_token", "spent").code);
        // A spent refresh token removes the access token, so the account no longer counts as
        // connected.
        assertFalse(ChatGptAccount.active().has("access_token"));
        assertFalse(ChatGptAccount.connected());
    }

    @Test public void refreshForAnotherUserIsRefused() throws Exception {
        AppTest.connected();
        assertEquals("cloud_identity_invalid", refreshFailure("subject", "someone-else").code);
        // A refresh naming another subject is refused but leaves the existing connection in place.
        assertTrue(ChatGptAccount.connected());
    }

    static String visit(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws on an error status, so these probes rely on LoopbackReply always
        // answering 200.
        try { return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8); }
        finally { connection.disconnect(); }
    }

    @Test public void loopbackAcceptsOnlyItsPathAndState() throws Exception {
        Start app = AppTest.signedIn();
        AppTest.call(app, "connect");
        Uri authorize = Uri.parse(app.await("opened").getString("uri"));
        String redirect = authorize.getQueryParameter("redirect_uri"), state = authorize.getQueryParameter("state");
        // The origin is everything before /auth/callback, so /favicon.ico reaches the same socket
        // on a foreign path.
        String origin = redirect.substring(0, redirect.indexOf("/auth/callback"));
        assertTrue(visit(origin + "/favicon.ico").contains("no pertenece a la autorización"));
        assertTrue(visit(redirect + "?code=c&state=wrong").contains("no es válida"));
        // A state given twice is rejected even when both copies match.
        assertTrue(visit(redirect + "?code=c&state=" + state + "&state=" + state).contains("no es válida"));
        assertTrue(visit(redirect + "?error=access_denied&state=" + state).contains("Autorización cancelada"));
        // Account events that are still busy are skipped until the final one arrives; each await
        // fails after 20 s.
        JSONObject account = app.await("account");
        while (account.getBoolean("busy")) account = app.await("account");
        assertEquals("Has cancelado la autorización.", account.getString("message"));
        assertFalse(account.getBoolean("connected"));
    }
}
