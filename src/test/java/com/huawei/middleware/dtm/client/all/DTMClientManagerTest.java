/*
 * Each test writes dtm-client.properties, calls DTMClientManager.initDtmClient and waits until the
 * DtmCoordinatorStub lists h6-stock as registered and the client holds a running channel to the
 * stub's port. @BeforeEach gives every test a new stub on a free port and resets the configuration
 * keys, and @AfterEach stops the stub and deletes the file. Across tests, the only shared state is
 * the annotation registrations made once in @BeforeAll and the static CALLS list that Stock
 * appends to. placeOrder wraps one h6-stock TCC branch in an h6-order global transaction. Confirm
 * and cancel arrive after it returns, so tests poll CALLS.
 */
package com.huawei.middleware.dtm.client.all;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.fusionstage.middleware.dtm.common.Constants;
import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.fusionstage.middleware.dtm.common.event.StatusManager;
import com.huawei.fusionstage.middleware.dtm.common.event.status.FaultReleaseCloseEvent;
import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.all.register.DTMTransactionRegister;
import com.huawei.middleware.dtm.client.all.template.GlobalTxAspectTemplate;
import com.huawei.middleware.dtm.client.all.template.TccBranchAspectTemplate;
import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;
import com.huawei.middleware.dtm.stub.DtmCoordinatorStub;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plain-Java start (DTMClientManager.initDtmClient) from dtm-client.properties in the working
 * directory, against the stand-in coordinator as service center or from the cached configuration;
 * timeout checks and fault release.
 */
public class DTMClientManagerTest {
    /**
     * Thread-safe list, because the test thread polls it while phase-two callbacks append to it.
     */
    private static final List<String> CALLS = new CopyOnWriteArrayList<>();

    /**
     * Relative to the working directory; start writes it and initDtmClient reads it, and in the
     * service-center test the client writes its cached configuration back into it.
     */
    private static final File PROPERTIES = new File(Constants.DTM_CLIENT_CONFIG_FILE);

    /**
     * One shared instance, so the bean registered for h6-stock is the same object that placeOrder
     * calls reserve on.
     */
    private static final Stock STOCK = new Stock();

    /**
     * A free port chosen for each test; cached() also points the cached server list at it.
     */
    private int port;

    private DtmCoordinatorStub coordinator;

    /**
     * Global-transaction entry points: place backs h6-order, and the two checked ones enable a
     * timeout check that calls yes or no on an abandoned transaction, whose answer decides commit
     * (true) or rollback (false).
     */
    public static class Orders {
        @DTMTxBegin(appName = "h6-order")
        public void place() {
        }

        @DTMTxBegin(appName = "h6-checked-yes", timeout = 300, enableTimeoutCheck = true, timeoutCheckMethod = "yes")
        public void placeChecked() {
        }

        @DTMTxBegin(appName = "h6-checked-no", timeout = 300, enableTimeoutCheck = true, timeoutCheckMethod = "no")
        public void placeRefused() {
        }

        public boolean yes() {
            return true;
        }

        // not public: reached by reflection instead of a method handle
        private boolean no() {
            return false;
        }
    }

    /**
     * The h6-stock TCC branch; confirm and cancel record the global id from DTMContext, which lets
     * a test match each callback to the transaction it belongs to.
     */
    public static class Stock {
        @DTMTccBranch(identifier = "h6-stock", confirmMethod = "confirm", cancelMethod = "cancel")
        public void reserve() {
            CALLS.add("reserve");
        }

        public void confirm() {
            CALLS.add("confirm " + DTMContext.getDTMContext().getGlobalTxId());
        }

        public void cancel() {
            CALLS.add("cancel " + DTMContext.getDTMContext().getGlobalTxId());
        }
    }

    @BeforeAll
    static void register() {
        // Registered before any start, so that the connection initDtmClient opens can announce
        // h6-stock, which awaitConnected waits for.
        DTMTransactionRegister.INSTANCE.registerTransactionWithAnnotation(new Orders());
        DTMTransactionRegister.INSTANCE.registerTransactionWithAnnotation(STOCK);
    }

    @BeforeEach
    void startCoordinator() throws Exception {
        // Port 0 lets the OS pick a free port; the socket is closed at once so the stub can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        coordinator = new DtmCoordinatorStub(port);
        coordinator.start();
        CALLS.clear();
        // a start loads its file over what an earlier one left
        for (String key : new String[] {"dtm-app-name", "use-cache", "dynamic-client-config", "service-center-address"}) {
            // These are the four keys any test file sets; clearing them keeps use-cache=on from a
            // cached test out of the service-center test.
            PropertiesUtils.modifyConfiguration(key, null);
        }
    }

    @AfterEach
    void stopCoordinator() {
        coordinator.stop();
        // Removes the file, including any configuration the client cached into it, so the next
        // test starts from its own lines only.
        PROPERTIES.delete();
    }

    @AfterAll
    static void resetConfiguration() {
        // Clears the server list and the auto-close flag the fault-release test's cached
        // configuration turned on, so later test classes in this JVM don't inherit them.
        DTMClientConfiguration.getSingleInstance().setAllActiveServers(new ArrayList<>());
        DTMClientConfiguration.getSingleInstance().setAutoCloseTransaction(false);
    }

    /**
     * Writes one line per argument, then starts the client and blocks until it is usable; a test
     * expecting the start to fail writes the file itself.
     */
    private void start(String... properties) throws Exception {
        Files.write(PROPERTIES.toPath(), Arrays.asList(properties), StandardCharsets.UTF_8);
        DTMClientManager.INSTANCE.initDtmClient();
        awaitConnected();
    }

