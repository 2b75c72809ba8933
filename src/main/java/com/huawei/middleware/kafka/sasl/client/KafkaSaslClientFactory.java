/*
 * Builds DMS SASL clients from credentials supplied through a JAAS callback handler. Only the
 * "DMS" mechanism is offered, and a request must name exactly that one mechanism. The handler is
 * asked for a name and a password in a single call. The name must hold an access key and a project
 * id joined by "__", and the password becomes the secret key.
 */
package com.huawei.middleware.kafka.sasl.client;

import java.util.Arrays;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

/**
 * A factory to create a DMS SaslClient instance.
 */
public class KafkaSaslClientFactory implements SaslClientFactory {

    private static final String AUTHID_PROMPT = "DMS authentication id: ";

    private static final String PASSWORD_PROMPT = "DMS password: ";

    @Override
    public String[] getMechanismNames(Map<String, ?> props) {
        return new String[] {KafkaSaslClient.MECHANISM};
    }

    @Override
    public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
            Map<String, ?> props, CallbackHandler cbh) throws SaslException {

        // Only a one-element array holding "DMS" is accepted; for example {"DMS", "PLAIN"} is
        // rejected. The authorization id, protocol, server name and props are ignored.
        if (mechanisms.length == 1 && mechanisms[0].equals(KafkaSaslClient.MECHANISM)) {
            return createSaslClient(KafkaSaslClient.MECHANISM, cbh);
        }

        throw new SaslException("Unsupported mechanism: " + Arrays.toString(mechanisms) + ", should be: "
                + KafkaSaslClient.MECHANISM);
    }

    private KafkaSaslClient createSaslClient(String mechanism, CallbackHandler callback) throws SaslException {

        NameCallback nameCallBack = new NameCallback(AUTHID_PROMPT);
        PasswordCallback passwdCallBack = new PasswordCallback(PASSWORD_PROMPT, false);

        try {
            // Both callbacks go to the handler in one call; any exception it throws is wrapped
            // with its cause kept.
            callback.handle(new Callback[] {nameCallBack, passwdCallBack});
        } catch (Exception e) {
            throw new SaslException("createSaslClient error: " + e.getMessage(), e);
        }

        // A handler that never sets the password leaves this null.
        char[] pwdBytes = passwdCallBack.getPassword();
        if (pwdBytes == null) {
            throw new SaslException("password cannot be null.");
        }

        String password = new String(pwdBytes);
        // Clears the callback's copy of the password; the String built above still holds it.
        passwdCallBack.clearPassword();

        // The user name carries the access key and the project id, joined by "__".
        String username = nameCallBack.getName();
        if (StringUtils.isEmpty(username)) {
            throw new SaslException("username cannot be null or empty.");
        }

        // "ak1__proj1" splits into ["ak1", "proj1"]. "a__b__c" yields three parts and "ak__"
        // yields one, because split drops trailing empty strings, so both are rejected below.
        String[] authId = username.split("__");
        final int authLen = 2;

        if (authId.length != authLen) {
            throw new SaslException("username format is not correct.");

        }

        return new KafkaSaslClient(authId[0], password, authId[1]);
    }
}
