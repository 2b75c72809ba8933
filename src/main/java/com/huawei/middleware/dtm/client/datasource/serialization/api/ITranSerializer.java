package com.huawei.middleware.dtm.client.datasource.serialization.api;

import com.huawei.fusionstage.middleware.dtm.common.util.JacksonDateFormatUtils;

/**
 * 事务信息序列化接口
 *
 */
public interface ITranSerializer {
    /**
     * 序列化方法
     *
     * @param object 序列化对象
     * @return String 序列化结果
     */
    default String encode(Object object) {
        // Implementations share this encoding; only decode differs between them.
        return JacksonDateFormatUtils.toJSONString(object);
    }

    /**
     * 反序列化方法
     *
     * @param text 需要被反序列化的内容
     * @return 反序列化结果
     */
    <T> T decode(String text);
}
