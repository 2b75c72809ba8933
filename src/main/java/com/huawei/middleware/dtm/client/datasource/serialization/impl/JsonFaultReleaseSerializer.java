/*
 * Decodes fault release text into TranFaultReleaseModel entries through parseToList and keeps the
 * interface's default encode; one shared instance is created on first use by the Holder class.
 */
package com.huawei.middleware.dtm.client.datasource.serialization.impl;

import com.huawei.fusionstage.middleware.dtm.common.util.JacksonDateFormatUtils;
import com.huawei.middleware.dtm.client.datasource.common.TranFaultReleaseModel;
import com.huawei.middleware.dtm.client.datasource.serialization.api.ITranSerializer;

/**
 * 故障发布记录序列化实现类
 *
 */
public class JsonFaultReleaseSerializer implements ITranSerializer {
    private JsonFaultReleaseSerializer() {
    }

    public static JsonFaultReleaseSerializer getSingleInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final JsonFaultReleaseSerializer INSTANCE = new JsonFaultReleaseSerializer();
    }

    /**
     * 反序列化方法
     *
     * @return TranFaultReleaseModel 列表
     */
    @Override
    public <T> T decode(String requestStr) {
        // T is unchecked here: the value is whatever parseToList returns for
        // TranFaultReleaseModel, and a caller expecting another type fails with ClassCastException
        // only where it uses the result.
        return (T) JacksonDateFormatUtils.parseToList(requestStr, TranFaultReleaseModel.class);
    }
}
