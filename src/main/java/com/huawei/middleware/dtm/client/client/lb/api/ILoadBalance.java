package com.huawei.middleware.dtm.client.client.lb.api;

import com.huawei.middleware.dtm.client.client.sender.DtmChannel;
import com.huawei.middleware.dtm.client.exception.DTMClientException;

/**
 * LoadBalance API
 *
 */
public interface ILoadBalance {

    /**
     * Choose next available server
     *
     * @return channel of server
     * @throws DTMClientException when has no available channels
     */
    DtmChannel chooseNext() throws DTMClientException;

    /**
     * 根据序号返回DtmChannel对象
     *
     * @param channelIndex 传入存放chanel列表的索引
     * @return 返回存放的DtmChannel对象
     * @throws DTMClientException 返回异常
     */
    DtmChannel chooseNextByIndex(int channelIndex) throws DTMClientException;

    /**
     * 返回运行的DtmChannel的个数
     *
     * @return 运行的DtmChannel的个数
     */
    int activeServerSize();
}
