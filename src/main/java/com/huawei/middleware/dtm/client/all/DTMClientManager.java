package com.huawei.middleware.dtm.client.all;

import com.huawei.fusionstage.middleware.dtm.common.Constants;
import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.module.DynamicModuleLoaderUtil;
import com.huawei.fusionstage.middleware.dtm.common.module.config.IScProxyOperator;
import com.huawei.middleware.dtm.client.aspect.DtmTxBeginAspectExecutor;
import com.huawei.middleware.dtm.client.aspect.api.IBranchTxExecutor;
import com.huawei.middleware.dtm.client.aspect.api.IGlobalTxExecutor;
import com.huawei.middleware.dtm.client.callback.entity.BaseBranchEntity;
import com.huawei.middleware.dtm.client.callback.entity.DtmTxBeginEntity;
import com.huawei.middleware.dtm.client.client.ClientConfigRefresher;
import com.huawei.middleware.dtm.client.client.DtmClientConfigProxy;
import com.huawei.middleware.dtm.client.client.connect.ConnectionManager;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.GlobalAdvanceException;
import com.huawei.middleware.dtm.client.interceptor.DtmTxBeginInterceptor;
import com.huawei.middleware.dtm.client.interceptor.api.IBranchInterceptor;
import com.huawei.middleware.dtm.client.interceptor.api.IGlobalInterceptor;
import com.huawei.middleware.dtm.client.saga.aspect.DtmSagaBranchAspectExecutor;
import com.huawei.middleware.dtm.client.saga.callback.entity.DtmSagaBranchEntity;
import com.huawei.middleware.dtm.client.saga.interceptor.DtmSagaBranchInterceptor;
import com.huawei.middleware.dtm.client.tcc.aspect.DtmTccBranchAspectExecutor;
import com.huawei.middleware.dtm.client.tcc.callback.entity.DtmTccBranchEntity;
import com.huawei.middleware.dtm.client.tcc.interceptor.DtmTccBranchInterceptor;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;

/**
 * DTM client management utility exposing operation methods in interceptors to users
 *
 */
public enum DTMClientManager {
    /**
     * Enum singleton: the JVM builds INSTANCE once, so every caller shares the same interceptors
     * and executors.
     */
    INSTANCE;

    private IGlobalInterceptor globalInterceptor;

    private IBranchInterceptor<DtmTccBranchEntity> tccBranchInterceptor;

    private IBranchInterceptor<DtmSagaBranchEntity> sagaBranchInterceptor;

    private IGlobalTxExecutor globalTxAspectExecutor;

    private IBranchTxExecutor<DtmTccBranchEntity> tccBranchTxAspectExecutor;

    private IBranchTxExecutor<DtmSagaBranchEntity> sagaBranchTxAspectExecutor;

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Captures each collaborator's single instance once at enum initialization; the getters below
     * always return these same objects.
     */
    DTMClientManager() {
        globalInterceptor = DtmTxBeginInterceptor.getSingleInstance();
        tccBranchInterceptor = DtmTccBranchInterceptor.getSingleInstance();
        sagaBranchInterceptor = DtmSagaBranchInterceptor.getSingleInstance();
        globalTxAspectExecutor = DtmTxBeginAspectExecutor.getSingleInstance();
        tccBranchTxAspectExecutor = DtmTccBranchAspectExecutor.getSingleInstance();
        sagaBranchTxAspectExecutor = DtmSagaBranchAspectExecutor.getSingleInstance();
    }

    /**
     * Init DTM client: loads the client configuration, initializes the sc proxy
     * and starts the connection task.
     *
     * @throws ConfigException exception cases related with configuration
     */
    public void initDtmClient() throws ConfigException {
        // Configuration must be loaded before the sc proxy and connection task start, since both
        // are set up after it and may read client settings.
        PropertiesUtils.initPropertiesFile(Constants.DTM_CLIENT_CONFIG_FILE, ClientConfigRefresher.getSingleInstance());
        IScProxyOperator scProxyOperator =
                DynamicModuleLoaderUtil.getDynamicModuleSingleton(IScProxyOperator.class);
        scProxyOperator.initScProxy(new DtmClientConfigProxy());
        ConnectionManager.getSingleInstance().startConnectionTask();
    }

