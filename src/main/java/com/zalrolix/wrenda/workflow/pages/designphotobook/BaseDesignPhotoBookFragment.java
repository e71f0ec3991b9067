/*
 * Serves as the shared base for the fragments that design a photo book. onAttach keeps the host
 * activity as mContext and, when the host is a WDDesignPhotoBookActivity, also as mFragmentObject;
 * onDetach clears both, so the helpers check them for null and do nothing when detached. The menu
 * click methods are empty hooks for subclasses, and some of them close the host's drawer first.
 * doEnlargeShrink prompts before switching a page's layout until the user picks the single-page
 * option, which clears a static flag shared by every instance. Chosen changes are reported through
 * a PageUpdateListener, and the default listener sends a local broadcast with the page index.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.EditPageFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

/**
 * Base fragment for PhotoBook design related fragments.
 */
public abstract class BaseDesignPhotoBookFragment extends BaseFragment 
                                                  implements PhotoBook.OnPageLayoutDeletedListener,
                                                             WDBackgroundColorMenuView.OnColorSelectedListener {
    
	private static final String TAG = "BaseDesignPhotoBookFragment";
	
	protected boolean mInited = false;
	protected ActionBar mActionBar;
	protected Activity mContext;
	/**
	 * The host cast to the design activity; it stays null when the host is a different activity
	 * and becomes null again after detach.
	 */
	protected WDDesignPhotoBookActivity mFragmentObject;
	protected DisplayMetrics mDisplayMetrics;
	protected WDCommonMenuView mWDCommonMenuView = null;
	/**
	 * The background chosen through getSelectedBgColor and setSelectedBgColor; it stays null until
	 * a caller sets it.
	 */
	protected BackgroundSpec mSelectedBkColor = null;
	protected Album mSelectedAlbum;
	protected Source mSelectedSource;
	/**
	 * Static, so it is shared by every fragment of this type. Only the dialog's single-page button
	 * sets it to false, and this class never sets it back to true, so after that choice page
	 * toggles skip the prompt.
	 */
	private static boolean mNeedShowEnlargeShrinkPrompt = true;

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Assumes the host is an AppCompatActivity; any other host makes this cast throw.
	    mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
	    mDisplayMetrics = new DisplayMetrics();
	    // Reads the metrics from the application-level window service, so the fragment does not
	    // need to be attached to a display yet.
	    WindowManager wm = (WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    invalidateOptionMenu();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		if(getActivity() instanceof WDDesignPhotoBookActivity) {
    		mFragmentObject = ((WDDesignPhotoBookActivity)getActivity());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
    public void onDetach() {
	    super.onDetach();
	    // Clearing these turns the null-guarded helpers (invalidateOptionMenu, isLandscape,
	    // closeDrawer, jumpToEditPage) into no-ops once the fragment leaves its activity.
	    mContext = null;
	    mFragmentObject = null;
    }
	
	protected void invalidateOptionMenu() {
	    if (this.mContext == null) {
	        AppLogger.error(TAG, "invalidateOptionMenu: m_context == null");
	        return;
	    }
	    
	    // Below API 11 the framework call is missing, so the support FragmentActivity method is
	    // used instead.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        ((FragmentActivity) mContext).supportInvalidateOptionsMenu();
	    }
	    else {
	        mContext.invalidateOptionsMenu();
	    }
	}
    
    public void hideSoftKeyboard(View view) {
        DeviceUtils.hideSoftKeyboard(getContext(), view);
    }

    public boolean isLandscape() {
        if (mContext == null) {
            AppLogger.error(TAG, "isLandscape: m_context == null");
            return false;
        }
        
        Display localDisplay = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A square display counts as portrait because the width must be strictly greater. The
        // method also returns false when the fragment is detached.
        return localDisplay.getWidth() > localDisplay.getHeight();
    }

	public void doUIRefresh() {
        // override by subclass
    }

	public void onClickLogo() {
        // override by subclass
    }

	public void onClickDelete() {
        // override by subclass
    }

	public void onClickBackground_Cover() {
        // override by subclass
    }

	/**
	 * Overrides that do not call super skip the drawer close; the same holds for the other hooks
	 * that call closeDrawer.
	 */
	public void onClickAddPage() {
	    closeDrawer();
        // override by subclass
    }

	public void onClickDeletePage() {
	    closeDrawer();
        // override by subclass
    }

	public void onClickArrangePage() {
	    closeDrawer();
        // override by subclass
    }

	public void onClickChangeShape() {
        // override by subclass
    }
	
	public void onClickLayout() {
	    // override by subclass
	}

	public void onClickBackground() {
	    closeDrawer();
        // override by subclass
    }

	public void onClickMetadata() {
	    closeDrawer();
        // override by subclass
    }

	public void onClickFont() {
        // override by subclass
    }
	
	public void onClickEnlargeShrink()
	{
	    // override by subclass
	}
	
	public void onClickProfile() 
	{
	    // override by subclass
	}

	public void onClickCrop()
	{
	    // override
	}

	public void setCommonMenuView(WDCommonMenuView view)
	{
	    mWDCommonMenuView = view;
	}

	public BackgroundSpec getSelectedBgColor() {
        return mSelectedBkColor;
    }

    public void setSelectedBgColor(BackgroundSpec color) {
        mSelectedBkColor = color;
    }

    /**
     * Does nothing unless the host is the design activity. pageRect is left null, so only the view
     * is handed to the edit page.
     */
    protected void jumpToEditPage(final WDPageView pageView) {
        if (mFragmentObject != null) {
            final EditPageFragment.PageViewInfo pageViewInfo = new EditPageFragment.PageViewInfo();

            pageViewInfo.pageView = pageView;
            pageViewInfo.pageRect = null;
            mFragmentObject.showEditPageFragment(pageViewInfo);
        }
    }

    @Override
	public void onBackgroundColorSelected(int bgColor, String url) {
	    // override by subclass
	}
    
    /**
     * Prefers the design activity's picker, then falls back to WDArrangePageActivity. With any
     * other host the request is dropped.
     */
    protected void pickPhotosForCover(final WDPage page) {
        if(mFragmentObject != null) {
            mFragmentObject.doPopupSelectPhotoPicker(page);
        } else if(getActivity() != null && getActivity() instanceof WDArrangePageActivity) {
            ((WDArrangePageActivity) getActivity()).doPopupSelectPhotoPicker(page);
        }
    }

    public interface PageUpdateListener {
        public void onUpdate(WDPageView pageView);
    }
    
	/**
	 * Default listener: it broadcasts through LocalBroadcastManager, so only receivers in this app
	 * that are registered for this action get the page index. The pageView must not be null.
	 */
	protected PageUpdateListener mPageUpdateListener = new PageUpdateListener() {
        @Override
        public void onUpdate(WDPageView pageView) {
            final Intent intent = new Intent();
            intent.setAction("dialog_enlarge_shrink");
            intent.putExtra("page_index", pageView.getPageIndex());
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
        }
    };
    
    /**
     * Looks up the internal status bar dimension id by reflection and converts it to pixels. If
     * any step throws, the trace is printed and 0 is returned.
     */
    protected int getStatusBarHeight() {
        Class<?>  c= null;
        Object obj=null;
        java.lang.reflect.Field field=null;
        int x=0,StatusBarHeight=0;
        try{
            c=Class.forName("com.android.internal.R$dimen");
            obj=c.newInstance();
            field=c.getField("status_bar_height");
            x=Integer.parseInt(field.get(obj).toString());
            StatusBarHeight= getContext().getResources().getDimensionPixelSize(x);
        }catch (Exception e){
            e.printStackTrace();
        }
        return StatusBarHeight;
    }
    
    public void doUpdateAfterEnlargeShrink(WDPageView view, int pageIndex) {
        // subclass may override this method
    }
    
    private void closeDrawer() {
        if(mFragmentObject != null) {
            mFragmentObject.closeDrawer();
        }
    }
    

	/**
	 * A null argument keeps the earlier value, and each of the two values is updated on its own,
	 * so a source can change without its album changing.
	 */
	public void setSelectedAlbum(Album selectedAlbum, Source selectedSource) {
		if(selectedAlbum != null) {
			mSelectedAlbum = selectedAlbum;
		}
		
		if (selectedSource != null) {
			mSelectedSource = selectedSource;
		}
	}
	
	/**
	 * A show value of true picks the show message and button, and false picks the hide pair. The
	 * positive button passes the same flag to doShowBackCoverLogo, which is an empty hook here.
	 * Cancel only dismisses the dialog.
	 */
	protected void AlertBackCoverLogo(final boolean show) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		String message = this.getContext().getResources().getString(R.string.DLG_TXT_HIDELOGO_BACKCOVER);
		int buttoncaption = R.string.TXT_HIDE;
		
		if (show) {
			message = this.getContext().getResources().getString(R.string.DLG_TXT_SHOWLOGO_BACKCOVER);
			buttoncaption = R.string.TXT_SHOW;
		}
        builder.setMessage(message)
            .setPositiveButton(buttoncaption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	doShowBackCoverLogo(show);
                }
            })
            .setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                 
                    dialog.dismiss();
                }
            });
        builder.show();
	}
	
	protected void doShowBackCoverLogo(boolean show) {
	  
	}
	
	/**
	 * Expects a current photo book; unlike doREQUEST_CODE_METADATA it does not check for null.
	 */
	protected boolean isSocialBook() {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        return photoBook.isSocialBook();
    }
	
    /**
     * Compares four boolean extras with the book's social metadata flags, and a missing extra
     * counts as true. For example, a book with caption=false and date=false, given only
     * metadata_caption=true, ends up with caption and date set to true and returns true. The
     * result is false when there is no data, no extras, no current book or no difference.
     * resultCode is not read.
     */
    protected boolean doREQUEST_CODE_METADATA(Intent data, int resultCode) {
        
        boolean atLeastOneSettingChanged = false;
        if (data != null && data.getExtras() != null) {
            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            
            if (null != photoBook) {
                // Metadata
                boolean oldMetaLikes = photoBook.isSocialMetaLikes();
                boolean newMetaLikes = data.getBooleanExtra("metadata_likes", true);
                if (newMetaLikes != oldMetaLikes) {
                    atLeastOneSettingChanged = true;
                    photoBook.setSocialMetaLikes(newMetaLikes);
                }
                
                boolean oldMetaCaption = photoBook.isSocialMetaCaption();
                boolean newMetaCaption = data.getBooleanExtra("metadata_caption", true);
                if (newMetaCaption != oldMetaCaption) {
                    atLeastOneSettingChanged = true;
                    photoBook.setSocialMetaCaption(newMetaCaption);
                }
                
                boolean oldMetaLocation = photoBook.isSocialMetaLocation();
                boolean newMetaLocation = data.getBooleanExtra("metadata_location", true);
                if (newMetaLocation != oldMetaLocation) {
                    atLeastOneSettingChanged = true;
                    photoBook.setSocialMetaLocation(newMetaLocation);
                }
                
                boolean oldMetaDate = photoBook.isSocialMetaDate();
                boolean newMetaDate = data.getBooleanExtra("metadata_date", true);
                if (newMetaDate != oldMetaDate) {
                    atLeastOneSettingChanged = true;
                    photoBook.setSocialMetaDate(newMetaDate);
                }
                
                // Refreshes once after all four settings are compared, rather than once per
                // changed setting.
                if (atLeastOneSettingChanged) {
                    // re-render and refresh photobook
                    photoBook.refreshAllPagesOfSocialBook();
                }
            }
        }
        
        return atLeastOneSettingChanged;
    }
    
    /**
     * Pages in mask mode are never toggled. Only PageType.Page gets the prompt, and other page
     * types, or any page once the flag is cleared, switch at once through pageView.doEnlargeShrink
     * without calling the listener.
     */
    protected void doEnlargeShrink(final WDPageView pageView, final PageUpdateListener listener) {
        if(pageView.getWDPage() != null && pageView.getWDPage().isMaskMode()) {
            return;
        }

        if(pageView.getPageType() == WDPage.PageType.Page) {
            if(mNeedShowEnlargeShrinkPrompt) {
                try {
                    final WDPage wdPage = pageView.getWDPage();
                    final int pageIndex = pageView.getPageIndex();

                    // A page that is already full-bleed gets the shrink title and message; any
                    // other page gets the enlarge wording.
                    int titleId = wdPage.isFullBleedLayout() ? R.string.DLG_TITLE_SHRINK : R.string.DLG_TITLE_ENLARGE;
                    String title = RegionHelper.getString(titleId);
                    int messageId = wdPage.isFullBleedLayout() ? R.string.DLG_TXT_SHRINK : R.string.DLG_TXT_ENLARGE;
                    String message = RegionHelper.getString(messageId);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setNegativeButton(R.string.DLG_BTN_ENLARGEORSHRINK_THISPAGE, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mNeedShowEnlargeShrinkPrompt = false;
                                    // Switches this page to the opposite of its current full-bleed
                                    // state.
                                    wdPage.switchBetweenEnlargeShrink(!wdPage.isFullBleedLayout());
                                    if(listener != null) {
                                        listener.onUpdate(pageView);
                                    }
                                }
                            })
                            .setPositiveButton(R.string.DLG_BTN_ENLARGEORSHRINK_ALLPAGES, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                                    if (null != photoBook) {
                                        // The target for the whole book comes from this page's
                                        // state: if this page is full-bleed, every page is
                                        // switched to not full-bleed. This button leaves the
                                        // prompt flag set.
                                        photoBook.switchBetweenEnlargeShrink(!wdPage.isFullBleedLayout());
                                        if(listener != null) {
                                            listener.onUpdate(pageView);
                                        }
                                    }
                                }
                            })
                            .setNeutralButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                }
                catch (Exception e) {
                    // Any exception while building or showing the dialog is printed, and the
                    // layout is left unchanged.
                    e.printStackTrace();
                }
            } else {
                pageView.doEnlargeShrink();
            }
        } else {
            pageView.doEnlargeShrink();
        }
    }
	
}
