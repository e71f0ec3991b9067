/*
 * Lists the nodes of a Cloud Drive account. listChildren and listNodes build a URL on the
 * account's metadata endpoint, fetch it as JSON through get(), and turn its "data" array and
 * paging token into a ListNodesResponse. The metadata endpoint comes from getEndpoints(), which
 * fetches the fixed master URL through the same get() when the cache is empty or expired. Every
 * request, including that lookup, goes through get(), which opens its connection from the
 * account's authenticated factory and retries failures.
 */
package com.amazon.clouddrive;

import android.net.Uri;

import com.amazon.clouddrive.config.Endpoints;
import com.amazon.clouddrive.config.EndpointsCache;
import com.amazon.clouddrive.configuration.AccountConfiguration;
import com.amazon.clouddrive.configuration.ClientConfiguration;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.model.ContentProperties;
import com.amazon.clouddrive.model.Image;
import com.amazon.clouddrive.model.ListChildrenRequest;
import com.amazon.clouddrive.model.ListNodesRequest;
import com.amazon.clouddrive.model.ListNodesResponse;
import com.amazon.clouddrive.model.Node;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an account's Cloud Drive nodes through the service's REST interface. The account's
 * metadata endpoint is asked for once and kept for a day.
 */
public class AmazonCloudDriveClient {
    private static final String MASTER_ENDPOINT = "https://drive.amazonaws.com/drive/v1/";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long ENDPOINTS_MAX_AGE_MILLIS = 24L * 60 * 60 * 1000;

    private final AccountConfiguration accountConfiguration;
    private final ClientConfiguration clientConfiguration;
    private final EndpointsCache endpointsCache = new EndpointsCache(ENDPOINTS_MAX_AGE_MILLIS);

    public AmazonCloudDriveClient(AccountConfiguration accountConfiguration, ClientConfiguration clientConfiguration) {
        this.accountConfiguration = accountConfiguration;
        this.clientConfiguration = clientConfiguration;
    }

    public ListNodesResponse listChildren(ListChildrenRequest request) throws CloudDriveException, InterruptedException {
        // The node id and "/children" are joined to the endpoint by plain concatenation, so the
        // endpoint the service returns has to end in a slash for the path to come out right.
        Uri.Builder uri = Uri.parse(getEndpoints().getMetaDataEndpoint() + "nodes/" + request.getId() + "/children").buildUpon();
        // The query parameter is sent only when asked for; any link the service returns ends up in
        // each Node's tempLink.
        if (request.getTempLink()) {
            uri.appendQueryParameter("tempLink", "true");
        }
        // A token from an earlier response's nextToken asks for the page after it; with no token
        // the service starts from the first page.
        if (request.getStartToken() != null) {
            uri.appendQueryParameter("startToken", request.getStartToken());
        }
        return toNodes(get(uri.build().toString()));
    }

    public ListNodesResponse listNodes(ListNodesRequest request) throws CloudDriveException, InterruptedException {
        Uri.Builder uri = Uri.parse(getEndpoints().getMetaDataEndpoint() + "nodes").buildUpon();
        if (request.getFilters() != null) {
            // The filter text is passed as given; appendQueryParameter URL-encodes it.
            uri.appendQueryParameter("filters", request.getFilters());
        }
        return toNodes(get(uri.build().toString()));
    }

    /**
     * Synchronized on the client, so concurrent first calls make one lookup; the lock is held
     * during that network call, and other callers wait for it.
     */
    private synchronized Endpoints getEndpoints() throws CloudDriveException, InterruptedException {
        Endpoints endpoints = endpointsCache.getEndpoints();
        if (endpoints == null || endpointsCache.cacheHasExpired()) {
            JSONObject json = get(MASTER_ENDPOINT + "account/endpoint");
            // Only metadataUrl is used by this class; contentUrl is kept alongside it in the
            // cache.
            endpoints = new Endpoints(json.optString("metadataUrl"), json.optString("contentUrl"));
            endpointsCache.setEndpoints(endpoints);
        }
        return endpoints;
    }

    /**
     * Tries again up to the configured number of times when the service cannot be reached or
     * answers with a server error.
     */
    private JSONObject get(String url) throws CloudDriveException, InterruptedException {
        CloudDriveException failure = null;
        // The loop runs maxErrorRetry + 1 times: with a setting of 2 a failing request is tried
        // three times.
        for (int attempt = 0; attempt <= clientConfiguration.getMaxErrorRetry(); attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = accountConfiguration.getAuthenticatedURLConnectionFactory().createConnection(new URL(url));
                connection.setRequestProperty("User-Agent", clientConfiguration.getUserAgent());
                connection.setReadTimeout(clientConfiguration.getReadTimeOutMillis());
                // getResponseCode sends the request and waits for the status line, so network
                // failures surface here as IOException.
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    return new JSONObject(read(connection.getInputStream()));
                }
                failure = new CloudDriveException("HTTP " + status + " for " + url);
                // A status below 500 is not retried: a 404 ends after one try with "HTTP 404 for
                // …", while a 503 goes on to the next attempt.
                if (status < 500) {
                    break;
                }
            } catch (IOException | JSONException e) {
                // Network errors, timeouts and a reply body that is not a JSON object are all
                // retried the same way.
                failure = new CloudDriveException(e.getMessage(), e);
            } finally {
                // Runs on the success path too, after the body has been read for the return value.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // What is thrown is the error of the last attempt.
        throw failure;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole body is read into memory before decoding, and the stream is closed even
            // when reading fails.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static ListNodesResponse toNodes(JSONObject json) {
        List<Node> nodes = new ArrayList<>();
        JSONArray data = json.optJSONArray("data");
        // A reply without "data" gives an empty node list.
        for (int i = 0; data != null && i < data.length(); i++) {
            nodes.add(toNode(data.optJSONObject(i)));
        }
        // isNull is true both for a missing key and for JSON null, so either gives a null token,
        // which marks the last page.
        return new ListNodesResponse(nodes, json.isNull("nextToken") ? null : json.optString("nextToken", null));
    }

    private static Node toNode(JSONObject json) {
        Node node = new Node();
        // Missing id, name and kind become empty strings, while missing status, createdDate and
        // tempLink stay null.
        node.setId(json.optString("id"));
        node.setName(json.optString("name"));
        node.setKind(json.optString("kind"));
        node.setStatus(json.optString("status", null));
        node.setCreatedDate(json.optString("createdDate", null));
        node.setTempLink(json.optString("tempLink", null));
        List<String> parents = new ArrayList<>();
        JSONArray parentArray = json.optJSONArray("parents");
        for (int i = 0; parentArray != null && i < parentArray.length(); i++) {
            parents.add(parentArray.optString(i));
        }
        node.setParents(parents);
        JSONObject content = json.optJSONObject("contentProperties");
        if (content != null) {
            ContentProperties properties = new ContentProperties();
            properties.setContentType(content.optString("contentType"));
            properties.setExtension(content.optString("extension"));
            properties.setMd5(content.optString("md5"));
            // A missing size reads as 0, and a missing width or height below reads as 0.
            properties.setSize(content.optLong("size"));
            JSONObject imageJson = content.optJSONObject("image");
            if (imageJson != null) {
                Image image = new Image();
                image.setWidth(imageJson.optInt("width"));
                image.setHeight(imageJson.optInt("height"));
                properties.setImage(image);
            }
            node.setContentProperties(properties);
        }
        return node;
    }
}
