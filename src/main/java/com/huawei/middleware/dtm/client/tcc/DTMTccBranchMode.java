package com.huawei.middleware.dtm.client.tcc;

/**
 * Execution mode of a TCC branch transaction.
 */
public enum DTMTccBranchMode {
    /**
     * Normal mode; branches in this mode are registered for confirm/cancel callbacks.
     */
    NORMAL,

    /**
     * RocketMQ mode; branches in this mode are not registered by the callback processor.
     */
    ROCKET_MQ
}
