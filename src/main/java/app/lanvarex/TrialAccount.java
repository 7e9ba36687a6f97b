/*
 * Client of the trial server at BuildConfig.TRIAL_ORIGIN: sign-in by provider, email code or
 * password, the account state, PayPal plans and orders, invitation codes and the credit checks
 * that gate each query. Requests and replies are JSON over HTTPS with bounded reads. The session
 * token is kept in memory only, so leaving the app and forgetSession end it; a non-2xx reply
 * {"error":"code"} becomes a Failure with that code, and a missing or rejected session becomes
 * trialSignInRequired.
 */
package app.lanvarex;

import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class TrialAccount {
    /**
     * Link the trial server redirects to after a provider sign-in; the manifest routes it to
     * MainActivity.
     */
    private static final String CALLBACK = "lanvarex://trial/callback";

    /**
     * A failure reported by the trial server, carrying its short code for the page.
     */
    static final class Failure extends Exception {
        public final String code;
        Failure(String code) { super(code); this.code = code; }
    }

    private volatile String session;
    /**
     * The state sent with the last provider sign-in, which its callback must return.
     */
    private volatile String state;
    /**
     * The address the last email code was sent to, which completeEmail verifies against.
     */
    private volatile String email;

    static boolean configured() {
        return !BuildConfig.TRIAL_ORIGIN.isEmpty();
    }

    /**
     * Older builds kept the session in preferences; it is dropped so it never outlives the app.
     */
    static void removeLegacySession() {
        Session.preferences.edit().remove("trial_session").apply();
    }

    static boolean isCallback(Uri uri) {
        return uri != null && "lanvarex".equals(uri.getScheme()) && "trial".equals(uri.getHost())
                && "/callback".equals(uri.getPath());
    }

    static String rememberedUsername() {
        return Session.preferences.getString("trial_username", "");
    }

    void forgetSession() {
        session = null;
        state = null;
    }

    JSONObject methods() throws Exception {
        return call("GET", "/api/methods", null, false);
    }

    /**
     * Returns the provider's sign-in page; it comes back through CALLBACK with a code and state.
     */
    String begin(String provider, int shareInvitation, String locale, String invitationCode) throws Exception {
        state = ChatGptProtocol.random();
        return call("POST", "/api/signin", new JSONObject().put("provider", provider)
                .put("shareInvitation", shareInvitation).put("locale", locale)
                .put("invitationCode", invitationCode).put("redirect", CALLBACK).put("state", state), false)
                .getString("url");
    }

    /**
     * True when the server asks for the email link stage (Microsoft accounts).
     */
    boolean complete(Uri callback) throws Exception {
        String expected = state;
        state = null;
        String code = callback.getQueryParameter("code");
        if (code == null || !ChatGptProtocol.equal(expected, callback.getQueryParameter("state"))) {
            throw new Failure("trialSignInRequired");
        }
        JSONObject reply = call("POST", "/api/signin/complete",
                new JSONObject().put("code", code).put("state", expected), false);
        session = reply.getString("session");
        return reply.optBoolean("emailLink");
    }

    void beginEmail(String email, int shareInvitation, String locale, boolean trustedDevice,
                    String invitationCode) throws Exception {
        call("POST", "/api/email/start", new JSONObject().put("email", email)
                .put("shareInvitation", shareInvitation).put("locale", locale)
                .put("trustedDevice", trustedDevice).put("invitationCode", invitationCode), false);
        this.email = email;
    }

    void completeEmail(String code) throws Exception {
        session = call("POST", "/api/email/verify",
                new JSONObject().put("email", email).put("code", code), false).getString("session");
    }

    void passwordAccess(String email, String password, boolean createAccount, int shareInvitation,
                        String locale, String invitationCode) throws Exception {
        session = call("POST", "/api/password", new JSONObject().put("email", email)
                .put("password", password).put("createAccount", createAccount)
                .put("shareInvitation", shareInvitation).put("locale", locale)
                .put("invitationCode", invitationCode), false).getString("session");
        Session.preferences.edit().putString("trial_username", email).apply();
    }

    JSONObject me() throws Exception {
        return call("GET", "/api/me", null, true);
    }

    void logout() throws Exception {
        try { call("POST", "/api/logout", new JSONObject(), true); }
        finally { forgetSession(); }
    }

    JSONObject paypalCatalog() throws Exception {
        return call("GET", "/api/paypal/catalog", null, true);
    }

    /**
     * Only an https approval page is opened.
     */
    Uri paypalOrder(String planId, String locale) throws Exception {
        Uri approval = Uri.parse(call("POST", "/api/paypal/order",
                new JSONObject().put("planId", planId).put("locale", locale), true).getString("approvalUrl"));
        if (!"https".equals(approval.getScheme())) throw new Failure("trialUnavailable");
        return approval;
    }

    String invitationCode() throws Exception {
        return call("GET", "/api/invitation", null, true).getString("code");
    }

    /**
     * The balance after the charge, or null when the reply carries none.
     */
    JSONObject chargeCalculation(String source) throws Exception {
        JSONObject reply = call("POST", "/api/credits/charge", new JSONObject().put("source", source), true);
        return reply.has("credits") && reply.has("unlimited") ? reply : null;
    }

    void authorizePhoto() throws Exception {
        call("POST", "/api/credits/photo", new JSONObject(), true);
    }

    JSONObject reserve() throws Exception {
        return call("POST", "/api/credits/reserve", new JSONObject(), true);
    }

    String settle(String id, boolean used) throws Exception {
        return call("POST", "/api/credits/settle", new JSONObject().put("id", id).put("used", used), true)
                .optString("status");
    }

    private JSONObject call(String method, String path, JSONObject body, boolean signedIn) throws Exception {
        String token = session;
        if (signedIn && token == null) throw new Failure("trialSignInRequired");
        try {
            return request(method, path, token, body);
        } catch (Failure failure) {
            // A rejected session is dropped, so the next call asks for a new sign-in at once.
            if (signedIn && "trialSignInRequired".equals(failure.code)) forgetSession();
            throw failure;
        }
    }

    /**
     * One JSON request to the trial server; also used by UrySoftUpdater, which needs no session.
     */
    static JSONObject request(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.TRIAL_ORIGIN + path).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            if (status == 401) throw new Failure("trialSignInRequired");
            if (status < 200 || status >= 300) {
                String code = "";
                try {
                    code = new JSONObject(new String(ChatGptHttp.read(connection.getErrorStream(), 65536),
                            StandardCharsets.UTF_8)).optString("error");
                } catch (Exception ignored) {}
                throw new Failure(code.isEmpty() ? "trialUnavailable" : code);
            }
            byte[] reply = ChatGptHttp.read(connection.getInputStream(), 1048576);
            return reply.length == 0 ? new JSONObject() : new JSONObject(new String(reply, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
