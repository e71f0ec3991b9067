/*
 * Describes a pattern-image background read from one JSON entry: name, icon, the pattern file with
 * optional separate cover and back files, a light-colour flag, caption colours and a raster
 * colour. When the cover or back file is missing, it falls back to the main pattern file. Equality
 * and hashing use the type and the name, ignoring case.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatternBackground extends BackgroundSpec {
    /**
     * These null defaults are overwritten in the constructor by optString, which returns an empty
     * string for absent keys.
     */
    private String name = null;
    private String icon = null;
    private String patternFile = null;
    private String patternCoverFile = null;
    private String patternBackFile = null;
    private int captionColors[] = null;
    /**
     * The true default does not survive construction: optBoolean returns false when "isLightColor"
     * is absent.
     */
    private boolean lightColor = true;
    private String ipsPattern;
    private String rasterColor = null;

    public PatternBackground(JSONObject data) {
        super(data);
        ipsPattern = data.optString("ipsPattern");
        name = data.optString("name");
        icon = data.optString("icon");
        patternFile = data.optString("patternFile");
        // Overwrites the inherited type field after the base constructor has run.
        type = BackgroundType.PATTERN;
        lightColor = data.optBoolean("isLightColor");
        patternCoverFile = data.optString("patternCoverFile");
        patternBackFile = data.optString("patternBackFile");
        // If patternFile is "p.png" and no "patternCoverFile" is given, the cover file becomes
        // "p.png"; the back file follows the same rule.
        if (TextUtils.isEmpty(patternCoverFile)) {
            patternCoverFile = patternFile;
        }
        if (TextUtils.isEmpty(patternBackFile)) {
            patternBackFile = patternFile;
        }

        JSONArray caption = data.optJSONArray("caption");
        if (caption != null) {
            captionColors = new int[caption.length()];
            for (int i = 0; i < caption.length(); i++) {
                // There is no per-entry fallback here: if an entry throws while parsing, the
                // exception leaves the constructor.
                captionColors[i] = DeviceUtils.colorWithHexString(caption.optString(i));
            }
        }
        rasterColor = data.optString("raster_color");
        try {
            // The raster colour is only checked by parsing; an empty or unparseable value becomes
            // null.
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

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getPatternFile() {
        return patternFile;
    }

    public String getPatternCoverFile() {
        return patternCoverFile;
    }

    public String getPatternBackFile() {
        return patternBackFile;
    }

    public boolean isLightColor() {
        return lightColor;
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
        PatternBackground rhs = (PatternBackground) obj;
        // Equal when the types match and the names match ignoring case, or when the base class
        // equality holds.
        return (rhs.getType() == this.getType() && rhs.getName().equalsIgnoreCase(name)) || (super.equals(obj));
    }

    @Override
    public int hashCode() {
        int result = ((getType() == null) ? 0 : getType().ordinal()) * 31 + 17;
        // Upper-casing the name keeps the hash consistent with the case-insensitive name
        // comparison in equals.
        result = ((name == null) ? 0 : name.toUpperCase().hashCode()) * 31 + result;
        return result;
    }
}
