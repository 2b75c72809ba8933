package com.huawei.fusionstage.middleware.dtm.common.module;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the implementation of a module interface (IScProxyOperator, ISecurity, IAlarmManager)
 * named in META-INF/services/&lt;interface name&gt;, once: every call returns the same instance.
 */
public final class DynamicModuleLoaderUtil {
    /**
     * Keyed by interface. An entry is never replaced or removed.
     */
    private static final Map<Class<?>, Object> MODULES = new ConcurrentHashMap<>();

    private DynamicModuleLoaderUtil() {
    }

    /**
     * Returns the single implementation of the module interface; the first one listed wins.
     *
     * @param moduleClass module interface
     * @param <T> module type
     * @return the implementation
     * @throws IllegalStateException when no implementation is listed
     */
    public static <T> T getDynamicModuleSingleton(Class<T> moduleClass) {
        Object module = MODULES.get(moduleClass);
        if (module == null) {
            // loaded outside the map, so a module may look up another one while it is built
            Iterator<T> it = ServiceLoader.load(moduleClass, moduleClassLoader(moduleClass)).iterator();
            if (!it.hasNext()) {
                throw new IllegalStateException("No implementation of module " + moduleClass.getName()
                        + " in META-INF/services");
            }
            Object loaded = it.next();
            // Two threads may load at once. putIfAbsent keeps the first stored instance, every
            // caller gets that one, and the other is dropped.
            module = MODULES.putIfAbsent(moduleClass, loaded);
            module = module == null ? loaded : module;
        }
        return moduleClass.cast(module);
    }

    private static ClassLoader moduleClassLoader(Class<?> moduleClass) {
        // The context loader comes first so implementations listed by the application are found.
        // The interface's loader is used when the thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : moduleClass.getClassLoader();
    }
}
