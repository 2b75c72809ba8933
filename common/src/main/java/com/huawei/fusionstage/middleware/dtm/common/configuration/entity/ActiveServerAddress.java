package com.huawei.fusionstage.middleware.dtm.common.configuration.entity;

import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An active coordinator server, as listed in the client configuration (JSON).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActiveServerAddress {
    /**
     * server ip (or host name)
     */
    private String ip;

    /**
     * server port, also used with the eip
     */
    private int port;

    /**
     * elastic (public) ip of the server, tried when the ip cannot be reached; may be empty
     */
    private String eip;

    /**
     * "host:port" of the server that takes over this one's rollbacks; may be empty
     */
    private String backupServerAddr;

    private String region;

    private String zone;

    /**
     * load-balancing weight
     */
    private int weight;

    /**
     * "ip:port".
     *
     * @return server address
     */
    public String constructServerAddress() {
        // For example, ip "host-a" and port 8080 give "host-a:8080". A null ip gives "null:8080".
        return ip + ":" + port;
    }

    /**
     * "eip:port", or "" when the server has no eip.
     *
     * @return eip server address
     */
    public String constructEipServerAddress() {
        // A blank eip gives "" and never ":port", so callers can test for an empty result.
        return StringUtils.isBlank(eip) ? "" : eip + ":" + port;
    }

    boolean isValidAddress() {
        // A port of 0 or below and a weight below 0 are rejected. Weight 0 passes.
        return !StringUtils.isBlank(ip) && port > 0 && port <= 65535 && weight >= 0;
    }
}
