/*
 * Chooses which countries a build offers from a language code, tracks the selected country and
 * language, and pushes that locale into the JVM default and into both the application and system
 * resource configurations. initialize must run first, because every other method reads the
 * application, language code or country list it sets. Country constants hold each country's
 * language list and its mutable current language. The manager's methods resolve a country, check a
 * locale against it, apply it through _forceUpdateLanguage, then save and report it through the
 * abstract hooks a subclass supplies.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public abstract class CountryLanguageManager {
    /**
     * Log tag used only when forceUpdateCountryLocale swallows an exception.
     */
    private static final String tag = "f";
    protected Application application;
    /**
     * Resolved lazily by getCurrentCountry, or set directly by the force-update and retain paths;
     * null until one of them runs.
     */
    protected Country currentCountry = null;
    protected String languageCode;
    /**
     * Captured once in initialize; _setDefaultCountry matches both its region and its full value
     * against the country list.
     */
    protected Locale systemLocale;


    /**
     * Each constant is a single instance per process, so its currentLanguage is shared by every
     * manager and lasts until the process ends. The constructors read the outer class's static
     * locales, and that first read triggers the outer class's static initialization if it has not
     * yet run.
     */
    public enum Country {
        COUNTRY_US(new ArrayList<Locale>()
        {
            {
                add(Locale.US);
            }
        }, Locale.US, "US"),
        COUNTRY_UK(new ArrayList<Locale>()
        {
            {
                add(Locale.UK);
            }
        }, Locale.UK, "GB"),
        COUNTRY_DE(new ArrayList<Locale>()
        {
            {
                add(Locale.GERMANY);
            }
        }, Locale.GERMANY, "DE"),
        COUNTRY_FR(new ArrayList<Locale>()
        {
            {
                add(Locale.FRANCE);
            }
        }, Locale.FRANCE, "FR"),
        COUNTRY_CA(new ArrayList<Locale>()
        {
            {
                add(Locale.CANADA) ;
            }
        }, Locale.CANADA, "CA"),
        COUNTRY_IE(new ArrayList<Locale>()
        {
            {
                add(irishLocale);
            }
        }, irishLocale, "IE"),
        COUNTRY_ES(new ArrayList<Locale>()
        {
            {
                add(spanishLocale);
            }
        }, spanishLocale, "ES"),
        COUNTRY_IT(new ArrayList<Locale>()
        {
            {
                add(Locale.ITALY);
            }
        }, Locale.ITALY, "IT"),
        COUNTRY_FI(new ArrayList<Locale>()
        {
            {
                add(finnishLocale);
            }
        }, finnishLocale, "FI"),
        COUNTRY_BE(new ArrayList<Locale>()
        {
            {
                // BE is the only constant with two languages; the Dutch entry comes first and is
                // also the default.
                add(belgianDutchLocale);
                add(belgianFrenchLocale);
            }
        }, belgianDutchLocale, "BE"),
        COUNTRY_NL(new ArrayList<Locale>()
        {
            {
                add(dutchLocale);
            }
        }, dutchLocale, "NL"),
        COUNTRY_IN(new ArrayList<Locale>() {
            {
                add(indianEnglishLocale);
            }
        }, indianEnglishLocale, "IN");
        /**
         * Order matters here: getSupportedLanguageBySystem returns the first entry whose language
         * matches.
         */
        ArrayList<Locale> supportedLanguages;
        Locale defaultLanguage;

        /**
         * Starts equal to defaultLanguage and changes only through setCurrentLanguage, with a
         * locale from supportedLanguages.
         */
        Locale currentLanguage;

        /**
         * Two-letter region code, matched case-insensitively by _getCountryByName and
         * _setDefaultCountry; the UK constant uses GB.
         */
        String countryName;

        Country(ArrayList<Locale> languages, Locale defaultLanguage, String countryName) {
            this.supportedLanguages = languages;
            this.defaultLanguage = defaultLanguage;
            this.currentLanguage =defaultLanguage;
            this.countryName = countryName;
        }

        public ArrayList<Locale> getSupportLanguages() {
            return supportedLanguages;
        }
        public Locale getDefaultLanguage() {
            return defaultLanguage;
        }

        public Locale getCurrentLanguage() {
            return currentLanguage;
        }

        /**
         * Needs an exact Locale match on both language and region, so nl_NL is rejected for BE; on
         * a miss the current language stays unchanged and false is returned.
         */
        public boolean setCurrentLanguage(Locale language) {
            boolean hasUpdated = false;
            for(Locale l: supportedLanguages) {
                if (l.equals(language)) {
                    this.currentLanguage = language;
                    hasUpdated = true;
                }
            }

            return hasUpdated;
        }

        /**
         * Same exact match, so en_BE is not supported for BE even though a static locale for it
         * exists.
         */
        public boolean isSupportedLanguage(Locale language) {
            for(Locale l: supportedLanguages) {
                if (l.equals(language)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Compares only the language part: for BE, a system locale fr_FR yields fr_BE, while de_DE
         * matches nothing and yields the default nl_BE.
         */
        public Locale getSupportedLanguageBySystem(Locale systemLanguage) {
            for(Locale l: supportedLanguages) {
                if (l.getLanguage().equalsIgnoreCase(systemLanguage.getLanguage())) {
                    return l;
                }
            }
            return defaultLanguage;
        }

        public String getCountryName() {
            return countryName;
        }
    }
    /**
     * Static locales used by the Country constants; belgianEnglishLocale appears in no country's
     * list.
     */
    public static Locale spanishLocale = new Locale("es","ES");
    public static Locale irishLocale = new Locale("en","IE");
    public static Locale belgianEnglishLocale = new Locale("en","BE");
    public static Locale finnishLocale = new Locale("fi","FI");
    public static Locale dutchLocale = new Locale("nl", "NL");
    public static Locale belgianDutchLocale = new Locale("nl", "BE");
    public static Locale belgianFrenchLocale = new Locale("fr", "BE");
    public static Locale indianEnglishLocale = new Locale("en", "IN");


    /**
     * Holds one country, or NL followed by BE for codes containing nl; index 0 is the fallback
     * wherever a lookup fails.
     */
    protected ArrayList<Country> countries;
    public static String languageUpdateAction = "action.language.update";

    /**
     * Must be called before any other method, since they all read the fields set here.
     */
    protected void initialize(Application app, String languageCode) {
        application =app;
        // Runs after application is assigned because getSystemLocale reads the application's
        // resources.
        systemLocale = getSystemLocale();
        this.languageCode = languageCode;
        countries = new ArrayList<Country>() {
            {
                // Case-sensitive substring checks in a fixed order, where the first hit wins:
                // en_IE gives IE, and fr_CA gives FR because fr is tested before ca. A code
                // matching none, such as en_US with its uppercase US, falls back to US, and a null
                // code throws here.
                final String packageName = languageCode;
                if(packageName.contains("_IE")) {
                    add(Country.COUNTRY_IE);
                } else if (packageName.contains("nl")) {
                    add(Country.COUNTRY_NL);
                    add(Country.COUNTRY_BE);
                } else if (packageName.contains("us")) {
                    add(Country.COUNTRY_US);
                } else if (packageName.contains("uk")) {
                    add(Country.COUNTRY_UK);
                } else if (packageName.contains("de")) {
                    add(Country.COUNTRY_DE);
                } else if (packageName.contains("fr")) {
                    add(Country.COUNTRY_FR);
                } else if (packageName.contains("es")) {
                    add(Country.COUNTRY_ES);
                } else if (packageName.contains("it")) {
                    add(Country.COUNTRY_IT);
                } else if (packageName.contains("ca")) {
                    add(Country.COUNTRY_CA);
                } else if (packageName.contains("fi")) {
                    add(Country.COUNTRY_FI);
                }  else if (packageName.contains("in")) {
                    add(Country.COUNTRY_IN);
                } else {
                    add(Country.COUNTRY_US);
                }
            }
        };
    }

    /**
     * Resolved once and cached. A single-country build takes that country; otherwise the saved
     * name is looked up, and an empty save or an unknown name gives the first entry, which is NL
     * in the nl build.
     */
    public Country getCurrentCountry() {
        if (currentCountry == null) {
            if (countries.size() == 1) {
                currentCountry = countries.get(0);
            } else if (TextUtils.isEmpty(LoadCurrentCountry())) { //it's the first time for user.
                currentCountry = countries.get(0);
            } else {
                currentCountry = _getCountryByName(LoadCurrentCountry());
            }
        }

        return currentCountry;
    }

    /**
     * Returns only the language code of the current language, for example fr for fr_BE.
     */
    public String getCurrentLanguageName() {
        if (getCurrentCountry() != null) {
            return getCurrentCountry().getCurrentLanguage().getLanguage();
        }

        return null;
    }

    /**
     * Returns the manager's own list, so changes made by callers affect later lookups.
     */
    public ArrayList<Country> getCountryList() {
        return countries;
    }

    public void initLanguage(Context context) {
        if(!languageCode.contains("nl")) return; //only nl compile can set language
        // Reads the field directly rather than calling getCurrentCountry, so nothing happens until
        // a country has been resolved or forced.
        if(currentCountry == null || currentCountry.getCurrentLanguage()==null) {
            return;
        }
        String country = currentCountry.getCurrentLanguage().getCountry();

        Locale locale = currentCountry.getCurrentLanguage();
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // A country with several languages, BE, gets its chosen language as is; the others are
        // mapped below, by the region of their current language, to a fixed locale.
        if( currentCountry.supportedLanguages.size()>1) {
            // Each branch writes only when the configuration differs: first into the given
            // context's resources, then through _forceUpdateLanguage, which also updates the
            // application, the system resources and the JVM default.
            if(!config.locale.equals(locale)){
                updateConfiguration(config,locale);
                resources.updateConfiguration(config, dm);
                _forceUpdateLanguage(config.locale);
            }
        } else {
                if(country.equalsIgnoreCase("GB")){
                    if(!config.locale.equals(Locale.UK)){
                        updateConfiguration(config,Locale.UK);
                        resources.updateConfiguration(config, dm);
                        _forceUpdateLanguage(config.locale);
                    }
                }else if(country.equalsIgnoreCase("IE")){
                    if(!config.locale.equals(irishLocale)){
                        updateConfiguration(config,irishLocale);
                        resources.updateConfiguration(config, dm);
                        _forceUpdateLanguage(config.locale);
                    }
                } else if (country.equalsIgnoreCase("FR")) {
                    if(!config.locale.equals(Locale.FRANCE)){
                        updateConfiguration(config,Locale.FRANCE);
                        resources.updateConfiguration(config, dm);
                        _forceUpdateLanguage(config.locale);
                    }
                } else if (country.equalsIgnoreCase("IT")) {
                    if(!config.locale.equals(Locale.ITALY)){
                        updateConfiguration(config,Locale.ITALY);
                        resources.updateConfiguration(config, dm);
                        _forceUpdateLanguage(config.locale);
                    }
                } else if (country.equalsIgnoreCase("NL")) {
                    // In the nl build the NL country lands here and applies nl_NL.
                    if(!config.locale.equals(dutchLocale)){
                        updateConfiguration(config,dutchLocale);
                        resources.updateConfiguration(config, dm);
                        _forceUpdateLanguage(config.locale);
                    }
                } else if (country.equalsIgnoreCase("DE")) {
                    if(!config.locale.equals(Locale.GERMANY)){
                        updateConfiguration(config,Locale.GERMANY);
                        resources.updateConfiguration(config, dm);
                        _forceUpdateLanguage(config.locale);
                    }
                } else if (country.equalsIgnoreCase("BE")) {
                    if(!config.locale.equals(locale)){
                        updateConfiguration(config,locale);
                        resources.updateConfiguration(config, dm);
                        _forceUpdateLanguage(config.locale);
                    }
                } else {
                    if(!config.locale.equals(Locale.US)) {//just like us if the country don't support
                        updateConfiguration(config, Locale.US);
                        resources.updateConfiguration(config, dm);
                        _forceUpdateLanguage(config.locale);
                    }
                }
        }
    }

    /**
     * Maps a region code to a constant, with unknown codes giving US; a null code throws from the
     * string switch.
     */
    public void forceUpdateCountryLocaleByName(String strCountry, String strLanLocale) {
        com.alnoro.wrenda.commonlibrary.tools.CountryLanguageManager.Country country = null;
        switch (strCountry) {
            case "US":
                country = Country.COUNTRY_US;
                break;
            case "GB":
                country = Country.COUNTRY_UK;
                break;
            case "DE":
                country = Country.COUNTRY_DE;
                break;
            case "FR":
                country = Country.COUNTRY_FR;
                break;
            case "CA":
                country = Country.COUNTRY_CA;
                break;
            case "IE":
                country = Country.COUNTRY_IE;
                break;
            case "ES":
                country = Country.COUNTRY_ES;
                break;
            case "IT":
                country = Country.COUNTRY_IT;
                break;
            case "FI":
                country = Country.COUNTRY_FI;
                break;
            case "BE":
                country = Country.COUNTRY_BE;
                break;
            case "NL":
                country = Country.COUNTRY_NL;
                break;
            case "IN":
                country = Country.COUNTRY_IN;
                break;
            default:
                country = Country.COUNTRY_US;
                break;
        }
        Locale countryLocale = country.getDefaultLanguage();

        ArrayList<Locale> locales = country.getSupportLanguages();
        // Matches the language part case-insensitively with no early exit, so the last match wins.
        // For BE and fr this picks fr_BE, and no match keeps the country's default language.
        for (Locale l: locales) {
            if (l.getLanguage().equalsIgnoreCase(strLanLocale)) {
                countryLocale = l;
            }
        }
        forceUpdateCountryLocaleByUser(country, countryLocale);
    }

    public void forceUpdateCountryLocaleByUser(Country country, Locale locale) {
        forceUpdateCountryLocale(country, locale);
    }

    /**
     * Does nothing when called with a null locale.
     */
    public void forceUpdateCountryLocale(Country country, Locale locale) {
        if (locale == null)
            return;

        // Every failure is logged and swallowed, including a null country reaching getCountryName
        // below, so any steps already done stay in effect.
        try {
            boolean hasUpdated = false;
            // With no country resolved yet, the request is adopted if the build offers it,
            // otherwise the first entry is used, and either way this counts as a change.
            if (currentCountry == null) {
                if (countries.contains(country)) {
                    currentCountry = country;
                } else {
                    currentCountry = countries.get(0);
                }

                hasUpdated = true;
            }

            // A country the build does not offer is ignored, and the current one is kept.
            if (country != null && !currentCountry.equals(country) && countries.contains(country)) {
                hasUpdated = true;
                currentCountry = country;
            }
            // Example: with BE current, a request for en_US fails the exact-match test and becomes
            // nl_BE.
            if (!currentCountry.isSupportedLanguage(locale)) {
                // The fallback comes from currentCountry, not from the requested country.
                locale = currentCountry.defaultLanguage;//use default language
            }

            // The first-time flag is evaluated before resetLanguage saves, so it shows whether a
            // country had been stored before this call.
            if (!locale.equals(currentCountry.getCurrentLanguage())  || hasUpdated) {
                resetLanguage(locale, hasUpdated, TextUtils.isEmpty(LoadCurrentCountry()));
            }

            // Saves even when no reset happened, so after a successful run the stored values match
            // the current state.
            saveCountryLanguageSettings(currentCountry.getCountryName(), currentCountry.getCurrentLanguage().getLanguage());

            // Uses the requested country rather than currentCountry, so an ignored request still
            // reports its own code; GB is reported as UK.
            if(country.getCountryName().equals(Country.COUNTRY_UK.getCountryName()) ) {
                setFireBaseCountryProperty("UK");
            } else if(country.getCountryName().equals(Country.COUNTRY_IE.getCountryName()) ) {
                setFireBaseCountryProperty("IE");
            } else if(country.getCountryName().equals(Country.COUNTRY_US.getCountryName()) ){
                setFireBaseCountryProperty("US");
            } else if(country.getCountryName().equals(Country.COUNTRY_FR.getCountryName()) ){
                setFireBaseCountryProperty("FR");
            } else if(country.getCountryName().equals(Country.COUNTRY_IT.getCountryName()) ){
                setFireBaseCountryProperty("IT");
            } else if(country.getCountryName().equals(Country.COUNTRY_NL.getCountryName()) ){
                setFireBaseCountryProperty("NL");
            } else if(country.getCountryName().equals(Country.COUNTRY_DE.getCountryName()) ){
                setFireBaseCountryProperty("DE");
            } else if(country.getCountryName().equals(Country.COUNTRY_CA.getCountryName()) ){
                setFireBaseCountryProperty("CA");
            } else if(country.getCountryName().equals(Country.COUNTRY_ES.getCountryName()) ) {
                setFireBaseCountryProperty("ES");
            } else if(country.getCountryName().equals(Country.COUNTRY_FI.getCountryName()) ){
                setFireBaseCountryProperty("FI");
            } else if(country.getCountryName().equals(Country.COUNTRY_BE.getCountryName()) ) {
                setFireBaseCountryProperty("BE");
            } else if (country.getCountryName().equals(Country.COUNTRY_IN.getCountryName())) {
                setFireBaseCountryProperty("IN");
            }
        } catch (Exception e) {
            Log.d(tag, e.toString());
        }
    }

    /**
     * Runs only in nl builds. With nothing resolved yet it restores the saved country and language
     * into memory and resources; otherwise it re-applies the in-memory language.
     */
    public void RetainCurrentAppLanguage(){
        if(!languageCode.contains("nl")) return;
        if (currentCountry == null) {
            String country = LoadCurrentCountry();
            String language = LoadCurrentLanguage();
            // With nothing stored the restore is skipped, but the custom dimension is still sent.
            if (!TextUtils.isEmpty(country)) {
                currentCountry = _getCountryByName(country);
                // This is the enum's current language, which stays its default unless set earlier
                // in this process; it is kept when the stored language matches none of the
                // supported ones.
                Locale locale = currentCountry.getCurrentLanguage(); //use default locale

                if (!TextUtils.isEmpty(language)) {
                    for (Locale l : currentCountry.getSupportLanguages()) {
                        if (l.getLanguage().equalsIgnoreCase(language)) {
                            locale = l;
                            break;
                        }
                    }
                }

                // The chosen locale comes from the supported list, so this assignment succeeds.
                currentCountry.setCurrentLanguage(locale);

                //update the language
                if (!Locale.getDefault().equals(currentCountry.getCurrentLanguage())) {
                    _forceUpdateLanguage(currentCountry.getCurrentLanguage());
                }

                //save
                saveCountryLanguageSettings(currentCountry.getCountryName(), currentCountry.getCurrentLanguage().getLanguage());
            }

            sendLocalCustomDimension();
        } else {
            // Re-applies when either the JVM default or the application's resource locale differs
            // from the selection.
            if (!Locale.getDefault().equals(currentCountry.getCurrentLanguage())
                    || !currentCountry.getCurrentLanguage().equals(application.getResources().getConfiguration().locale)) {
                _forceUpdateLanguage(currentCountry.getCurrentLanguage());
            }
        }
    }

    /**
     * Picks an initial country and language from the system locale, but only when no country has
     * been stored.
     */
    protected void _setDefaultCountry() {
        // check previous country to ensure we have set it
        if (!TextUtils.isEmpty(LoadCurrentCountry())) {
            return;
        }

        Country country = null;

        Locale locale = systemLocale;
        // pick the country matching the system locale
        for (Country c : countries) {
            // Compares the system region with each country code: nl_BE picks BE, and a region that
            // no country offers falls back to the first entry.
            if (locale.getCountry().equalsIgnoreCase(c.getCountryName())) {
                country = c;
                break;
            }
        }

        if (country == null) {
            country = countries.get(0); //fall back to the first country
        }

        //set default language
        locale = null;
        // The language needs an exact match: a system locale of fr_BE keeps fr_BE, while en_BE
        // falls back to nl_BE.
        for (Locale l : country.getSupportLanguages()) {
            if (l.equals(systemLocale)) {
                locale = l;
                break;
            }
        }

        if (locale == null) {
            locale = country.getDefaultLanguage();
        }

        // forceUpdateCountryLocale then resolves, applies and saves the pair.
        forceUpdateCountryLocale(country, locale);
    }

    /**
     * Expects currentCountry to be set and l to be one of its languages; forceUpdateCountryLocale
     * ensures both before calling.
     */
    protected void resetLanguage(Locale l, boolean hasUpdatedCountry, boolean isFirstTimeSetCountry) {
        currentCountry.setCurrentLanguage(l);
        // Computed before _forceUpdateLanguage changes the JVM default; computed afterwards it
        // would always be false.
        boolean hasUpdatedLanuage = !Locale.getDefault().equals(l);
        _forceUpdateLanguage(l);
        //update the country cache
        saveCountryLanguageSettings(currentCountry.getCountryName(), currentCountry.getCurrentLanguage().getLanguage());
        // The hook runs last, after the locale has been applied and saved.
        onLanguageReset(hasUpdatedLanuage, hasUpdatedCountry, isFirstTimeSetCountry);
    }

    /**
     * Case-insensitive code lookup. An unknown or null name returns the first entry, so the result
     * is never null while the list is non-empty.
     */
    protected Country _getCountryByName(String name) {
        Country c = null;
        for (Country c1 : countries) {
            if (c1.getCountryName().equalsIgnoreCase(name)) {
                c = c1;
                break;
            }
        }

        return c == null ? countries.get(0) : c;
    }

    /**
     * Sets the process-wide default locale, then sets l on the configurations read from the
     * application and system resources and pushes each back with updateConfiguration.
     */
    protected void _forceUpdateLanguage(Locale l) {
        Configuration config = application.getResources().getConfiguration();
        Locale.setDefault(l);
        updateConfiguration(config, l);
        // Layout direction follows the locale only from API 17 on, matching updateConfiguration.
        if (Build.VERSION.SDK_INT >= 17) {
            config.setLayoutDirection(l);
            application.createConfigurationContext(config);
        }

        // update the config for current resources
        application.getResources().updateConfiguration(config, application.getResources().getDisplayMetrics());

        // System resources are updated too, using the application's display metrics.
        Resources sysRes = Resources.getSystem();
        Configuration sysConfig = sysRes.getConfiguration();
        updateConfiguration(sysConfig, l);

        if (Build.VERSION.SDK_INT >= 17) {
            sysConfig.setLayoutDirection(l);
        }

        //update the configuration for system resources
        Resources.getSystem().updateConfiguration(sysConfig, application.getResources().getDisplayMetrics());
    }

    /**
     * it will save the selected country.
     */
    public abstract void saveCountryLanguageSettings(String countryName, String langName);
    /**
     * Called by resetLanguage after every apply. The flags say whether the JVM default language
     * changed, whether the country changed, and whether no country had been stored before.
     */
    public abstract void onLanguageReset(boolean hasUpdatedLanuage, boolean hasUpdatedCountry, boolean isFirstTimeSelectCountry);
    /**
     * load cached country's name
     */
    public abstract String LoadCurrentCountry();
    /**
     * Returns the stored language code, which is compared case-insensitively with
     * Locale.getLanguage; empty means none is stored.
     */
    public abstract String LoadCurrentLanguage();
    /**
     * Receives a country code rather than a language, with UK used for Britain.
     */
    public abstract void setFireBaseCountryProperty(String language);
    /**
     * Called only from RetainCurrentAppLanguage, when no country was in memory.
     */
    public abstract void sendLocalCustomDimension();

    //////////////////////////////// utilities //////////////////////////////////
    protected void updateConfiguration(Configuration config, Locale locale) {
        // Below API 17 the configuration is left unchanged.
        if (Build.VERSION.SDK_INT >= 17) {
            config.setLocale(locale);
        }
    }

    /**
     * Reads the application's configuration, so application must be set first; from API 24 on, the
     * first entry of the locale list is used.
     */
    protected Locale getSystemLocale() {
        if (Build.VERSION.SDK_INT >= 24) {
            return application.getResources().getConfiguration().getLocales().get(0);
        } else {
            return application.getResources().getConfiguration().locale;
        }
    }
}
