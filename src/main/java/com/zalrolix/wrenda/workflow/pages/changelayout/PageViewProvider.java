/*
 * Prepares layout-template previews for one photobook page as a lazily created singleton whose
 * fields carry one editing session. InitPageViewProvider must run first: it builds a working copy
 * of the page with its photos and captions, records the original page and its cart items, and
 * loads the candidate templates by page type, book kind and filter mode. addPhotoForPhotoSlot and
 * removePhotoFromPhotoSlot change the selected items on the copy and reload the candidates.
 * getViewByTemplate then asks getPageByTemplate to move the copy's photos and captions into a
 * template and renders the result, keeping views weakly per template; createPage is a separate
 * path that rebuilds a copy of a reference page for a template uid.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.BitmapObject;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCaption.TextSize;
import com.zalrolix.wrenda.mode.WDCaption.VerticalAlign;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.LayoutMode;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPageCoverFrontTextOnly;
import com.zalrolix.wrenda.mode.WDPageCoverRearTextOnly;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.RasterElement;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.view.WDPageView.ImageLoadListener;
import com.zalrolix.wrenda.view.pageview.WDPageViewInnerTextOnly;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * This class is used to provide the preview view of the template in the selection list and hold all templates as suggest for the given page.
 */
public class PageViewProvider {

    /**
     * Created on the first call to instance() and then reused, so every caller reads and changes
     * the same session fields below.
     */
    private static PageViewProvider sharedInstance;

    /**
     * The view cache for the optional layout templates.
     */
    private HashMap<LayoutTemplate, WeakReference<WDPageView>> pageViewCache = new HashMap<>();

    /**
     * Working copy built in InitPageViewProvider; photos are added to and removed from it, and it
     * is the source page for every preview, so the original page itself is never edited here.
     */
    private WDPage pageCopy = null;

    /**
     * The page passed to InitPageViewProvider; used as the origin page in getPageByTemplate and as
     * the background source in refreshBackGroundColorPartially. It is null until the first init.
     */
    private WDPage originalPage = null;

    // current page's selected photo
    private List<CartItem> selectedPhotos = new ArrayList<CartItem>();

    // original page's selected photo
    private List<CartItem> originalPhotos = new ArrayList<CartItem>();

    // the optional layout templates
    private ArrayList<LayoutTemplate> optionalTemplates = new ArrayList<LayoutTemplate>();

    // current pageIndex.
    private int pageIndex = 0;

    /**
     * Taken from the temp page during init; it chooses between the front cover, rear cover and
     * inner page branches there. It stays Page until then.
     */
    private PageType pageType = PageType.Page;

    /**
     * Populate with mask templates.
     */
    private boolean withMask = false;

    public PageType getPageType() {
        return pageType;
    }

    /**
     * Lazy creation with no locking, so the first call creates the instance and later calls return
     * it.
     */
    public static PageViewProvider instance() {
        if (sharedInstance == null) {
            sharedInstance = new PageViewProvider();
        }

        return sharedInstance;
    }

