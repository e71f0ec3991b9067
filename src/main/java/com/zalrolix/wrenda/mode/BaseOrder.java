/*
 * Models an order with its flags, server time, shipment records and state, which the UI reads to
 * decide which buttons and status lines to show. convertOrderStateType maps the integer state code
 * to OrderStateType. Several checks compare orderState by enum order, so auto_sending and printing
 * count as earlier than shipped, canceled, on_hold and error. The nested Ship holds per-shipment
 * data built from JSON by loadFromJson, and ShipStatus carries the title and subtitle built by
 * getShipStatusInfo. Each Parcelable class reads its fields from a Parcel in the same order
 * writeToParcel writes them, so the two must change together.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseOrder implements Parcelable {
    protected String orderId;
    protected String dateOrdered;
    protected String orderCode;
    protected boolean paid;
    protected boolean printableReady;
    protected boolean albumReady;
    protected boolean canCancel;
    protected boolean canChangeAddress;
    /**
     * Reference time for isIOSDormant, measured against the first ship's shipped timestamp.
     */
    protected long serverDate;
    protected String addressId;
    protected boolean photosRemoved;
    protected boolean contentBlocked;
    /**是否可以改地址*/
    protected boolean showAddressChange;

    protected boolean showCanceledButton;
    protected boolean reorderable;
    protected String productTypeCode;

    // auto_sending
    protected int state = 16;

    /**
     * May be null. Most checks read only ships[0]; isDormant scans every entry.
     */
    protected Ship[] ships;

    /**
     * Set to auto_sending by the public constructor and read from the Parcel otherwise.
     * showCanceled and showChangeAddress compare it with compareTo, so the enum's declaration
     * order matters.
     */
    public OrderStateType orderState;
    /**订单状态类型*/
    public enum OrderStateType {
        /**
         * Declaration order gives the compareTo order: auto_sending < printing < shipped <
         * canceled < on_hold < error. Reordering or inserting constants changes showCanceled and
         * showChangeAddress.
         */
        auto_sending,
        printing,
        shipped,
        canceled,
        on_hold,
        error
    }

    /**
     * 订单运输状态
     */
    public static class Ship implements Parcelable{
        /**
         * Parsed from the state string by convertShipStateType; any unrecognised string becomes
         * error.
         */
        public enum ShipStateType{
            shipped_not_late,
            shipped_late,
            shipped_very_late,
            shipped_dormant,
            error
        }

        public String attempt;
        public String productTypeId;
        public String trackingNo;
        /**
         * Starts as an empty array, so a Ship whose JSON has no tracking list still carries a
         * non-null array.
         */
        public String[] trackingNumbers = new String[0];
        public boolean shipped;
        public boolean delivered;
        public String shippedDate;
        public String deliveredDate;
        public long shippedTs;
        public long deliveredTs;
        public String state;
        /**
         * Default for a new Ship only; loadFromJson replaces it with the parsed state.
         */
        public ShipStateType stateType = ShipStateType.shipped_not_late;

        public Ship() {

        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; the enum travels as a
         * Serializable.
         */
        protected Ship(Parcel in) {
            attempt = in.readString();
            productTypeId = in.readString();
            trackingNo = in.readString();
            trackingNumbers = in.createStringArray();
            shipped = in.readByte() != 0;
            delivered = in.readByte() != 0;
            shippedDate = in.readString();
            deliveredDate = in.readString();
            shippedTs = in.readLong();
            deliveredTs = in.readLong();
            state = in.readString();
            stateType = (ShipStateType) in.readSerializable();
        }

        public static final Creator<Ship> CREATOR = new Creator<Ship>() {
            @Override
            public Ship createFromParcel(Parcel in) {
                return new Ship(in);
            }

            @Override
            public Ship[] newArray(int size) {
                return new Ship[size];
            }
        };

        public ShipStateType getStateType() {
            return stateType;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.attempt);
            dest.writeString(this.productTypeId);
            dest.writeString(this.trackingNo);
            dest.writeStringArray(this.trackingNumbers);
            dest.writeByte(this.shipped ? (byte) 1 : (byte) 0);
            dest.writeByte(this.delivered ? (byte) 1 : (byte) 0);
            dest.writeString(this.shippedDate);
            dest.writeString(this.deliveredDate);
            dest.writeLong(this.shippedTs);
            dest.writeLong(this.deliveredTs);
            dest.writeString(this.state);
            dest.writeSerializable(stateType);
        }

        /**
         * Missing keys fall back to defaults: empty strings, 0 timestamps and false flags. A Ship
         * built from an empty object therefore has state error.
         */
        public static Ship loadFromJson(JSONObject object) {
            Ship ship = new Ship();
            ship.attempt = object.optString("attempt");
            ship.deliveredDate = object.optString("delivered");
            // The JSON timestamp is scaled by 1000 before storing, so 1500 becomes 1500000. A
            // missing value stays 0, which isIOSDormant treats as having no shipped time.
            ship.deliveredTs = object.optLong("delivered_ts") * 1000;
            ship.shippedDate = object.optString("shipped");
            ship.shippedTs = object.optLong("shipped_ts") * 1000;
            ship.delivered = WrendaCommonUtils.optBoolean(object, "is_delivered", false);
            ship.shipped = WrendaCommonUtils.optBoolean(object, "is_shipped", false);
            ship.productTypeId = object.optString("product_type_id");
            ship.trackingNo = object.optString("tracking_no");
            JSONArray trackNumbers = object.optJSONArray("tracking_no_list");
            // The default array is replaced only for a non-empty list; otherwise the empty default
            // stays.
            if (trackNumbers != null && trackNumbers.length() > 0) {
                ship.trackingNumbers = new String[trackNumbers.length()];
                for (int i = 0; i < trackNumbers.length(); i++) {
                    ship.trackingNumbers[i] = trackNumbers.optString(i);
                }
            }

            ship.state = object.optString("state");
            ship.stateType = convertShipStateType(ship.state);
            return ship;
        }

        /**
         * Matching is exact and case-sensitive, so "late" or "Not late" maps to error. A null
         * string throws NullPointerException in the switch.
         */
        public static ShipStateType convertShipStateType(String strType) {
            ShipStateType stateType = ShipStateType.error;
            switch (strType) {
                case "Not Late":
                    stateType = ShipStateType.shipped_not_late;
                    break;

                case "Late":
                    stateType = ShipStateType.shipped_late;
                    break;

                case "Very Late":
                    stateType = ShipStateType.shipped_very_late;
                    break;

                case "Dormant":
                    stateType = ShipStateType.shipped_dormant;
                    break;
            }
            return stateType;
        }
    }

    /**
     * Mirrors writeToParcel field for field. ships are rebuilt with Ship.CREATOR to match
     * writeTypedArray.
     */
    protected BaseOrder(Parcel in) {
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
        ships = in.createTypedArray(Ship.CREATOR);
        orderState = (OrderStateType) in.readSerializable();
        productTypeCode = in.readString();
    }

    /**
     * Leaves ships null and every flag false; only orderState is given a value.
     */
    public BaseOrder() {
        orderState = OrderStateType.auto_sending;
    }

    /**
     * A canceled order shows the button only when showCanceledButton is set. auto_sending and
     * printing show it only with that flag. shipped, on_hold and error show it whenever no ship is
     * dormant, regardless of the flag. Example: a shipped order with one dormant ship returns
     * false, and a printing order without the flag also returns false.
     */
    public boolean showCanceled() {
        if (orderState.equals(OrderStateType.canceled)) {
            return showCanceledButton;
        } else {
            if (orderState.compareTo(OrderStateType.printing) <= 0 && showCanceledButton) {
                //印刷中可以显示cancel
                AppLogger.debug("BaseOrder", "is not show cancel");
                return true;
            } else {
                //非dormant状态可以显示cancel
                if (orderState.compareTo(OrderStateType.printing) > 0 && !isDormant()) {
                    AppLogger.debug("BaseOrder", "is not dormant");
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * canceled and shipped never allow an address change, on_hold and error always do, and
     * auto_sending and printing defer to showAddressChange.
     */
    public boolean showChangeAddress() {
        if (orderState == OrderStateType.canceled) return false;
        if (orderState == OrderStateType.shipped) return false;
        //状态在printing之后时为true
        if (orderState.compareTo(OrderStateType.printing) > 0) return true;
        return showAddressChange;
    }

    /**
     * 属于shipped状态
     */
    public boolean isShipped() {
        // Only the first ship decides; the result is false for null or empty ships.
        if (ships != null && ships.length >= 1) return ships[0].shipped;
        return false;
    }

    /**
     * 已发货，且发货时间与服务器时间的间隔不超过60
     */
    public boolean isIOSDormant() {
        // Requires the first ship to be shipped with a positive shipped time. The gap to
        // serverDate, as measured by WrendaCommonUtils.calTimeInterval, must be at most 60 in that
        // method's units.
        if (!isShipped()) return false;
        if (ships[0].shippedTs <= 0) return false;
        return WrendaCommonUtils.calTimeInterval(ships[0].shippedTs, serverDate) <= 60;
    }

    public String getId() {
        return orderId;
    }

    public String getDate_ordered() {
        return dateOrdered;
    }

    public long getServer_date() {
        return serverDate;
    }

    public void setServer_date(long ts) {
        serverDate = ts;
    }

    public String getAddress_id() {
        return addressId;
    }

    /**
     * Raw code. This class never derives orderState from it; convertOrderStateType does the
     * mapping.
     */
    public int getState() {
        return state;
    }

    public boolean isCancelled() {
        return orderState == OrderStateType.canceled;
    }

    /**
     * 可以修改地址
     */
    public boolean isCan_change_address() {
        return canChangeAddress;
    }

    public Ship[] getShips() {
        return ships;
    }

    public boolean is_printable_ready() {
        return printableReady;
    }

    public boolean is_album_ready() {
        return albumReady;
    }

    public boolean isCan_cancel() {
        return canCancel;
    }

    public boolean is_photos_removed() {
        return photosRemoved;
    }

    public boolean isContent_block() {
        return contentBlocked;
    }

    public OrderStateType getOrderStateType() {
        return orderState;
    }

    /**
     * Unlike isShipped, this checks every ship and returns true if any one is dormant. Returns
     * false for null ships.
     */
    public boolean isDormant() {
        if (ships != null) {
            for (int i = 0; i < ships.length; i++) {
                if (ships[i].stateType == Ship.ShipStateType.shipped_dormant) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The base version never shows a per-item cancel button.
     */
    public boolean showCancelButton(FPOrder.Item item, Ship ship) {
        return false;
    }

    /**
     * index is ignored here; the answer is the order-wide reorderable flag.
     */
    public boolean showReOrderButton(int index) {
        return showReorder();
    }

    public boolean showPreviewButton(int index) {
        return false;
    }

    public boolean showReorder() {
        return reorderable;
    }

    /**
     * Maps codes 16, 8, 6, 9 and 13 to states; any other code, for example 7, becomes error.
     */
    public static OrderStateType convertOrderStateType(int orderState) {
        OrderStateType state = OrderStateType.error;
        switch (orderState) {
            case 16:
                state = OrderStateType.auto_sending;
                break;

            case 8:
                state = OrderStateType.printing;
                break;

            case 6:
                state = OrderStateType.shipped;
                break;

            case 9:
                state = OrderStateType.canceled;
                break;

            case 13:
                state = OrderStateType.on_hold;
                break;
        }
        return state;
    }

    /**
     * Parcelable title and subtitle pair filled by getShipStatusInfo.
     */
    public static class ShipStatus implements Parcelable {
        public String title;
        public String subtitle;

        public ShipStatus() {

        }

        protected ShipStatus(Parcel in) {
            title = in.readString();
            subtitle = in.readString();
        }

        public static final Creator<ShipStatus> CREATOR = new Creator<ShipStatus>() {
            @Override
            public ShipStatus createFromParcel(Parcel in) {
                return new ShipStatus(in);
            }

            @Override
            public ShipStatus[] newArray(int size) {
                return new ShipStatus[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(subtitle);
        }
    }

    /**
     * 订单运输状态的显示信息
     */
    public ShipStatus getShipStatusInfo() {
        // Title and subtitle stay null when there are no ships, unless the on_hold or canceled
        // override below applies.
        ShipStatus statusInfo = new ShipStatus();

        if (null != getShips() && getShips().length > 0) {
            Ship ship = getShips()[0];
            // Neither shipped nor delivered shows as printing with the arrival date. Shipped but
            // not delivered shows the ship date with the arrival date, or with the delivered date
            // when the ship is dormant. Delivered shows the ship and delivered dates whether or
            // not shipped is set.
            if (!ship.shipped && !ship.delivered) {
                statusInfo.title = RegionHelper.getString(R.string.TXT_PRINTING);
                statusInfo.subtitle = RegionHelper.getString(R.string.TXT_ARRIVE_BY) + " " + ship.deliveredDate;
            } else if (ship.shipped && !ship.delivered) {
                if (Ship.ShipStateType.shipped_dormant == ship.stateType) {
                    statusInfo.title = RegionHelper.getString(R.string.TXT_SHIP_ON) + " " + ship.shippedDate;
                    statusInfo.subtitle = RegionHelper.getString(R.string.TXT_DELIVERED_ON) + " " + ship.deliveredDate;
                } else {
                    //shipped
                    statusInfo.title = RegionHelper.getString(R.string.TXT_SHIP_ON) + " " + ship.shippedDate;
                    statusInfo.subtitle = RegionHelper.getString(R.string.TXT_ARRIVE_BY) + " " + ship.deliveredDate;
                }
            } else if (ship.delivered) {
                statusInfo.title = RegionHelper.getString(R.string.TXT_SHIP_ON) + " " + ship.shippedDate;
                statusInfo.subtitle = RegionHelper.getString(R.string.TXT_DELIVERED_ON) + " " + ship.deliveredDate;
            } else if (!TextUtils.isEmpty(ship.shippedDate) && !TextUtils.isEmpty(ship.deliveredDate)) {
            }
        }

        // This runs after the ship branch, so on_hold and canceled replace any ship text and clear
        // the subtitle.
        if (getOrderStateType() == OrderStateType.on_hold) {
            statusInfo.title = RegionHelper.getString(R.string.TXT_ON_HOLD);
            statusInfo.subtitle = null;
        } else if (getOrderStateType() == OrderStateType.canceled) {
            statusInfo.title = RegionHelper.getString(R.string.TXT_ORDER_STATE_CANCLLED);
            statusInfo.subtitle = null;
        }

        return statusInfo;
    }


    /**
     * Decided by runtime class: WDOrder instances give PB, and every other order, BaseOrder
     * included, gives FP.
     */
    public PAProductManager.eFreeprints_ProductType getOrderProductType() {
        if (this instanceof WDOrder) {
            return PAProductManager.eFreeprints_ProductType.PB;
        } else {
            return PAProductManager.eFreeprints_ProductType.FP;
        }
    }

    /**
     * Decided by productTypeCode instead: only "FP", in any letter case, gives FP. Null, empty or
     * any other code gives PB.
     */
    public PAProductManager.eFreeprints_ProductType getOrderType() {
        if (!TextUtils.isEmpty(productTypeCode) && productTypeCode.equalsIgnoreCase("FP")) return PAProductManager.eFreeprints_ProductType.FP;
        return PAProductManager.eFreeprints_ProductType.PB;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the wire format read back by the Parcel constructor. A new field must go
     * at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(dateOrdered);
        dest.writeString(orderCode);
        dest.writeByte(paid ? (byte) 1 : (byte) 0);
        dest.writeByte(printableReady ? (byte) 1 : (byte) 0);
        dest.writeByte(albumReady ? (byte) 1 : (byte) 0);
        dest.writeByte(canCancel ? (byte) 1 : (byte) 0);
        dest.writeByte(canChangeAddress ? (byte) 1 : (byte) 0);
        dest.writeLong(serverDate);
        dest.writeString(addressId);
        dest.writeByte(photosRemoved ? (byte) 1 : (byte) 0);
        dest.writeByte(contentBlocked ? (byte) 1 : (byte) 0);
        dest.writeByte(showAddressChange ? (byte) 1 : (byte) 0);
        dest.writeByte(showCanceledButton ? (byte) 1 : (byte) 0);
        dest.writeByte(reorderable ? (byte) 1 : (byte) 0);
        dest.writeInt(state);
        dest.writeTypedArray(ships, flags);
        dest.writeSerializable(orderState);
        dest.writeString(productTypeCode);
    }

    public static final Creator<BaseOrder> CREATOR = new Creator<BaseOrder>() {
        @Override
        public BaseOrder createFromParcel(Parcel in) {
            return new BaseOrder(in);
        }

        @Override
        public BaseOrder[] newArray(int size) {
            return new BaseOrder[size];
        }
    };
}
