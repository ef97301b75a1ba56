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

    /** Every class the registered suppliers give; a supplier may give one class or a collection of them. */
    public synchronized List<Class<?>> getControllerClasses() {
        List<Class<?>> classes = new ArrayList<>();
        for (List<Supplier> suppliers : controllers.values()) {
            for (Supplier supplier : suppliers) {
                Object supplied = supplier.get();
                if (supplied instanceof Iterable) {
                    ((Iterable<?>) supplied).forEach(c -> classes.add((Class<?>) c));
                } else if (supplied instanceof Object[]) {
                    for (Object c : (Object[]) supplied) {
                        classes.add((Class<?>) c);
                    }
                } else {
                    classes.add((Class<?>) supplied);
                }
            }
        }
        return classes;
    }
}
