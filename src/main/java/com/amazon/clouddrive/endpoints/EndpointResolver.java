/*
 * Builds request URLs by joining a path to a base endpoint and appending per-request parameters.
 * The master base comes from EndpointConfig. The metadata and content bases come from cached
 * account endpoints, which are fetched again through a get-account-endpoint operation when missing
 * or expired. Callers take an EndpointRequest from masterRequest or metadataRequest, add
 * parameters, then call buildUrl, which looks up the base only at that point.
 */
package com.amazon.clouddrive.endpoints;

import com.amazon.clouddrive.config.ClientConfig;
import com.amazon.clouddrive.config.EndpointConfig;
import com.amazon.clouddrive.config.Endpoints;
import com.amazon.clouddrive.config.EndpointsCache;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.model.AccountEndpointResponse;
import com.amazon.clouddrive.model.GetAccountEndpointRequest;
import com.amazon.clouddrive.model.RequestOptions;

/**
 * Internal class that handles calculating the endpoint URL for various types of operations.
 */
class EndpointResolver {

    private final EndpointConfig config;
    private final OperationFactory operationFactory;
    /**
     * Holds the last fetched account endpoints; read and refreshed only inside the synchronized
     * getEndpoints.
     */
    private final EndpointsCache endpointsCache;

    EndpointResolver(EndpointConfig config, ClientConfig clientConfig, OperationFactory operationFactory) {
        this.config = config;
        this.endpointsCache = clientConfig.getEndpointsCache();
        this.operationFactory = operationFactory;
    }

    EndpointRequest masterRequest(String path) {
        return new EndpointRequest(1, path);
    }

    EndpointRequest metadataRequest(String path) {
        return new EndpointRequest(2, path);
    }

    // Fetches the account endpoints when none are cached or the cache has expired.
    private synchronized Endpoints getEndpoints()
            throws CloudDriveException, InterruptedException {
        Endpoints endpoints = endpointsCache.getEndpoints();
        // The null check covers the first call, before anything is cached; the expiry check forces
        // a refetch even when endpoints exist.
        if (endpoints == null || endpointsCache.cacheHasExpired()) {
            // Blocking call; if it throws, the exception propagates out of buildUrl and
            // setEndpoints is never reached, so the cache keeps its old contents.
            AccountEndpointResponse accountEndpointResponse = (AccountEndpointResponse) operationFactory
                    .newGetAccountEndpointOperation(new GetAccountEndpointRequest()).call();
            endpoints = new Endpoints(accountEndpointResponse.getMetadataUrl(),
                    accountEndpointResponse.getContentUrl());
            endpointsCache.setEndpoints(endpoints);
        }

        return endpoints;
    }

    /**
     * Handles all the work of getting the endpoint url and appending parameters on a per-operation
     * basis.
     */
    class EndpointRequest {

        private final String path;
        // Endpoint type: 1 = master, 3 = content, anything else = metadata.
        private final int type;
        private final RequestParameters params;

        /**
         * Each request gets its own new parameter set, so parameters added to one request never
         * appear in another.
         */
        private EndpointRequest(int type, String path) {
            this.type = type;
            this.path = path;
            this.params = new RequestParameters();
        }

        String buildUrl() throws CloudDriveException, InterruptedException {
            String base;
            // Type 2 and any unknown code fall through to the metadata base, so an unexpected code
            // never fails here; every type other than 1 goes through getEndpoints and may trigger
            // a fetch.
            switch (type) {
                case 1:
                    base = config.getMasterEndpoint();
                    break;

                case 3:
                    base = getEndpoints().getContentEndpoint();
                    break;

                case 2:
                default:
                    base = getEndpoints().getMetaDataEndpoint();
                    break;
            }

            // No separator is inserted, so base B and path /nodes give B/nodes before the
            // parameters are appended.
            return this.params.appendTo(base + this.path);
        }

        /**
         * Goes into the same parameter set as flags and options; nothing is applied until buildUrl
         * runs.
         */
        void addHeader(String name, String value) {
            params.addParameter(name, value);
        }

        void addFlag(String name, Boolean value) {
            params.addFlag(name, value);
        }

        void addOption(RequestOptions requestOptions) {
            params.addOptions(requestOptions);
        }
    }
}
