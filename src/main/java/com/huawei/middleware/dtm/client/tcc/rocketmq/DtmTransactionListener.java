package com.huawei.middleware.dtm.client.tcc.rocketmq;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;

import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.TransactionListener;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;

/**
 * local transaction listener
 *
 */
public class DtmTransactionListener implements TransactionListener {

  /**
   * Single shared instance; all producers in this class point at it, so the cache spans them.
   */
  public static final DtmTransactionListener INST = new DtmTransactionListener();
  private static final Logger LOGGER = DTMLoggerFactory.getLogger(DtmTransactionListener.class);

  /**
   * Entries expire 30 minutes after write, so a state signalled after that is no longer returned
   * to the broker.
   */
  private final Cache<String, LocalTransactionState> txStateMap = CacheBuilder.newBuilder()
    .expireAfterWrite(30, TimeUnit.MINUTES)
    .build();

  private DtmTransactionListener() {
  }

  /**
   * not expected to be called; logs an error and reports the local tx state as unknown
   *
   * @param msg local transaction msg
   * @param arg other args
   *
   * @return LocalTransactionState
   */
  @Override
  public LocalTransactionState executeLocalTransaction(Message msg, Object arg) {
    // Only the send path of the parent class calls this, and sendMessageInTransaction here uses
    // send directly instead.
    LOGGER.error("Sth unexpected happened, start check local tx state/{}/{}", JacksonUtils.writeValueAsString(msg),
      arg);
    return LocalTransactionState.UNKNOW;
  }

  /**
   * check local tx state for msg with transactionId.
   *
   * @param msg message
   *
   * @return LocalTransactionState
   */
  @Override
  public LocalTransactionState checkLocalTransaction(MessageExt msg) {
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug("get tx callback from ms server");
    }
    // A cached state means confirm or cancel already ran, so it is returned to the broker.
    LocalTransactionState txState = txStateMap.getIfPresent(msg.getTransactionId());
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("get tx callback from ms server {}, tx state {}",
          JacksonUtils.writeValueAsString(msg), txState);
    }
    if (txState != null) {
      return txState;
    }
    // Storing UNKNOW marks that the broker has called back, which lets checkWhetherCallback enable
    // signalTxEnd.
    txStateMap.put(msg.getTransactionId(), LocalTransactionState.UNKNOW);
    return LocalTransactionState.UNKNOW;
  }

  /**
   * check is callback has been called.
   *
   * @param txId transactionId
   */
  public boolean checkWhetherCallback(String txId) {
    // True once any check-back or signal stored a state for this id and it has not expired.
    return txStateMap.getIfPresent(txId) != null;
  }

  /**
   * signal tx for msg with transactionId.
   *
   * @param txId      transactionId
   * @param retState  tx state
   */
  public void signalTxEnd(String txId, LocalTransactionState retState) {
    // Blank ids are ignored, so nothing is cached under an empty key.
    if (StringUtils.isBlank(txId)) {
      return;
    }
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug("Dtm tx listener receive txId {} txState: {}", txId, retState);
    }
    txStateMap.put(txId, retState);
  }
}
