/*
 * Stops a cover page's photo from being reset to its initial fit once the user has adjusted it.
 * Both callbacks act only on front or rear cover pages and then run the same checks in order: a
 * non-empty slot list, the image view, its mask helper and its photo, logging and returning at the
 * first missing one. Missing edit info is created from the helper's relative meta, and then the
 * fit-init flag is cleared on both the edit info and the helper. The check path does this only for
 * templates that support enlarge mode, and then applies the no-blank limit.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;

import java.util.ArrayList;

public class CoverModeHandler implements ImageTouchView.ChangeCoverModeListener {

    private static final String TAG = "CoverModeHandler";

    /**
     * Both are fixed at construction. imageView may be null, and each handler checks it before
     * use.
     */
    private WDPage page;
    private ImageTouchView imageView;

    public CoverModeHandler(WDPage page, ImageTouchView imageView) {
        this.page = page;
        this.imageView = imageView;
    }

    @Override
    public void onChangeCoverMode() {
        // Pages of any other type are ignored.
        if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
            changeCoverMode();
        }
    }

    @Override
    public void onCheckCoverMode() {
        if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
            checkCoverMode();
        }
    }

    /**
     * This path clears fit-init whatever the template.
     */
    protected void changeCoverMode() {
        ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
        if (photoSlots == null || photoSlots.size() <= 0) {
            AppLogger.error(TAG, "changeCoverMode--->photoSlots = null!");
            return;
        }

        PhotoSlot photoSlot = photoSlots.get(0);

        if (imageView == null) {
            AppLogger.error(TAG, "changeCoverMode--->imageView = null!");
            return;
        }

        WDPageEditHelper editHelper = imageView.getMaskHelper();
        if (editHelper == null) {
            AppLogger.error(TAG, "changeCoverMode--->editHelper = null!");
            return;
        }

        WDPhoto photo = imageView.getPhoto();
        if (photo == null) {
            AppLogger.error(TAG, "changeCoverMode--->photo = null!");
            return;
        }

        // This must come before the fit_init write below, which dereferences getEditInfo().
        if (photo.getEditInfo() == null) {
            AppLogger.debug(TAG, "changeCoverMode--->photo.getEditInfo() = null!");
            photo.setEditInfo(editHelper.getRelativeMeta());
        }

        if (editHelper.isFitInit()) {
            //保存设置状态,不再执行缩放到原始状态
            photo.getEditInfo().fit_init = false;
            editHelper.setFitInit(false);
        }

    }

    protected void checkCoverMode() {
        ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
        if (photoSlots == null || photoSlots.size() <= 0) {
            AppLogger.error(TAG, "changeCoverMode--->photoSlots = null!");
            return;
        }

        PhotoSlot photoSlot = photoSlots.get(0);

        if (imageView == null) {
            AppLogger.error(TAG, "changeCoverMode--->imageView = null!");
            return;
        }

        WDPageEditHelper editHelper = imageView.getMaskHelper();
        if (editHelper == null) {
            AppLogger.error(TAG, "changeCoverMode--->editHelper = null!");
            return;
        }

        WDPhoto photo = imageView.getPhoto();
        if (photo == null) {
            AppLogger.error(TAG, "changeCoverMode--->photo = null!");
            return;
        }

        if (photo.getEditInfo() == null) {
            AppLogger.debug(TAG, "changeCoverMode--->photo.getEditInfo() = null!");
            photo.setEditInfo(editHelper.getRelativeMeta());
        }

        // Unlike changeCoverMode, this leaves the flag set on templates without enlarge mode, so
        // those pages keep their initial fit. Only the enlarge-mode case applies the no-blank
        // limit.
        if (editHelper.isFitInit()) {

            if (page.getLayoutTemplate().isSupportEnlargeMode()) {
                //保存设置状态,不执行缩放到原始状态
                photo.getEditInfo().fit_init = false;
                editHelper.setFitInit(false);

                editHelper.applyNoBlankLimit();
            }
        }

    }


}
