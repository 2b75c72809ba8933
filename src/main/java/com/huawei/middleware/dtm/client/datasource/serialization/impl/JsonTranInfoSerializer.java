/*
 * Decodes transaction info text into SqlTranInfo entries through parseToList and encodes through
 * the interface's default; one shared instance is created on first use by the Holder class.
 */
package com.huawei.middleware.dtm.client.datasource.serialization.impl;

import com.huawei.fusionstage.middleware.dtm.common.util.JacksonDateFormatUtils;
import com.huawei.middleware.dtm.client.datasource.common.SqlTranInfo;
import com.huawei.middleware.dtm.client.datasource.serialization.api.ITranSerializer;

/**
 * JSON格式事务信息序列化类
 *
 */
public class JsonTranInfoSerializer implements ITranSerializer {
    private JsonTranInfoSerializer() {
    }

    public static JsonTranInfoSerializer getSingleInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final JsonTranInfoSerializer INSTANCE = new JsonTranInfoSerializer();
    }

    @Override
    public <T> T decode(String requestStr) {
        // The cast to T is unchecked, so the caller's expected type is checked only where the
        // result is used.
        return (T) JacksonDateFormatUtils.parseToList(requestStr, SqlTranInfo.class);
    }
}
