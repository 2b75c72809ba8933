package com.huawei.middleware.dtm.client.tcc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DTM tcc branch call annotation, used for tcc branch methods.
 * This annotation can only use in methods within spring bean.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DTMTccBranch {
    /**
     * Identifier of the tcc branch, used as the key to find its callback.
     * It must be unique, because method names may be duplicated.
     *
     */
    String identifier();

    /**
     * Whether the confirm/cancel callback is invoked asynchronously.
     *
     */
    boolean callbackAsync() default false;

    /**
     * TCC transactions must have a submit transaction method
     *
     */
    String confirmMethod();

    /**
     * TCC transactions must have a rollback transaction method
     *
     */
    String cancelMethod();
}
