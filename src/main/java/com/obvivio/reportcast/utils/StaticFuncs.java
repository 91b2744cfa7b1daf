package com.obvivio.reportcast.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Shared helpers: the settings (web.xml context parameters; registered as a listener to read them), the licence mode,
 * the activation service's call and logging.
 */
public class StaticFuncs implements ServletContextListener {
	private static final Logger logger = Logger.getLogger(StaticFuncs.class.getName());
	private static ServletContext context;

	public void contextInitialized(ServletContextEvent event) {
		context = event.getServletContext();
	}

	public void contextDestroyed(ServletContextEvent event) {
		context = null;
	}

	/**
	 * @return the web.xml context parameter, or null
	 */
	public static String getSetting(String name) {
		return context == null ? null : context.getInitParameter(name);
	}

	/**
	 * @return true: this install holds no licence key, so it runs as an evaluation
	 */
	public static boolean isEvaluationMode() {
		return true;
	}

	/**
	 * Asks the activation service (setting activationServiceURL) about an activation code.
	 * @param encCode the URL-encoded code
	 * @param action "initial" (check the code) or "activate"
	 * @param encOldCode the URL-encoded code being replaced when reactivating, or null
	 * @return "ok", or the service's error code
	 */
	public static String getActivationReponse(String encCode, String version, String action, boolean reactivate,
			String encOldCode) throws IOException {
		return httpGet(getSetting("activationServiceURL") + "?code=" + encCode + "&version="
				+ URLEncoder.encode(version, "UTF-8") + "&action=" + action + "&reactivate=" + reactivate
				+ (encOldCode != null ? "&oldCode=" + encOldCode : ""));
	}

	/**
	 * @return the trimmed body of a successful GET
	 */
	public static String httpGet(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode() + " from " + url);
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8").trim();
		} finally {
			con.disconnect();
		}
	}

	public static void error(String source, String message) {
		logger.logp(Level.SEVERE, source, null, message);
	}

	public static void error(String source, String message, Throwable t) {
		logger.logp(Level.SEVERE, source, null, message, t);
	}

	public static void info(String message) {
		logger.info(message);
	}
}
