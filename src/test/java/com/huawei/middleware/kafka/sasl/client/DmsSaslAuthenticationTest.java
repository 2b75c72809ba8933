/*
 * Runs a full SASL exchange between the "DMS" client mechanism from KafkaSaslClientProvider and
 * the stub server, which knows one access key, "myAk", with secret "mySk". A correct secret must
 * complete with "myAk" as the authorization id. A wrong secret must make the exchange throw, and a
 * user name with nothing after "__" must be refused with a fixed message.
 */
package com.huawei.middleware.kafka.sasl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.middleware.kafka.sasl.stub.DmsSaslServerStub;

import java.security.Security;
import java.util.Collections;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DmsSaslAuthenticationTest {
    @BeforeAll
    static void installProvider() {
        // Without this provider Sasl.createSaslClient finds no "DMS" mechanism and returns null.
        Security.addProvider(new KafkaSaslClientProvider());
    }

    // The exchange as Kafka's client runs it: an empty first token (no initial response), then each
    // server token goes to evaluateChallenge until the client is complete.
    private static SaslServer authenticate(String username, String password) throws SaslException {
        // The casts assume the client asks for the name first and the password second, in that
        // order.
        CallbackHandler handler = callbacks -> {
            ((NameCallback) callbacks[0]).setName(username);
            ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        };
        SaslClient client = Sasl.createSaslClient(new String[] {"DMS"}, null, "kafka", "localhost",
                Collections.emptyMap(), handler);
        SaslServer server = new DmsSaslServerStub(Collections.singletonMap("myAk", "mySk"));
        byte[] token = new byte[0];
        // A refusal surfaces from inside this loop as the SaslException the tests expect, so the
        // loop does not finish.
        while (!client.isComplete()) {
            token = client.evaluateChallenge(server.evaluateResponse(token));
        }
        return server;
    }

    @Test
    void rightSecretKeyAuthenticatesAndWrongOneIsRefused() throws SaslException {
        // The part before "__" is the access key looked up in the stub's map, and the same key is
        // what the server reports as the authorization id.
        SaslServer server = authenticate("myAk__project1", "mySk");
        assertTrue(server.isComplete());
        assertEquals("myAk", server.getAuthorizationID());
        assertThrows(SaslException.class, () -> authenticate("myAk__project1", "otherSk"));
    }

    @Test
    void userNameWithoutAkAndProjectIdIsRejected() {
        // An empty part after "__" is refused even though the secret is right.
        SaslException e = assertThrows(SaslException.class, () -> authenticate("myAk__", "mySk"));
        assertEquals("username format is not correct.", e.getMessage());
    }
}
