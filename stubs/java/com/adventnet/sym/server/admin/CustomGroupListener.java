/* Stand-in for the framework's listener of custom-group membership changes. */
package com.adventnet.sym.server.admin;

public interface CustomGroupListener {
}
