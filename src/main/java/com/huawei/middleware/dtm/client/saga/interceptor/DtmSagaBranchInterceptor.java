/*
 * Singleton saga branch interceptor that the aspect executor is constructed with. Its constructor
 * takes the message sender from DTMClientConfig and sets pattern 1, the same saga value the aspect
 * uses.
 */
package com.huawei.middleware.dtm.client.saga.interceptor;

import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.interceptor.AbstractTxBranchInterceptor;
import com.huawei.middleware.dtm.client.saga.callback.entity.DtmSagaBranchEntity;

public class DtmSagaBranchInterceptor extends AbstractTxBranchInterceptor<DtmSagaBranchEntity> {

    /**
     * 私有化构造函数
     */
    private DtmSagaBranchInterceptor() {
        // The sender is captured when the holder class first initializes, so a later change in
        // DTMClientConfig is not seen here.
        this.sender = DTMClientConfig.getMessageSender();
        // 1: saga pattern
        this.pattern = 1;
    }

    /**
     * 获取类的单例
     * @return 类的单例
     */
    public static DtmSagaBranchInterceptor getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 单例工厂类
     */
    private static class SingletonHolder {
        /**
         * 单例
         */
        private static final DtmSagaBranchInterceptor INSTANCE = new DtmSagaBranchInterceptor();
    }
}
