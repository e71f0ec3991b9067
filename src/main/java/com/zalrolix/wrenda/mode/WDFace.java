/*
 * Holds a rectangle of four doubles and moves it between JSON, Android parcels and Java
 * serialization. loadFromJSONObject and toJSONObject use the keys x, y, width and height. The
 * parcel constructor and writeToParcel must read and write the four values in the same order.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WDFace implements Parcelable, Serializable {

    public static final Creator<WDFace> CREATOR = new Creator<WDFace>() {
        @Override
        public WDFace createFromParcel(Parcel in) {
            return new WDFace(in);
        }

        @Override
        public WDFace[] newArray(int size) {
            return new WDFace[size];
        }
    };

    public double x;
    public double y;
    public double width;
    public double height;

    public WDFace() {
    }

    protected WDFace(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
        width = in.readDouble();
        height = in.readDouble();
    }

    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("x", x);
            object.put("y", y);
            object.put("width", width);
            object.put("height", height);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Missing keys default to -1, but only width and height are checked:
     * {"x":3,"width":-1,"height":8} yields null, while a missing x alone still yields a face with
     * x = -1.
     */
    public static WDFace loadFromJSONObject(JSONObject object) {
        WDFace face = new WDFace();
        face.x = object.optDouble("x", -1);
        face.y = object.optDouble("y", -1);
        face.width = object.optDouble("width", -1);
        face.height = object.optDouble("height", -1);

        if (face.width < 0 || face.height < 0) {
            return null;
        }

        return face;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeDouble(width);
        dest.writeDouble(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "x: %f, y: %f, w: %f, h: %f", x, y, width, height);
    }
}
