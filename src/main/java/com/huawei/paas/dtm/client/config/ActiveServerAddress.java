/*
 * Serializable data holder for one active server entry as returned by the proxy endpoint. It
 * carries a server-local id, a master IP and an EIP. ConfigOperatorImpl decodes JSON into sets of
 * it, relying on the no-argument constructor and setters. It then converts each entry into the
 * common entity type, keyed by a real server id derived from the local id.
 */
package com.huawei.paas.dtm.client.config;

import java.io.Serializable;

public class ActiveServerAddress implements Serializable {
    /**
     * Local to a server group; ConfigOperatorImpl combines it with the group id to form the key
     * into the shared server map.
     */
    private int serverLocalId;
    private String masterIp;
    private String eip;

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ActiveServerAddress{");
        sb.append("serverLocalId=").append(serverLocalId);
        sb.append(", masterIp='").append(masterIp).append('\'');
        sb.append(", eip='").append(eip).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public ActiveServerAddress() {
    }

    public ActiveServerAddress(int serverLocalId, String masterIp, String eip) {
        this.serverLocalId = serverLocalId;
        this.masterIp = masterIp;
        this.eip = eip;
    }

    public int getServerLocalId() {
        return serverLocalId;
    }

    public void setServerLocalId(int serverLocalId) {
        this.serverLocalId = serverLocalId;
    }

    public String getMasterIp() {
        return masterIp;
    }

    public void setMasterIp(String masterIp) {
        this.masterIp = masterIp;
    }

    public String getEip() {
        return eip;
    }

    public void setEip(String eip) {
        this.eip = eip;
    }
}
