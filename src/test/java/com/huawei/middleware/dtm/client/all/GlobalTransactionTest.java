/*
 * A single DtmCoordinatorStub and a single connection serve the whole class. @BeforeAll sets them
 * up by writing the app name and server list directly and starting the ConnectionManager task, not
 * by calling initDtmClient. Business declares the app and three branches; its confirm, cancel and
 * compensate methods append to CALLS. calls() drains that list, so each assertion sees only the
 * callbacks since the last drain. Transactions run through the global, tcc and saga helpers, where
 * an exception thrown by the business rolls back, or directly through DTMClientManager's pre- and
 * post-intercepts. Tests read CALLS right after the transaction returns, without polling, and the
 * app's @DTMTxBegin sets enableGlobalSyncType.
 */
package com.huawei.middleware.dtm.client.all;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ActiveServerAddress;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.all.register.DTMTransactionRegister;
import com.huawei.middleware.dtm.client.all.template.GlobalTxAspectTemplate;
import com.huawei.middleware.dtm.client.all.template.SagaBranchAspectTemplate;
import com.huawei.middleware.dtm.client.all.template.TccBranchAspectTemplate;
import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;
import com.huawei.middleware.dtm.client.callback.entity.DtmTxBeginEntity;
import com.huawei.middleware.dtm.client.client.connect.ConnectionManager;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.saga.annotations.DTMSagaBranch;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;
import com.huawei.middleware.dtm.client.tcc.callback.entity.DtmTccBranchEntity;
import com.huawei.middleware.dtm.stub.DtmCoordinatorStub;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Global transactions with TCC and Saga branches, without Spring, against the stand-in
 * coordinator: through the templates and through DTMClientManager's intercepts.
 */
public class GlobalTransactionTest {
    private static final String APP = "h5-app";

    private static final String TCC = "h5-tcc";

    private static final String SAGA = "h5-saga";

    /**
     * Its confirm and cancel both throw; it is used only to check the reply to a failed phase two.
     */
    private static final String FAILING = "h5-failing";

    private static final DTMClientManager MANAGER = DTMClientManager.INSTANCE;

    /**
     * Drained by calls() after each scenario; thread-safe, because callbacks may append from
     * client threads.
     */
    private static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private static DtmCoordinatorStub coordinator;

    /**
     * Only the annotations matter: the annotated bodies are empty, and the branch business
     * actually run comes from the templates in tcc() and saga().
     */
    public static class Business {
        @DTMTxBegin(appName = APP, enableGlobalSyncType = true)
        public void global() {
        }

        @DTMTccBranch(identifier = TCC, confirmMethod = "confirm", cancelMethod = "cancel")
        public void tcc() {
        }

        public void confirm() {
            CALLS.add("confirm");
        }

        public void cancel() {
            CALLS.add("cancel");
        }

        @DTMSagaBranch(identifier = SAGA, compensationMethod = "compensate")
        public void saga() {
        }

        public void compensate() {
            CALLS.add("compensate");
        }

        @DTMTccBranch(identifier = FAILING, confirmMethod = "broken", cancelMethod = "broken")
        public void failing() {
        }

        public void broken() {
            throw new IllegalStateException("phase two failed");
        }
    }

