package com.huawei.middleware.dtm.client.tcc.rocketmq.exception;

/**
 * Checked exception carrying the global and branch transaction ids of a failed RocketMQ
 * transactional send, so a handler can tell which branch it belongs to.
 */
public class RocketMqSendTxRetException extends Exception {
    private static final long serialVersionUID = -186911099017507L;

    private String globalTxId;
    private String branchIxId;

    public RocketMqSendTxRetException(String globalTxId, String branchIxId) {
        this.globalTxId = globalTxId;
        this.branchIxId = branchIxId;
    }

    public RocketMqSendTxRetException(String msg, String globalTxId, String branchIxId) {
        super(msg);
        this.globalTxId = globalTxId;
        this.branchIxId = branchIxId;
    }

    public String getGlobalTxId() {
        return globalTxId;
    }

    /**
     * Setters return this so ids can be chained onto a freshly built exception before it is
     * thrown.
     */
    public RocketMqSendTxRetException setGlobalTxId(String globalTxId) {
        this.globalTxId = globalTxId;
        return this;
    }

    public String getBranchIxId() {
        return branchIxId;
    }

    public RocketMqSendTxRetException setBranchIxId(String branchIxId) {
        this.branchIxId = branchIxId;
        return this;
    }
}
