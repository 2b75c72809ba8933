package com.huawei.fusionstage.middleware.dtm.common.protocol;

/**
 * Message codes of the frames between client, coordinator and service center.
 */
public final class MessageCodes {
    /**
     * Response to a request, carries the request's invoke id.
     */
    public static final byte RESPONSE = 1;

    /**
     * Client registers its identifiers with a coordinator (TransactionRegisterEvent).
     */
    public static final byte TRANSACTION_REGISTER = 2;

    /**
     * Every code must be unique, fit the byte range -128..127 and match on both ends, since a
     * frame is read as its code says.
     */
    public static final byte GLOBAL_STARTED = 3;

    public static final byte GLOBAL_ENDED = 4;

    public static final byte BRANCH_STARTED = 5;

    public static final byte BRANCH_ENDED = 6;

    /**
     * Coordinator asks the client holding the branch identifier to commit it.
     */
    public static final byte BRANCH_COMMIT = 7;

    /**
     * Coordinator asks the client holding the branch identifier to roll it back.
     */
    public static final byte BRANCH_ROLLBACK = 8;

    public static final byte LOCK_OPERATE = 16;

    /**
     * Keeps an idle connection alive (HeartBeatEvent or empty body), never answered.
     */
    public static final byte HEARTBEAT = 20;

    /**
     * Coordinator asks the client that registered a global app name whether a transaction that
     * outlived its timeout may commit (TransactionTimeoutCheckEvent); the answer's status 200 means
     * commit, any other rollback.
     */
    public static final byte TIMEOUT_CHECK = 21;

    /**
     * Client registers with the service center (CommonRegisterEvent).
     */
    public static final byte SERVICE_CENTER_REGISTER = 22;

    /**
     * Service center pushes the client configuration (UTF-8 JSON of ClientConfigEntity), not answered.
     */
    public static final byte CONFIG_PUSH = 23;

    private MessageCodes() {
    }
}
