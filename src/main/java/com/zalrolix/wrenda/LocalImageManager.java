/*
 * Keeps local-gallery photos used in saved photo books in step with changes on the device. A scan
 * on a background thread compares the local items of each stored book with their gallery files,
 * marks changed pages as edited outside and saves them, clears the upload flag of changed items
 * and resets their face data. After the first scan ends, a content observer on external images
 * posts to updateHandler. The handler starts a new scan unless one is running or the registered
 * screen is the cart or payment screen.
 */
package com.zalrolix.wrenda;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookInfo;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.local.LocalGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class LocalImageManager {
	public static final String LOG_TAG = "LocalImageManager";
	/**
	 * Created lazily by getInstance; ScanTask reads it directly and skips its work while it is
	 * still null.
	 */
	private static LocalImageManager instance = null;
	private ScanTask scanTask = null;
	private Context appContext = null;
	/**
	 * Written by the scan thread and read by updateHandler; false from startScan until the scan
	 * ends, whether or not it threw.
	 */
	private boolean scanFinished = false;
	private LocalImageContentObserver observer = null;
	/**
	 * Set to true when a change arrives while a SelectPhotoActivity is the registered receiver;
	 * nothing shown here resets it.
	 */
	public boolean photoSelectUpdated;

	private LocalImageManager() {
		appContext = PurpleRainApp.getLastInstance().getApplicationContext();
	}

	public static LocalImageManager getInstance() {
		if (instance == null)
			instance = new LocalImageManager();
		return instance;
	}

	public void scanUpdateLocalPhotoItems() {
		startScan();
	}

	public boolean isScanUpdateFinished() {
		return scanFinished;
	}

	/**
	 * Registers at most once, so the call made after every scan returns early once an observer
	 * exists. The true flag makes it watch descendant URIs as well.
	 */
	public void startLocalImageObserver() {
		PhotobookLogger.log(LOG_TAG, "startLocalImageObserver");
		if (observer == null) {
			observer = new LocalImageContentObserver(updateHandler);
			appContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
		}
	}

	/**
	 * One static slot shared by all screens; each register call replaces the previous context and
	 * receiver.
	 */
	protected static Context receiverContext;
	protected static UpdateReceiver updateReceiver;

	public static class UpdateReceiver {
		public Activity activity;

		public UpdateReceiver(Activity activity) {
			this.activity = activity;
		}
	}

	public static void registerLocalImageUpdateReceiver(Context context, UpdateReceiver receiver) {
		LocalImageManager.receiverContext = context;
		LocalImageManager.updateReceiver = receiver;
	}

	/**
	 * Clears only when both arguments are the very objects now registered, so a late unregister
	 * from an older screen leaves a newer registration in place.
	 */
	public static void unregisterLocalImageUpdateReceiver(Context context, UpdateReceiver receiver) {
		if (LocalImageManager.receiverContext == context && LocalImageManager.updateReceiver == receiver) {
			LocalImageManager.receiverContext = null;
			LocalImageManager.updateReceiver = null;
		}
	}
	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * first created the manager through getInstance.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case LocalImageContentObserver.MSG_LOCAL_IMAGE_UPDATED:
					try{
						// A change that arrives while a scan is running is dropped, not queued.
						// With no receiver registered, reading its activity throws and the empty
						// catch drops the message, so no rescan happens.
						if (isScanUpdateFinished()) {
							PhotobookLogger.log(LOG_TAG, "LOCAL_IMAGE_UPDATED:startUpdateScan");
							if(!(updateReceiver.activity instanceof ShoppingCartActivity) && !(updateReceiver.activity instanceof PaymentActivity)) {
								getInstance().startScan();
							}
							if (updateReceiver.activity instanceof SelectPhotoActivity) {
								photoSelectUpdated = true;
							}
						}
					}catch (Exception e){
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	private void startScan() {
		// Cleared before the thread starts, so change notices arriving meanwhile are ignored by
		// updateHandler.
		scanFinished = false;
		scanTask = new ScanTask();
		new Thread(scanTask).start();
	}

	class ScanTask implements Runnable {
		public ScanTask() {}

		public void run() {
			try {
				if (instance != null)
					instance.checkLocalFilesUpdated();

				// Set before the observer is registered, and again in the catch, so a failed scan
				// does not block later rescans.
				scanFinished = true;

				if (instance != null)
					instance.startLocalImageObserver();
			} catch (Exception e) {
				PhotobookLogger.error(e.toString());
				scanFinished = true;
			}
		}
	}

	private boolean checkLocalFilesUpdated() {
		// Local items keyed by item ID across all books; the first item seen for an ID is the one
		// kept.
		HashMap<String, CartItem> localDict = new HashMap<String, CartItem>();
		HashMap<String, CartItem> potentialDeleteLDict = new HashMap<String, CartItem>();

		ArrayList<CartItem> updatedDict = new ArrayList<CartItem>();
		List<PhotoBookInfo> bookArr = PhotoBookManager.getInstance().allPhotoBooks();

		for (PhotoBookInfo bookInfo : bookArr) {
			PhotoBook book = PhotoBookManager.getInstance().getPhotoBook(bookInfo.uuid);

			//1. 判断是不是从PCU那边来的
			if(book == null || book.isFromHolidayGiftingPCU())
				continue;

			List<CartItem> cover_itemArr = book.getPageCoverFront().getAllPhotoItems();
			for (CartItem item : cover_itemArr) {
				if (item.getSource() == Source.Local) {
					if (potentialDeleteLDict.get(item.getItemID()) == null) {
						potentialDeleteLDict.put(item.getItemID(),item);
					}
				}
			}

			//2. 收集本地图片
			if(book != null){
				List<CartItem> itemArr = book.getAllPhotoItems();
				for (CartItem item : itemArr) {
					if (item.getSource() == Source.Local) {
						if (localDict.get(item.getItemID()) == null) {
							localDict.put(item.getItemID(),item);
						}

					}
				}
			}


			//3. 检查每页中的本地图片是否被编辑过
			ArrayList<WDPage> pageArr = book.getAllPages();
			// Items here are checked against the gallery directly; an item changed on two pages of
			// one book marks and saves both pages but is listed once in updatedDict.
			for (WDPage page : pageArr) {
				for (CartItem item : page.getAllPhotoItems()) {
					if (item.getSource() == Source.Local) {
						boolean isUpdated = LocalGalleryProvider.isLocalGalleryFileUpdated(item);
						if (isUpdated) {
							if(updatedDict.contains(item) == false)
								updatedDict.add(item);
							page.setPhotoEditedOutside(true);
							page.doSave();
						}
					}
				}
			}
		}

		// An item counts as changed if the gallery reports it now or a page check above already
		// listed it; contains relies on CartItem.equals.
		for (CartItem item : localDict.values()) {
			boolean isUpdated = LocalGalleryProvider.isLocalGalleryFileUpdated(item);
			if (isUpdated || updatedDict.contains(item) == true) {
				if(updatedDict.contains(item) == false)
					updatedDict.add(item);
				//图片已经被编辑，将uploadCompleted置为false
				potentialDeleteLDict.containsKey(item.getItemID());
				item.uploadCompleted = false;
				PhotobookLogger.log(LOG_TAG,item.getUri() + ":updated and set uploadCompleted to false");
			}
		}

		// 已更新的本地图片需要重新检查人脸
		resetFaceInfoForUpdated(localDict.values(), updatedDict);
		// CurrentPhotobook内的图片也需要重新检查人脸
		PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
		// The current book's items go through the same reset, so its item objects are covered even
		// when they are not the ones kept in localDict.
		if(currentPhotoBook != null && currentPhotoBook.getAllPhotoItems() != null) {
			resetFaceInfoForUpdated(currentPhotoBook.getAllPhotoItems(), updatedDict);
		}

		// Always true; nothing in this class reads the result.
		return true;
	}

	private void resetFaceInfoForUpdated(Collection<CartItem> localCollection, ArrayList<CartItem> updatedDict) {
		// Null or empty collections are skipped, and non-local items are never reset even when
		// listed as changed.
		if(localCollection != null && localCollection.size() > 0) {
			for (CartItem item : localCollection) {
				if (item.getSource() == Source.Local) {
					boolean isUpdated = updatedDict.contains(item);
					if (isUpdated) { // 因为本地有更新, 该item中的人脸检测信息全部要重置
						item.resetFaceInfo();
					}
				}
			}
		}
	}
}
