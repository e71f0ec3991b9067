/*
 * Gives access, through a lazily created singleton, to the pages of whatever photo book
 * PhotoBookManager currently holds: page views by index or by page, page counts, page moves and
 * display names. It keeps no data of its own; each call looks up the current book again, so
 * results follow whichever book is current. The index-based view methods resolve pages through
 * validatePage and return null when there is no book, no page or no context.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.content.Context;
import android.view.View;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.view.WDPageView;

public class PhotoBookPageHelper {

	private static final String TAG = "PhotoBookPageHelper";
	
	private PhotoBookPageHelper() {
	}

	/**
	 * Created on the first call to instance() and kept for the life of the process.
	 */
	private static PhotoBookPageHelper instance;

	public static PhotoBookPageHelper instance() {
		if (instance == null) {
			instance = new PhotoBookPageHelper();
		}
		return instance;
	}

	/**
	 * Return a page view from page data source.
	 * 
	 * @param index
	 *            index of the page.
	 * @param width
	 *            view width.
	 * @param height
	 *            view height.
	 * @param imageLoadListener
	 *            listener
	 * @return the page view, or null if the page or the context is missing.
	 */
	public View getViewByIndex(Context context, int index, int width, int height, WDPageView.ImageLoadListener imageLoadListener,
	        WDPageView.PageViewListener pageViewListener) {
		// Returns null, with the same log message, whether the book, the page or the context is
		// missing.
		WDPage page = validatePage(index);
		if (page == null || context == null) {
			AppLogger.error(TAG, "getViewByIndex--->page==null!");
			return null;
		}
		return page.getPageView(context, width, height, imageLoadListener, pageViewListener);
	}
	
	/**
	 * Skips the index lookup for callers that already hold the page; the null rules are the same.
	 */
	public View getViewByIndex(Context context, WDPage page, int width, int height, WDPageView.ImageLoadListener imageLoadListener,
            WDPageView.PageViewListener pageViewListener) {
	    if (page == null || context == null) {
	        AppLogger.error(TAG, "getViewByIndex--->page==null!");
	        return null;
	    }
	    return page.getPageView(context, width, height, imageLoadListener, pageViewListener);
	}
	
	@Deprecated
	public View getViewByIndex(Context context, int index, int width, int height, boolean hideFlash) {
	    WDPage page = validatePage(index);
	    if (page == null || context == null) {
	        AppLogger.error(TAG, "getViewByIndex--->page==null!");
	        return null;
	    }
	    // These deprecated overloads differ only in which options they forward to getPageView.
	    // This one passes no image load listener.
	    return page.getPageView(context, width, height, null, hideFlash);
	}
	
	@Deprecated
	public View getViewByIndex(Context context, int index, int width, int height, WDPageView.ImageLoadListener imageLoadListener,
	        boolean hideFlash) {
	    WDPage page = validatePage(index);
	    if (page == null || context == null) {
            AppLogger.error(TAG, "getViewByIndex--->page==null!");
            return null;
        }
	    return page.getPageView(context, width, height, imageLoadListener, hideFlash);
	}
	
	@Deprecated
	public View getViewByIndex(Context context, int index, int width, int height,
                                                boolean hideFlash, boolean needShowPlaceholderText) {
        WDPage page = validatePage(index);
        if (page == null || context == null) {
            AppLogger.error(TAG, "getViewByIndex--->page==null!");
            return null;
        }
        return page.getPageView(context, width, height, null, hideFlash, needShowPlaceholderText);
    }
	
	@Deprecated
	public View getViewByIndex(Context context, int index, int width, int height, WDPageView.ImageLoadListener imageLoadListener,
            boolean hideFlash, boolean needShowPlaceholderText,
            boolean needShowVideo) {
        WDPage page = validatePage(index);
        if (page == null || context == null) {
            AppLogger.error(TAG, "getViewByIndex--->page==null!");
            return null;
        }
        // Passes a fixed true ahead of needShowVideo, so callers cannot set that argument.
        return page.getPageView(context, width, height, imageLoadListener, hideFlash, needShowPlaceholderText,
                true, needShowVideo);
    }

	/**
	 * Returns 0 when no book is current, so callers see an empty book instead of an error.
	 */
	public int getPageCount() {
		if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
			return PhotoBookManager.getInstance().getCurrentPhotoBook().getAllUIPageCount();
		}
		return 0;
	}
	
	public int getPageCountWithBlankPage() {
	    if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
            return PhotoBookManager.getInstance().getCurrentPhotoBook().getAllUIPageCountWithBlankPage();
        }
        return 0;
    }

	/**
	 * Requires a current photo book, because there is no null check here.
	 */
	public void movePage(int fromIndex, int toIndex) {
	    PhotoBookManager.getInstance().getCurrentPhotoBook().movePage(fromIndex, toIndex);
	}

	/**
	 * The order of the checks decides overlaps: the last index is checked first. With a count of
	 * 10, index 9 is back, 0 is front, 1 and 8 are inside, and 5 is formatted with 4. With a count
	 * of 2, index 1 is back, not inside.
	 */
	public String getPageNameByIndex(int position) {

		String pageName = "";
		if (position == instance.getPageCount() - 1) {
			pageName = RegionHelper.getString(R.string.TXT_PAGE_BACK);
		} else if (position == 0) {
			pageName = RegionHelper.getString(R.string.TXT_PAGE_FRONT);
		} else if (position == 1) {
			pageName = RegionHelper.getString(R.string.TXT_PAGE_INSIDE);
		} else if (position == instance.getPageCount() - 2)
		{
			pageName = RegionHelper.getString(R.string.TXT_PAGE_INSIDE);
		} else {
            pageName = String.format(RegionHelper.getString(R.string.TXT_TITLE_EDITPAGE), (position - 1));
		}
		return pageName;
	}

	/**
	 * Index 0 is checked before the last index, so with a one-page count, page 0 gets the cover
	 * title instead of the back cover title.
	 */
	public String getEditPageTitleByIndex(int position) {
		String pageName = "";
		if (position == 0) {
			pageName = RegionHelper.getString(R.string.TXT_TITLE_EDITCOVER);
			return pageName;
		} else if (position == instance.getPageCount() - 1) {
			pageName = RegionHelper.getString(R.string.TXT_TITLE_EDITBACKCOVER);
			return pageName;
		}
		return getPageNameByIndex(position);
	}

	/**
	 * Return a WDPage object by index.
	 * 
	 * @param index
	 *            index of the page.
	 * @return the page from the current photo book, or null if there is no current photo book.
	 */
	public WDPage validatePage(int index) {
		// Range checks on the index are left to getPage; this method only guards against a missing
		// book.
		PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
		if (photoBook == null) {
			AppLogger.error(TAG, "validatePage--->photoBook==null!");
			return null;
		} else {
		    return photoBook.getPage(index);
		}
	}
}
