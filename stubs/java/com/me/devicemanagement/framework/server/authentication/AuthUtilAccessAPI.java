/* Stand-in for the host's sign-in: the current login is the configured one (setting bmp.login.id). */
package com.me.devicemanagement.framework.server.authentication;

public class AuthUtilAccessAPI {

    public Long getLoginID() {
        String loginId = System.getProperty("bmp.login.id", "1");
        return loginId.isEmpty() ? null : Long.valueOf(loginId);
    }

    public Long getUserID() {
        Long loginId = getLoginID();
        return loginId == null ? null : DMUserHandler.getUserIdForLoginId(loginId);
    }

    /** Nothing is cached per request here, so there is nothing to clear. */
    public void flushCredentials() {
    }
}
