/*
 * Supplies the serializer for fault release records: getTranSerializer always returns the shared
 * JsonFaultReleaseSerializer instance. The factory is itself a singleton, built on first use
 * through the nested Holder class, which class initialization creates once.
 */
package com.huawei.middleware.dtm.client.datasource.serialization;

import com.huawei.middleware.dtm.client.datasource.serialization.api.ITranSerializer;
import com.huawei.middleware.dtm.client.datasource.serialization.impl.JsonFaultReleaseSerializer;

/**
 * 故障发布记录序列化工厂类
 *
 */
public class TranFaultReleaseFactory {
    private TranFaultReleaseFactory() {
    }

    public static TranFaultReleaseFactory getSingleInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final TranFaultReleaseFactory INSTANCE = new TranFaultReleaseFactory();
    }

    /**
     * 获取序列化实现类
     *
     * @return ITranSerializer 序列化实现类
     */
    public ITranSerializer getTranSerializer() {
        return JsonFaultReleaseSerializer.getSingleInstance();
    }
}
