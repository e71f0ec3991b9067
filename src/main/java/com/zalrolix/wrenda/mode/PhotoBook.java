package com.zalrolix.wrenda.mode;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;
import com.zalrolix.wrenda.tools.JsonFileHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.Theme;
import com.zalrolix.wrenda.workflow.pages.changelayout.PageViewProvider;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextLayout;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.local.LocalGalleryProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come from the public constructors or the static load and copy methods; the private
 * no-argument constructor leaves pages empty and relies on a loader or copyBook to fill every
 * field.
 */
public class PhotoBook {
    public static final String TAG = "PhotoBook";

    /**
     * Default client version; the loaders fall back to the same "1.6" when the JSON carries
     * neither bookClientVersion nor bookVersion, and every CartItem created here is stamped with
     * this value.
     */
    private String version = "1.6";
    private String dimensionVersion = "1.1";
    /**
     * Names the revision backup file ("3.json" for revision 3); plusRevisionAndSave is the only
     * place here that increments it.
     */
    private int revision = 0;
    private String uuid;
    private String name;
    private String previewUrl;
    private BackgroundSpec bookBg = null; // background of the book
    private BackgroundSpec pngColor; // background of the cover
    private boolean coverBgSet = false; // the background  of cover page if is set as user wanted
    /**
     * Stored and serialized alongside coverBgSet; loadOnlineJson derives it as a copy of
     * coverBgSet, and clearCoverBg resets both.
     */
    private boolean coverBgManuallySet = false;
    /**
     * Kept in the shape CoverFront, CoverFrontBack, internal Page entries, AddPage, CoverRearBack,
     * CoverRear; many index helpers subtract fixed offsets (2 at the front, 3 or 4 at the back)
     * and assume this order.
     */
    private ArrayList<WDPage> pages = new ArrayList<>();
    private long createdTime;
    private WDPage currentPage;
    private boolean paid;
    private boolean manualRenamed = false;
    private boolean reorder = false;
    private boolean reorderBook = false;
    private boolean copyOrder = false;
    private boolean selfService = false;
    private boolean socialBook = false;
    /**
     * Set by doCopyOrder to the uuid of the book being copied; exportJSONObject sends it only when
     * copyOrder is also true.
     */
    private String photoBookIdOld;
    private String premadeBookId;// set when the book is created from a premade book
    private String reorderBookId;
    private boolean needRevertEdit = false;
    private boolean foilCover = false;
    private boolean fromHolidayGifting = false;
    /**
     * Local print choice; getPrintType and getPrintQuantity prefer the matching PBCart book item
     * when the cart holds this book.
     */
    private PrintType printType;
    private int printQuantity;
    private ArrayList<String> upsellings = new ArrayList<>();
    private String locale;
    private boolean tempCoverUploaded = false;

    /**
     * -1 means unset; writeJson and toJSONFilePath add an "index" key only for other values.
     */
    private int index = -1;
    /**
     * Raw JSON describing the social source; it is written back only when it has at least one key.
     */
    private JSONObject socialBookSource;
    private boolean socialMetaLikes = true;
    private boolean socialMetaCaption = true;
    private boolean socialMetaLocation = true;
    private boolean socialMetaDate = true;

    private boolean postUpsell = false;
    private boolean postUpsellUpgrade = false;

    /**
     * Its text tracks the book name through setName and the constructors until coverSpineSet
     * becomes true.
     */
    private WDCoverSpine coverSpine = new WDCoverSpine();
    private boolean coverSpineSet = false;

    /**
     * Every photo item known to the book, including ones not placed on any page; additions go
     * through a synchronized(this) check so the same item id is never added twice.
     */
    private Vector<CartItem> photoItems = new Vector<>();

    private JSONObject upgradeData;

    /**
     * One CaptionTextLayout reused by getSocialFontParam, whose fields are overwritten on each
     * call.
     */
    private CaptionTextLayout captionParam;

    public int sortPhotoBy;

    /**
     * Set to 1 when a template request succeeds and to 2 when any fetch ends; the per-template map
     * in fetchMissingTemplates is what decides completion.
     */
    private int templateFetchCount = 0;
    /**
     * True while fetchMissingTemplates has template requests outstanding or issued; false when
     * nothing needed fetching.
     */
    private boolean needDownloadTemplate = false;
    /**
     * Called once the online load is finished, either at once when no template is missing or after
     * all template fetches end.
     */
    private OnLoadCompleteListener onLoadListener;

    /**
     * Product codes sent to the server; the printed string is the value stored under "print" in
     * the local file and used as a key in the print object of the submitted file.
     */
    public enum PrintType {
        SmallSoft("pb_5x7soft_g"),
        SmallHard("pb_5x7hard_g"),
        LargeHard("pb_8x11hard_g"),
        LargeHardFlat("pb_8x11flat_g"),
        LargeHardUltraFlat("pb_8x11ultraflat_g"),
        SmallHardMatte("pb_5x7hard_m"),
        LargeHardMatte("pb_8x11hard_m"),
        LargeHardFlatMatte("pb_8x11flat_m"),
        LargeHardUltraFlatMatte("pb_8x11hardflat_m"),
        SmallSoftUV("pb_5x7soft_guv"),
        SmallHardUV("pb_5x7hard_guv"),
        LargeHardUV("pb_8x11hard_guv"),
        SmallSoftUVMatte("pb_5x7soft_muv"),
        SmallHardUVMatte("pb_5x7hard_muv"),
        LargeHardUVMatte("pb_8x11hard_muv"),
        SmallHardFlat("pb_5x7flat_g"),
        SmallHardFlatMatte("pb_5x7flat_m"),
        /**
         * Shares its code with SmallHardUV, so fromString on that code returns SmallHardUV, the
         * earlier constant in declaration order.
         */
        SmallHardGloss("pb_5x7hard_guv");

        private String _val;

        PrintType(String value) {
            _val = value;
        }

        public String getValue() {
            return _val;
        }

        /**
         * Case-insensitive match against each code in declaration order; null or an unknown code
         * falls back to SmallSoft, so callers never get null.
         */
        public static PrintType fromString(String text) {
            if (text != null) {
                for (PrintType pt : PrintType.values()) {
                    if (text.equalsIgnoreCase(pt._val)) {
                        return pt;
                    }
                }
            }
            return SmallSoft;
        }
    }

    /**
     * A fixed list of twelve codes, each of which is also the value of a PrintType constant.
     */
    public final static String[] PRODUCT_CODES = {
            "pb_5x7soft_g",
            "pb_5x7hard_g",
            "pb_8x11hard_g",
            "pb_8x11flat_g",
            "pb_8x11ultraflat_g",
            "pb_5x7hard_m",
            "pb_8x11hard_m",
            "pb_8x11flat_m",
            "pb_8x11hardflat_m",
            "pb_5x7flat_g",
            "pb_5x7flat_m",
            "pb_5x7hard_guv",
    };

    /**
     * Name of the main book file in internal storage, used both by loadWithUUID and by save
     * through getMyStorePath.
     */
    public static String getPhotoBookFileName(final String uuid) {
        return String.format("photobook_%s.json", uuid);
    }

    /**
     * Cache folder under the app's item cache path with a "1.1" level; cover thumbnails and .psl
     * item files live here.
     */
    public static String getPhotoBookCacheDir(final String uuid) {
        return PurpleRainApp.getLastInstance().getItemCachePath() + File.separator + "1.1" + File.separator + uuid;
    }

    public static String getPhotoBookCachePath(final String uuid) {
        return getPhotoBookCacheDir(uuid) + File.separator + "photobook.json";
    }

    /**
     * Counterpart of getPhotoBookCachePath for the "book_cart_v1.0" folder layout.
     */
    public static String getV10PhotoBookCachePath(final String uuid) {
        return getV10PhotoBookCacheDir(uuid) + File.separator + "photobook.json";
    }

    /**
     * Chosen by getCoverThumbnailDir only when the book version string equals "book_cart_v1.0".
     */
    public static String getV10PhotoBookCacheDir(final String uuid) {
        return PurpleRainApp.getLastInstance().getItemCachePath() + File.separator + "book_cart_v1.0" + File.separator + uuid;
    }

    /**
     * Used by loaders and copyBook, which overwrite createdTime again when the source has one.
     */
    private PhotoBook() {
        resetCreatedTime();
    }

    /**
     * Stored in seconds, not milliseconds; loadFromJson calls it when the saved time is missing or
     * 0.
     */
    void resetCreatedTime() {
        createdTime = System.currentTimeMillis() / 1000l;
    }

    void loadLocale() {
        locale = RegionHelper.getLocaleString();
    }

    public String getBookLocale() {
        return locale;
    }

