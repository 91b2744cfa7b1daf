package com.obvivio.activeportal.beans;

import com.obvivio.reportcast.utils.StaticFuncs;

/**
 * The signed-in user's information.
 */
public class UserInfoBean {

	/**
	 * @return the default server's address (the setting defaultServerURL), where the SAML sign-in service is
	 */
	public static String getDefaultServerURL() {
		return StaticFuncs.getSetting("defaultServerURL");
	}
}
