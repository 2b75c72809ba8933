/*
 * Holds one live connection to a transaction server along with that server's addresses, region,
 * zone, weight, backup address, availability and a set of registration identifiers. A channel is
 * built from the server's advertised address record and starts out available. Its identifier set
 * can later be replaced as a whole. compareWithAvailableAddr tells whether a newly advertised
 * record still matches the weight, backup address and availability held here, and
 * ChannelUpdateItem carries exactly those three changeable values.
 */
package com.huawei.middleware.dtm.client.client.sender;

import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ActiveServerAddress;

import io.netty.channel.Channel;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * DtmChannel
 *
 */
public class DtmChannel {

    /**
     * 活动地址
     */
    private String activeAddress;

    /**
     * 服务地址
     */
    private String serverAddress;

    /**
     * eip服务地址
     */
    private String eipServerAddress;

    /**
     * 频道
     */
    private Channel channel;

    /**
     * 所有注册标识符
     */
    private Set<String> allRegisterIdentifier = new HashSet<>();

    /**
     * 地区
     */
    private String region;

    /**
     * 区域
     */
    private String zone;

    /**
     * 权重
     */
    private int weight;

    /**
     * 备用方位地址
     */
    private String backupAddr;

    /**
     * 是否可用
     */
    private boolean available;

    /**
     * DtmChannel构造器
     *
     * @param activeAddrIp         活动地址ip
     * @param activeAddr           活动地址
     * @param channel              通道
     * @param allRegisterIdentifier 所有注册码
     */
    public DtmChannel(String activeAddrIp, ActiveServerAddress activeAddr, Channel channel,
                      Set<String> allRegisterIdentifier) {
        // activeAddress comes from the separate IP argument, not from the record; the sender uses
        // it to tell tried servers apart and in its logs.
        this.activeAddress = activeAddrIp;
        // Server and EIP addresses are built from the record once here; later changes to the
        // record do not rebuild them.
        this.serverAddress = activeAddr.constructServerAddress();
        this.eipServerAddress = activeAddr.constructEipServerAddress();
        this.backupAddr = activeAddr.getBackupServerAddr();
        this.region = activeAddr.getRegion();
        this.zone = activeAddr.getZone();
        this.weight = activeAddr.getWeight();

        this.channel = channel;
        // Elements are copied into this object's own set, so later changes to the caller's set do
        // not reach it.
        this.allRegisterIdentifier.addAll(allRegisterIdentifier);

        // A new channel always starts available; only setAvailable turns that off.
        this.available = true;
    }

    /**
     * 刷新所有注册码
     */
    public void refreshAllRegisterIdentifier(Set<String> allRegisterIdentifier) {
        // clear old register identifiers
        this.allRegisterIdentifier.clear();

        // update register identifier
        this.allRegisterIdentifier.addAll(allRegisterIdentifier);
    }

    /**
     * compare with available address
     *
     * @param serverAddress server address
     * @return compare result
     */
    public boolean compareWithAvailableAddr(ActiveServerAddress serverAddress) {
        // Only weight, backup address and this channel's availability are checked; region, zone
        // and addresses are ignored, and Objects.equals lets two null backup addresses match. An
        // unavailable channel never matches, whatever the record says.
        return serverAddress.getWeight() == getWeight()
                && Objects.equals(getBackupAddr(), serverAddress.getBackupServerAddr())
                && isAvailable();
    }

    public String getActiveAddress() {
        return activeAddress;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getEipServerAddress() {
        return eipServerAddress;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Returns the live set, so a caller that modifies it changes this channel's identifiers.
     */
    public Set<String> getAllRegisterIdentifier() {
        return allRegisterIdentifier;
    }

    public String getRegion() {
        return region;
    }

    public String getZone() {
        return zone;
    }

    public int getWeight() {
        return weight;
    }

    public String getBackupAddr() {
        return backupAddr;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setActiveAddress(String activeAddress) {
        this.activeAddress = activeAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setEipServerAddress(String eipServerAddress) {
        this.eipServerAddress = eipServerAddress;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Unlike the constructor and refreshAllRegisterIdentifier, this stores the given set itself
     * rather than copying its elements.
     */
    public void setAllRegisterIdentifier(Set<String> allRegisterIdentifier) {
        this.allRegisterIdentifier = allRegisterIdentifier;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setBackupAddr(String backupAddr) {
        this.backupAddr = backupAddr;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public String toString() {
        return "DtmChannel(activeAddress=" + this.getActiveAddress() + ", serverAddress=" + this.getServerAddress()
                + ", eipServerAddress=" + this.getEipServerAddress() + ", channel=" + this.getChannel()
                + ", allRegisterIdentifier=" + this.getAllRegisterIdentifier() + ", region=" + this.getRegion()
                + ", zone=" + this.getZone() + ", weight=" + this.getWeight() + ", backupAddr=" + this.getBackupAddr()
                + ", available=" + this.isAvailable() + ")";
    }

    /**
     * DtmChannel的更新项目
     *
     */
    public static class ChannelUpdateItem {
        /**
         * 权重
         */
        private int weight;

        /**
         * 备份地址
         */
        private String backupAddr;

        /**
         * 是否可用
         */
        private boolean available;

        /**
         * ChannelUpdateItem构造器
         *
         * @param weight     权重
         * @param backupAddr 备份地址
         */
        public ChannelUpdateItem(int weight, String backupAddr) {
            // The two-argument form marks the update as available, the same state a newly built
            // channel starts in.
            this.weight = weight;
            this.backupAddr = backupAddr;
            this.available = true;
        }

        /**
         * ChannelUpdateItem构造器
         *
         * @param weight     权重
         * @param backupAddr 备份地址
         * @param available  是否可用
         */
        public ChannelUpdateItem(int weight, String backupAddr, boolean available) {
            this.weight = weight;
            this.backupAddr = backupAddr;
            this.available = available;
        }

        public int getWeight() {
            return weight;
        }

        /**
         * 设置权重
         */
        public ChannelUpdateItem setWeight(int weight) {
            // Setters return this so that several updates can be chained.
            this.weight = weight;
            return this;
        }

        public String getBackupAddr() {
            return backupAddr;
        }

        /**
         * 设置备份地址
         */
        public ChannelUpdateItem setBackupAddr(String backupAddr) {
            this.backupAddr = backupAddr;
            return this;
        }

        public boolean isAvailable() {
            return available;
        }

        /**
         * 设置是否可用
         */
        public ChannelUpdateItem setAvailable(boolean available) {
            this.available = available;
            return this;
        }
    }
}