    // Create a photo book with default project
    public PhotoBook(String version) {
        // Creates a fresh default book with a new random uuid, the latest dimension version and
        // revision 0, then writes it to disk at the end.
        this.version = version;
        dimensionVersion = DimensionHelper.getInstance().getLatestDimension().version;
        this.revision = 0;
        uuid = UUID.randomUUID().toString();
        resetCreatedTime();
        // The default title is today's date in US format; the region checks below swap in a
        // pattern and locale for the matching country, in the order listed, so the first true
        // check wins.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
        if (RegionHelper.isUK()) {
            formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.UK);
        } else if (RegionHelper.isFR()) {
            formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);
        } else if (RegionHelper.isDE()) {
            formatter = new SimpleDateFormat("dd. MMMM yyyy", Locale.GERMANY);
        } else if (RegionHelper.isIT()) {
            formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.ITALY);
        } else if (RegionHelper.isCA()) {
            formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.CANADA);
        } else if (RegionHelper.isES()) {
            formatter = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", new Locale("es", "ES"));
        } else if (RegionHelper.isIE()) {
            formatter = new SimpleDateFormat("dd MMMM yyyy", new Locale("en", "IE"));
        } else if (RegionHelper.isNL()) {
            formatter = new SimpleDateFormat("dd MMMM yyyy", new Locale("nl", "NL"));
        } else if (RegionHelper.isBE()) {
            formatter = new SimpleDateFormat("dd MMMM yyyy", RegionHelper.getCurrentLocale());
        } else if (RegionHelper.isIN()) {
            formatter = new SimpleDateFormat("dd MMMM yyyy", new Locale("en", "IN"));
        }
        this.name = formatter.format(new Date());
        // update cover spine text when it's created
        if (!coverSpineSet) {
            coverSpine.setText(this.name);
        }
        // Builds the fixed page shape: front cover, its back, DeveloperPreferences.pageMinNum()
        // internal pages, the AddPage placeholder, rear cover back and rear cover; addPageOfType
        // appends without saving.
        pages.clear();
        addPageOfType(WDPage.PageType.CoverFront);
        addPageOfType(WDPage.PageType.CoverFrontBack);
        for (int i = 0; i < DeveloperPreferences.pageMinNum(); i++) {
            addPageOfType(WDPage.PageType.Page);
        }
        addPageOfType(WDPage.PageType.AddPage);
        addPageOfType(WDPage.PageType.CoverRearBack);

        WDPage rear = addPageOfType(WDPage.PageType.CoverRear);
        // socialBook is never set in this constructor, so the rear cover of a default book always
        // starts with its profile photo hidden.
        if (!isSocialBook()) {
            rear.setProfilePhotoShown(false);
        }

        // Book and cover share one white ColorBackground object until a background setter replaces
        // one of them.
        bookBg = new ColorBackground(DeviceUtils.hexStringForColor(Color.WHITE));
        pngColor = bookBg;

        // A new uuid normally has no rows, so this leaves photoItems empty; it is still queried
        // before the first save.
        loadPhotoItemsFromDb();
        upsellings.clear();
        save();
    }

    // Create a social book from a FBY project
    public PhotoBook(String name, List<Photo> photos, JSONObject socialBookSource, Photo profilePhoto, Photo coverPhoto) {
        // Builds a social book from a list of photos: one internal page per photo with a layout
        // chosen by photo shape, plus captions from each photo's social data, and saves it.
        resetCreatedTime();
        this.version = "1.6";
        dimensionVersion = DimensionHelper.getInstance().getLatestDimension().version;
        this.revision = 0;
        uuid = UUID.randomUUID().toString();

        this.name = name;
        // update cover spine text when it's created
        if (!coverSpineSet) {
            coverSpine.setText(this.name);
        }

        // All four meta toggles start on, so likes, comments, location and date are shown until
        // the user turns them off.
        socialBook = true;
        socialMetaLikes = true;
        socialMetaCaption = true;
        socialMetaLocation = true;
        socialMetaDate = true;
        this.socialBookSource = socialBookSource;

        bookBg = new ColorBackground(DeviceUtils.hexStringForColor(Color.WHITE));
        pngColor = bookBg;

        // create front cover
        WDPage frontCoverPage = addPageOfType(WDPage.PageType.CoverFront);
        // The front cover uses the default social front layout and its first layout mode; the
        // cover photo goes into that layout's first photo slot and the book name into its first
        // caption slot.
        frontCoverPage.setLayoutTemplateLocal(LayoutTemplateManager.getInstance().getDefaultSocialFrontCoverLayout());
        frontCoverPage.setLayoutLocal(frontCoverPage.getLayoutTemplate().getLayoutModes().get(0));
        addPhotoForLayout(frontCoverPage, coverPhoto, frontCoverPage.getLayoutTemplate());
        addCaptionsToPage(frontCoverPage, frontCoverPage.getLayoutTemplate(), name);

        // create front cover back
        addPageOfType(WDPage.PageType.CoverFrontBack);

        // create internal pages
        ArrayList<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getSocialBookTemplatesByPosition(-1);
        // At least pageMinNum internal pages are created even with fewer photos; with more photos
        // each gets its own page, for example 25 photos and a minimum of 20 give 25 pages, the
        // last 0 of them empty.
        int internalPagecount = DeveloperPreferences.pageMinNum() > photos.size() ? DeveloperPreferences.pageMinNum() : photos.size();
        for (int i = 0; i < internalPagecount; i++) {
            WDPage page = addPageOfType(WDPage.PageType.Page);

            if (photos.size() > i) {
                Photo photo = photos.get(i);

                // find the right template based on photo orientation
                LayoutTemplate target = templates.get(0);
                // Square wins over the width/height checks; a photo with equal width and height
                // that the helper does not judge square is neither landscape nor portrait and
                // keeps the first template.
                boolean isSharpSquare = photo.isSquare ? true : WDPageEditHelper.isSelectSuqareSize(
                        new RectF(0, 0, photo.width, photo.height));
                boolean isSharpLandscape = photo.width > photo.height;
                boolean isSharpPortrait = photo.width < photo.height;
                // For square (sharp 1) and portrait (sharp 0) photos every matching template is
                // taken in turn, stopping early on one whose position suits the page: position 2
                // for even i, position 1 for odd i; without such a match the last template of that
                // shape is used.
                if (isSharpSquare) {
                    for (LayoutTemplate template : templates) {
                        if (template.getPhotoSharp() == 1) {
                            target = template;
                            if (i % 2 == 0 && template.getPosition() == 2) {
                                break;
                            } else if (i % 2 == 1 && template.getPosition() == 1) {
                                break;
                            }
                        }
                    }
                } else if (isSharpLandscape) {
                    for (LayoutTemplate template : templates) {
                        if (template.getPhotoSharp() == 2) {
                            target = template;
                            break;
                        }
                    }
                } else if (isSharpPortrait) {
                    for (LayoutTemplate template : templates) {
                        if (template.getPhotoSharp() == 0) {
                            target = template;
                            if (i % 2 == 0 && template.getPosition() == 2) {
                                break;
                            } else if (i % 2 == 1 && template.getPosition() == 1) {
                                break;
                            }
                        }
                    }
                }

                page.setLayoutTemplateLocal(target);
                page.setLayoutLocal(target.getLayoutModes().get(0));
                WDPhoto wdPhoto = addPhotoForLayout(page, photo, page.getLayoutTemplate());
                // The item is looked up again by the id addPhotoForLayout just assigned, so the
                // page can build like, comment, location and date captions from it.
                CartItem item = getItemByItemID(wdPhoto.itemID);
                page.addSicialCaptions(wdPhoto, item);
            }
        }

        // create AddPage
        addPageOfType(WDPage.PageType.AddPage);

        // create rear cover back
        addPageOfType(WDPage.PageType.CoverRearBack);

        // create rear cover
        WDPage rearPage = addPageOfType(WDPage.PageType.CoverRear);
        // A null profile photo leaves the rear cover without a profile slot photo.
        if (profilePhoto != null) {
            addProfilePhoto(rearPage, profilePhoto);
        }
        // The rear layout template is set after the profile photo is added.
        rearPage.setLayoutTemplate(LayoutTemplateManager.getInstance().getRearLayoutTemplate());

        save();
    }

    /**
     * Places a photo in the fixed "profile_id" slot, registering it as a CartItem first so the
     * WDPhoto carries that item's id.
     */
    private WDPhoto addProfilePhoto(WDPage page, Photo photo) {
        WDPhoto p = new WDPhoto();
        p.setParent(page);
        p.slotName = "profile_id";
        // Photos listed from the Dropbox all-files view are stored with the plain Dropbox source;
        // note this changes the caller's Photo object.
        if (photo.from == Source.DropboxListAll) {
            photo.from = Source.Dropbox;
        }
        CartItem cp = addPhoto(p, photo);
        p.itemID = cp.getItemID();
        page.addPhotoLocal(p);
        return p;
    }

    /**
     * Same as addProfilePhoto but uses the first photo slot of the given template for the page's
     * current layout; the template must have at least one photo slot or get(0) throws.
     */
    private WDPhoto addPhotoForLayout(WDPage page, Photo photo, LayoutTemplate layoutTemplate) {
        WDPhoto p = new WDPhoto();
        p.setParent(page);
        p.slotName = layoutTemplate.getLayoutTemplatePhotoSlots(page.getLayout()).get(0).imagePath;
        if (photo.from == Source.DropboxListAll) {
            photo.from = Source.Dropbox;
        }
        CartItem cp = addPhoto(p, photo);
        p.itemID = cp.getItemID();
        page.addPhotoLocal(p);
        return p;
    }

    /**
     * Fills caption slots of the page's current layout: the first slot receives captionText and
     * every other slot gets an empty caption so each slot has a WDCaption.
     */
    private void addCaptionsToPage(WDPage page, LayoutTemplate layoutTemplate, String captionText) {
        List captionSlots = layoutTemplate.getLayoutTemplateCaptionSlots(page.getLayout());
        if (captionSlots != null && captionSlots.size() > 0) {
            //=========================first=========================
            CaptionSlot firstCaptionSlot = (CaptionSlot) captionSlots.get(0);
            if (firstCaptionSlot != null) {
                WDCaption caption = new WDCaption(page);
                try {
                    caption.setSlotName(firstCaptionSlot.imagePath);
                    caption.setContent(captionText);
                    page.addCaptionLocal(caption);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //=========================other  blank slot=========================
            for (int i = 1; i < captionSlots.size(); i++) {
                CaptionSlot captionSlot = (CaptionSlot) captionSlots.get(i);
                if (captionSlot != null) {
                    WDCaption caption = new WDCaption(page);
                    try {
                        caption.setSlotName(captionSlot.imagePath);
                        caption.setContent("");
                        page.addCaptionLocal(caption);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads "photobook_<uuid>.json" from internal storage and returns null when the file cannot be
     * read; photo items come from the database, not from the cache folder.
     */
    public static PhotoBook loadWithUUID(String uuid) {
        PhotoBook book = null;

        String path = getPhotoBookFileName(uuid);
        JSONObject jo = JsonFileHelper.getJSONFormInternalStorage(PurpleRainApp.getLastInstance(), path);
        if (jo != null) {
            book = new PhotoBook();
            book.loadFromJson(jo, false);
        }

        return book;
    }

    /**
     * Revision backups go to a per-book folder in the app files dir, one "<revision>.json" per
     * saved revision.
     */
    private static String getBackupBookDir(String uuid) {
        return PurpleRainApp.getLastInstance().getFilesDir() + File.separator + "photobook_backup_" + uuid;
    }

    private static String getBackupRevisionPath(String uuid, int revision) {
        return getBackupBookDir(uuid) + File.separator + getBackupRevisionFileName(uuid, revision);
    }

    private static String getBackupRevisionFileName(String uuid, int revision) {
        return String.valueOf(revision) + ".json";
    }

    private static String getEditBackupFileName() {
        return "backup.json";
    }

    /**
     * The edit backup is a single "backup.json" in its own per-book folder, separate from revision
     * backups.
     */
    private static String getEditBackupFilePath(String uuid) {
        return getEditBackupDir(uuid) + File.separator + getEditBackupFileName();
    }

    private static String getEditBackupDir(String uuid) {
        return PurpleRainApp.getLastInstance().getFilesDir() + File.separator + "photobook_edit_backup_" + uuid;
    }

    /**
     * Like loadWithUUID but from an object already in memory; photo items are reloaded from the
     * .psl files in the cache folder and written back to the database.
     */
    public static PhotoBook loadWithJSONFromCache(JSONObject jo) {
        PhotoBook book = null;

        if (null != jo) {
            book = new PhotoBook();
            book.loadFromJson(jo, true);
        }

        return book;
    }

    /**
     * Builds a book from the server's JSON shape; the listener is attached before loading because
     * loadOnlineJson ends by starting template fetches that report to it, possibly before this
     * method returns.
     */
    public static PhotoBook loadWithOnlineJSON(JSONObject jo, final boolean isPredeBook,
                                               boolean isSelfService, OnLoadCompleteListener listener) {
        PhotoBook book = null;

        if (null != jo) {
            book = new PhotoBook();
            book.setOnlineBookLoadListener(listener);
            book.loadOnlineJson(jo, isPredeBook, isSelfService);
        }

        return book;
    }

    public void setIsCoverSpineSet(boolean isCoverSpineSet) {
        coverSpineSet = isCoverSpineSet;
    }

    /**
     * Copies values into the existing spine object rather than replacing it, so other holders of
     * the reference see the change.
     */
    public void setCoverSpine(WDCoverSpine coverSpine) {
        this.coverSpine.doCopy(coverSpine);
    }

    public WDCoverSpine getCoverSpine() {
        return coverSpine;
    }

    public boolean isCoverSpineSet() {
        return coverSpineSet;
    }

    public String getUUID() {
        return uuid;
    }

    public String getVersion() {
        return version;
    }

    public String getDimensionVersion() {
        return dimensionVersion;
    }

    /**
     * Applies a background to the covers, marks the cover background as set, decides what pngColor
     * should hold, refreshes cover caption colours and saves; null is logged and ignored.
     */
    public void setCoverBg(BackgroundSpec bg) {
        if (bg == null) {
            AppLogger.e(TAG, "setCoverBg: error bg");
            return;
        }
        switch (bg.getType()) {
            case COLOR:
                setCoverColor(((ColorBackground) bg).getColorInt());
                break;
            case PATTERN:
                setCoverPattern((PatternBackground) bg);
                break;
            case THEME:
                setCoverTheme((Theme) bg);
                break;
            default:
                break;
        }
        coverBgSet = true;

        // A front cover template with a fixed background overrides the chosen one: pngColor
        // becomes the template colour, and an unparsable colour string falls back to the requested
        // background.
        if (getPageCoverFront() != null
                && getPageCoverFront().getLayoutTemplate() != null
                && getPageCoverFront().getLayoutTemplate().isBgFixed()) {
            try {
                setCoverColor(Color.parseColor(getPageCoverFront().getLayoutTemplate().getFixedBgColor()));
                pngColor = new ColorBackground(getPageCoverFront().getLayoutTemplate().getFixedBgColor());
            } catch (Exception e) {
                e.printStackTrace();
                pngColor = bg;
            }
        } else {
            pngColor = bg;
        }
        updateCaptionColorByBackgroundColorAndPattern(true);
        save();
    }

    /**
     * Returns the covers to white and clears both cover flags, so later book background changes
     * reach the covers again.
     */
    public void clearCoverBg() {
        setCoverColor(Color.WHITE);
        pngColor = new ColorBackground(DeviceUtils.hexStringForColor(Color.WHITE));
        coverBgSet = false;
        coverBgManuallySet = false;
        updateCaptionColorByBackgroundColorAndPattern(true);
        save();
    }

    public void setBgColorCoverManuallySet(boolean coverBgManuallySet) {
        this.coverBgManuallySet = coverBgManuallySet;
    }

    public boolean isBgColorCoverManuallySet() {
        return coverBgManuallySet;
    }

    public BackgroundSpec getBookBg() {
        return bookBg;
    }

    BackgroundSpec getPngColor() {
        return pngColor;
    }

    /**
     * Stores the book background, then lets the type-specific setter rebuild it; bookBg must be
     * non-null because its type is read at once.
     */
    public void setBookBg(BackgroundSpec bookBg) {
        this.bookBg = bookBg;
        switch (bookBg.getType()) {
            case COLOR:
                setBgColor(((ColorBackground) this.bookBg).getColorInt());
                break;
            case PATTERN:
                setBgPattern((PatternBackground) this.bookBg);
                break;
            case THEME:
                setBgTheme((Theme) bookBg);
                break;
            default:
                break;
        }
        save();
    }

    /**
     * Replaces bookBg with a new ColorBackground built from the int; cover captions are refreshed
     * only while the cover follows the book background, then inner captions are refreshed.
     */
    private void setBgColor(int color) {
        bookBg = new ColorBackground(DeviceUtils.hexStringForColor(color));
        if (!coverBgSet) {
            refreshCaptionColor(color);
        }
        updateCaptionColorByBackgroundColorAndPattern(false);
    }

    /**
     * The white reset means that, while the cover has no own background, pngColor becomes plain
     * white rather than the pattern; bookBg is then set to the pattern.
     */
    private void setBgPattern(PatternBackground pattern) {
        // clear bg color before set pattern
        setBgColor(Color.WHITE);

        if (!coverBgSet) {
            pngColor = bookBg;
        }

        bookBg = pattern;

        updateCaptionColorByBackgroundColorAndPattern(false);
    }

    /**
     * Same white reset as for patterns, but pngColor is left unchanged; cover captions are
     * refreshed only when the cover has no own background.
     */
    private void setBgTheme(Theme theme) {
        // clear bg color before set theme
        setBgColor(Color.WHITE);

        bookBg = theme;

        if (!coverBgSet) {
            updateCaptionColorByBackgroundColorAndPattern(true);
        }

        updateCaptionColorByBackgroundColorAndPattern(false);
    }

    public int getCoverBgColor() {
        WDPage frontCover = getPageCoverFront();
        if (frontCover != null) {
            return frontCover.getBgColor();
        }
        return Color.WHITE;
    }

    /**
     * Marks the cover as custom and refreshes cover caption colours; the colour itself is not
     * stored here.
     */
    private void setCoverColor(int color) {
        coverBgSet = true;
        refreshCaptionColor(color);
    }

    /**
     * The colour value is not used; this always refreshes only the cover pages' captions.
     */
    private void refreshCaptionColor(int color) {
        updateCaptionColorByBackgroundColorAndPattern(true);
    }

    /**
     * True only when the front cover has a template flagged with a fixed background;
     * getPageCoverFront throws if pages is empty.
     */
    public boolean isCoverBgFixed() {
        if (getPageCoverFront() != null) {
            WDPage page = getPageCoverFront();
            if (page.getLayoutTemplate() != null && page.getLayoutTemplate().isBgFixed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the fixed colour string of the front cover template, or null when there is none or
     * reading it throws.
     */
    public String getCoverFixedBg() {
        String coverBg = null;
        if (isCoverBgFixed()) {
            try {
                coverBg = getPageCoverFront().getLayoutTemplate().getFixedBgColor();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return coverBg;
    }

    public boolean isBgColorCoverSet() {
        return coverBgSet;
    }

    public String getBgPatternNameFrontCover() {
        return getBgPatternName2(true);
    }

    public String getBgPatternNameRearCover() {
        return getBgPatternName2(false);
    }

    /**
     * Reads the pattern name from the requested cover page, or null when that page lookup returns
     * null.
     */
    private String getBgPatternName2(boolean isFrontCover) {
        if (isFrontCover && getPageCoverFront() != null) {
            return getPageCoverFront().getBgPatternName();
        } else if (!isFrontCover && this.getPageCoverRear() != null) {
            return getPageCoverRear().getBgPatternName();
        } else {
            return null;
        }
    }

    /**
     * Patterns are applied as a white cover colour plus a caption refresh; the pattern itself is
     * kept in pngColor by setCoverBg.
     */
    private void setCoverPattern(PatternBackground pattern) {
        // clear bg color if we need to use pattern
        setCoverColor(Color.WHITE);

        updateCaptionColorByBackgroundColorAndPattern(true);
    }

    /**
     * Uses only the first item of the theme to decide the cover: a colour item becomes the cover
     * colour and a pattern item goes through setCoverPattern; other types and empty themes change
     * nothing.
     */
    private void setCoverTheme(Theme theme) {
        if (theme != null) {
            List<BackgroundSpec> items = theme.getItems();
            if (items != null && items.size() > 0) {
                BackgroundSpec bg = items.get(0);
                if (bg.getType() == BackgroundSpec.BackgroundType.COLOR) {
                    setCoverColor(((ColorBackground) bg).getColorInt());
                } else if (bg.getType() == BackgroundSpec.BackgroundType.PATTERN) {
                    setCoverPattern((PatternBackground) bg);
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Caps the title at 24 characters when DeviceUtils judges it an emoji string, otherwise 25;
     * longer names are cut by truncateName, for example a 30-letter plain name becomes 22 letters
     * plus "...".
     */
    public void setName(String name) {
        int maxLen = DeviceUtils.isEmojiString(name) ? 24 : 25;
        if (name.length() > maxLen) {
            this.name = truncateName(name, maxLen);
        } else {
            this.name = name;
        }
        // update cover spine text when book title is updated
        if (!coverSpineSet) {
            coverSpine.setText(this.name);
        }
    }

    public void setManualRenamed(boolean manualRenamed) {
        this.manualRenamed = manualRenamed;
    }

    public boolean isManualRenamed() {
        return manualRenamed;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public boolean isFoilCover() {
        return foilCover;
    }

    public void setFoilCover(boolean foilCover) {
        this.foilCover = foilCover;
    }

    public boolean isFromHolidayGiftingPCU() {
        return fromHolidayGifting;
    }

    public void setFromHolidayGiftingPCU(boolean fromHolidayGifting) {
        this.fromHolidayGifting = fromHolidayGifting;
    }

    @Deprecated
    public boolean isReorder() {
        return reorder;
    }

    public boolean isReorderBook() {
        return reorderBook;
    }

    public void setReorderBook(boolean isReorder) {
        this.reorderBook = isReorder;
    }

    public void setkBookIsSelfService(boolean selfService) {
        this.selfService = selfService;
    }

    public boolean isSelfServiceBook() {
        return selfService;
    }

    public boolean isSocialBook() {
        return socialBook;
    }

    public boolean isPremadeBook() {
        return !TextUtils.isEmpty(premadeBookId);
    }

    public void setSocialMetaLikes(boolean meta) {
        this.socialMetaLikes = meta;
    }

    public boolean isSocialMetaLikes() {
        return socialMetaLikes;
    }

    public void setSocialMetaCaption(boolean meta) {
        this.socialMetaCaption = meta;
    }

    public boolean isSocialMetaCaption() {
        return socialMetaCaption;
    }

    public void setSocialMetaLocation(boolean meta) {
        this.socialMetaLocation = meta;
    }

    public boolean isSocialMetaLocation() {
        return socialMetaLocation;
    }

    public void setSocialMetaDate(boolean meta) {
        this.socialMetaDate = meta;
    }

    public boolean isSocialMetaDate() {
        return socialMetaDate;
    }

    public boolean isTempCoverUploaded() {
        return tempCoverUploaded;
    }

    public void setTempCoverUploaded(boolean upload) {
        tempCoverUploaded = upload;
        save();
    }

    /**
     * Prefers the print type stored on this book's PBCart item, so the local value only matters
     * when the book is not in the cart.
     */
    public PrintType getPrintType() {
        PrintType pt = this.printType;
        if (PBCart.getInstance().hasPhotoBook(getUUID())) {
            PBCart.BookItem bookItem = PBCart.getInstance().getBookItem(getUUID());
            if (bookItem != null) {
                pt = bookItem.getPrintType();
            }
        }
        return pt;
    }

    public int getPrintQuantity() {
        int q = this.printQuantity;
        if (PBCart.getInstance().hasPhotoBook(getUUID())) {
            PBCart.BookItem bookItem = PBCart.getInstance().getBookItem(getUUID());
            if (bookItem != null) {
                q = bookItem.getQuantity();
            }
        }
        return q;
    }

    /**
     * Cart upsellings replace the local list only when the cart item has at least one entry.
     */
    public ArrayList<String> getUpsellings() {
        ArrayList<String> upsell = this.upsellings;
        if (PBCart.getInstance().hasPhotoBook(getUUID())) {
            PBCart.BookItem bookItem = PBCart.getInstance().getBookItem(getUUID());
            if (bookItem != null && bookItem.getUpsellingData().size() > 0) {
                upsell = bookItem.getUpsellingData();
            }
        }
        return upsell;
    }

    /**
     * Position 0 is always read as the front cover; this throws on an empty page list.
     */
    public WDPage getPageCoverFront() {
        return pages.get(0);
    }

    public int getCoverFrontPageIndex() {
        return 0;
    }

    /**
     * Internal page i sits two places after the start, after the front cover and its back.
     */
    private WDPage getInternalPage(int index) {
        return pages.get(index + 2);
    }

    public WDPage getPageCoverRear() {
        return pages.get(pages.size() - 1);
    }

    /**
     * Subtracts the five fixed pages; 25 list entries give 20 internal pages.
     */
    public int getInternalPageCount() {
        return pages.size() - 5;
    }

    /**
     * Used as the export loop bound: with 25 pages it is 21, so indices 0..20 reach list positions
     * 2..22, the last being the AddPage that export skips.
     */
    private int getInternalPageEnd() {
        return pages.size() - 4;
    }

    /**
     * With an even internal count the AddPage is hidden and the UI sees size-1 pages (25 entries,
     * 20 internal, 24 UI pages); with an odd count it stays visible as filler (26 entries, 21
     * internal, 26 UI pages).
     */
    public int getAllUIPageCount() {
        // make sure that book will always be even pages
        return getInternalPageCount() % 2 == 1 ? pages.size() : pages.size() - 1;
    }

    public int getAllUIPageCountWithBlankPage() {
        return pages.size();
    }

    public ArrayList<WDPage> getAllPages() {
        return pages;
    }

    /**
     * Reports blank content only for books of 20 or more internal pages: true when at least four
     * of the first twenty internal pages have no photo, or when a multi-slot cover has an empty
     * slot.
     */
    public boolean isHaveBlankPhotoSlots() {

        if (pages == null) {
            AppLogger.e("WDPhotoBook", "isHaveBlankPhotoSlots: pages == null");
            return false;
        }

        int zeroCount = 0;

        //1、if more than 4 blank page need be filled with photo and text, stop next action, normal process
        //pop up dialog
        if (getInternalPageCount() >= 20) {
            // Positions 21 down to 2 are exactly the first twenty internal pages; text-only
            // layouts are not counted as blank.
            for (int i = 21; i > 1; i--) {
                if (pages.get(i) != null
                        && pages.get(i).getAllPhotos() != null
                        && pages.get(i).getPhotoSlotList() != null
                        && !pages.get(i).isPageInnerTemplateTextOnly()) {
                    int photoCount = pages.get(i).getAllPhotos().size();
                    pages.get(i).getPhotoSlotList().size();

                    if (photoCount <= 0) {
                        zeroCount++;
                    }
                } else {
                    AppLogger.e("WDPhotoBook", "isHaveBlankPhotoSlots--->pages.get(i) != null && pages.get(i).getAllPhotos() != null");
                }
            }

            if (zeroCount >= 4) {
                return true;
            } else {//if not found out, that is, no blank page, normal process
                if (isHaveBlankPhotoSlotsOnFrontBackCover()) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Checks the front and rear covers for multi-slot templates with unfilled slots and records
     * the page index of the last blank cover found under "pageindex_blankslot", or -1 when none.
     */
    public boolean isHaveBlankPhotoSlotsOnFrontBackCover() {
        PreferenceStore.instance().putInt("pageindex_blankslot", -1);

        boolean blankOfFirst = false;
        boolean blankOfLast = false;

        int blankSize = 0;

        //check first
        WDPage firstPage = pages.get(0);
        if (firstPage != null
                && firstPage.getPageType() == WDPage.PageType.CoverFront
                && firstPage.isMultiSlot()) {

            // A cover counts as blank when it holds no photos, or when it holds some but fewer or
            // more than its slot count; null photo or slot lists count as not blank.
            int blankSlotCount = firstPage.getAllPhotos() != null && firstPage.getPhotoSlotList() != null ?
                    (firstPage.getAllPhotos().size() <= 0 ? 1 : firstPage.getAllPhotos().size() > 0 && firstPage.getPhotoSlotList().size() > 0
                            && firstPage.getAllPhotos().size() != firstPage.getPhotoSlotList().size() ? 1 : 0) : 0;

            if (blankSlotCount > 0) {
                blankSize = 1;
                blankOfFirst = true;
            }

            if (blankOfFirst) {
                PreferenceStore.instance().putInt("pageindex_blankslot", 0);
            }
        }

        //check last
        WDPage lastPage = pages.get(pages.size() - 1);
        if (lastPage != null
                && lastPage.getPageType() == WDPage.PageType.CoverRear
                && lastPage.isMultiSlot()) {
            int blankSlotCount = lastPage.getAllPhotos() != null && lastPage.getPhotoSlotList() != null ?
                    (lastPage.getAllPhotos().size() <= 0 ? 1 : lastPage.getAllPhotos().size() > 0 && lastPage.getPhotoSlotList().size() > 0
                            && lastPage.getAllPhotos().size() != lastPage.getPhotoSlotList().size() ? 1 : 0) : 0;

            if (blankSlotCount > 0) {
                blankSize += 1;
                blankOfLast = true;
            }

            if (blankOfLast) {
                // Overwrites the front cover index, so when both covers are blank the stored index
                // points at the rear cover.
                PreferenceStore.instance().putInt("pageindex_blankslot", pages.size() - 1);
            }
        }

        return blankSize > 0;
    }

    /**
     * 找出空白内页数量，判断是否可以购买更多页
     *
     * @return NONE, Paid 1, Paid more 4
     */
    public BlankPageType isHaveAdditionalPaidBlankPage() {

        if (pages == null) {
            AppLogger.e("WDPhotoBook", "isHaveAdditionalPaidBlankPage: pages == null");
            return BlankPageType.TYPE_NONE;
        }

        int zeroCount = 0;

        // Starts at size-4, the last internal page, and walks back to position 2, the first
        // internal page.
        for (int i = pages.size() - 4; i > 1; i--) {
            WDPage page = pages.get(i);
            if (page != null) {
                if (!page.hasPhotoOrCaptionAdded()) {
                    zeroCount++;
                }
            }
        }

        //0 pay 1 page
        if (getInternalPageCount() == 20) {
            if (zeroCount >= 4) {//pay more 4
                return BlankPageType.TYPE_IS20PAGE_4MOREBLANK;
            } else if (zeroCount <= 3 && zeroCount > 0) { //pay only 1
                return BlankPageType.TYPE_IS20PAGE_3LESSBLANK;
            }

        } else if (getInternalPageCount() > 20) { //pay only 1
            if (zeroCount >= 1) {
                return BlankPageType.TYPE_OVER20PAGE_1MOREBLANK;
            }
        }

        return BlankPageType.TYPE_NONE;
    }

    /**
     * Removes empty internal pages, last ones first, but stops once the internal count reaches 20;
     * with 23 pages and 5 empty ones only the three closest to the end are removed.
     */
    public void removeAdditionalPaidBlankPage() {

        if (pages == null) {
            AppLogger.e("WDPhotoBook", "removeAdditionalPaidBlankPage: pages == null");
            return;
        }

        List<WDPage> blankPageList = new ArrayList<>();

        if (getInternalPageCount() >= 20) {
            for (int i = pages.size() - 4; i > 1; i--) {
                WDPage page = pages.get(i);
                if (page != null
                        && page.getPageType() == WDPage.PageType.Page) { //is inside page
                    if (page.getAllPhotos() != null
                            && page.getAllPhotos().size() <= 0
                            && !page.isPageInnerTemplateTextOnly()) { //photo slot size is 0 and not text layout
                        blankPageList.add(page);
                    }
                }
            }
        }

        if (blankPageList.size() > 0) {
            for (int i = 0; i < blankPageList.size() && getInternalPageCount() > 20; i++) {
                removePage(blankPageList.get(i));
            }
        }
    }

    /**
     * Maps a UI position to a page: the last UI position is the rear cover and the one before it
     * the rear cover back, so with an even internal count the AddPage is skipped; other positions
     * map straight to the list; out of range gives null.
     */
    public WDPage getPage(int index) {
        int count = getAllUIPageCount();
        if (index >= count || index < 0) {
            return null;
        }
        if (index == count - 1) {
            return getPageCoverRear();
        } else if (index == count - 2) {
            return pages.get(pages.size() - 2);
        } else {
            return pages.get(index);
        }
    }

    public enum BlankPageType {
        TYPE_NONE, TYPE_IS20PAGE_4MOREBLANK, TYPE_IS20PAGE_3LESSBLANK, TYPE_OVER20PAGE_1MOREBLANK
    }

    /**
     * Inserts just before the AddPage, so new pages end up as the last internal page.
     */
    public WDPage addPage(WDPage p) {
        pages.add(pages.size() - 3, p);
        p.setParent(this);
        save();
        return p;
    }

    public WDPage addPageWithType(int position, WDPage.PageType newType) {

        //can add only in the front of add page
        if (position < 0 || position > pages.size() - 3) {
            AppLogger.e("WDPhotoBook", "addPageWithType--->index is out of bounds! index = " + position);
            return null;
        }

        WDPage newPage = createPage2(newType);
        pages.add(position + 1, newPage);
        newPage.setParent(this);
        save();
        return newPage;
    }

    /**
     * @param page
     * @param index is all UI page count. include 2 cover, AddPage, CoverRearBack
     */
    public boolean replaceWithNewPage(WDPage page, final int index) {
        try {
            if (pages != null) {
                int uiCount = index;
                // With an odd list size the UI count is size-1, so the rear cover's UI position is
                // one less than its list position; for 25 pages, UI position 23 becomes list
                // position 24.
                if (page.getPageType() == WDPage.PageType.CoverRear && pages.size() % 2 == 1) {
                    uiCount += 1;
                }

                if (pages.get(uiCount).getPageType() != page.getPageType()) {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                            "Cover_Page mess",
                            "WDPhotoBook-replaceWithNewPage",
                            "book=" + this.getUUID() + ", " + Preference.getInstallID(),
                            (long) 1);
                    return false;
                }

                //only replace internal template, cover same type is only replaced.
                page.setLastLayoutTemplate(pages.remove(uiCount).getLayoutTemplate());
                pages.add(uiCount, page);
            }
            doSave();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private WDPage createPage2(WDPage.PageType pageType) {
        return WDPage.allocWDPageByPageType(pageType);
    }

    private WDPage allocPageFromJson(JSONObject json, PhotoBook store) {
        return WDPage.allocWDPageByPageType(json, store);
    }


    /**
     * Inserts each new internal page before the AddPage and saves once at the end; zero or
     * negative counts only save.
     */
    public void addPages(int number) {
        for (int i = 0; i < number; i++) {
            WDPage p = createPage2(WDPage.PageType.Page);
            pages.add(pages.size() - 3, p);
            p.setParent(this);
        }
        save();
    }

    public WDPage addPageWithType(WDPage.PageType pageType) {
        return addPage(createPage2(pageType));
    }

    /**
     * Delete page out of parameter passed in.
     *
     * @param p
     */
    public void removePage(WDPage p) {
        // Covers and placeholders are ignored; only internal pages can be removed, after which
        // social layouts and caption colours from that position to the end are rechecked.
        if (p.getPageType() == WDPage.PageType.Page) { //must inside page
            int index = getPageIndex(p);
            pages.remove(p);
            refreshPagesToRelatedSocialLayout(index, pages.size() - 1);
            refreshCaptionColors(index, pages.size() - 1);
            save();
        }
    }

    /**
     * Only used for internally creating front page and rear page.
     * Use addPageWithType for other cases.
     *
     * @param pageType
     * @return
     */
    private WDPage addPageOfType(WDPage.PageType pageType) {
        // Appends to the end without saving, so the caller decides the order of the fixed pages.
        WDPage p = createPage2(pageType);
        pages.add(p);
        p.setParent(this);
        return p;
    }

    public WDPage getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(WDPage currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Falls back to the page this one was copied from when the page itself is not in the list;
     * cover types always map to fixed UI positions instead of list positions.
     */
    public int getPageIndex(WDPage page) {
        int index = pages.indexOf(page);
        if (index == -1 && page.getOriginalPage() != null) {
            index = pages.indexOf(page.getOriginalPage());
        }
        int totalCount = getAllUIPageCount();
        if (page.getPageType() == WDPage.PageType.CoverRearBack) {
            index = totalCount - 2;
        } else if (page.getPageType() == WDPage.PageType.CoverRear) {
            index = totalCount - 1;
        } else if (page.getPageType() == WDPage.PageType.CoverFrontBack) {
            index = 1;
        } else if (page.getPageType() == WDPage.PageType.CoverFront) {
            index = 0;
        }
        return index;
    }

    /**
     * Theme positions put the front cover at 0, internal pages and the AddPage one below their UI
     * position, and the rear cover at UI count minus 2; other types give -1.
     */
    public int getPageThemeIndex(WDPage page) {
        if (page == null) {
            return -1;
        }

        int result = -1;
        int totalCount = this.getAllUIPageCount();

        switch (page.getPageType()) {
            case CoverFront:
                result = 0;
                break;
            case CoverRear:
                result = totalCount - 2;
                break;
            case AddPage:
            case Page:
                result = this.getPageIndex(page) - 1;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * If any of the pages are out of bounds, the return value will be false.
     *
     * @param fromIndex
     * @param toIndex
     */
    public boolean movePage(int fromIndex, int toIndex) {
        boolean result = false;
        WDPage page = getPage(fromIndex);
        try {
            WDPage pageAtTheInitialIndex = pages.get(toIndex);
            // Both ends must be ordinary internal pages, otherwise the move is tracked and
            // refused.
            if (pageAtTheInitialIndex.getPageType() != page.getPageType()
                    || page.getPageType() != WDPage.PageType.Page
                    || pageAtTheInitialIndex.getPageType() != WDPage.PageType.Page) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                        "Cover_Page mess",
                        "WDPhotoBook-movePage",
                        "book=" + this.getUUID() + ", " + Preference.getInstallID(),
                        (long) 1);
                return false;
            } else {
                if (fromIndex < toIndex) {
                    for (int i = fromIndex; i < toIndex; i++) {
                        Collections.swap(pages, i, i + 1);
                    }
                } else if (fromIndex > toIndex) {
                    for (int i = fromIndex; i > toIndex; i--) {
                        Collections.swap(pages, i, i - 1);
                    }
                }
                pages.set(toIndex, page);
                refreshPagesToRelatedSocialLayout(fromIndex, toIndex);
                refreshCaptionColors(fromIndex, toIndex);
                save();
                result = true;
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return result;
    }


    //============================================================
    // Serialization
    //============================================================

    private void loadFromJson(JSONObject jo, boolean fromCache) {
        // Fills this book from its own saved JSON shape; fromCache chooses whether photo items
        // come from .psl files in the cache folder or from the database.
        this.uuid = jo.optString("photobookID");

        if (!jo.isNull("bookClientVersion")) {
            this.version = jo.optString("bookClientVersion", "1.6");
        } else if (!jo.isNull("bookVersion")) {
            this.version = jo.optString("bookVersion");
        } else {
            this.version = "1.6";
        }
        // If the last session saved an edit snapshot and asked for a revert, the snapshot is
        // loaded instead; that snapshot was written with the flag false, so the nested load does
        // not revert again.
        needRevertEdit = jo.optBoolean("is_need_revert_edit");
        if (needRevertEdit && hasEditBackup()) {
            loadEditBackup();
            return;
        }
        if (!jo.isNull("dimensionVersion")) {
            this.dimensionVersion = jo.optString("dimensionVersion");
        } else {
            // Without a stored dimension version, books at "1.1" or later use "1.1" and older ones
            // "1.0"; a "1.6" book gets "1.1".
            this.dimensionVersion = WrendaCommonUtils.compareBookVersion(this.version, "1.1") >= 0 ? "1.1" : "1.0";
        }
        this.revision = jo.optInt("revision", 0);
        this.createdTime = jo.optLong("book_created_time", 0l);
        if (createdTime == 0) {
            resetCreatedTime();
        }
        this.locale = jo.optString("locale");

        this.name = jo.optString("book_name");
        manualRenamed = WrendaCommonUtils.optBoolean(jo, "isManualRenamed", false);
        this.paid = jo.optBoolean("PAID");
        this.foilCover = jo.optBoolean("is_foilcover");
        this.reorder = jo.optBoolean("is_reorder");
        this.reorderBook = jo.optBoolean("is_reorder_book");
        this.socialBook = jo.optBoolean("is_social_book");
        this.copyOrder = jo.optBoolean("is_copyorder");
        this.selfService = jo.optBoolean("is_selfservice");
        this.photoBookIdOld = jo.optString("photobookIDOld");
        this.premadeBookId = jo.optString("premade_book_id");
        this.reorderBookId = jo.optString("reorder_book_id");
        this.sortPhotoBy = jo.optInt("kBookSortPhotoByWhat");

        this.previewUrl = jo.optString("book_preview_url");
        this.tempCoverUploaded = jo.optBoolean("is_temp_cover_uploaded");

        JSONObject metaOptions = jo.optJSONObject("social_book_detail_options");
        if (metaOptions != null) {
            this.socialMetaLikes = metaOptions.optBoolean("like");
            this.socialMetaCaption = metaOptions.optBoolean("comments");
            this.socialMetaLocation = metaOptions.optBoolean("location");
            this.socialMetaDate = metaOptions.optBoolean("date");
        }

        // The background string is read by prefix: "#" is a colour, "theme_" a theme name and
        // anything else a pattern name; an unknown name or empty string leaves a white colour.
        String bgStr = jo.optString("bkgnd_color");
        if (bgStr != null && !bgStr.isEmpty()) {
            if (bgStr.startsWith("#")) {
                bookBg = new ColorBackground(bgStr);
            } else if (bgStr.startsWith("theme_")) {
                bookBg = DeveloperPreferences.getThemeByName(bgStr);
            } else {
                bookBg = DeveloperPreferences.getPatternByName(bgStr);
            }
            if (bookBg == null) {
                bookBg = new ColorBackground(DeviceUtils.hexStringForColor(Color.WHITE));
            }
        } else {
            bookBg = new ColorBackground(DeviceUtils.hexStringForColor(Color.WHITE));
        }

        String pngBgStr = jo.optString("png_color");
        if (!TextUtils.isEmpty(pngBgStr)) {
            pngColor = BackgroundSpec.parseString(pngBgStr);
        } else {
            pngColor = new ColorBackground("#ffffffff");
        }

        coverBgSet = jo.optBoolean("png_color_set");

        coverBgManuallySet = jo.optBoolean("cover_color_manually_set", false);

        JSONArray ja = jo.optJSONArray("PAGES");

        pages.clear();
        // Each page is built by WDPage from its own JSON; the front cover's template then decides
        // the foil flag, overriding is_foilcover read above.
        for (int i = 0; ja != null && i < ja.length(); i++) {
            WDPage page = allocPageFromJson(ja.optJSONObject(i), this);
            page.setParent(this);
            pages.add(page);
            //update cover foil flag from the front cover template
            if (page.getPageType() == WDPage.PageType.CoverFront) {
                LayoutTemplate templateReal = LayoutTemplateManager.getInstance().getLayoutTemplate(page.getTemplateId());
                boolean isFoil = templateReal != null && templateReal.isFoil();
                setFoilCover(isFoil);
            }
        }

        coverSpineSet = jo.optBoolean("is_coverspine_set");

        JSONObject joCoverSpine = jo.optJSONObject("coverSpine");
        if (joCoverSpine != null) {
            // Restores the spine font, text and colour; the text may differ from the book name
            // when coverSpineSet is true.
            CaptionFont font = FontManager.getInstance().getFont(joCoverSpine.optString("face"));
            coverSpine.setFont(font);
            coverSpine.setText(joCoverSpine.optString("str"));
            coverSpine.setColor(joCoverSpine.optString("color"));
        }

        // Reads print choices only when the key is present, so older files keep printType null.
        if (jo.has("print")) {
            printType = PrintType.fromString(jo.optString("print"));
            printQuantity = jo.optInt("printQuantity");

        }

        if (fromCache) {
            loadPhotoItemsFromDisk();
        } else {
            loadPhotoItemsFromDb();
        }

        upsellings.clear();
        JSONArray upsellings_array = jo.optJSONArray("upsellings");
        if (upsellings_array != null) {
            for (int i = 0; i < upsellings_array.length(); i++) {
                String jString = null;
                try {
                    jString = upsellings_array.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(jString)) {
                    upsellings.add(jString);
                }
            }
        }

        socialBookSource = jo.optJSONObject("social_book_source");

        if (jo.has("index")) {
            index = jo.optInt("index", -1);
        }

        if (jo.has("is_post_upsell")) {
            postUpsell = WrendaCommonUtils.optBoolean(jo, "is_post_upsell", false);
        }

        if (jo.has("is_post_upsell_upgrade")) {
            postUpsellUpgrade = WrendaCommonUtils.optBoolean(jo, "is_post_upsell_upgrade", false);
        }

        if (jo.has("upgrade")) {
            upgradeData = jo.optJSONObject("upgrade");
        }

        // Drops remembered caption font, colour, alignment and size so the loaded book does not
        // inherit another book's last caption settings.
        PreferenceStore.instance().remove("last_font");
        PreferenceStore.instance().remove("last_color");
        PreferenceStore.instance().remove("last_align");
        PreferenceStore.instance().remove("last_size");
    }

    /**
     * Rebuilds a book from the server shape: pages are an object keyed COVER, BACK and pN instead
     * of an array, and the local fixed pages are recreated around them.
     */
    private void loadOnlineJson(JSONObject jo, boolean isPremadeBook, boolean isSelfService) {

        try {
            // A premade source keeps the server id as premadeBookId; any other source is treated
            // as a reorder and keeps it as reorderBookId.
            if (isPremadeBook) {
                premadeBookId = jo.optString("photobookID");
                reorderBookId = "";
            } else {
                premadeBookId = "";
                reorderBookId = jo.optString("photobookID");
            }
            // Self-service books keep the server id as their uuid; all others get a new random
            // uuid so they never overwrite the source book locally.
            if (isSelfService) {
                this.uuid = jo.getString("photobookID");
            } else {
                this.uuid = UUID.randomUUID().toString();
            }

            setkBookIsSelfService(isSelfService);

            if (!jo.isNull("bookClientVersion")) {
                this.version = jo.optString("bookClientVersion", "1.6");
            } else if (!jo.isNull("bookVersion")) {
                this.version = jo.optString("bookVersion");
            } else {
                this.version = "1.6";
            }
            if (!jo.isNull("dimensionVersion")) {
                this.dimensionVersion = jo.optString("dimensionVersion");
            } else {
                this.dimensionVersion = WrendaCommonUtils.compareBookVersion(this.version, "1.1") >= 0 ? "1.1" : "1.0";
            }
            this.revision = jo.optInt("revision", 0);
            resetCreatedTime();
            this.name = jo.optString("book_name");
            this.locale = jo.optString("locale");
            this.foilCover = jo.optBoolean("is_foilcover");
            manualRenamed = WrendaCommonUtils.optBoolean(jo, "isManualRenamed", false);
            this.reorder = false;
            this.socialBook = jo.optBoolean("is_social_book");
            needRevertEdit = false;
            String bgStr = jo.optString("bkgnd_color");
            if (bgStr != null && !bgStr.isEmpty()) {
                if (bgStr.startsWith("#")) {
                    bookBg = new ColorBackground(bgStr);
                } else if (bgStr.startsWith("theme_")) {
                    bookBg = DeveloperPreferences.getThemeByName(bgStr);
                } else {
                    bookBg = DeveloperPreferences.getPatternByName(bgStr);
                }
                if (bookBg == null) {
                    bookBg = new ColorBackground(DeviceUtils.hexStringForColor(Color.WHITE));
                }
            } else {
                bookBg = new ColorBackground(DeviceUtils.hexStringForColor(Color.WHITE));
            }

            JSONObject jo_page = null;
            try {
                jo_page = jo.getJSONObject("PAGES");
                Iterator<String> iterator = jo_page.keys();

                pages.clear();
                try {
                    JSONObject jo_cover_p = jo_page.getJSONObject("COVER");
                    WDPage page = allocPageFromJson(jo_cover_p, this);

                    LayoutTemplate templateReal = LayoutTemplateManager.getInstance().getLayoutTemplate(page.getTemplateId());
                    boolean isFoil = templateReal != null && templateReal.isFoil();
                    setFoilCover(isFoil);

                    //Custom cover
                    String pngBgStr = jo_cover_p.optString("png_color");
                    if (pngBgStr != null && !pngBgStr.isEmpty()) {
                        if (pngBgStr.startsWith("#")) {
                            pngColor = new ColorBackground(pngBgStr);
                        } else {
                            pngColor = DeveloperPreferences.getPatternByName(pngBgStr);
                        }
                        if (pngColor == null) {
                            pngColor = new ColorBackground(DeviceUtils.hexStringForColor(Color.WHITE));
                        }
                        if (bookBg.getType() == BackgroundSpec.BackgroundType.THEME) {
                            coverBgSet = !pngColor.equals(((Theme) bookBg).getCoverBg());
                        } else {
                            coverBgSet = !pngColor.equals(bookBg);
                        }
                    } else {
                        pngColor = bookBg;
                        coverBgSet = false;
                    }

                    coverBgManuallySet = coverBgSet;

                    page.setParent(this);
                    pages.add(page);
                } catch (Exception e) {
                    e.printStackTrace();
                    PhotobookLogger.sendExceptionToGA(e);
                }
                // create front cover back
                addPageOfType(WDPage.PageType.CoverFrontBack);

                List<String> list = new ArrayList<>();
                while (iterator.hasNext()) {
                    list.add(iterator.next());
                }
                // Orders page keys by length first, then by the number after "p" for keys of equal
                // length, so "p2" comes before "p10"; COVER and BACK are skipped when the sorted
                // list is walked.
                Collections.sort(list, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        if (lhs.length() < rhs.length()) {
                            return -1;
                        } else if (lhs.length() == rhs.length()) {
                            if (lhs.contains("p") && rhs.contains("p")) {
                                int l = Integer.valueOf(lhs.replace("p", ""));
                                int r = Integer.valueOf(rhs.replace("p", ""));
                                return l > r ? 1 : -1;
                            } else {
                                return -1;
                            }
                        } else {
                            return 1;
                        }
                    }
                });
                for (int i = 0; i < list.size(); i++) {
                    String key = list.get(i);
                    if (key.compareToIgnoreCase("COVER") == 0
                            || key.compareToIgnoreCase("BACK") == 0) {
                        ; //skip
                    } else {
                        try {
                            JSONObject jo_p = jo_page.getJSONObject(key);
                            WDPage page = allocPageFromJson(jo_p, this);
                            page.setParent(this);
                            pages.add(page);
                        } catch (Exception e) {
                            PhotobookLogger.sendExceptionToGA(e);
                        }
                    }
                }
                // After the server pages the local placeholder, rear cover back and rear cover are
                // appended; the rear cover is then loaded from the BACK object.
                addPageOfType(WDPage.PageType.AddPage);
                // create rear cover back
                addPageOfType(WDPage.PageType.CoverRearBack);
                try {
                    // create rear cover
                    addPageOfType(WDPage.PageType.CoverRear);
                    WDPage lastPage = getPageCoverRear();
                    if (lastPage != null) {
                        lastPage.load(jo_page.getJSONObject("BACK"));
                    }
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                }
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
                e.printStackTrace();
            }

            coverSpineSet = jo.optBoolean("is_coverspine_set");

            JSONObject joCoverSpine = jo.optJSONObject("coverSpine");
            if (joCoverSpine != null) {
                CaptionFont font = FontManager.getInstance().getFont(joCoverSpine.optString("face"));
                coverSpine.setFont(font);
                coverSpine.setText(joCoverSpine.optString("str"));
                coverSpine.setColor(joCoverSpine.optString("color"));
            }

            JSONArray ja = jo.optJSONArray("items");
            loadPhotoItems(ja, isPremadeBook);

            upsellings.clear();
            JSONArray upsellings_array = jo.optJSONArray("upsellings");
            if (upsellings_array != null) {
                for (int i = 0; i < upsellings_array.length(); i++) {
                    String jString = upsellings_array.getString(i);
                    if (!TextUtils.isEmpty(jString)) {
                        upsellings.add(jString);
                    }
                }
            }

            // The print object maps a code to a quantity; when it has several keys the last one
            // iterated wins, and an unknown code becomes SmallSoft with its quantity read under
            // SmallSoft's code.
            if (jo.optJSONObject("print") != null) {
                JSONObject print = jo.optJSONObject("print");
                Iterator<String> keys = print.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    printType = PrintType.fromString(key);
                    printQuantity = print.optInt(printType.getValue());
                }
            }

            JSONObject metaOptions = jo.optJSONObject("social_book_detail_options");
            if (metaOptions != null) {
                this.socialMetaLikes = metaOptions.optBoolean("like");
                this.socialMetaCaption = metaOptions.optBoolean("comments");
                this.socialMetaLocation = metaOptions.optBoolean("location");
                this.socialMetaDate = metaOptions.optBoolean("date");
            }

            socialBookSource = jo.optJSONObject("social_book_source");

            if (jo.has("index")) {
                index = jo.optInt("index", -1);
            }

            if (jo.has("is_post_upsell")) {
                postUpsell = WrendaCommonUtils.optBoolean(jo, "is_post_upsell", false);
            }

            if (jo.has("is_post_upsell_upgrade")) {
                postUpsellUpgrade = WrendaCommonUtils.optBoolean(jo, "is_post_upsell_upgrade", false);
            }

            if (jo.has("upgrade")) {
                upgradeData = jo.optJSONObject("upgrade");
            }

        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
            e.printStackTrace();
        } finally {
            try {
                // A developer preference dumps the received JSON to external storage as
                // "<uuid>_<name>.json"; this runs even when parsing threw.
                if (PreferenceStore.instance().getBoolean("saveOnlineBookToSDcard", false)) {
                    String fileDir = Environment.getExternalStorageDirectory() + "/.dev/.online_books";
                    String filePath = fileDir + "/" + uuid + "_" + name + ".json";
                    JsonFileHelper.saveJSONToFile(filePath, jo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs after everything is parsed, because it inspects each loaded page's template id and
        // template.
        fetchMissingTemplates();
    }

    /**
     * Turns each server item into a Photo and registers it with isUploadCompleted true, so
     * photo_id becomes the item id and the item is marked uploaded; premade books report missing
     * urls or items to tracking.
     */
    private void loadPhotoItems(JSONArray ja, boolean isPremadeBook) {
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.optJSONObject(i);
                if (jo != null) {
                    Photo p = new Photo();
                    p.id = jo.optString("photo_id");

                    String itemSource = jo.optString("itemSource");
                    if ("facebook".equalsIgnoreCase(itemSource)) {
                        p.from = Source.Facebook;
                    } else if ("instagram".equalsIgnoreCase(itemSource)) {
                        p.from = Source.Instagram;
                    } else {
                        p.from = Source.FreePrints;
                    }

                    // Non-numeric or missing w and h leave the Photo's default width and height.
                    try {
                        p.width = Integer.valueOf(jo.optString("w"));
                        p.height = Integer.valueOf(jo.optString("h"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }


                    JSONObject urls = jo.optJSONObject("urls");
                    if (urls != null) {
                        // The "ms" url serves both as the upload uri and the preview; "s" is the
                        // thumbnail.
                        p.path = urls.optString("ms");
                        p.lowResPath = urls.optString("ms");
                        p.thumbPath = urls.optString("s");
                        if (isPremadeBook) {
                            if (TextUtils.isEmpty(p.path)) {
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "downloadBook-error", "ms urls == null!", (long) 1);
                            } else if (TextUtils.isEmpty(p.thumbPath)) {
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "downloadBook-error", "s urls == null!", (long) 1);
                            }
                        }
                    } else {
                        if (isPremadeBook) {
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "downloadBook-error", "urls == null!", (long) 1);
                        }
                    }

                    // Tries kPhotoCreateDate first, then photoCreateTime; with neither the current
                    // time is used, and a parse failure leaves the Photo's default timestamp.
                    String strTime = jo.optString("kPhotoCreateDate");
                    if (TextUtils.isEmpty(strTime)) {
                        strTime = jo.optString("photoCreateTime");
                    }

                    if (TextUtils.isEmpty(strTime)) {
                        p.timestamp = System.currentTimeMillis();
                    } else {
                        try {
                            p.timestamp = WrendaCommonUtils.getFormatDateTimeStamp(strTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    p.likesCount = jo.optInt("kFBYPhotolikeCount");
                    p.comment = jo.optString("kFBYPhotoCaption");
                    String location = jo.optString("kFBYPhotolocation");
                    p.location = location == null ? null : location.trim();

                    p.latestmodifieditemstamp = System.currentTimeMillis(); // defaulting to currentime on every load

                    String slot = jo.optString("slot");
                    if (slot != null) {
                        addPhoto(true, null, p, jo);
                    } else {
                        if (isPremadeBook) {
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "downloadBook-error", "slot == null!", (long) 1);
                        }
                    }
                } else {
                    if (isPremadeBook) {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "downloadBook-error", "item == null!", (long) 1);
                    }
                }
            }

        } else {
            if (isPremadeBook) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "downloadBook-error", "items == null!", (long) 1);
            }
        }
    }

    public void doSave() {
        save();
    }

    public void save() {
        writeJson(false, false);
    }

    /**
     * Builds the local JSON shape and writes it to one of three places: a numbered revision
     * backup, the edit snapshot, or the main book file, chosen in that priority order by the two
     * flags.
     */
    private void writeJson(boolean saveBakcup, boolean saveEditBackup) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("photobookID", uuid);
            jo.put("bookClientVersion", version);
            jo.put("dimensionVersion", dimensionVersion);
            jo.put("revision", revision);
            jo.put("book_created_time", createdTime);
            jo.put("locale", locale);

            jo.put("book_name", name);
            jo.put("isManualRenamed", manualRenamed);
            jo.put("photobookID", uuid);
            if (bookBg != null) {
                switch (bookBg.getType()) {
                    case COLOR:
                        jo.put("bkgnd_color", ((ColorBackground) bookBg).getColorHex());
                        break;
                    case PATTERN:
                        jo.put("bkgnd_color", ((PatternBackground) bookBg).getName());
                        break;
                    case THEME:
                        jo.put("bkgnd_color", ((Theme) bookBg).getName());
                        break;
                    default:
                        break;
                }
            }
            if (pngColor != null) {
                switch (pngColor.getType()) {
                    case COLOR:
                        jo.put("png_color", ((ColorBackground) pngColor).getColorHex());
                        break;
                    case PATTERN:
                        jo.put("png_color", ((PatternBackground) pngColor).getName());
                        break;
                    case THEME:
                        jo.put("png_color", ((Theme) pngColor).getName());
                        break;
                    default:
                        break;
                }
            }
            jo.put("png_color_set", coverBgSet);
            jo.put("cover_color_manually_set", coverBgManuallySet);

            jo.put("PAID", paid);
            jo.put("is_foilcover", foilCover);
            jo.put("is_reorder", reorder);
            jo.put("is_reorder_book", reorderBook);
            jo.put("is_social_book", socialBook);
            jo.put("is_temp_cover_uploaded", tempCoverUploaded);
            jo.put("book_preview_url", this.previewUrl);
            jo.put("is_copyorder", copyOrder);
            jo.put("is_selfservice", selfService);
            jo.put("is_need_revert_edit", needRevertEdit);

            if (socialBookSource != null && socialBookSource.length() > 0) {
                jo.put("social_book_source", socialBookSource);
            }

            jo.put("kBookSortPhotoByWhat", this.sortPhotoBy);

            if (socialBook) {
                JSONObject metaOptions = new JSONObject();
                metaOptions.put("like", socialMetaLikes);
                metaOptions.put("comments", socialMetaCaption);
                metaOptions.put("location", socialMetaLocation);
                metaOptions.put("date", socialMetaDate);
                jo.put("social_book_detail_options", metaOptions);
            }

            if (!TextUtils.isEmpty(photoBookIdOld)) {
                jo.put("photobookIDOld", photoBookIdOld);
            }
            if (!TextUtils.isEmpty(premadeBookId)) {
                jo.put("premade_book_id", premadeBookId);
            }
            if (!TextUtils.isEmpty(reorderBookId)) {
                jo.put("reorder_book_id", reorderBookId);
            }

            // Pages are saved as an array in list order, including the fixed cover backs and
            // AddPage, unlike the keyed export.
            JSONArray pagesArray = new JSONArray();
            for (WDPage p : pages) {
                JSONObject pJson = p.exportJSONObject();
                pagesArray.put(pJson);
            }
            jo.put("PAGES", pagesArray);

            if (printType != null) {
                jo.put("print", printType.getValue());
                jo.put("printQuantity", printQuantity);
            }

            if (upsellings != null && upsellings.size() > 0) {
                JSONArray upsellings_array = new JSONArray();
                for (String postfix : upsellings) {
                    upsellings_array.put(postfix);
                }
                jo.put("upsellings", upsellings_array);
            }

            if (index != -1)
                jo.put("index", index);

            if (postUpsell) {
                jo.put("is_post_upsell", postUpsell);
            }

            if (postUpsellUpgrade) {
                jo.put("is_post_upsell_upgrade", postUpsellUpgrade);
            }

            if (upgradeData != null) {
                jo.put("upgrade", upgradeData);
            }

            if (saveBakcup) {
                if (!JsonFileHelper.saveBackupJSONToInternalStorage(getBackupBookDir(uuid),
                        getBackupRevisionFileName(uuid, revision), jo)) {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Exception", "PhotoBook", "Save backup failed uuid = " + uuid + "  revision = " + revision, (long) 1);
                }
            } else if (saveEditBackup) {
                // The snapshot is stored with the revert flag off, so restoring it does not
                // trigger another restore.
                jo.put("is_need_revert_edit", false);
                if (!JsonFileHelper.saveBackupJSONToInternalStorage(getEditBackupDir(uuid), getEditBackupFileName(),
                        jo)) {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Exception", "PhotoBook", "Save edit backup failed uuid = " + uuid, (long) 1);
                }
            } else {
                // Failures in any branch are only tracked; the in-memory book is unchanged.
                if (!JsonFileHelper.saveJSONToInternalStorage(PurpleRainApp.getLastInstance(), getMyStorePath(), jo)) {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Exception", "PhotoBook", "Save failed", (long) 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Book Save Error", "save",
                    "book = " + this.uuid + ", account = " + Preference.getInstallID() + ", " + WrendaCommonUtils.getExceptionLocationInfo(e), (long) 1);
        }
    }

    public void saveCurrentRevision() {
        writeJson(true, false);
    }

    /**
     * Bumps the revision, writes the main file and then the new revision backup, so after the call
     * "<revision>.json" matches the main file.
     */
    public void plusRevisionAndSave() {
        revision++;
        save();
        saveCurrentRevision();
    }

    /**
     * Deletes only the backup for the current revision number, not older revision files.
     */
    public void removeAllMergePageBackups() {
        JsonFileHelper.removeBackupJSONFromInternalStorage(getBackupBookDir(uuid), getBackupRevisionFileName(uuid, revision));
    }

    /**
     * Looks for the file of revision minus one; revision 0 has no previous revision.
     */
    public boolean hasPreviousRevision() {
        int reversionNum = revision;
        if (reversionNum - 1 >= 0) {
            return hasRevisionBackup(reversionNum - 1);
        } else {
            return false;
        }
    }

    /**
     * Matches files by exact absolute path of "<revisionNumber>.json" in the backup folder; any
     * error counts as not found.
     */
    private boolean hasRevisionBackup(int revisionNumber) {
        File dir = null;
        try {
            dir = new File(getBackupBookDir(uuid));
            if (dir != null && dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if (pathname != null && pathname.getAbsolutePath() != null
                                && pathname.getAbsolutePath().equals(getBackupRevisionPath(uuid, revisionNumber))) {
                            return true;
                        }
                        return false;
                    }
                });
                if (files != null && files.length > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public PhotoBook loadPreviousRevision() {
        if (hasPreviousRevision()) {
            return loadWithRevision(revision - 1);
        }
        return null;
    }

    /**
     * Returns a new PhotoBook read from that revision file, loading its photo items from the
     * database; this book is left as is, and null comes back when the file is absent.
     */
    public PhotoBook loadWithRevision(final int revisionNumber) {
        File dir = null;
        try {
            dir = new File(getBackupBookDir(uuid));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname != null && pathname.getAbsolutePath() != null
                            && pathname.getAbsolutePath().equals(getBackupRevisionPath(uuid, revisionNumber))) {
                        return true;
                    }
                    return false;
                }
            });

            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    File curFile = files[i];
                    if (curFile != null && curFile.exists() && curFile.isFile()) {
                        JSONObject backup = JsonFileHelper.getBackupJSONFromInternalStorage(curFile.getAbsolutePath());
                        PhotoBook book = new PhotoBook();
                        book.loadFromJson(backup, false);
                        return book;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Saves the main file with the revert flag on first, then writes the snapshot with it off; if
     * the app stops before removeAllEditBackups, the next load falls back to the snapshot.
     */
    public void saveEditBackup() {
        needRevertEdit = true;
        save();
        writeJson(false, true);
    }

    public boolean hasEditBackup() {
        File dir = null;
        try {
            dir = new File(getEditBackupDir(uuid));
            if (dir != null && dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if (pathname != null && pathname.getAbsolutePath() != null
                                && pathname.getAbsolutePath().equals(getEditBackupFilePath(uuid))) {
                            return true;
                        }
                        return false;
                    }
                });
                if (files != null && files.length > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reloads this book in place from the snapshot file; nothing changes when the file is absent.
     */
    public void loadEditBackup() {
        File dir = null;
        try {
            dir = new File(getEditBackupDir(uuid));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname != null && pathname.getAbsolutePath() != null
                            && pathname.getAbsolutePath().equals(getEditBackupFilePath(uuid))) {
                        return true;
                    }
                    return false;
                }
            });

            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    File curFile = files[i];
                    if (curFile != null && curFile.exists() && curFile.isFile()) {
                        JSONObject backup = JsonFileHelper.getBackupJSONFromInternalStorage(curFile.getAbsolutePath());
                        loadFromJson(backup, false);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Ends an edit session: the flag is cleared and saved before the snapshot file is deleted.
     */
    public void removeAllEditBackups() {
        needRevertEdit = false;
        save();
        JsonFileHelper.removeBackupJSONFromInternalStorage(getEditBackupDir(uuid),
                getEditBackupFileName());
    }


    //===================================================================
    //  Export for network transportation
    //===================================================================
    public JSONObject exportJSONObject() throws JSONException {
        return exportJSONObject(false);
    }

    /**
     * Builds the server shape; with isPrint true the caption line layouts are computed first so
     * the export carries them. bookBg must be non-null.
     */
    public JSONObject exportJSONObject(boolean isPrint) throws JSONException {
        if (isPrint) {
            applyCaptionLayoutsForPrint();
        }
        JSONObject jo = new JSONObject();
        jo.put("photobookID", uuid);
        switch (bookBg.getType()) {
            case COLOR:
                jo.put("bkgnd_color", ((ColorBackground) bookBg).getColorHex());
                break;
            case PATTERN:
                jo.put("bkgnd_color", ((PatternBackground) bookBg).getName());
                break;
            case THEME:
                jo.put("bkgnd_color", ((Theme) bookBg).getName());
                break;
            default:
                break;
        }
        if (pngColor != null) {
            switch (pngColor.getType()) {
                case COLOR:
                    jo.put("png_color", ((ColorBackground) pngColor).getColorHex());
                    break;
                case PATTERN:
                    jo.put("png_color", ((PatternBackground) pngColor).getName());
                    break;
                case THEME:
                    jo.put("png_color", ((Theme) pngColor).getName());
                    break;
                default:
                    break;
            }
        }
        jo.put("book_name", name);
        jo.put("isManualRenamed", manualRenamed);
        jo.put("bookClientVersion", version);
        jo.put("dimensionVersion", dimensionVersion);
        jo.put("revision", revision);
        jo.put("book_created_time", createdTime);
        jo.put("locale", locale);
        if (reorder) {
            jo.put("is_reorder", reorder);
        }
        jo.put("is_foilcover", foilCover);
        jo.put("is_copyorder", copyOrder);
        if (copyOrder && !TextUtils.isEmpty(photoBookIdOld)) {
            jo.put("photobookIDOld", photoBookIdOld);
        }
        jo.put("is_selfservice", selfService);
        jo.put("is_need_revert_edit", needRevertEdit);
        jo.put("is_social_book", socialBook);
        if (socialBook) {
            JSONObject metaOptions = new JSONObject();
            metaOptions.put("like", socialMetaLikes);
            metaOptions.put("comments", socialMetaCaption);
            metaOptions.put("location", socialMetaLocation);
            metaOptions.put("date", socialMetaDate);
            jo.put("social_book_detail_options", metaOptions);
        }

        if (socialBookSource != null && socialBookSource.length() > 0) {
            jo.put("social_book_source", socialBookSource);
        }

        if (!TextUtils.isEmpty(premadeBookId)) {
            jo.put("premade_book_id", premadeBookId);
        }
        if (!TextUtils.isEmpty(reorderBookId)) {
            jo.put("reorder_book_id", reorderBookId);
        }

        jo.put("is_temp_cover_uploaded", tempCoverUploaded);
        jo.put("kBookSortPhotoByWhat", sortPhotoBy);
        JSONObject jo_p = new JSONObject();

        // Only the front cover, internal pages and rear cover are exported; the cover backs are
        // outside the loop and the AddPage is skipped, and internal page i is keyed "p" + (i + 1).
        jo_p.put("COVER", getPageCoverFront().exportJSONObject());
        for (int i = 0; i < getInternalPageEnd(); i++) {
            if (getInternalPage(i).getPageType() != WDPage.PageType.AddPage) {
                jo_p.put(String.format(Locale.US, "p%d", i + 1), getInternalPage(i).exportJSONObject());
            }
        }
        jo_p.put("BACK", getPageCoverRear().exportJSONObject());

        jo.put("PAGES", jo_p);
        if (fromHolidayGifting) {
            jo.put("is_from_holiday_gifting_pcu", fromHolidayGifting);
        }

        return jo;
    }

    /**
     * Writes a gzipped UTF-8 file holding {"photobooks": {uuid: book}, "items": [...]} into the
     * item cache folder, or the system temp folder when that path is null, and returns its path;
     * JSON or IO failures return null.
     */
    public String toJSONFilePath() {
        JSONObject fileJo = new JSONObject();
        JSONObject photobooks = new JSONObject();
        JSONObject bookInfo = null;

        try {
            bookInfo = exportJSONObject(true);
            // The print object is always present, empty when no print type is set, otherwise
            // {code: quantity}.
            JSONObject print_json = new JSONObject();
            if (printType != null) {
                print_json.put(printType.getValue(), printQuantity);
            }
            bookInfo.put("print", print_json);

            if (upsellings != null && upsellings.size() > 0) {
                JSONArray upsellings_array = new JSONArray();
                for (int i = 0; i < upsellings.size(); i++) {
                    upsellings_array.put(upsellings.get(i));
                }
                bookInfo.put("upsellings", upsellings_array);
            }

            if (index != -1) {
                bookInfo.put("index", index);
            }

            // Upsell flags are sent as the strings "1" or "0" here, while the local file stores
            // booleans; they are only added when true.
            if (postUpsell) {
                bookInfo.put("is_post_upsell", postUpsell ? "1" : "0");
            }

            if (postUpsellUpgrade) {
                bookInfo.put("is_post_upsell_upgrade", postUpsellUpgrade ? "1" : "0");
            }

            if (upgradeData != null) {
                bookInfo.put("upgrade", upgradeData);
            }

            photobooks.put(uuid, bookInfo);

            fileJo.put("photobooks", photobooks);

            if (photoItems != null && !photoItems.isEmpty()) {
                JSONArray arrayPhotoItems = new JSONArray();
                for (CartItem item : photoItems) {
                    arrayPhotoItems.put(item.toJSONObjectForSelfService());
                }
                fileJo.put("items", arrayPhotoItems);
            }

            File file;
            String pathDir = PurpleRainApp.getLastInstance().getItemCachePath();
            if (pathDir != null) {
                file = File.createTempFile("purplerainSubmit", ".gz", new File(pathDir));
            } else {
                file = File.createTempFile("purplerainSubmit", ".gz");
            }

            OutputStreamWriter outputStreamWriter = null;
            try {
                outputStreamWriter = new OutputStreamWriter(
                        new GZIPOutputStream(new FileOutputStream(file)), "UTF-8");
                outputStreamWriter.write(fileJo.toString());
                outputStreamWriter.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (outputStreamWriter != null)
                    outputStreamWriter.close();
            }

            return file.getAbsolutePath();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sorts photoItems in place by ascending creation timestamp under the book lock; equal
     * timestamps compare as 0.
     */
    public void sortPhotoByDate() {
        synchronized (this) {
            if (photoItems != null && photoItems.size() > 0) {
                Collections.sort(photoItems, new Comparator<CartItem>() {
                    @Override
                    public int compare(CartItem m1, CartItem m2) {
                        if (m1.timestampCreated - m2.timestampCreated > 0) {
                            return 1;
                        } else if (m1.timestampCreated - m2.timestampCreated < 0) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
            }
        }
    }

    /**
     * Places the photo items one per internal page in their current order, adding pages at the end
     * when there are more items than pages; 23 items on a 20-page book fill all 20 and add 3
     * pages, each addition saving.
     */
    public void generateDefaultBook() {
        int nextPhotoIndex = 0;
        int pagecount = getInternalPageCount();

        for (; nextPhotoIndex < photoItems.size(); nextPhotoIndex++) {
            WDPage wdPage = null;
            if (nextPhotoIndex < pagecount) {
                wdPage = getInternalPage(nextPhotoIndex);
            } else {
                wdPage = addPageWithType(WDPage.PageType.Page);
            }

            WDPhoto photo = new WDPhoto();
            photo.setParent(wdPage);
            // The photo takes the first photo slot of the page's layout; a page without a template
            // leaves slotName unset.
            LayoutTemplate currentTmepl = wdPage.getLayoutTemplate();
            if (currentTmepl != null) {
                photo.slotName = currentTmepl.getLayoutTemplatePhotoSlots(wdPage.getLayout()).get(0).imagePath;
            }

            CartItem item = photoItems.get(nextPhotoIndex);
            photo.itemID = item.getItemID();
            photo.setUseFaceInfo(true);

            wdPage.addPhoto(photo);
            // Edit info is initialised from the item's pixel size, with face info requested for
            // the photo.
            wdPage.initEditInfo(photo.slotName, photo, new PhotoEditHelperBase.BitmapObject(
                    item.getItemID(), item.getImageWidth(), item.getImageHeight()));
        }
        save();
    }


    /**
     * Collects items referenced by any page, including covers, with duplicates removed by list
     * contains; unused items in photoItems are left out.
     */
    public List<CartItem> getAllUsedPhotoItems() {
        ArrayList<CartItem> items = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            WDPage page = pages.get(i);
            List<CartItem> pageItems = page.getAllPhotoItems();
            for (int j = 0; pageItems != null && j < pageItems.size(); j++) {
                CartItem cartItem = pageItems.get(j);
                if (cartItem != null && !items.contains(cartItem)) {
                    items.add(cartItem);
                }
            }
        }
        return items;
    }

    // includes items not used on pages
    public List<CartItem> getAllPhotoItems() {
        ArrayList<CartItem> items = new ArrayList<>();
        items.addAll(this.photoItems);
        return items;
    }

    /**
     * Walks used items until one is null or not yet uploaded; true only if the walk reaches the
     * end, so an empty list gives true and a null entry gives false.
     */
    public boolean isUploadAllDone() {
        synchronized (this) {
            try {
                List<CartItem> allItems = getAllUsedPhotoItems();
                int i;
                // Confirm if all cartitems are completed
                for (i = 0; i < allItems.size() && (allItems.get(i) == null || allItems.get(i).isUploadCompleted()); i++) {
                    if (allItems.get(i) == null) {
                        break;
                    }
                }
                return i == allItems.size();
            } catch (Exception ex) {
                PhotobookLogger.error(ex.toString());
                return false;
            }
        }
    }

    /**
     * Resets upload state on every item; with saveChange each item is rewritten to its file and
     * database row.
     */
    public void clearItemUploadStatus(boolean saveChange) {
        for (CartItem item : this.photoItems) {
            item.ResetStatus();
            if (saveChange) {
                if (item.saveToFile()) {
                    PhotoBookDb.getInstance().insertPhotoItem(uuid, item);
                } else {
                    PhotobookLogger.error("can't create cart item cache file with carititem:" + item.uri);
                }
            }
        }
    }

    /**
     * Registers a picked photo and returns its item; local photos return early without an album
     * name, FreePrints photos are matched by id, and Dropbox all-files photos are stored as plain
     * Dropbox.
     */
    public CartItem addPhotoForPhotoSlot(WDPhoto wdPhoto, String albumName, Photo photo) {
        CartItem cp = null;
        if (photo.from == Source.Local) {
            cp = addPhoto(wdPhoto, photo);
            cp.setPhotoId(photo.id);
            return cp;
        } else if (photo.from == Source.FreePrints) {
            cp = addFreePrintsPhoto(wdPhoto, photo);
        } else if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) {
            if (photo.from == Source.DropboxListAll) {
                photo.from = Source.Dropbox;
            }
            cp = addPhoto(wdPhoto, photo);
        } else {
            cp = addPhoto(wdPhoto, photo);
        }

        cp.setAlbumName(albumName);
        cp.setPhotoId(photo.id);

        return cp;
    }

    public CartItem addNewPhoto(String albumName, Photo photo) {
        return addPhotoForPhotoSlot(null, albumName, photo);
    }

    /**
     * Finds or creates the CartItem for a photo and links the WDPhoto to it; an existing item with
     * the same uri is reused and only its comment, likes and location are refreshed.
     */
    public CartItem addPhoto(boolean isUploadCompleted, WDPhoto wdPhoto, Photo p, JSONObject itemJo) {
        String uri;
        if (p.from == Source.Dropbox) {
            uri = p.path;
        } else {
            uri = p.path;
        }
        String uriFallBack = null;
        // A fallback uri is kept only for sources other than local and Dropbox.
        if (!(p.from == Source.Local || p.from == Source.Dropbox || p.from == Source.DropboxListAll)) {
            uriFallBack = p.pathFallBack;
        }
        String preview = p.from == Source.Local ? p.path : p.lowResPath;
        String thumb = p.from == Source.Local ? p.path : p.thumbPath;

        // Reuse check: looks for an item whose stored uri, which is set from p.path, equals the
        // photo's uri. When an item is found, only comment, likes and location below are
        // refreshed.
        CartItem cp = getItemByUri(uri);
        if (cp == null) {
            cp = new CartItem(this.version, this.uuid);
            // Uploaded items keep the server photo id; others get an id derived from the photo,
            // and an empty id is replaced by a hash of the uri and reported.
            String photoId = isUploadCompleted ? p.id : CartItem.getItemIDByPhoto(p);
            cp.setItemID(photoId);
            String itemId = cp.getItemID();
            if (itemId == null || TextUtils.isEmpty(itemId)) {
                cp.setItemID(HashUtils.getStringHash(uri));
                try {
                    if (TextUtils.isEmpty(itemId)) {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty photo id", "WDPhotoBook - addPhoto", "account=" + Preference.getInstallID() + ", cartID=" + PBCart.getInstance().getGuid() + uri, (long) 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cp.uri = uri;
            cp.uriFallBack = uriFallBack;
            cp.source = p.from;
            cp.preview = preview;
            cp.thumbnail = thumb;
            cp.imageWidth = p.width;
            cp.imageHeight = p.height;
            cp.timestampCreated = p.timestamp;

            cp.fileSize = p.size;
            cp.md5 = p.checkSum;
            cp.latestModifiedStamp = p.latestmodifieditemstamp;
            cp.orientation = p.orientation;
            cp.clientOrientation = p.tag_orientation;
            if (isUploadCompleted) {
                cp.uploadCompleted = true;
                cp.uploadTime = itemJo.optString("itemUploadTime");
            }

            // The id check and add run under the book lock so two threads adding the same photo
            // keep one item; the item is written to its file and the database only when it is new.
            synchronized (this) {
                if (!containsItemId(photoItems, cp.getItemID())) {
                    photoItems.add(cp);
                    if (cp.saveToFile()) {
                        PhotoBookDb.getInstance().insertPhotoItem(uuid, cp);
                    } else {
                        PhotobookLogger.error("can't create cart item cache file with carititem:" + cp.uri);
                    }
                }
            }
        }

        String comment = p.comment;
        // Strips leading newlines one at a time, so "\n\nhi" becomes "hi".
        while (!TextUtils.isEmpty(comment) && comment.startsWith("\n")) {
            comment = comment.replaceFirst("\n", "");
        }
        cp.comment = comment;
        cp.likesCount = p.likesCount;
        cp.location = p.location;
        if (wdPhoto != null) {
            wdPhoto.setItemID(cp.getItemID());
        }
        FaceDetectionManager.getsInstance().addPhoto(p);
        return cp;
    }

    public CartItem addPhoto(WDPhoto wdPhoto, Photo p) {
        return addPhoto(false, wdPhoto, p, null);
    }

    /**
     * Matches by photo id rather than uri, and unlike addPhoto never refreshes comment, likes or
     * location on an existing item.
     */
    public CartItem addFreePrintsPhoto(WDPhoto wdPhoto, Photo p) {
        CartItem cp = getItemByItemID(p.id);
        if (cp == null) {
            cp = new CartItem(this.version, this.uuid);
            cp.setItemID(p.id);
            String itemId = cp.getItemID();
            if (itemId == null || TextUtils.isEmpty(itemId)) {
                cp.setItemID(HashUtils.getStringHash(p.path));
                try {
                    if (TextUtils.isEmpty(p.id)) {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty photo id", "WDPhotoBook - addFreePrintsPhoto", "account=" + Preference.getInstallID() + ", cartID=" + PBCart.getInstance().getGuid() + p.path, (long) 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cp.uri = p.path;
            cp.source = Source.FreePrints;
            cp.preview = p.lowResPath;
            cp.thumbnail = p.thumbPath;
            cp.imageWidth = p.width;
            cp.imageHeight = p.height;
            cp.timestampCreated = p.timestamp;

            cp.fileSize = p.size;
            cp.md5 = p.checkSum;

            synchronized (this) {
                if (!containsItemId(photoItems, cp.getItemID())) {
                    photoItems.add(cp);
                    if (cp.saveToFile()) {
                        PhotoBookDb.getInstance().insertPhotoItem(uuid, cp);
                    } else {
                        PhotobookLogger.error("can't create cart item cache file with carititem:" + cp.uri);
                    }
                }
            }
        }

        if (wdPhoto != null) {
            wdPhoto.setItemID(cp.getItemID());
        }
        FaceDetectionManager.getsInstance().addPhoto(p);
        return cp;
    }

    /**
     * Case-insensitive id comparison; a null list or empty id counts as absent.
     */
    private static boolean containsItemId(List<CartItem> items, String itemID) {
        if (items == null || TextUtils.isEmpty(itemID)) {
            return false;
        }
        for (CartItem item : items) {
            if (item.getItemID().equalsIgnoreCase(itemID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds photoItems from database rows for this uuid, where column 0 is the guid and column
     * 1 the item id used to name the item file; rows whose file fails to load are skipped.
     */
    private boolean loadPhotoItemsFromDb() {
        this.photoItems.clear();
        Cursor cursor = PhotoBookDb.getInstance().queryPhotoItem("book_uuid = ? ", new String[]{this.uuid}, null);
        try {
            while (cursor != null
                    && cursor.moveToNext()) {
                String guid = cursor.getString(0);
                String itemId = cursor.getString(1);
                String itemGuid = CartItem.getPhotoItemFileName(guid, itemId);
                CartItem cp = new CartItem(this.version, this.uuid);
                if (cp.loadFromFile(itemGuid)) {
                    if (!containsItemId(this.photoItems, cp.getItemID())) {
                        this.photoItems.add(cp);
                    }
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return false;
    }

    /**
     * Linear scan returning the first item with the same uri; each read is guarded so an index
     * that disappeared because the Vector shrank is reported and skipped.
     */
    public CartItem getItemByUri(String uri) {
        if (uri == null) {
            return null;
        }
        for (int i = 0; i < photoItems.size(); i++) {
            CartItem curObj = null;
            try {
                curObj = photoItems.get(i);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
            if (curObj != null && curObj.uri != null && curObj.uri.equals(uri)) {
                return curObj;
            }
        }
        return null;
    }

    /**
     * Same scan by photoId; a null photoId never matches.
     */
    public CartItem getItemByPhotoId(String photoId) {
        for (int i = 0; i < photoItems.size(); i++) {
            CartItem curObj = null;
            try {
                curObj = photoItems.get(i);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
            if (curObj != null && curObj.photoId != null && curObj.photoId.equals(photoId)) {
                return photoItems.get(i);
            }
        }
        return null;
    }

    public CartItem getItemByPreview(String thumb) {
        for (int i = 0; i < photoItems.size(); i++) {
            CartItem curObj = null;
            try {
                curObj = photoItems.get(i);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
            if (curObj != null && curObj.preview != null && curObj.preview.equals(thumb)) {
                return curObj;
            }
        }
        return null;
    }

    public CartItem getItemByItemID(String itemID) {
        for (int i = 0; i < photoItems.size(); i++) {
            CartItem curObj = null;
            try {
                curObj = photoItems.get(i);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
            if (curObj != null && curObj.itemID != null && curObj.itemID.equals(itemID)) {
                return curObj;
            }
        }
        return null;
    }

    /**
     * Removes every WDPhoto that points at the item on every page, resets cover slot adjustments
     * when a cover is left with no photo or caption, drops the item and saves; returns the first
     * page index where it was found, or -1.
     */
    public int removePhotoItem(CartItem item) {
        int index = -1;
        for (int i = 0; i < pages.size(); i++) {
            WDPage p = pages.get(i);
            List<WDPhoto> wdPhotos = p.getAllPhotos();
            for (int j = 0; j < wdPhotos.size(); j++) {
                String itemID = wdPhotos.get(j).getItemID();
                if (itemID != null && itemID.equals(item.getItemID())) {
                    p.removePhoto(wdPhotos.get(j));
                    if ((p.getPageType() == WDPage.PageType.CoverFront
                            || p.getPageType() == WDPage.PageType.CoverRear) && !p.hasPhotoOrCaptionAdded()) {
                        p.resetAdjustSlots();
                    }
                    if (index == -1)
                        index = i;
                }
            }
        }
        photoItems.remove(item);

        doSave();
        return index;
    }

    /**
     * Redraws backgrounds and caption slots of every page view except the two cover backs; rear
     * cover photo slots are redrawn too. The listener argument is not used.
     */
    public void changeBackgroundForPageViews(BackgroundChangeListener listener) {
        for (WDPage page : pages) {
            final WDPageView pageView = page.getPageView();
            if (pageView != null && pageView.getPageType() != WDPage.PageType.CoverFrontBack && pageView.getPageType() != WDPage.PageType.CoverRearBack) {
                pageView.refreshBackGroundColorPartially();
                for (WDCaption caption : page.getAllCaptions()) {
                    pageView.refreshSlotPartially(caption.getSlotName());
                }
                if (page.getPageType() == WDPage.PageType.CoverRear && page.getPhotoSlotList() != null && !page.getPhotoSlotList().isEmpty()) {
                    for (PhotoSlot slot : page.getPhotoSlotList()) {
                        pageView.refreshSlotPartially(slot.imagePath);
                    }
                }
            }
        }
    }

    /**
     * Shows an OK-only dialog with the maximum page count from DeveloperPreferences inserted into
     * the message.
     */
    public static void showMaximumWarningDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(String.format(Locale.US, RegionHelper.getString(R.string.MAXIMUN_PAGE_MSG), DeveloperPreferences.pageMaxNum())).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


    public interface OnPageLayoutDeletedListener {
        void onPageLayoutDeleted(ArrayList<WDPage> pagesToRemove);
    }

    /**
     * Non-cancelable dialog about deleted templates; on OK it removes deleted layouts either from
     * the given pages of the current book or from the first temporary book, which becomes the
     * current book.
     */
    public static void showLayoutDeletedDialog(Context context,
                                               ArrayList<PhotoBook> tempBooks,
                                               final ArrayList<WDPage> pages_tmp,
                                               final OnPageLayoutDeletedListener onPageLayoutDeletedListener,
                                               final boolean isThemeRender) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(RegionHelper.getString(R.string.TEMPLATE_DELETED_MSG)).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ArrayList<WDPage> pages_safe = pages_tmp;
                        if (isThemeRender) {
                            if (pages_safe != null && !pages_safe.isEmpty()) {
                                for (WDPage page : pages_safe) {
                                    if (page != null) {
                                        page.removeDeletedLayout();
                                    }
                                }
                            }

                            PhotoBookManager.getInstance().getCurrentPhotoBook().doSave();

                        } else {
                            if (tempBooks != null && tempBooks.size() > 0) {
                                PhotoBook tempBook = tempBooks.get(0);
                                PhotoBookManager.getInstance().setCurrentPhotoBook(tempBook);
                                // Outside theme rendering the deleted pages are recomputed from
                                // the temporary book, which then keeps only foil layouts marked
                                // deleted and pages with no template.
                                pages_safe = tempBook.checkIfLayoutsDeleted(isThemeRender);
                                if (pages_safe != null && pages_safe.size() > 0) {
                                    for (WDPage page : pages_safe) {
                                        if (page != null) {
                                            page.removeDeletedLayout();
                                        }
                                    }
                                }
                                tempBook.doSave();
                            }
                        }

                        if (onPageLayoutDeletedListener != null) {
                            onPageLayoutDeletedListener.onPageLayoutDeleted(pages_safe);
                        }
                        // Outside theme rendering the design screen is reopened on top of the
                        // stack with a flag telling it why.
                        if (!isThemeRender) {
                            Intent intent = new Intent(context, WDDesignPhotoBookActivity.class);
                            intent.putExtra("isBackCausedByLayoutDeleted", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Copies the book with a new uuid and upload states kept, marks it as a copy order of this
     * book and renames item ids so uploaded photos refer to the old book's server copies.
     */
    public PhotoBook doCopyOrder(boolean isReload) {
        String oldPhotobookId = this.uuid;
        PhotoBook newBook = copyBook(false, true);
        newBook.photoBookIdOld = oldPhotobookId;
        newBook.copyOrder = true;

        HashMap<String, String> keys = new HashMap<>();
        for (CartItem item : newBook.photoItems) {
            String oldKey = item.getItemID();
            if (isReload) {
                // On reload, local photos whose gallery file changed are marked not uploaded, so
                // they keep their plain id and upload again.
                if (item.source == Source.Local && LocalGalleryProvider.isLocalGalleryFileUpdated(item)) {
                    item.uploadCompleted = false;
                    item.uploadAttempts = 0;
                    item.uploadTime = null;
                }
            }
            String newKey;
            if (!item.getItemID().startsWith("FREEPRINTS")) {
                if (item.isUploadCompleted()) {
                    // An uploaded item gets the id "FREEPRINTS:<old book id>:<old id>.jpg",
                    // pointing at the photo already stored for the old book.
                    item.itemID = "FREEPRINTS:" + newBook.photoBookIdOld + ":" + item.itemID + ".jpg";
                    newKey = item.itemID;
                } else {
                    newKey = oldKey;
                }
                if (item.saveToFile()) {
                    PhotoBookDb.getInstance().insertPhotoItem(newBook.uuid, item);
                } else {
                    PhotobookLogger.error("can't create cart item cache file with carititem:" + item.uri);
                }
            } else if (!item.isUploadCompleted()) {
                // A FREEPRINTS id on an item not yet uploaded is reduced to its last colon part
                // without ".jpg"; "FREEPRINTS:abc:123.jpg" becomes "123".
                String[] ids = item.itemID.split(":");
                newKey = ids[ids.length - 1].replace(".jpg", "");
                item.itemID = newKey;
                if (item.saveToFile()) {
                    PhotoBookDb.getInstance().insertPhotoItem(newBook.uuid, item);
                } else {
                    PhotobookLogger.error("can't create cart item cache file with carititem:" + item.uri);
                }
            } else {
                newKey = oldKey;
            }

            keys.put(oldKey, newKey);
        }

        // Every photo on every copied page is pointed at its item's new id through the old-to-new
        // map.
        for (WDPage wdPage : newBook.pages) {
            for (WDPhoto wdPhoto : wdPage.getAllPhotos()) {
                wdPhoto.itemID = keys.get(wdPhoto.itemID);
            }
        }

        newBook.save();
        return newBook;
    }

    public PhotoBook copy() {
        return doCopy(false);
    }

    public PhotoBook doCopy(boolean isSameId) {
        return copyBook(isSameId, false);
    }

    /**
     * Copies all fields, items and pages into a new book; with isSameId the uuid is kept and
     * nothing is written to disk, otherwise items and the book are saved under the new uuid.
     */
    private PhotoBook copyBook(boolean isSameId, boolean forCopyOrder) {
        PhotoBook p = new PhotoBook();

        if (!isSameId) {
            p.uuid = UUID.randomUUID().toString();
        } else {
            p.uuid = uuid;
        }
        p.version = version;
        p.createdTime = createdTime;
        p.locale = locale;
        p.dimensionVersion = dimensionVersion;
        p.revision = revision;
        // Background objects are assigned by reference, so both books share the same
        // BackgroundSpec objects.
        p.bookBg = bookBg;
        p.pngColor = pngColor;
        p.name = name;
        p.paid = paid;
        p.socialBook = socialBook;
        p.needRevertEdit = needRevertEdit;

        p.socialMetaLikes = socialMetaLikes;
        p.socialMetaCaption = socialMetaCaption;
        p.socialMetaLocation = socialMetaLocation;
        p.socialMetaDate = socialMetaDate;

        p.foilCover = foilCover;
        p.reorder = reorder;
        p.photoBookIdOld = photoBookIdOld;

        // The temporary cover upload flag is cleared; print type, quantity and upsellings are
        // taken through the getters, so cart values win over local ones.
        p.tempCoverUploaded = false;
        p.previewUrl = previewUrl;
        p.printType = getPrintType();
        p.setCoverSpine(getCoverSpine());
        p.coverBgSet = coverBgSet;
        p.coverBgManuallySet = coverBgManuallySet;
        p.printQuantity = getPrintQuantity();
        p.upsellings = new ArrayList<>(getUpsellings());
        p.index = index;
        p.postUpsell = postUpsell;
        p.postUpsellUpgrade = postUpsellUpgrade;

        // Either size-upgrade upsell brings in the other, so the copy carries both or neither.
        if (p.upsellings.contains("upgrade_sh2sf") || p.upsellings.contains("upgrade_lh2lf")) {
            if (!p.upsellings.contains("upgrade_sh2sf"))
                p.upsellings.add("upgrade_sh2sf");
            if (!p.upsellings.contains("upgrade_lh2lf"))
                p.upsellings.add("upgrade_lh2lf");
        }

        // copy photos
        for (CartItem item : this.photoItems) {
            CartItem cpDe = DeviceUtils.copySerializable(item);
            if (cpDe != null && !containsItemId(p.photoItems, cpDe.getItemID())) {
                cpDe.setPhotoBookID(p.uuid);
                cpDe.photoBookVersion = p.version;
                // Upload states are reset only for a plain copy with a new id; same-id copies and
                // copy orders keep them.
                if (!isSameId && !forCopyOrder) {
                    cpDe.ResetStatus();
                }
                p.photoItems.add(cpDe);
                if (!isSameId) {
                    if (cpDe.saveToFile()) {
                        PhotoBookDb.getInstance().insertPhotoItem(p.uuid, cpDe);
                    } else {
                        PhotobookLogger.error("can't create cart item cache file with carititem:" + item.uri);
                    }
                }
            }
        }
        // copy all pages
        for (int i = 0; i < pages.size(); i++) {
            WDPage src = pages.get(i);
            // Pages are copied with WDPage.copy and re-parented to the new book, keeping list
            // order and the fixed page shape.
            WDPage dup = src.copy();
            dup.setParent(p);
            p.pages.add(dup);
        }

        if (!isSameId) {
            p.save();
        }

        return p;
    }

    public ArrayList<WDPage> checkIfLayoutsDeleted(boolean isThemeRender) {
        return checkLayouts(isThemeRender);
    }

    /**
     * Lists pages whose template is flagged deleted, keeping only foil ones unless isThemeRender,
     * plus every page whose template is missing, which is also reported to tracking.
     */
    public ArrayList<WDPage> checkLayouts(boolean isThemeRender) {
        ArrayList<WDPage> pageArrayList = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            WDPage page = pages.get(i);
            LayoutTemplate layoutTemplate = page.getLayoutTemplate();
            if (layoutTemplate != null && layoutTemplate.getDelteFlag()) {
                if (isThemeRender) {
                    pageArrayList.add(page);
                } else {//check foil only
                    boolean isFoil = layoutTemplate.isFoil();
                    if (isFoil) {
                        pageArrayList.add(page);
                    }
                }
            } else if (layoutTemplate == null) {
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                            "Template outOfDate",
                            "WDPage-template error!",
                            "template=" + page.getTemplateId() + ", book=" + this.getUUID() + ", " + Preference.getInstallID(),
                            (long) 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pageArrayList.add(page);
            }
        }
        return pageArrayList;
    }

    /**
     * Scans from the end for the last AddPage; 0 is returned when there is none.
     */
    public int getPageAddPageIndex() {
        int result = 0;
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i).getPageType() == WDPage.PageType.AddPage) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Chooses which pages get caption colours recomputed: the two covers when onlyCoverPage, else
     * only internal pages when the cover has its own background, else every page; overlapping or
     * background-locked cover templates and social templates are skipped.
     */
    public void updateCaptionColorByBackgroundColorAndPattern(boolean onlyCoverPage) {
        ArrayList<WDPage> ary_pages = new ArrayList<>();
        if (onlyCoverPage) {
            WDPage coverPager_Front = getPageCoverFront();
            LayoutTemplate coverTemplate_Front = coverPager_Front.getLayoutTemplate();

            if (coverTemplate_Front != null && !coverTemplate_Front.isLayoutOverlap()
                    && !coverTemplate_Front.isBgMenuDisable()) { //PNG template does not need refresh
                ary_pages.add(coverPager_Front);
            }

            WDPage coverPager_Rear = getPageCoverRear();
            LayoutTemplate coverTemplate_Rear = coverPager_Rear.getLayoutTemplate();
            if (coverTemplate_Rear != null && !coverTemplate_Rear.isLayoutOverlap()
                    && !coverTemplate_Rear.isBgMenuDisable()) { //PNG template does not need refresh
                ary_pages.add(coverPager_Rear);
            }
        } else {
            if (coverBgSet) {
                for (WDPage page : pages) {
                    if (page.getPageType() != WDPage.PageType.Page) {
                        continue;
                    }
                    ary_pages.add(page);
                }
            } else {
                // The page list itself is used here, not a copy; the loop below only reads it.
                ary_pages = pages;
            }
        }

        if (ary_pages == null || ary_pages.isEmpty()) {
            AppLogger.e("WDPhotoBook", "updateCaptionColorByBackgroundColorAndPattern--->ary_pages==null!");
            return;
        }

        for (int i = 0; i < ary_pages.size(); i++) {
            WDPage page = ary_pages.get(i);
            if (page.getLayoutTemplate() != null && page.getLayoutTemplate().isSocialTemplate()) {
                continue;
            }

            if (page.isCover()
                    && page.getLayoutTemplate() != null
                    && (page.getLayoutTemplate().isLayoutOverlap() || page.getLayoutTemplate().isBgMenuDisable())) {
                continue;
            }
            page.adjustCaptionColorsAccodingBg();
        }
    }

    /**
     * @return the path where current photo book should be saved
     */
    public String getMyStorePath() {
        return getPhotoBookFileName(uuid);
    }

    /**
     * Writes the bitmap as "<name>.jpg" in the cover cache folder; when no path comes back the
     * failure is tracked and any partial file is deleted.
     */
    public void saveCoverThumbnail(Bitmap bitmap, String name) {
        String path = DeviceUtils.convertBitmapToJpgFile(bitmap, getCoverThumbnailFilePath(name));
        if (TextUtils.isEmpty(path)) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                        "Cover Losing",
                        "WDPhotoBook-saveCoverThumbnail error!",
                        "book=" + this.getUUID() + ", " + Preference.getInstallID(),
                        (long) 1);
                //Prevent file creation with no bitmap saving success
                File file = new File(getCoverThumbnailFilePath(name));
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public File getCoverThumbnailFile(String name) {
        File file = new File(getCoverThumbnailFilePath(name));
        if (file.exists()) {
            return file;
        }
        return null;
    }

    public String getCoverThumbnailFilePath(String name) {
        return getCoverThumbnailDir() + File.separator + name + ".jpg";
    }

    /**
     * Picks the cache folder by book version and creates it when missing, so thumbnail and .psl
     * paths always have a parent.
     */
    private String getCoverThumbnailDir() {
        String dir;
        if (version != null && version.equals("book_cart_v1.0")) {
            dir = getV10PhotoBookCacheDir(uuid);
        } else {
            dir = getPhotoBookCacheDir(uuid);
        }

        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return dir;
    }

    /**
     * Loads every .psl item file in the cover cache folder, keeps one item per id, and rewrites
     * each kept item to its file and database row; returns false only when the folder is missing.
     */
    private boolean loadPhotoItemsFromDisk() {
        boolean isSuccess = false;
        this.photoItems.clear();
        final File dirFile = new File(this.getCoverThumbnailDir());
        if (dirFile.exists() && dirFile.isDirectory()) {
            String[] names = dirFile.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".psl");
                }
            });
            for (String name : names) {
                try {
                    String path = dirFile + File.separator + name;
                    CartItem cp = new CartItem(this.version, this.uuid);
                    if (cp.loadFromFile(path, true)) {
                        if (!containsItemId(this.photoItems, cp.getItemID())) {
                            this.photoItems.add(cp);
                            if (cp.saveToFile()) {
                                PhotoBookDb.getInstance().insertPhotoItem(this.uuid, cp);
                            } else {
                                PhotobookLogger.error("can't create cart item cache file with carititem:" + cp.uri);
                            }
                        }
                    }
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                }
            }
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * True only when the first page is a front cover whose own check reports fit-init info.
     */
    public boolean isHasFitInitForCover() {
        WDPage page = getPageCoverFront();//get first page
        boolean isHasFitInitForCover = false;

        if (page == null) { //Return status at the beginning, judge the validity of the page
            AppLogger.e("WDPhotoBook", "isFitinitMissing--->page == null!");
            return false;
        }

        if (page.getPageType() == WDPage.PageType.CoverFront
                && page.isHasFitInitForCover()) {
            isHasFitInitForCover = true;
        }

        return isHasFitInitForCover;
    }

    public String getPremadeBookID() {
        return this.premadeBookId;
    }

    public String getReorderBookID() {
        return reorderBookId;
    }

    /**
     * Passes the enlarge or shrink mode to internal pages only; covers and fixed pages keep
     * theirs.
     */
    public void switchBetweenEnlargeShrink(boolean switchEnlargeMode) {
        for (WDPage p : pages) {
            if (p.getPageType() == WDPage.PageType.Page) {
                p.switchBetweenEnlargeShrink(switchEnlargeMode);
            }
        }
    }

    /**
     * After an online load, finds front cover, rear cover and internal pages whose template id is
     * set but whose template is not available, and requests each template from the server.
     */
    private void fetchMissingTemplates() {
        final ArrayList<WDPage> deletedPageArray = new ArrayList<>();
        final ArrayList<String> templateUUIDArray = new ArrayList<>();
        final HashMap<String, Integer> statusFetchTemplates = new HashMap<>();

        try {
            for (WDPage page : pages) {
                if (page.getPageType() != WDPage.PageType.CoverFront
                        && page.getPageType() != WDPage.PageType.CoverRear
                        && page.getPageType() != WDPage.PageType.Page) {
                    continue;
                }

                if (!TextUtils.isEmpty(page.getTemplateId()) && page.getLayoutTemplate() == null) {
                    deletedPageArray.add(page);
                    templateUUIDArray.add(page.getTemplateId());
                    // Each template id starts at status 0 in the map; repeated ids share one entry
                    // but are requested once per page.
                    statusFetchTemplates.put(page.getTemplateId(), 0);
                }
            }
        } catch (Exception ignored) {
        }

        if (templateUUIDArray.size() > 0) {
            needDownloadTemplate = true;
            templateFetchCount = 0;

            for (final String templateId : templateUUIDArray) {
                // On success the template JSON and PNG urls are downloaded; any failure replaces
                // every page in the missing list with a default layout before recording the
                // status.
                PhotoBookAPI.getsInstance().bookFetchTemplate(templateId, new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject array) {
                        templateFetchCount = 1;

                        JSONObject data = (JSONObject) array.opt("data");
                        if (data != null) {
                            String jsonUrl = (String) data.opt("template");
                            String pngUrl = (String) data.opt("png");

                            LayoutTemplateManager.getInstance().fetchTemplateJsonAndPng(jsonUrl, pngUrl, new LayoutTemplateManager.TemplateFetchCallback() {
                                @Override
                                public void onFetchComplete(String s) {
                                    onTemplateFetched(1, statusFetchTemplates, templateId);
                                }

                                @Override
                                public void onFetchFailed(String s) {
                                    AppLogger.e("WDPhotoBook", "fetchTemplateJsonAndPng--->jsonUrl==null || pngUrl==null");
                                    replaceDeletedLayouts(deletedPageArray);
                                    onTemplateFetched(2, statusFetchTemplates, templateId);
                                }
                            });
                        } else {
                            AppLogger.e("WDPhotoBook", "fetchTemplateJsonAndPng--->jsonData==null");
                            replaceDeletedLayouts(deletedPageArray);
                            onTemplateFetched(2, statusFetchTemplates, templateId);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject array) {
                        AppLogger.e("WDPhotoBook", "bookFetchTemplate--->jsonData==null");
                        replaceDeletedLayouts(deletedPageArray);
                        onTemplateFetched(2, statusFetchTemplates, templateId);
                    }
                });
            }
        } else {
            // Nothing to fetch, so the listener is told at once, before loadWithOnlineJSON has
            // returned the book.
            needDownloadTemplate = false;
            if (onLoadListener != null) {
                onLoadListener.onLoadComplete();
            }
        }
    }

    public boolean isNeedDownloadTemplate() {
        return needDownloadTemplate;
    }

    /**
     * For each page, builds a replacement page from the default template for that page and swaps
     * it in at the page's UI position.
     */
    private void replaceDeletedLayouts(ArrayList<WDPage> templateUUIDArray) {
        if (templateUUIDArray != null && templateUUIDArray.size() > 0) {
            for (WDPage page : templateUUIDArray) {
                if (page != null) {
                    int index = getPageIndex(page);
                    WDPage deletedPage = PageViewProvider.instance().createPage(
                            LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(page).getTemplateUID(), page, null);
                    replaceWithNewPage(deletedPage, index);
                }
            }
        }
    }

    /**
     * Records the template as finished with value 2 whatever the outcome; once no entry is still
     * 0, templates are rebound and the listener is notified.
     */
    private void onTemplateFetched(int status, HashMap<String, Integer> statusFetchTemplates, String templatesUUID) {
        templateFetchCount = 2;
        statusFetchTemplates.put(templatesUUID, templateFetchCount);
        if (allTemplatesFetched(statusFetchTemplates)) {
            refreshLayoutTemplates();
        }
    }

    private boolean allTemplatesFetched(HashMap<String, Integer> statusFetchTemplates) {
        Iterator it = statusFetchTemplates.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> onePairStatus = (Map.Entry<String, Integer>) it.next();
            if (onePairStatus.getValue().intValue() == 0) {
                return false;
            }
        }
        return true;
    }


    /**
     * Binds the newest available template to each page that still has an id but no template,
     * saves, and always notifies the listener, even when this throws.
     */
    private void refreshLayoutTemplates() {

        try {
            for (WDPage page : pages) {
                if (page.getPageType() != WDPage.PageType.CoverFront
                        && page.getPageType() != WDPage.PageType.CoverRear
                        && page.getPageType() != WDPage.PageType.Page) {
                    continue;
                }

                if (!TextUtils.isEmpty(page.getTemplateId()) && page.getLayoutTemplate() == null) {
                    LayoutTemplate layoutTemplate = LayoutTemplateManager.getInstance().getLatestLayoutTemplate(page.getTemplateId());
                    if (layoutTemplate != null) {
                        page.setLayoutTemplate(layoutTemplate);
                    }
                }
            }
            doSave();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (onLoadListener != null) {
                onLoadListener.onLoadComplete();
            }
        }
    }

    public static interface OnLoadCompleteListener {
        void onLoadComplete();
    }

    public void setOnlineBookLoadListener(OnLoadCompleteListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public static interface BackgroundChangeListener {
    }

    /**
     * In social books, internal pages between the two positions whose social template faces the
     * wrong side, position 1 on an even UI index or position 2 on an odd one, switch to their
     * related template.
     */
    protected void refreshPagesToRelatedSocialLayout(int indexFrom, int indexTo) {

        try {
            if (!isSocialBook()) {
                return;
            }

            int min = Math.min(indexFrom, indexTo);
            int max = Math.max(indexFrom, indexTo);


            WDPage currentPage;
            for (int i = min; i <= max; i++) {
                currentPage = this.getPage(i);

                if (currentPage.getPageType() != WDPage.PageType.Page) {
                    continue;
                }

                LayoutTemplate templateOfCurrent = currentPage.getLayoutTemplate();
                // make sure the right template is set
                if (templateOfCurrent.isSocialTemplate()) {
                    if (templateOfCurrent.getPosition() == 1 && this.getPageIndex(currentPage) % 2 == 0
                            || templateOfCurrent.getPosition() == 2 && this.getPageIndex(currentPage) % 2 == 1) {
                        LayoutTemplate relatedTemplate = templateOfCurrent.getRelatedTemplate();
                        if (relatedTemplate != null) {
                            currentPage.setLayoutTemplateLocal(relatedTemplate);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes caption colours for every UI position from the smaller to the larger index;
     * positions without a page are skipped.
     */
    private void refreshCaptionColors(int fromPosition, int toPosition) {

        WDPage theMovedPage = null;
        int min = Math.min(toPosition, fromPosition);
        int max = Math.max(toPosition, fromPosition);

        for (int i = min; i <= max; i++) {
            theMovedPage = this.getPage(i);
            if (theMovedPage == null) {
                continue;
            }

            theMovedPage.adjustCaptionColorsAccodingBg();
        }
    }

    /**
     * Meta is invalid when all four toggles are off, or when every enabled piece of meta has no
     * data for this item.
     */
    public boolean isSocialMetaAllInvalid(WDPage page, CartItem item) {
        if (isSocialMetaAllDisable()) {
            return true;
        }
        return isSocialMetaHidden(page, item);
    }

    public boolean isSocialMetaAllDisable() {
        return !(isSocialMetaDate()
                || isSocialMetaLikes()
                || isSocialMetaLocation()
                || isSocialMetaCaption());
    }

    /**
     * Non-social books, non-social items, null items and cover pages of social books are never
     * hidden; for internal pages each piece of meta is off when its toggle is off or the item
     * lacks it.
     */
    private boolean isSocialMetaHidden(WDPage page, CartItem item) {
        if (page == null
                || page.getPageType() != WDPage.PageType.Page && isSocialBook()) {
            return false;
        }
        if (!isSocialBook()
                || item == null
                || !item.getSource().isSocial()) {
            return false;
        }

        boolean disableDate = !isSocialMetaDate();
        // Reduces to: likes off, or a like count of 0; the location line below reduces the same
        // way to location off or empty.
        boolean disableLikes = !(isSocialMetaLikes() && (!isSocialMetaLikes() || item.likesCount != 0));
        boolean disableLocation = !(isSocialMetaLocation() && (!isSocialMetaLocation() || !TextUtils.isEmpty(item.location)));
        boolean emptyComment = false;
        try {
            HashMap<String, ArrayList<WDCaption>> hashMap = page.getCacheCaptionsSocial();
            if (hashMap != null) {
                ArrayList<WDCaption> cacheCaptions = hashMap.get(item.getItemID());
                if (cacheCaptions != null) {
                    CaptionSlot slot = page.getSocialTemplateByPhoto(item).getTypedCaptionSlot(page.getLayout(),
                            page.getSocialTemplateByPhoto(item).getLayoutTemplatePhotoSlots(WDPage.LayoutMode.ModeEnlargeCP).get(0).imagePath,
                            CaptionSlot.CaptionType.Comments);
                    for (WDCaption caption : cacheCaptions) {
                        // A cached caption in the comments slot with text, or any cached caption
                        // when the slot is not found, sets emptyComment, which keeps the comment
                        // meta counted as present.
                        if (slot == null || caption.getSlotName().equals(slot.imagePath)) {// is default template
                            if (!TextUtils.isEmpty(caption.getContent())) {
                                emptyComment = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean disableSocialCaption = !(isSocialMetaCaption() && (!isSocialMetaCaption() || !TextUtils.isEmpty(item.comment) || emptyComment));

        return disableDate && disableLikes && disableLocation && disableSocialCaption;
    }

    /**
     * Reapplies social or normal templates to single-slot internal pages from their first photo
     * item, reapplies the rear cover's profile setting and saves.
     */
    public void refreshAllPagesOfSocialBook() {
        if (!isSocialBook()) {
            AppLogger.e(TAG, "refreshAllPagesOfSocialBook--->not a social book!");
            return;
        }
        for (int i = 0; i < pages.size(); i++) {
            WDPage page = pages.get(i);
            if (page.getPageType() == WDPage.PageType.Page && !page.isMultiSlot()) {
                ArrayList<CartItem> allPhotoItems = (ArrayList<CartItem>) page.getAllPhotoItems();
                if (allPhotoItems != null && allPhotoItems.size() > 0) {
                    page.switchTemplateBetweenNormalAndSocial(allPhotoItems.get(0), false, page.getLayout());
                }
            } else if (page.getPageType() == WDPage.PageType.CoverRear) {
                boolean enable = page.isProfilePhotoShown();
                page.setProfilePhotoShown(enable);
            }
        }
        this.save();
    }

    /**
     * Before print export, social books recalculate comment and location layouts; other books
     * recalculate text-only pages at the screen width and a height from the page aspect ratio, and
     * do nothing when the width cannot be read.
     */
    private void applyCaptionLayoutsForPrint() {
        if (isSocialBook()) {
            refreshSocialCaptionLayouts();
        } else {
            int screenWidth = 0;
            try {
                screenWidth = ((WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getWidth();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (screenWidth <= 0) {
                return;
            }

            float screenWidthFloat = screenWidth;
            float ratio = this.getPageAspectRatio();
            try {
                float screenHeight = screenWidthFloat * ratio;
                for (int i = 0; i < pages.size(); i++) {
                    WDPage page = pages.get(i);
                    if (page.isPageInnerTemplateTextOnly()) {
                        for (WDCaption caption : page.getAllCaptions()) {
                            CaptionLayoutHelper.getInstance().calcMultiLineCaptionParam(this, page, caption, screenWidthFloat, screenHeight, true);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshSocialCaptionLayouts() {
        if (!isSocialBook()) {
            AppLogger.e(TAG, "checkAllPagesHasBreakInfo--->not a social book!");
            for (int i = 0; i < pages.size(); i++) {
                WDPage page = pages.get(i);
                if (page.getPageType() == WDPage.PageType.Page && page.isPageInnerTemplateTextOnly()) {
                    page.hasExceededCaption();
                }
            }
        } else {
            // Only single-slot internal pages with a social template are processed; a screen width
            // of 0 ends the whole method.
            for (int i = 0; i < pages.size(); i++) {
                WDPage page = pages.get(i);
                if (page.getPageType() == WDPage.PageType.Page
                        && !page.isMultiSlot()
                        && page.getLayoutTemplate().isSocialTemplate()) {
                    int screenWidth = 0;
                    try {
                        screenWidth = ((WindowManager) PurpleRainApp.getLastInstance().
                                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (screenWidth <= 0) {
                        return;
                    }

                    float screenWidthFloat = screenWidth;
                    float screenHeight = screenWidthFloat * getPageAspectRatio();

                    WDCaption commentCaption = page.getTypedCaption(CaptionSlot.CaptionType.Comments);
                    if (commentCaption != null) {
                        // Comments that already have line breaks keep them.
                        ArrayList<Integer> breaKInfo = commentCaption.getLineBreaks();
                        // pages with line break info are skipped entirely
                        if (breaKInfo != null && breaKInfo.size() > 0) {
                            continue;
                        }
                        try {
                            CaptionSlot slot = page.getCaptionSlot(commentCaption.getSlotName());
                            CaptionTextLayout.SocialFontParams param = getSocialFontParam(page, slot, commentCaption.getContent(),
                                    screenWidthFloat, screenHeight);

                            float fontSize = param.fontSize;
                            // Max lines is the slot height in pixels divided by line height; a
                            // slot of 0.2 of a 1000 pixel page and 25 pixel lines gives 8.
                            int maxLineCountFix = (int) ((int) (slot.height * screenHeight) / param.lineHeight);
                            commentCaption.getContent();

                            try {
                                // Spacing, width and font size are stored at five times screen
                                // scale, matching the factor used in the location check below.
                                commentCaption.setLineBreaks_CaptionLineSpace(param.lineTop * 5f);
                                commentCaption.setLineBreaks_CaptionMaxLineCount(maxLineCountFix);
                                commentCaption.setLineBreaks_CaptionWidth(slot.width * screenWidthFloat * 5f);
                                commentCaption.setLineBreaks_CaptionFontSize(fontSize * 5f);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CaptionTextLayout.CommentsResult socialCommentResult =
                                    commentCaption.refreshSocialCommentsLinebreaks_WithoutSaveToFile(false);

                            String socialCommentContent;
                            if (socialCommentResult != null) {
                                socialCommentContent = socialCommentResult.text;
                            } else {
                                socialCommentContent = commentCaption.getContent();
                            }

                            if (!TextUtils.isEmpty(commentCaption.getContent()) && !TextUtils.isEmpty(socialCommentContent)) {
                                // When the laid-out text is shorter than the content, the content
                                // is cut with truncateName to about that length plus "...".
                                boolean isEllipsize = commentCaption.getContent().length() > socialCommentContent.length();

                                if (isEllipsize) {
                                    AppLogger.d(TAG, "refreshCaption--->social comments: showEllipsize");
                                    String locationContentFixed = truncateName(commentCaption.getContent(),
                                            socialCommentContent.length());
                                    try {
                                        commentCaption.setContent(locationContentFixed);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    WDCaption locationCaption = page.getTypedCaption(CaptionSlot.CaptionType.Location);
                    if (locationCaption == null) {
                        continue;
                    }
                    // location position must be save by ratio, for igonre location height caculation
                    try {
                        CaptionSlot slot = page.getCaptionSlot(locationCaption.getSlotName());
                        float slotWidthRatio = locationCaption.getLineBreaks_CaptionSlotPageRatio();
                        // Location is recomputed when the stored slot ratio is missing or differs
                        // from the slot width by 0.01 or more, or when the text does not already
                        // end in "...".
                        boolean caculateLinebreak = !(slotWidthRatio > 0
                                && Math.abs(slotWidthRatio - slot.width) < 0.01f);

                        if (locationCaption != null
                                && locationCaption.getContent() != null
                                && !locationCaption.getContent().endsWith("...")) {
                            caculateLinebreak = true;
                        }

                        if (caculateLinebreak) {
                            CaptionTextLayout.SocialFontParams param = getSocialFontParam(page, slot, locationCaption.getContent(),
                                    screenWidthFloat, screenHeight);
                            float fontSize = param.fontSize;

                            String locationContentFixed = locationCaption.getContent().trim();
                            int slotWidth = (int) (slot.width * screenWidthFloat * 5f);
                            CaptionTextLayout.SingleLineResult validateResult =
                                    CaptionTextLayout.validateSingleLine(locationContentFixed,
                                            CaptionTextLayout.initCommentsTextPaint(
                                                    (fontSize + 0.5f) * 5f,
                                                    CaptionTextLayout.initCaptionTracking(page, slot.imagePath)),
                                            slotWidth,
                                            param.lineTop * 5f);

                            try {
                                locationCaption.setLineBreaks_CaptionSlotPageRatio(slot.width);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (validateResult != null
                                    && !TextUtils.isEmpty(validateResult.text)
                                    && !validateResult.text.equalsIgnoreCase(locationContentFixed)) {
                                // A shortened single line loses its last four characters and gains
                                // "...", so "abcdefghij" becomes "abcdef...".
                                String locationEllipsize = validateResult.text.
                                        substring(0, validateResult.text.length() - 4)
                                        + "...";

                                if (locationEllipsize != null) {
                                    try {
                                        if (!locationEllipsize.trim().isEmpty()) {
                                            locationCaption.setContent(locationEllipsize);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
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
     * Fills the shared caption layout with the slot box scaled to the screen size and returns its
     * social font parameters; front covers use a fixed font size and a null slot or content gives
     * null.
     */
    private CaptionTextLayout.SocialFontParams getSocialFontParam(WDPage page, CaptionSlot slot, String content, float screenWidthFloat, float screenHeight) {
        if (slot == null || content == null) {
            AppLogger.e(TAG, "refreshSocialCaptionContentAndFontSize--->slot==null || editText==null!");
            return null;
        } else {
            if (captionParam == null) {
                captionParam = new CaptionTextLayout();
            }
            SizeF size = CaptionTextLayout.getScreenBaseLineSize(PurpleRainApp.getLastInstance());

            captionParam.slotKey = slot.imagePath;
            captionParam.pageView = null;
            captionParam.page = page;
            captionParam.textContent = content;
            captionParam.fixedFontSize = page.getPageType() == WDPage.PageType.CoverFront;
            captionParam.textBox = new RectF(0, 0, screenWidthFloat * slot.width, screenHeight * slot.height);
            captionParam.pageBounds = new RectF(0, 0, size.getWidth(), size.getHeight());
            captionParam.needsRelayout = false;

            return captionParam.getSocialFontParam(slot.captionType == CaptionSlot.CaptionType.Comments);
        }
    }

    /**
     * Height over width of the book's dimension model, or the latest model when that version is
     * unknown; a width of 200 and height of 300 give 1.5.
     */
    private float getPageAspectRatio() {
        DimensionHelper.DimensionModel dimensionModel = DimensionHelper.getInstance().getDimension(this.getDimensionVersion());
        if (dimensionModel == null) {
            dimensionModel = DimensionHelper.getInstance().getLatestDimension();
        }

        float ratio = dimensionModel.printPageHeight / dimensionModel.printPageWidth;
        return ratio;
    }

    /**
     * Cuts to maxLen-3 characters plus "..." for a total of maxLen, or to maxLen-2 when the last
     * two kept characters form an emoji; maxLen 25 on plain text keeps 22 characters.
     */
    private String truncateName(String name, int maxLen) {
        if (TextUtils.isEmpty(name)) {
            return "";
        } else {
            String lastTwoCharacter = null;
            try {
                lastTwoCharacter = String.valueOf(new char[]{name.charAt(maxLen - 2), name.charAt(maxLen - 1)});
            } catch (Exception e) {
                e.printStackTrace();
            }
            String subStringImage = new String();
            if (!TextUtils.isEmpty(lastTwoCharacter)) {
                if (DeviceUtils.isEmojiString(lastTwoCharacter)) {
                    subStringImage = name.substring(0, maxLen - 2);
                } else {
                    subStringImage = name.substring(0, maxLen - 3);
                }
            } else {
                subStringImage = name.substring(0, maxLen - 3);
            }
            subStringImage = subStringImage + "...";
            return subStringImage;
        }
    }

    /**
     * Clears fit_init on every photo of the front and rear covers, then saves.
     */
    public void checkCoverFitinit() {
        for (int i = 0; i < pages.size(); i++) {
            WDPage page = pages.get(i);
            if (page.getPageType() == WDPage.PageType.CoverFront
                    || page.getPageType() == WDPage.PageType.CoverRear) {
                List<WDPhoto> photos = page.getAllPhotos();
                for (WDPhoto photo : photos) {
                    if (photo != null
                            && photo.getEditInfo() != null && photo.getEditInfo().fit_init) {
                        photo.getEditInfo().fit_init = false;
                    }
                }
            }
        }
        save();
    }
}
