package com.huawei.middleware.dtm.client.client.lb;

import com.huawei.middleware.dtm.client.exception.DTMClientException;

import io.netty.channel.Channel;

/**
 * Choose an available channel.
 *
 */
public interface ILoadBalance {

    /**
     * Choose next available channel.
     *
     * @return channel NonNull
     * @throws DTMClientException if no channel can be chosen.
     */
    Channel chooseNext() throws DTMClientException;
}
