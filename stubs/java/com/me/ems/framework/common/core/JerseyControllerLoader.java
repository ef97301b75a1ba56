/* Stand-in for the framework's REST registry: suppliers of controller classes under an API key. */
package com.me.ems.framework.common.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class JerseyControllerLoader {
    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();
    private final Map<Object, List<Supplier>> controllers = new LinkedHashMap<>();

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void addControllerClasses(Object apiKey, Supplier[] suppliers) {
        controllers.put(apiKey, List.of(suppliers));
    }

    /** Every class of the lists that the registered suppliers give. */
    public synchronized List<Class<?>> getControllerClasses() {
        List<Class<?>> classes = new ArrayList<>();
        for (List<Supplier> suppliers : controllers.values()) {
            for (Supplier supplier : suppliers) {
                classes.addAll((List<Class<?>>) supplier.get());
            }
        }
        return classes;
    }
}
