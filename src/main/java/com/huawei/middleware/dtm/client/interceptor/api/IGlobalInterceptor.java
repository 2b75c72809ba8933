package com.huawei.middleware.dtm.client.interceptor.api;

import com.huawei.middleware.dtm.client.callback.entity.DtmTxBeginEntity;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.GlobalAdvanceException;

/**
 * Starts and ends a global transaction with the server.
 */
public interface IGlobalInterceptor {
    /**
     * register the global transaction before the business runs
     *
     * @param dtmTxBegin registered global transaction
     * @return false if the transaction is skipped (fault release), true if it is registered
     * @throws DTMClientException for some reason
     */
    boolean globalPreIntercept(DtmTxBeginEntity dtmTxBegin) throws DTMClientException;

    /**
     * end the global transaction after the business ran
     *
     * @param isSuc commit if true, rollback if false
     * @param isNeverTimeout the transaction never times out, so a failed end is kept for retry
     * @throws GlobalAdvanceException for some reason
     */
    void globalPostIntercept(boolean isSuc, boolean isNeverTimeout) throws GlobalAdvanceException;
}
