/*
 * Provides the protocol pieces behind cloud sign-in and model calls. These are PKCE and state
 * values, the authorization URL, form encoding, ID-token verification against a JSON Web Key Set,
 * model-list filtering, the streaming request body, and parsing of its server-sent-event stream
 * into final text. The methods are static and keep no state. Errors surface as Failure, an
 * IOException whose short, character-restricted code callers can map to messages, and whose other
 * fields feed a plain diagnostic text.
 */
package app.lanvarex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatGptProtocol {
    static final String ISSUER = "https://auth.openai.com", DISCOVERY = ISSUER + "/.well-known/openid-configuration", AUTHORIZE = ISSUER + "/api/accounts/authorize", TOKEN = ISSUER + "/api/accounts/oauth/token", RESOURCE = "https://api.openai.com/v1";
    static final String SCOPES = "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct";
    /**
     * This is URL-safe base64 without padding, the form PKCE and JWT segments use.
     */
    static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
    /**
     * Turns 32 random bytes into a 43-character string, since 256 bits need 43 unpadded base64
     * characters.
     */
    static String random() { byte[] value = new byte[32]; new SecureRandom().nextBytes(value); return b64(value); }
    /**
     * This is the S256 PKCE challenge: SHA-256 over the ASCII verifier, encoded as base64url, also
     * 43 characters.
     */
    static String challenge(String verifier) throws Exception { return b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))); }
    /**
     * The comparison takes time independent of where bytes first differ; a null on either side is
     * always false.
     */
    static boolean equal(String expected, String actual) { return expected != null && actual != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Keys and values are URL-encoded in UTF-8 in the map's iteration order and joined with &.
     * URLEncoder writes spaces as +, so the scope list becomes openid+profile+email+...
     */
    static String form(Map<String, String> values) throws Exception {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (out.length() > 0) out.append('&');
            out.append(URLEncoder.encode(value.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value.getValue(), "UTF-8"));
        }
        return out.toString();
    }
    /**
     * Takes alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException. A repeated key overwrites the earlier value but keeps its
     * first position.
     */
    static LinkedHashMap<String, String> fields(String... values) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) out.put(values[i], values[i + 1]);
        return out;
    }
    static String authorize(String client, String host, String redirect, String state, String nonce,
                            String verifier, String hint, String email, boolean reconfirm) throws Exception {
        Map<String, String> params = fields("client_id", client, "ext_agent_host_id", host, "response_type", "code",
                "redirect_uri", redirect, "scope", SCOPES, "resource", RESOURCE, "state", state, "nonce", nonce,
                "code_challenge_method", "S256", "code_challenge", challenge(verifier));
        // The placeholder client gets an agent name hint. A known client instead gets ID-token and
        // login hints, each only when non-empty.
        if (client.equals("dynamic_agent_client")) params.put("agent_name_hint", "Roulette Analytics");
        else {
            if (hint != null && !hint.isEmpty()) params.put("id_token_hint", hint);
            if (email != null && !email.isEmpty()) params.put("login_hint", email);
        }
        // prompt=consent asks the issuer to show the consent screen again even for an existing
        // grant.
        if (reconfirm) params.put("prompt", "consent");
        return AUTHORIZE + "?" + form(params);
    }
    /**
     * True only when both sharing scopes are granted. Splitting on whitespace after trim means an
     * empty scope string yields a single empty entry and therefore false.
     */
    static boolean sharing(String scope) { Set<String> scopes = new HashSet<>(Arrays.asList(scope.trim().split("\\s+"))); return scopes.contains("chatgpt.tokens.use.direct") && scopes.contains("resource.invoke"); }
    // Verifies an RS256 ID token against the JWKS and checks issuer, audience, timing and nonce.
    static JSONObject verifyIdentity(String token, JSONObject keys, String client, String nonce, long now) throws Exception {
        // The size cap applies before any decoding. The -1 split limit keeps trailing empty
        // segments, so a.b. counts as three parts and fails later at the signature.
        if (token == null || token.length() > 65_536) throw new Failure("cloud_identity_invalid");
        String[] parts = token.split("\\.", -1); if (parts.length != 3) throw new Failure("cloud_identity_invalid");
        JSONObject header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
        // Only RS256 is accepted, and any crit header is rejected outright rather than
        // interpreted.
        if (!header.optString("alg").equals("RS256") || header.has("crit")) throw new Failure("cloud_identity_invalid");
        String kid = header.getString("kid"); PublicKey key = null; JSONArray all = keys.getJSONArray("keys");
        // The first key whose kid matches and whose kty is RSA is used. An absent use or alg
        // defaults to sig and RS256, while an explicit different value skips the key.
        for (int i = 0; i < all.length(); i++) { JSONObject entry = all.getJSONObject(i); if (kid.equals(entry.optString("kid")) && entry.optString("kty").equals("RSA") && entry.optString("use", "sig").equals("sig") && entry.optString("alg", "RS256").equals("RS256")) {
            BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode(entry.getString("n")));
            // BigInteger with signum 1 reads the bytes as unsigned; moduli under 2048 bits are
            // refused.
            if (modulus.bitLength() < 2_048) throw new Failure("cloud_identity_invalid");
            key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, new BigInteger(1, Base64.getUrlDecoder().decode(entry.getString("e")))));
            break; } }
        if (key == null) throw new Failure("cloud_identity_invalid");
        // The signature covers the header and payload segments exactly as received, joined by a
        // dot.
        Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(key); verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) throw new Failure("cloud_identity_invalid");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        // A string aud must equal the client, or an array aud must contain it. An array with more
        // than one audience also requires azp to equal the client.
        boolean audience = client.equals(claims.opt("aud")); JSONArray values = claims.optJSONArray("aud"); if (values != null) { for (int i = 0; i < values.length(); i++) audience |= client.equals(values.optString(i)); if (values.length() > 1 && !client.equals(claims.optString("azp"))) audience = false; }
        // A missing exp defaults to 0 and fails. nbf and iat may run up to 60 seconds ahead to
        // allow for clock skew, and when missing they default to 0 and pass. The nonce is compared
        // only when one is supplied.
        if (!ISSUER.equals(claims.optString("iss")) || !audience || claims.optLong("exp", 0) <= now || claims.optLong("nbf", 0) > now + 60
                || claims.optLong("iat", 0) > now + 60 || claims.optString("sub").isEmpty() || (nonce != null && !equal(nonce, claims.optString("nonce"))))
            throw new Failure("cloud_identity_invalid");
        return claims;
    }
    static JSONArray models(JSONObject response) throws Exception {
        // Keeps only entries with visibility list and a slug of allowed characters, and a slug
        // seen before is dropped. For example, two list items with slug a yield one entry, whose
        // display name falls back to the slug.
        JSONArray source = response.getJSONArray("models"), result = new JSONArray(); Set<String> seen = new HashSet<>();
        for (int i = 0; i < source.length(); i++) { JSONObject item = source.getJSONObject(i); String slug = item.optString("slug");
            if (item.optString("visibility").equals("list") && slug.matches("[A-Za-z0-9._:/-]{1,160}") && seen.add(slug)) result.put(new JSONObject().put("slug", slug).put("display_name", item.optString("display_name", slug))); }
        return result;
    }
    static JSONObject request(String model, String prompt, String text, String image) throws Exception {
        if (model == null || model.isEmpty()) throw new Failure("cloud_no_models");
        JSONArray content = new JSONArray().put(new JSONObject().put("type", "input_text").put("text", text));
        // An image is sent inline as a JPEG data URL built from the given base64 text.
        if (image != null) content.put(new JSONObject().put("type", "input_image").put("image_url", "data:image/jpeg;base64," + image));
        return new JSONObject().put("model", model).put("instructions", prompt)
                .put("input", new JSONArray().put(new JSONObject().put("role", "user").put("content", content)))
                .put("store", false).put("stream", true);
    }
    interface Text { void accept(String value); }
    /**
     * Parses server-sent events. Data lines are trimmed and joined with newlines until a blank
     * line dispatches the event, and other lines such as event: or comments are ignored. Leftover
     * data at end of input is dispatched too. The first event that returns text ends the read;
     * reaching the end without one means cloud_incomplete.
     */
    static String readStream(Reader input, Text progress) throws Exception {
        BufferedReader reader = new BufferedReader(input); StringBuilder data = new StringBuilder(); StringBuilder text = new StringBuilder(); StringBuilder refusal = new StringBuilder(); String line;
        while ((line = boundedLine(reader)) != null) { if (line.length() > 2_097_152) throw new Failure("cloud_stream_invalid"); if (line.isEmpty()) { if (data.length() > 0) { String done = event(data.toString(), text, refusal, progress); data.setLength(0); if (done != null) return done; } } else if (line.startsWith("data:")) { if (data.length() > 0) data.append('\n'); data.append(line.substring(5).trim()); if (data.length() > 2_097_152) throw new Failure("cloud_stream_invalid"); } }
        if (data.length() > 0) { String done = event(data.toString(), text, refusal, progress); if (done != null) return done; }
        throw new Failure("cloud_incomplete");
    }
    /**
     * Reads one character at a time so no line can exceed the cap, and drops every carriage
     * return. It returns null only at end of input with nothing read, so a final unterminated line
     * is still returned.
     */
    static String boundedLine(Reader input) throws Exception { StringBuilder line = new StringBuilder(); int value; while ((value = input.read()) != -1) { if (value == '\n') return line.toString(); if (value != '\r') line.append((char) value); if (line.length() > 2_097_152) throw new Failure("cloud_stream_invalid"); } return line.length() == 0 ? null : line.toString(); }
    static String event(String payload, StringBuilder text, StringBuilder refusal, Text progress) throws Exception {
        // A [DONE] marker arriving before a completed event means the answer never finished.
        if (payload.equals("[DONE]")) throw new Failure("cloud_incomplete");
        JSONObject event = new JSONObject(payload); String type = event.optString("type");
        // Progress receives the whole text so far, not just the new delta. On completion the
        // assembled output is preferred, then the streamed text, then the refusal; whitespace-only
        // text fails as cloud_empty. Failure events take their code from the nested error, or from
        // the event itself when none exists.
        if (type.equals("response.output_text.delta")) { text.append(event.optString("delta")); if (text.length() > 1_048_576) throw new Failure("cloud_stream_invalid"); progress.accept(text.toString()); }
        else if (type.equals("response.refusal.delta")) { refusal.append(event.optString("delta")); if (refusal.length() > 1_048_576) throw new Failure("cloud_stream_invalid"); }
        else if (type.equals("response.completed")) { JSONObject response = event.optJSONObject("response"); if (response == null || !response.optString("status").equals("completed")) throw new Failure("cloud_incomplete"); String value = output(response); if (value.isEmpty()) value = text.length() > 0 ? text.toString() : refusal.toString(); if (value.length() > 1_048_576) throw new Failure("cloud_stream_invalid"); if (value.trim().isEmpty()) throw new Failure("cloud_empty"); return value; }
        else if (type.equals("response.failed") || type.equals("response.incomplete") || type.equals("error")) { JSONObject response = event.optJSONObject("response"), error = response == null ? event.optJSONObject("error") : response.optJSONObject("error"); throw new Failure(error == null ? field(event, "code", "cloud_incomplete") : field(error, "code", "cloud_failed"), 0, "", error == null ? field(event, "param", "") : field(error, "param", ""), error == null ? field(event, "type", "") : field(error, "type", ""), type, 0); }
        return null;
    }
    /**
     * Non-string values, including numbers and JSON null, give the fallback.
     */
    static String field(JSONObject source, String key, String fallback) { Object value = source == null ? null : source.opt(key); return value instanceof String ? (String) value : fallback; }
    /**
     * Concatenates output_text and refusal parts in order across all output items, skipping
     * entries that are not objects or have no content.
     */
    static String output(JSONObject response) {
        if (response == null) return ""; StringBuilder out = new StringBuilder(); JSONArray outputs = response.optJSONArray("output");
        if (outputs != null) for (int i = 0; i < outputs.length(); i++) { JSONObject item = outputs.optJSONObject(i); JSONArray content = item == null ? null : item.optJSONArray("content"); if (content == null) continue;
            for (int j = 0; j < content.length(); j++) { JSONObject part = content.optJSONObject(j); if (part == null) continue; String type = part.optString("type"); if (type.equals("output_text")) out.append(part.optString("text")); else if (type.equals("refusal")) out.append(part.optString("refusal")); } }
        return out.toString();
    }
    static final class Failure extends IOException {
        final String code; final int status, retryAfter; final String requestId, param, type, shape;
        Failure(String code) { this(code, 0, ""); }
        Failure(String code, int status, String requestId) { this(code, status, requestId, "", "", "", 0); }
        /**
         * Each string field passes through safe, so a rejected code becomes cloud_failed while the
         * exception message stays empty.
         */
        Failure(String code, int status, String requestId, String param, String type, String shape, int retryAfter) { super(safe(code, 120)); this.code = safe(code, 120).isEmpty() ? "cloud_failed" : safe(code, 120); this.status = status; this.requestId = safe(requestId, 160); this.param = safe(param, 120); this.type = safe(type, 120); this.shape = safe(shape, 40); this.retryAfter = Math.max(0, retryAfter); }
        /**
         * Returns empty for null, for text over the limit, or for text with any character outside
         * the set. For example, rate limit contains a space and becomes empty.
         */
        static String safe(String value, int limit) { return value == null || value.length() > limit || !value.matches("[A-Za-z0-9_.:/\\[\\]-]*") ? "" : value; }
        /**
         * Only missing values are filled in. For example, a status of 0 with fallback 429 becomes
         * 429, while a status already set is kept.
         */
        Failure context(int fallbackStatus, String fallbackId) { return new Failure(code, status != 0 ? status : fallbackStatus, requestId.isEmpty() ? fallbackId : requestId, param, type, shape, retryAfter); }
        boolean usage() { return code.equals("subscription_sharing_usage_limit_exceeded"); }
        /**
         * Produces a multi-line report with status and code always present and each optional field
         * only when it is non-empty or non-zero.
         */
        String diagnostic() { return "Roulette Analytics \u00b7 ChatGPT\nstatus=" + status + "\ncode=" + code + (type.isEmpty() ? "" : "\ntype=" + type) + (param.isEmpty() ? "" : "\nparam=" + param) + (shape.isEmpty() ? "" : "\nshape=" + shape) + (requestId.isEmpty() ? "" : "\nrequest_id=" + requestId) + (retryAfter == 0 ? "" : "\nretry_after_seconds=" + retryAfter); }
    }
}
