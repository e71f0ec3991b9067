package com.zalrolix.wrenda.mode;

/**
 * A text slot of a layout template: its area (inherited, imagePath holds the slot name such as
 * "t0") and the caption defaults the template gives it. Filled by LayoutTemplate.parseLayoutMode.
 */
public class CaptionSlot extends PhotoSlot {
    private static final long serialVersionUID = 1L;

    /**
     * What a text slot shows. Social books fill Comments, Date, Like and Location captions from
     * the photo's data; Normal slots hold the user's own text. Stored as the template's "type".
     */
    public enum CaptionType {
        Normal("normal"), Comments("comments"), Date("date"), Like("like"), Location("location");

        private String value;

        private CaptionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches ignoring case; null or unknown text gives Normal.
         */
        public static CaptionType fromString(String text) {
            if (text != null) {
                for (CaptionType type : CaptionType.values()) {
                    if (text.equalsIgnoreCase(type.value)) {
                        return type;
                    }
                }
            }
            return Normal;
        }
    }

    public String text;
    public String placeHolder;
    public String fontFace;
    public WDCaption.Alignment alignment;
    public WDCaption.VerticalAlign verticalAlignment;
    public WDCaption.TextSize textSize;
    public float maxHeight;
    public double leading;
    public int textTracking = -10000;
    public float textTopOffset;
    public String color;
    public CaptionType captionType = CaptionType.Normal;
    public String ref = "";
    public String titleSid;
    public boolean multiLines = false;

    public CaptionSlot() {
    }
}
