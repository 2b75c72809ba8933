/*
 * Runs the DTM client inside Spring contexts that hold the client, saga and TCC configurations and
 * reach a DtmCoordinatorStub through a StubConfigEndpoint built with the coordinator's port. The
 * first test drives an @DTMTxBegin method spanning a TCC branch and a saga branch, and reads the
 * shared CALLS list to check that success confirms and a throw compensates and then cancels. It
 * then restarts the coordinator on the same port after a DTMDataSource has loaded the client
 * properties file, and checks that a transaction still commits. The second test checks that
 * invalid annotations make the context refresh fail with a specific message.
 */
package com.huawei.middleware.dtm.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.fusionstage.middleware.dtm.common.Constants;
import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.datasource.DTMDataSourceManager;
import com.huawei.middleware.dtm.client.datasource.TestDatabases;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;
import com.huawei.middleware.dtm.client.saga.DTMSagaConfig;
import com.huawei.middleware.dtm.client.saga.annotations.DTMSagaBranch;
import com.huawei.middleware.dtm.client.tcc.DTMTccConfig;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;
import com.huawei.middleware.dtm.stub.DtmCoordinatorStub;
import com.huawei.middleware.dtm.stub.StubConfigEndpoint;
import com.huawei.paas.dtm.client.config.ConfigItems;
import com.mysql.cj.jdbc.MysqlDataSource;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.core.env.MapPropertySource;

/**
 * A Spring application on the client: DTMClientConfig, DTMSagaConfig and DTMTccConfig in one
 * context, the servers found through the stand-in's config endpoint, annotated beans driven
 * through the stand-in coordinator.
 */
public class SpringClientTest {
    /**
     * Records branch callbacks in the order they run. A CopyOnWriteArrayList keeps appends made
     * from any thread visible to the assertions.
     */
    private static final List<String> CALLS = new CopyOnWriteArrayList<>();

    /**
     * Not final because the first test replaces it with a new coordinator on the same port.
     */
    private static DtmCoordinatorStub coordinator;

    private static StubConfigEndpoint endpoint;

    /**
     * Kept so that a restarted coordinator listens where the client already connects.
     */
    private static int port;

    @Configuration
    @EnableAspectJAutoProxy(proxyTargetClass = true)
    public static class App {
        @Bean
        static PropertySourcesPlaceholderConfigurer placeholders() {
            return new PropertySourcesPlaceholderConfigurer();
        }
    }

    public static class Orders {
        @Autowired
        private Stock stock;

        @Autowired
        private Mail mail;

        @DTMTxBegin(appName = "h7-order", enableGlobalSyncType = true)
        public String place(boolean fail) {
            stock.reserve();
            mail.send();
            if (fail) {
                throw new IllegalStateException("payment refused");
            }
            // The id is read from the DTMContext of the running global transaction.
            return "placed " + DTMContext.getDTMContext().getGlobalTxId();
        }
    }

    public static class Stock {
        /**
         * The confirm and cancel methods are looked up by name on this bean. NoConfirm shows that
         * a missing name fails the context.
         */
        @DTMTccBranch(identifier = "h7-stock", confirmMethod = "confirm", cancelMethod = "cancel")
        public void reserve() {
            CALLS.add("reserve");
        }

        public void confirm() {
            CALLS.add("confirm");
        }

        public void cancel() {
            CALLS.add("cancel");
        }
    }

    public static class Mail {
        @DTMSagaBranch(identifier = "h7-mail", compensationMethod = "unsend")
        public void send() {
            CALLS.add("send");
        }

        public void unsend() {
            CALLS.add("compensate");
        }
    }

    /**
     * Two methods share one global app name, which must fail the context.
     */
    public static class SecondOrders {
        @DTMTxBegin(appName = "h7-dup-app")
        public void first() {
        }

        @DTMTxBegin(appName = "h7-dup-app")
        public void second() {
        }
    }

    /**
     * Two methods share one branch identifier, which must fail the context.
     */
    public static class SecondStock {
        @DTMTccBranch(identifier = "h7-dup-branch", confirmMethod = "confirm", cancelMethod = "cancel")
        public void reserve() {
        }

        @DTMTccBranch(identifier = "h7-dup-branch", confirmMethod = "confirm", cancelMethod = "cancel")
        public void reserveAgain() {
        }

        public void confirm() {
        }

        public void cancel() {
        }
    }

    /**
     * confirmMethod names approve, which this class does not have.
     */
    public static class NoConfirm {
        @DTMTccBranch(identifier = "h7-no-confirm", confirmMethod = "approve", cancelMethod = "cancel")
        public void reserve() {
        }

