/*
 * Connects to a server over Netty, registers on the new channel and dispatches what the server
 * sends afterwards. registerToServer connects through a shared bootstrap, sends the register
 * message as a synchronous InvokerProxy call and keeps the channel only on a status 200 answer.
 * InboundHandler, the last pipeline stage, hands responses and closed channels to InvokerProxy and
 * passes configuration pushes and requests to overridable hooks. Writer idleness triggers
 * sendHeartBeat. Subclasses supply buildRegisterData and may override the register code and the
 * hooks.
 */
package com.huawei.fusionstage.middleware.dtm.rpc.api.proxy.impl;

import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;
import com.huawei.fusionstage.middleware.dtm.common.exception.PropertiesInvalidException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.Response;
import com.huawei.fusionstage.middleware.dtm.common.proxy.IClientProxy;
import com.huawei.fusionstage.middleware.dtm.rpc.InvokerProxy;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.lang.invoke.MethodHandles;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;

/**
 * Client side of a connection to a server: a frame is a varint length and a protobuf
 * MessageWrapper. Responses go to the waiting InvokerProxy call, configuration pushes to
 * {@link #refreshAllData}, heartbeats are dropped, every other frame is a request for
 * {@link #handleRequest}. A heartbeat is sent after HEARTBEAT_INTERVAL_SECONDS without writes.
 */
public abstract class AbstractClientProxyBase implements IClientProxy<Channel> {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final int HEARTBEAT_INTERVAL_SECONDS = 5;

    private static final int CONNECT_TIMEOUT_MILLIS = 3000;

    /**
     * Shared by every proxy instance; 0 threads lets Netty pick its default count, and daemon
     * threads do not keep the JVM running.
     */
    private static final EventLoopGroup WORKER_GROUP =
        new NioEventLoopGroup(0, new DefaultThreadFactory("dtm-Client-Netty-Worker", true));

    /**
     * Channel of a proxy that keeps one server connection.
     */
    protected Channel serverChannel;

    /**
     * Address ("host:port") that proxy connects to.
     */
    protected String serverPropertyAddress;

    /**
     * One per proxy instance; DefaultThreadFactory built with only a name makes non-daemon
     * threads.
     */
    protected ScheduledExecutorService clientProxyReConnector =
        Executors.newSingleThreadScheduledExecutor(new DefaultThreadFactory("dtm-Client-Proxy-Reconnector"));

    /**
     * Countdown that throttles the log of failed reconnects.
     */
    protected int connectLogCount;

