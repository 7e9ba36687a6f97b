package app.lanvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on: board checks, identity tokens, the answer stream and HTTP failures. */
public class RulesTest {
    static String refusal(JSONObject board, int maxRiskBp) {
        return assertThrows(IllegalArgumentException.class, () -> BoardQuery.validateLevels(
                board.getJSONArray("niveles"), maxRiskBp, 37, board.getInt("totalFichas"))).getMessage();
    }

    static JSONObject option(JSONObject board, int level) throws Exception {
        return board.getJSONArray("niveles").getJSONObject(level - 1).getJSONArray("opciones").getJSONObject(0);
    }

    @Test public void boardLevelsAreChecked() throws Exception {
        JSONObject board = AppTest.board();
        // Level 10 loses on 36 of 37 numbers: 9730 bp allows it, 9729 does not.
        BoardQuery.validateLevels(board.getJSONArray("niveles"), 9_730, 37, 10);
        assertEquals("límite de riesgo", refusal(board, 9_729));

        JSONObject nineLevels = AppTest.board();
        nineLevels.getJSONArray("niveles").remove(9);
        assertEquals("niveles", refusal(nineLevels, 10_000));

        JSONObject swapped = AppTest.board();
        swapped.getJSONArray("niveles").getJSONObject(0).put("nivel", 2);
        assertEquals("opciones", refusal(swapped, 10_000));

        JSONObject descending = AppTest.board();
        option(descending, 2).put("resultadosTeoricosConPerdida", 26);
        assertEquals("orden", refusal(descending, 10_000));

        JSONObject repeatedPosition = AppTest.board();
        option(repeatedPosition, 1).getJSONArray("fichas").getJSONObject(1).put("posicion", "0");
        assertEquals("fichas", refusal(repeatedPosition, 10_000));

        JSONObject wrongTotal = AppTest.board();
        option(wrongTotal, 1).getJSONArray("fichas").getJSONObject(0).put("cantidad", 2);
        assertEquals("reparto", refusal(wrongTotal, 10_000));

        JSONObject repeatedLayout = AppTest.board();
        option(repeatedLayout, 2).put("fichas", new JSONArray(option(repeatedLayout, 1).getJSONArray("fichas").toString()))
                .put("resultadosTeoricosConPerdida", 27);
        assertEquals("reparto", refusal(repeatedLayout, 10_000));
    }

    @Test public void selectionsMustPickAnOfferedOptionOnEveryLevel() throws Exception {
        JSONArray levels = AppTest.board().getJSONArray("niveles");
        JSONObject picks = new JSONObject();
        for (int level = 1; level <= 10; level++) picks.put(String.valueOf(level), "L" + level);
        assertEquals(picks, BoardQuery.validateSelections(levels, new JSONObject().put("selecciones", picks)));
        JSONObject outside = new JSONObject(picks.toString()).put("1", "L2");
        JSONObject missing = new JSONObject(picks.toString());
        missing.remove("10");
        for (JSONObject reply : new JSONObject[] {outside, missing}) {
            assertEquals("cloud_invalid_board", assertThrows(ChatGptProtocol.Failure.class,
                    () -> BoardQuery.validateSelections(levels, new JSONObject().put("selecciones", reply))).code);
        }
    }

    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String token(KeyPair key, JSONObject header, JSONObject claims) throws Exception {
        String signed = b64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + b64(signer.sign());
    }

    static JSONObject keys(KeyPair key) throws Exception {
        RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
        return new JSONObject().put("keys", new JSONArray().put(new JSONObject().put("kty", "RSA").put("kid", "k")
                .put("n", b64(publicKey.getModulus().toByteArray())).put("e", b64(publicKey.getPublicExponent().toByteArray()))));
    }

    static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    @Test public void identityTokensAreVerified() throws Exception {
        KeyPair key = rsa(2_048), weak = rsa(1_024);
        long now = 1_800_000_000L;
        JSONObject header = new JSONObject().put("alg", "RS256").put("kid", "k");
        JSONObject claims = new JSONObject().put("iss", "https://auth.openai.com").put("aud", "client")
                .put("sub", "user").put("exp", now + 600).put("iat", now).put("nonce", "n");
        assertEquals("user", ChatGptProtocol.verifyIdentity(token(key, header, claims), keys(key), "client", "n", now).getString("sub"));
        Map<String, String> refused = Map.of(
                "issuer", token(key, header, new JSONObject(claims.toString()).put("iss", "https://other.example")),
                "audience", token(key, header, new JSONObject(claims.toString()).put("aud", "another")),
                "expired", token(key, header, new JSONObject(claims.toString()).put("exp", now)),
                "nonce", token(key, header, new JSONObject(claims.toString()).put("nonce", "m")),
                "crit", token(key, new JSONObject(header.toString()).put("crit", new JSONArray().put("x")), claims),
                "signature", token(rsa(2_048), header, claims));
        refused.forEach((name, value) -> assertEquals(name, "cloud_identity_invalid", assertThrows(ChatGptProtocol.Failure.class,
                () -> ChatGptProtocol.verifyIdentity(value, keys(key), "client", "n", now)).code));
        assertThrows(ChatGptProtocol.Failure.class,
                () -> ChatGptProtocol.verifyIdentity(token(weak, header, claims), keys(weak), "client", "n", now));
    }

