/*
 * Supplies the serializer for transaction info records: getTranSerializer always returns the
 * shared JsonTranInfoSerializer instance. The factory is itself a singleton, built on first use
 * through the nested Holder class, which class initialization creates once.
 */
package com.huawei.middleware.dtm.client.datasource.serialization;

import com.huawei.middleware.dtm.client.datasource.serialization.api.ITranSerializer;
import com.huawei.middleware.dtm.client.datasource.serialization.impl.JsonTranInfoSerializer;

/**
 * 事务信息序列化实现工厂类
 *
 */
public class TranInfoSerializerFactory {

    private TranInfoSerializerFactory() {
    }

    public static TranInfoSerializerFactory getSingleInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final TranInfoSerializerFactory INSTANCE = new TranInfoSerializerFactory();
    }

    /**
     * 获取序列化器
     *
     * @return ITranSerializer 序列化实现类
     */
    public ITranSerializer getTranSerializer() {
        return JsonTranInfoSerializer.getSingleInstance();
    }
}
