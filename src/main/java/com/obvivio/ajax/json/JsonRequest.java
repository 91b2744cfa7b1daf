package com.obvivio.ajax.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

/**
 * One request relayed to its HTTP target. The data is a JSON object
 * <code>{"url": ..., "method": ..., "headers": {...}, "body": ...}</code>; a
 * relative url is taken against the proxy's own URL.
 */
public class JsonRequest {
	private final String id;
	private final String body;
	private final HttpURLConnection connection;
	private final Map<String, Object> responseHeaders = new TreeMap<String, Object>(
			String.CASE_INSENSITIVE_ORDER);
	private int status;

	public JsonRequest(String id, String data, HttpServletRequest request)
			throws IOException {
		JSONObject json = JSONObject.fromObject(data);
		URL url = new URL(new URL(request.getRequestURL().toString()),
				json.getString("url"));
		this.id = id;
		this.body = json.optString("body", null);
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(json.optString("method", "GET"));
		JSONObject headers = json.optJSONObject("headers");
		if (headers != null) {
			for (Iterator names = headers.keys(); names.hasNext();) {
				String name = (String) names.next();
				addHeader(name, headers.getString(name));
			}
		}
	}

	public void setFollowRedirect(boolean followRedirect) {
		connection.setInstanceFollowRedirects(followRedirect);
	}

	public void addHeader(String name, String value) {
		connection.setRequestProperty(name, value);
	}

	/** Sends the request and reads the status and headers of the answer. */
	public void open() throws IOException {
		if (body != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		status = connection.getResponseCode();
		for (Map.Entry<String, List<String>> header : connection
				.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				responseHeaders.put("Set-Cookie",
						new ArrayList<String>(header.getValue()));
			} else if (header.getKey() != null) {
				responseHeaders.put(header.getKey(),
						connection.getHeaderField(header.getKey()));
			}
		}
	}

	/** "Set-Cookie" maps to a Collection of Strings, other headers to a String. */
	public Map getResponseHeaders() {
		return responseHeaders;
	}

	/** Writes <code>ajaxJsonProxyReply("id", {"status": 200, "body": "..."});</code> */
	public void writeResponse(OutputStream out) throws IOException {
		InputStream in = status >= 400 ? connection.getErrorStream()
				: connection.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
			in.close();
		}
		JsonTools.writeReply(out, id, "{\"status\":" + status + ",\"body\":"
				+ JsonTools.quote(answer.toString("UTF-8")) + "}");
	}

	public void close() {
		connection.disconnect();
	}
}
