/*
 * Keeps signed-in account profiles in a vault, loaded and saved through ChatGptVault, as a
 * "profiles" map keyed by client id plus an "active" client id. Readers return copies, and writers
 * load the whole vault, change it and save it back inside the class lock. access returns a usable
 * access token, refreshing it under REFRESH_LOCK. refreshModels, signOut and clearTokens build on
 * access to keep the model list, the chosen model and the per-model image flags in shared
 * preferences in step with the tokens.
 */
package app.lanvarex;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Active-account, token, model, and vault-facing cloud operations.
final class ChatGptAccount {
	/**
	 * Serializes token refresh, model refresh, model choice and sign-out so concurrent callers do
	 * not both spend one refresh token, nor save an older copy of the profile over a newer one; it
	 * is taken before the class lock that active and save acquire.
	 */
	private static final Object REFRESH_LOCK = new Object();

	/**
	 * Creates a random UUID URN on first call and stores it with commit, so it is on disk before
	 * it is returned.
	 */
	static String host() {
		String value = Session.preferences.getString("chatgpt_host", "");
		if (value.isEmpty()) {
			value = "urn:uuid:" + UUID.randomUUID();
			Session.preferences.edit().putString("chatgpt_host", value).commit();
		}
		return value;
	}

	/**
	 * Returns null when there is no profiles map or no entry for the active id; the toString round
	 * trip gives callers a copy they can edit without touching the vault until they pass it to
	 * save.
	 */
	static synchronized JSONObject active() throws Exception {
		JSONObject vault = ChatGptVault.load();
		JSONObject profiles = vault.optJSONObject("profiles");
		JSONObject profile = profiles == null ? null : profiles.optJSONObject(vault.optString("active"));
		return profile == null ? null : new JSONObject(profile.toString());
	}

	static synchronized JSONObject profile(String clientId) throws Exception {
		JSONObject profiles = ChatGptVault.load().optJSONObject("profiles");
		JSONObject profile = profiles == null ? null : profiles.optJSONObject(clientId);
		return profile == null ? null : new JSONObject(profile.toString());
	}

	/**
	 * Replaces the whole stored profile under its client_id, and getString throws if that is
	 * missing; callers in this class pass false, so refreshing or clearing tokens leaves the
	 * active choice as it was.
	 */
	static synchronized void save(JSONObject account, boolean activate) throws Exception {
		JSONObject vault = ChatGptVault.load();
		JSONObject profiles = vault.optJSONObject("profiles");
		if (profiles == null) {
			profiles = new JSONObject();
			vault.put("profiles", profiles);
		}
		profiles.put(account.getString("client_id"), account);
		if (activate) {
			vault.put("active", account.getString("client_id"));
		}
		ChatGptVault.save(vault);
	}

	static synchronized void select(String clientId) throws Exception {
		JSONObject vault = ChatGptVault.load();
		// Only an id with a stored profile can become active; with no profiles map, getJSONObject
		// throws instead.
		if (vault.getJSONObject("profiles").optJSONObject(clientId) == null) {
			throw new ChatGptProtocol.Failure("cloud_auth_required");
		}
		vault.put("active", clientId);
		ChatGptVault.save(vault);
	}

	/**
	 * Any load or parse error is swallowed, returning the entries gathered so far, possibly none.
	 */
	static JSONArray summaries() {
		JSONArray values = new JSONArray();
		try {
			JSONObject vault = ChatGptVault.load();
			JSONObject profiles = vault.getJSONObject("profiles");
			for (Iterator<String> keys = profiles.keys(); keys.hasNext(); ) {
				String clientId = keys.next();
				JSONObject account = profiles.getJSONObject(clientId);
				values.put(new JSONObject()
						.put("client_id", clientId)
						.put("email", account.optString("email"))
						.put("subject", account.optString("subject"))
						.put("active", clientId.equals(vault.optString("active"))));
			}
		} catch (Exception ignored) {
		}
		return values;
	}

	static boolean authorized(JSONObject account) {
		return account != null
				&& !account.optString("access_token").isEmpty()
				&& ChatGptProtocol.sharing(account.optString("scope"));
	}

	static boolean connected() {
		try {
			return authorized(active());
		} catch (Exception unavailable) {
			return false;
		}
	}

	static String name() {
		try {
			JSONObject account = active();
			return account == null ? "" : account.optString("email", account.optString("subject"));
		} catch (Exception unavailable) {
			return "";
		}
	}

