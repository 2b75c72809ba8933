/*
 * Checked exception that carries a global and a branch transaction ID, plus an optional message,
 * so a caller that catches it can tell which transaction it concerns.
 */
package com.huawei.middleware.dtm.client.tcc.rocketmq.exception;

public class RocketMqSendTxRetException extends Exception {
    private static final long serialVersionUID = -186911099017507L;

    private String globalTxId;
    private String branchTxId;

    /**
     * Leaves the message null, and neither constructor checks the IDs, so either may be null.
     */
    public RocketMqSendTxRetException(String globalTxId, String branchTxId) {
        this.globalTxId = globalTxId;
        this.branchTxId = branchTxId;
    }

    public RocketMqSendTxRetException(String msg, String globalTxId, String branchTxId) {
        super(msg);
        this.globalTxId = globalTxId;
        this.branchTxId = branchTxId;
    }

    public String getGlobalTxId() {
        return globalTxId;
    }

    /**
     * Returns this so both IDs can be set in one chained expression.
     */
    public RocketMqSendTxRetException setGlobalTxId(String globalTxId) {
        this.globalTxId = globalTxId;
        return this;
    }

    public String getBranchTxId() {
        return branchTxId;
    }

    public RocketMqSendTxRetException setBranchTxId(String branchTxId) {
        this.branchTxId = branchTxId;
        return this;
    }
}
