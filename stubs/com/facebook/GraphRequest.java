// Stand-in for the Facebook SDK's GraphRequest. The Graph API is not reachable here: requests are
// answered on this machine. With a current, unexpired access token, "me" answers the stand-in
// user's profile, "me/albums" the folders under the folder "facebook" in the app's files folder,
// "<album>/photos" the images in that album's folder and "me/photos" those of every album (served as
// file: URIs, taken at the file's time), and every other path an empty "data" list; without one, an
// error.
package com.facebook;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * answer() builds the GraphResponse from the request's path and its token, or the current token
 * when none was given; executeAndWait hands that response to the callback, and executeAsync does
 * the same later on the main thread.
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private Callback callback;
    private String batchEntryName;
    private String batchEntryDependsOn;
    private boolean batchEntryOmitResultOnSuccess = true;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /**
     * The HTTP method is ignored, unlike in the Facebook SDK, which sends the request with it, so
     * a POST or DELETE here is answered like a GET.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public static GraphRequest newCustomAudienceThirdPartyIdRequest(AccessToken accessToken, Context context,
                                                                    Callback callback) {
        return new GraphRequest(accessToken, "me/custom_audience_third_party_id", null, HttpMethod.GET, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The batch entry settings are stored, but nothing in this stub reads them, whereas the
     * Facebook SDK uses them to name and chain the entries of a batch request.
     */
    public void setBatchEntryName(String batchEntryName) {
        this.batchEntryName = batchEntryName;
    }

    public void setBatchEntryDependsOn(String batchEntryDependsOn) {
        this.batchEntryDependsOn = batchEntryDependsOn;
    }

    public void setBatchEntryOmitResultOnSuccess(boolean omitResultOnSuccess) {
        this.batchEntryOmitResultOnSuccess = omitResultOnSuccess;
    }

    String getGraphPath() {
        return graphPath;
    }

    Bundle getParameters() {
        return parameters;
    }

    AccessToken getAccessToken() {
        return accessToken;
    }

    /**
     * Answers on the calling thread and hands the response to the callback.
     */
    public GraphResponse executeAndWait() {
        GraphResponse response = answer();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    /**
     * Answers on the main thread, as the callbacks of the SDK run there.
     */
    public void executeAsync() {
        // The Facebook SDK makes the call off the main thread and returns a GraphRequestAsyncTask;
        // this returns nothing and builds the answer on the main thread as well.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                executeAndWait();
            }
        });
    }

    GraphResponse answer() {
        AccessToken token = accessToken != null ? accessToken : AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            return new GraphResponse(this, null, new FacebookRequestError("No Facebook user is signed in"));
        }
        try {
            JSONObject json = new JSONObject();
            if ("me".equals(graphPath)) {
                json.put("id", token.getUserId());
                json.put("name", "Stand-in User");
                json.put("first_name", "Stand-in");
                json.put("last_name", "User");
                if (token.getPermissions().contains("email")) {
                    json.put("email", "stand-in.user@example.com");
                }
            } else {
                json.put("data", folderEntries());
            }
            return new GraphResponse(this, json, null);
        } catch (JSONException e) {
            return new GraphResponse(this, null, new FacebookRequestError(e.getMessage()));
        }
    }

    private JSONArray folderEntries() throws JSONException {
        JSONArray data = new JSONArray();
        File root = new File(FacebookSdk.getApplicationContext().getFilesDir(), "facebook");
        File[] albums = root.listFiles();
        if (albums == null || !("me/albums".equals(graphPath) || graphPath.endsWith("/photos"))) {
            return data;
        }
        Arrays.sort(albums);
        for (File album : albums) {
            String[] photos = album.list();
            if ("me/albums".equals(graphPath)) {
                JSONObject entry = new JSONObject();
                entry.put("id", album.getName());
                entry.put("name", album.getName());
                entry.put("count", photos.length);
                data.put(entry);
            } else if (graphPath.equals("me/photos") || graphPath.equals(album.getName() + "/photos")) {
                Arrays.sort(photos);
                for (String photo : photos) {
                    data.put(photoEntry(new File(album, photo)));
                }
            }
        }
        return data;
    }

    private static JSONObject photoEntry(File file) throws JSONException {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), size);
        JSONObject image = new JSONObject();
        image.put("source", Uri.fromFile(file).toString());
        image.put("width", size.outWidth);
        image.put("height", size.outHeight);
        JSONObject entry = new JSONObject();
        entry.put("id", file.getParentFile().getName() + "/" + file.getName());
        entry.put("name", file.getName());
        entry.put("images", new JSONArray().put(image));
        entry.put("picture", Uri.fromFile(file).toString());
        entry.put("created_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(file.lastModified())));
        return entry;
    }
}
