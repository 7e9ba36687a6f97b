/*
 * Sends requests only to two fixed HTTPS hosts and turns responses into JSON objects or
 * ChatGptProtocol.Failure values. open checks the URL, sets headers and writes any body at once.
 * json then reads the status and caps the response size. failure reduces an error body to a code
 * plus a few diagnostic fields.
 */
package app.lanvarex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

// Bounded HTTPS transport and token-safe error parsing.
final class ChatGptHttp {
	/**
	 * Requires https, one of the two hosts, no user info, and either the default port or an
	 * explicit 443.
	 */
	static boolean allowed(String url) throws Exception {
		URI uri = new URI(url);
		return "https".equals(uri.getScheme())
				&& ("auth.openai.com".equals(uri.getHost()) || "api.openai.com".equals(uri.getHost()))
				&& uri.getUserInfo() == null
				&& (uri.getPort() == -1 || uri.getPort() == 443);
	}

	static HttpURLConnection open(String url, String method, String token, String contentType, byte[] body) throws Exception {
		if (!allowed(url)) {
			throw new IOException("endpoint");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A 3xx reply is not followed, so json reports it as a failure instead of reaching an
		// unchecked host.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(120000);
		connection.setRequestMethod(method);
		// URLs ending in /responses ask for an event stream; every other call expects JSON.
		connection.setRequestProperty("Accept", url.endsWith("/responses") ? "text/event-stream" : "application/json");
		connection.setRequestProperty("User-Agent", "RouletteAnalytics/1.1.19 Android");
		if (token != null) {
			connection.setRequestProperty("Authorization", "Bearer " + token);
		}
		if (contentType != null) {
			connection.setRequestProperty("Content-Type", contentType);
		}
		if (body != null) {
			connection.setDoOutput(true);
			// The body is written inside open with a fixed length, so it is fully sent before json
			// asks for the status.
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream stream = connection.getOutputStream()) {
				stream.write(body);
			}
		}
		return connection;
	}

	static byte[] read(InputStream stream, int limit) throws Exception {
		if (stream == null) {
			return new byte[0];
		}
		try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			for (int read; (read = input.read(buffer)) != -1; ) {
				// Checked before each write: with limit 65536 and 61440 bytes held, an 8192-byte
				// read gives 69632 and throws.
				if (output.size() + read > limit) {
					throw new IOException("response_size");
				}
				output.write(buffer, 0, read);
			}
			return output.toByteArray();
		}
	}

	static ChatGptProtocol.Failure failure(HttpURLConnection connection, int status) throws Exception {
		String code = "";
		String providerCode = "";
		String parameter = "";
		String errorType = "";
		// Stays non_json when the body is not a JSON object, because the constructor throws after
		// that value was set.
		String parseStatus = "empty";
		try {
			byte[] bytes = read(connection.getErrorStream(), 65536);
			if (bytes.length > 0) {
				parseStatus = "non_json";
				JSONObject body = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
				JSONObject error = body.optJSONObject("error");
				if (error != null) {
					parseStatus = "error_object";
					providerCode = ChatGptProtocol.Failure.safe(ChatGptProtocol.field(error, "code", ""), 120);
					parameter = ChatGptProtocol.field(error, "param", "");
					errorType = ChatGptProtocol.field(error, "type", "");
				} else if (body.opt("error") instanceof String) {
					parseStatus = "error_string";
					providerCode = body.getString("error");
				} else {
					parseStatus = body.has("detail") ? "detail" : "json_other";
				}
			}
		} catch (Exception ignored) {
		}
		// A provider code wins; otherwise the status picks one, so an empty 429 gives
		// cloud_429_unknown and a 503 gives cloud_unavailable.
		if (providerCode.isEmpty()) {
			code = errorType.equals("rate_limit_exceeded") ? errorType
					: status == 401 ? "cloud_auth_required"
					: status == 403 ? "cloud_not_eligible"
					: status == 429 ? "cloud_429_unknown"
					: status >= 500 ? "cloud_unavailable" : "cloud_failed";
		} else {
			code = providerCode;
		}
		int retryAfter = 0;
		try {
			String value = connection.getHeaderField("Retry-After");
			// Only the delta-seconds form, up to eight digits, is used; a date form leaves 0.
			if (value != null && value.matches("[0-9]{1,8}")) {
				retryAfter = Integer.parseInt(value);
			}
		} catch (Exception ignored) {
		}
		return new ChatGptProtocol.Failure(code, status, connection.getHeaderField("x-request-id"),
				parameter, errorType, parseStatus, retryAfter);
	}

	static JSONObject json(String url, String method, String token, String contentType, byte[] body) throws Exception {
		HttpURLConnection connection = open(url, method, token, contentType, body);
		try {
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw failure(connection, status);
			}
			byte[] bytes = read(connection.getInputStream(), 1048576);
			// An empty 2xx body becomes an empty object, and finally disconnects on every path.
			return bytes.length == 0 ? new JSONObject() : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}

	static JSONObject form(String url, Map<String, String> fields) throws Exception {
		return json(url, "POST", null, "application/x-www-form-urlencoded",
				ChatGptProtocol.form(fields).getBytes(StandardCharsets.UTF_8));
	}
}
