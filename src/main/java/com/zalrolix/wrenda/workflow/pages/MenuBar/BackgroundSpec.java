/*
 * Turns a stored background string into a colour, theme or pattern spec, and keeps any JSON it was
 * built from so toString can return it. Strings starting with "#" become a ColorBackground if
 * DeviceUtils.colorWithHexString accepts them. Strings starting with "theme_" and all other
 * non-empty strings are looked up by name in DeveloperPreferences.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.info.DeveloperPreferences;

import org.json.JSONObject;

public abstract class BackgroundSpec {

	public enum BackgroundType {
		COLOR, PATTERN, THEME
	}
	
	private JSONObject json = null;
	
	protected BackgroundType type = BackgroundType.COLOR;
	
	public BackgroundSpec(JSONObject json) {
		this.json = json;
	}
	
	public BackgroundType getType() {
		return type;
	}

	/**
	 * Returns null for a null or empty string, for a "#" colour the hex parser rejects, and when
	 * any lookup throws.
	 */
	public static BackgroundSpec parseString (String s) {
		BackgroundSpec spec = null;
		if (TextUtils.isEmpty(s) == false) {
			try {
				
				if (s.startsWith("#")) {
					try {
						DeviceUtils.colorWithHexString(s);
						spec = new ColorBackground(s);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else if (s.startsWith("theme_")) {
					spec = DeveloperPreferences.getThemeByName(s);
				} else {
					spec = DeveloperPreferences.getPatternByName(s);
				}
			} catch(Exception e) {
				e.printStackTrace();
				spec = null;
			}
		}
		
		return spec;
	}
	
	@Override
	public String toString()
	{
		if(json!=null)
			return json.toString();
		return null;
	}
}
