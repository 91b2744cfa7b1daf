package com.obvivio.activeportal.beans;

import com.obvivio.reportcast.utils.StaticFuncs;

/**
 * The signed-in user's information (session attribute userInfoBean).
 */
public class UserInfoBean {
	private String userName;
	private String volume;
	private String authId;

	/**
	 * @return the default server's address (the setting defaultServerURL), where the SAML sign-in service is
	 */
	public static String getDefaultServerURL() {
		return StaticFuncs.getSetting("defaultServerURL");
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	/** @return the report server's session id for this user */
	public String getAuthId() {
		return authId;
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}
}