    /**
     * Run dtm operation before global transaction,
     * return null if fail to execute globalPreIntercept() to server
     *
     * @param appName app name
     * @return registered dtm transaction begin entity, or null
     * @throws DTMClientException exception cases related with DTM client
     */
    public DtmTxBeginEntity runGlobalPreIntercept(String appName) throws DTMClientException {
        if (DTMClientConfiguration.getSingleInstance().isCloseTransactionSwitch()) {
            LOGGER.debug("Transaction switch is close,do not use DTM.");
            return null;
        }
        // 发起方式嵌套，只使用最外层的 global tx id
        final DTMContext dtmContext = DTMContext.getDTMContext();
        // -1 means no global transaction is bound to this thread; any other id means an outer
        // global transaction already began, so only the outermost one registers and the nested
        // call returns null.
        if (dtmContext.getGlobalTxId() != -1L) {
            LOGGER.info("This is a nesting transaction. global tx id:{} ", dtmContext.getGlobalTxId());
            return null;
        }
        DtmTxBeginEntity dtmTxBeginRegistered = globalTxAspectExecutor.getRegisteredDtmTxBegin(appName);
        // A false result leaves the transaction unregistered; returning null makes the matching
        // post-intercept call a no-op.
        final boolean preInterceptRet = globalInterceptor.globalPreIntercept(dtmTxBeginRegistered);
        if (!preInterceptRet) {
            LOGGER.warn("Failed to execute globalPreInterceptMethod(), maybe dtm server is unavailable, appName: {}, global tx id:{}", appName, dtmContext.getGlobalTxId());
            return null;
        }
        return dtmTxBeginRegistered;
    }

    /**
     * Run dtm operation after global transaction
     *
     * @param dtmTxBeginRegistered registered dtm transaction begin entity, or null
     * @param isCommit commit if true, rollback if false
     * @throws GlobalAdvanceException exception in global advance stage
     */
    public void runGlobalPostIntercept(DtmTxBeginEntity dtmTxBeginRegistered, boolean isCommit)
            throws GlobalAdvanceException {
        // Null is what the pre-intercept returns when the switch is closed, the call is nested or
        // registration failed, so the thread context is left for the outer transaction.
        if (dtmTxBeginRegistered == null) {
            LOGGER.warn("dtmTxBeginRegistered is null, do nothing.");
            return;
        }
        try {
            // The second argument is true only when the registered timeout is exactly 0.
            globalInterceptor.globalPostIntercept(isCommit, dtmTxBeginRegistered.timeout() == 0);
        } finally {
            // Clearing in finally resets the thread's global tx id to its unbound state even when
            // the post-intercept throws, so a reused pooled thread does not look nested.
            DTMContext.getDTMContext().clearThreadContext();
        }
    }

    /**
     * Shared by TCC and Saga pre-intercepts; returns null when the switch is closed or no global
     * transaction is bound to the thread, and callers pass that null on to the post-intercept.
     */
    private <T extends BaseBranchEntity> T runBranchPreIntercept(IBranchTxExecutor<T> iBranchTxExecutor, IBranchInterceptor<T> branchInterceptor, String identifier)
            throws DTMClientException {
        final DTMContext dtmContext = DTMContext.getDTMContext();
        if (DTMClientConfiguration.getSingleInstance().isCloseTransactionSwitch() || dtmContext.getGlobalTxId() == -1L) {
            LOGGER.debug("Transaction switch is close or this {} branch is not in a global transaction.", iBranchTxExecutor.branchType());
            return null;
        }
        T dtmBranchRegistered = iBranchTxExecutor.getRegisteredBranchEntity(identifier);
        // Runs before the branch interceptor so the context is prepared for the branch when
        // branchPreIntercept is called.
        iBranchTxExecutor.runBeforePreIntercept(dtmContext, dtmBranchRegistered);
        branchInterceptor.branchPreIntercept(dtmBranchRegistered);
        return dtmBranchRegistered;
    }

