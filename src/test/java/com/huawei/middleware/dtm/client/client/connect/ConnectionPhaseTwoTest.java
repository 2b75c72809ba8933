/*
 * Connection tests in which the test thread itself drives the ReconnectServerRunner: await runs
 * one runner cycle between polls, so connecting, registering and refreshing identifiers advance
 * while a test waits. The callback for h4-branch is put straight into DTMClientData's callback
 * proxies instead of being registered from annotations. The DtmCoordinatorStub's phaseTwo, send
 * and sendBranchEvent then call into the client, and tests check the status codes and what
 * TccBranch recorded. The stub, port and CALLS are static. @BeforeEach waits until the branch is
 * registered again, since some tests disconnect or remove it.
 */
package com.huawei.middleware.dtm.client.client.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ActiveServerAddress;
import com.huawei.fusionstage.middleware.dtm.common.exception.RPCException;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionGlobalEndedEvent;
import com.huawei.fusionstage.middleware.dtm.rpc.InvokerProxy;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.callback.entity.ReTryGlobalEndEventEntity;
import com.huawei.middleware.dtm.client.callback.impl.CallbackProxy;
import com.huawei.middleware.dtm.client.callback.impl.MethodReflectCallback;
import com.huawei.middleware.dtm.client.client.lb.RoundRobinMessageSender;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.stub.DtmCoordinatorStub;

import io.netty.channel.Channel;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client against the stand-in coordinator on loopback: connection and registration by the
 * reconnect runner, phase-two events dispatched to the registered callback, synchronous calls.
 */
public class ConnectionPhaseTwoTest {
    private static final String BRANCH = "h4-branch";

    /**
     * One runner over the RoundRobinMessageSender singleton; await calls it every poll, and two
     * tests also run it directly.
     */
    private static final ReconnectServerRunner RUNNER =
        new ReconnectServerRunner(RoundRobinMessageSender.getSingleInstance());

    /**
     * A heartbeat with an empty body that the sync-call test sends and never gets an answer to.
     */
    private static final MessageWrapper NEVER_ANSWERED =
        MessageBuilder.eventMsgWrapperBuild(MessageCodes.HEARTBEAT, new byte[0]);

    private static final List<String> CALLS = new CopyOnWriteArrayList<>();

    /**
     * Reused when the restart test creates a new stub, so the configured address stays valid.
     */
    private static int port;

    private static DtmCoordinatorStub coordinator;

    /**
     * record writes the ids, customized data and identifier the client put into DTMContext for
     * this callback, e.g. confirm 11 12 data-1 h4-branch.
     */
    public static class TccBranch {
        public void confirm() {
            record("confirm");
        }

        public void cancel() {
            record("cancel");
        }

        private static void record(String action) {
            DTMContext context = DTMContext.getDTMContext();
            // Empty customized data leaves two spaces between the branch id and the identifier, as
            // in cancel 21 22  h4-branch.
            CALLS.add(action + " " + context.getGlobalTxId() + " " + context.getBranchTxId() + " "
                + context.getCustomizedData() + " " + context.getIdentifier());
        }
    }

