/*
 * Shows a settings list where the user can sign out of linked photo sources, open legal pages,
 * read about and version text and, when there is more than one option, pick a country and a
 * language. buildRows fills two parallel static arrays: one holds row kinds and the other holds
 * string-array resource ids. Both are chosen by build flavor and region, and SettingsAdapter draws
 * each position according to its kind. The country spinner's selection callback edits those same
 * arrays to add or drop the language rows, then asks the list to redraw. When the navigate_next
 * menu item is chosen, the spinner positions are read back, the locale is updated through
 * CountryManager if it changed, and the host activity is sent back to its home view.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.CountryLanguageManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.config.AppFlavor;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.GalleryLoginManager;
import com.zalrolix.wrenda.tools.GalleryLoginManager.GallerySource;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Only three hosts are handled by the Done code: StartActivity, WDMyProjectsActivity and
 * WDDesignPhotoBookActivity. In any other host the locale still updates, but no navigation
 * follows.
 */
public class HomeMenuFragment extends BaseFragment
{
    // row types
    private static final int ViewTypeSignout = 0;
    private static final int ViewTypeFacebook = 1;
    private static final int ViewTypeInstagram = 2;
    private static final int ViewTypePicasa = 3;
    private static final int ViewTypeDropbox = 4;
    private static final int ViewTypeGoogleDrive = 5;
    private static final int ViewTypeOneDrive = 6;
    private static final int ViewTypeCloudDrive = 7;
    private static final int ViewTypeFlickr = 8;
    private static final int ViewTypeAbout = 9;
    private static final int ViewTypeText = 10;
    private static final int ViewTypeVersion = 11;
    private static final int ViewTypeSnapFish = 12;
    private static final int ViewTypeLegal = 13;
    private static final int ViewTypePrivacy = 14;
    private static final int ViewTypeCaliforniaPrivacy = 15;
    private static final int ViewTypeTerms = 16;
    /**
     * The four country and language kinds are never in the base lists that buildRows picks. They
     * are inserted in front of the About row only when there is a choice to offer.
     */
    private static final int ViewTypeCountrySubject = 17;
    private static final int ViewTypeCountry = 18;
    private static final int ViewTypeLanguageSubject = 19;
    private static final int ViewTypeLanguage = 20;

    private ListView listView;
    private Context context;
    /**
     * Kind of each row, one entry per list position, kept in step with rowTitles. The array is
     * static, so every instance of this fragment shares and overwrites the same array.
     */
    private static int rowTypes[];
    /**
     * String-array resource for each row. Element 0 is the header text, and for Text and Version
     * rows element 1 is the body. Its length is the adapter's count.
     */
    private static int rowTitles[];
    /**
     * Spinner position of the country the user last picked on this screen. -1 means none yet, in
     * which case the current country is used. buildRows resets it.
     */
    private int selectedCountryIndex = -1;
    protected ShippingAddressSpinnerAdapter countryAdapter;
    protected LanguageSpinnerAdapter languageAdapter;
    /**
     * Both spinners stay null until the adapter draws their rows; until then onOptionsItemSelected
     * falls back to the current country and language IDs.
     */
    Spinner countrySpinner;
    Spinner languageSpinner;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Rows must exist before the adapter is attached, because getCount reads rowTitles.length.
        buildRows();
        context = getActivity();
        View contentView = inflater.inflate(R.layout.activity_about_list, container, false);
        listView = (ListView) contentView.findViewById(R.id.about_list);
        SettingsAdapter adapter = new SettingsAdapter();
        listView.setAdapter(adapter);
        // Required so that onCreateOptionsMenu is called and can add the Done item.
        setHasOptionsMenu(true);

