/* Stand-in for the framework's custom-group helpers: the listeners of membership changes. */
package com.adventnet.sym.server.admin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomGroupUtil {
    private static final CustomGroupUtil INSTANCE = new CustomGroupUtil();
    private final List<CustomGroupListener> listeners = new CopyOnWriteArrayList<>();

    public static CustomGroupUtil getInstance() {
        return INSTANCE;
    }

    public void addCustomGroupListener(CustomGroupListener listener) {
        listeners.add(listener);
    }
}
