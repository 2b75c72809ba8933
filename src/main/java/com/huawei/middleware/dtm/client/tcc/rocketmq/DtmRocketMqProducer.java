/*
 * Sends a RocketMQ half message as the try step of a DTM TCC branch, keeps its send result in the
 * DTMContext, and later commits or rolls back that message when DTM calls the confirm or cancel
 * method named on the annotation. The calls must come in order: sendMessageInTransaction first,
 * then confirmMsg or cancelMsg in the same DTM context, which is the only place the send result is
 * carried between them. Every constructor installs the shared DtmTransactionListener, whose cache
 * decides whether confirm/cancel end the transaction directly or leave the outcome for the
 * broker's next check-back.
 */
package com.huawei.middleware.dtm.client.tcc.rocketmq;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.tcc.DTMTccBranchMode;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;
import com.huawei.middleware.dtm.client.tcc.rocketmq.exception.RocketMqSendTxRetException;

import org.apache.rocketmq.client.Validators;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.client.producer.TransactionSendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.protocol.NamespaceUtil;
import org.apache.rocketmq.remoting.RPCHook;
import org.slf4j.Logger;

public class DtmRocketMqProducer extends TransactionMQProducer {
  private static final Logger LOGGER = DTMLoggerFactory.getLogger(DtmRocketMqProducer.class);

  /**
   * Each constructor sets the same singleton listener, so broker check-backs and confirm/cancel
   * calls share one state cache regardless of how the producer was built.
   */
  public DtmRocketMqProducer() {
    setTransactionListener(DtmTransactionListener.INST);
  }

  public DtmRocketMqProducer(String producerGroup) {
    super(producerGroup);
    setTransactionListener(DtmTransactionListener.INST);
  }

  public DtmRocketMqProducer(String namespace, String producerGroup) {
    super(namespace, producerGroup);
    setTransactionListener(DtmTransactionListener.INST);
  }

  public DtmRocketMqProducer(String producerGroup, RPCHook rpcHook) {
    super(producerGroup, rpcHook);
    setTransactionListener(DtmTransactionListener.INST);
  }

  public DtmRocketMqProducer(String namespace, String producerGroup, RPCHook rpcHook) {
    super(namespace, producerGroup, rpcHook);
    setTransactionListener(DtmTransactionListener.INST);
  }

  /**
   * send a half (prepared) message as a tcc branch; the send result is kept in the dtm context
   * so that confirm/cancel can end the transaction later.
   *
   * @param msg           rocketmq message
   * @param arg           other args
   *
   * @return TransactionSendResult
   *
   * @throws MQClientException exception
   */
  @DTMTccBranch(identifier = "", cancelMethod = "cancelMsg", confirmMethod = "confirmMsg",
      mode = DTMTccBranchMode.ROCKET_MQ)
  public TransactionSendResult sendMessageInTransaction(final Message msg, final Object arg)
      throws MQClientException {

    // The namespace is applied to the topic before validation and sending.
    msg.setTopic(NamespaceUtil.wrapNamespace(this.getNamespace(), msg.getTopic()));

    // Half messages do not support delay levels, so any delay property is removed before sending.
    if (msg.getDelayTimeLevel() != 0) {
      MessageAccessor.clearProperty(msg, MessageConst.PROPERTY_DELAY_TIME_LEVEL);
    }

    Validators.checkMessage(msg, this.defaultMQProducerImpl.getDefaultMQProducer());

    SendResult sendResult = null;
    // The prepared flag makes the broker hold the message until a commit or rollback arrives, and
    // the producer group tells the broker which group to ask when it checks back.
    MessageAccessor.putProperty(msg, MessageConst.PROPERTY_TRANSACTION_PREPARED, "true");
    MessageAccessor.putProperty(msg, MessageConst.PROPERTY_PRODUCER_GROUP, this.getProducerGroup());
    // The DTM global and branch ids travel with the message as user properties.
    MessageAccessor.putProperty(msg, DTMContext.GLOBAL_TX_ID_KEY,
        DTMContext.getDTMContext().getGlobalTxIdStr());
    MessageAccessor.putProperty(msg, DTMContext.BRANCH_TX_ID_KEY,
        DTMContext.getDTMContext().getBranchTxIdStr());
    try {
      // Uses the ordinary send instead of the parent's transactional send, so the listener's
      // executeLocalTransaction is not run here; the outcome is decided later by confirmMsg or
      // cancelMsg.
      sendResult = this.send(msg);
    } catch (Throwable e) {
      LOGGER.error("Failed to send msg: {} {}",
          DTMContext.getDTMContext().getGlobalTxId(), DTMContext.getDTMContext().getBranchTxId(), e);
      throw new MQClientException("send message Exception", e);
    }
    if (sendResult == null) {
      LOGGER.error("Failed to send msg with send result null");
      throw new RuntimeException("Failed to send msg as send result is empty");
    }

    // Only SEND_OK counts; any other status fails the branch with a RuntimeException and no send
    // result is stored in the context.
    if (sendResult.getSendStatus() != SendStatus.SEND_OK) {
      LOGGER.error("Failed to send msg with send result: {}", JacksonUtils.writeValueAsString(sendResult));
      throw new RuntimeException(
        "Failed to send msg with status: " + sendResult.getSendStatus());
    }
    // The unique client message id set during sending becomes the transaction id, which is also
    // the key the listener sees on broker check-backs.
    String transactionId = msg.getProperty(MessageConst.PROPERTY_UNIQ_CLIENT_MESSAGE_ID_KEYIDX);
    if (!StringUtils.isBlank(transactionId)) {
      sendResult.setTransactionId(transactionId);
    }
    TransactionSendResult transactionSendResult = new TransactionSendResult();
    transactionSendResult.setSendStatus(sendResult.getSendStatus());
    transactionSendResult.setMessageQueue(sendResult.getMessageQueue());
    transactionSendResult.setMsgId(sendResult.getMsgId());
    transactionSendResult.setOffsetMsgId(sendResult.getOffsetMsgId());
    transactionSendResult.setQueueOffset(sendResult.getQueueOffset());
    transactionSendResult.setTransactionId(sendResult.getTransactionId());
    // The state is UNKNOW because the commit or rollback is decided only in the confirm or cancel
    // phase.
    transactionSendResult.setLocalTransactionState(LocalTransactionState.UNKNOW);
    // The whole SendResult (queue, offsets, transaction id) is serialized to JSON here and parsed
    // back by tryGetSendRet, since endTransaction needs it to address the half message.
    DTMContext.getDTMContext().setCustomizedData(JacksonUtils.writeValueAsString(sendResult));
    return transactionSendResult;
  }

