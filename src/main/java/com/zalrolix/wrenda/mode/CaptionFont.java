package com.zalrolix.wrenda.mode;

import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * One entry of the caption font catalogue (FontManager): its names, where its file comes from
 * (an asset path or a remote url; system fonts have none) and the metrics captions are laid out
 * with. Built with FontInfoBuilder; not changed afterward.
 */
public class CaptionFont implements Serializable {
    private static final long serialVersionUID = 1L;

    private String font_display_name = "";
    private String font_export_name = "";
    private String font_name = "";
    private boolean is_hidden;
    private boolean is_system_font;
    private int text_tracking;
    private String url = "";
    private float bounding_box = 1f;
    private float size_scale = 1f;
    private float texttopoffset;

    private CaptionFont() {
    }

    public String getFont_display_name() {
        return font_display_name;
    }

    /**
     * The name saved with captions and sent with the book.
     */
    public String getFont_export_name() {
        return font_export_name;
    }

    public String getFont_name() {
        return font_name;
    }

    public boolean isIs_hidden() {
        return is_hidden;
    }

    public boolean isIs_system_font() {
        return is_system_font;
    }

    public int getText_tracking() {
        return text_tracking;
    }

    public String getUrl() {
        return url;
    }

    public float getBounding_box() {
        return bounding_box;
    }

    public float getSize_scale() {
        return size_scale;
    }

    public float getTexttopoffset() {
        return texttopoffset;
    }

    /**
     * A system font, or one without a file, is created by its name from the system's fonts.
     * Others come from FontManager's cache (assets or downloaded files); null while a remote font
     * is still downloading.
     */
    public Typeface getTypeface() {
        if (is_system_font || TextUtils.isEmpty(url)) {
            return Typeface.create(font_name, Typeface.NORMAL);
        }
        return FontManager.getInstance().getTypeface(url);
    }

    public static class FontInfoBuilder {
        private final CaptionFont font = new CaptionFont();

        public FontInfoBuilder withFont_display_name(String font_display_name) {
            font.font_display_name = font_display_name;
            return this;
        }

        public FontInfoBuilder withFont_export_name(String font_export_name) {
            font.font_export_name = font_export_name;
            return this;
        }

        public FontInfoBuilder withFont_name(String font_name) {
            font.font_name = font_name;
            return this;
        }

        public FontInfoBuilder withIs_hidden(boolean is_hidden) {
            font.is_hidden = is_hidden;
            return this;
        }

        public FontInfoBuilder withIs_system_font(boolean is_system_font) {
            font.is_system_font = is_system_font;
            return this;
        }

        public FontInfoBuilder withText_tracking(int text_tracking) {
            font.text_tracking = text_tracking;
            return this;
        }

        public FontInfoBuilder withUrl(String url) {
            font.url = url;
            return this;
        }

        public FontInfoBuilder withBounding_box(float bounding_box) {
            font.bounding_box = bounding_box;
            return this;
        }

        public FontInfoBuilder withSize_scale(float size_scale) {
            font.size_scale = size_scale;
            return this;
        }

        public FontInfoBuilder withTexttopoffset(float texttopoffset) {
            font.texttopoffset = texttopoffset;
            return this;
        }

        public CaptionFont build() {
            return font;
        }
    }
}
