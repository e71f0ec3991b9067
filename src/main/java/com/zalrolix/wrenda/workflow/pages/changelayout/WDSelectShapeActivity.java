/*
 * Shows a grid of layout templates for the current page and returns the user's choice as an
 * activity result. initData prepares the page and the PageViewProvider, then reads the template
 * list from the provider and builds the ShapeAdapter. Each adapter cell places a read-only preview
 * of the page, rendered with one template, on a sized background frame. A tap either cancels, when
 * the page already has content and its own template is picked, or drops photos whose slot the new
 * template lacks, saves the page and finishes with RESULT_OK and the page index.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;

import java.util.ArrayList;

public class WDSelectShapeActivity extends WDSelectLayoutActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {
        if (currentPage != null) {
            currentPage.resetAdjustSlots();
            currentPage.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
            // The page's parent is set first because its position is looked up through that
            // parent. The provider is then set up with the page, that position and the filter mode
            // before the template list is read from it.
            PageViewProvider.instance().InitPageViewProvider(currentPage, currentPage.getParent().getPageIndex(currentPage), true, templateFilterMode);
        }

        // Read even when currentPage is null, from whatever state the provider already holds.
        layoutTemplates = PageViewProvider.instance().getOptionalLayoutTemplateList();

        activity = this;
        adapter = new ShapeAdapter(activity);
    }

    @Override
    protected void initTitle() {
        setTitle(R.string.TXT_SELECT_SHAPE);
    }

    @Override
    protected void initUI() {
        super.initUI();
        // Adds 15 dp of padding only at the top and bottom of the grid built by super.initUI.
        gridView.setPadding(0,
                DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15),
                0,
                DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15));
    }

    protected class ShapeAdapter extends WDSelectLayoutActivity.BaseLayoutAdapter {

        public ShapeAdapter(Context c) {
            super(c);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String templateUid = layoutTemplates.get(position).getTemplateUID();
            // A recycled cell is reused only if its tag names the same template. A cell tagged for
            // template A that is asked to show template B is rebuilt, so a preview of the wrong
            // template is never shown.
            if (convertView == null || !convertView.getTag().toString().equals(viewTagPrefix + templateUid)) {
                FrameLayout fl;
                WDPage.LayoutMode layoutID = currentPage.getLayout();

                final WDPageView pageview = (WDPageView) PageViewProvider.instance().getViewByTemplate(
                        activity, layoutTemplates.get(position), layoutID, (int) getCellWidth(), (int) getCellHeight(), new WDPageView.ImageLoadListener() {
                            @Override
                            public void onPageLoadingComplete(WDPageView view) {
                                // Posted so the work runs later on the view's message queue.
                                // Clearing the listener first makes the background refresh happen
                                // once per load.
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setPageLoadingListener(null);
                                        view.refreshBackGroundColorPartially(currentPage, true);
                                    }
                                });
                            }

                            @Override
                            public void onImageLoadingStarted(WDPageView view, PhotoSlot slot) {
                            }

                            @Override
                            public void onImageLoadingFailed(WDPageView view, PhotoSlot slot) {
                            }

                            @Override
                            public void onImageLoadingComplete(Bitmap bitmap, WDPageView view, PhotoSlot slot) {
                            }
                        }, false);

                if (pageview != null) {
                    // The preview is built with touch, gestures and caption editing all turned
                    // off, so it serves as a static thumbnail.
                    pageview.enableTouch(false);
                    pageview.enablePhotoEdit(false);
                    pageview.enableDoubleTap(false);
                    pageview.enableLongTap(false);
                    pageview.enableSwipe(false);
                    pageview.setCaptionEditable(false);
                    pageview.updateViewInEditPageMode();
                }

                convertView = fl = new FrameLayout(activity);
                fl.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                FrameLayout bg = new SelectLayoutViewGroup(activity);
                FrameLayout.LayoutParams flp;

                // refresh background image
                if (!DimensionHelper.getInstance().isDefaultDimensionVersion(
                        PhotoBookManager.getInstance().getCurrentPhotoBook().getDimensionVersion())) {
                    // For a non-default dimension version, the frame is the cell width plus the
                    // left and right tip margins wide, and the cell width times the page ratio
                    // plus the top and bottom margins tall. For example, a 200 px cell with ratio
                    // 1.5 gives 300 px of height before margins.
                    DimensionHelper.getInstance().updateBGValue((int) getCellWidth(), null);
                    float pageRatio = getPageRatio(PhotoBookManager.getInstance().getCurrentPhotoBook().getDimensionVersion());
                    int width = (int) (getCellWidth() + ArrangePageAdapter.TIP_MARGIN_LEFT + ArrangePageAdapter.TIP_MARGIN_RIGHT);
                    int height = (int) (getCellWidth() * pageRatio + ArrangePageAdapter.TIP_MARGIN_TOP + ArrangePageAdapter.TIP_MARGIN_BOTTOM);
                    flp = new FrameLayout.LayoutParams(width, height);
                    flp.gravity = Gravity.CENTER;
                    bg.setLayoutParams(flp);
                    bg.setBackgroundResource(
                            DimensionHelper.getInstance().getDrawableID(getContext(), "page_edit_bg",
                                    (int) getCellWidth()));

                } else {
                    flp = new FrameLayout.LayoutParams(
                            (int) getCellWidth(), (int) getCellHeight());
                    // Scales the landscape frame so its inner width matches the cell. A cell half
                    // as wide as LANDSCAPE_INNER_WIDTH gives scale 0.5, so the frame becomes half
                    // of LANDSCAPE_WIDTH by half of LANDSCAPE_HEIGHT, truncated to ints.
                    float scale = (float) flp.width / ArrangePageAdapter.LANDSCAPE_INNER_WIDTH;
                    flp.width = (int) (ArrangePageAdapter.LANDSCAPE_WIDTH * scale);
                    flp.height = (int) (ArrangePageAdapter.LANDSCAPE_HEIGHT * scale);
                    flp.gravity = Gravity.CENTER;
                    bg.setLayoutParams(flp);
                    bg.setBackgroundResource(R.drawable.page_edit_bg);
                }

                // add page view
                if (pageview != null) {
                    // A view can have only one parent, and addView throws if pageview is still
                    // attached elsewhere, so it is detached first.
                    if (pageview.getParent() != null && pageview.getParent() instanceof ViewGroup) {
                        ((ViewGroup) pageview.getParent()).removeView(pageview);
                    }
                    // Centred inside the background frame at the page view's own size.
                    flp = new FrameLayout.LayoutParams(pageview.getPageWidth(), pageview.getPageHeight());
                    flp.gravity = Gravity.CENTER;
                    bg.addView(pageview, flp);
                }

                bg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LayoutTemplate layoutTemplate = currentPage.getLayoutTemplate();
                        // Picking the template the page already uses, while it holds photos or
                        // captions, changes nothing, so the screen closes with RESULT_CANCELED.
                        if (currentPage.hasPhotoOrCaptionAdded() && (layoutTemplate.getTemplateUID()!=null&&layoutTemplate.getTemplateUID()
                                .equals(templateUid))) {
                            Intent ret = new Intent();
                            setResult(RESULT_CANCELED, ret);
                            finish();
                        } else {
                            // Without a preview there is no page to save, so the tap is ignored
                            // and the screen stays open.
                            if (pageview == null) return;
                            final WDPage oldPage = pageview.getWDPage();
                            if (oldPage != null && oldPage.getAllPhotos().size() > 0) {
                                LayoutTemplate lt = oldPage.getLayoutTemplate();
                                // remove dead photo
                                ArrayList<WDPhoto> deadPhotoList = new ArrayList<WDPhoto>();
                                // A photo survives if its slot name matches, ignoring case, the
                                // imagePath of some slot in the template for the page's layout
                                // mode. For example, photos in slots "a" and "b" checked against
                                // template slots "A" keep the first and drop the second. If the
                                // template returns no slots, nothing is removed.
                                ArrayList<PhotoSlot> slots = lt.getLayoutTemplatePhotoSlots(oldPage.getLayout());
                                if (slots != null && slots.size() > 0) {
                                    for (WDPhoto photo : oldPage.getAllPhotos()) {
                                        boolean alive = false;
                                        for (PhotoSlot slot : slots) {
                                            if (photo.getSlotName().equalsIgnoreCase(slot.imagePath)) {
                                                alive = true;
                                                break;
                                            }
                                        }
                                        if (!alive) {
                                            // find dead photo
                                            deadPhotoList.add(photo);
                                        }
                                    }
                                    // Removal runs in a separate loop so the photo list is not
                                    // changed while it is being iterated.
                                    for (WDPhoto photo : deadPhotoList) {
                                        oldPage.removePhoto(photo);
                                    }
                                }
                            }

                            // Passes the preview's page, which now holds only photos whose slots
                            // exist in its template.
                            saveEditInfoToBook(oldPage);

                            // The caller receives the page index, plus a jumptoeditpage flag when
                            // jumpToEditPage is set.
                            Intent data = new Intent();
                            if (jumpToEditPage) {
                                data.putExtra("jumptoeditpage", true);
                            }
                            data.putExtra("page_index", pageIndex);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                });

                fl.addView(bg);
                // The tag is set only once the cell is fully built; the reuse check compares
                // against this tag.
                convertView.setTag(viewTagPrefix + templateUid);
            }
            return convertView;
        }

    }
}
