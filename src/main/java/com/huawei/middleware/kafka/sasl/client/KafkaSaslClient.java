/*
 * Implements a SASL client for the "DMS" mechanism that signs server challenges with an access
 * key, a secret key and a project id. The client sends no initial response. Each non-empty
 * challenge is answered with the access key, the project id and a signature from SignUtils,
 * separated by NUL bytes. A null or empty challenge marks the exchange complete. After completion,
 * wrap and unwrap throw SaslException; before it, they throw IllegalStateException.
 */
package com.huawei.middleware.kafka.sasl.client;

import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * DMS SaslClient implementation for Sasl clients.
 */
public class KafkaSaslClient implements SaslClient {

    public static final double VERSION = 1.0;

    public static final String MECHANISM = "DMS";

    private static final String UTF_8 = "UTF-8";

    /**
     * NUL separator placed between the access key, the project id and the signature in each
     * response.
     */
    private static final String SPLIT = "\0";

    /**
     * Set only by a null or empty challenge; once true, evaluateChallenge always throws.
     */
    private boolean complete = false;

    private String ak;

    private String sk;

    private String projectId;

    public KafkaSaslClient(String ak, String sk, String projectId) {
        this.ak = ak;
        this.sk = sk;
        this.projectId = projectId;
    }

    @Override
    public String getMechanismName() {
        return MECHANISM;
    }

    @Override
    public boolean hasInitialResponse() {
        return false;
    }

    /**
     * Process a challenge and return a response. An empty challenge completes the exchange.
     */
    @Override
    public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
        if (complete) {
            throw new SaslException("DMS challenge has already completed.");
        }

        // For example, a zero-length challenge sets complete and returns null, so no response
        // bytes are sent.
        if (challenge == null || challenge.length == 0) {
            complete = true;
            return null;
        }

        try {
            // The access key, project id and secret key are UTF-8 encoded and passed with the raw
            // challenge; any failure is converted at the catch below.
            byte[] signData =
                    SignUtils.signBytes(ak.getBytes(UTF_8), projectId.getBytes(UTF_8), sk.getBytes(UTF_8), challenge);

            // Response layout: for access key "A" and project id "P" the bytes are A, 0, P, 0,
            // followed by signData.
            return SignUtils.concat(ak.getBytes(UTF_8), SPLIT.getBytes(UTF_8), projectId.getBytes(UTF_8),
                    SPLIT.getBytes(UTF_8), signData);
        } catch (Exception e) {
            // Only the message of the original exception is kept; the cause is not attached.
            throw new SaslException("Sign error: " + e.getMessage());
        }
    }

    /**
     * Return true once the authentication exchange has completed.
     */
    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len)
            throws SaslException {
        if (complete) {
            throw new SaslException("DMS supports neither integrity nor privacy");
        } else {
            throw new IllegalStateException("DMS authentication not completed");
        }
    }


    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
        if (complete) {
            throw new SaslException("DMS supports neither integrity nor privacy");
        } else {
            throw new IllegalStateException("DMS authentication not completed");
        }
    }

    @Override
    public Object getNegotiatedProperty(String propName) {
        if (complete) {
            return null;
        } else {
            throw new IllegalStateException("DMS authentication not completed");
        }
    }

    @Override
    public void dispose() throws SaslException {
        // After this call a later non-empty challenge fails inside the try block and surfaces as a
        // SaslException.
        ak = null;
        sk = null;
    }

}