        public void cancel() {
        }
    }

    @BeforeAll
    static void startStandIns() throws Exception {
        // Binding port 0 yields a free local port. The socket is closed so that the coordinator
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        coordinator = new DtmCoordinatorStub(port);
        coordinator.start();
        endpoint = new StubConfigEndpoint(0, port);
    }

    @AfterAll
    static void stopStandIns() {
        endpoint.stop();
        coordinator.stop();
    }

    /**
     * Builds and starts a context whose "dtm" properties are added first, so they win over any
     * other property source. The client configurations are registered before the given beans.
     */
    private static AnnotationConfigApplicationContext context(Class<?>... beans) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        Map<String, Object> properties = new HashMap<>();
        properties.put("dtm.appName", "h7-app");
        properties.put("dtm.rpc.sslEnabled", "false");
        properties.put("dtm.proxy.endpoint", endpoint.endpoint());
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("dtm", properties));
        context.register(DTMClientConfig.class, ConfigItems.class, DTMSagaConfig.class, DTMTccConfig.class,
            App.class);
        context.register(beans);
        context.refresh();
        return context;
    }

    @Test
    void returningCallCommitsAndThrowingCallRollsBack() throws Exception {
        Path file = Paths.get(Constants.DTM_CLIENT_CONFIG_FILE);
        MysqlDataSource mysql = new MysqlDataSource();
        mysql.setURL(TestDatabases.MYSQL_URL);
        mysql.setUser(TestDatabases.MYSQL_USER);
        mysql.setPassword(TestDatabases.MYSQL_PASSWORD);
        try (AnnotationConfigApplicationContext context = context(Orders.class, Stock.class, Mail.class)) {
            // Polls up to 100 × 100 ms = 10 s until the TCC branch identifier shows up at the
            // coordinator, so the transaction does not start before registration.
            for (int i = 0; i < 100 && !coordinator.registeredIdentifiers().contains("h7-stock"); i++) {
                Thread.sleep(100);
            }
            Orders orders = context.getBean(Orders.class);

            assertTrue(orders.place(false).startsWith("placed "));
            // Both branches run during the business call. Only the TCC branch gets a commit
            // callback, so "confirm" comes last.
            assertEquals(Arrays.asList("reserve", "send", "confirm"), CALLS);

            CALLS.clear();
            IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> orders.place(true));
            assertEquals("payment refused", thrown.getMessage());
            // On failure, the saga compensation runs before the TCC cancel, the reverse of the
            // order in which the branches ran.
            assertEquals(Arrays.asList("reserve", "send", "compensate", "cancel"), CALLS);

            // a DTMDataSource loads dtm-client.properties (without dtm-app-name), then the coordinator
            // restarts: the client registers again, naming the app that the Spring start set
            Files.write(file, Collections.singletonList("tran-info-table-name=h15_tran_info"));
            DTMDataSource dataSource = new DTMDataSource(mysql);
            try {
                // The new coordinator takes the same port, so the client reaches it through the
                // address it already has.
                coordinator.stop();
                coordinator = new DtmCoordinatorStub(port);
                coordinator.start();
                for (int i = 0; i < 100 && !coordinator.registeredIdentifiers().contains("h7-stock"); i++) {
                    Thread.sleep(100);
                }
                CALLS.clear();
                assertTrue(orders.place(false).startsWith("placed "));
                assertEquals(Arrays.asList("reserve", "send", "confirm"), CALLS);
            } finally {
                // Releases the data source from the singleton manager so it does not stay
                // registered after this test.
                DTMDataSourceManager.getSingleInstance().releaseDataSource(dataSource);
            }
        } finally {
            // Removes the properties file this test wrote.
            Files.deleteIfExists(file);
        }
    }

    @Test
    void invalidAnnotationsFailTheContext() {
        // Each message is that of the most specific cause of the failed refresh.
        assertEquals("Duplicate global app name : h7-dup-app ,please check.", failure(SecondOrders.class));
        assertEquals("Duplicate identifier name : h7-dup-branch ,please check.", failure(SecondStock.class));
        assertTrue(failure(NoConfirm.class).startsWith("No such commit method [approve()] found in"));
    }

    private static String failure(Class<?> bean) {
        // Closes the context in case refresh unexpectedly succeeds.
        Exception e = assertThrows(Exception.class, () -> context(bean).close());
        return NestedExceptionUtils.getMostSpecificCause(e).getMessage();
    }
}
