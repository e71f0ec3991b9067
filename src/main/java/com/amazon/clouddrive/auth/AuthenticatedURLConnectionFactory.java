package com.amazon.clouddrive.auth;

import com.amazon.clouddrive.exceptions.CloudDriveException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections that are signed in as an account.
 */
public interface AuthenticatedURLConnectionFactory {
    HttpURLConnection createConnection(URL url) throws IOException, CloudDriveException, InterruptedException;
}
