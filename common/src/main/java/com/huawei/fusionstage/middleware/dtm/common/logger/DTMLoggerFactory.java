package com.huawei.fusionstage.middleware.dtm.common.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Locale;

/**
 * Loggers of the client, through slf4j; the application picks the binding.
 */
public final class DTMLoggerFactory {
    private DTMLoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    /**
     * Sets the level of the client's loggers ("debug", "info", ...). slf4j has no level API, so
     * this reaches the binding in use: logback or log4j2; other bindings keep their own level.
     *
     * @param level level name
     */
    public static void setLogLevel(String level) {
        // Prefix of the client's packages. Setting this logger's level covers every logger below
        // it.
        String name = "com.huawei";
        Object logger = LoggerFactory.getLogger(name);
        try {
            // Classes are compared by name, so neither logging library is needed to compile or run
            // this.
            if (logger.getClass().getName().equals("ch.qos.logback.classic.Logger")) {
                // Loaded through the logger's own class loader, so this Level class is the one its
                // setLevel takes.
                Class<?> levelClass = Class.forName("ch.qos.logback.classic.Level", true,
                        logger.getClass().getClassLoader());
                Object logbackLevel = levelClass.getMethod("toLevel", String.class).invoke(null, level);
                logger.getClass().getMethod("setLevel", levelClass).invoke(logger, logbackLevel);
            } else if (logger.getClass().getName().startsWith("org.apache.logging.slf4j")) {
                ClassLoader loader = logger.getClass().getClassLoader();
                Class<?> levelClass = Class.forName("org.apache.logging.log4j.Level", true, loader);
                Object log4jLevel = levelClass.getMethod("toLevel", String.class)
                        .invoke(null, level.toUpperCase(Locale.ROOT));
                Class.forName("org.apache.logging.log4j.core.config.Configurator", true, loader)
                        .getMethod("setLevel", String.class, levelClass).invoke(null, name, log4jLevel);
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // A missing class or method only logs a warning, and the level stays unchanged.
            LoggerFactory.getLogger(DTMLoggerFactory.class).warn("Cannot set log level {}: {}", level, e.toString());
        }
    }
}
