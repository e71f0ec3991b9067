/*
 * Maps the current country and language from CountryManager to region flags, country strings,
 * currency symbols and codes, locale ids and formatted prices, and checks overlay URLs against a
 * fixed list of domains. Each isXX check compares the current country name and is false when no
 * country is set; isIN instead reads the app_country string resource. The string mappings test
 * regions in a fixed order and mostly fall back to US values when none match, so India is reported
 * only when no country before it in that order matched.
 */
package com.zalrolix.wrenda;

import android.text.TextUtils;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;

import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class RegionHelper {
    public static Locale defaultLocale = new Locale("en","IE");

    public static boolean isFR(){
        // Country names are compared case-sensitively, so "fr" would not match "FR".
        return CountryManager.sharedManager().getCurrentCountry() != null && CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("FR") ;
    }

    public static boolean isUS() {
        return CountryManager.sharedManager().getCurrentCountry() != null && CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("US");
    }
    public static boolean isUK() {
        return CountryManager.sharedManager().getCurrentCountry() != null && CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("GB");
    }
    public static boolean isDE(){
        return CountryManager.sharedManager().getCurrentCountry() != null && CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("DE");
    }
    public static boolean isIT(){
        return CountryManager.sharedManager().getCurrentCountry() != null && CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("IT");
    }
    public static boolean isCA(){
        return CountryManager.sharedManager().getCurrentCountry() != null && CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("CA");
    }
    public static boolean isES(){
        return CountryManager.sharedManager().getCurrentCountry() != null && CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("ES");
    }
    public static boolean isIE(){
        return CountryManager.sharedManager().getCurrentCountry() != null && CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("IE");
    }
    public static boolean isBE(){
        return CountryManager.sharedManager().getCurrentCountry() != null && CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("BE");
    }
    public static boolean isNL(){
        return CountryManager.sharedManager().getCurrentCountry() != null && CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("NL");
    }
    /**
     * Reads a build-time string resource rather than CountryManager, so it can be true at the same
     * time as another isXX check.
     */
    public static boolean isIN() {
        return PurpleRainApp.getLastInstance().getString(R.string.app_country).equals("IN");
    }
    /**
     * Compares case-insensitively; a null or empty language name gives false.
     */
    public static boolean isLaunguageFR(){
        return !TextUtils.isEmpty(CountryManager.sharedManager().getCurrentLanguageName()) && CountryManager.sharedManager().getCurrentLanguageName().equalsIgnoreCase("fr");
    }
    public static boolean isLaunguageNL(){
        return !TextUtils.isEmpty(CountryManager.sharedManager().getCurrentLanguageName()) && CountryManager.sharedManager().getCurrentLanguageName().equalsIgnoreCase("nl");
    }

    public static Locale getCurrentLocale(){
        return CountryManager.sharedManager().getCurrentCountry().getCurrentLanguage();
    }

    /**
     * Resolves ids against the application context, so strings follow the application's resource
     * configuration.
     */
    public static String getString(int id){ return PurpleRainApp.getLastInstance().getString(id); }

    /**
     * True only for a non-empty URL whose host is one of the listed domains or a subdomain of one. An unparsable
     * or host-less URL gives false.
     */
    public static boolean isOverlayUrlValidDomain(String url){

        if(!TextUtils.isEmpty(url)){
            String domainName = null;
            try {
                domainName = WrendaCommonUtils.getDomainName(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(domainName)) {
                if (isDomainOrSubdomain(domainName, "photoorders.example"))
                    return true;
                else if (isDomainOrSubdomain(domainName, "photoorders-uk.example"))
                    return true;
                else if (isDomainOrSubdomain(domainName, "photoorders-fr.example"))
                    return true;
                else if (isDomainOrSubdomain(domainName, "photoorders-de.example"))
                    return true;
                else if (isDomainOrSubdomain(domainName, "photoorders-it.example"))
                    return true;
                else if (isDomainOrSubdomain(domainName, "photoorders-es.example"))
                    return true;
                else if (isDomainOrSubdomain(domainName, "photoorders-ca.example"))
                    return true;
                else if (isDomainOrSubdomain(domainName, "photoorders-ie.example"))
                    return true;
                else if (isDomainOrSubdomain(domainName, "photoorders-in.example"))
                    return true;
                else if (isDomainOrSubdomain(domainName, "orderphotos-in.example"))
                    return true;
            }
        }

        return false;
    }

    /**
     * Requires a dot before the suffix: for the domain "photoorders.example",
     * "shop.photoorders.example" matches but "myphotoorders.example" does not.
     */
    private static boolean isDomainOrSubdomain(String domainName, String domain) {
        return domainName.equals(domain) || domainName.endsWith("." + domain);
    }

    /**
     * Gives "UK" for Great Britain, while getCountryCode gives "gb". IN is tested before NL here,
     * so with app_country IN and country NL this returns "IN", whereas getCountryCode, testing NL
     * first, returns "nl".
     */
    public static String getCountry(){
        if(isFR()){
            return  "FR";
        }else if(isUK()){
            return "UK";
        }else if(isDE()){
            return "DE";
        }else if(isIT()){
            return "IT";
        }else if(isCA()){
            return "CA";
        }else if(isES()){
            return "ES";
        }else if(isIE()){
            return "IE";
        }else if (isBE()){
            return "BE";
        }else if (isIN()){
            return  "IN";
        }else if (isNL()){
            return "NL";
        }
        return "US";
    }
    /**
     * Gives the euro sign for the seven euro countries, a dollar for US and CA, a pound for GB and
     * the rupee sign for IN. No match, for example no country set outside an India build, gives
     * "TBD".
     */
    public static String getCurrencySymbol(){
        String currency ="TBD";
        if(isFR() || isDE() || isIT() || isES() || isIE() || isNL() ||isBE()){
            currency ="\u20ac";
        }else if(isUS()){
            currency ="$";
        }else if(isUK()){
            currency ="\u00a3";
        }else if(isCA()){
            currency ="$";
        }else if(isIN()){
            currency ="\u20b9";
        }

        return currency;
    }

    /**
     * Uses the same grouping as getCurrencySymbol, but an unmatched region gives "USD".
     */
    public static String getCurrencyCode(){
        String currency = "USD";
        if(isFR() || isDE() || isIT() || isES() || isIE() || isNL() || isBE()){
            currency = "EUR";
        }else if (isUS()){
            currency = "USD";
        }else if (isUK()) {
            currency = "GBP";
        }else if (isCA()){
            currency = "CAD";
        }else if (isIN()){
            currency = "INR";
        }

        return currency;
    }

    /**
     * Joins language and country with an underscore. Belgium gives fr_BE when the language is
     * French and nl_BE for any other language, and no match gives en_US.
     */
    public static String LocalIdentifier(){
        String region= "en_US";
        if(isFR()){
            region="fr_FR";
        }else if(isUK()){
            region= "en_GB";
        }else if(isDE()){
            region= "de_DE";
        }else if(isIT()){
            region= "it_IT";
        }else if(isCA()){
            region= "en_CA";
        }else if(isES()){
            region= "es_ES";
        }else if(isIE()){
            region= "en_IE";
        }else if(isIN()){
            region= "en_IN";
        }else if(isNL()){
            region= "nl_NL";
        }else if(isBE()){
            region=isLaunguageFR()?"fr_BE":"nl_BE";
        }
        return region;
    }

    /**
     * Lower-case two-letter codes, with "us" when nothing matches.
     */
    public static String getCountryCode(){
        String region = "us";
        if(isFR()){
            region = "fr";
        }else if(isUK()){
            region = "gb";
        }else if(isDE()){
            region = "de";
        }else if(isIT()){
            region = "it";
        }else if(isCA()){
            region = "ca";
        }else if(isES()){
            region = "es";
        }else if(isIE()){
            region = "ie";
        }else if(isNL()){
            region = "nl";
        }else if(isIN()){
            region = "in";
        }else if(isBE()){
            region = "be";
        }

        return region;
    }

    /**
     * %S upper-cases the country name, so language "fr" with country "be" gives "fr-BE".
     */
    public static String getLocaleString() {
        return String.format("%s-%S", CountryManager.sharedManager().getCurrentLanguageName(), CountryManager.sharedManager().getCurrentCountry().getCountryName());
    }

    /**
     * Drops a trailing ".00": 12.0 in the US formats as "$12.00" and becomes "$12", while "$12.50"
     * stays. Formats with a decimal comma never end in ".00" and come back unchanged.
     */
    public static String getRegionPrice_EvendollarToInt(float evendollar) {
        String price = getRegionPrice(evendollar);
        if(price.endsWith(".00"))
            return price.replace(".00","");
        return price;
    }
    /**
     * France and French-language Belgium go to formatFrenchPrice, and India, as well as Italy on a
     * device whose default locale is Italy, build their own strings. Other regions use the
     * locale's currency NumberFormat, with Dutch-language Belgium formatted as nl_NL and unmatched
     * regions as US.
     */
    public static String getRegionPrice(float evendollar) {
        Locale locale= null;
        if(isFR()){
            return formatFrenchPrice(evendollar);
        }else if(isUK()){
            locale = Locale.UK;
        }else if(isDE()){
            locale = Locale.GERMANY;
        }else if(isIT()){
            locale = Locale.ITALY;
            // Otherwise Italy falls through to the standard Italian currency format. On an Italian
            // device 1234.5 gives "1.234,50", then a space and the symbol.
            if (Locale.getDefault().equals(Locale.ITALY)) {
                final String symbol = NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol();
                final DecimalFormat formatter = new DecimalFormat("#,##0.00");
                final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('.');
                formatter.setDecimalFormatSymbols(symbols);
                String string =  formatter.format(evendollar);
                if(string.endsWith(".00"))
                    string = string.replace(".00","");
                return string + " " + symbol;
            }
        }else if(isCA()){
            locale= Locale.CANADA;
        }else if(isES()){
            locale= new Locale("es","ES");
        }else if(isIE()){
            locale= new Locale("en","IE");
        }
        else if(isNL()){
            locale= new Locale("nl","NL");
        }else if(isIN()){
            locale = new Locale("en","IN");
            // DecimalFormat() takes its pattern from the default locale and only its symbols from
            // en_IN; the rupee sign from getCurrencySymbol is then put in front and a trailing
            // ".00" is removed.
            DecimalFormat formatter = new DecimalFormat();
            DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(locale);
            formatter.setDecimalFormatSymbols(formatSymbols);
            String string = formatter.format(evendollar);
            string = getCurrencySymbol() + string;
            if(string.endsWith(".00"))
                return string.replace(".00","");
            return string;
        }else if (isBE()){
            if(isLaunguageFR())
            {
                return formatFrenchPrice(evendollar);
            }else{
                locale= new Locale("nl","NL");
            }
        }else{
            locale= Locale.US;
        }
        // Reached by every region that set a locale above, including the Italian fallback; an
        // unmatched region, or no country at all, is formatted as US.
        return NumberFormat.getCurrencyInstance(locale).format(evendollar);
    }

    /**
     * Uses a comma for decimals and a space for grouping, with the symbol appended directly. So
     * 1234.5 gives "1 234,50" followed by the symbol, and 12.0 gives "12" followed by the symbol
     * once ",00" is removed.
     */
    private static String formatFrenchPrice(float evendollar) {
        final Locale locale = Locale.FRANCE;
        final String symbol = NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol();
        final DecimalFormat formatter = new DecimalFormat("#,##0.00");
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);
        String string =  formatter.format(evendollar);
        if(string.endsWith(",00"))
            string = string.replace(",00","");
        return  string + symbol;
    }

    /**
     * Returns a fixed package name string rather than asking a Context for it.
     */
    public static String getPBPackageName(){
        return "com.zalrolix.fpin";
    }

}
