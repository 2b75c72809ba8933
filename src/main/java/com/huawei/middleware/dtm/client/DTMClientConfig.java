package com.huawei.middleware.dtm.client;

import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.fusionstage.middleware.dtm.common.module.DynamicModuleLoaderUtil;
import com.huawei.fusionstage.middleware.dtm.common.module.security.ISecurity;
import com.huawei.fusionstage.middleware.dtm.rpc.InvokerProxy;
import com.huawei.fusionstage.middleware.dtm.rpc.api.IInvoker;
import com.huawei.middleware.dtm.client.aspect.DtmTxBeginAspectExecutor;
import com.huawei.middleware.dtm.client.callback.CallbackProxy;
import com.huawei.middleware.dtm.client.callback.DtmCallbackProcessor;
import com.huawei.middleware.dtm.client.callback.entity.DTMSagaBranchEntity;
import com.huawei.middleware.dtm.client.callback.entity.DtmTxBeginEntity;
import com.huawei.middleware.dtm.client.client.connect.ConnectionManager;
import com.huawei.middleware.dtm.client.client.lb.RoundRobinMessageSender;
import com.huawei.middleware.dtm.client.client.sender.api.IMessageSender;
import com.huawei.middleware.dtm.client.interceptor.DtmTxBeginInterceptor;
import com.huawei.middleware.dtm.client.saga.interceptor.DtmSagaBranchInterceptor;
import com.huawei.middleware.dtm.client.tcc.callback.entity.DtmTccBranchEntity;
import com.huawei.middleware.dtm.client.tcc.interceptor.DtmTccBranchInterceptor;
import com.huawei.middleware.dtm.common.module.configuration.IConfigOperator;
import com.huawei.paas.dtm.client.config.ConfigItems;
import com.huawei.paas.dtm.client.config.ConfigOperatorImpl;

import io.netty.channel.Channel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * The client side configuration class
 */
@Configuration
public class DTMClientConfig {
    /**
     * advance consuming shared executor
     */
    public static final ExecutorService ADVANCE_SHARED_EXECUTOR = new ThreadPoolExecutor(10, 50,
            60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
            new DefaultThreadFactory("Dtm-Client-Advance-Handler"));

    /**
     * Single thread executor service that encapsulates auto reconnection scheduled tasks.
     */
    public static final ScheduledExecutorService RECONNECT_SCHEDULER = Executors.
            newSingleThreadScheduledExecutor(new DefaultThreadFactory("Dtm-Client-Reconnect-Handler"));

    /**
     * thread pool of connection manager
     */
    public static final ExecutorService CONNECTION_SHARED_EXECUTOR = new ThreadPoolExecutor(0, 3,
            60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
            new DefaultThreadFactory("Dtm-Connection-Pool-Handler"));

    /**
     * Map of running channels
     */
    public static final Map<String, Channel> RUNNING_CHANNELS = new ConcurrentHashMap<>();

    /**
     * lock of channel
     */
    public static final ReentrantReadWriteLock CLIENT_RUNNING_CHANNELS_LOCK = new ReentrantReadWriteLock();

    /**
     * List of running channels
     */
    public static final List<Channel> RUNNING_CHANNELS_LIST = new ArrayList<>();

    /**
     * Invoker Sender, In order to send message to server side
     */
    public static final IInvoker INVOKER_SENDER = InvokerProxy.getSingleInstance();

    /**
     * Whether the client is booted with Spring
     */
    public static volatile Boolean BOOT_WITH_SPRING = Boolean.TRUE;

    /**
     * The callback method wrapper
     */
    public static final Map<String, CallbackProxy> CALLBACK_PROXIES = new ConcurrentHashMap<>();

    /**
     * Transaction begin entities
     */
    public static Map<String, DtmTxBeginEntity> dtmTxBeginEntities = new ConcurrentHashMap<>();

    /**
     * Global app name to the method registered under it
     */
    private static final Map<String, String> DTM_APP_METHOD_MAP = new ConcurrentHashMap<>();