    /**
     * Run dtm operation before Tcc branch transaction
     *
     * @param identifier identifier of the branch transaction
     * @return return the tcc branch entity registered before
     * @throws DTMClientException dtm exception in business
     */
    public DtmTccBranchEntity runTccBranchPreIntercept(String identifier) throws DTMClientException {
        return runBranchPreIntercept(tccBranchTxAspectExecutor, tccBranchInterceptor, identifier);
    }

    /**
     * Run dtm operation after Tcc branch transaction
     *
     * @param dtmTccBranchEntity tcc branch entity
     * @param isSuc true if the business is executed successfully
     * @throws DTMClientException dtm exception in business
     */
    public void runTccBranchPostIntercept(DtmTccBranchEntity dtmTccBranchEntity, boolean isSuc) throws DTMClientException {
        // Null comes from a skipped pre-intercept, so there is no branch state to finish or undo.
        if (dtmTccBranchEntity == null) {
            LOGGER.warn("dtmTccBranchEntity is null, do nothing.");
            return;
        }
        try {
            tccBranchInterceptor.branchPostIntercept(isSuc);
        } finally {
            // In finally so the executor's after-step runs for this branch even when the
            // post-intercept throws.
            tccBranchTxAspectExecutor.runAfterPreIntercept(DTMContext.getDTMContext(), dtmTccBranchEntity);
        }
    }

    /**
     * Run dtm operation before Saga branch transaction
     *
     * @param identifier identifier of the branch transaction
     * @return return the saga branch entity registered before
     * @throws DTMClientException dtm exception in business
     */
    public DtmSagaBranchEntity runSagaBranchPreIntercept(String identifier) throws DTMClientException {
        return runBranchPreIntercept(sagaBranchTxAspectExecutor, sagaBranchInterceptor, identifier);
    }

    /**
     * Run dtm operation after Saga branch transaction
     *
     * @param dtmSagaBranchEntity saga branch entity
     * @param isSuc true if the business is executed successfully
     * @throws DTMClientException dtm exception in business
     */
    public void runSagaBranchPostIntercept(DtmSagaBranchEntity dtmSagaBranchEntity, boolean isSuc) throws DTMClientException {
        // Null comes from a skipped pre-intercept, so there is no branch state to finish or undo.
        if (dtmSagaBranchEntity == null) {
            LOGGER.warn("dtmSagaBranchEntity is null, do nothing.");
            return;
        }
        try {
            sagaBranchInterceptor.branchPostIntercept(isSuc);
        } finally {
            // In finally so the executor's after-step runs for this branch even when the
            // post-intercept throws.
            sagaBranchTxAspectExecutor.runAfterPreIntercept(DTMContext.getDTMContext(), dtmSagaBranchEntity);
        }
    }

    public IGlobalInterceptor getGlobalInterceptor() {
        return globalInterceptor;
    }

    public IBranchInterceptor<DtmTccBranchEntity> getTccBranchInterceptor() {
        return tccBranchInterceptor;
    }

    public IBranchInterceptor<DtmSagaBranchEntity> getSagaBranchInterceptor() {
        return sagaBranchInterceptor;
    }

    public IGlobalTxExecutor getGlobalTxAspectExecutor() {
        return globalTxAspectExecutor;
    }

    public IBranchTxExecutor<DtmTccBranchEntity> getTccBranchTxAspectExecutor() {
        return tccBranchTxAspectExecutor;
    }

    public IBranchTxExecutor<DtmSagaBranchEntity> getSagaBranchTxAspectExecutor() {
        return sagaBranchTxAspectExecutor;
    }

}
