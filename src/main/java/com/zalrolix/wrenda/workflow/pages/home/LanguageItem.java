/*
 * Turns a country's supported languages into numbered display items for a picker and finds which
 * number matches the language saved as current. Both methods number languages by list position
 * plus one, so their ids agree as long as the country's language list keeps its order.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CountryLanguageManager.Country;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.RegionHelper;

import java.util.ArrayList;
import java.util.List;

public class LanguageItem {
	/**
	 * Replaced on every LanguageList call; the list returned is this same object.
	 */
	private static ArrayList<LanguageItem> languages;
	public int id;
	public String displayName;

	private LanguageItem(int id, String displayName){
		this.id = id;
		this.displayName = displayName;
	}
	
	public static List<LanguageItem> LanguageList(Country country){
		languages = new ArrayList<LanguageItem>();
		
		int id;
		for(int idx = 0; idx < country.getSupportLanguages().size(); idx++){
			id = idx + 1;//the id start from 1.
			languages.add(new LanguageItem(id, getDisplayName(country.getSupportLanguages().get(idx).getLanguage())));
		}
		
		return languages;
	}
	
	protected static String getDisplayName(String lang) {
		// lang must be non-null. Codes other than the five listed fall back to the US country
		// label.
		if(lang.equals("nl")) {
			return RegionHelper.getString(R.string.TXT_LANGUAGE_NL);
		}else if(lang.equals("fr")) {
			return RegionHelper.getString(R.string.TXT_LANGUAGE_FR);
		}else if(lang.equals("us")) {
			return RegionHelper.getString(R.string.TXT_COUNTRY_US);
		}else if(lang.equals("gb")) {
			return RegionHelper.getString(R.string.TXT_COUNTRY_UK);
		}else if(lang.equals("be")) {
			return RegionHelper.getString(R.string.TXT_COUNTRY_BE);
		}else {
			return RegionHelper.getString(R.string.TXT_COUNTRY_US);
		}
	}
	
	public static int getCurrentLanguageID(Country country){
		String code = CountryManager.sharedManager().LoadCurrentLanguage();
		
		// Stays 1 when no code is saved or none matches. For example, languages nl, fr with saved
		// code FR give 2, since the match ignores case.
		int find_ID = 1;//default is 1.
		
		if(!TextUtils.isEmpty(code)){
			for(int idx = 0; idx < country.getSupportLanguages().size(); idx++){
				if(code.equalsIgnoreCase(country.getSupportLanguages().get(idx).getLanguage())){
					find_ID = idx + 1;//the id start from 1.
					break;
				}
			}
		}
		
		return find_ID;
	}
}
