/*
 * Handles plain UPDATE statements with no overrides, so every step of invoke comes from
 * BaseStatementInvoker; getSingleInstance returns one shared instance created lazily through the
 * holder class.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.update;

import com.huawei.middleware.dtm.client.datasource.proxy.invoke.api.IStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.base.BaseStatementInvoker;

/**
 * update语句执行
 *
 */
public class UpdateStatementInvoker extends BaseStatementInvoker {
    private UpdateStatementInvoker() {}

    public static IStatementInvoker getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final UpdateStatementInvoker INSTANCE = new UpdateStatementInvoker();
    }

}
