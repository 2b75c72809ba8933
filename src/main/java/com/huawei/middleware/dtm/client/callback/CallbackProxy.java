/*
 * Bundles a target object with the reflected commit and rollback methods to be called on it,
 * exposed through read-only getters.
 */
package com.huawei.middleware.dtm.client.callback;

import java.lang.reflect.Method;

public class CallbackProxy {

    private Object object;

    private Method commitMethod;

    private Method rollbackMethod;

    public Object getObject() {
        return object;
    }

    public Method getCommitMethod() {
        return commitMethod;
    }

    public Method getRollbackMethod() {
        return rollbackMethod;
    }

    public CallbackProxy(Object obj, Method commit, Method rollback) {
        this.object = obj;
        this.commitMethod = commit;
        this.rollbackMethod = rollback;
    }

    /**
     * Rollback-only form: commitMethod stays null, so getCommitMethod returns null for proxies
     * built this way.
     */
    public CallbackProxy(Object obj, Method rollback) {
        this.object = obj;
        this.rollbackMethod = rollback;
    }
}
