/*
 * Turns the authorization manager's callback-based token request into a blocking call.
 * createConnection asks for a token for the configured scopes, waits on a latch until either the
 * success or the error callback runs, and then opens the connection with the token as a Bearer
 * header. The calling thread stays blocked for the whole wait.
 */
package com.amazon.clouddrive.auth;

import android.os.Bundle;

import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * Signs requests in with the Login with Amazon token of the given scopes, asked for anew for
 * each connection (the authorization manager keeps it while it is valid).
 */
public class LoginWithAmazonAuthenticatedURLConnectionFactory implements AuthenticatedURLConnectionFactory {

    private final AmazonAuthorizationManager authManager;
    private final String[] scopes;

    public LoginWithAmazonAuthenticatedURLConnectionFactory(AmazonAuthorizationManager authManager, String[] scopes) {
        this.authManager = authManager;
        this.scopes = scopes;
    }

    @Override
    public HttpURLConnection createConnection(URL url) throws IOException, CloudDriveException, InterruptedException {
        // The one-element arrays let the anonymous callbacks hand results back, and countDown
        // makes those writes visible to the thread woken by await.
        final String[] token = new String[1];
        final AuthError[] error = new AuthError[1];
        final CountDownLatch latch = new CountDownLatch(1);
        authManager.getToken(scopes, new com.amazon.identity.auth.device.shared.APIListener() {
            @Override
            public void onSuccess(Bundle response) {
                token[0] = response.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
                latch.countDown();
            }

            @Override
            public void onError(AuthError authError) {
                error[0] = authError;
                latch.countDown();
            }
        });
        // Waits with no time limit; an interrupt ends the wait with InterruptedException.
        latch.await();
        // Also reached when the success bundle holds no token, in which case the message shows the
        // error as null.
        if (token[0] == null) {
            throw new CloudDriveException("No Login with Amazon token: " + error[0]);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token[0]);
        return connection;
    }
}