    @BeforeAll
    static void connect() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        coordinator = new DtmCoordinatorStub(port);
        coordinator.start();
        // Set directly instead of read from a properties file; the server list holds one address
        // with weight 1.
        PropertiesUtils.modifyConfiguration("dtm-app-name", APP);
        DTMClientConfiguration.getSingleInstance().setAllActiveServers(
            Collections.singletonList(new ActiveServerAddress("127.0.0.1", port, "", "", "", "", 1)));
        DTMTransactionRegister.INSTANCE.registerTransactionWithAnnotation(new Business());
        // Started after the beans are registered; the loop below then waits for the identifiers
        // and the channel.
        ConnectionManager.getSingleInstance().startConnectionTask();
        String address = "127.0.0.1:" + port;
        // Up to 200 polls of 50 ms, about 10 s, until all three identifiers are registered and the
        // channel is running; only the channel is asserted afterwards.
        for (int i = 0; i < 200 && !(coordinator.registeredIdentifiers().containsAll(Arrays.asList(TCC, SAGA, FAILING))
            && DTMClientData.getSingleton().getAllRunningChannelsAddress().contains(address)); i++) {
            Thread.sleep(50);
        }
        assertTrue(DTMClientData.getSingleton().getAllRunningChannelsAddress().contains(address), "not connected");
    }

    @AfterAll
    static void disconnect() throws InterruptedException {
        // The list is emptied before the stub stops, so no server is left to reconnect to; then it
        // waits up to about 10 s for the channels to close.
        DTMClientConfiguration.getSingleInstance().setAllActiveServers(new ArrayList<>());
        coordinator.stop();
        for (int i = 0; i < 200 && DTMClientData.getSingleton().hasRunningChannels(); i++) {
            Thread.sleep(50);
        }
    }

    private static List<String> calls() {
        // Copies before clearing, so the returned list keeps the order in which callbacks ran and
        // later appends don't change it.
        List<String> calls = new ArrayList<>(CALLS);
        CALLS.clear();
        return calls;
    }

    /**
     * The callable's result is cast to the template's type parameter unchecked;
     * processGlobalTransaction returns it to the caller.
     */
    @SuppressWarnings("unchecked")
    private static <V> V global(String appName, Callable<V> business) throws Exception {
        return new GlobalTxAspectTemplate() {
            @Override
            public <T> T processBusiness(Object... args) throws Exception {
                return (T) business.call();
            }
        }.processGlobalTransaction(appName);
    }

    private static Object tcc(String identifier) throws Exception {
        return new TccBranchAspectTemplate() {
            @Override
            public <T> T processBusiness(Object... args) {
                return null;
            }
        }.processBranchTransaction(identifier);
    }

    private static Object saga() throws Exception {
        return new SagaBranchAspectTemplate() {
            @Override
            public <T> T processBusiness(Object... args) {
                return null;
            }
        }.processBranchTransaction(SAGA);
    }

    /**
     * Declared to return Object so that it can end a Callable as return fail().
     */
    private static Object fail() {
        throw new IllegalStateException("business failed");
    }

    @Test
    void tccBranchIsConfirmedOnReturnAndCancelledOnThrow() throws Exception {
        global(APP, () -> {
            tcc(TCC);
            // the branch context is restored once the branch ended
            assertEquals(DTMContext.getDTMContext().getGlobalTxId(), DTMContext.getDTMContext().getBranchTxId());
            return null;
        });
        assertEquals(Collections.singletonList("confirm"), calls());
        // The business's IllegalStateException comes out of the template unchanged after the
        // rollback has cancelled the branch.
        assertThrows(IllegalStateException.class, () -> global(APP, () -> {
            tcc(TCC);
            return fail();
        }));
        assertEquals(Collections.singletonList("cancel"), calls());
        // -1 means no global transaction remains on this thread after the rollback.
        assertEquals(-1L, DTMContext.getDTMContext().getGlobalTxId());
    }

    @Test
    void sagaBranchIsCompensatedOnlyOnRollback() throws Exception {
        // A committed Saga branch gets no callback; only a rollback runs its compensation.
        global(APP, GlobalTransactionTest::saga);
        assertEquals(Collections.emptyList(), calls());
        assertThrows(IllegalStateException.class, () -> global(APP, () -> {
            saga();
            return fail();
        }));
        assertEquals(Collections.singletonList("compensate"), calls());
    }

    @Test
    void clientManagerInterceptsCommitAndRollback() throws Exception {
        // The first round commits and gives confirm, the second rolls back and gives cancel; the
        // branch post-intercept gets true in both because the branch business succeeded.
        for (boolean commit : new boolean[] {true, false}) {
            DtmTxBeginEntity global = MANAGER.runGlobalPreIntercept(APP);
            DtmTccBranchEntity branch = MANAGER.runTccBranchPreIntercept(TCC);
            MANAGER.runTccBranchPostIntercept(branch, true);
            MANAGER.runGlobalPostIntercept(global, commit);
        }
        assertEquals(Arrays.asList("confirm", "cancel"), calls());
    }

    @Test
    void nestedGlobalCallJoinsTheOuterTransaction() throws Exception {
        // An array, because the lambdas cannot assign local variables.
        long[] ids = new long[2];
        global(APP, () -> {
            ids[0] = DTMContext.getDTMContext().getGlobalTxId();
            // Inside a running global transaction the pre-intercept joins it and returns null, so
            // there is nothing to pass to a post-intercept.
            assertNull(MANAGER.runGlobalPreIntercept(APP));
            return global(APP, () -> {
                ids[1] = DTMContext.getDTMContext().getGlobalTxId();
                return tcc(TCC);
            });
        });
        assertTrue(ids[0] > 0);
        // The inner template joined the outer transaction, so the branch is confirmed once, when
        // the outer one commits.
        assertEquals(ids[0], ids[1]);
        assertEquals(Collections.singletonList("confirm"), calls());
    }

    @Test
    void unknownAppNameOrIdentifierFails() {
        assertThrows(DTMClientException.class, () -> global("h5-unknown", () -> null));
        assertThrows(DTMClientException.class, () -> MANAGER.runGlobalPreIntercept("h5-unknown"));
        // An unknown branch identifier fails inside a known global transaction, which rolls back
        // with no branch to cancel, leaving CALLS empty.
        assertThrows(DTMClientException.class, () -> global(APP, () -> tcc("h5-unknown")));
        assertEquals(-1L, DTMContext.getDTMContext().getGlobalTxId());
        assertEquals(Collections.emptyList(), calls());
    }

    @Test
    void failedPhaseTwoCallbackAnswers400() throws Exception {
        // The ids 1 and 2 match no transaction; the client answers 400 for both commit and
        // rollback because FAILING's callbacks throw.
        assertEquals(400, coordinator.sendBranchEvent(true, 1L, 2L, FAILING, "").getStatusCode());
        assertEquals(400, coordinator.sendBranchEvent(false, 1L, 2L, FAILING, "").getStatusCode());
    }

    @Test
    void resumeWithoutASuspendLeavesAFreshContext() throws Exception {
        // Runs on a pool thread that never suspended a transaction, so resume has nothing to
        // restore.
        CompletableFuture.runAsync(() -> {
            DTMContext.resumeTransaction();
            assertFalse(DTMContext.inGlobalTransaction());
        }).get(10, TimeUnit.SECONDS);
    }

    @Test
    void closedSwitchRunsTheBusinessWithoutTheCoordinator() throws Exception {
        // With the switch closed, the business runs with no coordinator: the global id stays -1,
        // the pre-intercept returns null and no callback runs; finally reopens the switch for the
        // other tests.
        DTMClientConfiguration.getSingleInstance().setCloseTransactionSwitch(true);
        try {
            assertEquals(-1L, (long) global(APP, () -> {
                tcc(TCC);
                return DTMContext.getDTMContext().getGlobalTxId();
            }));
            assertNull(MANAGER.runGlobalPreIntercept(APP));
        } finally {
            DTMClientConfiguration.getSingleInstance().setCloseTransactionSwitch(false);
        }
        assertEquals(Collections.emptyList(), calls());
    }
}
