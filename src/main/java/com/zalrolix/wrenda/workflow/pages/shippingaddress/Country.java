/*
 * Holds the country code, display name and blocked postal codes that the shipping address screens
 * use. Lists come from one of two sources. CountryList builds them from CountryManager, with codes
 * "1", "2"… taken from the position and localized names. GetCountryList reads a JSON object keyed
 * by country code, where each entry has a displayName and a blockZips array. getCurrentCountryID
 * maps the stored current country to the same 1-based position, so it lines up with the codes from
 * CountryList.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.text.TextUtils;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.RegionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country {
        public String name;
        public String code;
        public ArrayList<String> blockZips;
        /**
         * This static list is replaced on every CountryList call, so all callers that kept an
         * earlier result still hold the old list.
         */
        private static ArrayList<Country> countries =null;

        public Country(String code, String name,ArrayList<String> blockZips) {
            this.code = code;
            this.name = name;
            this.blockZips = blockZips;
        }

        /**
         * Each entry's code is its position plus one, and its name comes from getDisplayName on
         * the manager's getCountryName value, which is read as a code; the first manager entry
         * becomes code "1", and "GB" there becomes the UK string.
         */
        public static List<Country> CountryList(String orderId){

            countries = new ArrayList<Country>();

            for (int i = 0; i < CountryManager.sharedManager().getCountryList().size(); i++) {
                countries.add(i,
                        new Country(
                                String.valueOf(i+1),
                                getDisplayName(CountryManager.sharedManager().getCountryList().get(i).getCountryName()),
                                null
                        )
                );
            }

            return countries;
        }

        protected static String  getDisplayName(String code) {

            // Only US, GB, BE, NL and FR have their own strings. Any other code, for example "DE",
            // falls through to the US name.
            switch (code) {
                case "US":
                    return RegionHelper.getString(R.string.TXT_COUNTRY_US);
                case "GB":
                    return  RegionHelper.getString(R.string.TXT_COUNTRY_UK);
                case "BE":
                    return  RegionHelper.getString(R.string.TXT_COUNTRY_BE);
                case "NL":
                    return  RegionHelper.getString(R.string.TXT_COUNTRY_NL);
                case "FR":
                    return  RegionHelper.getString(R.string.TXT_COUNTRY_FR);
            }
            return RegionHelper.getString(R.string.TXT_COUNTRY_US);

        }

        public static ArrayList<Country> GetCountryList(JSONObject json)
        {
            // A null input gives back null rather than an empty list, so callers must check for
            // it.
            if (json ==null)
                return null;

            ArrayList<Country> countries = new ArrayList<Country>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String countryCode = keys.next();
                // Empty keys and keys whose value is not a JSON object are skipped, so the result
                // can be shorter than the number of keys.
                if (TextUtils.isEmpty(countryCode)) {
                    continue;
                }
                JSONObject obj = json.optJSONObject(countryCode);

                if (obj ==null)
                    continue;

                String countryName = obj.optString("displayName");
                ArrayList<String> blocks=new ArrayList<String>();
                try{
                    // getJSONArray throws when blockZips is missing or is not an array. The catch
                    // then leaves blocks empty, or only partly filled if a later element fails,
                    // and the country is still added.
                    JSONArray array = obj.getJSONArray("blockZips");
                    for(int i=0; i< array.length(); i++){
                        blocks.add(array.getString(i));
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }

                countries.add(new Country(countryCode,countryName,blocks));
            }
            return countries;
        }

        /**
         * Returns a 1-based index into CountryManager's list. When nothing is stored or no entry
         * matches, it returns 1, the first country. For example, a stored "gb" that matches the
         * second entry's "GB" without regard to case returns 2.
         */
        public static int getCurrentCountryID(){
                String currentCountryCode =CountryManager.sharedManager().LoadCurrentCountry();
                if (TextUtils.isEmpty(currentCountryCode))
                        return 1;
                else
                {
                   CountryManager.sharedManager().getCurrentCountry();

                   for (int i = 0; i < CountryManager.sharedManager().getCountryList().size(); i++) {
                           if (currentCountryCode.equalsIgnoreCase( CountryManager.sharedManager().getCountryList().get(i).getCountryName()))
                           {
                                   return i + 1;
                           }
                   }
                        return 1;
                }
        }
}
