/*
 * Describes a solid-colour background, built either from a JSON entry or from a bare hex string,
 * and keeps the hex text, an optional array of caption colours and an optional raster colour. The
 * JSON constructor reads every value from the data. The string constructor checks the hex, falls
 * back to white, and looks the caption and raster colours up in DeveloperPreferences. Equality and
 * hashing both ignore the case of the hex text.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColorBackground extends BackgroundSpec {
    private String colorHex;
    private int captionColors[];
    private String rasterColor;

    public ColorBackground(JSONObject data) {
        super(data);
        // optString yields an empty string rather than null when "name" is absent, so colorHex is
        // never null on this path.
        colorHex = data.optString("name");
        JSONArray caption = data.optJSONArray("caption");
        // Without a "caption" array, captionColors stays null rather than empty.
        if (caption != null) {
            captionColors = new int[caption.length()];
            for (int i = 0; i < caption.length(); i++) {
                try {
                    captionColors[i] = DeviceUtils.colorWithHexString(caption.optString(i));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // An entry that fails to parse becomes white instead of aborting the loop, so
                    // the array length always equals the JSON array length.
                    captionColors[i] = Color.WHITE;
                }
            }
        }
        rasterColor = data.optString("raster_color");
        try {
            // The parse result is discarded; it only checks the text. An empty or unparseable
            // raster colour ends up null, which is how callers see "no raster colour".
            if (!TextUtils.isEmpty(rasterColor)) {
                DeviceUtils.colorWithHexString(rasterColor);
            } else {
                rasterColor = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            rasterColor = null;
        }
    }

    public ColorBackground(String colorHex) {
        super(null);
        try {
            DeviceUtils.colorWithHexString(colorHex);
            this.colorHex = colorHex;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any hex that throws while parsing is replaced by white's hex string.
            this.colorHex = DeviceUtils.hexStringForColor(Color.WHITE);
        }
        // Both lookups use the checked hex, so bad input yields white's caption and raster
        // colours.
        this.captionColors = DeveloperPreferences.getCatptionColors(this.colorHex);
        this.rasterColor = DeveloperPreferences.getRasterColorForBgColor(this.colorHex);
    }

    public String getColorHex() {
        return colorHex;
    }

    public int getColorInt() {
        // Parses the stored hex on every call; nothing is cached.
        return DeviceUtils.colorWithHexString(this.colorHex);
    }

    public int[] getCaptionColors() {
        return captionColors;
    }

    public String getRasterColor() {
        return rasterColor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (this.getClass() != obj.getClass()) { return false; }
        ColorBackground rhs = (ColorBackground) obj;
        // Equal when the types match and the hex strings match ignoring case (for example
        // "#ff0000" and "#FF0000"), or when the base class equality holds.
        return (rhs.getType() == this.getType() && rhs.getColorHex().equalsIgnoreCase(colorHex)) || (super.equals(obj));
    }

    @Override
    public int hashCode() {
        int result = ((getType() == null) ? 0 : getType().ordinal()) * 31 + 17;
        // Upper-casing before hashing gives hex strings that differ only in case the same hash,
        // which keeps hashCode consistent with the case-insensitive equals.
        result = ((colorHex == null) ? 0 : colorHex.toUpperCase().hashCode()) * 31 + result;
        return result;
    }
}
