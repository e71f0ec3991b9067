/*
 * Holds a spine label as three plain fields (font, text and colour). It starts from the Hind
 * Medium font, empty text and "#000000", and passes the fields through Android parcels in a fixed
 * order.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

public class WDCoverSpine implements Parcelable {

    private CaptionFont font;
    private String text;
    private String color;

    public WDCoverSpine() {
        font = FontManager.getInstance().getFont("Hind Medium");
        text = "";
        color = "#000000";
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other mixes up text and colour.
     */
    protected WDCoverSpine(Parcel in) {
        font = (CaptionFont) in.readSerializable();
        text = in.readString();
        color = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CaptionFont is written with Java serialization, so it must be Serializable.
        dest.writeSerializable(font);
        dest.writeString(text);
        dest.writeString(color);
    }

    public static final Creator<WDCoverSpine> CREATOR = new Creator<WDCoverSpine>() {
        @Override
        public WDCoverSpine createFromParcel(Parcel in) {
            return new WDCoverSpine(in);
        }

        @Override
        public WDCoverSpine[] newArray(int size) {
            return new WDCoverSpine[size];
        }
    };

    /**
     * Takes the other spine's values by reference, so both spines share the same CaptionFont
     * object.
     */
    public void doCopy(WDCoverSpine coverSpine) {
        font = coverSpine.getFont();
        text = coverSpine.getText();
        color = coverSpine.getColor();
    }

    public CaptionFont getFont() {
        return font;
    }

    public void setFont(CaptionFont font) {
        this.font = font;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
