package com.obvivio.reportcast.upload;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/** Servlet API fakes: an interface answering from a map of method name to value, and input streams. */
class Fakes
{
	/**
	 * Answers each call with answers.get(method name); setX(v) puts v as the answer of getX;
	 * setAttribute/getAttribute keep attributes.
	 */
	static <T> T fake(Class<T> type, final Map<String, Object> answers)
	{
		final Map<Object, Object> attributes = new HashMap<Object, Object>();
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> {
			if ("setAttribute".equals(m.getName()))
				return attributes.put(a[0], a[1]);
			if ("getAttribute".equals(m.getName()))
				return attributes.get(a[0]);
			if (m.getName().startsWith("set") && a.length == 1)
				return answers.put("get" + m.getName().substring(3), a[0]);
			Object o = answers.get(m.getName());
			return o == null && m.getReturnType() == int.class ? -1 : o;
		}));
	}

	/** A stream that hands out at most chunk bytes a read. */
	static ServletInputStream input(byte[] data, final int chunk)
	{
		final ByteArrayInputStream in = new ByteArrayInputStream(data);
		return new ServletInputStream() {
			public int read() { return in.read(); }
			public int read(byte[] b, int off, int len) { return in.read(b, off, Math.min(len, chunk)); }
		};
	}

	/** A multipart/form-data POST of body (boundary "BB") read in chunks. */
	static HttpServletRequest multipart(byte[] body, int chunk)
	{
		return fake(HttpServletRequest.class, post("multipart/form-data; boundary=BB", body, chunk));
	}

	/** The answers of a POST request. */
	static Map<String, Object> post(String type, byte[] body, int chunk)
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getContentType", type);
		answers.put("getContentLength", body.length);
		answers.put("getInputStream", input(body, chunk));
		answers.put("getMethod", "POST");
		return answers;
	}
}