        return contentView;
    }
    /**
     * Builds a 10 dp strip with the card background. It is placed under the last row of a group
     * (Terms, Flickr, Country, Language) to separate it from the next group.
     */
    private TextView createSpacer()
    {
        TextView spacer = new TextView(context);
        spacer.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.back_card_metro));
        spacer.setHeight(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),10));
        return spacer;
    }

    /**
     * Each rowTypes array and its rowTitles array must have the same length and order, since the
     * adapter reads both at the same position. Adding a row kind needs a type and a title at the
     * same index.
     */
    private void buildRows(){
        // The country and language rows appear only when there is something to choose.
        boolean multipleCountries = CountryManager.sharedManager().getCountryList().size() > 1;
        boolean multipleLangs = CountryManager.sharedManager().getCurrentCountry().getSupportLanguages().size() > 1;

        // Drops any earlier spinner pick so the Country row starts on the current country.
        selectedCountryIndex = -1;

        // Amazon builds never list Dropbox or SnapFish, always list California privacy rights, and
        // include CloudDrive only for US, UK and IE.
        if (AppFlavor.ISAMAZON() == true) {
            if (RegionHelper.isUS() || RegionHelper.isUK() || RegionHelper.isIE()) {
                rowTypes = new int[]{
                        ViewTypeLegal, ViewTypePrivacy, ViewTypeCaliforniaPrivacy, ViewTypeTerms, ViewTypeSignout,
                        ViewTypeFacebook, ViewTypeInstagram, ViewTypePicasa, ViewTypeGoogleDrive, ViewTypeOneDrive, ViewTypeCloudDrive, ViewTypeFlickr,
                        ViewTypeAbout, ViewTypeText, ViewTypeVersion
                };
                rowTitles = new int[]{
                        R.array.settings_legal, R.array.settings_privacy_policy, R.array.settings_california_privacy_rights, R.array.settings_terms_use, R.array.settings_signout,
                        R.array.settings_facebook, R.array.settings_instagram, R.array.settings_picasa, R.array.settings_googledrive, R.array.settings_onedrive, R.array.settings_clouddrive, R.array.settings_flickr,
                        R.array.about_about, R.array.about_freeprints, R.array.about_version
                };
            }
            else {
                rowTypes = new int[]{
                        ViewTypeLegal, ViewTypePrivacy, ViewTypeCaliforniaPrivacy, ViewTypeTerms, ViewTypeSignout,
                        ViewTypeFacebook, ViewTypeInstagram, ViewTypePicasa, ViewTypeGoogleDrive, ViewTypeOneDrive, ViewTypeFlickr,
                        ViewTypeAbout, ViewTypeText, ViewTypeVersion
                };
                rowTitles = new int[]{
                        R.array.settings_legal, R.array.settings_privacy_policy, R.array.settings_california_privacy_rights, R.array.settings_terms_use, R.array.settings_signout,
                        R.array.settings_facebook, R.array.settings_instagram, R.array.settings_picasa, R.array.settings_googledrive, R.array.settings_onedrive, R.array.settings_flickr,
                        R.array.about_about, R.array.about_freeprints, R.array.about_version
                };
            }

        }
        else
        {
            // Outside Amazon, only US shows California privacy rights. UK and IE keep CloudDrive.
            // DE, IT, FR and BE add SnapFish but not CloudDrive. Every other region has neither.
            if (RegionHelper.isUS()) {
                rowTypes = new int[]{
                        ViewTypeLegal, ViewTypePrivacy, ViewTypeCaliforniaPrivacy, ViewTypeTerms, ViewTypeSignout,
                        ViewTypeFacebook, ViewTypeInstagram, ViewTypePicasa, ViewTypeDropbox, ViewTypeGoogleDrive, ViewTypeOneDrive, ViewTypeCloudDrive, ViewTypeFlickr,
                        ViewTypeAbout, ViewTypeText, ViewTypeVersion
                };
                rowTitles = new int[]{
                        R.array.settings_legal, R.array.settings_privacy_policy, R.array.settings_california_privacy_rights, R.array.settings_terms_use, R.array.settings_signout,
                        R.array.settings_facebook, R.array.settings_instagram, R.array.settings_picasa, R.array.settings_dropbox, R.array.settings_googledrive, R.array.settings_onedrive, R.array.settings_clouddrive, R.array.settings_flickr,
                        R.array.about_about, R.array.about_freeprints, R.array.about_version
                };
            }
            else if (RegionHelper.isUK() || RegionHelper.isIE()) {
                rowTypes = new int[]{
                        ViewTypeLegal, ViewTypePrivacy, ViewTypeTerms, ViewTypeSignout,
                        ViewTypeFacebook, ViewTypeInstagram, ViewTypePicasa, ViewTypeDropbox, ViewTypeGoogleDrive, ViewTypeOneDrive, ViewTypeCloudDrive, ViewTypeFlickr,
                        ViewTypeAbout, ViewTypeText, ViewTypeVersion
                };
                rowTitles = new int[]{
                        R.array.settings_legal, R.array.settings_privacy_policy, R.array.settings_terms_use, R.array.settings_signout,
                        R.array.settings_facebook, R.array.settings_instagram, R.array.settings_picasa, R.array.settings_dropbox, R.array.settings_googledrive, R.array.settings_onedrive, R.array.settings_clouddrive, R.array.settings_flickr,
                        R.array.about_about, R.array.about_freeprints, R.array.about_version
                };
            }
            else if (RegionHelper.isDE() || RegionHelper.isIT() || RegionHelper.isFR() || RegionHelper.isBE()) {
                rowTypes = new int[]{
                        ViewTypeLegal, ViewTypePrivacy, ViewTypeTerms, ViewTypeSignout,
                        ViewTypeFacebook, ViewTypeInstagram, ViewTypeSnapFish, ViewTypePicasa, ViewTypeDropbox, ViewTypeGoogleDrive, ViewTypeOneDrive, ViewTypeFlickr,
                        ViewTypeAbout, ViewTypeText, ViewTypeVersion
                };
                rowTitles = new int[]{
                        R.array.settings_legal, R.array.settings_privacy_policy, R.array.settings_terms_use, R.array.settings_signout,
                        R.array.settings_facebook, R.array.settings_instagram, R.array.settings_snapfish, R.array.settings_picasa, R.array.settings_dropbox, R.array.settings_googledrive, R.array.settings_onedrive, R.array.settings_flickr,
                        R.array.about_about, R.array.about_freeprints, R.array.about_version
                };
            }
            else {
                rowTypes = new int[]{
                        ViewTypeLegal, ViewTypePrivacy, ViewTypeTerms, ViewTypeSignout,
                        ViewTypeFacebook, ViewTypeInstagram, ViewTypePicasa, ViewTypeDropbox, ViewTypeGoogleDrive, ViewTypeOneDrive, ViewTypeFlickr,
                        ViewTypeAbout, ViewTypeText, ViewTypeVersion
                };
                rowTitles = new int[]{
                        R.array.settings_legal, R.array.settings_privacy_policy, R.array.settings_terms_use, R.array.settings_signout,
                        R.array.settings_facebook, R.array.settings_instagram, R.array.settings_picasa, R.array.settings_dropbox, R.array.settings_googledrive, R.array.settings_onedrive, R.array.settings_flickr,
                        R.array.about_about, R.array.about_freeprints, R.array.about_version
                };
            }
        }

        // Each replaceRow call inserts in front of About, so calling it for Subject and then
        // Country keeps that order. For example, [..., Flickr, About, Text, Version] becomes [...,
        // Flickr, CountrySubject, Country, About, Text, Version].
        if(multipleCountries){
            // Country Subject
            rowTypes = replaceRow(rowTypes, ViewTypeCountrySubject, ViewTypeAbout);

            // Country Selection Spinner
            rowTypes = replaceRow(rowTypes, ViewTypeCountry, ViewTypeAbout);

            // Titles get the same two insertions in the same order, so both arrays stay aligned.
            rowTitles = replaceRow(rowTitles, R.array.settings_country, R.array.about_about);
            rowTitles = replaceRow(rowTitles, R.array.settings_country_detail, R.array.about_about);
        }

        // Runs after the country block, so the language rows land between the Country row and
        // About.
        if(multipleLangs){
            // Language Subject
            rowTypes = replaceRow(rowTypes, ViewTypeLanguageSubject, ViewTypeAbout);

            // Language Selection Spinner
            rowTypes = replaceRow(rowTypes, ViewTypeLanguage, ViewTypeAbout);

            rowTitles = replaceRow(rowTitles, R.array.settings_language, R.array.about_about);
            rowTitles = replaceRow(rowTitles, R.array.settings_language_detail, R.array.about_about);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports entry to this screen each time it becomes visible, tagged with the working start
        // activity's name.
        TrackerHelper.sendEvent(getActivity(), BaseStartActivity.getWorkingStartActivity().getName(), "Android-Screen-Settings", "enter",1L);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean multipleCountries = CountryManager.sharedManager().getCountryList().size() > 1;
        boolean multipleLangs = CountryManager.sharedManager().getCurrentCountry().getSupportLanguages().size() > 1;

        // Without a country or language choice the screen offers no menu action.
        if(multipleCountries || multipleLangs){
            NavigationUtils.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
        }
    }

    /**
     * Returns true for every item, including ones it does not handle, so no item falls through to
     * the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean multipleCountries = CountryManager.sharedManager().getCountryList().size() > 1;
        boolean multipleLangs = CountryManager.sharedManager().getCurrentCountry().getSupportLanguages().size() > 1;

        int id = item.getItemId();

        if (id == R.id.navigate_next) {

            if(multipleCountries || multipleLangs){
                // Fallback when the Country row was never drawn: the current country ID minus one
                // is used as a zero-based position, so ID 3 gives position 2. This position
                // indexes CountryManager's list, so that list must follow the same order as the
                // Country.CountryList entries shown in the spinner.
                int location = Country.getCurrentCountryID() - 1;
                if(countrySpinner != null){
                    location = countrySpinner.getSelectedItemPosition();
                }
                CountryLanguageManager.Country selectedCountry = CountryManager.sharedManager().getCountryList().get(location);

                // A country with one language needs no spinner; its only language is taken.
                Locale selectedLang = selectedCountry.getSupportLanguages().get(0);
                if(selectedCountry.getSupportLanguages().size() > 1){
                    // Same fallback as for the country: the current language ID minus one,
                    // replaced by the spinner position once that spinner exists.
                    location = LanguageItem.getCurrentLanguageID(selectedCountry) - 1;
                    if(languageSpinner != null){
                        location = languageSpinner.getSelectedItemPosition();
                    }
                    selectedLang = selectedCountry.getSupportLanguages().get(location);
                }

                // Country is compared by name and language by its code, both ignoring case. The
                // manager is forced to update only when one of them differs.
                boolean countryChanged = !selectedCountry.getCountryName().equalsIgnoreCase(CountryManager.sharedManager().getCurrentCountry().getCountryName());
                boolean languageChanged = !selectedLang.getLanguage().equalsIgnoreCase(CountryManager.sharedManager().getCurrentLanguageName());

                if(countryChanged || languageChanged){
                    CountryManager.sharedManager().forceUpdateCountryLocaleByUser(selectedCountry, selectedLang);
                }

                // Each known host has two ways back: backToHomeFromSettings after a locale change,
                // otherwise backToHome.
                if(getActivity()!= null) {
                    if (getActivity() instanceof StartActivity) {
                        if (countryChanged || languageChanged) {
                            // Set before leaving, so the start activity can tell that the return
                            // follows a settings change.
                            BaseStartActivity.pendingSettingsReturn = true;
                            ((StartActivity) getActivity()).backToHomeFromSettings();
                        }else{
                            ((StartActivity) getActivity()).backToHome();
                        }
                    } else if (getActivity() instanceof WDMyProjectsActivity) {
                        if (countryChanged || languageChanged){
                            ((WDMyProjectsActivity) getActivity()).backToHomeFromSettings();
                        }else{
                            ((WDMyProjectsActivity) getActivity()).backToHome();
                        }
                    } else if (getActivity() instanceof WDDesignPhotoBookActivity) {
                        if (countryChanged || languageChanged){
                            ((WDDesignPhotoBookActivity) getActivity()).backToHomeFromSettings();
                        }else{
                            ((WDDesignPhotoBookActivity) getActivity()).backToHome();
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * getViewTypeCount is not overridden, so the list treats every row as one type and may pass
     * any recycled view to any row. The ids 1, 2 and 3 set on inflated views mark which layout a
     * recycled view holds.
     */
    class SettingsAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return rowTitles.length;
        }

        @Override
        public Object getItem(int position)
        {
            // The item is the boxed string-array resource id, not its text.
            return rowTitles[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            View view = convertView;
            String strings[];
            TextView tv;
            // Legal page rows always inflate a new view and ignore convertView.
            if ((ViewTypePrivacy == rowTypes[position]) || (ViewTypeCaliforniaPrivacy == rowTypes[position])
                    || (ViewTypeTerms == rowTypes[position])) {
                view = LayoutInflater.from(context).inflate(R.layout.setting_legal_item, parent, false);
                tv = (TextView) view.findViewById(R.id.item_header);
                if (tv != null) {
                    tv.setText(context.getResources().getStringArray(rowTitles[position])[0]);
                }

                // The click handler reads the position from this tag and looks up rowTypes at tap
                // time, so it uses the arrays as they are when tapped.
                view.setTag(position);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    int position = (int) view.getTag();
                    // Each legal kind opens its static page in the shared web view activity,
                    // titled with the matching localized string.
                    if (rowTypes[position] == ViewTypePrivacy) {
                        NavigationUtils.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("privacy_policy.php"), RegionHelper.getString(R.string.TXT_TAB_PRIVACY));
                    } else if (rowTypes[position] == ViewTypeCaliforniaPrivacy) {
                        NavigationUtils.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("cpr.php"), RegionHelper.getString(R.string.TXT_CALIFORNIA_PRIVACY_RIGHTS));
                    } else if (rowTypes[position] == ViewTypeTerms) {
                        NavigationUtils.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("terms.php"), RegionHelper.getString(R.string.TXT_TAB_TERMS));
                    }
                    }
                });

                // add spacer if at end of list
                if (ViewTypeTerms == rowTypes[position]) {
                    LinearLayout listItem = new LinearLayout(context);
                    listItem.setOrientation(LinearLayout.VERTICAL);
                    listItem.addView(view);
                    listItem.addView(createSpacer());
                    view = listItem;
                }
            }
            else if ((ViewTypeCountry == rowTypes[position])) {
                view = LayoutInflater.from(context).inflate(R.layout.setting_select_country_item, parent, false);
                tv = (TextView) view.findViewById(R.id.item_header);
                if (tv != null) {
                    tv.setText(context.getResources().getStringArray(rowTitles[position])[0]);
                }

                // Reassigned each time this row is drawn, so onOptionsItemSelected reads the
                // spinner currently on screen.
                countrySpinner = (Spinner) view.findViewById(R.id.setting_country_spinner);
                // With an empty list no adapter is set, and the row shows only its header and
                // spacer.
                List<Country> countries = Country.CountryList("");
                if(countries.size() > 0){
                    countryAdapter = new ShippingAddressSpinnerAdapter(getActivity(), R.layout.sp_item_edit_text, countries, countrySpinner);

                    // Tapping the entry's text field opens the spinner dropdown.
                    countryAdapter.setListener(new ShippingAddressSpinnerAdapter.OnTextClickListener() {
                        @Override
                        public void onTextClick(EditText ctrl) {
                            countrySpinner.performClick();
                        }
                    });

                    try{
                        countrySpinner.setAdapter(countryAdapter);

                        countrySpinner.setOnItemSelectedListener(
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                                        // Returns early when the reported id equals the stored
                                        // index. This skips the rebuild for a country that is
                                        // already applied.
                                        if (id == selectedCountryIndex) {
                                            return;
                                        }
                                        selectedCountryIndex = position;
                                        // The position indexes CountryManager's list, which relies
                                        // on the same order as in the Done handler.
                                        List<LanguageItem> langs = LanguageItem.LanguageList(CountryManager.sharedManager().getCountryList().get(position));
                                        // With more than one language, the language rows are
                                        // inserted before About (nothing changes if they are
                                        // already there) and the language spinner gets the new
                                        // list. With one or none, both language rows and their
                                        // titles are removed.
                                        if(langs.size() > 1){
                                            // Language Subject
                                            rowTypes = replaceRow(rowTypes, ViewTypeLanguageSubject, ViewTypeAbout);

                                            // Language Selection Spinner
                                            rowTypes = replaceRow(rowTypes, ViewTypeLanguage, ViewTypeAbout);

                                            rowTitles = replaceRow(rowTitles, R.array.settings_language, R.array.about_about);
                                            rowTitles = replaceRow(rowTitles, R.array.settings_language_detail, R.array.about_about);

                                            // Redrawing the list draws this Country row again.
                                            // Because selectedCountryIndex is now set, the new
                                            // spinner returns to the user's pick rather than the
                                            // current country.
                                            notifyDataSetChanged();
                                            if(languageAdapter != null) {
                                                languageAdapter.updateLanguages(langs);
                                            }
                                        }else{
                                            rowTypes = removeRow(rowTypes, ViewTypeLanguageSubject);
                                            rowTypes = removeRow(rowTypes, ViewTypeLanguage);

                                            rowTitles = removeRow(rowTitles, R.array.settings_language);
                                            rowTitles = removeRow(rowTitles, R.array.settings_language_detail);

                                            notifyDataSetChanged();
                                        }
                                    }

                                    public void onNothingSelected(AdapterView<?> adapterView) {
                                    }
                                });
                        // On the first draw, the current country is selected and its index stored
                        // at once, so a selection callback for that same item returns early. Later
                        // draws restore the user's pick.
                        if(selectedCountryIndex == -1){
                            countrySpinner.setSelection(Country.getCurrentCountryID() - 1);
                            selectedCountryIndex = Country.getCurrentCountryID() - 1;
                        }else{
                            countrySpinner.setSelection(selectedCountryIndex);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                // add spacer if at end of list
                LinearLayout listItem = new LinearLayout(context);
                listItem.setOrientation(LinearLayout.VERTICAL);
                listItem.addView(view);
                listItem.addView(createSpacer());
                view = listItem;
            }
            else if ((ViewTypeLanguage == rowTypes[position])) {
                view = LayoutInflater.from(context).inflate(R.layout.setting_select_country_item, parent, false);
                tv = (TextView) view.findViewById(R.id.item_header);
                if (tv != null) {
                    tv.setText(context.getResources().getStringArray(rowTitles[position])[0]);
                }

                languageSpinner = (Spinner) view.findViewById(R.id.setting_country_spinner);
                CountryLanguageManager.Country selectedCountry = CountryManager.sharedManager().getCurrentCountry();
                // Languages follow the country picked in the Country spinner, if any, otherwise
                // the current country.
                if(selectedCountryIndex != -1){
                    selectedCountry = CountryManager.sharedManager().getCountryList().get(selectedCountryIndex);
                }
                List<LanguageItem> langs = LanguageItem.LanguageList(selectedCountry);
                // With no languages, no adapter is set and the bare row is returned without its
                // spacer.
                if(langs.size() >= 1){
                    languageAdapter = new LanguageSpinnerAdapter(getActivity(), R.layout.sp_item_edit_text, langs, languageSpinner);

                    // Reuses the shipping adapter's listener interface; tapping the text opens the
                    // language dropdown.
                    languageAdapter.setListener(new ShippingAddressSpinnerAdapter.OnTextClickListener() {
                        @Override
                        public void onTextClick(EditText ctrl) {
                            languageSpinner.performClick();
                        }
                    });

                    try{
                        if(languageSpinner != null){
                            languageSpinner.setAdapter(languageAdapter);

                            // Language picks are not acted on here. onOptionsItemSelected reads
                            // the spinner position when Done is chosen.
                            languageSpinner.setOnItemSelectedListener(
                                    new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                                        }

                                        public void onNothingSelected(AdapterView<?> adapterView) {
                                        }
                                    });
                            // Selects getCurrentLanguageID for the shown country minus one, as a
                            // zero-based position. This runs on every draw of the row.
                            languageSpinner.setSelection(LanguageItem.getCurrentLanguageID(selectedCountry) - 1);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // add spacer if at end of list
                    LinearLayout listItem = new LinearLayout(context);
                    listItem.setOrientation(LinearLayout.VERTICAL);
                    listItem.addView(view);
                    listItem.addView(createSpacer());
                    view = listItem;
                }
            }
            else if (ViewTypeText == rowTypes[position]) {
                // Text only without switch
                strings = context.getResources().getStringArray(rowTitles[position]);
                // Reuses convertView only if it carries marker id 2, set when this layout was
                // inflated. A wrapped row or another layout has a different id and is replaced.
                if (null == view || view.getId() != 2) {
                    view = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item, parent, false);
                    view.setId(2);
                }
                tv = (TextView) view.findViewById(R.id.item_header);
                if (tv != null) {
                    tv.setText(strings[0]);
                }
                tv = (TextView) view.findViewById(R.id.item_body);
                if (tv != null) {
                    tv.setMovementMethod(LinkMovementMethod.getInstance());        // Needed for "clickable links" in HTML
                    // Element 1 is a format string holding HTML. It is formatted with the fixed
                    // number 2019 and then parsed, so its links can be tapped.
                    tv.setText(Html.fromHtml(String.format(strings[1], 2019)));
                }
            }
            else if (ViewTypeVersion == rowTypes[position]) {
                // Built like a Text row, sharing marker id 2.
                strings = context.getResources().getStringArray(rowTitles[position]);
                if (null == view || view.getId() != 2) {
                    view = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item, parent, false);
                    view.setId(2);
                }
                tv = (TextView) view.findViewById(R.id.item_header);
                if (tv != null) {
                    tv.setText(strings[0]);
                }
                tv = (TextView) view.findViewById(R.id.item_body);
                if (tv != null) {
                    tv.setMovementMethod(LinkMovementMethod.getInstance());        // Needed for "clickable links" in HTML
                    tv.setText(Html.fromHtml(String.format(strings[1], 2019)));
                }
                // The body is overwritten with the app's full version, its divider hidden and the
                // shadow below it shown, since Version is the last row in every list.
                if (ViewTypeVersion == rowTypes[position]) {
                    // version string
                    String version = DeviceUtils.getAppFullVersion(context);
                    tv.setText(version);
                    view.findViewById(R.id.item_divider).setVisibility(View.INVISIBLE);

                    // show the shadow under the version
                    TextView spacer = (TextView) view.findViewById(R.id.item_shdow);
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if ((ViewTypeLegal == rowTypes[position])
                    || (ViewTypeSignout == rowTypes[position])
                    || (ViewTypeAbout == rowTypes[position])
                    || (ViewTypeCountrySubject == rowTypes[position])
                    || (ViewTypeLanguageSubject == rowTypes[position])) {
                // Section headers use marker id 1 for reuse; the text is element 0 of the title
                // array.
                if (null == view || view.getId() != 1) {
                    view = LayoutInflater.from(context).inflate(R.layout.activity_about_list_subject, parent, false);
                    view.setId(1);
                }

                tv = (TextView) view.findViewById(R.id.list_subject);
                if (tv != null) {
                    tv.setText(context.getResources().getStringArray(rowTitles[position])[0]);
                }
            }
            else {
                // Every remaining kind is a gallery source row with a sign-out button. Flickr is
                // the last source in every list, so it gets the spacer.
                if(ViewTypeFlickr == rowTypes[position]){
                    // add spacer if at end of list
                    LinearLayout listItem = new LinearLayout(context);
                    listItem.setOrientation(LinearLayout.VERTICAL);
                    listItem.addView(createSwitchRow(position, parent));
                    listItem.addView(createSpacer());
                    view = listItem;
                }else{
                    view = createSwitchRow(position, parent);
                }
            }
            return view;
        }


        /**
         * Always inflates a new row, marked with id 3. The button is enabled only while the row's
         * source is logged in, so a disabled button means there is nothing to sign out of.
         */
        private View createSwitchRow(int position, ViewGroup parent) {
            View view;
            view = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item_switch, parent, false);
            view.setId(3);
            String strings[] = context.getResources().getStringArray(rowTitles[position]);
            TextView tv = (TextView) view.findViewById(R.id.item_header);
            tv.setText(strings[0]);
            Button switchCtrl = (Button) view.findViewById(R.id.ctrl_switch);
            switchCtrl.setTag(position);
            switchCtrl.setEnabled(isLoggedIn(position));
            switchCtrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                Button ctrl = (Button) view;

                // Returns at once if the button is already off. Otherwise the button is disabled
                // before signOut, so a second tap cannot repeat the sign-out.
                if (!ctrl.isEnabled()) {
                    // already be disabled, do nothing
                                return;
                            }

                            // disable the control
                            ctrl.setEnabled(false);

                            // signout
                            int position = (int) ctrl.getTag();
                            // The position comes from the tag set when the row was built, and
                            // getSource maps it to a source using the current rowTypes.
                            signOut(position);
                        }
                    });

            // hide the divider on the second row
            if (1 == position) {
                LinearLayout line = (LinearLayout) view.findViewById(R.id.item_divider);
                if (line != null) {
                    line.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }
    }
    /**
     * Has no work to do for this fragment.
     */
    @Override
    protected void release()
    {

    }



    // return true if it is authorized
    private boolean isLoggedIn(int position) {
        // Kinds that are not gallery sources map to Unknown, and the manager's answer for Unknown
        // decides the result.
        GallerySource source = getSource(position);
        return GalleryLoginManager.getInstance().getLoginStatusBySource(source);
    }



    private void signOut(int position) {
        GallerySource source = getSource(position);
        // Passes this fragment along with the source to the login manager.
        GalleryLoginManager.getInstance().signoutBySource(source, this);
    }



    /**
     * Reads the current rowTypes, so the position must be inside the arrays as they are now. Every
     * kind that is not a linked source, such as About or Legal, gives Unknown.
     */
    private GallerySource getSource(int position)
    {
        GallerySource source;
        int rowType = rowTypes[position];
        switch(rowType)
        {
            case ViewTypeSnapFish:
            	source = GallerySource.SnapFish;
            	break;
            case ViewTypeFacebook:
                source = GallerySource.Facebook;
                break;
            case ViewTypeInstagram:
                source = GallerySource.Instagram;
                break;
            case ViewTypePicasa:
                source = GallerySource.Picasa;
                break;
            case ViewTypeDropbox:
                source = GallerySource.Dropbox;
                break;
            case ViewTypeGoogleDrive:
                source = GallerySource.GoogleDrive;
                break;
            case ViewTypeOneDrive:
                source = GallerySource.OneDrive;
                break;
            case ViewTypeCloudDrive:
            	source = GallerySource.CloudDrive;
            	break;
            case ViewTypeFlickr:
                source = GallerySource.Flikr;
                break;
            default:
            	source = GallerySource.Unknown;
            	break;
        }
        return source;
    }

    /**
     * Returns a new array without any occurrence of rowType, keeping order. For example, removing
     * 20 from {17, 18, 19, 20, 9} gives {17, 18, 19, 9}. If rowType is absent, the result is an
     * equal copy.
     */
    private static int[] removeRow(int[] src, int rowType){
        ArrayList<Integer> types= new ArrayList<Integer>();
        for(int i = 0; i < src.length; i++){
            if(src[i] != rowType){
                types.add(src[i]);
            }
        }

        int[] result = new int[types.size()];
        for(int j = 0; j < result.length; j++){
            // parseInt of toString only turns the Integer back into an int.
            result[j] = Integer.parseInt(types.get(j).toString());
        }

        return result;
    }

    /**
     * Inserts rowType in front of the first replaceType and returns a new array. It returns src
     * itself when rowType is already present, so repeated calls change nothing. If replaceType is
     * absent, an unchanged copy is returned.
     */
    private static int[] replaceRow(int[] src, int rowType, int replaceType){
        // Check that the row does not already exist
        for(int i = 0; i < src.length; i++){
            if(src[i] == rowType){
                return (src) ;
            }
        }

        ArrayList<Integer> types= new ArrayList<Integer>();
        // Staying at src.length means the replace point was not found.
        int index = src.length;

        // Get the typed before the replace point
        for(int i = 0; i < src.length; i++){
            // The replace point itself is not added here; the loop below adds it again, followed
            // by everything after it.
            if(src[i] == replaceType){
                types.add(rowType);
                index = i;
                break;
            }

            types.add(src[i]);
        }

        // Get the rest of the types after the replace point
        if(index < src.length - 1){
            for(int i = index; i < src.length; i++){
                types.add(src[i]);
            }
        }

        int[] result = new int[types.size()];
        for(int j = 0; j < result.length; j++){
            result[j] = Integer.parseInt(types.get(j).toString());
        }

        return result;
    }
}
