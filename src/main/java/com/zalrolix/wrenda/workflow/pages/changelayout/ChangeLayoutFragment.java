/*
 * Shows the optional layout templates for one photo book page as a horizontal strip and writes the
 * chosen layout back into the current photo book. onCreateView wires the views, and a global
 * layout listener sizes the items from the host activity's percentages before creating the
 * adapter, which renders each template from PageViewProvider. Tapping an item replaces the page at
 * the provider's page index and saves the book; the screen then either returns a result and
 * finishes, or opens the text editor, whose result onActivityResult handles. The fragment also
 * acts as the embedded photo picker's updater, so selecting or unselecting photos changes the
 * provider's slots and refreshes the strip. setMaxAndMinTopPercent must run before sizing, because
 * updateGridViewItemSize and isLargePageMode read the displayMetrics it stores.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.view.pageview.WDPageViewInnerTextOnly;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditTextActivity;
import com.zalrolix.wrenda.workflow.pages.edit.EditorActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChangeLayoutFragment extends BaseLayoutFragment implements EditorActivity.OnPhotoEditedListener, SelectPhotoMainFragment.InternalSelectPhotoUpdater
{
	private static final String TAG = "ChangeLayoutFragment";
	private View indicatorBar = null;
	protected CustomRecyclerView recyclerView = null;
	private GridLayoutManager layoutManager = null;
	protected DeskRootView rootView;
	/**
	 * Set to true whenever the picker adds or removes a photo, and reset by onPhotoEdited. While
	 * true, handleItemClick ignores an edited page kept in a page view's tag and uses a fresh page
	 * built from the view instead.
	 */
	protected boolean pageDirty = false;
	/**
	 * Item and page view sizes stay -1 until updateGridViewItemSize first runs. The layout
	 * listener keeps watching until itemHeight is neither 0 nor -1.
	 */
	private float itemWidth = -1;
	private float itemHeight = -1;
	private float pageViewWidth = -1;
	private float pageViewHeight = -1;
	private float horizontalInset = 0;
	private ArrayList<LayoutTemplate> templateList = new ArrayList<LayoutTemplate>();
	/**
	 * These bases and bounds come from the host activity through setMaxAndMinTopPercent.
	 * currentPercent stays 0 until updateGridView is first called.
	 */
	private float heightPercentBase = 0;
	private float widthPercentBase = 0;
	private float maxTopPercent;
	private float minTopPercent;
	private float spareOffset = 0;
	private float currentPercent = 0;
	/**
	 * The measured height of the title, reported to updatePanelObserver and subtracted from the
	 * item height while the title is visible.
	 */
	private int titleHeight = 0;
	private Source previousSource;
	private Album previousAlbum;
	/**
	 * True only when the "changlayout" argument is set and the original page exists and is not
	 * inner text-only. It hides the title and changes which declaration text is shown.
	 */
	private boolean changingLayout = false;
	private TextView titleView;
	protected boolean jumpToEditPage = false;
	protected FakeCircleIndicator pageIndicator;

	protected RelativeLayout declareLayout;
	protected LinearLayout indicatorContainer;
	private boolean singlePageMode = false;
	private boolean forceLayoutPreview = false;
	protected UpdatePanelObserver updatePanelObserver;
	protected TemplatePageAdapter adapter;
	private View lastClickedView;
	/**
	 * Null until setLayoutMode is called. The adapter falls back to ModeDefault on the first bind
	 * if it is still null.
	 */
	WDPage.LayoutMode layoutMode = null;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reads getExtras() without a null check, so the launching intent is expected to carry
		// extras.
		Intent intent = getActivity().getIntent();
		if (intent.getExtras().containsKey("jumptoeditpage"))
		{
			jumpToEditPage = intent.getBooleanExtra("jumptoeditpage", false);
		}
		if (getArguments() != null)
		{
			changingLayout = getArguments().getBoolean("changlayout", false) && PageViewProvider.instance().getOriginalPage() != null &&
					!PageViewProvider.instance().getOriginalPage().isPageInnerTemplateTextOnly();
		}

		// The early return below hands back the null result unchanged, so no listeners are
		// attached.
		rootView = (DeskRootView) inflater.inflate(R.layout.fragment_template_pager, container, false);
		if (rootView == null)
			return rootView;

		pageIndicator = (FakeCircleIndicator) rootView.findViewById(R.id.indicator);
		indicatorBar = rootView.findViewById(R.id.indicator_bar);
		titleView = (TextView) rootView.findViewById(R.id.tv_change_layout_declare);
		if (changingLayout)
		{
			titleView.setVisibility(View.GONE);
		}
		recyclerView = (CustomRecyclerView) rootView.findViewById(R.id.recycler_view);

		declareLayout = (RelativeLayout) rootView.findViewById(R.id.declare);
		indicatorContainer = (LinearLayout) rootView.findViewById(R.id.indicator_container);
		layoutManager = new GridLayoutManager(activity, 1, GridLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);

		// Item sizes depend on the laid-out view, so they are computed once the tree is laid out.
		// The adapter is created in this callback rather than up front, so no binding happens with
		// the -1 sizes.
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				AppLogger.error("gridview", "global layout observer");

				updateMaxAndMinTopPercent();
				updateGridViewItemSize();
				ensureAdapter();
				// stop listening once the item size has been computed
				if (itemHeight != 0 && itemHeight != -1)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					else
					{
						recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}

			}
		});

		// The title height is only known after measurement. Once it is positive, it is reported to
		// the panel observer and the listener removes itself.
		titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (titleView.getMeasuredHeight() > 0)
				{
					titleHeight = titleView.getMeasuredHeight();
					updatePanelObserver.onLayoutSizeChanged(titleHeight, titleView.getVisibility() == View.VISIBLE);
					titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});

		rootView.setSizeChangedObserver(new DeskRootView.SizeChangedObserver()
		{
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh)
			{
				AppLogger.debug(TAG, "DeskRootView RootSizeChangedObserver onSizeChanged width:" + w + " height:" + h + "  oldw:" + oldw + " oldh:"
						+ oldh);

				// A currentPercent of 0 means updateGridView has never run. In that case nothing
				// is resized, because no percent exists yet to rebuild the items from.
				if (currentPercent != 0)
				{
					forceUpdate();
					updateMaxAndMinTopPercent();
					updateGridView(currentPercent);
				}
			}
		});

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{

			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				// The indicator is synced only when scrolling settles, not on every scrolled
				// pixel, using the first visible position as the current page.
				if (newState == RecyclerView.SCROLL_STATE_IDLE)
				{

					int index = layoutManager.findFirstVisibleItemPosition();
					if (pageIndicator != null)
					{
						pageIndicator.setCurrentItem(index);
					}
				}
			}
		});

		recyclerView.setOnItemClickListener(new CustomRecyclerView.OnItemClickListener()
		{

			@Override
			public void onItemClick(int position, View v)
			{
				// Any exception thrown while applying the tapped template is printed and
				// swallowed, so the screen stays open instead of crashing.
				try
				{
					handleItemClick(position, v);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		});

		// At this point adapter holds whatever was set before. ensureAdapter installs a new one
		// later if it is still null.
		recyclerView.setAdapter(adapter);

		indicatorContainer.setOnTouchListener(new PanelTouchListener());
		declareLayout.setOnTouchListener(new PanelTouchListener());
		rootView.findViewById(R.id.indicator_container).setOnTouchListener(new PanelTouchListener());

		// The title visibility and the preview decision below both depend on the template list and
		// on changingLayout, so both must be read before showTemplatePreview.
		templateList = PageViewProvider.instance().getOptionalLayoutTemplateList();

		updateMaxAndMinTopPercent();
		PhotoBookManager.getInstance().getCurrentPhotoBook();
		showTemplatePreview(PageViewProvider.instance().getPageType() == WDPage.PageType.CoverFront ||
				PageViewProvider.instance().getPageType() == WDPage.PageType.CoverRear ||
				PageViewProvider.instance().getSelectedWDPhotoList().size() > 1 ||
				PageViewProvider.instance().getOptionalLayoutTemplateList().size() > 1);
		// Registers this fragment in a static slot so the editor can call onPhotoEdited. release()
		// clears the slot only if it still points here.
		EditorActivity.listener = this;

		return rootView;

	}

	/**
	 * Compares the screen width with the item width. For example, 1080 px / 1000 px = 1.08 is
	 * below 1.2, so the page counts as large and the title is hidden. A width of 0 returns false.
	 * The initial -1 gives a negative ratio, which also counts as large.
	 */
	public boolean isLargePageMode()
	{
		return itemWidth != 0.0f ? displayMetrics.widthPixels / itemWidth < 1.2f : false;
	}

	private void handleItemClick(int position, View v)
	{
		if (getActivity() != null && getActivity() instanceof WDChangeLayoutActivity)
		{
			((WDChangeLayoutActivity) getActivity()).saveLatesAlbum();
		}
		lastClickedView = v;
		// The view layout is assumed to be FrameLayout, then a first child holding
		// R.id.item_pageview, whose first child is the WDPageView that onBindViewHolder added.
		FrameLayout pageviewContainer = (FrameLayout) v;
		View child = pageviewContainer.getChildAt(0);
		LinearLayout childContainer = (LinearLayout) child.findViewById(R.id.item_pageview);
		WDPageView pageView = (WDPageView) childContainer.getChildAt(0);
		if (pageView == null)
		{
			AppLogger.error(TAG, "pageview is null");
			return;
		}

		WDPage pageTemp = pageView.getWDPage();
		// The tag holds the page that onPhotoEdited kept after an edit was cancelled. The page
		// view's own page is a fresh build of the same template.
		WDPage page = (WDPage) pageView.getTag();

		// reuse the edited page kept in the tag only when it still matches and nothing changed since
		boolean createNewPageFlag = true;
		// The tagged page is reused only when it exists, has the same photo count, has the same
		// template UID (case-insensitive), and no photo has changed since (pageDirty false).
		// Otherwise the view's fresh page is used.
		if (page == null || pageTemp.getAllPhotos().size() != page.getAllPhotos().size() ||
				pageTemp.getLayoutTemplate().getTemplateUID().compareToIgnoreCase(page.getLayoutTemplate().getTemplateUID()) != 0)
		{
			createNewPageFlag = true;
		}
		else
		{
			createNewPageFlag = pageDirty;
		}

		if (createNewPageFlag)
			page = pageTemp;

		Intent resultIntent = new Intent();

		List<CartItem> photoAreadySelectedItems = PageViewProvider.instance().getSelectedWDPhotoList();
		// With 0 or 1 selected photos, the template's slot count must equal the photo count. For
		// example, 1 photo on a 2-slot template shows a dialog and changes nothing.
		if (photoAreadySelectedItems.size() == 0 || photoAreadySelectedItems.size() == 1)
		{
			if (page.getLayoutTemplate().getSlotCount() != photoAreadySelectedItems.size())
			{
				new AlertDialog.Builder(getActivity()).setMessage(R.string.TXT_CHANGE_LAYOUT_DECLARE_FOR_TITLE)
						.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}

						}).create().show();
				return;
			}
		}

		if (page.isTemplateTextOnly())
		{
			page.setLayout(WDPage.LayoutMode.convertToCaptionMode(page.getLayout()));
		}

		// Stored line breaks belong to the previous template's caption boxes, so they are cleared
		// when an inner text-only page switches to a different template.
		if (!page.getLayoutTemplate().getTemplateUID().equals(
				PageViewProvider.instance().getOriginalPage().getLayoutTemplate().getTemplateUID())
				&& page.isPageInnerTemplateTextOnly())
		{
			List<WDCaption> captionTempList = page.getAllCaptions();
			for (WDCaption caption : captionTempList)
			{
				caption.clearAllLineBreaksInfos();
			}
		}

		// Editing is forced when a text-only template brings default or overflowing captions, and
		// the template differs from the original page's template.
		boolean shouldEdit = page.isTemplateTextOnly()
				&& (page.hasDefaultCaption() || page.hasExceededCaption())
				&& !page.getLayoutTemplate().getTemplateUID()
						.equals(PageViewProvider.instance().getOriginalPage().getLayoutTemplate().getTemplateUID());

		if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear)
		{
			if (page.getLayoutTemplate().isTextOnlyTemplate())
			{
				shouldEdit = true;
			}
		}

		resultIntent.putExtra("page_index", PageViewProvider.instance().getPageIndex());

		page.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
		page.resetPhotoParent();
		// The page is written into the book and saved before either branch. Both the editor path
		// and the finish path then find it at the provider's page index.
		PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(page, PageViewProvider.instance().getPageIndex());
		PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(page);
		PhotoBookManager.getInstance().getCurrentPhotoBook().save();
		if (page.isPreviewMode())
			page.setPreviewMode(false);
		// The text editor is started from this fragment, so request codes 1007 and 1011 come back
		// to onActivityResult here.
		if (shouldEdit)
		{
			Intent intent = new Intent(getActivity(), WDEditTextActivity.class);
			intent.putExtra("page_index", PageViewProvider.instance().getPageIndex());
			if (page.isCover() && !page.getLayoutTemplate().isTextOnlyTemplate())
			{
				intent.putExtra("from", WDSelectCoverActivity.TAG);
				intent.putExtra("jumptoeditpage", true);
				startActivityForResult(intent, 1007);
				getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			}
			else
			{
				intent.putExtra("from", WDChangeLayoutActivity.FROM);
				startActivityForResult(intent, 1011);
				getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			}
		}
		else
		{
			// Without editing, the result carries the template UID, the selected slot's image path
			// if any, and "noCaption" when no caption was added. The picker updater is cleared
			// before the activity finishes.
			resultIntent.putExtra("templateID", page.getLayoutTemplate().getTemplateUID());
			if (pageView.getSelectedPhotoSlot() != null)
			{
				resultIntent.putExtra("selectedPhotoSlotName", pageView.getSelectedPhotoSlot().imagePath);
			}
			resultIntent.putExtra("jumptoeditpage", true);
			if (!page.hasCaptionAdded())
				resultIntent.putExtra("noCaption", true);
			getActivity().setResult(Activity.RESULT_OK, resultIntent);
			SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
			getActivity().finish();
		}
	}

	/**
	 * Re-snaps the strip to the first partly visible item. Both views must exist, which is only
	 * the case after onCreateView.
	 */
	public void scrollToFirstVisibleItem()
	{
		if (recyclerView != null && layoutManager != null)
			recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
	}

	@Override
	protected void release()
	{
		super.release();
		if (EditorActivity.listener == this)
		{
			EditorActivity.listener = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Sizes are recomputed for the new orientation. Because isLandscape() drives the bottom
		// margin and the title rule, orientation must be refreshed before the size update.
		landscapeFlag = isLandscape();
		updateMaxAndMinTopPercent();
		updateGridViewItemSize();
		forceUpdate();
		setTitleVisibility(!isLargePageMode() && !isLandscape());
	}

	public void setPreviousSourceLocation(Source source, Album album)
	{
		this.previousSource = source;
		this.previousAlbum = album;
	}

	/**
	 * The visibility decision is recomputed from the counts: templates must exist, and either no
	 * layout change is in progress or more than one photo is selected. For example, changingLayout
	 * with 1 photo and 3 templates hides the strip and shows the declaration panel.
	 */
	private void showTemplatePreview(boolean isShowTemplate)
	{
		int photoCount = PageViewProvider.instance().getSelectedWDPhotoList().size();
		int templateCount = PageViewProvider.instance().getOptionalLayoutTemplateList() == null ? 0 : PageViewProvider.instance()
				.getOptionalLayoutTemplateList().size();
		AppLogger.debug(TAG, "showTemplatePreview: photoCount = " + photoCount + " templateCount = " + templateCount);
		isShowTemplate = templateCount > 0 && (!changingLayout || photoCount > 1);
		String declareText = RegionHelper.getString(R.string.TXT_FAKE_TEXT_TEMPLATE_MSG);
		// With no photos, a cover page gets the cover declaration text; other pages keep the
		// default. With photos, the title text depends on whether a single-photo layout change is
		// in progress.
		if (photoCount == 0)
		{
			if (PageViewProvider.instance().getPageType() == WDPage.PageType.CoverFront
					|| PageViewProvider.instance().getPageType() == WDPage.PageType.CoverRear)
			{
				declareText = RegionHelper.getString(R.string.TXT_FAKE_TEXT_TEMPLATE_MSG_COVER);
			}
		}
		else
		{
			if (changingLayout && photoCount <= 1)
				declareText = RegionHelper.getString(R.string.TXT_CHANGE_LAYOUT_DECLARE_FOR_TITLE);
			else
				declareText = RegionHelper.getString(R.string.TXT_SELECT_PHOTO_DECLARE_FOR_TITLE);
		}
		titleView.setText(declareText);
		setTitleVisibility(!isLargePageMode() && !isLandscape());
		// Posting defers the height read until after the new text has been measured. Reading it
		// immediately would report the previous height.
		titleView.post(new Runnable()
		{

			@Override
			public void run()
			{
				if (titleView.getMeasuredHeight() > 0)
				{
					titleHeight = titleView.getMeasuredHeight();
					updatePanelObserver.onLayoutSizeChanged(titleHeight, titleView.getVisibility() == View.VISIBLE);
				}
			}
		});

		AppLogger.debug(TAG, "showTemplatePreview: titleHeight " + titleHeight);

		if (isShowTemplate)
		{
			if (recyclerView != null)
			{
				recyclerView.setVisibility(View.VISIBLE);
			}

			if (indicatorContainer != null)
			{
				indicatorContainer.setVisibility(View.VISIBLE);
			}

			updateIndicatorVisibility(true);
			if (declareLayout != null)
				declareLayout.setVisibility(View.GONE);
			rootView.requestLayout();
		}
		else
		{

			if (recyclerView != null)
			{
				recyclerView.setVisibility(View.INVISIBLE);
			}

			if (indicatorContainer != null)
			{
				indicatorContainer.setVisibility(View.GONE);
			}
			updateIndicatorVisibility(false);

			if (declareLayout != null)
				declareLayout.setVisibility(View.VISIBLE);
			rootView.requestLayout();
		}

		if (updatePanelObserver != null)
			updatePanelObserver.onLayoutSizeChanged(titleHeight, titleView.getVisibility() == View.VISIBLE);
		rootView.requestLayout();

	}

	/**
	 * Called by the host activity to provide the screen metrics and percentage bounds. Until it
	 * runs, the sizes computed from them stay at 0.
	 */
	public void setMaxAndMinTopPercent(DisplayMetrics displayMetrics, float widthPercentBase, float heightPercentBase, float maxTopPercent,
			float minTopPercent)
	{
		this.displayMetrics = displayMetrics;
		this.heightPercentBase = heightPercentBase;
		this.widthPercentBase = widthPercentBase;
		this.maxTopPercent = maxTopPercent;
		this.minTopPercent = minTopPercent;
	}

	private void updateMaxAndMinTopPercent()
	{
		// The host activity computes the bounds and pushes them back through
		// setMaxAndMinTopPercent. Hosts of any other type leave the stored values unchanged.
		if (getActivity() != null && getActivity() instanceof WDChangeLayoutActivity)
		{

			((WDChangeLayoutActivity) getActivity()).calMaxAndMinTopPercent();
		}

	}

	public void updateGridViewItemSize()
	{
		if (recyclerView == null)
		{
			return;
		}

		float spaceTopMargin = PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.change_layout_declare_top_bottom_margin);
		float spaceBottomMargin = PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.change_layout_declare_top_bottom_margin);
		float heightAdjustment = isLandscape() ? 0 : PurpleRainApp.getLastInstance().getResources()
				.getDimensionPixelSize(R.dimen.change_layout_indicator_height);
		float topHeight = titleView.getVisibility() == View.VISIBLE ? spaceTopMargin + titleHeight
				: 0;

		// Example: base 2000 at 50% gives 1000. Subtract a visible title (20 margin + 60 height =
		// 80), a 20 bottom margin and a 40 portrait indicator, and itemHeight is 860. itemWidth is
		// then 860 × 4/3 ≈ 1146.7.
		itemHeight = heightPercentBase * currentPercent / 100 - topHeight - spaceBottomMargin - heightAdjustment;
		itemWidth = itemHeight * 1.3333334f;
		// The page view is 10 dp narrower than the item and keeps the 4:3 width-to-height ratio.
		// At 30 px for 10 dp, 1116.7 wide gives 837.5 high.
		pageViewWidth = itemWidth - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10f);
		pageViewHeight = pageViewWidth / 1.3333334f;
		horizontalInset = (itemWidth - pageViewWidth) / 2;

		// Half of the vertical slack is split above and below the page view, giving a quarter
		// each. In the example above, (860 − 837.5) / 4 ≈ 5.6 px is added to the title's top
		// margin.
		float extraSpace = (itemHeight - pageViewHeight) / 2 / 2;

		{

			float margin = spaceTopMargin + extraSpace;
			RelativeLayout.LayoutParams titleParams = ((RelativeLayout.LayoutParams) titleView.getLayoutParams());
			titleParams.topMargin = (int) (margin);
			titleParams.bottomMargin = 0;
			titleView.setLayoutParams(titleParams);

			RelativeLayout.LayoutParams gridParams = ((RelativeLayout.LayoutParams) recyclerView.getLayoutParams());
			// The strip keeps the plain top margin. In portrait its bottom margin reserves the
			// indicator height, so the indicator row does not overlap the pages.
			gridParams.topMargin = (int) (margin - extraSpace);
			if (isLandscape())
			{
				gridParams.bottomMargin = 0;
			}
			else
			{
				gridParams.bottomMargin = (int) heightAdjustment;
			}
			recyclerView.setLayoutParams(gridParams);
		}

		AppLogger.debug(TAG, " screen width:" + displayMetrics.widthPixels + "   screen height: " + displayMetrics.heightPixels +

		" mCurPercent:" + currentPercent + "  minTopPercent:" + minTopPercent + "   maxTopPercent:" + maxTopPercent + " itemHeight "
				+ itemHeight + "  itemWidth:" + itemWidth + "    pageViewHeight" + pageViewHeight + " pageViewWidth:" + pageViewWidth);
	}

	public void updateGridView(float percent)
	{

		currentPercent = percent;
		// Exact float equality with maxTopPercent means the panel is fully expanded. In portrait
		// that switches to one page per screen.
		if (percent == maxTopPercent)
		{
			singlePageMode = !isLandscape();
		}
		else
		{
			if (recyclerView != null)
			{
				RelativeLayout.LayoutParams gridParams = ((RelativeLayout.LayoutParams) recyclerView.getLayoutParams());
				if (gridParams != null)
					gridParams.leftMargin = 0;
			}

			singlePageMode = false;
		}
		// Sizes must be recomputed before notifying the adapter, because onBindViewHolder reads
		// itemWidth, itemHeight and the page view sizes from this fragment.
		updateGridViewItemSize();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
			updateIndicatorVisibility(true);
		}
		if (recyclerView != null)
			recyclerView.setIsSinglePageMode(singlePageMode);

	}

	private void updateIndicatorVisibility(boolean show)
	{
		// Landscape always hides both the dots and the bar. In portrait, single-page mode shows
		// the dots and makes the bar invisible while keeping its space; otherwise the bar shows
		// and the dots are gone.
		if (isLandscape() || !show)
		{
			pageIndicator.setVisibility(View.GONE);
			indicatorBar.setVisibility(View.GONE);
			return;
		}

		if (show)
		{
			pageIndicator.setVisibility(singlePageMode ? View.VISIBLE : View.GONE);
			if (indicatorBar != null)
				indicatorBar.setVisibility(singlePageMode ? View.INVISIBLE : View.VISIBLE);
		}
	}

	public void setUpdatePanelObserver(UpdatePanelObserver updatePanelObserver)
	{
		this.updatePanelObserver = updatePanelObserver;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 1003 returns the album and source last browsed, so the next picker can reopen
		// there.
		if (resultCode == Activity.RESULT_OK && requestCode == 1003)
		{
			if (data.getExtras().containsKey("latestAlbum"))
			{
				previousAlbum = (Album) data.getExtras().get("latestAlbum");
			}
			if (data.getExtras().containsKey("latestSource"))
			{
				previousSource = (Source) data.getExtras().get("latestSource");
			}
		}

		// Request 1011 is the text editor opened from handleItemClick. On OK, the page it saved at
		// the index is reinstalled, saved and returned. Otherwise, the original page is restored
		// so the tapped layout is undone.
		if (requestCode == 1011)
		{
			final int dataIndex = PageViewProvider.instance().getPageIndex();
			if (resultCode == Activity.RESULT_OK)
			{
				Intent resultIntent = new Intent();
				WDPage pageData = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(dataIndex);
				if (pageData.isPreviewMode())
					pageData.setPreviewMode(false);
				pageData.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
				pageData.resetPhotoParent();
				PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(pageData, PageViewProvider.instance().getPageIndex());
				PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(pageData);
				PhotoBookManager.getInstance().getCurrentPhotoBook().save();

				resultIntent.putExtra("page_index", dataIndex);
				resultIntent.putExtra("templateID", pageData.getLayoutTemplate().getTemplateUID());
				resultIntent.putExtra("jumptoeditpage", true);
				if (!pageData.hasCaptionAdded())
					resultIntent.putExtra("noCaption", true);
				getActivity().setResult(Activity.RESULT_OK, resultIntent);
				SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
				getActivity().finish();
			}
			else
			{
				WDPage pageData = PageViewProvider.instance().getOriginalPage();
				pageData.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
				pageData.resetPhotoParent();
				PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(pageData, PageViewProvider.instance().getPageIndex());
				PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(pageData);
				PhotoBookManager.getInstance().getCurrentPhotoBook().save();
				forceUpdate();
			}
		}
		else if (requestCode == 1007)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (jumpToEditPage)
					data.putExtra("jumptoeditpage", true);
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume()
	{
		// The template list may have changed while another activity was on top, so the indicator
		// count and the preview are refreshed before the base class resumes.
		templateList = PageViewProvider.instance().getOptionalLayoutTemplateList();

		if (pageIndicator != null && templateList != null)
		{
			pageIndicator.setmPageCount(templateList.size());
		}

		showTemplatePreview(false);
		super.onResume();
	}

	public void setTitleVisibility(boolean visible)
	{
		int photoCount = PageViewProvider.instance().getSelectedWDPhotoList().size();
		int templateCount = PageViewProvider.instance().getOptionalLayoutTemplateList() == null ? 0 : PageViewProvider.instance()
				.getOptionalLayoutTemplateList().size();
		// Uses the same rule as showTemplatePreview, so the title can only show when the template
		// strip itself is shown. The passed flag matters only when that rule holds.
		visible = templateCount > 0 && (!changingLayout || photoCount > 1) ? visible : false;
		if (titleView != null)
		{
			titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public SelectPhotoPicker.PhotoWillSelectReturnType internalPhotoWillSelect(String tag, Photo photo)
	{
		List<CartItem> photoAreadySelectedItems = PageViewProvider.instance().getSelectedWDPhotoList();

		// Cover pages always allow selection. Other pages allow selection while fewer than 6
		// photos are selected; at 6 or more, a dialog built from the limit 6 is returned instead.
		if (PageViewProvider.instance().getPageType() == WDPage.PageType.CoverFront
				|| PageViewProvider.instance().getPageType() == WDPage.PageType.CoverRear)
		{
			return SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT;
		}
		else
		{
			if (photoAreadySelectedItems == null)
			{
				return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
			}
			else if (photoAreadySelectedItems != null && photoAreadySelectedItems.size() < 6)
			{
				return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
			}
			else
			{
				SelectPhotoPicker.PhotoWillSelectReturnType returnType = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
				returnType.setDialog(
						String.format(RegionHelper.getString(R.string.TXT_SELECT_COUNT_TITLE), 6),
						String.format(RegionHelper.getString(R.string.TXT_DLG_MESSAGE_MAX_PHOTO_SELECTED), 6));
				return returnType;

			}
		}
	}

	/**
	 * Applies the first attached child of the strip as if tapped. handleItemClick does not read
	 * the position argument, so the 0 passed has no effect.
	 */
	public void FloatingButtonGoNext()
	{

		View child = recyclerView.getChildAt(0);

		if (child != null)
		{

			handleItemClick(0, child);
		}

	}

	@Override
	public void internalPhotoSelected(String tag, Photo photo, Album albmm, WDFaceResult wdfaceresult)
	{
		// A photo picked for a cover is attached to the front or rear cover and sent to cover
		// selection. That activity is started through the host activity, so request 1006 returns
		// there, not to this fragment.
		if (PageViewProvider.instance().getPageType() == WDPage.PageType.CoverFront
				|| PageViewProvider.instance().getPageType() == WDPage.PageType.CoverRear)
		{
			WDPage coverPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverFront();

			if (PageViewProvider.instance().getPageType() == WDPage.PageType.CoverRear)
			{
				coverPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverRear();
			}

			WDPhoto modifiedPhoto = new WDPhoto();
			modifiedPhoto.setParent(coverPage);
			modifiedPhoto.setUseFaceInfo(true);
			modifiedPhoto.setItemID(coverPage.getParent().addPhotoForPhotoSlot(modifiedPhoto, tag, photo).getItemID());
			FaceDetectionManager.getsInstance().saveFacesDataToPhotoItem(wdfaceresult, photo);
			Activity activity = this.getActivity();
			// If the fragment is already detached, the last activity known to FBYActivity is used
			// to start cover selection.
			if (activity == null)
			{
				activity = FBYActivity.getLastPossibleActivity();
			}
			Intent intent = new Intent(activity, WDSelectCoverActivity.class);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("page_index", PhotoBookManager.getInstance().getCurrentPhotoBook().getPageIndex(coverPage));
			intent.putExtra("layoutmode", coverPage.getLayout().getValue());
			intent.putExtra("photo", modifiedPhoto);
			intent.putExtra("jumptoeditpage", true);
			intent.putExtra("coverTemplateListMode", PageViewProvider.TemplateFilterMode.All);
			activity.startActivityForResult(intent, 1006);
			activity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
		}
		else
		{
			// For inner pages, the photo goes into the provider's slots, which changes the
			// optional template list. The preview, adapter and indicator count are all rebuilt
			// from the new list.
			PageViewProvider.instance().addPhotoForPhotoSlot(tag, photo);

			FaceDetectionManager.getsInstance().saveFacesDataToPhotoItem(wdfaceresult, photo);

			List<LayoutTemplate> templateListTemp = PageViewProvider.instance().getOptionalLayoutTemplateList();
			if (templateListTemp != null)
			{
				templateListTemp.size();
			}
			if (templateListTemp != null && templateListTemp.size() <= 1)
			{

				List<CartItem> orginialList = PageViewProvider.instance().getOriginalWDPhotoList();
				PhotoBook pb = PhotoBookManager.getInstance().getCurrentPhotoBook();
				if (orginialList != null && orginialList.size() == 0 && templateListTemp.size() == 1)
				{
					forceLayoutPreview = true;
					showTemplatePreview(true);

				}
				else if (orginialList != null && orginialList.size() == 1 && templateListTemp.size() == 1)
				{
					forceLayoutPreview = true;
					showTemplatePreview(pb != null && pb.isSocialBook() ? true : false);
				}
				else
				{
					forceLayoutPreview = false;
					showTemplatePreview(false);
				}
			}
			else
			{
				forceLayoutPreview = false;
				if (templateListTemp != null)
				{
					forceLayoutPreview = false;
					showTemplatePreview(true);
				}
			}
			// This unconditional call runs after the branches above, so the visibility that stands
			// is the one computed from the current counts.
			showTemplatePreview(true);

			if (adapter != null)
				adapter.notifyDataSetChanged();
			pageIndicator.setmPageCount(PageViewProvider.instance().getOptionalLayoutTemplateList().size());

			setPreviousSourceLocation(photo.from, albmm);

			// Marks the page views' tagged edits as stale, so the next tap builds a fresh page
			// with the new photos.
			pageDirty = true;
		}

	}

	@Override
	public void internalPhotoUnselected(String tag, Photo photo)
	{
		// Mirrors internalPhotoSelected for removal. The final preview recompute, adapter refresh
		// and dirty flag follow the same order.
		PageViewProvider.instance().removePhotoFromPhotoSlot(tag, photo);
		List<LayoutTemplate> templateListTemp = PageViewProvider.instance().getOptionalLayoutTemplateList();
		if (templateListTemp != null && templateListTemp.size() <= 1)
		{
			List<CartItem> orginialList = PageViewProvider.instance().getOriginalWDPhotoList();
			PhotoBook pb = PhotoBookManager.getInstance().getCurrentPhotoBook();
			if (orginialList != null && orginialList.size() == 0 && templateListTemp.size() == 1)
			{
				forceLayoutPreview = true;
				showTemplatePreview(true);
			}
			else if (orginialList != null && orginialList.size() == 1 && templateListTemp.size() == 1)
			{
				forceLayoutPreview = true;
				showTemplatePreview(pb != null && pb.isSocialBook() ? true : false);
			}
			else
			{
				forceLayoutPreview = false;
				showTemplatePreview(false);
			}
		}
		showTemplatePreview(false);

		if (adapter != null)
			adapter.notifyDataSetChanged();
		pageIndicator.setmPageCount(PageViewProvider.instance().getOptionalLayoutTemplateList().size());
		pageDirty = true;
	}

	public void forceUpdate()
	{
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public ArrayList<String> getPreviewList()
	{
		ArrayList<String> previewList = new ArrayList<String>();
		// Builds a list of keys without duplicates. Cloud sources are keyed by photo id, or by URI
		// when the id is empty; every other source is keyed by URI. For example, two Dropbox items
		// with the same id add one entry.
		for (CartItem item : PageViewProvider.instance().getSelectedWDPhotoList())
		{
			Source source = item.getSource();
			// cloud sources are identified by photo id, falling back to the uri
			if (source != null && (source == Source.OneDrive || source == Source.Dropbox || source == Source.DropboxListAll
					|| source == Source.GoogleDrive || source == Source.Amazon || source == Source.FreePrints))
			{
				String photoId = item.getPhotoId();
				if (TextUtils.isEmpty(photoId))
				{
					if (!previewList.contains(item.getUri()))
						previewList.add(item.getUri());
				}
				else
				{
					if (!previewList.contains(photoId))
						previewList.add(photoId);
				}
			}
			else
			{
				if (!previewList.contains(item.getUri()))
					previewList.add(item.getUri());
			}
		}
		return previewList;
	}

	/**
	 * The picker's dismiss callbacks need no action here. Returning null signals no special
	 * handling.
	 */
	@Override
	public SelectPhotoPicker.PhotoWillSelectReturnType willDismissed()
	{
		return null;
	}

	@Override
	public void dismissed()
	{

	}

	@Override
	public void cancelled()
	{

	}

	/**
	 * Renders one item per optional template. It holds the fragment only weakly, so a pending bind
	 * does not keep a destroyed fragment reachable, and a bind after collection does nothing.
	 */
	private static class TemplatePageAdapter extends RecyclerView.Adapter<TemplatePageAdapter.TemplatePageViewHolder>
	{

		private WeakReference<ChangeLayoutFragment> fragmentRef = null;

		public TemplatePageAdapter(ChangeLayoutFragment fragment)
		{
			this.fragmentRef = new WeakReference<ChangeLayoutFragment>(fragment);
		}

		@Override
		public TemplatePageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			AppLogger.debug("onCreateViewHolder", "  parent:" + parent);
			final View gridViewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.wd_pageview_grid_item, parent, false);
			TemplatePageViewHolder holder = new TemplatePageViewHolder(gridViewItem);

			return holder;
		}

		@Override
		public void onBindViewHolder(TemplatePageViewHolder holder, int position)
		{

			AppLogger.debug("onBindViewHolder", "  position:" + position);
			if (fragmentRef.get() == null)
				return;
			// Each bind resizes the container from the fragment's current sizes, because
			// notifyDataSetChanged after a percent change rebinds existing holders.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.pageViewContainer.getLayoutParams();
			params.width = (int) fragmentRef.get().itemWidth;
			params.height = (int) fragmentRef.get().itemHeight;
			holder.pageViewContainer.setLayoutParams(params);

			LayoutTemplate template;
			template = PageViewProvider.instance().getOptionalLayoutTemplateList().get(position);
			if (fragmentRef.get().layoutMode == null)
			{
				AppLogger.error("WDTemplatePagerFragment", "TemplatePageAdapter--->getView--->m_layoutMode==null!");
				fragmentRef.get().layoutMode = WDPage.LayoutMode.ModeDefault;
			}

			// auto switch to another layoutMode if it's not applicable for current template.
			WDPage.LayoutMode layoutMode = fragmentRef.get().layoutMode;
			// A social template chosen for a non-social original page has its mode mapped through
			// the enlarge/shrink rule, unless the mode is already an enlarge mode. The template's
			// own nearest mode is used if it still lacks the result.
			if (template.isSocialTemplate() && PageViewProvider.instance().getOriginalPage() != null &&
					(PageViewProvider.instance().getOriginalPage().getLayoutTemplate() == null
							|| !PageViewProvider.instance().getOriginalPage().getLayoutTemplate().isSocialTemplate()) &&
					!(layoutMode == WDPage.LayoutMode.ModeEnlarge || layoutMode == WDPage.LayoutMode.ModeEnlargeCP)
			)
			{
				layoutMode = LayoutTemplate.findRelevantLayoutModeByEnlargeShrink(layoutMode);
			}

			if (!template.containsLayoutMode(layoutMode))
			{
				layoutMode = template.findRelevantLayoutMode(layoutMode);
			}

			WDPageView pageView = null;
			// Cover templates without a preview thumbnail are rendered live from the book's cover
			// page by createCoverView. All others come from the provider's template view.
			if ((PageViewProvider.instance().getPageType() == WDPage.PageType.CoverFront
					|| PageViewProvider.instance().getPageType() == WDPage.PageType.CoverRear) && !template.havePreviewThumbnail())
			{
				pageView = createCoverView(fragmentRef.get().getActivity(), template.getTemplateUID(), (int) fragmentRef.get().pageViewWidth,
						(int) fragmentRef.get().pageViewHeight);
			}
			else
			{
				pageView = (WDPageView) PageViewProvider.instance().getViewByTemplate(fragmentRef.get().getActivity(), template, layoutMode,
						(int) fragmentRef.get().pageViewWidth, (int) fragmentRef.get().pageViewHeight, new WDPageView.ImageLoadListener()
						{

							@Override
							public void onImageLoadingFailed(WDPageView view, PhotoSlot slot)
							{

							}

							@Override
							public void onImageLoadingComplete(Bitmap bitmap, WDPageView view, PhotoSlot slot)
							{

							}

							@Override
							public void onImageLoadingStarted(WDPageView view, PhotoSlot slot)
							{
								view.setVisibility(View.VISIBLE);
							}

							@Override
							public void onPageLoadingComplete(WDPageView view)
							{
								view.setVisibility(View.VISIBLE);
							}
						});

			}

			pageView.updateViewInEditPageMode();
			pageView.showCoverBorder();
			if ((PageViewProvider.instance().getPageType() == WDPage.PageType.CoverFront
					|| PageViewProvider.instance().getPageType() == WDPage.PageType.CoverRear)
					&& pageView instanceof WDPageViewInnerTextOnly)
			{
				WDPageViewInnerTextOnly iPageView = (WDPageViewInnerTextOnly) pageView;
				if (iPageView.isPreviewMode())
				{
					iPageView.showFgAndBg();
				}
			}

			// The template is tagged on the item root. handleItemClick reads the page from the
			// page view itself, not from this tag.
			holder.itemView.setTag(template);
			pageView.enableTouch(false);

			pageView.removeOnClickSupport();
			// A view can have only one parent, so a page view still attached to an earlier
			// container is detached before it is added here.
			if (pageView.getParent() != null)
			{
				((ViewGroup) pageView.getParent()).removeView(pageView);
			}
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) fragmentRef.get().pageViewWidth, (int) fragmentRef.get().pageViewHeight);
			lp.gravity = Gravity.CENTER;
			holder.pageViewContainer.removeAllViews();
			holder.pageViewContainer.addView(pageView, lp);

		}

		@Override
		public int getItemCount()
		{
			// Returns 0 when the provider has no list, so the strip stays empty instead of
			// failing.
			return PageViewProvider.instance().getOptionalLayoutTemplateList() == null ? 0 : PageViewProvider.instance()
					.getOptionalLayoutTemplateList().size();
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		public class TemplatePageViewHolder extends RecyclerView.ViewHolder
		{
			public LinearLayout pageViewContainer = null;

			public TemplatePageViewHolder(View itemView)
			{
				super(itemView);
				pageViewContainer = (LinearLayout) itemView.findViewById(R.id.item_pageview);

			}

		}
	}

	/**
	 * Turns vertical drags on the panel areas into panel resizes. Each view gets its own instance,
	 * so drag state is not shared between views.
	 */
	private class PanelTouchListener implements View.OnTouchListener
	{
		private float downY;
		private boolean isDragging = false;

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (isLandscape())
				return false;
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					downY = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					// A move starts a drag only after more than 20 px of raw Y travel from the
					// down point. Once dragging, every move is forwarded, even back inside that
					// range.
					if (Math.abs(downY - event.getRawY()) > 20 || isDragging)
					{

						if (updatePanelObserver != null)
						{
							updatePanelObserver.updatePanelView(event.getRawY());
						}

						isDragging = true;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					isDragging = false;
					break;

				case MotionEvent.ACTION_UP:
					// On release, the total vertical travel (up minus down) is passed so the
					// observer can settle the panel. All events are consumed in portrait;
					// landscape passes them on untouched.
					if (Math.abs(downY - event.getRawY()) > 20 || isDragging)
					{
						if (updatePanelObserver != null)
							updatePanelObserver.finishUpdatePanelView(event.getRawY() - downY);
						isDragging = false;
					}
					break;
			}
			return true;
		}

	}

	@Override
	public void onPhotoEdited(WDPage page, int resultOk)
	{
		// When the editor returns without OK, its page is stored in the tag of the last tapped
		// page view and pageDirty is cleared. The next tap on that item can then reuse it if the
		// template and photo count still match.
		if (resultOk != Activity.RESULT_OK && page != null)
		{
			if (lastClickedView != null)
			{
				LinearLayout child = (LinearLayout) lastClickedView.findViewById(R.id.item_pageview);
				WDPageView pageView = (WDPageView) child.getChildAt(0);
				if (pageView != null)
				{
					pageView.setTag(page);
				}
				pageDirty = false;
			}
		}
	}

	/**
	 * Creates the adapter at most once. Later layout passes keep the existing adapter and only the
	 * sizes change.
	 */
	private void ensureAdapter()
	{
		if (adapter == null)
		{

			adapter = new TemplatePageAdapter(this);
			recyclerView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	public void setLayoutMode(WDPage.LayoutMode layoutmode)
	{
		this.layoutMode = layoutmode;
	}

	/**
	 * Builds a cover preview page from the given template, based on the book's front cover or, for
	 * a rear cover, the rear cover. It then applies the background and select-cover state and
	 * initializes a page view of the page's type at the given size.
	 */
	public static WDPageView createCoverView(Context context, String templateUID, int width, int height)
	{
		WDPage page = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverFront();
		if (PageViewProvider.instance().getPageType() == WDPage.PageType.CoverRear)
		{
			page = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverRear();
		}

		final WDPage pageNew = PageViewProvider.instance().createPage(templateUID, page, null);
		applyCoverTemplateState(templateUID, pageNew, page);
		WDPageView view = WDPageView.allocPageViewByPageType(context, pageNew.getPageType());

		boolean tflag = isCoverLayoutOverlap(templateUID, page);
		final boolean fTflag = tflag;
		WDPageView.ImageLoadListener imageListener = null;
		// A load listener is attached only when colors must adapt to the loaded photo. On
		// completion, it picks a caption color for overlapping layouts and a raster color when the
		// page asks for raster detection.
		if (fTflag || pageNew.shouldDetectColorForRaster())
		{
			imageListener = new WDPageView.ImageLoadListener()
			{

				@Override
				public void onImageLoadingStarted(WDPageView view, PhotoSlot slot)
				{

				}

				@Override
				public void onImageLoadingFailed(WDPageView view, PhotoSlot slot)
				{

				}

				@Override
				public void onImageLoadingComplete(Bitmap bitmap, WDPageView view, PhotoSlot slot)
				{
					if (fTflag)
					{
						WDPageView.getProperCaptionColorForCover(bitmap, view, pageNew);
					}

					if (pageNew.shouldDetectColorForRaster())
					{
						WDPageView.getProperRasterColorForCoverPage(bitmap, view, pageNew);
					}
				}

				@Override
				public void onPageLoadingComplete(WDPageView view)
				{

				}
			};
		}
		view.init_SelectCover(pageNew, width, height, imageListener, false, false);
		return view;
	}

	private static void applyCoverTemplateState(String templateUid, WDPage newPage, WDPage originalPage)
	{
		if (newPage == null || originalPage == null)
			return;
		LayoutTemplate layoutTemplate = LayoutTemplateManager.getInstance().getLayoutTemplate(templateUid);
		LayoutTemplate originalTemplate = originalPage.getLayoutTemplate();

		// The template's default background is shown only for a cover whose template has one that
		// is not fixed, and only while the book's cover background color has not been set
		// manually.
		if (originalPage.isCover() && layoutTemplate.getDefaultBackground() != null
				&& !layoutTemplate.isBgFixed() && !originalPage.getParent().isBgColorCoverManuallySet())
		{
			newPage.setShouldShowDefaultBackground(true);
		}

		// Select-cover mode is switched on when the original page has no template or its UID
		// differs from the one being previewed.
		if (originalTemplate == null || !TextUtils.equals(originalTemplate.getTemplateUID(), layoutTemplate.getTemplateUID()))
		{

			newPage.setInSelectCoverMode(true);

		}
	}

	/**
	 * With no captions on the original page, returns the template's overlap flag if its first
	 * layout mode has caption slots, or false if it has none. With captions, returns the overlap
	 * flag only while the page's text color is unchanged. Any exception yields false.
	 */
	private static boolean isCoverLayoutOverlap(String templateUid, WDPage originalPage)
	{
		boolean tflag = false;

		try
		{
			LayoutTemplate templateTemp = LayoutTemplateManager.getInstance().getLayoutTemplate(templateUid);
			ArrayList<CaptionSlot> slots = templateTemp.getLayoutTemplateCaptionSlots(templateTemp.getLayoutModes().get(0));
			if (originalPage.getAllCaptions().size() == 0 && slots != null)
			{
				return templateTemp.isLayoutOverlap();
			}
			else
			{
				for (int i = 0; i < originalPage.getAllCaptions().size(); i++)
				{
					originalPage.getLayoutTemplate();
					if (!originalPage.hasChangedTextColor())
					{
						tflag = templateTemp.isLayoutOverlap();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return tflag;
	}

}
