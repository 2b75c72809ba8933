/*
 * Checks that the DTM context set on a consumer thread reaches the provider over a ServiceComb
 * REST call, and that the provider thread's context is reset once the call is over. The start hook
 * picks a free port, publishes IdsProvider as schema "ids", starts the engine and builds a proxy
 * to it. The test fills the caller's context and calls seen(), which stores the provider's context
 * object in a static field for later checks. After the caller's context is cleared, a second call
 * must show the default values.
 */
package com.huawei.middleware.dtm.servicecomb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.huawei.middleware.dtm.client.context.DTMContext;

import java.net.ServerSocket;

import org.apache.servicecomb.core.SCBEngine;
import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.apache.servicecomb.provider.pojo.Invoker;
import org.apache.servicecomb.swagger.invocation.context.ContextUtils;
import org.apache.servicecomb.swagger.invocation.context.InvocationContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A consumer and a provider of one microservice in one JVM (handler chains and the local service
 * center from the test resources), calling each other over ServiceComb's REST transport.
 */
class ServiceCombHandlersTest {
    /**
     * Written on a provider thread and read on the test thread after the call returns, hence
     * volatile.
     */
    private static volatile DTMContext providerContext;

    private static Ids ids;

    public interface Ids {
        String seen();
    }

    public static class IdsProvider implements Ids {
        @Override
        public String seen() {
            // Kept so the test can later check that this object is not the caller's and that it
            // was cleared after the call.
            providerContext = DTMContext.getDTMContext();
            return providerContext.getGlobalTxId() + "," + providerContext.getBranchTxId() + ","
                + providerContext.getTraceId();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed before the engine binds
        // it, so the property names a port that was free a moment earlier.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("servicecomb.rest.address", "127.0.0.1:" + socket.getLocalPort());
        }
        // Added before BeanUtils.init starts the engine, so the "ids" schema exists when the
        // engine comes up.
        SCBEngine.getInstance().addProducerMeta("ids", new IdsProvider());
        BeanUtils.init();
        // Blocks until the engine is up, so building the proxy and the first call do not race the
        // start.
        SCBEngine.getInstance().waitStatusUp();
        ids = Invoker.createProxy("dtm-servicecomb-test", "ids", Ids.class);
    }

    @AfterAll
    static void stop() {
        SCBEngine.getInstance().destroy();
    }

    @Test
    void contextReachesProviderThreadAndIsClearedAfterTheCall() throws Exception {
        DTMContext context = DTMContext.getDTMContext();
        context.setGlobalTxId(31);
        context.setBranchTxId(32);
        context.setChannelKey("127.0.0.1:9000");
        // the provider takes the trace id from the invocation context, not from the DTM header
        ContextUtils.setInvocationContext(new InvocationContext());
        ContextUtils.getInvocationContext().addContext("X-B3-TraceId", "trace-33");
        try {
            // Both ids come from the caller's DTMContext, while the trace id comes from the
            // invocation context set above.
            assertEquals("31,32,trace-33", ids.seen());
            // A distinct object shows that the values were carried across to the provider thread
            // rather than shared with the caller.
            assertNotSame(context, providerContext);
        } finally {
            // Cleared in finally so that a failed assertion does not leave ids on this thread for
            // later tests.
            context.clearThreadContext();
            ContextUtils.removeInvocationContext();
        }
        // The provider may clear its context only after the caller already has the response, so
        // this polls up to 100 times at 20 ms (about 2 s) until the global id is back to -1.
        for (int i = 0; i < 100 && providerContext.getGlobalTxId() != -1; i++) {
            Thread.sleep(20);
        }
        assertEquals(-1, providerContext.getBranchTxId());
        assertEquals(-1, providerContext.getGlobalTxId());

        // With no caller context and no invocation context, both ids are -1 and the trace id part
        // is empty.
        assertEquals("-1,-1,", ids.seen());
    }
}