	static String model() {
		try {
			JSONObject account = active();
			return account == null ? "" : account.optString("model_slug");
		} catch (Exception unavailable) {
			return "";
		}
	}

	/**
	 * Falls back from display_name to the slug itself, then to "ChatGPT" when nothing is chosen or
	 * the vault can't be read.
	 */
	static String modelName() {
		try {
			JSONObject account = active();
			if (account == null) {
				return "ChatGPT";
			}
			String selected = account.optString("model_slug");
			JSONArray models = account.optJSONArray("models");
			if (models != null) {
				for (int index = 0; index < models.length(); index += 1) {
					if (selected.equals(models.getJSONObject(index).optString("slug"))) {
						return models.getJSONObject(index).optString("display_name", selected);
					}
				}
			}
			return selected.isEmpty() ? "ChatGPT" : selected;
		} catch (Exception unavailable) {
			return "ChatGPT";
		}
	}

	/**
	 * Image support is stored inverted, as a true flag per client and model, so a model counts as
	 * accepting images until rejectImages marks it; the shared prefix lets forgetImageCapabilities
	 * drop all flags of one client.
	 */
	static String capabilityPrefix(String clientId) {
		return "text_only_model/" + ChatGptProtocol.b64(clientId.getBytes(StandardCharsets.UTF_8)) + "/";
	}

	static String capabilityKey(String clientId, String model) {
		return capabilityPrefix(clientId) + ChatGptProtocol.b64(model.getBytes(StandardCharsets.UTF_8));
	}

	static boolean acceptsImages(JSONObject account, String model) {
		return !Session.preferences.getBoolean(capabilityKey(account.optString("client_id"), model), false);
	}

	static void rejectImages(String clientId, String model) {
		Session.preferences.edit().putBoolean(capabilityKey(clientId, model), true).apply();
	}

