/*
 * Lombok data holder that bundles a transaction-global-ended event with two channel keys, one
 * named as the backup, all set through one all-args constructor.
 */
package com.huawei.middleware.dtm.client.callback.entity;

import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionGlobalEndedEvent;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ReTryGlobalEndEventEntity {
    private String channelKey;

    private String backupChannelKey;

    private TransactionGlobalEndedEvent transactionGlobalEndedEvent;

}
