package com.alnoro.freeprints.workflow.pages.selectsize;

import android.graphics.Typeface;

/**
 * Typefaces the size bars share. While a field is null, each bar loads its own through FontHelper.
 */
public class TypefaceCache {
	public static Typeface medium = null;
	public static Typeface regular = null;
}
