/*
 * Runs an OAuth authorization-code sign-in with PKCE on a background thread and receives the
 * browser redirect on a loopback socket bound to a port the system picks. start cancels any
 * earlier attempt; authorize then builds the sign-in URL, hands it to the listener, waits for the
 * matching callback, exchanges the code for tokens and saves them. The shared epoch counter is a
 * generation number. Every cancel or start bumps it, and each stage compares its captured
 * generation so a superseded attempt stops without reporting. Every listener callback is posted to
 * the main looper.
 */
package app.lanvarex;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class ChatGptLogin {
    /**
     * ready gets the URL to open, done gets whether the saved tokens are authorized, and error
     * gets a short failure code.
     */
    interface Listener { void ready(String url); void done(boolean authorized); void error(String code); }
    private static final String PATH = "/auth/callback";
    /**
     * Sent when no stored profile exists; exchange refuses to use it as the final client, so the
     * server must return a real client_id in the callback.
     */
    private static final String NEW_CLIENT = "dynamic_agent_client";
    private static final long SIGN_IN_WINDOW_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * A cached pool lets a new attempt run while an old one is still blocked in accept until its
     * next one-second timeout.
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final AtomicInteger epoch = new AtomicInteger();
    /**
     * Written only under the class lock; it holds the live attempt so cancel can close its socket.
     */
    private static volatile Attempt current;

    // One sign-in attempt: PKCE/state secrets plus a loopback server receiving the redirect.
    private static final class Attempt implements AutoCloseable {
        final String state = ChatGptProtocol.random(), nonce = ChatGptProtocol.random(), verifier = ChatGptProtocol.random();
        final ServerSocket server = new ServerSocket();
        final String redirect;
        Attempt() throws IOException {
            // Binding to loopback port 0 lets the system choose a free port. The one-second accept
            // timeout lets awaitCallback poll the epoch and deadline. On failure the socket is
            // closed here because the caller's try-with-resources never receives the object.
            try { server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0)); server.setSoTimeout(1_000); }
            catch (IOException failure) { close(); throw failure; }
            redirect = "http://127.0.0.1:" + server.getLocalPort() + PATH;
        }
        @Override public void close() {
            try { server.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Bumping the epoch invalidates all in-flight stages, and closing the server makes a blocked
     * accept fail so awaitCallback sees isClosed and exits.
     */
    static synchronized void cancel() { epoch.incrementAndGet(); if (current != null) current.close(); current = null; }

    static synchronized void start(String priorSubject, boolean sharing, Listener listener) {
        cancel();
        // This is read under the same lock right after cancel, so it is exactly this call's
        // generation.
        int generation = epoch.get();
        worker.execute(() -> authorize(generation, priorSubject, sharing, listener));
    }

    private static void authorize(int generation, String priorSubject, boolean sharing, Listener listener) {
        // Skips binding a socket at all if a newer start or cancel happened while this task was
        // queued.
        if (generation != epoch.get()) return;
        try (Attempt attempt = new Attempt()) {
            // The check and the publish happen under one lock so a cancel cannot slip between them
            // and leave an attempt that nobody closes.
            synchronized (ChatGptLogin.class) {
                if (generation != epoch.get()) return;
                current = attempt;
            }
            // For a known account, the stored client id is reused and its ID token and email go
            // out as hints.
            JSONObject profile = priorSubject == null ? null : ChatGptAccount.profile(priorSubject);
            String client = profile == null ? NEW_CLIENT : profile.getString("client_id");
            String url = ChatGptProtocol.authorize(client, ChatGptAccount.host(), attempt.redirect, attempt.state,
                    attempt.nonce, attempt.verifier, profile == null ? null : profile.optString("id_token"),
                    profile == null ? null : profile.optString("email"), sharing);
            main.post(() -> { if (generation == epoch.get() && current == attempt) listener.ready(url); });
            Uri callback = awaitCallback(attempt, generation);
            // A null result means the epoch changed; the lambda already checked that before
            // reporting ready.
            if (callback == null || generation != epoch.get()) return;
            JSONObject tokens = exchange(callback, profile, client, attempt);
            // Saving under the lock means a racing cancel either happens first and the save is
            // skipped, or happens after the save completes.
            synchronized (ChatGptLogin.class) { if (generation != epoch.get()) return; ChatGptAccount.save(tokens, true); }
            finish(generation, () -> listener.done(ChatGptAccount.authorized(tokens)));
        } catch (Exception failure) {
            // Failure codes pass through unchanged; any other exception, such as a JSON or socket
            // error, becomes the generic login failure.
            String code = failure instanceof ChatGptProtocol.Failure ? ((ChatGptProtocol.Failure) failure).code : "cloud_login_failed";
            finish(generation, () -> listener.error(code));
        }
    }

    /**
     * Serves one connection at a time until a request with the right path and a single matching
     * state arrives. For example, /auth/callback?state=S&code=C returns its Uri, while
     * /favicon.ico gets a generic reply that leaves the window open and the loop continues.
     */
    private static Uri awaitCallback(Attempt attempt, int generation) throws Exception {
        long deadline = SystemClock.elapsedRealtime() + SIGN_IN_WINDOW_MS;
        while (generation == epoch.get() && SystemClock.elapsedRealtime() < deadline) {
            try (Socket socket = attempt.server.accept()) {
                socket.setSoTimeout(1_000);
                String target = LoopbackReply.requestTarget(socket.getInputStream());
                Uri uri = Uri.parse(target);
                // The path must match both textually and after parsing, and state must appear
                // exactly once and compare equal in constant time.
                if (target.startsWith(PATH + "?") && PATH.equals(uri.getPath())
                        && uri.getQueryParameters("state").size() == 1
                        && ChatGptProtocol.equal(attempt.state, uri.getQueryParameter("state"))) {
                    // An error parameter alongside a valid state means the sign-in was declined or
                    // failed upstream, so the browser is told and the attempt ends.
                    if (uri.getQueryParameter("error") != null) {
                        reply(socket, Session.text(R.string.return_cancelled), true);
                        throw new ChatGptProtocol.Failure("cloud_login_cancelled");
                    }
                    reply(socket, Session.text(R.string.return_received), true);
                    return uri;
                }
                if (target.startsWith(PATH + "?")) reply(socket, Session.text(R.string.return_invalid), true);
                else reply(socket, Session.text(R.string.return_generic), false);
            } catch (IOException problem) {
                // Accept timeouts just re-check the epoch and deadline.
                if (problem instanceof ChatGptProtocol.Failure || attempt.server.isClosed()) throw problem;
            }
        }
        // Leaving the loop because of an epoch change is a silent cancel; leaving because of the
        // deadline is a reported timeout.
        if (generation != epoch.get()) return null;
        throw new ChatGptProtocol.Failure("cloud_login_timeout");
    }

    private static void reply(Socket socket, String message, boolean closeWindow) {
        // Write errors are ignored because the callback's outcome is already decided.
        try { LoopbackReply.send(socket.getOutputStream(), message, closeWindow); } catch (IOException ignored) {}
    }

    private static JSONObject exchange(Uri callback, JSONObject profile, String expectedClient, Attempt attempt) throws Exception {
        String code = callback.getQueryParameter("code"), returnedClient = callback.getQueryParameter("client_id");
        // Requires exactly one non-empty code and at most one client_id. With a stored profile, a
        // returned client must match the stored one. Without a profile, the server must return a
        // client.
        if (callback.getQueryParameters("code").size() != 1 || code == null || code.isEmpty()
                || callback.getQueryParameters("client_id").size() > 1
                || (profile != null && returnedClient != null && !returnedClient.equals(expectedClient))
                || (profile == null && returnedClient == null)) throw new ChatGptProtocol.Failure("cloud_identity_invalid");
        String client = profile == null ? returnedClient : expectedClient;
        // Refuses the placeholder and anything outside a short word-character pattern before the
        // value is stored or sent.
        if (client == null || client.equals(NEW_CLIENT) || !client.matches("[A-Za-z0-9_-]{1,200}")) throw new ChatGptProtocol.Failure("cloud_identity_invalid");
        // A stored profile is copied by re-parsing its text, so merging tokens later does not
        // touch the caller's object.
        JSONObject account = profile == null ? new JSONObject().put("client_id", client) : new JSONObject(profile.toString());
        // A newly assigned client is saved before the token request is sent.
        if (profile == null) ChatGptAccount.save(account, false);
        // The token request repeats the exact redirect URI and sends the PKCE verifier that
        // matches the challenge in the sign-in URL.
        JSONObject tokens = ChatGptHttp.form(ChatGptProtocol.TOKEN, ChatGptProtocol.fields(
                "grant_type", "authorization_code", "client_id", client, "code", code,
                "code_verifier", attempt.verifier, "redirect_uri", attempt.redirect,
                "resource", ChatGptProtocol.RESOURCE));
        // The nonce ties the ID token to this attempt, and the time is passed in whole seconds.
        JSONObject identity = ChatGptProtocol.verifyIdentity(tokens.getString("id_token"), ChatGptAccount.jwks(),
                client, attempt.nonce, System.currentTimeMillis() / 1_000);
        // Re-authorizing a stored account must yield the same subject; a stored empty subject
        // skips this check.
        if (profile != null && !profile.optString("subject").isEmpty()
                && !profile.getString("subject").equals(identity.getString("sub")))
            throw new ChatGptProtocol.Failure("cloud_identity_invalid");
        return ChatGptAccount.mergeTokens(account, tokens).put("scope", tokens.optString("scope"))
                .put("subject", identity.getString("sub")).put("issuer", identity.getString("iss"))
                .put("email", identity.optString("email", identity.getString("sub")));
    }

    /**
     * The generation check runs on the main thread when the task executes, so a cancel that lands
     * after posting still suppresses the callback and leaves the newer current untouched.
     */
    private static void finish(int generation, Runnable runnable) { main.post(() -> { synchronized (ChatGptLogin.class) { if (generation == epoch.get()) current = null; else return; } runnable.run(); }); }
}
