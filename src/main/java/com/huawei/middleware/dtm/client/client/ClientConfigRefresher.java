/*
 * Gives callers one shared, lazily created IPropertyRefresher whose refresh callback does nothing.
 */
package com.huawei.middleware.dtm.client.client;

import com.huawei.fusionstage.middleware.dtm.common.configuration.properties.api.IPropertyRefresher;

public class ClientConfigRefresher implements IPropertyRefresher {
    private ClientConfigRefresher() {

    }

    /**
     * get singleton ClientConfigRefresher.
     *
     * @return get singleton ClientConfigRefresher.
     */
    public static ClientConfigRefresher getSingleInstance() {
        return ClientConfigRefresherSingletonFactory.instance;
    }

    @Override
    public void refreshProperties() {
    }

    private static class ClientConfigRefresherSingletonFactory {
        /**
         * Created the first time getSingleInstance reads it, because that is when the JVM
         * initialises this holder class, and it does so only once.
         */
        private static ClientConfigRefresher instance = new ClientConfigRefresher();
    }
}
