package com.huawei.middleware.dtm.client.saga.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required: both the aspect pointcut and the post-processor read this
 * annotation reflectively.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DTMSagaBranch {

    /**
     * 获取分支标识名
     * @return 分支标识名
     */
    String identifier();

    /**
     * 获取回滚补偿方法名
     * @return 返回回滚补偿方法名
     */
    String compensationMethod();

    /**
     * 异步回调执行
     * @return true:异步回调; false:同步回调
     */
    boolean callbackAsync() default false;

    /**
     * 清理上下文
     * @return true:清理上下文; false:不清理上下文
     */
    boolean cleanContext() default false;

}
