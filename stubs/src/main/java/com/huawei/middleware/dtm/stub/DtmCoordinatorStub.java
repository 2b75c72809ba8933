package com.huawei.middleware.dtm.stub;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ActiveServerAddress;
import com.huawei.fusionstage.middleware.dtm.common.configuration.entity.ClientConfigEntity;
import com.huawei.fusionstage.middleware.dtm.common.exception.RPCException;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionBranchCommitEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionBranchRollBackEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionRegisterEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.Response;
import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;
import com.huawei.fusionstage.middleware.dtm.rpc.InvokerProxy;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the real coordinator server, for tests only: a plain program, not a rebuild of the
 * server. It listens on a loopback port and speaks the client's protocol (varint-framed protobuf
 * MessageWrapper, codes in MessageCodes):
 * - register (code 2): keeps the identifiers of the channel, answers 200;
 * - phase two: sends a branch commit (7) or rollback (8) to a channel whose registered identifiers
 * hold the branch identifier, and retries until the answer is 200 (405, a rollback that cannot
 * succeed because another writer changed the rows, is given up);
 * - global and branch transactions (3, 4, 5, 6), lock queries (16) and timeout checks (21): see
 * StubTransactions;
 * - service center: answers a register (22) with 200 and pushes (23) the client configuration,
 * whose active server is this stand-in unless {@link #setClientConfig} gave another one.
 * Other requests are answered with status 501. Start: {@code main <port> [<http port>]}; with an http
 * port it also serves the config endpoint naming itself (StubConfigEndpoint).
 */
public class DtmCoordinatorStub {
    private static final long CALL_TIMEOUT_NS = TimeUnit.SECONDS.toNanos(10);

    private static final long RETRY_INTERVAL_MS = 500;

    private final int port;

    private final EventLoopGroup group = new NioEventLoopGroup();

    private final ExecutorService phaseTwoExecutor = Executors.newCachedThreadPool();

    /**
     * Registered identifiers by client channel.
     */
    private final Map<Channel, Set<String>> identifiers = new ConcurrentHashMap<>();

    private final StubTransactions transactions = new StubTransactions(this);

    /**
     * Channels of registered service-center clients.
     */
    private final Set<Channel> serviceCenterClients = ConcurrentHashMap.newKeySet();

    private volatile ClientConfigEntity clientConfig;

    private Channel serverChannel;

    public DtmCoordinatorStub(int port) {
        this.port = port;
        ClientConfigEntity config = new ClientConfigEntity();
        config.setAllActiveServers(Collections.singletonList(
                new ActiveServerAddress("127.0.0.1", port, "", "", "", "", 1)));
        config.setConfigUpdateTime(System.currentTimeMillis());
        config.setActiveServerUpdateTime(config.getConfigUpdateTime());
        clientConfig = config;
    }

    /**
     * Sets the client configuration and pushes it to every registered service-center client.
     *
     * @param config configuration
     */
    public void setClientConfig(ClientConfigEntity config) {
        clientConfig = config;
        serviceCenterClients.forEach(this::pushClientConfig);
    }

    private void pushClientConfig(Channel channel) {
        channel.writeAndFlush(MessageBuilder.eventMsgWrapperBuild(MessageCodes.CONFIG_PUSH,
                JacksonUtils.writeValueAsString(clientConfig).getBytes(StandardCharsets.UTF_8)));
    }

    public static void main(String[] args) throws InterruptedException, IOException {
        DtmCoordinatorStub coordinator = new DtmCoordinatorStub(Integer.parseInt(args[0]));
        coordinator.start();
        System.out.println("Stand-in coordinator listening on 127.0.0.1:" + coordinator.port);
        if (args.length > 1) {
            StubConfigEndpoint endpoint = new StubConfigEndpoint(Integer.parseInt(args[1]), coordinator.port);
            System.out.println("Stand-in config endpoint (dtm.proxy.endpoint): " + endpoint.endpoint());
        }
        coordinator.serverChannel.closeFuture().sync();
    }

    public void start() throws InterruptedException {
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new ProtobufVarint32FrameDecoder(),
                                new ProtobufDecoder(MessageWrapper.getDefaultInstance()),
                                new ProtobufVarint32LengthFieldPrepender(), new ProtobufEncoder(), new Handler());
                    }
                }).bind("127.0.0.1", port).sync().channel();
    }

    /**
     * Closes the port and every client connection.
     */
    public void stop() {
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        phaseTwoExecutor.shutdownNow();
    }

    /**
     * Identifiers registered by all connected clients.
     *
     * @return identifiers
     */
    public Set<String> registeredIdentifiers() {
        Set<String> all = new HashSet<>();
        identifiers.values().forEach(all::addAll);
        return all;
    }

    /**
     * Phase two of one branch: sends the event until a client holding the identifier answers 200,
     * or 405 (rollback not possible: retrying cannot help).
     *
     * @param commit commit (7) or rollback (8)
     * @param globalId global transaction id
     * @param branchId branch id
     * @param identifier branch identifier
     * @param customizedData customized data of the branch
     * @return completes with the 200 or 405 answer
     */
    public CompletableFuture<Response> phaseTwo(boolean commit, long globalId, long branchId, String identifier,
            String customizedData) {
        return CompletableFuture.supplyAsync(() -> {
            while (true) {
                try {
                    Response response = sendBranchEvent(commit, globalId, branchId, identifier, customizedData);
                    if (response.getStatusCode() == 200 || response.getStatusCode() == 405) {
                        return response;
                    }
                } catch (RPCException | InvalidProtocolBufferException e) {
                    // no client holds the identifier right now, or it did not answer: retry
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL_MS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, phaseTwoExecutor);
    }

    /**
     * Sends a branch commit or rollback event once and returns the client's answer.
     *
     * @param commit commit (7) or rollback (8)
     * @param globalId global transaction id
     * @param branchId branch id
     * @param identifier branch identifier
     * @param customizedData customized data of the branch
     * @return answer
     * @throws RPCException when no client holds the identifier or it does not answer
     * @throws InvalidProtocolBufferException when the answer is not a Response
     */
    public Response sendBranchEvent(boolean commit, long globalId, long branchId, String identifier,
            String customizedData) throws RPCException, InvalidProtocolBufferException {
        byte[] body = commit
                ? TransactionBranchCommitEvent.newBuilder().setTransactionGlobalId(globalId)
                        .setTransactionBranchId(branchId).setBranchIdentifier(identifier)
                        .setCustomizedData(customizedData).build().toByteArray()
                : TransactionBranchRollBackEvent.newBuilder().setTransactionGlobalId(globalId)
                        .setTransactionBranchId(branchId).setBranchIdentifier(identifier)
                        .setCustomizedData(customizedData).build().toByteArray();
        return send(identifier, commit ? MessageCodes.BRANCH_COMMIT : MessageCodes.BRANCH_ROLLBACK, body);
    }

    /**
     * Sends a request to a client that registered the identifier and returns its answer.
     *
     * @param identifier registered identifier
     * @param code message code
     * @param body message body
     * @return answer
     * @throws RPCException when no client holds the identifier or it does not answer
     * @throws InvalidProtocolBufferException when the answer is not a Response
     */
    public Response send(String identifier, byte code, byte[] body)
            throws RPCException, InvalidProtocolBufferException {
        Channel channel = identifiers.entrySet().stream().filter(entry -> entry.getValue().contains(identifier))
                .map(Map.Entry::getKey).findFirst()
                .orElseThrow(() -> new RPCException("No client registered identifier " + identifier));
        MessageWrapper answer = InvokerProxy.getSingleInstance().syncCall(
                MessageBuilder.eventMsgWrapperBuild(code, body), channel, CALL_TIMEOUT_NS);
        return Response.parseFrom(answer.getMessageBytes());
    }

    /**
     * Runs the task off the event loop after the delay, unless the stand-in stopped before.
     *
     * @param task task
     * @param delayMs delay in milliseconds
     */
    void schedule(Runnable task, long delayMs) {
        group.schedule(() -> phaseTwoExecutor.execute(task), delayMs, TimeUnit.MILLISECONDS);
    }

    static void reply(Channel channel, MessageWrapper request, int statusCode, String message) {
        channel.writeAndFlush(MessageBuilder.responseMsgWrapperBuild(request.getInvokeId(), MessageCodes.RESPONSE,
                Response.newBuilder().setStatusCode(statusCode).setMessage(message).build().toByteArray()));
    }

    private class Handler extends SimpleChannelInboundHandler<MessageWrapper> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, MessageWrapper message) throws Exception {
            switch (message.getMessageCode()) {
                case MessageCodes.RESPONSE:
                    InvokerProxy.getSingleInstance().receiveResponse(message);
                    break;
                case MessageCodes.HEARTBEAT:
                    break;
                case MessageCodes.TRANSACTION_REGISTER:
                    TransactionRegisterEvent event = TransactionRegisterEvent.parseFrom(message.getMessageBytes());
                    identifiers.put(ctx.channel(), new HashSet<>(event.getIdentifiersList()));
                    reply(ctx.channel(), message, 200, "");
                    break;
                case MessageCodes.SERVICE_CENTER_REGISTER:
                    serviceCenterClients.add(ctx.channel());
                    reply(ctx.channel(), message, 200, "");
                    pushClientConfig(ctx.channel());
                    break;
                case MessageCodes.GLOBAL_STARTED:
                case MessageCodes.GLOBAL_ENDED:
                case MessageCodes.BRANCH_STARTED:
                case MessageCodes.BRANCH_ENDED:
                case MessageCodes.LOCK_OPERATE:
                    // off the event loop: a global end may wait for phase two, whose answers arrive here
                    phaseTwoExecutor.execute(() -> transactions.handle(ctx.channel(), message));
                    break;
                default:
                    reply(ctx.channel(), message, 501, "code " + message.getMessageCode() + " not handled");
                    break;
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            identifiers.remove(ctx.channel());
            serviceCenterClients.remove(ctx.channel());
            InvokerProxy.getSingleInstance().channelClosed(ctx.channel());
        }
    }
}