    private void awaitConnected() throws InterruptedException {
        // Both conditions are needed: a registered identifier without a running channel, or the
        // reverse, is not enough to place an order.
        await(() -> coordinator.registeredIdentifiers().contains("h6-stock")
            && DTMClientData.getSingleton().getAllRunningChannelsAddress().contains("127.0.0.1:" + port));
    }

    private String cached(String fields) {
        return "dynamic-client-config={\"allActiveServers\":[{\"ip\":\"127.0.0.1\",\"port\":" + port
            + ",\"weight\":1}]" + fields + "}";
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms; once 10 s have passed without the condition, the assertion fails the
        // test.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "condition not met in 10 s");
            Thread.sleep(50);
        }
    }

    private static void placeOrder() throws Exception {
        // The branch template runs inside the global template's business, so the reserve joins the
        // h6-order transaction as an h6-stock branch.
        TccBranchAspectTemplate reserve = new TccBranchAspectTemplate() {
            @Override
            public <V> V processBusiness(Object... args) {
                STOCK.reserve();
                return null;
            }
        };
        new GlobalTxAspectTemplate() {
            @Override
            public <V> V processBusiness(Object... args) throws Exception {
                return reserve.processBranchTransaction("h6-stock");
            }
        }.processGlobalTransaction("h6-order");
    }

    @Test
    void startsFromTheServiceCenterAndCachesItsConfiguration() throws Exception {
        // The stub's address is given as service center, so the configuration comes from it
        // instead of from a cache.
        start("dtm-app-name=h6-app", "service-center-address=127.0.0.1:" + port);
        placeOrder();
        // Two entries are expected: reserve, added synchronously, then confirm once the commit
        // reaches the branch.
        await(() -> CALLS.size() == 2);
        assertEquals("reserve", CALLS.get(0));
        assertTrue(CALLS.get(1).startsWith("confirm "));
        assertTrue(new String(Files.readAllBytes(PROPERTIES.toPath()), StandardCharsets.UTF_8)
            .contains("dynamic-client-config={\"closeTransactionSwitch\""));
    }

    @Test
    void startsFromTheCachedConfigurationWithoutServiceCenter() throws Exception {
        // No service-center address here; with use-cache=on the servers come from the cached JSON.
        start("dtm-app-name=h6-app", "use-cache=on", cached(""));
        placeOrder();
        await(() -> CALLS.size() == 2 && CALLS.get(1).startsWith("confirm "));
    }

    @Test
    void startWithoutAppNameFailsNamingIt() throws Exception {
        // Written by hand because start would wait for a connection that never comes.
        Files.write(PROPERTIES.toPath(), Arrays.asList("use-cache=on", cached("")), StandardCharsets.UTF_8);
        ConfigException thrown = assertThrows(ConfigException.class, DTMClientManager.INSTANCE::initDtmClient);
        assertTrue(thrown.getMessage().startsWith("Property dtm-app-name must be set"), thrown.getMessage());
    }

    @Test
    void timeoutCheckAnswerCommitsOrRollsBackAnAbandonedTransaction() throws Exception {
        start("dtm-app-name=h6-app", "use-cache=on", cached(""));
        long committed = beginAndAbandon("h6-checked-yes");
        long rolledBack = beginAndAbandon("h6-checked-no");
        // Neither transaction is ended, so both callbacks come from the timeout check; they may
        // arrive in either order, hence containsAll.
        await(() -> CALLS.size() == 2);
        assertTrue(CALLS.containsAll(Arrays.asList("confirm " + committed, "cancel " + rolledBack)), CALLS::toString);
    }

    private static long beginAndAbandon(String appName) throws Exception {
        DTMClientManager manager = DTMClientManager.INSTANCE;
        // A non-null entity means a new global transaction was begun on this thread; the branch is
        // then begun and ended as successful.
        assertNotNull(manager.runGlobalPreIntercept(appName));
        long globalId = DTMContext.getDTMContext().getGlobalTxId();
        manager.runTccBranchPostIntercept(manager.runTccBranchPreIntercept("h6-stock"), true);
        // the global transaction is never ended
        DTMContext.getDTMContext().clearThreadContext();
        return globalId;
    }

    @Test
    void faultReleaseOpensAfterTheThresholdAndTheBusinessRunsWithoutCoordinator() throws Exception {
        // Resets any fault-release state left over before the threshold of 2 is configured below.
        StatusManager.INSTANCE.post(new FaultReleaseCloseEvent());
        start("dtm-app-name=h6-app", "use-cache=on",
            cached(",\"autoCloseTransaction\":true,\"autoCloseFailedThreshold\":2"));
        // With the coordinator down and all channels closed, the next orders cannot reach any
        // server.
        coordinator.stop();
        await(() -> !DTMClientData.getSingleton().hasRunningChannels());

        // First failure: below the threshold of 2, so fault release stays closed and reserve never
        // runs.
        assertThrows(DTMClientException.class, DTMClientManagerTest::placeOrder);
        assertFalse(StatusManager.INSTANCE.isFaultRelease());
        assertEquals(Collections.emptyList(), CALLS);
        // The second attempt hits the threshold of 2; fault release opens and the business runs
        // alone, adding reserve without any confirm.
        placeOrder();
        assertTrue(StatusManager.INSTANCE.isFaultRelease());
        assertEquals(Collections.singletonList("reserve"), CALLS);

        // Same port, so the cached address still matches; once reconnected, the next order closes
        // fault release and its confirm makes a third entry.
        coordinator = new DtmCoordinatorStub(port);
        coordinator.start();
        awaitConnected();
        placeOrder();
        assertFalse(StatusManager.INSTANCE.isFaultRelease());
        await(() -> CALLS.size() == 3 && CALLS.get(2).startsWith("confirm "));
    }
}
