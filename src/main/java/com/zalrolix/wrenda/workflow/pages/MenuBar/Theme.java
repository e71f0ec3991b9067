/*
 * Describes a theme: a background spec that bundles an ordered list of page backgrounds and a
 * cover background, both looked up by name in DeveloperPreferences while a JSON entry is parsed.
 * Names starting with "#" resolve as colours, names starting with "theme_" are skipped, and all
 * other names resolve as patterns. The cover falls back to a white colour background when its name
 * is empty or starts with "theme_". Equality and hashing use the type and the name, ignoring case.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Theme extends BackgroundSpec {
    private String name;
    private String icon;
    private String rasterColor;
    /**
     * Keeps page_loop order but leaves out empty names, "theme_" names and failed lookups, so it
     * can be shorter than the JSON array. For example, ["#fff", "theme_x", "dots"] yields at most
     * two items.
     */
    private List<BackgroundSpec> items = new ArrayList<BackgroundSpec>();
    private BackgroundSpec coverBg = null;

    public Theme(JSONObject data) {
        super(data);
        // Overwrites the inherited type field after the base constructor has run.
        type = BackgroundType.THEME;
        name = data.optString("name");
        icon = data.optString("icon");

        JSONArray page_loop = data.optJSONArray("page_loop");
        if (page_loop != null && page_loop.length() > 0) {
            for (int i = 0; i < page_loop.length(); i++) {
                String pageBgName = page_loop.optString(i);
                if (!TextUtils.isEmpty(pageBgName)) {
                    if (pageBgName.startsWith("#")) {
                        // A colour lookup that returns null adds nothing to the list.
                        ColorBackground bg = DeveloperPreferences.getColorByName(pageBgName);
                        if (bg != null) {
                            items.add(bg);
                        }
                    } else if (pageBgName.startsWith("theme_")) {
                        // no support for now
                    } else {
                        PatternBackground bg = DeveloperPreferences.getPatternByName(pageBgName);
                        if (bg != null) {
                            items.add(bg);
                        }
                    }
                }
            }
        }

        // A missing "cover" key gives an empty string and therefore the white fallback.
        coverBg = resolveCover(data.optString("cover"));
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

    public List<BackgroundSpec> getItems() {
        // Returns the field itself, so changes a caller makes to the list change the theme.
        return items;
    }

    public BackgroundSpec getCoverBg() {
        return coverBg;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (this.getClass() != obj.getClass()) { return false; }
        Theme rhs = (Theme) obj;
        // Equal when the types match and the names match ignoring case, or when the base class
        // equality holds.
        return (rhs.getType() == this.getType() && rhs.getName().equalsIgnoreCase(name)) || (super.equals(obj));
    }

    private BackgroundSpec resolveCover(String bgName) {
        // The cover is null when a colour or pattern lookup returns null; the white fallback
        // covers only empty names and "theme_" names.
        if (!TextUtils.isEmpty(bgName)) {
            if (bgName.startsWith("#")) {
                return DeveloperPreferences.getColorByName(bgName);
            } else if (!bgName.startsWith("theme_")) {
                return DeveloperPreferences.getPatternByName(bgName);
            }
        }
        // Built from white's own hex string, so the string constructor's check passes and it takes
        // white's caption and raster colours from DeveloperPreferences.
        return new ColorBackground(DeviceUtils.hexStringForColor(Color.WHITE));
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
