package com.zalrolix.wrenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.CountryLanguageManager.Country;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.home.LanguageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountryManagerTest {

	/**
	 * The app settles on its build's one country (IN) and its language at start and stores
	 * them; the settings page of the prints home's drawer then offers no country or language picker.
	 */
	@Test
	public void startStoresTheBuildsCountryAndTheSettingsOfferNoPicker() {
		PAStartActivity start = PrintsFlow.home();
		assertEquals("IN", CountryManager.sharedManager().LoadCurrentCountry());
		assertEquals("en", CountryManager.sharedManager().LoadCurrentLanguage());

		AccountFlow.drawer(start, R.id.menu_settings_layout);
		List<String> texts = AppTestSupport.texts(start);
		assertTrue(texts.toString(), texts.contains("Settings"));
		assertFalse(texts.contains("Country"));
		assertFalse(texts.contains("Language"));
	}

	/** A country the build does not list never replaces the current one, nor its language. */
	@Test
	public void countryOutsideTheBuildIsRefused() {
		AppTestSupport.start();
		CountryManager.sharedManager().forceUpdateCountryLocaleByName("BE", "fr");
		assertEquals(Country.COUNTRY_IN, CountryManager.sharedManager().getCurrentCountry());
		assertEquals("IN", CountryManager.sharedManager().LoadCurrentCountry());
		assertEquals("en", CountryManager.sharedManager().LoadCurrentLanguage());
	}

	/** The language list follows the country's languages in order, with 1-based ids; an unmatched stored language picks the first. */
	@Test
	public void languageListOfATwoLanguageCountry() {
		AppTestSupport.start();
		List<LanguageItem> languages = LanguageItem.LanguageList(Country.COUNTRY_BE);
		assertEquals(2, languages.size());
		assertEquals("Nederlands", languages.get(0).displayName);
		assertEquals(2, languages.get(1).id);
		assertEquals("Fran\u00e7ais", languages.get(1).displayName);
		assertEquals(1, LanguageItem.getCurrentLanguageID(Country.COUNTRY_BE));
	}
}
