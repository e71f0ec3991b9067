/*
 * Declares the Retrofit endpoints the app uses to reach its server, each returning a Call of
 * JSONObject built by the converter the Retrofit instance is given. Most endpoints POST to
 * "/api/". The common parameters go in the URL query, and the rest go as form fields or multipart
 * parts. The "/api/" path starts with a slash, so it resolves against the host root and drops any
 * path in the base URL.
 */
package com.alnoro.freeprints.utilities.networking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface IFreePrintsService {
    /**
     * Each list entry is sent as its own optionIDs[] field, so a list of three IDs sends the key
     * three times.
     */
    @FormUrlEncoded
    @POST("/api/")
    public Call<JSONObject> postRequest_withOptionIDs(@QueryMap HashMap<String, String> commonParameters, @FieldMap HashMap<String, String> parameters, @Field("optionIDs[]") ArrayList<String> optionIds);


    @FormUrlEncoded
    @POST("/api/")
    public Call<JSONObject> postRequest(@QueryMap HashMap<String, String> commonParameters, @FieldMap HashMap<String, String> parameters);

    /**
     * Declared the same way as postRequest. The longer timeouts come only from the client of the
     * Retrofit instance that creates the service.
     */
    @FormUrlEncoded
    @POST("/api/")
    public Call<JSONObject> postRequestSync(@QueryMap HashMap<String, String> commonParameters, @FieldMap HashMap<String, String> parameters);

    @FormUrlEncoded
    @POST
    public Call<JSONObject> postRequestSync(@Url  java.lang.String url, @QueryMap HashMap<String, String> commonParameters, @FieldMap HashMap<String, String> parameters);

    /**
     * Text parts come from the map, and each entry in files is added as one more part.
     */
    @Multipart
    @POST("/api/")
    public Call<JSONObject> postRequestUpload(@QueryMap HashMap<String, String> commonParameters, @PartMap() HashMap<String, RequestBody> parameters, @Part() List<MultipartBody.Part> files);

    @Multipart
    @POST("/api/")
    Call<JSONObject> postRequestTypedFileUpload(@QueryMap HashMap<String, String> commonParameters, @PartMap() HashMap<String, RequestBody> parameters, @Part MultipartBody.Part file);

    /**
     * GETs any URL, and the reply must be JSON to reach the caller as an object.
     */
    @GET
    Call<JSONObject> getContentFromUrl(@Url java.lang.String url);
}
