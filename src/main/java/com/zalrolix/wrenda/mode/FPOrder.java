/*
 * Models one kind of order, built from a server JSON object or rebuilt from an Android Parcel, on
 * top of the shared fields of BaseOrder. loadFromJson fills the inherited flags, this class's own
 * flags, a ships array and an items list. The overridden predicates read that state, chiefly
 * orderState and the ships array, to decide which status and which buttons to show. The parcel
 * constructor and writeToParcel must read and write the same fields in the same order, with the
 * base class first, so that a round trip keeps every value.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FPOrder extends BaseOrder{

    public String albumId;

    public boolean isDesignatedVendor;
    public boolean isDesignatedProduct;
    public boolean isReprinted;
    public String previewUrl;

    /**
     * Compact list: loadFromJson skips entries that are not JSON objects, so nothing here is null.
     */
    public ArrayList<Item> items = new ArrayList<>();
    /**
     * Not filled by loadFromJson; it only carries values through the parcel.
     */
    public ArrayList<Reprint> reprints = new ArrayList<>();

    /**
     * Keys that are missing fall back to defaults (false, 0 or the optString default), so a
     * partial object still yields an order.
     */
    public static FPOrder loadFromJson(JSONObject json){
        FPOrder order = new FPOrder();

        order.orderId = json.optString("id");
        order.dateOrdered = json.optString("date_ordered");

        order.orderCode = json.optString("status");
        order.paid = WrendaCommonUtils.optBoolean(json,"is_ips_done",false);

        order.canCancel = WrendaCommonUtils.optBoolean(json,"can_cancel",false);
        order.canChangeAddress = WrendaCommonUtils.optBoolean(json,"can_change_address",false);

        order.printableReady = json.optBoolean("is_printable_ready");
        order.albumReady = json.optBoolean("is_album_ready");
        // The isNull check covers both an absent key and a JSON null, and turns each into an empty
        // string.
        order.albumId = json.isNull("album_id") ? "" : json.optString("album_id", "");
        order.addressId = json.optString("address_id");

        order.photosRemoved = WrendaCommonUtils.optBoolean(json,"is_photos_removed",false);
        order.contentBlocked = WrendaCommonUtils.optBoolean(json,"content_block",false);
        order.showAddressChange = WrendaCommonUtils.optBoolean(json,"show_change_address_button",false);
        order.showCanceledButton = WrendaCommonUtils.optBoolean(json,"show_cancel_button",false);
        order.reorderable = WrendaCommonUtils.optBoolean(json,"show_reorder_button",false);

        order.state = json.optInt("state");
        // Must follow the state assignment above, since the conversion reads the state just
        // stored.
        order.orderState = convertOrderStateType(order.getState());

        order.isDesignatedVendor = WrendaCommonUtils.optBoolean(json,"is_designated_vendor",false);
        order.isDesignatedProduct = WrendaCommonUtils.optBoolean(json,"is_designated_product",false);
        order.isReprinted = WrendaCommonUtils.optBoolean(json,"is_reprinted",false);
        order.previewUrl = json.optString("preview_url");

        order.productTypeCode = json.optString("order_type");
        if(json.optJSONArray("ship") != null){
            JSONArray array = json.optJSONArray("ship");
            if (array != null) {
                // Sized to the full JSON array, so an element that is not an object leaves a null
                // slot at its index; isDormant checks for such slots.
                order.ships = new Ship[array.length()];
                for(int i=0; i<array.length(); i++){
                    JSONObject obj = array.optJSONObject(i);
                    if(obj != null) {
                        Ship ship = Ship.loadFromJson(obj);
                        order.ships[i] = ship;
                    }
                }
            }
        }

        // isNull is true for an absent key as well as a JSON null, so an order without items keeps
        // its empty list.
        if(!json.isNull("items")){
            JSONArray array = json.optJSONArray("items");
            for(int i=0; i<array.length(); i++){
                JSONObject obj = array.optJSONObject(i);
                if(obj != null){
                    Item item = Item.loadFromJson(obj);
                    order.items.add(item);
                }
            }
        }
        return order;
    }

    @Override
    public boolean isCancelled(){
        return orderState == OrderStateType.canceled;
    }

    /**
     * True as soon as any ship in the array is in the shipped_dormant state; null slots are passed
     * over.
     */
    @Override
    public boolean isDormant() {
        if (ships != null) {
            for (int i=0; i<ships.length; i++) {
                if (ships[i] != null && ships[i].stateType == Ship.ShipStateType.shipped_dormant) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks only at the first ship; an empty or absent ships array means not shipped.
     */
    @Override
    public boolean isShipped(){
        if(ships != null && ships.length >= 1){
            return ships[0].shipped;
        }
        return false;
    }

    /**
     * True only if the first ship is shipped, has a positive shippedTs, and calTimeInterval from
     * that time to serverDate is at most 60. For example, an interval of 45 gives true and one of
     * 61 gives false.
     */
    @Override
    public boolean isIOSDormant() {
        if (!isShipped()) {
            return false;
        }
        if (ships[0].shippedTs <= 0) {
            return false;
        }

        long interval = WrendaCommonUtils.calTimeInterval(ships[0].shippedTs, serverDate);
        if (interval > 60) {
            return false;
        }

        return  true;
    }

    /**
     * The compareTo tests depend on the declared order of OrderStateType: states declared up to
     * printing need showCanceledButton, and later states only need every ship to be non-dormant.
     */
    @Override
    public boolean showCanceled(){

        // A cancelled order returns the server flag directly and never reaches the ordering
        // checks.
        if (orderState.equals(OrderStateType.canceled)) {
            return showCanceledButton;
        }
        if (orderState.compareTo(OrderStateType.printing) <= 0 && showCanceledButton) {
            AppLogger.debug("FPOrder", "is not show cancel");
            return true;
        }
        if (orderState.compareTo(OrderStateType.printing) > 0 && !isDormant()) {
            AppLogger.debug("FPOrder", "is not dormant");
            return true;
        }
        return false;
    }

    /**
     * Only index 5 can show the preview, and then only if the content is neither blocked nor has
     * its photos removed.
     */
    @Override
    public boolean showPreviewButton(int index) {
        return (index == 5 && !contentBlocked && !photosRemoved);
    }

    /**
     * With an item whose state is 9, the answer is false whatever the order state.
     */
    @Override
    public boolean showCancelButton(Item item, Ship ship) {
        if (item != null) {
            if (item.state == 9) {
                return false;
            }
        }

        // In auto_sending or printing, the server flag decides. Otherwise the order must be
        // shipped, and dormancy is checked on all ships when ship is null or on the given ship
        // alone.
        if (orderState ==  OrderStateType.auto_sending || orderState ==  OrderStateType.printing) {
            if (showCanceledButton) {
                return true;
            }
        } else if (ship == null) {
            // For example, a shipped order whose second ship is shipped_dormant gives false here,
            // even if the first ship is active.
            if (orderState == OrderStateType.shipped && !isDormant()) {
                return true;
            }
        } else if (orderState == OrderStateType.shipped && ship.getStateType() != Ship.ShipStateType.shipped_dormant) {
            return true;
        }
        return false;
    }

    /**
     * The index is ignored; the answer comes from the base class's showReorder.
     */
    @Override
    public boolean showReOrderButton(int index) {
        return showReorder();
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public FPOrder(){
    }

    /**
     * super(in) must run first because the base class wrote its fields first in writeToParcel.
     * Each boolean comes back from one byte, with nonzero meaning true.
     */
    protected FPOrder(Parcel in) {
        super(in);
        this.albumId = in.readString();
        this.isDesignatedVendor = in.readByte() != 0;
        this.isDesignatedProduct = in.readByte() != 0;
        this.isReprinted = in.readByte() != 0;
        this.previewUrl = in.readString();
        this.items = in.createTypedArrayList(FPOrder.Item.CREATOR);
        this.reprints = in.createTypedArrayList(FPOrder.Reprint.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.albumId);
        dest.writeByte((byte) (this.isDesignatedVendor ? 1 : 0));
        dest.writeByte((byte) (this.isDesignatedProduct ? 1 : 0));
        dest.writeByte((byte) (this.isReprinted ? 1 : 0));
        dest.writeString(this.previewUrl);
        // Typed lists written here are read back with each nested class's CREATOR in the
        // constructor above.
        dest.writeTypedList(this.items);
        dest.writeTypedList(this.reprints);
    }

    public static final Parcelable.Creator<FPOrder> CREATOR = new Parcelable.Creator<FPOrder>() {
        @Override
        public FPOrder createFromParcel(Parcel source) {
            return new FPOrder(source);
        }

        @Override
        public FPOrder[] newArray(int size) {
            return new FPOrder[size];
        }
    };

    public static class Item implements Parcelable {
        public int attempt;
        public String itemId;
        public String title;
        public int productTypeId;
        public int productTypeIdSecondary;
        public int quantity;
        public int state;

        public Item() {
        }

        /**
         * Missing numeric keys become 0 and missing strings become empty, so callers such as
         * showCancelButton see state 0 rather than an error.
         */
        public static Item loadFromJson(JSONObject json) {
            Item item = new Item();
            item.attempt = json.optInt("attempt");
            item.itemId = json.optString("id");
            item.title = json.optString("title");
            item.productTypeId = json.optInt("product_type_id");
            item.productTypeIdSecondary = json.optInt("product_type_id_2");
            item.quantity = json.optInt("quantity");
            item.state = json.optInt("state");
            return item;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side alone
         * shifts every later value.
         */
        protected Item(Parcel in) {
            this.attempt = in.readInt();
            this.itemId = in.readString();
            this.title = in.readString();
            this.productTypeId = in.readInt();
            this.productTypeIdSecondary = in.readInt();
            this.quantity = in.readInt();
            this.state = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.attempt);
            dest.writeString(this.itemId);
            dest.writeString(this.title);
            dest.writeInt(this.productTypeId);
            dest.writeInt(this.productTypeIdSecondary);
            dest.writeInt(this.quantity);
            dest.writeInt(this.state);
        }

        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    public static class Reprint implements Parcelable {
        public int count;
        public String reference;
        public String title;
        public int productTypeId;
        public String thumbnailUrl;
        public String dateReprinted;
        public int quantity;
        public int state;
        public String note;

        public Reprint() {
        }

        /**
         * Mirrors Reprint.writeToParcel field by field. Any new field must be added at the same
         * position in both methods.
         */
        protected Reprint(Parcel in) {
            this.count = in.readInt();
            this.reference = in.readString();
            this.title = in.readString();
            this.productTypeId = in.readInt();
            this.thumbnailUrl = in.readString();
            this.dateReprinted = in.readString();
            this.quantity = in.readInt();
            this.state = in.readInt();
            this.note = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.count);
            dest.writeString(this.reference);
            dest.writeString(this.title);
            dest.writeInt(this.productTypeId);
            dest.writeString(this.thumbnailUrl);
            dest.writeString(this.dateReprinted);
            dest.writeInt(this.quantity);
            dest.writeInt(this.state);
            dest.writeString(this.note);
        }

        public static final Parcelable.Creator<Reprint> CREATOR = new Parcelable.Creator<Reprint>() {
            @Override
            public Reprint createFromParcel(Parcel source) {
                return new Reprint(source);
            }

            @Override
            public Reprint[] newArray(int size) {
                return new Reprint[size];
            }
        };
    }
}
