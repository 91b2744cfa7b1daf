package com.obvivio.iportal.utils;

/**
 * The portal's single-logout handler, handed to the SAML sign-in client when it is set up.
 */
public class SingleLogoutHandlerImpl {
}
