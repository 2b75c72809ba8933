package com.huawei.middleware.dtm.client.tcc.annotations;

import com.huawei.middleware.dtm.client.tcc.DTMTccBranchMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Description: Marks a method as a TCC branch.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DTMTccBranch {
    /**
     * Unique identification of tcc branch.
     */
    String identifier();

    /**
     * Confirm Method
     */
    String confirmMethod();

    /**
     * Cancel Method
     */
    String cancelMethod();

    /**
     * Local execution callback is asynchronous.
     * Default: no.
     */
    boolean callbackAsync() default false;

    /**
     * [Local] Whether to clear branch context after local execution, Default: no.
     */
    boolean cleanContext() default false;

    /**
     * Branch transaction execution mode, Default: normal.
     */
    DTMTccBranchMode mode() default DTMTccBranchMode.NORMAL;
}