    static String stream(String... events) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String event : events) text.append("event: x\ndata: ").append(event).append("\n\n");
        return ChatGptProtocol.readStream(new StringReader(text.toString()), chunk -> {});
    }

    static String failure(String... events) {
        return assertThrows(ChatGptProtocol.Failure.class, () -> stream(events)).code;
    }

    @Test public void answerStreamIsAssembled() throws Exception {
        String completed = "{\"type\":\"response.completed\",\"response\":{\"status\":\"completed\"}}";
        assertEquals("{\"a\":1}", stream("{\"type\":\"response.output_text.delta\",\"delta\":\"{\\\"a\\\"\"}",
                "{\"type\":\"response.output_text.delta\",\"delta\":\":1}\"}", completed));
        assertEquals("no", stream("{\"type\":\"response.refusal.delta\",\"delta\":\"no\"}", completed));
        assertEquals("cloud_incomplete", failure("[DONE]", completed));
        assertEquals("cloud_empty", failure("{\"type\":\"response.output_text.delta\",\"delta\":\"  \"}", completed));
        assertEquals("rate_limit_exceeded", failure("{\"type\":\"response.failed\",\"response\":{\"error\":{\"code\":\"rate_limit_exceeded\"}}}"));
        assertEquals("server_error", failure("{\"type\":\"error\",\"code\":\"server_error\"}"));
        assertEquals("cloud_incomplete", failure("{\"type\":\"response.output_text.delta\",\"delta\":\"a\"}"));
    }

    @Test public void sharingScopesAndListedModels() throws Exception {
        assertTrue(ChatGptProtocol.sharing(" openid resource.invoke chatgpt.tokens.use.direct "));
        assertFalse(ChatGptProtocol.sharing("openid chatgpt.tokens.use.direct"));
        JSONArray models = ChatGptProtocol.models(new JSONObject().put("models", new JSONArray()
                .put(new JSONObject().put("slug", "a").put("visibility", "list"))
                .put(new JSONObject().put("slug", "a").put("visibility", "list").put("display_name", "A2"))
                .put(new JSONObject().put("slug", "hidden").put("visibility", "hide"))
                .put(new JSONObject().put("slug", "bad slug").put("visibility", "list"))));
        assertEquals(1, models.length());
        assertEquals("a", models.getJSONObject(0).getString("display_name"));
    }

    @Test public void onlyTheTwoHostsOnHttpsAreAllowed() throws Exception {
        assertTrue(ChatGptHttp.allowed("https://api.openai.com/v1/models"));
        assertTrue(ChatGptHttp.allowed("https://auth.openai.com:443/oauth/revoke"));
        assertFalse(ChatGptHttp.allowed("http://api.openai.com/v1/models"));
        assertFalse(ChatGptHttp.allowed("https://api.openai.com:8443/v1/models"));
        assertFalse(ChatGptHttp.allowed("https://user@api.openai.com/v1/models"));
        assertFalse(ChatGptHttp.allowed("https://api.openai.com.example/v1/models"));
    }

    /** A finished HTTP reply with this error body and headers. */
    static HttpURLConnection reply(String body, String retryAfter) throws Exception {
        return new HttpURLConnection(new URL("https://api.openai.com/v1/responses")) {
            @Override public InputStream getErrorStream() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
            @Override public String getHeaderField(String name) { return name.equals("Retry-After") ? retryAfter : null; }
            @Override public void connect() {}
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
        };
    }

    @Test public void httpFailuresGetTheirCodes() throws Exception {
        ChatGptProtocol.Failure provider = ChatGptHttp.failure(reply("{\"error\":{\"code\":\"model_not_found\",\"param\":\"model\"}}", "12"), 404);
        assertEquals("model_not_found", provider.code);
        assertEquals("model", provider.param);
        assertEquals(12, provider.retryAfter);
        assertEquals("cloud_429_unknown", ChatGptHttp.failure(reply("", "Wed, 21 Oct 2026 07:28:00 GMT"), 429).code);
        assertEquals(0, ChatGptHttp.failure(reply("", "Wed, 21 Oct 2026 07:28:00 GMT"), 429).retryAfter);
        assertEquals("rate_limit_exceeded", ChatGptHttp.failure(reply("{\"error\":{\"type\":\"rate_limit_exceeded\"}}", null), 429).code);
        assertEquals("cloud_auth_required", ChatGptHttp.failure(reply("{\"detail\":\"x\"}", null), 401).code);
        assertEquals("cloud_not_eligible", ChatGptHttp.failure(reply("not json", null), 403).code);
        assertEquals("cloud_unavailable", ChatGptHttp.failure(reply("", null), 503).code);
        assertEquals("invalid_grant", ChatGptHttp.failure(reply("{\"error\":\"invalid_grant\"}", null), 400).code);
    }
}
