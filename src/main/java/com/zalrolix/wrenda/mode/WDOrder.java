/*
 * Models one purchased order and builds it from a server JSON object, including its books and
 * shipments. loadFromJson fills fields inherited from BaseOrder plus the books array, and derives
 * orderState from the numeric state. The status queries then read orderState, ships and
 * serverDate. The parcel constructor and writeToParcel must keep the same field order, and the
 * nested PurchasedBook follows the same pattern for each book.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WDOrder extends BaseOrder {
    public static final Parcelable.Creator<WDOrder> CREATOR = new Parcelable.Creator<WDOrder>() {
        @Override
        public WDOrder createFromParcel(Parcel in) {
            return new WDOrder(in);
        }

        @Override
        public WDOrder[] newArray(int size) {
            return new WDOrder[size];
        }
    };

    /**
     * Starts empty, so an order built without a books array still returns an array from getBooks
     * rather than null.
     */
    private PurchasedBook[] books = new PurchasedBook[0];

    public WDOrder() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one method without the other shifts every later value.
     */
    protected WDOrder(Parcel in) {
        orderId = in.readString();
        dateOrdered = in.readString();
        orderCode = in.readString();
        paid = in.readByte() != 0;
        printableReady = in.readByte() != 0;
        albumReady = in.readByte() != 0;
        canCancel = in.readByte() != 0;
        canChangeAddress = in.readByte() != 0;
        serverDate = in.readLong();
        addressId = in.readString();
        photosRemoved = in.readByte() != 0;
        contentBlocked = in.readByte() != 0;
        showAddressChange = in.readByte() != 0;
        showCanceledButton = in.readByte() != 0;
        reorderable = in.readByte() != 0;
        state = in.readInt();
        books = in.createTypedArray(PurchasedBook.CREATOR);
        ships = in.createTypedArray(Ship.CREATOR);
        // orderState travels as a Serializable enum and must be cast back to OrderStateType.
        orderState = (OrderStateType) in.readSerializable();
        productTypeCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(dateOrdered);
        dest.writeString(orderCode);
        dest.writeByte((byte) (paid ? 1 : 0));
        dest.writeByte((byte) (printableReady ? 1 : 0));
        dest.writeByte((byte) (albumReady ? 1 : 0));
        dest.writeByte((byte) (canCancel ? 1 : 0));
        dest.writeByte((byte) (canChangeAddress ? 1 : 0));
        dest.writeLong(serverDate);
        dest.writeString(addressId);
        dest.writeByte((byte) (photosRemoved ? 1 : 0));
        dest.writeByte((byte) (contentBlocked ? 1 : 0));
        dest.writeByte((byte) (showAddressChange ? 1 : 0));
        dest.writeByte((byte) (showCanceledButton ? 1 : 0));
        dest.writeByte((byte) (reorderable ? 1 : 0));
        dest.writeInt(state);
        dest.writeTypedArray(books, flags);
        dest.writeTypedArray(ships, flags);
        dest.writeSerializable(orderState);
        dest.writeString(productTypeCode);
    }

    /**
     * Absent keys leave strings empty, numbers 0 and flags false. Several JSON keys differ from
     * the field names: status fills orderCode, is_ips_done fills paid and show_reorder_button
     * fills reorderable.
     */
    public static WDOrder loadFromJson(JSONObject json) {
        WDOrder order = new WDOrder();

        order.orderId = json.optString("id");
        order.dateOrdered = json.optString("date_ordered");
        order.orderCode = json.optString("status");
        order.paid = WrendaCommonUtils.optBoolean(json, "is_ips_done", false);
        order.canCancel = WrendaCommonUtils.optBoolean(json, "can_cancel", false);
        order.canChangeAddress = WrendaCommonUtils.optBoolean(json, "can_change_address", false);
        order.printableReady = json.optBoolean("is_printable_ready");
        order.albumReady = json.optBoolean("is_album_ready");
        order.addressId = json.optString("address_id");
        order.photosRemoved = WrendaCommonUtils.optBoolean(json, "is_photos_removed", false);
        order.contentBlocked = WrendaCommonUtils.optBoolean(json, "content_block", false);
        order.showAddressChange = WrendaCommonUtils.optBoolean(json, "show_change_address_button", false);
        order.showCanceledButton = WrendaCommonUtils.optBoolean(json, "show_cancel_button", false);
        order.reorderable = WrendaCommonUtils.optBoolean(json, "show_reorder_button", false);
        order.state = json.optInt("state");
        // Depends on state being set on the line before, since orderState is derived from
        // getState.
        order.orderState = convertOrderStateType(order.getState());
        order.productTypeCode = json.optString("order_type");
        PurchasedBook wdBook;
        // If books is missing or not an array, books stays at its empty default.
        if (json.opt("books") != null) {
            JSONArray booksArray = json.optJSONArray("books");
            if (booksArray != null) {
                // The array matches the JSON length, so an element that is not an object leaves a
                // null slot; for [{...}, 5] books has length 2 and books[1] is null.
                order.books = new PurchasedBook[booksArray.length()];
                for (int i = 0; i < booksArray.length(); i++) {
                    JSONObject bookObject = booksArray.optJSONObject(i);
                    if (bookObject != null) {
                        wdBook = PurchasedBook.loadFromJson(bookObject);
                        order.books[i] = wdBook;
                    }
                }
            }
        }
        // Shipments follow the same rules under the key ship; without that array, ships is not
        // assigned here.
        if(json.optJSONArray("ship")!=null) {
            JSONArray shipsArray=json.optJSONArray("ship");
            if (shipsArray != null){
                order.ships = new BaseOrder.Ship[shipsArray.length()];
                for (int i=0;i<shipsArray.length();i++){
                    JSONObject shipObject=shipsArray.optJSONObject(i);
                    if (shipObject!=null){
                        BaseOrder.Ship wdShip = Ship.loadFromJson(shipObject);
                        order.ships[i]=wdShip;
                    }
                }
            }
        }
        return order;
    }

    @Override
    public boolean isCancelled() {
        return orderState == OrderStateType.canceled;
    }

    public PurchasedBook[] getBooks() {
        return books;
    }

    public void setBooks(PurchasedBook[] books) {
        this.books = books;
    }

    @Override
    public boolean isDormant() {
        // True as soon as any non-null shipment is in the shipped_dormant state; a null or empty
        // ships array gives false.
        if (ships != null){
            for (int i=0;i<ships.length;i++){
                if (ships[i] != null && ships[i].stateType == Ship.ShipStateType.shipped_dormant){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isShipped() {
        // Only the first shipment decides whether the order counts as shipped.
        if (ships==null || ships.length<1){
            return false;
        }
        return ships[0].shipped;
    }

    @Override
    public boolean isIOSDormant(){
        if (isShipped()==false){
            return false;
        }
        // A non-positive shippedTs is treated as unknown, so the order is not reported as dormant.
        if (ships[0].shippedTs <=0){
            return false;
        }
        // Elapsed time from shipping to the server date, in the units calTimeInterval returns; 60
        // or less returns true.
        long elapsedTime = WrendaCommonUtils.calTimeInterval(ships[0].shippedTs,this.serverDate);
        if (elapsedTime <= 60){
            return true;
        }
        return false;
    }

    @Override
    public boolean showCanceled(){
        // The cases depend on the declaration order of OrderStateType through compareTo. Canceled
        // returns the server flag, states up to printing return true only when the flag is set,
        // and later states return true unless a shipment is dormant. For example, a state before
        // printing with show_cancel_button false falls through to false.
        if (orderState.equals(OrderStateType.canceled)){
            return showCanceledButton;
        }else if(orderState.compareTo(OrderStateType.printing) <=0 && showCanceledButton){
            AppLogger.debug("WDOrder", "is not show cancel");
            return true;
        }else if(orderState.compareTo(OrderStateType.printing) >0 ){
            if (isDormant()==false){
                AppLogger.debug("WDOrder", "is not dormant");
                return true;
            }
        }
        return false;
    }

    /**
     * Holds one book of the order. It is parcelled in the same fixed field order in both
     * directions and read from JSON with the same defaults as the order.
     */
    public static class PurchasedBook implements Parcelable {
        public static final Parcelable.Creator<PurchasedBook> CREATOR = new Parcelable.Creator<PurchasedBook>() {
            @Override
            public PurchasedBook createFromParcel(Parcel in) {
                return new PurchasedBook(in);
            }

            @Override
            public PurchasedBook[] newArray(int size) {
                return new PurchasedBook[size];
            }
        };
        private String book_name;
        private String subtitle;
        private String bookId;
        private int pages;
        private String size;
        private boolean canEdit;
        private String cover;

        public PurchasedBook() {

        }

        protected PurchasedBook(Parcel in) {
            bookId = in.readString();
            pages = in.readInt();
            book_name = in.readString();
            cover = in.readString();
            canEdit = in.readByte() != 0;
            size = in.readString();
            subtitle = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public boolean can_edit() {
            return canEdit;
        }

        public int getPages() {
            return pages;
        }

        public String getId() {
            return bookId;
        }

        public String getBook_name() {
            return book_name;
        }

        public void setBook_name(String book_name) {
            this.book_name = book_name;
        }

        public String getCover() {
            return cover;
        }

        public String getSize() {
            return size;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(bookId);
            dest.writeInt(pages);
            dest.writeString(book_name);
            dest.writeString(cover);
            dest.writeByte((byte) (canEdit ? 1 : 0));
            dest.writeString(size);
            dest.writeString(subtitle);
        }

        /**
         * Missing keys give empty strings, 0 pages and canEdit false.
         */
        public static PurchasedBook loadFromJson(JSONObject json) {
            PurchasedBook book = new PurchasedBook();

            book.bookId = json.optString("id");
            book.pages = json.optInt("pages");
            book.book_name = json.optString("book_name");
            book.cover = json.optString("cover");
            book.canEdit = WrendaCommonUtils.optBoolean(json, "can_edit", false);
            book.size = json.optString("size");

            return book;
        }
    }

}
