/*
 * Acts as the one client proxy that registers with a DTM server and handles that server's
 * messages. buildRegisterData sends the app name, the client auth info and every registered
 * identifier held by DTMClientData. Each incoming request is handed to a shared thread pool that
 * runs a ClientEventHandlerRunner. When a channel goes inactive, its remote address is removed
 * from DTMClientData's running channels.
 */
package com.huawei.middleware.dtm.client.client;

import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.fusionstage.middleware.dtm.common.exception.PropertiesInvalidException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.module.DynamicModuleLoaderUtil;
import com.huawei.fusionstage.middleware.dtm.common.module.security.ISecurity;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionRegisterEvent;
import com.huawei.fusionstage.middleware.dtm.common.util.NetAddressUtils;
import com.huawei.fusionstage.middleware.dtm.rpc.api.proxy.impl.AbstractClientProxyBase;
import com.huawei.middleware.dtm.client.ClientEventHandlerRunner;
import com.huawei.middleware.dtm.client.DTMClientData;

import io.netty.channel.Channel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.lang.invoke.MethodHandles;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * connect dtm server and proxy transaction info.
 *
 */
public class DtmClientProxyHandler extends AbstractClientProxyBase {
    /**
     * logger, static
     */
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * The pool keeps 10 core threads and queues up to 1024 tasks before it grows toward 50
     * threads. Extra threads stop after 60 s idle. Once 50 threads are busy and the queue is full,
     * ThreadPoolExecutor's default policy throws RejectedExecutionException into handleRequest.
     */
    private static final ExecutorService ADVANCE_SHARED_EXECUTOR = new ThreadPoolExecutor(10,
        50, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1024),
        new DefaultThreadFactory("dtm-Client-Advance-Handler"));

    private DtmClientProxyHandler() {
    }

    /**
     * get singleton DtmClientProxyHandler.
     *
     * @return get singleton DtmClientProxyHandler.
     */
    public static DtmClientProxyHandler getSingleInstance() {
        return DtmClientProxyHandlerSingletonFactory.instance;
    }

    public byte[] buildRegisterData() throws PropertiesInvalidException {
        // build register data: app name and client auth info
        Map<String, String> registerDataMap = new HashMap<>();
        registerDataMap.put("dtm-app-name", PropertiesUtils.assertHasStringProperty("dtm-app-name"));
        // Auth entries are added after the app name, so an auth key "dtm-app-name" would replace
        // it.
        registerDataMap.putAll(DynamicModuleLoaderUtil.getDynamicModuleSingleton(ISecurity.class).getClientAuthInfo());
        return TransactionRegisterEvent.newBuilder()
            .addAllIdentifiers(DTMClientData.getSingleton().getAllRegisterIdentifier())
            .putAllAuthData(registerDataMap).build().toByteArray();
    }


    @Override
    public void handleRequest(Channel channel, MessageWrapper message) {
        // The calling channel thread returns at once, while the runner does the message handling
        // on a pool thread.
        ADVANCE_SHARED_EXECUTOR.execute(new ClientEventHandlerRunner(message, channel));
    }

    @Override
    public void handleChannelInactive(Channel channel) {
        // The cast requires the channel's remote address to be an InetSocketAddress. The string
        // form is the key used to remove the running channel.
        String address = NetAddressUtils.toAddressString((InetSocketAddress) channel.remoteAddress());
        LOGGER.error("channel from {} is inactive.", address);
        DTMClientData.getSingleton().removeRunningChannels(address);
    }

    /**
     * singleton instance for DtmClientProxyHandler.
     *
     */
    private static class DtmClientProxyHandlerSingletonFactory {
        /**
         * Created on the first getSingleInstance call, when the JVM initialises this holder class
         * once.
         */
        private static DtmClientProxyHandler instance = new DtmClientProxyHandler();
    }
}
