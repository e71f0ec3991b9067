/*
 * An area with a title, empty by default, and an optional subtitle.
 */
package com.zalrolix.wrenda.mode;

public class SlotInfo extends RasterArea {
    private static final long serialVersionUID = 1L;
    public String title = "";
    public String subtitle;

    public SlotInfo() {
    }
}
