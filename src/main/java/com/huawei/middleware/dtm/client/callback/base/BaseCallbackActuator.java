package com.huawei.middleware.dtm.client.callback.base;

/**
 * BaseCallbackActuator
 *
 */
public abstract class BaseCallbackActuator {
    /**
     * bean
     */
    protected Object bean;

    /**
     * methodName
     */
    private String methodName;

    /**
     * defaultResult
     */
    private int defaultResult;

    /**
     * baseCallbackActuator
     *
     * @param bean bean
     * @param methodName methodName
     */
    public BaseCallbackActuator(Object bean, String methodName) {
        this.bean = bean;
        this.methodName = methodName;
    }

    /**
     * invokerCallbackMethod
     *
     * @return int
     * @throws Exception when the callback method fails
     */
    public abstract int invokerCallbackMethod() throws Exception;

    /**
     * getBean
     *
     * @return Object
     */
    public Object getBean() {
        return this.bean;
    }

    /**
     * getMethodName
     *
     * @return String
     */
    public String getMethodName() {
        return this.methodName;
    }

    /**
     * getDefaultResult
     *
     * @return int
     */
    public int getDefaultResult() {
        return this.defaultResult;
    }

    /**
     * setBean
     *
     * @param bean bean
     */
    public void setBean(Object bean) {
        this.bean = bean;
    }

    /**
     * setMethodName
     *
     * @param methodName methodName
     */
    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * setDefaultResult
     *
     * @param defaultResult defaultResult
     */
    public void setDefaultResult(int defaultResult) {
        this.defaultResult = defaultResult;
    }
}
