/*
 * Finds an installed companion app package and returns its Context, plus a Locale when the locale
 * had to be worked out. When CountryLanguageManager holds no stored country, getMatchedFPPackage
 * probes a fixed list of country packages in order; otherwise it picks the one package for the
 * stored country. getMatchedPTPackage opens a single fixed package. Both return a PackageMatcher
 * whose fields are null when no package could be opened, so callers must check context before
 * using it.
 */
package com.alnoro.wrenda.commonlibrary.config;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CountryLanguageManager;

import java.util.Locale;

public class PackageMatcher {
	/**
	 * Set only by the probing path of getMatchedFPPackage. It is null when the country came from
	 * CountryLanguageManager, and it is always null from getMatchedPTPackage.
	 */
	public Locale locale = null;
	public Context context = null;

	public static PackageMatcher getMatchedFPPackage(CountryLanguageManager clm, Application app) {
		PackageMatcher result = new PackageMatcher();
		Locale locale = null;
		Context countryContext = null;

		if (TextUtils.isEmpty(clm.LoadCurrentCountry())) {
			try {
				// locale is assigned only after createPackageContext returns, so a missing package
				// leaves it null and the next probe runs. The order is US, UK, IE, FR, DE, IT, ES,
				// NL, and the first installed package wins.
				countryContext = app.createPackageContext("com.alnoro.freeprints", 0);
				locale = Locale.US;
			} catch (Exception e) {
			}
			if (null == locale) {
				try {
					countryContext = app.createPackageContext("com.zalrolix.fpuk", 0);
					locale = Locale.UK;
				} catch (Exception e) {
				}
			}
			if (null == locale)
				try {
					countryContext = app.createPackageContext("com.zalrolix.fpie", 0);
					locale = new Locale("en", "IE");
				} catch (Exception e) {
				}
			if (null == locale)
				try {
					countryContext = app.createPackageContext("com.zalrolix.fpfr", 0);
					locale = Locale.FRANCE;
				} catch (Exception e) {
				}
			if (null == locale)
				try {
					countryContext = app.createPackageContext("com.zalrolix.fpde", 0);
					locale = Locale.GERMANY;
				} catch (Exception e) {
				}
			if (null == locale)
				try {
					countryContext = app.createPackageContext("com.zalrolix.fpit", 0);
					locale = Locale.ITALY;
				} catch (Exception e) {
				}
			if (null == locale)
				try {
					countryContext = app.createPackageContext("com.zalrolix.fpes", 0);
					locale = new Locale("es", "ES");
				} catch (Exception e) {
				}
			// Last probe: the Netherlands package.
			if (null == locale)
				try {
					countryContext = app.createPackageContext("com.zalrolix.fpnl", 0);
					locale = new Locale("nl", "NL");
				} catch (Exception e) {
				}
		} else {
			try {
				// Any country other than the seven tested here falls through to the NL package.
				// locale stays null in this branch, and a failed lookup leaves context null.
				if (CountryLanguageManager.Country.COUNTRY_US == clm.getCurrentCountry())
					countryContext = app.createPackageContext("com.alnoro.freeprints", 0);
				else if (CountryLanguageManager.Country.COUNTRY_UK == clm.getCurrentCountry())
					countryContext = app.createPackageContext("com.zalrolix.fpuk", 0);
				else if (CountryLanguageManager.Country.COUNTRY_IE == clm.getCurrentCountry())
					countryContext = app.createPackageContext("com.zalrolix.fpie", 0);
				else if (CountryLanguageManager.Country.COUNTRY_FR == clm.getCurrentCountry())
					countryContext = app.createPackageContext("com.zalrolix.fpfr", 0);
				else if (CountryLanguageManager.Country.COUNTRY_DE == clm.getCurrentCountry())
					countryContext = app.createPackageContext("com.zalrolix.fpde", 0);
				else if (CountryLanguageManager.Country.COUNTRY_IT == clm.getCurrentCountry())
					countryContext = app.createPackageContext("com.zalrolix.fpit", 0);
				else if (CountryLanguageManager.Country.COUNTRY_ES == clm.getCurrentCountry())
					countryContext = app.createPackageContext("com.zalrolix.fpes", 0);
				else
					countryContext = app.createPackageContext("com.zalrolix.fpnl", 0);
			} catch (Exception e) {
			}
		}
		result.context = countryContext;
		result.locale = locale;
		return result;
	}

	public static PackageMatcher getMatchedPTPackage(Application app) {
		PackageMatcher result = new PackageMatcher();

		try {
			// On NameNotFoundException the stack trace is printed and context stays null.
			result.context = app.createPackageContext("com.zalrolix.fptiles.ww", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		result.locale = null;
		return result;
	}
}
