/*
 * Declares the Retrofit endpoints for the photo book server: plain GETs to a URL given at call
 * time, form-encoded POSTs to /api/, and multipart uploads to /api/. Most requests come in two
 * forms with the same HTTP shape. One returns a Retrofit Call that the caller must execute or
 * enqueue. The other returns an RxJava 2 Observable. In every POST the query map entries go on the
 * URL, while field or part maps go into the body.
 */
package com.zalrolix.wrenda.utilities.networking;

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

/* photo book server access */
public interface IPhotoBookService {

    /* for raw url request */
    @GET
    Call<JSONObject> getContentFromUrl(@Url String url);

    @GET
    io.reactivex.Observable<JSONObject> getContentFromUrl_RX(@Url String url);

    /**
     * The query map is appended to the URL and the field map is form-encoded in the body, so the
     * same key can be sent in both places.
     */
    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequest(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> fieldMap);

    /**
     * Observable form of postRequest, with the same query and body layout.
     */
    @FormUrlEncoded
    @POST("/api/")
    io.reactivex.Observable<JSONObject> postRequest_RX(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> fieldMap);

    /**
     * Each element of bookIds is sent as its own book_ids[] form field, so a list of three ids
     * adds three fields and an empty list adds none.
     */
    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequest_withBookIDs(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> fieldMap, @Field("book_ids[]") ArrayList<String> bookIds);

    /**
     * Observable form of postRequest_withBookIDs, with the same repeated book_ids[] fields.
     */
    @FormUrlEncoded
    @POST("/api/")
    io.reactivex.Observable<JSONObject> postRequest_withBookIDs_RX(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> fieldMap, @Field("book_ids[]") ArrayList<String> bookIds);

    /**
     * Same request shape as postRequest. The map named headMap is still sent as URL query
     * parameters, not as HTTP headers.
     */
    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequestSync(@QueryMap HashMap<String, String> headMap, @FieldMap HashMap<String, String> fieldMap);

    /**
     * Observable form of the /api/ postRequestSync. headMap is again a query map.
     */
    @FormUrlEncoded
    @POST("/api/")
    io.reactivex.Observable<JSONObject> postRequestSync_RX(@QueryMap HashMap<String, String> headMap, @FieldMap HashMap<String, String> fieldMap);

    /* for sync post request to the given url */
    @FormUrlEncoded
    @POST
    Call<JSONObject> postRequestSync(@Url String url, @QueryMap HashMap<String, String> headMap, @FieldMap HashMap<String, String> fieldMap);

    /* for upload file  */
    @Multipart
    @POST("/api/")
    Call<JSONObject> postRequestTypedFileUpload(@QueryMap HashMap<String, String> fields, @PartMap HashMap<String, RequestBody> hashTmap, @Part MultipartBody.Part file);

    /**
     * Sends one file part next to the named text parts from the part map, and the query map still
     * travels on the URL.
     */
    @Multipart
    @POST("/api/")
    io.reactivex.Observable<JSONObject> postRequestTypedFileUpload_RX(@QueryMap HashMap<String, String> fields, @PartMap HashMap<String, RequestBody> hashTmap, @Part MultipartBody.Part file);

    /**
     * Each part in the list becomes its own multipart section, so several files go in one request.
     */
    @Multipart
    @POST("/api/")
    Call<JSONObject> postRequestUpload(@QueryMap HashMap<String, String> fields, @PartMap HashMap<String, RequestBody> hashTmap, @Part List<MultipartBody.Part> files);

    /**
     * Observable form of postRequestUpload, with one section per list element.
     */
    @Multipart
    @POST("/api/")
    io.reactivex.Observable<JSONObject> postRequestUpload_RX(@QueryMap HashMap<String, String> fields, @PartMap HashMap<String, RequestBody> hashTmap, @Part List<MultipartBody.Part> files);
}
