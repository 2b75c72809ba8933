package com.huawei.middleware.kafka.sasl.client;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signing helpers for the DMS SASL mechanism.
 */
public final class SignUtils {

    private static final String ALGORITHM = "HmacSHA256";

    private SignUtils() {
    }

    /**
     * Sign the server's challenge: HMAC-SHA256 keyed with the secret key over ak, projectId and the challenge,
     * concatenated in that order.
     */
    public static byte[] signBytes(byte[] ak, byte[] projectId, byte[] sk, byte[] challenge)
            throws GeneralSecurityException {
        // A new Mac is made on each call because a Mac holds state between init and doFinal and is
        // not shared across threads.
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(sk, ALGORITHM));
        // The signed bytes are ak, projectId and challenge back to back with no separator. For
        // example, 2 + 3 + 16 bytes sign 21 bytes.
        return mac.doFinal(concat(ak, projectId, challenge));
    }

    /**
     * Concatenate the given arrays in order into one new array.
     */
    public static byte[] concat(byte[]... parts) {
        // The total is summed first so the result is allocated once. A null part throws
        // NullPointerException.
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }
}
