package com.amazon.clouddrive.endpoints;

import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.model.GetAccountEndpointRequest;

/**
 * Makes the operations that a client runs.
 */
interface OperationFactory {

    /**
     * One call of the service; call() runs it.
     */
    interface Operation<T> {
        T call() throws CloudDriveException, InterruptedException;
    }

    Operation<?> newGetAccountEndpointOperation(GetAccountEndpointRequest request);
}
