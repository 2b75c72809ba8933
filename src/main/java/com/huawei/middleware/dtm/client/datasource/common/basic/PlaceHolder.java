/*
 * Singleton marker for the "?" parameter placeholder, plus public constants for its text and
 * index. The instance is built by the holder class on the first getSingleInstance call.
 */
package com.huawei.middleware.dtm.client.datasource.common.basic;

/**
 * 单例佔位符，表示sql语句中的“?”佔位符。 <br/>
 *
 */
public class PlaceHolder {
    public static final String PLACE_HOLDER = "?";
    public static final int PLACE_HOLDER_INDEX = -1;

    private PlaceHolder() {
    }

    /**
     * holder方式IODH单例获取
     */
    private static class SingletonHolder {
        private static final PlaceHolder INSTANCE = new PlaceHolder();
    }

    public static PlaceHolder getSingleInstance() {
        return PlaceHolder.SingletonHolder.INSTANCE;
    }
}
