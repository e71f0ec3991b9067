package com.zalrolix.wrenda.mode;

/**
 * A png slot of a template: its area on the page and the raster flags. Raster flags default to false and the default color to null until set.
 */
public class RasterElement extends RasterArea {
    public String text = "";
    public String sourcePath = null;
    public String sourceUrl = null;
    public boolean enabled = false;

    private boolean showOriginal = false;
    private boolean rasterElement = false;
    private boolean rasterElementNoColorChange = false;
    private String rasterElementDefaultColor = null;

    public boolean isRasterElement() {
        return rasterElement;
    }

    public void setRasterElement(boolean rasterElement) {
        this.rasterElement = rasterElement;
    }

    public boolean isRasterElementNoColorChange() {
        return rasterElementNoColorChange;
    }

    public void setRasterElementNoColorChange(boolean rasterElementNoColorChange) {
        this.rasterElementNoColorChange = rasterElementNoColorChange;
    }

    public void setRasterElementDefaultColor(String rasterElementDefaultColor) {
        this.rasterElementDefaultColor = rasterElementDefaultColor;
    }

    public boolean isShowOriginal() {
        return showOriginal;
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }

    /**
     * Always true for this type, regardless of the raster flags.
     */
    public boolean useHighResImage() {
        return true;
    }

}
