/*
 * Records each DTMTxBegin-annotated method as a global transaction keyed by its appName, held in
 * one process-wide instance. Registration fills shared maps taken from DTMClientConfig and
 * DTMClientData: appName to method string, appName to DtmTxBeginEntity, and, when timeout checking
 * is on, appName to a TimeoutCheckProxy wrapping the bean's check method. Registering the same
 * method for an appName again does nothing, while a different method claiming a taken appName
 * fails startup.
 */
package com.huawei.middleware.dtm.client.callback;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;
import com.huawei.middleware.dtm.client.callback.api.ICallbackAction;
import com.huawei.middleware.dtm.client.callback.entity.DtmTxBeginEntity;
import com.huawei.middleware.dtm.client.callback.impl.MethodHandleCallback;
import com.huawei.middleware.dtm.client.callback.impl.MethodReflectCallback;
import com.huawei.middleware.dtm.client.callback.impl.TimeoutCheckProxy;
import com.huawei.middleware.dtm.client.exception.DTMClientInitializeException;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;

/**
 * DTMGlobalTxRegister for DTM TxBegin
 *
 */
public class DTMGlobalTxRegister extends AbstractMethodChecking {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String IDENTIFY_TYPE_NAME = "Global app name";

    private final Map<String, DtmTxBeginEntity> dtmTxBeginEntities;

    private final Map<String, String> dtmAppMethodMap;

    /**
     * This map is shared through DTMClientData, so proxies stored here are visible to every reader
     * of the client's callback proxies.
     */
    private final Map<String, ICallbackAction> timeoutCheckProxyMap = DTMClientData.getSingleton().getCallbackProxies();

    private DTMGlobalTxRegister() {
        this.dtmTxBeginEntities = DTMClientConfig.getDtmTxBeginEntities();
        this.dtmAppMethodMap = DTMClientConfig.getDtmAppMethodMap();
    }

    /**
     * get singleton
     *
     * @return GlobalTransactionRegister
     */
    public static DTMGlobalTxRegister getSingleton() {
        // The holder class is initialized on first call, which creates the instance exactly once
        // under the JVM's class initialization locking.
        return GlobalTransactionRegisterSingletonFactory.instance;
    }

    /**
     * register DTMTXBegin
     *
     * @param bean bean
     * @param method method
     * @param <T>   typeOfBean
     */
    public <T> void registerDTMTxBegin(T bean, Method method) {
        DTMTxBegin dtmTxBegin = method.getAnnotation(DTMTxBegin.class);
        // The method's toString form is the identity used below to recognise a repeat registration
        // of the same method.
        registerDTMTxBegin(bean, method.toString(), dtmTxBegin);
    }

    /**
     * register DTMTxBegin
     *
     * @param bean bean
     * @param methodStr methodStr
     * @param dtmTxBegin dtmTxBegin
     * @param <T>    bean
     */
    public <T> void registerDTMTxBegin(T bean, String methodStr, DTMTxBegin dtmTxBegin) {
        String appName = dtmTxBegin.appName();
        // A bean processed twice maps the same appName to the same method string, so it returns
        // before the duplicate check can reject it.
        if (methodStr.equals(dtmAppMethodMap.get(appName))) {
            return;
        }
        if (dtmTxBeginEntities.containsKey(appName)) {
            // Reached only when the appName is taken by a different method string.
            throw new DTMClientInitializeException("Duplicate global app name : " + appName + " ,please check.");
        }
        checkIdentifierLength(appName, IDENTIFY_TYPE_NAME);

        // Check timeout method.
        int timeout = dtmTxBegin.timeout();
        // A timeout of 0 skips the check method entirely, even when enableTimeoutCheck is true.
        if (timeout != 0 && dtmTxBegin.enableTimeoutCheck()) {
            String timeoutCheckMethod = dtmTxBegin.timeoutCheckMethod();
            final MethodHandle timeoutCheck = getAvailableMethodHandle(bean, timeoutCheckMethod, TIMEOUT_CHECK);
            if (timeoutCheck != null) {
                timeoutCheckProxyMap.put(appName,
                        new TimeoutCheckProxy(new MethodHandleCallback(bean, timeoutCheck, timeoutCheckMethod)));
            } else {
                // When the handle lookup fails, the reflective lookup is used, which throws if the
                // method does not exist at all, so a missing check method aborts registration.
                timeoutCheckProxyMap.put(appName,
                        new TimeoutCheckProxy(new MethodReflectCallback(bean,
                                getAvailableMethod(bean, timeoutCheckMethod, TIMEOUT_CHECK), timeoutCheckMethod)));
            }
        }

        // Written only after validation and proxy setup succeed, so an exception above leaves this
        // appName out of both the method map and the entity map.
        dtmAppMethodMap.put(appName, methodStr);
        /*
          DtmTxBegin Bean
         */
        dtmTxBeginEntities.put(appName,
                new DtmTxBeginEntity(dtmTxBegin.appName(), dtmTxBegin.timeout(), dtmTxBegin.enableGlobalSyncType(),
                        dtmTxBegin.callbackAsync(), dtmTxBegin.enableTimeoutCheck(), dtmTxBegin.timeoutCheckMethod()));

        LOGGER.info("Register dtm tx begin callback bean:{} with appName:{} success", bean.getClass(), appName);
    }

    private static class GlobalTransactionRegisterSingletonFactory {
        private static DTMGlobalTxRegister instance = new DTMGlobalTxRegister();
    }
}
