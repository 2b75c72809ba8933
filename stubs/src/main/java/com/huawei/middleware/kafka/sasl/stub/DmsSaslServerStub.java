/*
 * evaluateResponse runs in two rounds. The first call returns a fresh 32-byte random challenge
 * whatever token it gets. The second call checks the signature against that challenge and sets
 * complete. A failed check throws but keeps the challenge, so a retry must be signed over the same
 * one.
 */
package com.huawei.middleware.kafka.sasl.stub;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * Stand-in for the broker's side of the DMS SASL mechanism (the real broker is outside this project).
 * It answers the client's first, empty token with a random challenge, then expects
 * "ak NUL projectId NUL signature", where the signature is HMAC-SHA256 keyed with the access key's secret key
 * over ak, projectId and the challenge; it knows the secret keys from a map of access key to secret key.
 */
public class DmsSaslServerStub implements SaslServer {

    private static final String HMAC = "HmacSHA256";

    private final Map<String, String> secretKeys;

    private byte[] challenge;

    private String authorizationId;

    private boolean complete;

    public DmsSaslServerStub(Map<String, String> secretKeys) {
        this.secretKeys = secretKeys;
    }

    @Override
    public String getMechanismName() {
        return "DMS";
    }

    @Override
    public byte[] evaluateResponse(byte[] response) throws SaslException {
        if (complete) {
            throw new SaslException("DMS authentication has already completed");
        }
        if (challenge == null) {
            challenge = new byte[32];
            new SecureRandom().nextBytes(challenge);
            return challenge.clone();
        }
        int first = indexOfNul(response, 0);
        int second = first < 0 ? -1 : indexOfNul(response, first + 1);
        if (second < 0) {
            throw new SaslException("Malformed DMS response");
        }
        String ak = new String(response, 0, first, StandardCharsets.UTF_8);
        String secretKey = secretKeys.get(ak);
        byte[] signature = Arrays.copyOfRange(response, second + 1, response.length);
        if (secretKey == null || !MessageDigest.isEqual(sign(secretKey, Arrays.copyOfRange(response, 0, first),
                Arrays.copyOfRange(response, first + 1, second)), signature)) {
            throw new SaslException("DMS authentication failed for access key " + ak);
        }
        authorizationId = ak;
        complete = true;
        return new byte[0];
    }

    private byte[] sign(String secretKey, byte[] ak, byte[] projectId) throws SaslException {
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), HMAC));
            mac.update(ak);
            mac.update(projectId);
            return mac.doFinal(challenge);
        } catch (GeneralSecurityException e) {
            throw new SaslException("Cannot compute the DMS signature", e);
        }
    }

    private static int indexOfNul(byte[] data, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public String getAuthorizationID() {
        if (!complete) {
            throw new IllegalStateException("DMS authentication not completed");
        }
        return authorizationId;
    }

    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
        throw new SaslException("DMS supports neither integrity nor privacy");
    }

    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
        throw new SaslException("DMS supports neither integrity nor privacy");
    }

    @Override
    public Object getNegotiatedProperty(String propName) {
        // This stub returns null even before completion, where the SaslServer contract calls for
        // IllegalStateException.
        return null;
    }

    @Override
    public void dispose() {
        challenge = null;
    }
}