    /**
     * Saga branch entities
     */
    public static Map<String, DTMSagaBranchEntity> dtmSagaBranchEntities = new ConcurrentHashMap<>();

    /**
     * TCC branch entities
     */
    public static Map<String, DtmTccBranchEntity> dtmTccBranchEntities = new ConcurrentHashMap<>();

    /**
     * Security module, set when the connection manager bean is created.
     */
    public static ISecurity security = null;

    /**
     * Supplies the app name, SSL switch and proxy endpoint that dtmConfigClient writes into
     * PropertiesUtils.
     */
    @Autowired
    private ConfigItems configItems;

    /**
     * DtmCallbackProcessor
     *
     * @return DtmCallbackProcessor
     */
    @Bean
    DtmCallbackProcessor dtmCallbackProcessor() {
        // Registers into the live static map, so entries the processor adds are visible through
        // DTMClientConfig.dtmTxBeginEntities.
        return DtmCallbackProcessor.getSingleInstance();
    }

    /**
     * config Dtm Client
     *
     * @return IConfigOperator
     * @throws Throwable throwable
     */
    @Bean
    @Order(1)
    IConfigOperator dtmConfigClient() throws Throwable {
        // These properties must be set before configOperator.init() runs, which happens a few
        // lines later in this method.
        PropertiesUtils.modifyConfiguration("dtm-app-name", configItems.getDtmAppName());
        // The boolean setting is stored as the string "on" or "off".
        PropertiesUtils.modifyConfiguration("rpc-ssl-switch", configItems.isRpcSslEnabled() ? "on" : "off");
        PropertiesUtils.modifyConfiguration("dtmProxyEndpoint", configItems.getDtmProxyEndpoint());
        IConfigOperator configOperator = new ConfigOperatorImpl();
        configOperator.init();
        return configOperator;
    }

    /**
     * @return ConnectionManager
     * @throws Throwable throwable
     */
    @Bean
    @Order(2)
    ConnectionManager connectionManager() throws Throwable {
        // The static security field stays null until this bean method runs, so code that reads it
        // before then sees null.
        security = DynamicModuleLoaderUtil.getDynamicModuleSingleton(ISecurity.class);
        ConnectionManager connectionManager = ConnectionManager.getSingleInstance();
        connectionManager.startConnectionTask();
        return connectionManager;
    }

    /**
     * @return IMessageSender
     */
    @Bean
    IMessageSender messageSender() {
        // Returns a singleton, so each interceptor bean shares the same sender.
        return RoundRobinMessageSender.getSingleInstance();
    }

    /**
     * @return the sender of the client's messages
     */
    public static IMessageSender getMessageSender() {
        return RoundRobinMessageSender.getSingleInstance();
    }

    /**
     * @return DtmTxBeginInterceptor
     */
    @Bean
    DtmTxBeginInterceptor dtmTxBeginInterceptor() {
        return DtmTxBeginInterceptor.getSingleInstance();
    }

    /**
     * @return DtmTccBranchInterceptor
     */
    @Bean
    DtmTccBranchInterceptor dtmTccBranchInterceptor() {
        return DtmTccBranchInterceptor.getSingleInstance();
    }

    /**
     * @return DtmSagaBranchInterceptor
     */
    @Bean
    DtmSagaBranchInterceptor dtmSagaBranchInterceptor() {
        return DtmSagaBranchInterceptor.getSingleInstance();
    }

    /**
     * @return DtmTxBeginAspectExecutor, the aspect of DTMTxBegin methods (it uses the
     * dtmTxBeginInterceptor singleton)
     */
    @Bean
    DtmTxBeginAspectExecutor dtmTxBeginAspect() {
        return DtmTxBeginAspectExecutor.getSingleInstance();
    }

    /**
     * @return registered global transactions by app name
     */
    public static Map<String, DtmTxBeginEntity> getDtmTxBeginEntities() {
        return dtmTxBeginEntities;
    }

    /**
     * @return registered global transaction methods by app name
     */
    public static Map<String, String> getDtmAppMethodMap() {
        return DTM_APP_METHOD_MAP;
    }

}
