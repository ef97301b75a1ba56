/* Stand-in for the framework's SSL validation modes of a download; callers pass none. */
package com.me.devicemanagement.framework.server.downloadmgr;

public enum SSLValidationType {
}