	static void forgetImageCapabilities(String clientId) {
		SharedPreferences.Editor editor = Session.preferences.edit();
		String prefix = capabilityPrefix(clientId);
		for (String key : Session.preferences.getAll().keySet()) {
			if (key.startsWith(prefix)) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	static boolean ready() {
		return connected() && !model().isEmpty();
	}

	static JSONObject access() throws Exception {
		synchronized (REFRESH_LOCK) {
			JSONObject account = active();
			if (!authorized(account)) {
				throw new ChatGptProtocol.Failure("cloud_auth_required");
			}
			// Refresh runs when 90 seconds or less remain: expires_at = now + 60 fails the check,
			// and a missing expires_at reads as 0, which always refreshes.
			long now = System.currentTimeMillis() / 1000;
			long expiry = account.optLong("expires_at", 0);
			if (expiry - now > 90) {
				return account;
			}
			if (account.optString("refresh_token").isEmpty()) {
				throw new ChatGptProtocol.Failure("cloud_auth_required");
			}
			try {
				JSONObject tokens = ChatGptHttp.form(ChatGptProtocol.TOKEN, ChatGptProtocol.fields(
						"grant_type", "refresh_token",
						"client_id", account.getString("client_id"),
						"refresh_token", account.getString("refresh_token"),
						"resource", ChatGptProtocol.RESOURCE));
				// The new id token's subject must equal the stored subject, so a refresh that
				// returns a different user is rejected.
				account = mergeTokens(account, tokens);
				if (tokens.has("id_token")) {
					JSONObject claims = ChatGptProtocol.verifyIdentity(
							tokens.getString("id_token"), jwks(), account.getString("client_id"), null, now);
					if (!claims.getString("sub").equals(account.getString("subject"))) {
						throw new ChatGptProtocol.Failure("cloud_identity_invalid");
					}
				}
				// Saved before the scope check so the rotated refresh token is kept even when the
				// new scope is no longer accepted.
				save(account, false);
				if (!authorized(account)) {
					throw new ChatGptProtocol.Failure("cloud_permission_required");
				}
				return account;
			} catch (ChatGptProtocol.Failure failure) {
				// These provider codes mean the refresh token is dead, so the tokens are wiped and
				// saved, and callers see cloud_auth_required; other Failure codes pass through
				// with the stored tokens left as they were.
				if (Arrays.asList("invalid_grant", "invalid_refresh_token", "token_expired",
						"refresh_token_expired", "refresh_token_invalidated", "refresh_token_reused")
						.contains(failure.code)) {
					clearTokens(account);
					save(account, false);
					throw new ChatGptProtocol.Failure("cloud_auth_required");
				}
				throw failure;
			}
		}
	}

	/**
	 * An absent token_type counts as Bearer. expires_in is required and clamped to at least one
	 * second: 3600 at now = 1000 gives expires_at 4600, and 0 gives 1001.
	 */
	static JSONObject mergeTokens(JSONObject stored, JSONObject replacement) throws Exception {
		if (!replacement.optString("token_type", "Bearer").equalsIgnoreCase("Bearer")
				|| replacement.optString("access_token").isEmpty()) {
			throw new ChatGptProtocol.Failure("cloud_identity_invalid");
		}
		JSONObject merged = new JSONObject(stored.toString());
		for (String name : new String[]{"access_token", "refresh_token", "id_token", "scope"}) {
			if (replacement.has(name)) {
				merged.put(name, replacement.getString(name));
			}
		}
		merged.put("expires_at", System.currentTimeMillis() / 1000 + Math.max(1L, replacement.getLong("expires_in")));
		return merged;
	}

	static JSONObject jwks() throws Exception {
		return ChatGptHttp.json("https://auth.openai.com/.well-known/jwks.json", "GET", null, null, null);
	}

	static void refreshModels() throws Exception {
		synchronized (REFRESH_LOCK) {
			JSONObject account = access();
			JSONArray discovered = ChatGptProtocol.models(ChatGptHttp.json(
					"https://api.openai.com/v1/models", "GET", account.getString("access_token"), null, null));
			account.put("models", discovered);
			// Image flags are dropped whenever the list is fetched again, so every model starts
			// out assumed to accept images.
			forgetImageCapabilities(account.getString("client_id"));
			String selected = account.optString("model_slug");
			boolean found = false;
			for (int index = 0; index < discovered.length(); index += 1) {
				found |= selected.equals(discovered.getJSONObject(index).getString("slug"));
			}
			// A selection still offered is kept; otherwise the first discovered model is chosen,
			// or the selection is cleared when none came back.
			if (!found) {
				account.put("model_slug", discovered.length() == 0 ? "" : discovered.getJSONObject(0).getString("slug"));
			}
			// The empty list is saved before cloud_no_models is thrown.
			save(account, false);
			if (discovered.length() == 0) {
				throw new ChatGptProtocol.Failure("cloud_no_models");
			}
		}
	}

	static void chooseModel(String slug) throws Exception {
		synchronized (REFRESH_LOCK) {
			JSONObject account = active();
			JSONArray models = account.getJSONArray("models");
			for (int index = 0; index < models.length(); index += 1) {
				if (slug.equals(models.getJSONObject(index).getString("slug"))) {
					account.put("model_slug", slug);
					save(account, false);
					return;
				}
			}
			throw new ChatGptProtocol.Failure("cloud_no_models");
		}
	}

	/**
	 * Mutates the account in place and keeps client_id, email and subject, so the profile still
	 * shows in summaries; the caller must save it.
	 */
	static void clearTokens(JSONObject account) {
		forgetImageCapabilities(account.optString("client_id"));
		for (String name : new String[]{"access_token", "refresh_token", "id_token", "scope",
				"expires_at", "model_slug", "models", "text_only_models"}) {
			account.remove(name);
		}
	}

	static boolean signOut() throws Exception {
		synchronized (REFRESH_LOCK) {
			JSONObject account = active();
			// Stays true when there is no account or no refresh token; it becomes false only when
			// remote revocation fails, and local tokens are cleared either way.
			boolean revoked = true;
			if (account != null) {
				if (!account.optString("refresh_token").isEmpty()) {
					try {
						JSONObject discovery = ChatGptHttp.json(ChatGptProtocol.DISCOVERY, "GET", null, null, null);
						String endpoint = discovery.getString("revocation_endpoint");
						// The endpoint comes from discovery, so it must stay on the auth host
						// before the refresh token is sent there.
						if (!endpoint.startsWith("https://auth.openai.com/")) {
							throw new Exception("revocation");
						}
						ChatGptHttp.form(endpoint, ChatGptProtocol.fields(
								"token", account.getString("refresh_token"),
								"token_type_hint", "refresh_token",
								"client_id", account.getString("client_id")));
					} catch (Exception ignored) {
						revoked = false;
					}
				}
				clearTokens(account);
				save(account, false);
			}
			return revoked;
		}
	}
}
