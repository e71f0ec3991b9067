/*
 * Mutable width and height holder; Integer rather than int, so an unset dimension stays null.
 */
package com.amazon.clouddrive.model;

/**
 * The pixel size of an image node.
 */
public class Image {

	private Integer width;

	private Integer height;

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}
}
