/*
 * Visits one method at a time during a reflection walk and acts only on methods annotated with
 * DTMTccBranch. For each such method it rejects an identifier already in callbackProxies or longer
 * than 100 characters. It then resolves the confirm and cancel methods by name on the bean's class
 * and records a DtmTccBranchEntity and a CallbackProxy under that identifier. Both maps are shared
 * across beans, so duplicate identifiers are caught across the whole context and not just within
 * one class.
 */
package com.huawei.middleware.dtm.client.tcc.callback;

import com.huawei.middleware.dtm.client.callback.CallbackProxy;
import com.huawei.middleware.dtm.client.tcc.callback.entity.DtmTccBranchEntity;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;
import com.huawei.middleware.dtm.client.exception.DTMClientInitializeException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.util.ReflectionUtils;

class TccMethodCheckingCallback implements ReflectionUtils.MethodCallback {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private Object bean;
    private Map<String, CallbackProxy> callbackProxies;
    private Map<String, DtmTccBranchEntity> dtmTccBranchEntities;

    TccMethodCheckingCallback(Object bean, Map<String, CallbackProxy> callbackProxies,
                              Map<String, DtmTccBranchEntity> dtmTccBranchEntities) {
        this.bean = bean;
        this.callbackProxies = callbackProxies;
        this.dtmTccBranchEntities = dtmTccBranchEntities;
    }

    @Override
    public void doWith(Method method) {
        // Most methods end here, since only annotated branch methods are registered.
        if (!method.isAnnotationPresent(DTMTccBranch.class)) {
            return;
        }

        String confirmMethod = null;
        String cancelMethod = null;
        String identifier = "";

        if (method.isAnnotationPresent(DTMTccBranch.class)) {
            confirmMethod = method.getAnnotation(DTMTccBranch.class).confirmMethod();
            cancelMethod = method.getAnnotation(DTMTccBranch.class).cancelMethod();
            identifier = method.getAnnotation(DTMTccBranch.class).identifier();
        }
        // The check uses callbackProxies, which receives an entry for every registered branch. A
        // second method declaring an identifier already seen, in this bean or an earlier one,
        // stops startup.
        if (callbackProxies.containsKey(identifier)) {
            throw new DTMClientInitializeException("Duplicate identifier name : " + identifier + " ,please check.");
        }

        // The limit is inclusive: a 100-character identifier passes and a 101-character one
        // throws.
        if (identifier.length() > 100) {
            throw new DTMClientInitializeException("identifier name : " + identifier
                    + "'s length is larger than " + 100 + " ,please check.");
        }

        Method confirmInvokeMethod = null;
        Method cancelInvokeMethod = null;
        try {
            if (confirmMethod != null) {
                // The lookup passes no parameter types, so only a no-argument method declared
                // directly on the bean's runtime class matches; inherited methods or ones taking
                // parameters raise NoSuchMethodException. setAccessible lets private confirm
                // methods be invoked later.
                confirmInvokeMethod = bean.getClass().getDeclaredMethod(confirmMethod);
                confirmInvokeMethod.setAccessible(true);
            }
        } catch (NoSuchMethodException e) {
            // Any failed lookup becomes a DTMClientInitializeException, so an unresolved callback
            // name aborts initialization instead of failing later at confirm time.
            throw new DTMClientInitializeException("No such commit method [" + confirmMethod + "()] found in " +
                    bean.getClass().getCanonicalName(), e);
        }
        try {
            if (cancelMethod != null) {
                cancelInvokeMethod = bean.getClass().getDeclaredMethod(cancelMethod);
                cancelInvokeMethod.setAccessible(true);
            }
        } catch (NoSuchMethodException e) {
            throw new DTMClientInitializeException("No such rollback method [" + cancelMethod + "()] found in " +
                    bean.getClass().getCanonicalName(), e);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Found tcc callback bean with identifier:{}", identifier);
        }

        // add the method's callback into callback context
        DtmTccBranchEntity dtmTccBranchEntity = new DtmTccBranchEntity(identifier, null, null);
        // Every validation and lookup has already succeeded here, so a thrown exception leaves
        // neither shared map changed for this method.
        dtmTccBranchEntity.setIdentifier(identifier);
        dtmTccBranchEntity.setCallbackAsync(method.getAnnotation(DTMTccBranch.class).callbackAsync());
        dtmTccBranchEntity.setConfirmMethod(method.getAnnotation(DTMTccBranch.class).confirmMethod());
        dtmTccBranchEntity.setCancelMethod(method.getAnnotation(DTMTccBranch.class).cancelMethod());
        // Both maps use the same identifier key, so callers can match a branch's metadata to its
        // proxy.
        dtmTccBranchEntities.put(identifier, dtmTccBranchEntity);

        // add deal methods into callback context
        CallbackProxy callbackProxy = new CallbackProxy(bean, confirmInvokeMethod, cancelInvokeMethod);
        // The proxy holds the bean instance and the resolved Method objects, so confirm and cancel
        // run on this exact bean.
        callbackProxies.put(identifier, callbackProxy);
    }
}