    @BeforeAll
    static void startCoordinator() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        coordinator = new DtmCoordinatorStub(port);
        coordinator.start();
        PropertiesUtils.modifyConfiguration("dtm-app-name", "h4-app");
        DTMClientConfiguration.getSingleInstance().setAllActiveServers(
            Collections.singletonList(new ActiveServerAddress("127.0.0.1", port, "", "", "", "", 1)));
        // Keys of this map are the identifiers the runner announces to the coordinator.
        DTMClientData.getSingleton().getCallbackProxies().put(BRANCH, callbackProxy());
    }

    private static CallbackProxy callbackProxy() throws NoSuchMethodException {
        CallbackProxy proxy = new CallbackProxy();
        TccBranch bean = new TccBranch();
        proxy.setCommitCallback(new MethodReflectCallback(bean, TccBranch.class.getMethod("confirm"), "confirm", 0));
        proxy.setRollbackCallback(new MethodReflectCallback(bean, TccBranch.class.getMethod("cancel"), "cancel", 0));
        return proxy;
    }

    @AfterAll
    static void stopCoordinator() {
        // Undoes the @BeforeAll setup, then runs runner cycles until every channel has closed.
        DTMClientData.getSingleton().getCallbackProxies().remove(BRANCH);
        DTMClientConfiguration.getSingleInstance().setAllActiveServers(new ArrayList<>());
        PropertiesUtils.modifyConfiguration("dtm-app-name", null);
        coordinator.stop();
        await(() -> !DTMClientData.getSingleton().hasRunningChannels());
    }

    private static void await(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "condition not met in 10 s");
            // Each failed poll runs a runner cycle, so progress that needs the runner can happen
            // before the deadline.
            RUNNER.run();
            sleep(50);
        }
    }

    @BeforeEach
    void connected() {
        await(() -> coordinator.registeredIdentifiers().contains(BRANCH));
    }

    @Test
    void registersIdentifiersAndRefreshesThemWhenCallbacksAreAdded() throws Exception {
        // Adding or removing a proxy changes the announced identifiers on a later runner cycle.
        DTMClientData.getSingleton().getCallbackProxies().put("h4-added", callbackProxy());
        await(() -> coordinator.registeredIdentifiers().contains("h4-added"));
        DTMClientData.getSingleton().getCallbackProxies().remove("h4-added");
        await(() -> !coordinator.registeredIdentifiers().contains("h4-added"));
    }

    @Test
    void phaseTwoEventsRunTheRegisteredCallback() throws Exception {
        CALLS.clear();
        // Each get blocks until the client has answered, so the two callbacks are recorded in this
        // order; the second event carries empty data.
        assertEquals(200, coordinator.phaseTwo(true, 11, 12, BRANCH, "data-1").get(10, TimeUnit.SECONDS)
            .getStatusCode());
        assertEquals(200, coordinator.phaseTwo(false, 21, 22, BRANCH, "").get(10, TimeUnit.SECONDS)
            .getStatusCode());
        assertEquals(Arrays.asList("confirm 11 12 data-1 h4-branch", "cancel 21 22  h4-branch"), CALLS);
    }

    @Test
    void eventsTheClientCannotHandleGetErrorReplies() throws Exception {
        // A message type of 9 gets 401, and a commit whose body is the single byte -1 gets 600.
        assertEquals(401, coordinator.send(BRANCH, (byte) 9, new byte[0]).getStatusCode());
        assertEquals(600, coordinator.send(BRANCH, MessageCodes.BRANCH_COMMIT, new byte[] {-1}).getStatusCode());
        // the coordinator still holds the identifier until the next runner cycle
        CallbackProxy proxy = (CallbackProxy) DTMClientData.getSingleton().getCallbackProxies().remove(BRANCH);
        try {
            // With its proxy removed, the client answers a rollback for the branch with 404;
            // finally puts it back for later tests and @BeforeEach.
            assertEquals(404, coordinator.sendBranchEvent(false, 1, 2, BRANCH, "").getStatusCode());
        } finally {
            DTMClientData.getSingleton().getCallbackProxies().put(BRANCH, proxy);
        }
    }

    @Test
    void reconnectsAfterTheCoordinatorRestartsThoughAnotherServerNeverAnswers() throws Exception {
        coordinator.stop();
        // Waits, running runner cycles meanwhile, until the client has seen the connection drop;
        // the new stub then binds the same port.
        await(() -> !DTMClientData.getSingleton().hasRunningChannels());
        coordinator = new DtmCoordinatorStub(port);
        coordinator.start();
        // accepts connections (the kernel does), never reads or answers
        try (ServerSocket silent = new ServerSocket(0)) {
            // The silent server is listed before the real one.
            DTMClientConfiguration.getSingleInstance().setAllActiveServers(Arrays.asList(
                new ActiveServerAddress("127.0.0.1", silent.getLocalPort(), "", "", "", "", 1),
                new ActiveServerAddress("127.0.0.1", port, "", "", "", "", 1)));
            // Runs off the test thread; the loop below checks that registration with the real stub
            // still finishes within 5 s while the other server never replies.
            CompletableFuture.runAsync(RUNNER);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            while (!coordinator.registeredIdentifiers().contains(BRANCH) && System.nanoTime() < deadline) {
                sleep(50);
            }
            assertTrue(coordinator.registeredIdentifiers().contains(BRANCH), "not registered in 5 s");
        } finally {
            // Restores the single-server list even when the assertion fails.
            DTMClientConfiguration.getSingleInstance().setAllActiveServers(
                Collections.singletonList(new ActiveServerAddress("127.0.0.1", port, "", "", "", "", 1)));
        }
    }

    @Test
    void aResentGlobalEndTheCoordinatorRefusesIsQueuedAgain() {
        Queue<ReTryGlobalEndEventEntity> queue = DTMClientData.getSingleton().getGlobalEndedEventsForNeverTimeout();
        // A resend of a global-ended event for id 404, which the coordinator rejects as unknown.
        ReTryGlobalEndEventEntity unknown = new ReTryGlobalEndEventEntity("127.0.0.1:" + port, "",
            TransactionGlobalEndedEvent.newBuilder().setTransactionGlobalId(404).setTransactionStatus(true).build());
        queue.add(unknown);
        try {
            RUNNER.run();
            // One runner cycle resends the event; after 1 s the same entity is back as the queue's
            // only element, not dropped.
            sleep(1000);
            assertEquals(Collections.singletonList(unknown), new ArrayList<>(queue));
        } finally {
            // Empties the queue so later runner cycles don't keep resending.
            queue.clear();
        }
    }

    @Test
    void syncCallFailsOnTimeoutAndOnAClosedChannel() {
        Channel channel = DTMClientData.getSingleton().getFullRunChannelList().get(0).getChannel();
        long start = System.nanoTime();
        // With a 300 ms timeout and no reply, the call throws RPCException no earlier than 300 ms
        // after it started.
        assertThrows(RPCException.class, () -> InvokerProxy.getSingleInstance().syncCall(NEVER_ANSWERED, channel,
            TimeUnit.MILLISECONDS.toNanos(300)));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));

        // Closes the channel 200 ms in; the call without an explicit timeout must then fail well
        // within 5 s rather than waiting out its timeout.
        CompletableFuture.runAsync(() -> {
            sleep(200);
            channel.close();
        });
        start = System.nanoTime();
        assertThrows(RPCException.class, () -> InvokerProxy.getSingleInstance().syncCall(NEVER_ANSWERED, channel));
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
    }

    /**
     * Restores the interrupt flag instead of throwing, so lambdas and polling loops can call it
     * without handling InterruptedException.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
