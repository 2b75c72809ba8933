/*
 * Validates identifiers and resolves no-argument callback methods on beans at registration time,
 * throwing DTMClientInitializeException for a blank name, an identifier over 1024 characters, or a
 * reflective method that cannot be found. Two lookups are offered: a MethodHandle bound to the
 * bean, which returns null on failure so callers can fall back, and a plain reflective Method made
 * accessible, which throws instead. The TIMEOUT_CHECK type name selects a boolean-returning
 * signature, and every other type name expects a void one.
 */
package com.huawei.middleware.dtm.client.callback;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.middleware.dtm.client.exception.DTMClientInitializeException;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * AbstractMethodChecking
 *
 */
public abstract class AbstractMethodChecking {
    /**
     * TIMEOUT_CHECK
     */
    static final String TIMEOUT_CHECK = "Timeout check";

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final MethodType VOID_METHOD_TYPE = MethodType.methodType(void.class);

    private static final MethodType BOOLEAN_METHOD_TYPE = MethodType.methodType(boolean.class);

    /**
     * checkIdentifierLength
     *
     * @param checkString checkString
     * @param identifyTypeName identifyTypeName
     */
    protected void checkIdentifierLength(String checkString, String identifyTypeName) {
        // The blank check runs first, so the length check below never sees a null string.
        if (StringUtils.isBlank(checkString)) {
            throw new DTMClientInitializeException(identifyTypeName + " can not be null or empty.");
        }
        // The limit is inclusive: a 1024-character identifier passes and a 1025-character one
        // fails.
        if (checkString.length() > 1024) {
            throw new DTMClientInitializeException(identifyTypeName + " " + checkString + "'s length is larger than "
                    + 1024 + " ,please check.");
        }
    }

    /**
     * getAvailableMethod
     *
     * @param bean bean
     * @param methodName methodName
     * @param typeName typeName
     * @return Method
     */
    protected Method getAvailableMethod(Object bean, String methodName, String typeName) {
        if (!StringUtils.isBlank(methodName)) {
            try {
                // Must use getDeclaredMethod, not only for the public modifying method.
                Method method = bean.getClass().getDeclaredMethod(methodName);
                // getDeclaredMethod searches only the bean's own runtime class, so an inherited
                // callback is reported as missing; setAccessible lets non-public callbacks be
                // invoked.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                throw new DTMClientInitializeException("No such " + typeName + " method [" + methodName + "()] found in "
                        + bean.getClass().getCanonicalName());
            }
        } else {
            throw new DTMClientInitializeException(typeName + " method name can not be empty or null.");
        }
    }

    /**
     * getAvailableMethodHandle
     *
     * @param bean bean
     * @param methodName methodName
     * @param typeName typeName
     * @return MethodHandle
     */
    protected MethodHandle getAvailableMethodHandle(Object bean, String methodName, String typeName) {
        MethodHandle methodHandle = null;
        if (!StringUtils.isBlank(methodName)) {
            try {
                // Only a typeName exactly equal to TIMEOUT_CHECK switches to a boolean signature;
                // any other value looks for a void method with no arguments.
                MethodType methodType = VOID_METHOD_TYPE;
                if (typeName.equals(TIMEOUT_CHECK)) {
                    methodType = BOOLEAN_METHOD_TYPE;
                }
                // The lookup carries this class's access rights, and bindTo fixes the bean as
                // receiver so the handle is later invoked with no arguments.
                methodHandle = MethodHandles.lookup().findVirtual(bean.getClass(), methodName, methodType).bindTo(bean);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                // The failure is only logged and null is returned, leaving the caller to fall back
                // to reflection.
                LOGGER.warn("Failed to get available methodHandle for:{} in:{}.", methodName, bean.getClass());
            }
        } else {
            throw new DTMClientInitializeException(typeName + " method name can not be empty or null.");
        }
        return methodHandle;
    }
}
