package com.huawei.fusionstage.middleware.dtm.common.exception;

/**
 * The client configuration cannot be loaded or is invalid. It is a PropertiesInvalidException,
 * so methods declaring only that one may let it through (DtmClientConfigProxy.startRegisterConnectorRunner).
 */
public class ConfigException extends PropertiesInvalidException {
    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        // PropertiesInvalidException has no cause constructor, so the cause is attached through
        // initCause.
        super(message);
        initCause(cause);
    }
}
