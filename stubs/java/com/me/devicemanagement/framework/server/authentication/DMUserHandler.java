/* Stand-in for the framework's user lookups: logins, users and roles are rows in AaaLogin and AaaLoginRole. */
package com.me.devicemanagement.framework.server.authentication;

import host.Db;

public class DMUserHandler {

    public static Boolean isUserInRole(Long loginId, String role) {
        return Db.value("SELECT LOGIN_ID FROM AaaLoginRole WHERE LOGIN_ID = ? AND ROLE_NAME = ?", loginId, role) != null;
    }

    public static Long getUserIdForLoginId(Long loginId) {
        return (Long) Db.value("SELECT USER_ID FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
    }

    public static Long getUserID(Long loginId) {
        return getUserIdForLoginId(loginId);
    }

    public static String getDCUser(Long loginId) {
        return (String) Db.value("SELECT NAME FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
    }
}
