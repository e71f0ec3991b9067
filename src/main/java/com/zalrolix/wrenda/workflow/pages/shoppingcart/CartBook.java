/*
 * Holds one book's entry in the shopping cart: its id, position, cart lines, upsell offers and a
 * cancelled flag, all Serializable. Both thumbnail helpers resolve the book through the PBCart
 * singleton by bookId and return null when the id is empty.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import android.content.Context;
import android.text.TextUtils;

import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.view.WDPageView;

import java.io.Serializable;
import java.util.ArrayList;

public class CartBook implements Serializable {

    private static final long serialVersionUID = -3971873907512468004L;
    private boolean           cancelled        = false;
    private String            bookId;
    private int               index;
    /**
     * Returned directly by getItems with no setter, so callers add and remove lines on this same
     * list.
     */
    private ArrayList<CartItem> items            = new ArrayList<CartItem>();
    private String            thumbnailUrl;
    /**
     * setUpsellings replaces the whole list; getUpsellings returns it without copying.
     */
    private ArrayList<CartSummary.Upsell>  upsellings          = new ArrayList<CartSummary.Upsell>();

    public String getBookID() {
        return bookId;
    }

    public void setBookID(String _bookID) {
        bookId = _bookID;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int _index) {
        index = _index;
    }

    public ArrayList<CartItem> getItems() {
        return items;
    }

    public ArrayList<CartSummary.Upsell> getUpsellings() {
        return upsellings;
    }

    public void setUpsellings(ArrayList<CartSummary.Upsell> upsellings) {
        this.upsellings = upsellings;
    }

    public String generateThumbnailUrl() {
        if (TextUtils.isEmpty(bookId)) {
            return null;
        }
        // Caches the last URL in thumbnailUrl. A PBCart book item must exist for this id.
        thumbnailUrl = PBCart.getInstance().getBookItem(bookId).getPreviewUrl();
        return thumbnailUrl;
    }

    public WDPageView generateThumbnailView(Context context, int width) {
        if (TextUtils.isEmpty(bookId)) {
            return null;
        }
        // Height follows the cover's height-to-width ratio, and the cast truncates any fraction.
        int height = (int) (width * LayoutConstants.COVER_HEIGHT_RATIO);
        WDPageView pageView = PBCart.getInstance().getPhotoBook(bookId).getPageCoverFront()
                .getPageView(context, width, height, null);
        // The cover view is made display-only: no click or long click and no add indicator, then
        // refresh draws it.
        pageView.setClickable(false);
        pageView.setLongClickable(false);
        pageView.setEnabled(true);
        pageView.enableShowAdd(false);
        pageView.refresh();
        return pageView;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

}
