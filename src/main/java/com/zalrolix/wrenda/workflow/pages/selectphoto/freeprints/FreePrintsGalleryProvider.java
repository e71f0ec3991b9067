/*
 * Loads a signed-in user's remote albums and photos through PhotoBookAPI and feeds them to a
 * gallery receiver that is held only by weak reference. enumAlbums and enumPhotos first replay
 * from in-memory caches when they can. Otherwise they start AsyncTasks that page through the
 * service 100 entries at a time. Each item is published to the receiver on the UI thread as it is
 * parsed, and the full result is cached only when no page request failed. The receiver sees a null
 * item as the end-of-list marker, usually followed by finishGotAlbum. login opens the sign-in
 * screen, whose result returns under REQUEST_CODE_FP_LOGIN.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.freeprints;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.SelfServiceOrderHelper;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.FakeAlbum;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreePrintsGalleryProvider extends BaseGalleryProvider {

	/**
	 * Albums keyed by album id, in the order they were fetched, so a cache replay matches the
	 * first delivery; null until a fetch with no failed page completes.
	 */
	private LinkedHashMap<String, Album> cachedAlbums;
	/**
	 * Album id to a map of photo id to Photo; EnumPhotosTask replaces the outer map on every run,
	 * so at most one album's photos are held at a time.
	 */
	private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos;
	public static final int REQUEST_CODE_FP_LOGIN = 101;
	/**
	 * Every callback checks get() for null, because the receiver may be collected while a task is
	 * still running.
	 */
	private WeakReference<IGalleryReceiver> receiver;
	/**
	 * Used only for photo page failures; stays null when the fragment constructor is used.
	 */
	private SelfServiceOrderHelper.ErrorCallback callBack = null;
	
	public FreePrintsGalleryProvider(IGalleryReceiver receiver, SelfServiceOrderHelper.ErrorCallback callBack) {
		super();
		this.receiver = new WeakReference<IGalleryReceiver>(receiver);
		this.callBack = callBack;
	}
	
	public FreePrintsGalleryProvider(SelectPhotoFragment activity) {
		super();
		this.receiver = new WeakReference<IGalleryReceiver>(activity);
	}
	
	@Override
	public void pageFinished(String url) { 
		
	}
	
	@Override
	public Album getRootAlbum() {
		return null;
	}

	@Override
	public boolean didLogin() {
		// Checks the session key, whereas login decides by Account.hasLogin, so the two can
		// disagree.
		return Account.getSessionKey() != null;
	}

	public void login() {
		if (Account.hasLogin() == false) { 
			try {
				// The receiver must also be a Fragment; a different type makes the cast below
				// throw, and the catch only logs it.
				if (receiver == null || receiver.get() == null) { 
					return;
				}
				FragmentActivity activity = ((Fragment)receiver.get()).getActivity();
				
				Bundle bundle = new Bundle();
				bundle.putInt("SelectPage", 1);
				bundle.putBoolean("DirectToLogin", false);
	
				Intent intent = new Intent(activity, SigninActivity.class);
				intent.putExtras(bundle);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The sign-in result comes back to this activity's onActivityResult with
				// REQUEST_CODE_FP_LOGIN.
				activity.startActivityForResult(intent, REQUEST_CODE_FP_LOGIN);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			} 
			catch (Exception e) {
				PhotobookLogger.sendExceptionToGA(e);
			}
		} 
	}

	@Override
	public boolean enumAlbumsWithoutNotification() {
		return false;
	}
	
	/**
	 * Returning false means the caller needs to wait for the finishGotAlbum() callback
	 */
	@Override
	public boolean enumAlbums() {
		if (cachedAlbums != null) {
			for (String k : cachedAlbums.keySet()) {
				if (receiver != null && receiver.get() != null) {
					receiver.get().gotAlbum(cachedAlbums.get(k));
				}
			}
			// Notify the receiver that all cached albums have been delivered
			if (receiver != null && receiver.get() != null) {
				// A null album marks the end of the list, then finishGotAlbum(null) tells the
				// caller delivery is complete.
				receiver.get().gotAlbum(null);
				receiver.get().finishGotAlbum(null);
			}
			
			return true;
		} else {
			// The task delivers albums through onProgressUpdate and ends with onPostExecute, so
			// the caller must wait for those callbacks.
			new EnumAlbumsTask().execute();
			return false;
		}
	}
	
	/**
	 * Returning false means the caller needs to wait for the finishGotAlbum() callback
	 */
	@Override
	public boolean enumPhotos(Album album, boolean force) {
		// force skips the cache even when this album's photos are held.
		if (!force) {
			if (cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
				for (String k : cachedPhotos.get(album.id).keySet()) {
					if (receiver != null && receiver.get() != null) {
						receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(k));
					}
				}

				// Notify the receiver that all cached photos have been delivered
				if (receiver != null && receiver.get() != null) {
					receiver.get().gotPhoto(album, null);
					receiver.get().finishGotAlbum(album);
				}

				return true;
			} 
		}
		// Call the refresh before notify the photos because we are calling the reset in new thread.
		if (receiver != null && receiver.get() != null) {
			receiver.get().refreshGrid();
			receiver.get().finishGotAlbum(null);
		}
		new EnumPhotosTask(album).execute();
		return false;
	}
	
	@Override
	public String getLoginURL() {
		return null;
	}
	
	/**
	 * The EnumAlbumsTask will fetch remote albums and pop them to the receiver one by one. When all albums are finished
	 * loading in background, we put them all into the cachedAlbums.
	 */
	private class EnumAlbumsTask extends AsyncTask<String, Album, ArrayList<Album>> {

		// Entries that could not be read; they still count toward a full page.
		private int skipped = 0;
		// Set when a page request fails, so the partial list is not cached.
		private boolean failed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<Album> doInBackground(String... params) {
			LinkedHashMap<String, Album> result = new LinkedHashMap<String, Album>();
			getAlbums(result, 0, 100);
			int nextIndex = 0;
			// Keeps paging while the last page looks full. Example: the first page gives 100
			// albums, and 100 >= 100, so the next page starts at 100; if it adds 37, then 137 >=
			// 200 fails and paging stops. Unreadable entries count through skipped, but duplicate
			// ids do not, so a page full of duplicates ends paging.
			while (result.size() + skipped >= nextIndex + 100) {
				nextIndex += 100;
				getAlbums(result, nextIndex, 100);
			}
			
			// With no albums, the end marker is still published and null is returned, which makes
			// onPostExecute send gotPhoto(null, null) instead of finishGotAlbum.
			if (result.size() <= 0) {
				publishProgress((Album[])null);
				return null;
			}
			
			publishProgress((Album[])null);
			
			// We want to save all album into the cachedAlbum and return the array list.
			if (!failed) {
				// Assigned from the background thread, so an enumAlbums call made during the fetch
				// still sees null and starts another task.
				cachedAlbums = result;
			}
			ArrayList<Album> list = new ArrayList<Album>();
			for (String key : result.keySet()) { 
				if (result.get(key) != null) {
					list.add(result.get(key));
				}
			}
			return list;
		}
		
		@Override
		protected void onProgressUpdate(Album ...values) {
			// publishProgress((Album[]) null) arrives here as a null array, which is how the end
			// marker is told apart from a real album.
			if (values == null) {
				if (receiver != null && receiver.get() != null) {
					receiver.get().gotAlbum(null);
				}
			} else {
				if (receiver != null && receiver.get() != null) {
					receiver.get().gotAlbum(values[0]);
				}
			}
		}
		
		@Override
		protected void onPostExecute(ArrayList<Album> result) {
			if (result ==null) {
				if (receiver != null && receiver.get() != null) {
					// No albums were found
					receiver.get().gotPhoto(null, null);
				}
			} else {
				if (receiver != null && receiver.get() != null) {
					// getRootAlbum returns null in this provider, so the receiver gets
					// finishGotAlbum(null), as in the cached path.
					receiver.get().finishGotAlbum(getRootAlbum());
				}
			}
			super.onPostExecute(result);
		}
		
		private void getAlbums(LinkedHashMap<String, Album> arrayList, int skip, int limit) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("from", String.valueOf(skip));
			params.put("limit", String.valueOf(limit));
			JSONObject json = PhotoBookAPI.getsInstance().getAlbumList(String.valueOf(skip), String.valueOf(limit));
			// A missing response or a false "result" marks the run as failed, so the partial list
			// is not cached and the next call fetches again.
			if (json == null || !json.optBoolean("result")) {
				failed = true;
			}
			if (json != null) {
				if (json.optBoolean("result")) {
					try {
						JSONArray albums = json.getJSONArray("albums");
						for (int i=0; i<albums.length(); i++) {
							try {
							JSONObject obj = albums.getJSONObject(i);
							String id = obj.getString("album_id");
							// Do we already have this album
							Album album = arrayList.get(id);
							// A repeated album id only increments that album's count, so it is
							// neither published again nor added twice.
							if (album == null) {
								album = new Album();
								album.from = Source.FreePrints;
								album.id = id;
								album.name = obj.getString("name");
								album.count = obj.getInt("count");
								// The thumbnail and the path both use the cover's "s" size URL.
								album.thumbPath = obj.getJSONObject("cover").getJSONObject("sizes").getJSONObject("s").getString("url");
								album.path = obj.getJSONObject("cover").getJSONObject("sizes").getJSONObject("s").getString("url");
								// Send album object to the page dynamically.
								publishProgress(album);				
								// Add to the primary list
								arrayList.put(id, album);
							}
							else {
								album.count++;
							}
							} catch (Exception e) {
								// A malformed entry is skipped and counted, so the remaining
								// entries on the page are still parsed.
								skipped++;
								e.printStackTrace();
								PhotobookLogger.sendExceptionToGA(e);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	/**
	 * The EnumPhotosTask will fetch the photos of an album and pop them to the receiver one by one. When all photos are finished
	 * loading in background, we put them all into the cachedPhotos.
	 */
	private class EnumPhotosTask extends AsyncTask<String, Photo, ArrayList<Photo>> {

		private Album mAlbum;
		// Entries that could not be read; they still count toward a full page.
		private int skipped = 0;
		// Set when a page request fails, so the partial list is not cached.
		private boolean failed = false;
		
		public EnumPhotosTask(Album album) {
			super();
			mAlbum = album;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<Photo> doInBackground(String... params) {
			// With no album or an empty id, only the end marker is sent; onPostExecute then sees
			// null and does not call finishGotAlbum.
			if (mAlbum == null) {
				publishProgress((Photo[])null);
				return null;
			}
			String albumId = mAlbum.id;
			if (albumId == null || albumId.length() == 0) {
				publishProgress((Photo[])null);
				return null;
			}
			ArrayList<Photo> result = new ArrayList<Photo>();
			getPhotos(result, albumId, 0, 100); 
			int nextIndex = 0;
			// Same paging rule as for albums. Example: 100 photos, then 100, then 5 gives 205 <
			// 300, so three requests are made.
			while (result.size() + skipped >= nextIndex + 100) {
				nextIndex += 100;
				getPhotos(result, albumId, nextIndex, 100);
			}

			if (result.size() <= 0) {
				publishProgress((Photo[])null);
				return null;
			}
			
			// When all photos in this album are received, save it to the cachedPhotos, keyed by photo id.
			cachedPhotos = new HashMap<String, LinkedHashMap<String,Photo>>();
			LinkedHashMap<String, Photo> photosMap = new LinkedHashMap<String, Photo>();
			for (int i=0; i<result.size(); i++) {
				photosMap.put(result.get(i).id, result.get(i));
			}
			if (result.size() > 0) {
				// Set only on a non-empty result; the empty case has already returned above.
				mAlbum._hasPhotos = true;
			}
			// On failure the new outer map stays empty, so enumPhotos finds no cache and fetches
			// this album again next time.
			if (!failed) {
				cachedPhotos.put(mAlbum.id, photosMap);
			}
			
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Photo ...values) {
			if (values == null) {
				if (receiver != null && receiver.get() != null) {
					receiver.get().gotPhoto(mAlbum, null);
				}
			} else {
				if (receiver != null && receiver.get() != null) {
					receiver.get().gotPhoto(mAlbum, values[0]);
				}
			}
		}
		
		@Override
		protected void onPostExecute(ArrayList<Photo> result) {
			super.onPostExecute(result);
			// An album that yields no photos gets only the null photo marker, with no
			// finishGotAlbum.
			if (result != null) {
				if (receiver != null && receiver.get() != null) {
					receiver.get().finishGotAlbum(mAlbum);
				}
			}	
		}
		
		private void getPhotos(ArrayList<Photo> arrayList, String albumId, int skip, int limit) {
			// A FakeAlbum is loaded from the order's printable photos in one request; limit is
			// not used and later pages (skip > 0) add nothing.
			if (mAlbum instanceof FakeAlbum) { 
				// Returning nothing for skip > 0 means the paging loop stops once a single list of
				// under 100 photos is read.
				if (skip > 0) {
					return;
				}
				FakeAlbum local = (FakeAlbum)mAlbum;
				JSONObject responseObject = PhotoBookAPI.getsInstance().getPrintablePhotosSync(local.orderId);
				// A missing response or "list" leaves the result empty, which doInBackground
				// reports as an end marker with no caching.
				if (responseObject == null || responseObject.optJSONArray("list") == null) { 
					return;
				} 
				JSONArray array = responseObject.optJSONArray("list");
				for (int i=0; i < array.length(); i++) {
					String url = array.optJSONObject(i).optString("url");
					String thumbUrl = array.optJSONObject(i).optString("thumbnail_url");
					int width = array.optJSONObject(i).optInt("width");
					int height = array.optJSONObject(i).optInt("height");
					Photo photo = new Photo();
					// The id is the position in the returned list, so it is unique only within
					// this album's photo map.
					photo.id = String.valueOf(i);
					photo.path = url;
					photo.thumbPath = thumbUrl;
					// The full-size URL also serves as the low-resolution path, because the list
					// gives only url and thumbnail_url.
					photo.lowResPath = photo.path;
					photo.from = Source.FreePrints;
					photo.width = width;
					photo.height = height;
					arrayList.add(photo);
					publishProgress(photo);
				}
				return;
			}
			// parameters:
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("album_id", albumId);
			params.put("include_album", "0");
			params.put("from", String.valueOf(skip));
			params.put("limit", String.valueOf(limit));
			// Requests one page of the album's photos, starting at skip and holding at most limit
			// entries.
			JSONObject json = PhotoBookAPI.getsInstance().getAlbumInfo(albumId, String.valueOf(skip), String.valueOf(limit));
			if (json != null && json.optBoolean("result")) {
				try { 
					JSONArray photos;
					try {
						photos = json.getJSONArray("photos");
					} catch (Exception e) {
						// Without a "photos" array the end marker is sent at once and nothing is
						// added, so paging stops unless earlier pages filled up.
						publishProgress((Photo[])null);
						return;
					}
					for (int i=0; i<photos.length(); i++) {
						try {
						JSONObject obj = photos.getJSONObject(i);
						String id = obj.getString("id");
						Photo photo = new Photo();
						photo.from = Source.FreePrints;
						photo.id = id;
						// Report photos that arrive without an id.
						try {
							if (TextUtils.isEmpty(photo.id)){
								TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"Empty photo id", FreePrintsGalleryProvider.class.getSimpleName(), "account=" + Preference.getInstallID()+ ", cartID=" + PBCart.getInstance().getGuid() + ", album=" + albumId + ", " + photo.path, 1L);
							}
						} catch (Exception e){
							e.printStackTrace();
						}
						photo.path = obj.getString("url");
						photo.thumbPath = obj.getJSONObject("sizes").getJSONObject("s").getString("url");
						// The "ms" size serves as the low-resolution path and the "s" size as the
						// thumbnail.
						photo.lowResPath = obj.getJSONObject("sizes").getJSONObject("ms").getString("url");
						photo.height = obj.getInt("height");
						photo.width = obj.getInt("width");
						if (obj.optString("date") != null && !"".equals(obj.getString("date"))) {
							try {
								// Parsed in the device's default locale and time zone. Example:
								// "2020-01-02 03:04:05" becomes epoch milliseconds, and a parse
								// error leaves timestamp unset but keeps the photo.
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
								Date date = df.parse(obj.getString("date"));
								if (date != null) {
									photo.timestamp = date.getTime();										
								}
							} catch (Exception e) {
								e.printStackTrace();
								PhotobookLogger.sendExceptionToGA(e);
							}
						}
						arrayList.add(photo);
						// Send photo object to the page dynamically.
						publishProgress(photo);
						} catch (Exception e) {
							// Counted as skipped so that a page with bad entries can still look
							// full and trigger the next page.
							skipped++;
							e.printStackTrace();
							PhotobookLogger.sendExceptionToGA(e);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// The callback gets the response's title and message, or two nulls when there was
				// no response at all.
				failed = true;
				if (callBack != null){
					callBack.error(json == null ? null : json.optString("title"), json == null ? null : json.optString("message"));
				}
			}
		}
		
	}

}
