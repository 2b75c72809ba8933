package com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.insert;

import com.huawei.middleware.dtm.client.datasource.proxy.invoke.api.IStatementInvoker;

/**
 * Insert Statement invoker
 */
public class InsertStatementInvoker extends BaseInsertStatementInvoker {
    /**
     * Private so only the lazily created singleton exists; all image logic comes from
     * BaseInsertStatementInvoker.
     */
    private InsertStatementInvoker() {
    }

    /**
     * getSingleInstance for Save Insert Statement
     *
     * @return StatementInvoker implement
     */
    public static IStatementInvoker getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Lazy Load Singleton
     */
    private static class SingletonHolder {
        /**
         * Created on first call to getSingleInstance through class initialisation.
         */
        private static final InsertStatementInvoker INSTANCE = new InsertStatementInvoker();
    }
}
