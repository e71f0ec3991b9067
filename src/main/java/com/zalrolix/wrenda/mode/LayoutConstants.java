package com.zalrolix.wrenda.mode;

/**
 * Page geometry shared by the designer, the previews and the book lists, and the entries of the
 * page context menu. Ratios are height over width of a landscape page: the default dimension's
 * print page is 8 x 6, so 0.75. DimensionHelper replaces PAGE_RATIO and the print page size with
 * the values of the book's dimension version; the other ratios are the defaults used where no
 * book is at hand.
 */
public class LayoutConstants {

    /**
     * Entries of the page context menu; the ordinal is the menu item id, so the order is fixed.
     */
    public enum BookMenuItem {
        MENU_PAGE_ADD,
        MENU_PAGE_REMOVE,
        MENU_PAGE_ENLARGE,
        MENU_PAGE_SHRINK,
        MENU_PAGE_LAYOUT_CHANGE,
        MENU_PAGE_CAPTION_ADD,
        MENU_PAGE_CAPTION_EDIT,
        MENU_PHOTO_ADD,
        MENU_PHOTO_EDIT,
        MENU_REAR_LOGO_SHOW,
        MENU_REAR_LOGO_HIDE,
        MENU_REAR_PROFILE_SHOW,
        MENU_REAR_PROFILE_HIDE
    }

    // The printed page in inches, 11.5 x 8.5: slot sizes times these give inches on paper (the
    // low-resolution check multiplies them by the photo PPI).
    public static final float pageWidth = 11.5f;
    public static final float pageHeight = 8.5f;
    // Width and height units a slot's relative size is multiplied with: the same page.
    public static final float widthUnit = pageWidth;
    public static final float heightUnit = pageHeight;
    // Base of page-relative scales: a page is 1 wide.
    public static final float baseScale = 1f;

    // Default page aspect ratio (height / width), that of DimensionHelper's default dimension.
    public static final float defaultPageAspectRatio = 0.75f;
    public static final float DEFAULT_PAGE_RATIO = defaultPageAspectRatio;
    public static final float PAGE_ASPECT_RATIO = defaultPageAspectRatio;
    public static final float pageAspectRatio = defaultPageAspectRatio;
    public static final float aspectRatio = defaultPageAspectRatio;
    public static final float ASPECT_RATIO = defaultPageAspectRatio;
    public static final float PAGE_HEIGHT_RATIO = defaultPageAspectRatio;
    public static final float heightToWidthRatio = defaultPageAspectRatio;
    // The cover has the page's shape.
    public static final float COVER_HEIGHT_RATIO = defaultPageAspectRatio;
    public static final float coverOffsetRatio = defaultPageAspectRatio;
    // A4 landscape: 210 / 297.
    public static final float PHOTOBOOK_A4_ASPECT_RATIO = 210f / 297f;

    // Set from the book's dimension (DimensionHelper); these defaults are its default dimension.
    public static float PAGE_RATIO = defaultPageAspectRatio;
    public static float PRINT_PAGE_WIDTH = 8f;
    public static float PRINT_PAGE_HEIGHT = 6f;

    private LayoutConstants() {
    }
}
