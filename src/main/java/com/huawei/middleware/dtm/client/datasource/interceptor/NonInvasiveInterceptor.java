/*
 * Asks the transaction server whether data in the current global transaction conflicts with a
 * global lock. The global transaction id and channel key come from the thread's DTMContext. These
 * are sent with the database id and lock keys as a LOCK_OPERATE event through the injected sender.
 * The parsed Response status then decides between success, lock conflict and general failure.
 */
package com.huawei.middleware.dtm.client.datasource.interceptor;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.LockOperateEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.Response;
import com.huawei.middleware.dtm.client.client.sender.api.IMessageSender;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.datasource.exception.LockConflictException;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.interceptor.AbstractTxBranchInterceptor;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;

/**
 * 非侵入式分支事务拦截器，负责向服务端查询全局锁
 */
public class NonInvasiveInterceptor extends AbstractTxBranchInterceptor<DTMDataSource> {

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public NonInvasiveInterceptor(IMessageSender messageSender) {
        this.sender = messageSender;
        this.pattern = 2;
    }

    /**
     * 查询某条数据是否存在全局锁冲突
     *
     * @param dbUrlId  数据库url
     * @param lockKeys 锁信息
     * @throws LockConflictException lock conflict exception
     * @throws DTMClientException    dtm client exception
     */
    public void queryGlobalLock(String dbUrlId, String lockKeys) throws LockConflictException, DTMClientException {
        // DTMContext must already be set up for this thread, because both the channel key and the
        // global id are read from it.
        DTMContext dtmContext = DTMContext.getDTMContext();
        long globalTxId = DTMContext.getDTMContext().getGlobalTxId();
        Response response;
        try {
            // The event is serialized to bytes and wrapped as a LOCK_OPERATE message. The reply
            // bytes are then parsed as a Response.
            response = Response.parseFrom(sender.sendMessage(dtmContext.getChannelKey(), MessageBuilder.eventMsgWrapperBuild(MessageCodes.LOCK_OPERATE, LockOperateEvent.newBuilder().setTransactionGlobalId(globalTxId).setDbUrl(dbUrlId).setLockData(lockKeys).build().toByteArray())).getMessageBytes());
        } catch (Throwable throwable) {
            // Any failure while sending or parsing, whether checked or not, is wrapped so callers
            // see only DTMClientException.
            throw new DTMClientException(throwable);
        }
        // Status 200 means the lock keys are free, so the method just logs and returns normally.
        if (response.getStatusCode() == 200) {
            LOGGER.info("Query lock:{} with db:{} in global transaction:{} success.", lockKeys, dbUrlId, dtmContext.getGlobalTxId());
        } else if (response.getStatusCode() == 700) {
            // Status 700 is reported as a lock conflict with no message. Callers can catch it
            // apart from other failures and retry.
            throw new LockConflictException();
        } else {
            LOGGER.error("Query lock:{} with db:{} in global transaction:{} failed,error message:{}.", lockKeys, dbUrlId, dtmContext.getGlobalTxId(), response.getMessage());
            // Any other status is logged with the server message, and the same message is rethrown
            // as a DTMClientException.
            throw new DTMClientException(response.getMessage());
        }
    }


}