    private final Bootstrap bootstrap = new Bootstrap().group(WORKER_GROUP).channel(NioSocketChannel.class)
        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS)
        .option(ChannelOption.TCP_NODELAY, true)
        .handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                // Inbound frames pass the varint frame decoder, then the protobuf decoder.
                // Outbound frames run in reverse order: ProtobufEncoder, then the length
                // prepender. IdleStateHandler watches writes only, so after 5 seconds without a
                // write it fires the event that userEventTriggered answers with a heartbeat.
                ch.pipeline().addLast(new IdleStateHandler(0, HEARTBEAT_INTERVAL_SECONDS, 0),
                    new ProtobufVarint32FrameDecoder(), new ProtobufDecoder(MessageWrapper.getDefaultInstance()),
                    new ProtobufVarint32LengthFieldPrepender(), new ProtobufEncoder(), new InboundHandler());
            }
        });

    /**
     * Register data sent right after connecting.
     *
     * @return protobuf body
     * @throws PropertiesInvalidException when a property the data needs is missing
     */
    public abstract byte[] buildRegisterData() throws PropertiesInvalidException;

    /**
     * Code of the register message, answered by a Response with status 200.
     *
     * @return message code
     */
    protected byte registerMessageCode() {
        return MessageCodes.TRANSACTION_REGISTER;
    }

    /**
     * Connects to the address and registers.
     *
     * @param address "host:port"
     * @return the registered channel, or null when the connection or the registration failed
     */
    @Override
    public Channel registerToServer(String address) {
        Channel channel = null;
        try {
            int colon = address.lastIndexOf(':');
            // sync() blocks until the connect finishes and rethrows its failure, including a
            // timeout after CONNECT_TIMEOUT_MILLIS.
            channel = bootstrap.connect(new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1).trim()))).sync().channel();
            // Waits up to InvokerProxy's default timeout, then parses the response body as a
            // Response.
            Response response = Response.parseFrom(InvokerProxy.getSingleInstance().syncCall(
                MessageBuilder.eventMsgWrapperBuild(registerMessageCode(), buildRegisterData()), channel)
                .getMessageBytes());
            if (response.getStatusCode() != 200) {
                LOGGER.error("Register to {} failed with status {}: {}", address, response.getStatusCode(),
                    response.getMessage());
                // The connected channel is closed so that a refused registration leaves no open
                // socket behind.
                channel.close();
                return null;
            }
            return channel;
        } catch (Exception e) {
            LOGGER.error("Connect to {} failed, error message: {}", address, e.getMessage());
            // channel is still null when the connect itself failed, so only a connected channel is
            // closed.
            if (channel != null) {
                channel.close();
            }
            return null;
        }
    }

    public boolean isConnected() {
        // A null channel counts as not connected.
        return serverChannel != null && serverChannel.isActive();
    }

    protected void sendHeartBeat(Channel channel) {
        // Written without waiting for the result, so a failed heartbeat write is not reported.
        channel.writeAndFlush(MessageBuilder.eventMsgWrapperBuild(MessageCodes.HEARTBEAT, new byte[0]));
    }

    /**
     * Takes a configuration pushed by the server.
     *
     * @param channel channel it came on
     * @param configData configuration JSON
     * @throws ConfigException when the configuration is invalid
     */
    protected void refreshAllData(Channel channel, String configData) throws ConfigException {
        // By default the push is dropped with a warning; a subclass that takes configuration
        // overrides this.
        LOGGER.warn("Configuration push from {} ignored.", channel.remoteAddress());
    }

    protected void handleRequest(Channel channel, MessageWrapper message) {
        LOGGER.warn("Request with code {} from {} ignored.", message.getMessageCode(), channel.remoteAddress());
    }

    /**
     * Hook with no default work, called after InvokerProxy has failed the channel's pending calls.
     */
    protected void handleChannelInactive(Channel channel) {
    }

    private class InboundHandler extends SimpleChannelInboundHandler<MessageWrapper> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, MessageWrapper message) {
            // Dispatch is by message code; any code other than the three handled here goes to
            // handleRequest.
            switch (message.getMessageCode()) {
                case MessageCodes.RESPONSE:
                    InvokerProxy.getSingleInstance().receiveResponse(message);
                    break;
                // Incoming heartbeats are discarded without a reply.
                case MessageCodes.HEARTBEAT:
                    break;
                case MessageCodes.CONFIG_PUSH:
                    try {
                        refreshAllData(ctx.channel(), message.getMessageBytes().toStringUtf8());
                    } catch (ConfigException e) {
                        LOGGER.error("Invalid configuration from {}: {}", ctx.channel().remoteAddress(), e.getMessage());
                    }
                    break;
                default:
                    handleRequest(ctx.channel(), message);
                    break;
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Failing pending calls first wakes their waiters now rather than at their timeout,
            // before the subclass hook runs.
            InvokerProxy.getSingleInstance().channelClosed(ctx.channel());
            handleChannelInactive(ctx.channel());
            super.channelInactive(ctx);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // Only writer idleness is configured, so an IdleStateEvent here means no write for
            // HEARTBEAT_INTERVAL_SECONDS; the heartbeat write restarts that timer.
            if (evt instanceof IdleStateEvent) {
                sendHeartBeat(ctx.channel());
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOGGER.error("Channel {} failed, closing it: {}", ctx.channel(), cause.getMessage());
            // Closing leads to channelInactive, which fails the channel's pending calls and then
            // calls handleChannelInactive.
            ctx.close();
        }
    }
}
