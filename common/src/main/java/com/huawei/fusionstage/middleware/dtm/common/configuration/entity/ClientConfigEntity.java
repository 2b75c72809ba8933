package com.huawei.fusionstage.middleware.dtm.common.configuration.entity;

import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The full client configuration the service center pushes: the dynamic part plus the rpc timeout.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ClientConfigEntity extends ClientDynamicConfigEntity {
    /**
     * timeout of a call to the server, ms
     */
    private long rpcTimeOut = 3000L;

    @Override
    public void checkConfigValid() throws ConfigException {
        super.checkConfigValid();
        // The dynamic checks run first, so their error is reported before a bad rpcTimeOut. A
        // value of 0 or below fails.
        require(rpcTimeOut > 0, "rpcTimeOut", rpcTimeOut);
    }
}
