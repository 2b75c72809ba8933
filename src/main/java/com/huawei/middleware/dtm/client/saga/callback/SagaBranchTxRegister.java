/*
 * Turns one DTMSagaBranch annotation into a rollback callback and a branch entity, both stored
 * under the annotation's identifier. The callback proxy goes into the client-wide callback map
 * from DTMClientData, and the entity goes into the saga map from DTMSagaConfig, which the aspect
 * executor was built with. Uniqueness is checked against the callback map, so a clash with any
 * identifier already in that shared map fails.
 */
package com.huawei.middleware.dtm.client.saga.callback;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.callback.AbstractMethodChecking;
import com.huawei.middleware.dtm.client.callback.api.ICallbackAction;
import com.huawei.middleware.dtm.client.callback.impl.CallbackProxy;
import com.huawei.middleware.dtm.client.callback.impl.MethodHandleCallback;
import com.huawei.middleware.dtm.client.callback.impl.MethodReflectCallback;
import com.huawei.middleware.dtm.client.exception.DTMClientInitializeException;
import com.huawei.middleware.dtm.client.saga.DTMSagaConfig;
import com.huawei.middleware.dtm.client.saga.annotations.DTMSagaBranch;
import com.huawei.middleware.dtm.client.saga.callback.entity.DtmSagaBranchEntity;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Map;

import org.slf4j.Logger;

public class SagaBranchTxRegister extends AbstractMethodChecking {

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String IDENTIFY_TYPE_NAME = "Saga identify name";

    private static final String ROLLBACK_METHOD = "Rollback";

    /**
     * Fetched once when the singleton is created; later puts go straight into the map that
     * DTMClientData returns.
     */
    private Map<String, ICallbackAction> callbackProxyMap = DTMClientData.getSingleton().getCallbackProxies();

    private Map<String, DtmSagaBranchEntity> dtmSagaBranchEntities = DTMSagaConfig.getDtmSagaBranchEntities();

    /**
     * 私有化构造函数
     */
    private SagaBranchTxRegister() {
    }

    /**
     * 获取类的单例
     * @return 类的单例
     */
    public static SagaBranchTxRegister getSingleton() {
        return SagaBranchRegisterSingletonFactory.instance;
    }

    /**
     * 注册SagaBranch
     * @param bean 回调bean
     * @param dtmSagaBranch 注解DTMSagaBranch
     * @param <T> 被注解的类
     */
    public <T> void registerDTMSagaBranch(T bean, DTMSagaBranch dtmSagaBranch) {
        String compensationMethod = dtmSagaBranch.compensationMethod();
        String identifier = dtmSagaBranch.identifier();

        // The duplicate check runs before the length check and before anything is stored, so a
        // rejected registration leaves both maps untouched.
        if (callbackProxyMap.containsKey(identifier)) {
            throw new DTMClientInitializeException("Duplicate identifier name : " + identifier + " ,please check.");
        }

        checkIdentifierLength(identifier, IDENTIFY_TYPE_NAME);
        CallbackProxy callbackProxy = new CallbackProxy();

        // 1: saga pattern
        MethodHandle rollbackHandle = getAvailableMethodHandle(bean, compensationMethod, ROLLBACK_METHOD);
        if (rollbackHandle != null) {
            callbackProxy.setRollbackCallback(new MethodHandleCallback(bean, rollbackHandle, compensationMethod,
                    1));
        } else {
            callbackProxy.setRollbackCallback(new MethodReflectCallback(bean, getAvailableMethod(bean,
                    compensationMethod, ROLLBACK_METHOD), compensationMethod, 1));
        }

        // Both maps are keyed by the same identifier, so the rollback callback and the branch
        // settings for one branch share a key.
        this.callbackProxyMap.put(identifier, callbackProxy);
        this.dtmSagaBranchEntities.put(identifier, new DtmSagaBranchEntity(identifier, compensationMethod,
                dtmSagaBranch.callbackAsync(), dtmSagaBranch.cleanContext()));
        LOGGER.info("Register saga callback bean:{} with identifier:{}", bean.getClass(), identifier);
    }

    /**
     * 单例工厂类
     */
    private static class SagaBranchRegisterSingletonFactory {
        /**
         * 单例
         */
        private static SagaBranchTxRegister instance = new SagaBranchTxRegister();
    }
}
