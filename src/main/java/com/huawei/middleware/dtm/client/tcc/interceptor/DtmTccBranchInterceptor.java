package com.huawei.middleware.dtm.client.tcc.interceptor;

import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.interceptor.AbstractTxBranchInterceptor;
import com.huawei.middleware.dtm.client.tcc.callback.entity.DtmTccBranchEntity;

/**
 * This class is used to tract DTM Tcc business transaction .
 */
public class DtmTccBranchInterceptor extends AbstractTxBranchInterceptor<DtmTccBranchEntity> {

    /**
     * private Constructor class
     *
     */
    private DtmTccBranchInterceptor() {
        // The sender is read from DTMClientConfig only at that moment, so it must be configured
        // before first use.
        this.sender = DTMClientConfig.getMessageSender();
        // Pattern 0 marks branches handled by this interceptor as TCC.
        this.pattern = 0;
    }

    /**
     * To get Instance of class {@code DtmTccBranchInterceptor}
     *
     * @return Instance of class {@code DtmTccBranchInterceptor}
     */
    public static DtmTccBranchInterceptor getSingleInstance() {
        return DtmTccBranchInterceptor.SingletonHolder.INSTANCE;
    }

    /**
     * The static class is used to initialize {@code DtmTccBranchInterceptor}.
     */
    private static class SingletonHolder {
        /**
         * Built once, on the first getSingleInstance call, when the JVM initializes this holder
         * class; class initialization is thread-safe, so no locking is needed.
         */
        private static final DtmTccBranchInterceptor INSTANCE = new DtmTccBranchInterceptor();
    }
}
