package com.obvivio.ajax.json;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the proxy's JavaScript replies:
 * <code>ajaxJsonProxyReply("id", {...});</code>
 */
public class JsonTools {
	public static void writeJsonError(OutputStream out, String id,
			String message) throws IOException {
		writeReply(out, id, "{\"error\":" + quote(message) + "}");
	}

	public static void writeJsonError(OutputStream out, String id,
			Throwable exception) throws IOException {
		writeJsonError(out, id, exception.toString());
	}

	static void writeReply(OutputStream out, String id, String reply)
			throws IOException {
		out.write(("ajaxJsonProxyReply(" + quote(id) + ", " + reply + ");")
				.getBytes("UTF-8"));
	}

	/** A JavaScript string literal, or null. */
	static String quote(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\' || c == '/') {
				quoted.append('\\').append(c);
			} else if (c < ' ' || c == '\u2028' || c == '\u2029') {
				quoted.append(String.format("\\u%04x", (int) c));
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}
}
