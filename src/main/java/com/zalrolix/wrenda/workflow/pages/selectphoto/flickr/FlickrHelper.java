/*
 * Wraps the Flickr OAuth sign-in and Flickr REST calls, which go through PhotoBookAPI rather than
 * straight to Flickr, and turns their JSON replies into flickrj-android model objects. Sign-in
 * runs in two steps. FlickrObtainRequestTokenSync stores the request-token secret through
 * FlickrGalleryProvider and returns a browser authorization URL. FlickrObtainAccessTokenSync then
 * takes the verifier and installs the resulting OAuth on the RequestContext. The photo calls sign
 * each request with the OAuth that FlickrGalleryProvider.getOAuthToken returns, so one must be
 * available there before they run. The URL-building, encoding, joining and parsing helpers are
 * static and keep no state of their own.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.flickr;

import android.text.TextUtils;

import com.googlecode.flickrjandroid.Parameter;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photos.PhotoUtils;
import com.googlecode.flickrjandroid.photos.Size;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.util.JSONUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrHelper {

    /**
     * FlickrObtainRequestTokenSync sends this as the perms value. The field is not final, so a
     * change made at run time alters every later authorization URL.
     */
    public static String  PERMISSION_READ = "read";
    /**
     * Host used by buildAuthenticationUrl; buildUrl always puts https in front of it.
     */
    public static final String DEFAULT_HOST = "www.flickr.com";


    /**
     *
     * Gets a flickr request token and builds the authorization url.
     *
     * @return String --- authorisationUrl, or null on failure
     *
     */
    public static String FlickrObtainRequestTokenSync() {

        // Any failure is reported as null, including a null reply from PhotoBookAPI or a URL that
        // cannot be built.
        try {

            JSONObject jsonObject = PhotoBookAPI.getsInstance().flickrObtainRequestTokenSync();
            // optString yields an empty string for a missing key instead of throwing, so a reply
            // without a token still produces a URL, with an empty oauth_token.
            String oauthToken = jsonObject.optString("oauth_token");
            String oauthTokenSecret = jsonObject.optString("oauth_token_secret");

            OAuth oAuth = new OAuth();
            OAuthToken token = new OAuthToken(oauthToken, oauthTokenSecret);
            oAuth.setToken(token);

            // Only the request-token secret is passed on, and the other three arguments are null.
            // The returned URL carries just the public token, so the secret would otherwise be
            // lost when this method returns.
            FlickrGalleryProvider.saveOAuthToken(null, null, null, oAuth.getToken().getOauthTokenSecret());
            return FlickrHelper.buildAuthenticationUrl(PERMISSION_READ, oAuth.getToken()).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Create the authentication url to where the user needs to go in the
     * browser.
     *
     * @param permission
     *            The extent of permission requested
     * @param oauthToken
     *            The request token
     * @return The AuthUrl
     * @throws MalformedURLException
     */
    public static URL buildAuthenticationUrl(String permission, OAuthToken oauthToken) throws MalformedURLException {

        // Parameters keep insertion order, so oauth_token always comes before perms in the query
        // string.
        List<Parameter> parameters = new ArrayList();
        parameters.add(new Parameter("oauth_token", oauthToken.getOauthToken()));
        // A null or empty permission leaves perms out entirely, giving a URL with only
        // oauth_token.
        if (!TextUtils.isEmpty(permission)) {
            parameters.add(new Parameter("perms", permission));
        }


        return buildUrl(DEFAULT_HOST, 443, "/services/oauth/authorize", parameters);
    }

    /**
     * Exchanges the request token, its secret and the verifier for an access token through
     * PhotoBookAPI. It builds an OAuth holding that token and a User filled from user_nsid,
     * username and fullname, then installs it on the RequestContext before returning it. It
     * returns null if building the result fails.
     */
    public static OAuth FlickrObtainAccessTokenSync(
            String oauthToken,
            String oauthTokenSecret,
            String oauthVerifier) {

        // This call sits outside the try, so exceptions it throws reach the caller instead of
        // becoming a null return.
        JSONObject jsonObject = PhotoBookAPI.getsInstance()
                .flickrObtainAccessTokenSync(oauthToken, oauthTokenSecret,
                        oauthVerifier);

        // A null reply makes the first optString throw; the exception is logged and the method
        // returns null.
        try {

            OAuth oAuth = new OAuth();
            User flickrUser = new User();
            flickrUser.setId(jsonObject.optString("user_nsid"));
            flickrUser.setUsername(jsonObject.optString("username"));
            flickrUser.setRealName(jsonObject.optString("fullname"));

            oAuth.setUser(flickrUser);
            OAuthToken token = new OAuthToken(jsonObject.optString("oauth_token"),
                    jsonObject.optString("oauth_token_secret"));
            oAuth.setToken(token);

            // From here on, flickrj code that reads this RequestContext sees the new access token
            // and user.
            RequestContext.getRequestContext().setOAuth(oAuth);
            return oAuth;
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
            return null;
        }
    }

    /**
     * get Flickr PhotoList
     * @param nsid user id
     * @param photosetId photoset id, or "flickrallphotos" for all photos of the user
     * @param page page to fetch, not sent when 0 or less
     * @param pagerItemCount photos per page, not sent when 0 or less
     * @return the photo list, empty on failure
     */
    public static PhotoList FlickrGetPhotoList (String nsid, String photosetId, int page, int pagerItemCount) {
        // Starts empty, so a failed request, a null photosetId or a rejected reply all return an
        // empty list rather than null.
        PhotoList photoList = new PhotoList();

        // "flickrallphotos" selects every photo of the user. Any other non-null value is treated
        // as a photoset id.
        if((photosetId != null) && photosetId.equals("flickrallphotos")){

            // These extras make Flickr include thumbnail and medium URLs, format, views and date
            // taken on each photo. HashSet order is unspecified, so the joined extras string may
            // list them in any order.
            Set<String> sets = new HashSet<String>();
            sets.add("url_sq");
            sets.add("url_m");
            sets.add("url_t");
            sets.add("original_format");
            sets.add("views");
            sets.add("date_taken");

            try {
                JSONObject jsonObject = new JSONObject();
                // Parameters are collected as a JSONObject and sent as its string form, alongside
                // the Flickr method name and the stored token pair.
                jsonObject.put("user_id", nsid);
                jsonObject.put("extras", join(sets, ","));

                if(page > 0) { // 0 means the parameter is not sent.
                    // Numbers are sent as strings; page 2 becomes "2".
                    jsonObject.put("page", String.valueOf(page));
                }
                if(pagerItemCount > 0) {
                    jsonObject.put("per_page", String.valueOf(pagerItemCount));
                }

                // response from command would be placed into this JsonObject
                JSONObject json = PhotoBookAPI.getsInstance()
                        .flickrCallAPI("flickr.people.getPhotos",
                                FlickrGalleryProvider.getOAuthToken().getToken().getOauthToken(),
                                FlickrGalleryProvider.getOAuthToken().getToken().getOauthTokenSecret(),
                                jsonObject.toString());

                if(json.optString("result") != null) {
                    photoList = createPhotoList(json);
                }

            } catch (Exception e) {
                // The exception is only printed; photoList is assigned only after parsing
                // succeeds, so the caller receives the empty list.
                e.printStackTrace();
            }

        } else {
                try {
                    Set<String> sets = new HashSet<String>();
                    sets.add("url_sq");
                    sets.add("url_m");
                    sets.add("url_t");
                    sets.add("original_format");
                    sets.add("views");
                    sets.add("date_taken");

                    // A null photosetId skips the request and returns the empty list.
                    if(photosetId != null) {

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("user_id", nsid);
                        jsonObject.put("extras", join(sets, ","));
                        // An empty id is not sent, leaving photoset_id out of the request.
                        if(!TextUtils.isEmpty(photosetId))
                            jsonObject.put("photoset_id", photosetId);
                        if(page > 0)
                            jsonObject.put("page", String.valueOf(page));
                        if(pagerItemCount > 0)
                            jsonObject.put("per_page", String.valueOf(pagerItemCount));

                        JSONObject json = PhotoBookAPI.getsInstance()
                                .flickrCallAPI("flickr.photosets.getPhotos",
                                        FlickrGalleryProvider.getOAuthToken().getToken().getOauthToken(),
                                        FlickrGalleryProvider.getOAuthToken().getToken().getOauthTokenSecret(),
                                        jsonObject.toString());

                        // Photos are parsed only when result is "true" in any case and stat is not
                        // "fail". Any other reply leaves the list empty.
                        if(json.optString("result") != null && json.optString("result").equalsIgnoreCase("true")) {
                            if(!"fail".equalsIgnoreCase(json.optString("stat"))){

                                // A reply without a photoset object throws here; the exception is
                                // caught below and the list stays empty.
                                JSONObject photoSet = json.getJSONObject("photoset");
                                // parsePhotoset requires id and primary keys in the photoset
                                // object; if either is missing it throws before any photo is
                                // added.
                                Photoset primaryPhotoSet = parsePhotoset(photoSet);
                                JSONArray photoArray = json.optJSONObject("photoset").optJSONArray("photo");
                                // Paging fields are read with getString here, whereas
                                // createPhotoList uses optInt; a missing field throws and aborts
                                // the parse.
                                photoList.setPage(photoSet.getString("page"));
                                photoList.setPages(photoSet.getString("pages"));
                                photoList.setPerPage(photoSet.getString("per_page"));
                                photoList.setTotal(photoSet.getString("total"));
                                // The null check in the loop condition means a photoset without a
                                // photo array yields a list with paging values but no photos.
                                for(int i = 0;(photoArray != null) && (i < photoArray.length());i++){
                                    Photo photo = PhotoUtils.createPhoto(photoArray.getJSONObject(i));
                                    // A photo flagged as primary replaces the placeholder primary
                                    // photo that parsePhotoset built from the set's fields.
                                    if (photo.isPrimary()) {
                                        primaryPhotoSet.setPrimaryPhoto(photo);
                                    }
                                    photoList.add(photo);
                                }
                                // The count is the set's total from the reply, not the number of
                                // photos on this page.
                                primaryPhotoSet.setPhotoCount(photoList.getTotal());

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return photoList;
    }

    /**
     * get Flickr FlickrGetAlbumList
     * @param userId user id
     * @param photosetId only "flickrallphotos" triggers a request
     * @param page page to fetch, not sent when 0 or less
     * @param pagerItemCount items per page, not sent when 0 or less
     * @return the list, or null if nothing was fetched
     */
    public static PhotoList FlickrPhotosetsGetList (String userId, String photosetId, int page, int pagerItemCount) {
        // Unlike FlickrGetPhotoList this starts as null, so any id other than "flickrallphotos",
        // or any failure, returns null.
        PhotoList photoList = null;

        if((photosetId != null)&&photosetId.equals("flickrallphotos")){

            // Same extras as FlickrGetPhotoList except original_format.
            Set<String> sets=new HashSet<String>();
            sets.add("url_sq");
            sets.add("url_m");
            sets.add("url_t");
            sets.add("views");
            sets.add("date_taken");

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", userId);
                jsonObject.put("extras", join(sets, ","));

                if(page > 0 ) {
                    jsonObject.put("page", String.valueOf(page));
                }
                if(pagerItemCount > 0) {
                    jsonObject.put("per_page", String.valueOf(pagerItemCount));
                }

                // This calls flickr.people.getPhotos and parses the reply with createPhotoList, so
                // the result is a list of the user's photos, like the all-photos branch of
                // FlickrGetPhotoList.
                JSONObject json = PhotoBookAPI.getsInstance()
                        .flickrCallAPI("flickr.people.getPhotos",
                                FlickrGalleryProvider.getOAuthToken().getToken().getOauthToken(),
                                FlickrGalleryProvider.getOAuthToken().getToken().getOauthTokenSecret(),
                                jsonObject.toString());

                if(json.optString("result") != null) {
                    photoList = createPhotoList(json);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return photoList;
    }

    /**
     * get Flickr PhotoSizes
     * @param photoId photo id
     * @return photosizes collection
     */
    public static Collection<Size> FlickerGetPhotoSizes (String photoId) {
        // Starts empty, so any failure below returns an empty collection rather than null.
        Collection<Size> sizes = new ArrayList<Size>();
        OAuth  oAuth = FlickrGalleryProvider.getOAuthToken();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("photo_id",photoId);

            JSONObject json;
            if(oAuth != null) {
                json = PhotoBookAPI.getsInstance()
                        .flickrCallAPI("flickr.photos.getSizes",
                                oAuth.getToken().getOauthToken(),
                                oAuth.getToken().getOauthTokenSecret(),
                                jsonObject.toString());
            } else {
                json = PhotoBookAPI.getsInstance()
                        .flickrCallAPI("flickr.photos.getSizes",
                                oAuth.getToken().getOauthToken(),
                                oAuth.getToken().getOauthTokenSecret(),
                                jsonObject.toString());
            }
            // A reply without a sizes object throws here, before any Size is added, so the caller
            // gets the empty collection.
            JSONObject extras_jsonObject = json.getJSONObject("sizes");
            JSONArray photoSizeArray = extras_jsonObject.optJSONArray("size");

            // Each entry becomes a Size whose fields are all strings from optString; missing width
            // or height values become empty strings.
            for(int i = 0;(photoSizeArray != null) && (i < photoSizeArray.length());i++){
                JSONObject sub_jsonObject = photoSizeArray.getJSONObject(i);

                Size size = new Size();
                size.setLabel(sub_jsonObject.optString("label"));
                size.setWidth(sub_jsonObject.optString("width"));
                size.setHeight(sub_jsonObject.optString("height"));
                size.setSource(sub_jsonObject.optString("source"));
                size.setUrl(sub_jsonObject.optString("url"));
                sizes.add(size);
            }

        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }

        return sizes;
    }

    /**
     * create PhotoList From JsonObject
     * @param jsonObject response containing a "photos" object
     * @return the photo list
     * @throws org.json.JSONException
     */
    public static PhotoList createPhotoList(JSONObject jsonObject) throws org.json.JSONException {
        // getJSONObject throws JSONException when photos is missing, and the callers in this class
        // catch it.
        JSONObject photosObject = jsonObject.getJSONObject("photos");
        PhotoList photos = new PhotoList();

        // optInt gives 0 for missing or non-numeric values. This reply names the page size
        // "perpage", while the photoset reply uses "per_page".
        photos.setPage(photosObject.optInt("page"));
        photos.setPages(photosObject.optInt("pages"));
        photos.setPerPage(photosObject.optInt("perpage"));
        photos.setTotal(photosObject.optInt("total"));

        JSONArray photoArray = photosObject.optJSONArray("photo");

        for(int i = 0; (photoArray != null) && (i < photoArray.length());i++){
            JSONObject curObject = photoArray.getJSONObject(i);
            // PhotoUtils.createPhoto builds each Photo from its JSON entry, including the extras
            // that were requested.
            Photo photo = PhotoUtils.createPhoto(curObject);
            photos.add(photo);
        }

        return photos;
    }

    /**
     * Constructs an https URL from an hostname and list of parameters
     * @param hostname
     * @param port
     * @param file
     * @param parameters
     * @return URL
     * @throws MalformedURLException
     */
    public static URL buildUrl(String hostname, int port, String file, List<Parameter> parameters) throws MalformedURLException {

        StringBuffer url = new StringBuffer();
        url.append("https://");
        url.append(hostname);
        // The port is left out only when it is 0 or less, or 80; 443 is kept even though it is the
        // https default.
        if (port > 0 && port != 80) {
            url.append(":");
            url.append(port);
        }
        // A null path becomes "/".
        if (file == null) {
            url.append("/");
        } else {
            url.append(file);
        }

        Iterator<Parameter> iter = parameters.iterator();
        // "?" is added only when there is at least one parameter, so an empty list gives a URL
        // with no query.
        if (iter.hasNext()) {
            url.append("?");
        }
        while (iter.hasNext()) {
            Parameter parameter = iter.next();

            url.append(parameter.getName());
            url.append("=");
            // Only values are encoded, never names. A null value produces "name=" with nothing
            // after it.
            Object value = parameter.getValue();
            if (value != null) {
                url.append(encode(value.toString()));
            }
            // "&" goes only between parameters, never after the last one.
            if (iter.hasNext()) {
                url.append("&");
            }
        }

        return new URL(url.toString());
    }

    /**
     * Turns URLEncoder's form encoding into plain percent-encoding: "*" becomes %2A, "+" becomes
     * %20 and "%7E" goes back to "~". For example, "a b*~" comes out of URLEncoder as "a+b*%7E"
     * and leaves here as "a%20b%2A~".
     */
    public static String encode(String s) {
        String base = null;
        try {
            base = URLEncoder.encode(s,"UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        StringBuffer buf = new StringBuffer(base.length());
        int focus = 0;
        // The scan walks URLEncoder output, in which a literal "+" from the input is already %2B,
        // so only encoded spaces reach the "+" branch.
        while (focus < base.length()) {
            char c = base.charAt(focus);
            if (c == '*') {
                buf.append("%2A");
            } else if (c == '+') {
                buf.append("%20");
            } else if (c == '%'
                    && (focus + 1 < base.length())
                    && base.charAt(focus + 1) == '7'
                    && base.charAt(focus + 2) == 'E') {
                buf.append('~');
                // Skips the "7E" characters; together with the increment below, the scan moves
                // past all three characters of "%7E".
                focus += 2;
            } else {
                buf.append(c);
            }
            focus++;
        }
        return buf.toString();
    }
    /**
     * Returns the "_content" string of the nested object stored under the given key, or null when
     * the key is absent. For example, {"title":{"_content":"Trip"}} with key "title" gives "Trip".
     * A key holding a non-object throws JSONException.
     */
    public static String getChildValue(JSONObject jsonObject, String value) throws org.json.JSONException {
        String result = null;
        if(jsonObject.has(value)) {
            JSONObject json = jsonObject.getJSONObject(value);
            result = json.optString("_content");
        }

        return result;
    }
    public static String getThumbnailUrl(String photoFarm, String photoServer, String photoId, String photoSecret) {
        //https://farm{farm-id}.static.flickr.com/{server-id}/{photo-id}_{secret}_[mstzb].jpg
        StringBuffer url = _getBaseImageUrl(photoFarm, photoServer, photoId);
        url.append(photoSecret).append("_t.jpg");
        return url.toString();
    }

    /**
     * The result ends in "_" so the caller appends the secret and a size suffix.
     */
    private static StringBuffer _getBaseImageUrl(String photoFarm, String photoServer, String photoId) {

        StringBuffer url = new StringBuffer();
        url.append("https://farm").append(photoFarm).append(".static.flickr.com/").append(photoServer).append("/").append(photoId).append("_");
        return url;
    }

    /**
     * @param strings
     *            The collection of strings
     * @param glue
     *            The string to use between strings
     * @return A joined string
     */
    public static String join(Collection<String> strings, String glue) {
        // Same as the three-argument form with quoting off.
        return join(strings, glue, false);
    }

    /**
     * Joins a collection of strings into a single string.
     *
     * @param strings
     *            The collection of strings
     * @param glue
     *            The string to use between strings
     * @param quote
     *            Whether to quote each string before joining
     * @return A joined string
     */
    public static String join(Collection<String> strings, String glue, boolean quote) {
        // An empty collection gives "". Glue goes only between items, in the collection's
        // iteration order. With quoting, ["a","b"] and "," give "\"a\",\"b\"".
        Iterator<String> iter = strings.iterator();
        StringBuffer buf = new StringBuffer();
        while (iter.hasNext()) {
            if (quote) {
                buf.append("\"" + iter.next() + "\"");
            } else {
                buf.append(iter.next());
            }
            if (iter.hasNext()) {
                buf.append(glue);
            }
        }
        return buf.toString();
    }
    /**
     * Builds a Photoset from a Flickr photoset JSON object. id and primary are required, since
     * getString throws when they are missing, while the other fields fall back to null. The
     * primary photo is a placeholder holding only the primary id and the set's secret, server and
     * farm.
     */
    public static Photoset parsePhotoset(JSONObject jsonObject) throws org.json.JSONException {
        Photoset photoset = new Photoset();
        photoset.setId(jsonObject.getString("id"));
        User owner = null;
        if (jsonObject.has("owner")) {
            owner = new User();
            owner.setId(jsonObject.getString("owner"));
            owner.setUsername(jsonObject.optString("ownername", null));
        }

        Photo primaryPhoto;
        Photo photo = new Photo();
        // The primary photo's secret, server and farm are the photoset's own fields, the same
        // values stored on the photoset just below.
        photo.setId(jsonObject.getString("primary"));
        photo.setSecret(jsonObject.optString("secret", null));
        photo.setServer(jsonObject.optString("server", null));
        photo.setFarm(jsonObject.optString("farm", null));
        photoset.setPrimaryPhoto(photo);
        primaryPhoto = photo;

        photoset.setSecret(jsonObject.optString("secret", null));
        photoset.setServer(jsonObject.optString("server", null));
        photoset.setFarm(jsonObject.optString("farm", null));
        // The count is stored as the raw string from "photos", or null when absent.
        photoset.setPhotoCount(jsonObject.optString("photos", null));

        // Handles both forms of title: a plain string, or an object whose text is read through
        // JSONUtils.getChildValue.
        if (jsonObject.has("title")) {
            Object titleNode = jsonObject.get("title");
            if (titleNode instanceof String) {
                photoset.setTitle((String) titleNode);
            } else {
                photoset.setTitle(JSONUtils.getChildValue(jsonObject, "title"));
            }
        }

        photoset.setDescription(JSONUtils.getChildValue(jsonObject, "description"));

        photoset.setPrimaryPhoto(primaryPhoto);
        return photoset;
    }
}
