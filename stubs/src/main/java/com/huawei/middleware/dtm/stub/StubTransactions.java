package com.huawei.middleware.dtm.stub;

import static com.huawei.middleware.dtm.stub.DtmCoordinatorStub.reply;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.fusionstage.middleware.dtm.common.exception.RPCException;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.LockOperateEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionBranchEndedEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionBranchStartedEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionGlobalEndedEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionGlobalStartedEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionTimeoutCheckEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.TransactionIdResponse;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the stand-in coordinator (tests only, see DtmCoordinatorStub): global transactions and
 * their branches in memory. Answers global start/end (3/4), branch start/end (5/6) and lock
 * queries (16). At global end it drives phase two through the coordinator: commit to TCC (0) and
 * database (2) branches in start order, rollback to every branch in reverse order; with
 * enableGlobalSyncType the end is answered after phase two, else at once. A branch that ends
 * with status false (its try failed) is dropped and gets no phase two. Lock keys of a branch
 * ("t1:k1,k2;t2:k3", scoped by the branch identifier, which for a database branch is the db url of
 * code 16) stay held until its transaction finished phase two; another transaction asking for one
 * gets 700. A global transaction that outlives its timeout (ms, 0 = never) is rolled back; with
 * "timeout-check-switch" on in its optional data, the client that registered its app name is asked
 * first (code 21) and an answer 200 commits it instead.
 */
class StubTransactions {
    private final DtmCoordinatorStub coordinator;

    private final AtomicLong ids = new AtomicLong();

    private final Map<Long, GlobalTx> globals = new ConcurrentHashMap<>();

    private final Map<String, Long> locks = new ConcurrentHashMap<>();

    StubTransactions(DtmCoordinatorStub coordinator) {
        this.coordinator = coordinator;
    }

    void handle(Channel channel, MessageWrapper message) {
        try {
            switch (message.getMessageCode()) {
                case MessageCodes.GLOBAL_STARTED:
                    TransactionGlobalStartedEvent started = TransactionGlobalStartedEvent.parseFrom(
                            message.getMessageBytes());
                    long globalId = ids.incrementAndGet();
                    globals.put(globalId, new GlobalTx(started.getEnableGlobalSyncType(), started.getGlobalAppName(),
                            "on".equals(started.getOptionalDataMap().get("timeout-check-switch"))));
                    replyId(channel, message, 200, "", globalId);
                    if (started.getTimeout() > 0) {
                        coordinator.schedule(() -> checkTimeout(globalId), started.getTimeout());
                    }
                    break;
                case MessageCodes.GLOBAL_ENDED:
                    endGlobal(channel, message, TransactionGlobalEndedEvent.parseFrom(message.getMessageBytes()));
                    break;
                case MessageCodes.BRANCH_STARTED:
                    startBranch(channel, message, TransactionBranchStartedEvent.parseFrom(message.getMessageBytes()));
                    break;
                case MessageCodes.BRANCH_ENDED:
                    TransactionBranchEndedEvent ended = TransactionBranchEndedEvent.parseFrom(message.getMessageBytes());
                    GlobalTx tx = globals.get(ended.getTransactionGlobalId());
                    Branch branch = tx == null ? null : tx.branches.stream()
                            .filter(b -> b.id == ended.getTransactionBranchId()).findFirst().orElse(null);
                    if (branch == null) {
                        reply(channel, message, 404, "No branch " + ended.getTransactionBranchId());
                        break;
                    }
                    branch.customizedData = ended.getCustomizedData();
                    if (!ended.getTransactionStatus()) {
                        // a branch whose try failed holds nothing for phase two to end
                        tx.branches.remove(branch);
                    }
                    reply(channel, message, 200, "");
                    break;
                case MessageCodes.LOCK_OPERATE:
                    LockOperateEvent lock = LockOperateEvent.parseFrom(message.getMessageBytes());
                    boolean free = lockKeys(lock.getDbUrl(), lock.getLockData()).stream().allMatch(
                            key -> locks.getOrDefault(key, lock.getTransactionGlobalId()) == lock.getTransactionGlobalId());
                    reply(channel, message, free ? 200 : 700, free ? "" : "Lock key conflict");
                    break;
                default:
                    reply(channel, message, 501, "code " + message.getMessageCode() + " not handled");
            }
        } catch (InvalidProtocolBufferException e) {
            reply(channel, message, 600, e.getMessage());
        }
    }

