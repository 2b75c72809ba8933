package com.huawei.middleware.dtm.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the DTM proxy's config endpoint, for tests only: a plain JDK HTTP server on a
 * loopback port that answers the two paths the client's ConfigOperatorImpl asks for, naming the
 * stand-in coordinator as the one active server of group 1:
 * - GET /config/serverGroupId?dtmAppName=... -> {"data":1}
 * - GET /config/activeServers?serverGroupId=1 -> {"data":[{"serverLocalId":0,"masterIp":"127.0.0.1:port","eip":""}]}
 * (another group: an empty list). Other paths answer 404.
 */
public class StubConfigEndpoint {
    static final int SERVER_GROUP_ID = 1;

    private final HttpServer server;

    /**
     * @param httpPort port of the endpoint (0: any free port)
     * @param coordinatorPort loopback port of the stand-in coordinator
     * @throws IOException when the port cannot be bound
     */
    public StubConfigEndpoint(int httpPort, int coordinatorPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        server.createContext("/config/serverGroupId", exchange -> reply(exchange, "{\"data\":" + SERVER_GROUP_ID + "}"));
        server.createContext("/config/activeServers", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean ours = query != null && query.contains("serverGroupId=" + SERVER_GROUP_ID);
            reply(exchange, ours ? "{\"data\":[{\"serverLocalId\":0,\"masterIp\":\"127.0.0.1:" + coordinatorPort
                + "\",\"eip\":\"\"}]}" : "{\"data\":[]}");
        });
        server.start();
    }

    /**
     * @return "http://127.0.0.1:port", the value of dtm.proxy.endpoint
     */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