  /**
   * confirm msg
   *
   * @throws Exception Exception
   */
  public void confirmMsg() throws Exception {
    // Once the broker has checked back, it holds the half message at a new offset: the outcome is
    // cached for its next check-back instead of ending the saved, stale offset as well.
    SendResult sendResult = tryGetSendRet(true);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("start send commit tx ret to mq/{}", DTMContext.getDTMContext().getCustomizedData());
    }
    // A cached entry means the broker already asked about this transaction id; storing
    // COMMIT_MESSAGE lets the next check-back answer it instead of calling endTransaction.
    if (DtmTransactionListener.INST.checkWhetherCallback(sendResult.getTransactionId())) {
      DtmTransactionListener.INST.signalTxEnd(sendResult.getTransactionId(), LocalTransactionState.COMMIT_MESSAGE);
      return;
    }
    // No check-back seen yet, so the commit is sent straight to the broker using the saved send
    // result.
    this.defaultMQProducerImpl.endTransaction(sendResult,
        LocalTransactionState.COMMIT_MESSAGE, null);
  }

  /**
   * cancel msg
   *
   * @throws Exception Exception
   */
  public void cancelMsg() throws Exception {
    // Mirrors confirmMsg with ROLLBACK_MESSAGE; the false flag only shows up in the error log.
    SendResult sendResult = tryGetSendRet(false);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("start send rollback tx ret to mq/{}", DTMContext.getDTMContext().getCustomizedData());
    }
    if (DtmTransactionListener.INST.checkWhetherCallback(sendResult.getTransactionId())) {
      DtmTransactionListener.INST.signalTxEnd(sendResult.getTransactionId(), LocalTransactionState.ROLLBACK_MESSAGE);
      return;
    }
    this.defaultMQProducerImpl.endTransaction(sendResult,
        LocalTransactionState.ROLLBACK_MESSAGE, null);
  }

  /**
   * Fails with RocketMqSendTxRetException when the context has no stored send result (null or
   * blank), which happens if sendMessageInTransaction did not complete successfully in this
   * context.
   */
  private SendResult tryGetSendRet(boolean commit) throws RocketMqSendTxRetException {
    String customizedData = DTMContext.getDTMContext().getCustomizedData();
    if(StringUtils.isBlank(customizedData)) {
      LOGGER.error("GlobalTxId {} branTxId {} cannot find custom data, "
          + "failed to send transaction ret to rocketmq, is commit status: {}",
        DTMContext.getDTMContext().getGlobalTxId(),
        DTMContext.getDTMContext().getBranchTxId(), commit);
      throw new RocketMqSendTxRetException(DTMContext.getDTMContext().getGlobalTxIdStr(),
        DTMContext.getDTMContext().getBranchTxIdStr());
    }

    return JacksonUtils.parseObject(customizedData, SendResult.class);
  }

  @Override
  public void start() throws MQClientException {
    super.start();
  }

  @Override
  public void shutdown() {
    super.shutdown();
  }
}
