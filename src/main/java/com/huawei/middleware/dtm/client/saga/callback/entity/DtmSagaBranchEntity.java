/*
 * Value object holding one saga branch's identifier, compensation method name and callback flags.
 * It implements the DTMSagaBranch annotation interface, so a stored entity can be read through the
 * same accessors as the annotation. Lombok generates getters, setters, toString and an equals that
 * includes base-class fields.
 */
package com.huawei.middleware.dtm.client.saga.callback.entity;

import com.huawei.middleware.dtm.client.callback.entity.BaseBranchEntity;
import com.huawei.middleware.dtm.client.saga.annotations.DTMSagaBranch;

import java.lang.annotation.Annotation;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class DtmSagaBranchEntity extends BaseBranchEntity implements DTMSagaBranch {

    private String compensationMethod;

    /**
     * Leaves callbackAsync and cleanContext at the base class's no-argument defaults; the
     * registrar uses the four-argument constructor instead.
     */
    public DtmSagaBranchEntity(String identifier, String compensationMethod) {
        this.identifier = identifier;
        this.compensationMethod = compensationMethod;
    }

    public DtmSagaBranchEntity(String identifier, String compensationMethod, boolean callbackAsync,
            boolean cleanContext) {
        super(identifier, callbackAsync, cleanContext);
        this.compensationMethod = compensationMethod;
    }

    @Override
    public String identifier() {
        return this.identifier;
    }

    @Override
    public String compensationMethod() {
        return this.compensationMethod;
    }

    @Override
    public boolean callbackAsync() {
        return this.callbackAsync;
    }

    @Override
    public boolean cleanContext() {
        return this.cleanContext;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return DtmSagaBranchEntity.class;
    }
}
