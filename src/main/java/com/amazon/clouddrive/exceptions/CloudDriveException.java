package com.amazon.clouddrive.exceptions;

/**
 * A Cloud Drive request that failed.
 */
public class CloudDriveException extends Exception {

    public CloudDriveException(String message) {
        super(message);
    }

    public CloudDriveException(String message, Throwable cause) {
        super(message, cause);
    }
}
