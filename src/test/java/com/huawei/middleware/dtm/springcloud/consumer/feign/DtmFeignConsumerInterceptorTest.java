/*
 * Checks that a Feign client using the RequestInterceptor bean from DtmFeignConsumerConfig sends
 * the caller thread's DTM ids in the SS_DTM_CONTEXT_KEY header. A JDK HTTP server on a loopback
 * port echoes that header back as the response body, which the test parses as a JSON map. A call
 * made while the context holds 41, 42 and a channel key must carry all three, and a call made
 * after the context is cleared must carry -1 for both ids.
 */
package com.huawei.middleware.dtm.springcloud.consumer.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;
import com.huawei.middleware.dtm.client.context.DTMContext;

import com.sun.net.httpserver.HttpServer;

import feign.Feign;
import feign.RequestInterceptor;
import feign.RequestLine;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class DtmFeignConsumerInterceptorTest {
    interface Echo {
        @RequestLine("GET /header")
        String header();
    }

    @Test
    void feignCallCarriesTheContextHeader() throws Exception {
        // Port 0 picks any free loopback port, and a backlog of 0 leaves the queue length to the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/header", exchange -> {
            // String.valueOf turns a missing header into the text "null" instead of throwing on
            // getBytes.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("SS_DTM_CONTEXT_KEY"))
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try (AnnotationConfigApplicationContext spring =
                 new AnnotationConfigApplicationContext(DtmFeignConsumerConfig.class)) {
            // Only the interceptor is taken from Spring; everything else is Feign's default
            // builder setup.
            Echo echo = Feign.builder()
                .requestInterceptor(spring.getBean(RequestInterceptor.class))
                .target(Echo.class, "http://127.0.0.1:" + server.getAddress().getPort());

            DTMContext context = DTMContext.getDTMContext();
            context.setGlobalTxId(41);
            context.setBranchTxId(42);
            context.setChannelKey("127.0.0.1:9000");
            Map<String, String> inside;
            try {
                inside = JacksonUtils.parseToMap(echo.header(), String.class, String.class);
            } finally {
                // Cleared in finally so the thread holds no ids even if the call throws.
                context.clearThreadContext();
            }
            assertEquals("41", inside.get(DTMContext.GLOBAL_TX_ID_KEY));
            assertEquals("42", inside.get(DTMContext.BRANCH_TX_ID_KEY));
            assertEquals("127.0.0.1:9000", inside.get(DTMContext.BRANCH_CHANNEL_KEY));

            // The interceptor still sends the header after the context is cleared, now with -1 for
            // both ids.
            Map<String, String> outside = JacksonUtils.parseToMap(echo.header(), String.class, String.class);
            assertEquals("-1", outside.get(DTMContext.GLOBAL_TX_ID_KEY));
            assertEquals("-1", outside.get(DTMContext.BRANCH_TX_ID_KEY));
        } finally {
            server.stop(0);
        }
    }
}
