/*
 * Checks that the interceptor registered by DtmWebConfig, run through MockMvc, loads the DTM
 * context from the DTM_CONTEXT_KEY request header for the length of a request and leaves the
 * thread clear afterwards. The header is built by filling this thread's context, serialising
 * getContextData() to JSON and then clearing the context, so the header is the only way ids 51 and
 * 52 can reach the controller. Requests with no header, or with one that is not JSON, are served
 * with -1 ids.
 */
package com.huawei.middleware.dtm.springcloud.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;
import com.huawei.middleware.dtm.client.context.DTMContext;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

class DtmProviderInterceptorTest {
    @RestController
    static class IdsController {
        @GetMapping("/ids")
        String ids() {
            // MockMvc runs the request on the calling thread, so this is the test thread's context
            // as well.
            DTMContext context = DTMContext.getDTMContext();
            return context.getGlobalTxId() + "," + context.getBranchTxId();
        }
    }

    @Configuration
    @EnableWebMvc
    @Import({DtmWebConfig.class, IdsController.class})
    static class App {
    }

    @Test
    void requestWithHeaderRunsInsideTheTransactionAndLeavesTheThreadClear() throws Exception {
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(App.class);
        // A web application context needs a servlet context before refresh; MockServletContext
        // supplies one without a container.
        spring.setServletContext(new MockServletContext());
        spring.refresh();
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(spring).build();

        DTMContext context = DTMContext.getDTMContext();
        context.setGlobalTxId(51);
        context.setBranchTxId(52);
        context.setChannelKey("127.0.0.1:9000");
        String header = JacksonUtils.writeValueAsString(DTMContext.getContextData());
        // Cleared so that the ids can reach the controller only through the header.
        context.clearThreadContext();

        assertEquals("51,52", mvc.perform(get("/ids").header(DTMContext.DTM_CONTEXT_KEY, header))
            .andReturn().getResponse().getContentAsString());
        // Because the request ran on this thread, these show that the interceptor cleared the
        // context once the request finished.
        assertEquals(-1, context.getGlobalTxId());
        assertEquals(-1, context.getBranchTxId());

        assertEquals("-1,-1", mvc.perform(get("/ids")).andReturn().getResponse().getContentAsString());
        // a header that does not parse is only logged: the request is still served, outside
        assertEquals("-1,-1", mvc.perform(get("/ids").header(DTMContext.DTM_CONTEXT_KEY, "{not json"))
            .andReturn().getResponse().getContentAsString());
        spring.close();
    }
}
