package com.huawei.middleware.dtm.client.tcc.callback.entity;

import com.huawei.middleware.dtm.client.callback.entity.BaseBranchEntity;
import com.huawei.middleware.dtm.client.tcc.DTMTccBranchMode;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;

import java.lang.annotation.Annotation;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Description: DTM TCC BRANCH ENTITY
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DtmTccBranchEntity extends BaseBranchEntity implements DTMTccBranch {
    /**
     * This entity stands in for the DTMTccBranch annotation so the same accessors serve both
     * annotations and manual registration.
     */
    private String confirmMethod;
    private String cancelMethod;
    private DTMTccBranchMode mode;

    /**
     * Construct for entity.
     *
     * @param identifier The unique id of the record branch, using the unique id of the tcc's.
     * @param confirmMethod   The confirm method of tcc.
     * @param cancelMethod    The cancel method of tcc.
     */
    public DtmTccBranchEntity(String identifier, String confirmMethod, String cancelMethod) {
        // Does not call the three-argument base constructor, so callbackAsync and cleanContext
        // keep their defaults and mode stays null.
        this.identifier = identifier;
        this.confirmMethod = confirmMethod;
        this.cancelMethod = cancelMethod;
    }

    /**
     * Construct for entity.
     *
     * @param identifier The unique id of the record branch, using the unique id of the tcc's.
     * @param confirmMethod   The confirm method of tcc.
     * @param cancelMethod    The cancel method of tcc.
     * @param callbackAsync [Local] The local execution callback is asynchronous.
     * @param cleanContext  [Local] Clean context after the local execution.
     */
    public DtmTccBranchEntity(String identifier, String confirmMethod, String cancelMethod, boolean callbackAsync,
        boolean cleanContext) {
        super(identifier, callbackAsync, cleanContext);
        // Mode is left null here; the callback processor compares mode with NORMAL, and a null
        // mode is not NORMAL.
        this.confirmMethod = confirmMethod;
        this.cancelMethod = cancelMethod;
    }

    /**
     * Full constructor used when converting a DTMTccBranch annotation, so every annotation
     * attribute is carried over.
     */
    public DtmTccBranchEntity(String identifier, String confirmMethod, String cancelMethod, boolean callbackAsync,
                              boolean cleanContext, DTMTccBranchMode mode) {
        super(identifier, callbackAsync, cleanContext);
        this.confirmMethod = confirmMethod;
        this.cancelMethod = cancelMethod;
        this.mode = mode;
    }

    /**
     * Annotation-style accessors read the base fields so this entity can stand in wherever a
     * DTMTccBranch is expected.
     */
    @Override
    public String identifier() {
        return super.identifier;
    }

    @Override
    public String confirmMethod() {
        return confirmMethod;
    }

    @Override
    public String cancelMethod() {
        return cancelMethod;
    }

    @Override
    public boolean callbackAsync() {
        return super.callbackAsync;
    }

    @Override
    public boolean cleanContext() {
        return super.cleanContext;
    }

    @Override
    public DTMTccBranchMode mode() {
        return mode;
    }

    /**
     * Returns this entity class rather than DTMTccBranch.class, so annotationType checks against
     * DTMTccBranch do not match.
     */
    @Override
    public Class<? extends Annotation> annotationType() {
        return DtmTccBranchEntity.class;
    }
}