    private void startBranch(Channel channel, MessageWrapper message, TransactionBranchStartedEvent event) {
        GlobalTx tx = globals.get(event.getTransactionGlobalId());
        if (tx == null || tx.ending) {
            replyId(channel, message, 404, "Global transaction " + event.getTransactionGlobalId() + " is not running",
                    -1L);
            return;
        }
        List<String> keys = lockKeys(event.getBranchIdentifier(), event.getLockData());
        synchronized (locks) {
            if (keys.stream().anyMatch(key -> locks.getOrDefault(key, event.getTransactionGlobalId())
                    != event.getTransactionGlobalId())) {
                replyId(channel, message, 700, "Lock key conflict", -1L);
                return;
            }
            keys.forEach(key -> locks.put(key, event.getTransactionGlobalId()));
        }
        Branch branch = new Branch(ids.incrementAndGet(), event.getBranchIdentifier(), event.getPattern());
        tx.branches.add(branch);
        replyId(channel, message, 200, "", branch.id);
    }

    private void endGlobal(Channel channel, MessageWrapper message, TransactionGlobalEndedEvent event) {
        long globalId = event.getTransactionGlobalId();
        GlobalTx tx = globals.get(globalId);
        if (tx == null || !tx.startEnding()) {
            reply(channel, message, 404, "No global transaction " + globalId);
            return;
        }
        CompletableFuture<?> finished = finish(globalId, tx, event.getTransactionStatus());
        if (tx.syncType) {
            finished.join();
        }
        reply(channel, message, 200, "");
    }

    private void checkTimeout(long globalId) {
        GlobalTx tx = globals.get(globalId);
        if (tx == null || !tx.startEnding()) {
            return;
        }
        boolean commit = false;
        if (tx.timeoutCheck) {
            try {
                commit = coordinator.send(tx.appName, MessageCodes.TIMEOUT_CHECK, TransactionTimeoutCheckEvent
                        .newBuilder().setTransactionGlobalId(globalId).setGlobalAppName(tx.appName).build()
                        .toByteArray()).getStatusCode() == 200;
            } catch (RPCException | InvalidProtocolBufferException e) {
                // no client answered: roll back
            }
        }
        finish(globalId, tx, commit);
    }

    private CompletableFuture<?> finish(long globalId, GlobalTx tx, boolean commit) {
        List<Branch> branches = new ArrayList<>(tx.branches);
        if (!commit) {
            Collections.reverse(branches);
        }
        CompletableFuture<?> phaseTwo = CompletableFuture.completedFuture(null);
        for (Branch branch : branches) {
            // a committed Saga branch has nothing to do
            if (!commit || branch.pattern != 1) {
                phaseTwo = phaseTwo.thenCompose(done -> coordinator.phaseTwo(commit, globalId, branch.id,
                        branch.identifier, branch.customizedData));
            }
        }
        return phaseTwo.thenRun(() -> {
            globals.remove(globalId);
            locks.values().removeIf(holder -> holder == globalId);
        });
    }

    private static List<String> lockKeys(String scope, String lockData) {
        List<String> keys = new ArrayList<>();
        for (String table : lockData.split(";")) {
            int colon = table.indexOf(':');
            if (colon > 0) {
                for (String key : table.substring(colon + 1).split(",")) {
                    keys.add(scope + "|" + table.substring(0, colon) + ":" + key);
                }
            }
        }
        return keys;
    }

    private static void replyId(Channel channel, MessageWrapper request, int statusCode, String message, long id) {
        channel.writeAndFlush(MessageBuilder.responseMsgWrapperBuild(request.getInvokeId(), MessageCodes.RESPONSE,
                TransactionIdResponse.newBuilder().setStatusCode(statusCode).setMessage(message).setTransactionId(id)
                        .build().toByteArray()));
    }

    private static final class GlobalTx {
        private final boolean syncType;

        private final String appName;

        private final boolean timeoutCheck;

        private final List<Branch> branches = new CopyOnWriteArrayList<>();

        private volatile boolean ending;

        private GlobalTx(boolean syncType, String appName, boolean timeoutCheck) {
            this.syncType = syncType;
            this.appName = appName;
            this.timeoutCheck = timeoutCheck;
        }

        /**
         * Marks the transaction ending, once: false when it already was.
         *
         * @return whether this call marked it
         */
        private synchronized boolean startEnding() {
            boolean first = !ending;
            ending = true;
            return first;
        }
    }

    private static final class Branch {
        private final long id;

        private final String identifier;

        private final int pattern;

        private volatile String customizedData = "";

        private Branch(long id, String identifier, int pattern) {
            this.id = id;
            this.identifier = identifier;
            this.pattern = pattern;
        }
    }
}
