/*
 * Plain data holders for caption color and pattern choices. ColorItem adds a background,
 * PatternItem adds its pattern fields, and the shared type field marks which kind an item is.
 */
package com.zalrolix.wrenda.helper;

import java.util.ArrayList;

public class ColorPatternHelper {
	private static final String TAG = "ColorPatternHelper";

	
	public static enum ColorsPatternsType{
		CPType_Color,
		CPType_Pattern
	};
	
	public static class ColorPatternItem {
		/**
		 * Caption colors available for the item; starts empty.
		 */
		public ArrayList<String> captionColors = new ArrayList<String>();
		public ColorsPatternsType type;
	};
	
	public static class ColorItem extends ColorPatternItem {
		public String background;
	};
	
	public static class PatternItem extends ColorPatternItem {
		public String icon;
		public String patternFile;
		public String ipsPattern;
		public String name;
	};
		
}
