/* Stand-in for the framework's user lookups: logins, users and roles are rows in AaaLogin and AaaLoginRole. */
package com.me.devicemanagement.framework.server.authentication;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import host.Db;

import java.util.ArrayList;
import java.util.List;

public class DMUserHandler {

    public static Boolean isUserInRole(Long loginId, String role) {
        return Db.value("SELECT LOGIN_ID FROM AaaLoginRole WHERE LOGIN_ID = ? AND ROLE_NAME = ?", loginId, role) != null;
    }

    public static Long getUserIdForLoginId(Long loginId) {
        return (Long) Db.value("SELECT USER_ID FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
    }

    /** The user of the login; an unknown login is an error. */
    public static Long getUserID(Long loginId) throws SyMException {
        Long userId = getUserIdForLoginId(loginId);
        if (userId == null) {
            throw new SyMException(1002, "No user for login " + loginId, null);
        }
        return userId;
    }

    public static Long getDCUserID(Long loginId) {
        return getUserIdForLoginId(loginId);
    }

    public static Long getLoginId() {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
    }

    /** The user the host's own tasks act as: the user of the configured login. */
    public static Long getDCSystemUserId() {
        return getUserIdForLoginId(getLoginId());
    }

    /** The logins of the customer that hold the role, in login id order. */
    public static List getLoginIDsForAAARoleName(String roleName, Long customerId) {
        List loginIds = new ArrayList();
        for (Object[] row : Db.query("SELECT r.LOGIN_ID FROM AaaLoginRole r JOIN AaaLogin l ON l.LOGIN_ID = r.LOGIN_ID WHERE r.ROLE_NAME = ? AND l.CUSTOMER_ID = ? ORDER BY r.LOGIN_ID", roleName, customerId)) {
            loginIds.add(row[0]);
        }
        return loginIds;
    }

    public static String getDCUser(Long loginId) {
        return (String) Db.value("SELECT NAME FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
    }
}
