/*
 * Turns a TCC branch description into confirm and cancel callbacks bound to a bean, then records
 * them under the branch identifier. An annotation is first copied into a DtmTccBranchEntity. The
 * entity path rejects an identifier already in the callback proxy map and checks the identifier's
 * length. It then resolves each method as a MethodHandle, falling back to reflection, and writes
 * the proxy and the entity into the shared maps from DTMClientData and DTMTccConfig.
 */
package com.huawei.middleware.dtm.client.tcc.callback;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.callback.AbstractMethodChecking;
import com.huawei.middleware.dtm.client.callback.api.ICallbackAction;
import com.huawei.middleware.dtm.client.callback.impl.CallbackProxy;
import com.huawei.middleware.dtm.client.callback.impl.MethodHandleCallback;
import com.huawei.middleware.dtm.client.callback.impl.MethodReflectCallback;
import com.huawei.middleware.dtm.client.exception.DTMClientInitializeException;
import com.huawei.middleware.dtm.client.tcc.DTMTccConfig;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;
import com.huawei.middleware.dtm.client.tcc.callback.entity.DtmTccBranchEntity;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Description: TCC branch registration.
 */
public class TccBranchTxRegister extends AbstractMethodChecking {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    // Tcc identify name
    private static final String IDENTIFY_TYPE_NAME = "Tcc identify name";

    private static final String COMMIT_METHOD = "commit";

    private static final String ROLLBACK_METHOD = "Rollback";

    private Map<String, ICallbackAction> callbackProxyMap;
    private Map<String, DtmTccBranchEntity> dtmTccBranchEntities;

    /**
     * Both maps are fetched once, when the singleton is first created, and every later
     * registration writes into them.
     */
    private TccBranchTxRegister() {
        this.callbackProxyMap = DTMClientData.getSingleton().getCallbackProxies();
        this.dtmTccBranchEntities = DTMTccConfig.getDtmTccBranchEntities();
    }

    /**
     * Gets single instance of TccBranchTxRegister.
     *
     * @return TccBranchTxRegister
     */
    public static TccBranchTxRegister getSingleton() {
        return TccBranchTxRegister.TccBranchRegisterSingletonFactory.INSTANCE;
    }

    /**
     * Register current branch manually.
     *
     * @param bean        The instance of the user class.
     * @param dtmTccBranch a given branch info.
     * @param <T>         bean type
     */
    public <T> void registerDTMTccBranch(T bean, DTMTccBranch dtmTccBranch) {
        // Copies every annotation attribute, mode included, so annotation-driven and manual
        // registration take the same path.
        DtmTccBranchEntity branchEntity = new DtmTccBranchEntity(dtmTccBranch.identifier(),
                dtmTccBranch.confirmMethod(),
                dtmTccBranch.cancelMethod(),
                dtmTccBranch.callbackAsync(),
                dtmTccBranch.cleanContext(),
                dtmTccBranch.mode());

        registerDTMTccBranch(bean, branchEntity);
    }

    /**
     * Register current branch manually.
     *
     * @param bean        The instance of the user class.
     * @param dtmBranchEntity a given branch info.
     * @param <T>         bean type
     */
    public <T> void registerDTMTccBranch(T bean, DtmTccBranchEntity dtmBranchEntity) {
        String commitMethod = dtmBranchEntity.confirmMethod();
        String cancelMethod = dtmBranchEntity.cancelMethod();
        String identifier = dtmBranchEntity.identifier();
        // Duplicates are checked against the callback proxy map, so any identifier already stored
        // there collides. For example, registering "pay" twice throws on the second call and
        // leaves the first registration in place.
        if (this.callbackProxyMap.containsKey(identifier)) {
            throw new DTMClientInitializeException("Duplicate identifier name : " + identifier
                    + " ,please check.");
        }

        checkIdentifierLength(identifier, IDENTIFY_TYPE_NAME);

        CallbackProxy callbackProxy = new CallbackProxy();

        // A usable MethodHandle is preferred. When the lookup returns null, the callback is built
        // from a reflected Method instead; both kinds get the bean, the method name and 0.
        MethodHandle commitHandle = getAvailableMethodHandle(bean, commitMethod, COMMIT_METHOD);
        if (commitHandle != null) {
            callbackProxy.setCommitCallback(
                    new MethodHandleCallback(bean, commitHandle, commitMethod, 0));
        } else {
            callbackProxy.setCommitCallback(
                    new MethodReflectCallback(bean, getAvailableMethod(bean, commitMethod, COMMIT_METHOD),
                            commitMethod, 0));
        }

        // The cancel method is resolved the same way as the confirm method, with ROLLBACK_METHOD
        // passed in place of COMMIT_METHOD.
        MethodHandle cancelHandle = getAvailableMethodHandle(bean, cancelMethod, ROLLBACK_METHOD);
        if (cancelHandle != null) {
            callbackProxy.setRollbackCallback(
                    new MethodHandleCallback(bean, cancelHandle, cancelMethod, 0));
        } else {
            callbackProxy.setRollbackCallback(
                    new MethodReflectCallback(bean, getAvailableMethod(bean, cancelMethod, ROLLBACK_METHOD),
                            cancelMethod, 0));
        }

        // The maps are written only after both callbacks are built, so an exception from the
        // checks or lookups above leaves both maps unchanged for this identifier.
        callbackProxyMap.put(identifier, callbackProxy);
        dtmTccBranchEntities.put(identifier, dtmBranchEntity);
        LOGGER.info("Register tcc callback bean:{} with identifier:{}", bean.getClass(), identifier);
    }

    /**
     * The holder class delays construction, and with it the reads of both shared maps, until
     * getSingleton is first called.
     */
    private static class TccBranchRegisterSingletonFactory {
        private static final TccBranchTxRegister INSTANCE = new TccBranchTxRegister();
    }
}
