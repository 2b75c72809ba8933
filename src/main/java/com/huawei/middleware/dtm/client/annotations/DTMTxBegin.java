package com.huawei.middleware.dtm.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 分布式事务框架的入口注解，被注解的方法开始后，为全局事务的开始点
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DTMTxBegin {

    /**
     * 全局事务的超时时间。单位毫秒
     */
    int GLOBAL_TX_TIMEOUT = 180000;

    /**
     * 用于表示全局事务的回调是否异步发送
     * 默认同步
     */
    boolean callbackAsync() default false;

    /**
     * 事务超时时间
     */
    int timeout() default GLOBAL_TX_TIMEOUT;

    /**
     * 全局唯一识别
     *
     * @return 识别ID
     */
    String appName();

    /**
     * 是否启用全局同步提交
     */
    boolean enableGlobalSyncType() default false;

    /**
     * 是否使能超时查询
     */
    boolean enableTimeoutCheck() default false;

    /**
     * 超时查询方法名称，方法无参并返回boolean
     */
    String timeoutCheckMethod() default "";
}