    /**
     * Private so that instance() is the only way to obtain the provider.
     */
    private PageViewProvider() {

    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Inner page entry point: no mask templates and no filtering.
     */
    public void InitPageViewProvider(final WDPage page, int pageIndex) {
        InitPageViewProvider(page, pageIndex, false, TemplateFilterMode.All);
    }

    /**
     * Cover selection entry point: no mask templates; the parameter named captionOnly is the
     * TemplateFilterMode passed on to filterTemplatesByMode.
     */
    public void InitPageViewProvider_SelectCover(final WDPage page, int pageIndex, TemplateFilterMode captionOnly) {
        InitPageViewProvider(page, pageIndex, false, captionOnly);
    }

    /**
     * @param withMask
     *            with the mask templates.
     */
    public void InitPageViewProvider(final WDPage page, int pageIndex, boolean withMask, TemplateFilterMode filterMode) {
        // Stored first because loadTemplatesForPage, reached at the end of this method for inner
        // pages, reads withMask.
        this.withMask = withMask;
        // Same page type as the source, so the cover and inner-page checks below and the views
        // built later match the real page.
        WDPage tempPage = allocPage(page.getPageType());
        tempPage.setParent(page.getParent());
        tempPage.setLayoutTemplateLocal(page.getLayoutTemplate());
        tempPage.setLayout(page.getLayout());
        tempPage.setCacheCaptionsNormal(page.getCacheCaptionsNormal());
        tempPage.setCacheCaptionsSocial(page.getCacheCaptionsSocial());
        tempPage.doSave();

        // For example a CoverRear page loads the rear template list and is then filtered; a Page
        // loads templates through loadTemplatesForPage.
        pageType = tempPage.getPageType();
        ArrayList<PhotoSlot> slots = null;
        // Covers read their slots from the template's first layout mode, while inner pages use the
        // page's current layout. An empty layout-mode list would make get(0) throw
        // IndexOutOfBoundsException.
        if (pageType == PageType.CoverFront || pageType == PageType.CoverRear) {
            LayoutTemplate srcLayoutTemplate = page.getLayoutTemplate();
            List<LayoutMode> srcLayoutModes = srcLayoutTemplate.getLayoutModes();
            slots = srcLayoutTemplate.getLayoutTemplatePhotoSlots(srcLayoutModes.get(0));
        } else {
            slots = page.getLayoutTemplate().getLayoutTemplatePhotoSlots(page.getLayout());
        }

        // Copy page's captions to the temp pages.
        for (int index = 0; index < page.getAllCaptions().size(); index++) {
            WDCaption caption = page.getAllCaptions().get(index);
            tempPage.addCaptionLocal(caption);
        }

        // current page's selected photo list, which is used for selecting proper template for the
        // current page.
        selectedPhotos.clear();
        // originalPhotos gets a new list instead of being cleared, whereas selectedPhotos is
        // cleared in place, so a caller still holding the old selected list sees it emptied.
        originalPhotos = new ArrayList<CartItem>();
        // Cached views were built for the previous page, so they must not be reused.
        pageViewCache.clear();

        if (slots != null) {
            ArrayList<WDPhoto> photos = new ArrayList<WDPhoto>();
            // Photos are collected in slot order and a photo sitting in two slots is kept once.
            // For example, slots A, B, C where A and C hold the same photo and B is empty give one
            // photo.
            for (int index = 0; index < slots.size(); index++) {
                PhotoSlot slot = slots.get(index);
                WDPhoto photo = page.getPhoto(slot.imagePath);

                if (photo != null) {
                    if (!photos.contains(photo)) {
                        photos.add(photo);
                    }
                }
            }

            for (int index = 0; index < photos.size(); index++) {
                WDPhoto photo = photos.get(index);
                tempPage.addPhotoLocal(photo);
            }
        }

        // The parity of pageIndex later chooses between position 1 and position 2 social
        // templates.
        this.pageIndex = pageIndex;

        this.originalPage = page;

        // The copy page is used for the template previews.
        final WDPage copyPage = tempPage.copy();
        pageCopy = copyPage;

        // When the template has no photo slots, selectedPhotos stays the empty list cleared above.
        // originalPhotos then stays the empty list set above.
        if (slots != null) {
            // selectedPhotos is the list that the add and remove methods later change, and its
            // size drives every template query in loadTemplatesForPage.
            this.selectedPhotos = page.getAllPhotoItems();
            this.originalPhotos = page.getAllPhotoItems();
        }

        // The current book decides which cover set is offered; a null book falls through to the
        // last branch.
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();

        // Load the templates by the page type.
        if (pageType == PageType.CoverFront) {
            // Self-service books get foil-only or no-foil covers depending on isFoilCover; premade
            // books get all covers; any other book, or no current book, gets covers without the
            // premade ones.
            if (photoBook != null && photoBook.isSelfServiceBook()) {
                if (photoBook.isFoilCover()) {
                    optionalTemplates = LayoutTemplateManager.getInstance().getAllCoverTemplatesOnlyFoil();
                } else {
                    optionalTemplates = LayoutTemplateManager.getInstance().getAllCoverTemplatesWithoutFoil();
                }
            } else if (photoBook != null && photoBook.isPremadeBook()) {
                optionalTemplates = LayoutTemplateManager.getInstance().getAllCoverTemplates();
            } else {
                optionalTemplates = LayoutTemplateManager.getInstance().getAllCoverTemplatesWithoutPremade();
            }

            // Cover lists are filtered by mode; inner pages are not.
            filterTemplatesByMode(filterMode);
        } else if (pageType == PageType.CoverRear) {
            optionalTemplates = LayoutTemplateManager.getInstance().getAllRearTemplates();

            // Drop the first template whose UID starts with "99999".
            for (LayoutTemplate template : optionalTemplates) {
                if (template.getTemplateUID() != null && template.getTemplateUID().startsWith("99999")) {
                    optionalTemplates.remove(template);
                    break;
                }
            }

            filterTemplatesByMode(filterMode);
        } else {
            // Must run after pageCopy is assigned above, because loadTemplatesForPage reads
            // pageCopy's layout.
            loadTemplatesForPage(copyPage);
        }
    }

    /**
     * With CaptionOnly and no selected photos only text-only templates remain; with photos the
     * list is left as it is. AllWithoutCaptionOnly drops text-only templates whether or not photos
     * exist, and All leaves the list alone. For example, 5 templates of which 2 are text-only and
     * no photos give 2 under CaptionOnly and 3 under AllWithoutCaptionOnly.
     */
    private void filterTemplatesByMode(TemplateFilterMode filterMode) {
        if (filterMode == TemplateFilterMode.CaptionOnly) {
            // No photo added, only show text only template
            if (selectedPhotos.size() == 0) {
                if (optionalTemplates != null) {
                    ArrayList<LayoutTemplate> filterTemplates = new ArrayList<LayoutTemplate>();
                    for (LayoutTemplate template : optionalTemplates) {
                        if (template.isTextOnlyTemplate()) {
                            filterTemplates.add(template);
                        }
                    }
                    optionalTemplates = filterTemplates;
                }

                // A null list after CaptionOnly filtering becomes empty, so callers of
                // getOptionalLayoutTemplateList get a list.
                if (optionalTemplates == null) {
                    optionalTemplates = new ArrayList<LayoutTemplate>();
                }
            }
        }
        else if (filterMode == TemplateFilterMode.AllWithoutCaptionOnly) {
            ArrayList<LayoutTemplate> filterTemplates = new ArrayList<LayoutTemplate>();
            for (LayoutTemplate template : optionalTemplates) {
                if (!template.isTextOnlyTemplate()) {
                    filterTemplates.add(template);
                }
            }
            optionalTemplates = filterTemplates;
        }
    }

    /**
     * Replaces optionalTemplates from the manager using the number of selected photos and
     * pageCopy's layout; with zero photos the layout is first converted to its caption mode. Every
     * caller passes pageCopy as copyPage.
     */
    private void loadTemplatesForPage(final WDPage copyPage) {
        if (withMask) {
            // Mask mode runs the same query twice, the second time with the literal 3 as last
            // argument, and appends the second result after the first.
            optionalTemplates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(0, selectedPhotos.size(),
                    selectedPhotos.size() == 0 ? WDPage.LayoutMode.convertToCaptionMode(pageCopy.getLayout()) : pageCopy.getLayout());
            List<LayoutTemplate> maskTemplates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(0, selectedPhotos.size(), 3);
            if (maskTemplates != null && maskTemplates.size() > 0) {
                optionalTemplates.addAll(maskTemplates);
            }
        } else {
            optionalTemplates = LayoutTemplateManager.getInstance().getTypedTemplatesWithoutMaskBy(0, selectedPhotos.size(),
                    selectedPhotos.size() == 0 ? WDPage.LayoutMode.convertToCaptionMode(pageCopy.getLayout()) : pageCopy.getLayout());
        }

        // Fallback only without masks and with no photos: when nothing matches, the working copy's
        // layout is switched to its opposite mode and the query is repeated in caption mode.
        // Because copyPage is pageCopy, the switched layout stays for later reloads and previews.
        if (selectedPhotos.size() == 0) {
            if (withMask == false) {
                if (optionalTemplates == null || optionalTemplates.size() == 0) {
                    copyPage.setLayout(WDPage.LayoutMode.findOppositeMode(copyPage.getLayout()));

                    optionalTemplates = LayoutTemplateManager.getInstance().getTypedTemplatesWithoutMaskBy(0, selectedPhotos.size(), WDPage.LayoutMode.convertToCaptionMode(pageCopy.getLayout()));
                }

                if (optionalTemplates == null) {
                    optionalTemplates = new ArrayList<LayoutTemplate>();
                }

                // Put the latest version of template "3002" first.
                String uid = "3002";
                LayoutTemplate sampleTemplate = LayoutTemplateManager.getInstance().getLatestLayoutTemplate(uid);
                if (sampleTemplate != null) {
                    optionalTemplates.add(0, sampleTemplate);
                }
            }
        }

        // Extra templates for a single social photo in a social book.
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();

        if (photoBook != null && photoBook.isSocialBook()) {
            if (selectedPhotos.size() == 1) {

                CartItem cartItem = selectedPhotos.get(0);
                if (photoBook.isSocialMetaAllInvalid(pageCopy, cartItem) == false) {

                    WDPage.LayoutMode suggestLayoutMode = LayoutTemplate.convertNormalModeToSocialMode(pageCopy.getLayout());
                    CartItem item = selectedPhotos.get(0);

                    if (item.getSource().isSocial()) {
                        List<LayoutTemplate> list = null;

                        list = LayoutTemplateManager.getInstance().getSocialBookTemplatesByPosition(-1, suggestLayoutMode);

                        // Returning here only skips the shape matching, since nothing else follows
                        // in this method.
                        if (list == null || list.isEmpty())
                            return;

                        // Image shape picks the templates: wider than tall adds photoSharp 2
                        // templates at any position; taller than wide adds photoSharp 0 templates
                        // whose position matches the page parity. For example, pageIndex 3 (odd)
                        // takes position 1 and pageIndex 4 takes position 2.
                        if (item.getImageWidth() > item.getImageHeight()) {
                            for (LayoutTemplate template : list) {
                                if (template.getPhotoSharp() == 2) {
                                    optionalTemplates.add(template);
                                }
                            }
                        }

                        if (item.getImageWidth() < item.getImageHeight()) {
                            for (LayoutTemplate template : list) {
                                if (template.getPhotoSharp() == 0) {
                                    if ((pageIndex % 2 == 1 && template.getPosition() == 1) || (pageIndex % 2 == 0 && template.getPosition() == 2)) {
                                        optionalTemplates.add(template);
                                    }
                                }
                            }
                        }

                        // Square items, or bounds that isSelectSuqareSize accepts, add photoSharp
                        // 1 templates with the same parity rule. This test is independent of the
                        // two above, so one image can add templates from two groups.
                        if (item.isSquare() || WDPageEditHelper.isSelectSuqareSize(new RectF(0, 0, item.getImageWidth(), item.getImageHeight()))) {
                            for (LayoutTemplate template : list) {
                                if (template.getPhotoSharp() == 1) {
                                    if ((pageIndex % 2 == 1 && template.getPosition() == 1) || (pageIndex % 2 == 0 && template.getPosition() == 2)) {
                                        optionalTemplates.add(template);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

    }

    /**
     * @return Optional layout template list.
     */
    public ArrayList<LayoutTemplate> getOptionalLayoutTemplateList() {
        // Returns the live field, so changes by the caller change the provider's candidate list.
        return optionalTemplates;
    }

    /**
     * @return Selected photo list.
     */
    public List<CartItem> getSelectedWDPhotoList() {
        // Returns the live list; add and remove methods modify it in place.
        return selectedPhotos;
    }

    public List<CartItem> getOriginalWDPhotoList() {
        return originalPhotos;
    }

    /**
     * Adds a photo to the given slot of the preview page copy and reloads the templates.
     */
    public void addPhotoForPhotoSlot(String slotName, Photo photo) {
        // The photo's parent is set before the book creates the cart item for it.
        WDPhoto wdPhoto = new WDPhoto();
        wdPhoto.setParent(pageCopy);
        wdPhoto.setUseFaceInfo(true);

        // The book creates the cart item for the photo.
        CartItem cartItem = pageCopy.getParent().addPhotoForPhotoSlot(wdPhoto, slotName, photo);

        // Make sure the cartItem is new item.
        boolean shouldSkip = false;
        // Duplicates are found by item ID ignoring case. On a duplicate the method returns with
        // templates and cache unchanged, although the book's addPhotoForPhotoSlot has already run.
        for (int i = 0; i < selectedPhotos.size(); i++) {
            CartItem oneItem = selectedPhotos.get(i);
            if (oneItem != null && oneItem.getItemID().compareToIgnoreCase(cartItem.getItemID()) == 0) {
                shouldSkip = true;
                break;
            }
        }
        if (shouldSkip) return;

        // The item ID is copied onto the photo only once the item is known to be new.
        wdPhoto.setItemID(cartItem.getItemID());

        selectedPhotos.add(cartItem);
        // Reload first so the new photo count selects templates, then drop views built for the old
        // count.
        loadTemplatesForPage(pageCopy);
        clearPageViewCache();
    }

    /**
     * Removes the photo from the preview page copy and reloads the templates.
     */
    public void removePhotoFromPhotoSlot(String slotName, Photo photo) {
        // Dropbox, DropboxListAll and FreePrints photos are matched through their low-res path,
        // other sources through path; lookup tries the preview first and then the URI.
        String itemUri = photo.path;
        if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll || photo.from == Source.FreePrints) {
            itemUri = photo.lowResPath;
        }

        CartItem cartItem = pageCopy.getParent().getItemByPreview(itemUri);
        if (cartItem == null) {
            cartItem = pageCopy.getParent().getItemByUri(itemUri);
        }

        // Removal compares item IDs ignoring case; when no cart item was found nothing is removed
        // here, yet the templates are still reloaded below.
        for (int i = 0; i < selectedPhotos.size(); i++) {
            CartItem oneItem = selectedPhotos.get(i);
            if (oneItem != null && cartItem != null && oneItem.getItemID().compareToIgnoreCase(cartItem.getItemID()) == 0) {
                selectedPhotos.remove(i);
            }
        }

        if (cartItem != null) {
            pageCopy.removePhoto(cartItem.getItemID());
        }

        loadTemplatesForPage(pageCopy);
        clearPageViewCache();
    }

    /**
     * @param context
     *            The app context.
     * @param refPage
     *            The page to show; a copy of it is rendered.
     */
    public View getViewByTemplateNoCache(Context context, WDPage refPage, int previewWidth, int previewHeight, ImageLoadListener resizeListener) {
        WDPage newPage = refPage.copy();
        WDPageView view = WDPageView.allocPageViewByPageType(context, newPage.getPageType());
        view.setTag(newPage);

        view.init(newPage, previewWidth, previewHeight, resizeListener, false, true);
        view.refreshBackGroundColorPartially(originalPage, true);
        return view;
    }

    /**
     * Return a page view for the layout template.
     * 
     * @param context
     *            The app context.
     * @param layoutTemplate
     *            The layout will be applied on the page.
     * @param layoutMode
     *            The layout mode will be applied on the layout template's page
     */
    public View getViewByTemplate(Context context, LayoutTemplate layoutTemplate, LayoutMode layoutMode, int previewWidth, int previewHeight, ImageLoadListener resizeListener) {
        // Reuse and as well refresh the previous view.
        return getViewByTemplate(context, layoutTemplate, layoutMode, previewWidth, previewHeight, resizeListener, true);
    }

    /**
     * A cached view is reused only when caching is enabled and the weak reference still holds a
     * view; views the garbage collector has reclaimed are rebuilt on the next call.
     */
    public View getViewByTemplate(Context context, LayoutTemplate layoutTemplate, LayoutMode layoutMode, int previewWidth, int previewHeight, ImageLoadListener resizeListener, boolean enableCache) {
        WDPageView view = null;
        // Reuse and as well refresh the previous view.
        if (enableCache && pageViewCache.containsKey(layoutTemplate) && (pageViewCache.get(layoutTemplate) != null) && (pageViewCache.get(layoutTemplate).get() != null)) {

            view = pageViewCache.get(layoutTemplate).get();
            // Reused views are resized to the requested size and text-only views put their page
            // back into preview mode before being returned.
            view.setShowThumbnail(true);
            if (view instanceof WDPageViewInnerTextOnly) {
                if (view.getWDPage() != null) {
                    view.getWDPage().setPreviewMode(true);
                }
            }
            view.refreshSizeChanged(previewWidth, previewHeight, resizeListener);
        } else {
            // On a miss the page is built from the working copy, the original page and the
            // selected photos, so it needs a prior init.
            WDPage newPage = createPageForTemplate(pageCopy, layoutTemplate, layoutMode);

            // The view is allocated by the new page's type.
            PageType pageType = newPage.getPageType();

            // getPageByTemplate sets preview mode on text-only pages, so those get the text-only
            // view class and others a view chosen by page type.
            if (newPage.isPreviewMode()) {
                view = WDPageView.allocTextOnlyPageView(context);
            } else {
                view = WDPageView.allocPageViewByPageType(context, pageType);
            }

            view.setShowThumbnail(true);
            // The last argument is true when the selected photo count differs from the template's
            // slot count, for example 2 photos with a 3-slot template.
            view.init(newPage, previewWidth, previewHeight, resizeListener, false, false, true, selectedPhotos.size() != layoutTemplate.getSlotCount());

            // The key is the LayoutTemplate object, so lookups depend on its equals and hashCode.
            pageViewCache.put(layoutTemplate, new WeakReference<WDPageView>(view));
        }

        // Runs on both paths, so every returned view takes its background from the original page.
        view.refreshBackGroundColorPartially(originalPage, true);
        return view;
    }

    /**
     * Get WDPage for the specific template, keep all the selected photos and captions as they are.
     * 
     * @param srcPage
     *            The source page.
     * @param layoutTemplate
     *            The layout template to use.
     * @param layoutMode
     *            The layout template mode.
     * @return A copy page with the template.
     */
    public static WDPage getPageByTemplate(WDPage srcPage, LayoutTemplate layoutTemplate, LayoutMode layoutMode, WDPage originPage, List<CartItem> selectedCartItems) {
        // Builds a new page of the origin page's type with the template applied, then fills its
        // slots in three passes: shared slots keep their photo, then unplaced photos of srcPage
        // fill empty slots, then remaining selected items fill what is left. Captions are then
        // chosen by social mode and text-only state, and CP layouts collapse when every kept
        // caption is empty.
        WDPage resultPage;
        // A text-only template gets the inner text-only page class for inner pages, and for covers
        // only when the template has a preview thumbnail; other text-only covers and all other
        // templates get the regular class for the page type.
        if (layoutTemplate.isTextOnlyTemplate()) {
            if (originPage.getPageType() == PageType.Page || (originPage.isCover() && layoutTemplate.isTextOnlyTemplate() && layoutTemplate.havePreviewThumbnail())) {
                resultPage = WDPage.allocWDPageInnerTextOnly(originPage.getPageType());
            } else {
                resultPage = WDPage.allocWDPageByPageType(originPage.getPageType());
            }
        } else {
            resultPage = WDPage.allocWDPageByPageType(originPage.getPageType());
        }

        resultPage.setOriginalPage(originPage);
        resultPage.setParent(originPage.getParent());
        resultPage.setLayoutTemplateLocal(layoutTemplate);
        // Social templates need the layout mode converted to its social form.
        resultPage.setLayout(layoutTemplate.isSocialTemplate() ? LayoutTemplate.convertNormalModeToSocialMode(layoutMode) : layoutMode);
        resultPage.setCacheCaptionsNormal(originPage.getCacheCaptionsNormal());
        resultPage.setCacheCaptionsSocial(originPage.getCacheCaptionsSocial());

        // Text-only template pages are moved to the caption version of their layout.
        if (resultPage.isTemplateTextOnly()) {
            resultPage.setLayout(WDPage.LayoutMode.convertToCaptionMode(resultPage.getLayout()));
        }

        // Text only pages are shown in preview mode.
        if (resultPage.isTextOnlyInnerPage()) {
            resultPage.setPreviewMode(true);
        } else if (resultPage instanceof WDPageCoverFrontTextOnly) {
            resultPage.setPreviewMode(true);
        } else if (resultPage instanceof WDPageCoverRearTextOnly) {
            resultPage.setPreviewMode(true);
        }

        // The layout is final here, so the new slot list below is read from it.
        resultPage.doSave();

        // slotArray is iterated, newSlotNameArray holds new slots still empty, oldSlotNameArray
        // holds old slots not yet matched, and selectedItems holds item IDs not yet placed.
        ArrayList<PhotoSlot> newSlotArray = layoutTemplate.getLayoutTemplatePhotoSlots(resultPage.getLayout());
        HashMap<String, WDPhoto> newPhotoMap = new HashMap<String, WDPhoto>();
        ArrayList<String> slotArray = new ArrayList<String>();
        ArrayList<String> newSlotNameArray = new ArrayList<String>();
        ArrayList<String> oldSlotNameArray = new ArrayList<String>();
        ArrayList<String> selectedItems = new ArrayList<String>();

        //将当前页所有的itemID都取出来
        for(int i = 0; i < selectedCartItems.size(); ++i){
            // Kept in selectedCartItems order; pass three takes IDs from the front of this list.
            selectedItems.add(i,selectedCartItems.get(i).getItemID());
        }

        if (newSlotArray != null) {
            for (PhotoSlot slot : newSlotArray) {
                slotArray.add(slot.imagePath);
                newSlotNameArray.add(slot.imagePath);
            }
        }

        // Old slots come from the origin page's current layout; oldSlotIndexArray stays unsorted
        // and is used only for membership checks.
        ArrayList<PhotoSlot> oldSlotArray = originPage.getLayoutTemplate().getLayoutTemplatePhotoSlots(originPage.getLayout());
        ArrayList<String> oldSlotIndexArray = new ArrayList<String>();
        if (oldSlotArray != null) {
            for (PhotoSlot slot : oldSlotArray) {
                oldSlotIndexArray.add(slot.imagePath);
                oldSlotNameArray.add(slot.imagePath);
            }
        }

        // Sorting makes every pass fill slots in string order, not template order. For example
        // slots "2" and "10" are visited as "10" then "2".
        Collections.sort(slotArray);
        Collections.sort(newSlotNameArray);
        Collections.sort(oldSlotNameArray);

        // Distinct item IDs on the original page; the next list holds those on srcPage, which may
        // include photos added or lack photos removed during selection.
        ArrayList<String> usedItemIDOfOld = new ArrayList<String>();
        // Item IDs used on the original page.
        for (WDPhoto photo : originPage.getAllPhotos()) {
            if (photo != null) {
                String itemID = photo.getItemID();
                if (!usedItemIDOfOld.contains(itemID)) {
                    usedItemIDOfOld.add(itemID);
                }
            }
        }

        ArrayList<String> usedItemIDOfNew = new ArrayList<String>();
        for (WDPhoto photo : srcPage.getAllPhotos()) {
            if (photo != null) {
                String itemID = photo.getItemID();
                if (!usedItemIDOfNew.contains(itemID)) {
                    usedItemIDOfNew.add(itemID);
                }
            }
        }

        // Pass one visits only slot names present in both layouts. For example old slots {A, B}
        // and new slots {A, C} visit only A; C is left for the later passes.
        for (String slotName : slotArray) {
            //获取当前图片的ItemID
            if (oldSlotIndexArray.contains(slotName)) {
                WDPhoto oldPhoto = originPage.getPhoto(slotName);
                String oldItemID = oldPhoto != null ? oldPhoto.getItemID() : "";
                WDPhoto nowPhoto = srcPage.getPhoto(slotName);
                String nowItemID = nowPhoto != null ? nowPhoto.getItemID() : "";

                // The original page's photo wins, but only if its item is still among the selected
                // cart items; otherwise continue leaves the slot pending for later passes.
                if ( (oldPhoto != null) && usedItemIDOfOld.contains(oldItemID)) {

                    CartItem oldCartItem = null;
                    for (CartItem item : selectedCartItems) {
                        if (item.getItemID().equalsIgnoreCase(oldItemID)) {
                            oldCartItem = item;

                            //使用后将已经使用掉图片移除掉
                            selectedItems.remove(oldItemID);

                            WDPhoto addPhoto = new WDPhoto();
                            addPhoto.setParent(resultPage);
                            addPhoto.setUseFaceInfo(true);
                            addPhoto.setItemID(oldItemID);
                            addPhoto.setSlotIndex(slotName);
                            // Edit info and the edited flag come from the original photo so
                            // existing crops and edits carry over.
                            addPhoto.setEditInfo(originPage.getPhoto(slotName).getEditInfo());
                            addPhoto.setImageEdited(oldPhoto.isImageEdited());

                            resultPage.initEditInfo(slotName, addPhoto, new BitmapObject(oldCartItem.getItemID(), oldCartItem.getImageWidth(), oldCartItem.getImageHeight()));
                            newPhotoMap.put(slotName, addPhoto);
                            break;
                        }
                    }

                    // No cart item for the photo: leave the slot as it is.
                    if (oldCartItem == null) {
                        continue;
                    }

                    // The slot is filled, so it leaves both pending lists and its item ID leaves
                    // every list that later passes draw from, keeping one item from being placed
                    // twice.
                    newSlotNameArray.remove(slotName);
                    oldSlotNameArray.remove(slotName);

                    if (selectedItems.contains(oldItemID)) {
                        selectedItems.remove(oldItemID);
                    }

                    if (usedItemIDOfOld.contains(oldItemID)) {
                        usedItemIDOfOld.remove(oldItemID);
                    }

                    if (usedItemIDOfNew.contains(oldItemID)) {
                        usedItemIDOfNew.remove(oldItemID);
                    }

                } else if ((nowPhoto != null) && usedItemIDOfNew.contains(nowItemID)){

                    // Used when the original page has no photo in this slot: srcPage's photo in
                    // the same slot is carried over with its own edit info.
                    CartItem nowCartItem = null;
                    for (CartItem item : selectedCartItems) {
                        if (item.getItemID().equalsIgnoreCase(nowItemID)) {
                            nowCartItem = item;

                            //使用后将已经使用掉图片移除掉
                            selectedItems.remove(nowItemID);

                            WDPhoto addPhoto = new WDPhoto();
                            addPhoto.setParent(resultPage);
                            addPhoto.setUseFaceInfo(true);
                            addPhoto.setItemID(nowItemID);
                            addPhoto.setSlotIndex(slotName);
                            addPhoto.setEditInfo(nowPhoto.getEditInfo());
                            addPhoto.setImageEdited(nowPhoto.isImageEdited());

                            resultPage.initEditInfo(slotName, addPhoto, new BitmapObject(nowCartItem.getItemID(), nowCartItem.getImageWidth(), nowCartItem.getImageHeight()));
                            newPhotoMap.put(slotName, addPhoto);
                            break;
                        }
                    }

                    // No cart item for the photo: leave the slot as it is.
                    if (nowCartItem == null) {
                        continue;
                    }

                    newSlotNameArray.remove(slotName);
                    oldSlotNameArray.remove(slotName);

                    if (selectedItems.contains(nowItemID)) {
                        selectedItems.remove(nowItemID);
                    }

                    if (usedItemIDOfOld.contains(oldItemID)) {
                        usedItemIDOfOld.remove(oldItemID);
                    }

                    if (usedItemIDOfNew.contains(nowItemID)) {
                        usedItemIDOfNew.remove(nowItemID);
                    }
                }
            }
        }

        // Pass two gives each still-empty new slot the first ID in usedItemIDOfNew that matches a
        // selected cart item; null or empty IDs are skipped. For example, with slot C empty and
        // item x left on srcPage in a slot the new layout lacks, x moves to C.
        if (newSlotNameArray.size() != 0) {
            ArrayList<String> removeArray = new ArrayList<String>();
            for (String slotName : newSlotNameArray) {

                WDPhoto oldPhoto = originPage.getPhoto(slotName);
                WDPhoto nowPhoto = srcPage.getPhoto(slotName);

                boolean isEqual = false;
                for (String itemID : usedItemIDOfNew) {

                    if (itemID == null || itemID.isEmpty()) {
                        continue;
                    }

                    WDPhoto addPhoto = new WDPhoto();
                    addPhoto.setParent(resultPage);
                    addPhoto.setUseFaceInfo(true);
                    addPhoto.setItemID(itemID);
                    addPhoto.setSlotIndex(slotName);

                    if (oldPhoto != null) {
                        addPhoto.setImageEdited(oldPhoto.isImageEdited());
                    } else if (nowPhoto != null) {
                        addPhoto.setImageEdited(nowPhoto.isImageEdited());
                    }
                    newPhotoMap.put(slotName, addPhoto);
                    oldSlotNameArray.remove(slotName);

                    for (CartItem cartItem : selectedCartItems) {
                        if (cartItem.getItemID().equalsIgnoreCase(itemID)) {

                            isEqual = true;

                            //使用后将已经使用掉图片移除掉
                            selectedItems.remove(itemID);
                            // Removing from the list being iterated is followed at once by break
                            // and then the outer break, so the iteration does not continue on the
                            // changed list.
                            usedItemIDOfNew.remove(itemID);

                            resultPage.initEditInfo(slotName, addPhoto, new BitmapObject(cartItem.getItemID(), cartItem.getImageWidth(), cartItem.getImageHeight()));
                            break;
                        }
                    }

                    if (isEqual) {
                        if (!removeArray.contains(slotName)) {
                            removeArray.add(slotName);
                        }
                        break;
                    }
                }
            }

            // Filled slots are collected in removeArray and removed only after the loop over
            // newSlotNameArray, because removing during that loop would throw
            // ConcurrentModificationException.
            for (String slotName : removeArray)
            {
                if (newSlotNameArray.contains(slotName))
                {
                    newSlotNameArray.remove(slotName);
                }
            }

            // Pass three hands out the remaining selected IDs in order until they run out. For
            // example, 2 IDs left and 3 slots left leave the last slot in string order empty.
            for (String slotName : newSlotNameArray)
            {
                if (selectedItems.size() > 0)
                {
                    WDPhoto oldPhoto = originPage.getPhoto(slotName);
                    WDPhoto nowPhoto = srcPage.getPhoto(slotName);

                    CartItem cartItem = null;
                    String itemID = selectedItems.get(0);
                    for (CartItem item : selectedCartItems)
                    {
                        if (item.getItemID().compareToIgnoreCase(itemID) == 0) {
                            cartItem = item;
                            break;
                        }
                    }

                    WDPhoto addPhoto = new WDPhoto();
                    addPhoto.setParent(resultPage);
                    addPhoto.setUseFaceInfo(true);
                    addPhoto.setItemID(cartItem.getItemID());
                    addPhoto.setSlotIndex(slotName);

                    if (oldPhoto != null) {
                        addPhoto.setImageEdited(oldPhoto.isImageEdited());
                    } else if (nowPhoto != null) {
                        addPhoto.setImageEdited(nowPhoto.isImageEdited());
                    }

                    resultPage.initEditInfo(slotName, addPhoto, new BitmapObject(cartItem.getItemID(), cartItem.getImageWidth(), cartItem.getImageHeight()));
                    newPhotoMap.put(slotName, addPhoto);

                    //使用后将已经使用掉图片移除掉
                    selectedItems.remove(cartItem.getItemID());
                }
            }
        }

        // Photos are added in the template's slot order, and only for slots that received one.
        if (newSlotArray != null) {
            for (int i = 0; i < newSlotArray.size(); i++) {
                if (newPhotoMap.containsKey(newSlotArray.get(i).imagePath)) {
                    WDPhoto addedPhoto = newPhotoMap.get(newSlotArray.get(i).imagePath);
                    resultPage.addPhotoLocal(addedPhoto);
                }
            }
        }

        List<WDCaption> cacheCaptions = new ArrayList<WDCaption>();

        // In the social-to-social case only the first photo item's cached captions are used.
        List<CartItem> allItems = resultPage.getAllPhotoItems();

        // Both pages non-social: srcPage's captions are carried over and remembered in
        // cacheCaptions; social to non-social: captions are dropped; a social result takes the
        // caption cache of its first photo item.
        if (!originPage.isSocialMode() && !resultPage.isSocialMode()) {
            // 非social page
            for (int i = 0; i < originPage.getAllCaptions().size(); i++) {
                WDCaption addedCaption = srcPage.getAllCaptions().get(i);
                resultPage.addCaptionLocal(addedCaption);
                cacheCaptions.add(addedCaption);
            }
        } else if (originPage.isSocialMode() && !resultPage.isSocialMode()) {
            // 从social page变为 非social page
            resultPage.removeCaptions();
            resultPage.doSave();
        } else {
            // social page to social page
            ArrayList<WDCaption> cachedCaptions = resultPage.getCaptionCacheByPhotoItem(allItems.get(0));
            if (cachedCaptions != null) {
                cacheCaptions.addAll(cachedCaptions);
            }
        }

        // Caption rules depend on whether the origin page already has a photo or caption; if not,
        // inner text-only pages and covers in preview mode get default captions and all other
        // pages get none.
        if (originPage.hasPhotoOrCaptionAdded()) {
            // This condition is true exactly when the result template is text-only, whatever the
            // origin was.
            if (originPage.isTemplateTextOnly() && resultPage.isTemplateTextOnly() || !originPage.isTemplateTextOnly() && resultPage.isTemplateTextOnly()) {
                if (originPage.isTemplateTextOnly() && originPage.hasCaptionAdded()) {
                    // need copy original page's captions to destination page.
                    resultPage.removeCaptions();

                    List<WDCaption> originCaptions = originPage.getAllCaptions();
                    List<CaptionSlot> slots = resultPage.getLayoutTemplate().getLayoutTemplateCaptionSlots(resultPage.getLayout());

                    // Origin captions map to slots by index and extra slots get empty captions.
                    // For example 1 origin caption and 3 slots give the caption in slot 0 and
                    // empty ones in slots 1 and 2; origin captions beyond the slot count are
                    // dropped.
                    for (int cindex = 0; cindex < slots.size(); cindex++) {
                        CaptionSlot slot = slots.get(cindex);
                        if (cindex >= originCaptions.size()) {
                            WDCaption defaultCaption = new WDCaption(resultPage, slot);
                            try {
                                defaultCaption.setSlotName(slot.imagePath);
                                defaultCaption.setContent("");
                                resultPage.addCaptionLocal(defaultCaption);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            WDCaption originCaption = originCaptions.get(cindex);
                            // A new caption is built from the origin's JSON, then given this
                            // slot's name and vertical alignment.
                            WDCaption newCaption = new WDCaption(originCaption.getJsonRaw());
                            try {
                                newCaption.setSlotName(slot.imagePath);// make sure the slot name is correct
                                VerticalAlign slotAlign = slot.verticalAlignment;
                                if (newCaption.getVerticalAlign() != slotAlign) {
                                    newCaption.setVerticalAlign(slotAlign);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            resultPage.addCaptionLocal(newCaption);
                        }
                    }
                } else {
                    // add default text
                    addDefaultCaptionForTextOnly(resultPage, resultPage.getLayoutTemplate());
                }
            } else if (originPage.isTemplateTextOnly() && !resultPage.isTemplateTextOnly()) {
                // remove all but photo of origin page to destination page.
                resultPage.removeCaptions();
            } else if (!originPage.isTemplateTextOnly()) {
                resultPage.isTemplateTextOnly();
            }
        } else {
            if (resultPage.isInnerPage() && resultPage.isTemplateTextOnly() || (resultPage.isCover() && resultPage.isPreviewMode())) {
                // 使用默认captions
                addDefaultCaptionForTextOnly(resultPage, resultPage.getLayoutTemplate());
            } else {
                // 使用空captions
                resultPage.removeCaptions();
            }
        }

        // For non-social, non-text-only results where no remembered caption has text, including
        // when none were remembered, ModeEnlargeCP becomes ModeEnlarge and ModeDefaultCP becomes
        // ModeDefault; other modes are kept.
        if (!resultPage.isSocialMode() && !resultPage.isTemplateTextOnly()) {
            boolean hasEmptyCaption = true;
            for (WDCaption oneCaption : cacheCaptions) {
                if (!TextUtils.isEmpty(oneCaption.getContent())) {
                    hasEmptyCaption = false;
                    break;
                }
            }

            if (hasEmptyCaption) {
                layoutMode = resultPage.getLayout();
                switch (layoutMode) {
                case ModeEnlargeCP:
                case ModeEnlarge:
                    layoutMode = LayoutMode.ModeEnlarge;
                    break;
                case ModeDefaultCP:
                case ModeDefault:
                    layoutMode = LayoutMode.ModeDefault;
                    break;
                }
                resultPage.setLayout(layoutMode);
                resultPage.doSave();
            }
        }

        resultPage.doSave();
        return resultPage;
    }

    /**
     * Clears the captions, then adds one per caption slot of the page's layout, skipping null
     * slots and slots isCaptionAdded reports. Covers get a styled caption with the template's
     * default text; inner pages get an empty caption.
     */
    public static void addDefaultCaptionForTextOnly(WDPage newPage, LayoutTemplate layoutTemplate) {
        // remove old captions
        newPage.removeCaptions();

        List<CaptionSlot> slots = layoutTemplate.getLayoutTemplateCaptionSlots(newPage.getLayout());
        for (int index = 0; index < slots.size(); index++) {
            CaptionSlot slot = slots.get(index);
            if (slot != null && !newPage.isCaptionAdded(slot)) {
                if (newPage.isCover()) {
                    WDCaption caption = new WDCaption(newPage);
                    try {
                        // The add sits inside this try, so a cover caption whose setup throws is
                        // reported through PhotobookLogger and left out.
                        caption.setFont(WDCaption.fontNameByNameString(slots.get(index).fontFace));
                        caption.setSlotName(slots.get(index).imagePath);
                        caption.setSize(TextSize.SMALL);// set text size
                        // Default text is looked up for the template's first layout mode, not the
                        // page's current one.
                        caption.setContent(layoutTemplate.getDefaultCaptionText(slots.get(index).imagePath, (LayoutMode) layoutTemplate.getLayoutModes().get(0)));

                        // The page's caption colour is used unless the layout has a raster
                        // element; then the colour for the first raster element's text key
                        // replaces it, and a parse failure keeps the page colour.
                        int colorInt = newPage.getCaptionColor(slots.get(index).imagePath);
                        if (layoutTemplate.hasRasterElementWithLayoutMode(newPage.getLayout())) {
                            List<RasterElement> rasterElements = layoutTemplate.getLayoutTemplateCoverSlots(newPage.getLayout());
                            if (rasterElements != null && rasterElements.size() > 0) {
                                try {
                                    String colorString = newPage.getRasterElementColorByRasterKeyConsiderCaptionColor(rasterElements.get(0).text);
                                    colorInt = DeviceUtils.colorWithHexString(colorString);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        caption.setColor(DeviceUtils.hexStringForColor(colorInt));

                        // caption's aligns are always from the layout-template's parameters.
                        caption.setAlgin(slots.get(index).alignment);
                        caption.setVerticalAlign(slots.get(index).verticalAlignment);

                        newPage.addCaptionLocal(caption);
                        // Saved after each cover caption.
                        newPage.doSave();

                    } catch (Exception ex) {
                        PhotobookLogger.sendExceptionToGA(ex);
                    }
                } else {
                    WDCaption caption = new WDCaption(newPage, slot);
                    try {
                        caption.setSlotName(slot.imagePath);
                        caption.setContent("");// use empty caption by default.
                        newPage.addCaptionLocal(caption);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads originalPage and selectedPhotos, so it is only usable after InitPageViewProvider.
     */
    private WDPage createPageForTemplate(final WDPage copyPage, LayoutTemplate layoutTemplate, LayoutMode layoutMode) {
        return getPageByTemplate(copyPage, layoutTemplate, layoutMode, originalPage, selectedPhotos);
    }

    /**
     * @return Get the original photobook page, which is used for showing background etc.
     */
    public WDPage getOriginalPage() {
        return originalPage;
    }

    /**
     * Clear the previous page view cache.
     */
    private void clearPageViewCache() {
        pageViewCache.clear();
    }

    /**
     * @return A new page, which is in the inner page type or cover page type according to the pageType.
     */
    private static WDPage allocPage(PageType pageType) {
        WDPage extraPage;
        extraPage = WDPage.allocWDPageByPageType(pageType);
        return extraPage;
    }

    /**
     * Create page for the template. The photos of the reference page are reassigned to the template's slots; a given
     * selected photo is put into the first slot.
     * 
     * @param uid
     *            Layout template uid.
     * @param refPage
     *            The reference page. Which is used to get photos.
     * @return A page, which is used for rendering the page view purpose.
     */
    public WDPage createPage(String uid, WDPage refPage, WDPhoto selectedPhoto) {
        // Works on a copy of refPage with the template for uid applied; covers show the template's
        // default background only when it has one, it is not fixed and the book's cover colour was
        // not set by hand.
        WDPage newPage = refPage.copy();
        LayoutTemplate layoutTemplate = LayoutTemplateManager.getInstance().getLayoutTemplate(uid);
        newPage.setLayoutTemplate(layoutTemplate);

        LayoutTemplate lastLayoutTemplate = refPage.getLayoutTemplate();

        if (refPage.isCover()) {
            if ((layoutTemplate.getDefaultBackground() != null) && (!layoutTemplate.isBgFixed()) && (!refPage.getParent().isBgColorCoverManuallySet())) {
                newPage.setShouldShowDefaultBackground(true);
            }
        }

        // Mark whether the template differs from the previous one.
        if (lastLayoutTemplate != null && TextUtils.equals(lastLayoutTemplate.getTemplateUID(), layoutTemplate.getTemplateUID())) {
            newPage.setInSelectCoverMode(false);
        } else {
            newPage.setInSelectCoverMode(true);
        }

        // Copy the srcPage's photo information to dstPage.
        WDPhoto toCopyPhoto = null;
        if (selectedPhoto != null) {
            toCopyPhoto = selectedPhoto.copy();
        } else {
            toCopyPhoto = selectedPhoto;
        }
        // Without a selected photo the page takes the template's first layout mode; photos whose
        // slot name matches a slot, ignoring case, stay there and leftover photos fill leftover
        // slots in order. For example photos in A and X with slots A and B keep A and move the X
        // photo to B.
        if (toCopyPhoto == null) {
            newPage.setLayout((LayoutMode) layoutTemplate.getLayoutModes().get(0));

            // The cast requires getAllPhotos to return an ArrayList, or ClassCastException is
            // thrown.
            ArrayList<WDPhoto> photos = (ArrayList<WDPhoto>) newPage.getAllPhotos();

            ArrayList<PhotoSlot> slots = layoutTemplate.getLayoutTemplatePhotoSlots((LayoutMode) layoutTemplate.getLayoutModes().get(0));
            if (slots != null && slots.size() > 0) {
                // The loops remove from these copies while iterating the originals, which avoids
                // ConcurrentModificationException; photos beyond the slot count keep their old
                // slot names.
                ArrayList<WDPhoto> tempPhotos = new ArrayList<WDPhoto>();
                for (WDPhoto photo : photos) {
                    tempPhotos.add(photo);
                }

                ArrayList<PhotoSlot> tempSlots = new ArrayList<PhotoSlot>();
                for (PhotoSlot slot : slots) {
                    tempSlots.add(slot);
                }

                for (PhotoSlot slot : slots) {
                    for (WDPhoto photo : photos) {
                        if (slot.imagePath.equalsIgnoreCase(photo.getSlotName())) {
                            photo.setSlotIndex(slot.imagePath);

                            if (photo != null && photo.getSelectedPhoto() != null) {
                                newPage.initEditInfo(photo.getSlotName(), photo, new BitmapObject(photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()));
                            }

                            tempPhotos.remove(photo);
                            tempSlots.remove(slot);
                        }

                    }
                }

                for (PhotoSlot slot : tempSlots) {
                    if (tempPhotos.size() > 0) {
                        WDPhoto photo = tempPhotos.get(0);
                        photo.setSlotIndex(slot.imagePath);

                        if (photo != null && photo.getSelectedPhoto() != null) {
                            newPage.initEditInfo(photo.getSlotName(), photo, new BitmapObject(photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()));
                        }

                        tempPhotos.remove(0);
                    }

                }
            }
        } else {
            // With a selected photo, its copy replaces whatever sits in the template's first slot;
            // other photos keep their slots.
            ArrayList<PhotoSlot> slots = layoutTemplate.getLayoutTemplatePhotoSlots((LayoutMode) layoutTemplate.getLayoutModes().get(0));
            if (slots != null && slots.size() > 0) {
                String slotIndex = slots.get(0).imagePath;
                if (slotIndex != null && !slotIndex.isEmpty()) {
                    WDPhoto existPhoto = newPage.getPhoto(slotIndex);
                    if (existPhoto != null) {

                        if (!refPage.getLayoutTemplate().isTextOnlyTemplate()) {
                            newPage.removePhotoLocal(existPhoto);
                        } else {
                            newPage.removePhotoLocal(existPhoto);
                        }

                    }

                    if (toCopyPhoto == null) {
                        toCopyPhoto = existPhoto;
                    }

                    if (toCopyPhoto != null) {
                        toCopyPhoto.setSlotIndex(slotIndex);
                        newPage.addPhotoLocal(toCopyPhoto);
                    }
                }
            }

            newPage.setLayout((LayoutMode) layoutTemplate.getLayoutModes().get(0));
            if (toCopyPhoto != null && toCopyPhoto.getSelectedPhoto() != null) {
                newPage.initEditInfo(toCopyPhoto.getSlotName(), toCopyPhoto, new BitmapObject(toCopyPhoto.getSelectedPhoto().getItemID(), toCopyPhoto.getSelectedPhoto().getImageWidth(), toCopyPhoto.getSelectedPhoto().getImageHeight()));
            }
        }

        // Text-only templates lose all photos after placement.
        if (layoutTemplate.isTextOnlyTemplate()) {
            newPage.removeAllPhotos();
        }

        // Rebuild the captions for the new template.
        newPage.removeCaptions();
        // Captions are rebuilt for the template's first layout mode: defaults when refPage has
        // none, otherwise refPage's captions carried over slot by slot, plus defaults for any
        // extra slots.
        ArrayList<CaptionSlot> slots = layoutTemplate.getLayoutTemplateCaptionSlots((LayoutMode) layoutTemplate.getLayoutModes().get(0));

        // If the template has fewer caption slots than refPage has captions, slots.get throws,
        // this outer catch prints it and the remaining captions are not added.
        try {
            // Add default captions
            if (refPage.getAllCaptions().size() == 0 && slots != null) {

                for (int index = 0; index < slots.size(); index++) {
                    WDCaption caption = new WDCaption(newPage);
                    try {
                        caption.setFont(WDCaption.fontNameByNameString(slots.get(index).fontFace));
                        caption.setSlotName(slots.get(index).imagePath);
                        caption.setSize(TextSize.SMALL);// set text size
                        caption.setContent(layoutTemplate.getDefaultCaptionText(slots.get(index).imagePath, (LayoutMode) layoutTemplate.getLayoutModes().get(0)));

                        int color = newPage.getCaptionColor(slots.get(index).imagePath);
                        // Raster colour is applied only when the new uid differs from the previous
                        // template's, ignoring case, and the layout has a raster element; an empty
                        // colour string keeps the page colour.
                        if (!uid.equalsIgnoreCase(lastLayoutTemplate.getTemplateUID()) && layoutTemplate.hasRasterElementWithLayoutMode(newPage.getLayout())) {
                            List<RasterElement> rasterElements = layoutTemplate.getLayoutTemplateCoverSlots(newPage.getLayout());
                            if (rasterElements != null && rasterElements.size() > 0) {
                                try {
                                    String colorString = newPage.getRasterElementColorByRasterKeyConsiderCaptionColor(rasterElements.get(0).text);
                                    if (!TextUtils.isEmpty(colorString)) {
                                        color = DeviceUtils.colorWithHexString(colorString);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        caption.setColor(DeviceUtils.hexStringForColor(color));

                        // caption's aligns are always from the layout-template's parameters.
                        caption.setAlgin(slots.get(index).alignment);
                        caption.setVerticalAlign(slots.get(index).verticalAlignment);
                    } catch (Exception ex) {
                        PhotobookLogger.sendExceptionToGA(ex);
                    }

                    // Unlike addDefaultCaptionForTextOnly, the caption is added even if its setup
                    // threw, because the add sits outside the inner try.
                    newPage.addCaption(caption);
                }
            } else {
                // Copy the old captions to the new captions.
                for (int index = 0; index < refPage.getAllCaptions().size(); index++) {
                    // Each caption is rebuilt from the JSON of a copy of the reference caption, so
                    // the new page does not hold refPage's caption objects.
                    WDCaption refCaption = refPage.getAllCaptions().get(index).copy();
                    WDCaption caption = new WDCaption(refCaption.getJsonRaw());

                    caption.setParent(refCaption.getParent());
                    if (newPage.getParent() == null) {
                        PhotoBookManager.getInstance().getCurrentPhotoBook();
                    } else {
                        newPage.getParent();
                    }

                    // A changed template resets colour and both alignments from the slot at the
                    // same index; the same template keeps the caption's own values.
                    if ((lastLayoutTemplate != null) && !TextUtils.equals(layoutTemplate.getTemplateUID(), lastLayoutTemplate.getTemplateUID())) {
                        int color = newPage.getCaptionColor(slots.get(index).imagePath);
                        try {
                            caption.setColor(DeviceUtils.hexStringForColor(color));

                            caption.setAlgin(slots.get(index).alignment);
                            caption.setVerticalAlign(slots.get(index).verticalAlignment);
                        } catch (Exception ex) {
                            PhotobookLogger.sendExceptionToGA(ex);
                        }
                    }

                    if (!uid.equalsIgnoreCase(lastLayoutTemplate.getTemplateUID()) && layoutTemplate.hasRasterElementWithLayoutMode(newPage.getLayout())) {
                        List<RasterElement> rasterElements = layoutTemplate.getLayoutTemplateCoverSlots(newPage.getLayout());
                        if (rasterElements != null && rasterElements.size() > 0) {
                            try {
                                String colorString = newPage.getRasterElementColorByRasterKeyConsiderCaptionColor(rasterElements.get(0).text);
                                int color = DeviceUtils.colorWithHexString(colorString);
                                caption.setColor(DeviceUtils.hexStringForColor(color));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The caption takes the slot name at its own index, so the n-th old caption
                    // lands in the n-th slot.
                    caption.setSlotName(slots.get(index).imagePath);
                    newPage.addCaption(caption);
                }

                // Add default captions for the slots beyond the old captions.
                if (refPage.getAllCaptions().size() > 0 && slots.size() > 0 && refPage.getAllCaptions().size() < slots.size()) {
                    for (int index = refPage.getAllCaptions().size(); index < slots.size(); index++) {
                        WDCaption caption = new WDCaption(newPage);
                        try {
                            caption.setFont(WDCaption.fontNameByNameString(slots.get(index).fontFace));
                            caption.setSlotName(slots.get(index).imagePath);
                            caption.setSize(TextSize.SMALL);// set text size
                            caption.setContent(layoutTemplate.getDefaultCaptionText(slots.get(index).imagePath, (LayoutMode) layoutTemplate.getLayoutModes().get(0)));

                            int color = newPage.getCaptionColor(slots.get(index).imagePath);
                            if (!uid.equalsIgnoreCase(lastLayoutTemplate.getTemplateUID()) && layoutTemplate.hasRasterElementWithLayoutMode(newPage.getLayout())) {
                                List<RasterElement> rasterElements = layoutTemplate.getLayoutTemplateCoverSlots(newPage.getLayout());
                                if (rasterElements != null && rasterElements.size() > 0) {
                                    try {
                                        String colorString = newPage.getRasterElementColorByRasterKeyConsiderCaptionColor(rasterElements.get(0).text);
                                        color = DeviceUtils.colorWithHexString(colorString);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            caption.setColor(DeviceUtils.hexStringForColor(color));

                            // caption's aligns are always from the layout-template's parameters.
                            caption.setAlgin(slots.get(index).alignment);
                            caption.setVerticalAlign(slots.get(index).verticalAlignment);
                        } catch (Exception ex) {
                            PhotobookLogger.sendExceptionToGA(ex);
                        }

                        newPage.addCaption(caption);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        newPage.doSave();
        return newPage;
    }

    /**
     * Applied only to cover pages: All keeps every template, AllWithoutCaptionOnly drops text-only
     * templates, and CaptionOnly keeps only text-only ones when no photo is selected.
     */
    public enum TemplateFilterMode {
        All,
        AllWithoutCaptionOnly,
        CaptionOnly
    }

}
