package com.obvivio.reportcast.dstruct;

/**
 * The version of this program, as the activation service is told it.
 */
public class VersionInfo {
	private static final VersionInfo INSTANCE = new VersionInfo();

	public static VersionInfo instance() {
		return INSTANCE;
	}

	public String getVersion() {
		return "1.0";
	}
}
