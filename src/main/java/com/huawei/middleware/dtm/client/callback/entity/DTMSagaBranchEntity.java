/*
 * Plain mutable holder for a saga branch's settings: an identifier, the class path and
 * compensation method name to call, whether the callback is sent asynchronously, and an auto-init
 * flag; fields stay null or false until set.
 */
package com.huawei.middleware.dtm.client.callback.entity;

public class DTMSagaBranchEntity {
    private String identifier;
    private String classPath;
    private String compensationMethod;
    private boolean callbackAsync;
    /**
     * Accessors are isAutoInit and setAutoInit, so JavaBeans introspection sees this property as
     * autoInit.
     */
    private boolean isAutoInit;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public String getCompensationMethod() {
        return compensationMethod;
    }

    public void setCompensationMethod(String compensationMethod) {
        this.compensationMethod = compensationMethod;
    }

    public boolean isCallbackAsync() {
        return callbackAsync;
    }

    public void setCallbackAsync(boolean callbackAsync) {
        this.callbackAsync = callbackAsync;
    }

    public boolean isAutoInit() {
        return isAutoInit;
    }

    public void setAutoInit(boolean autoInit) {
        isAutoInit = autoInit;
    }
}
