/*
 * Shows help pages in a swipeable pager of WebViewFragment pages. It starts with a single FAQ
 * page, and a privacy-policy page is added when a child page reports a privacy link through
 * NavigateToPrivacy. The inner adapter builds each page from its parallel URL and title lists and
 * sets this fragment as that page's navigator. onCreateView hides the action bar's home icon and
 * opens the page index passed in the "SelectPage" argument. The lifecycle methods store that index
 * under "PrivacyTerms_page_number" in PreferenceStore. On Lollipop and later, they flatten the
 * host toolbar's elevation while visible and restore 5dp on stop.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;

import java.util.ArrayList;

public class PrivacyTermsFragment extends BaseFragment implements ViewPager.OnPageChangeListener, PrivacyNavigationListener {

    protected PrivacyPagerAdapter pagerAdapter;

    protected ViewPager viewPager;

    private Context context;
    /**
     * Page index taken from the "SelectPage" argument, or 0 when the arguments can't be read;
     * onPause and onStop both write it to PreferenceStore.
     */
    private int selectedPage;
    private ActionBar actionBar;

    /**
     * Keeps urls and titles as parallel lists, so index i in one always matches index i in the
     * other, and that index is also the pager position.
     */
    private class PrivacyPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private ArrayList<String> urls = new ArrayList<String>();
        private ArrayList<String> titles = new ArrayList<String>();
        private Context context;

        public PrivacyPagerAdapter(FragmentActivity context, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.context = context;
        }

        /**
         * Appends at the end, so call order fixes page positions; the notify call makes the
         * attached ViewPager pick up the new count.
         */
        public void addPage(String title, String URL) {
            this.urls.add(URL);
            this.titles.add(title);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page uses the three-argument factory, so it gets background 0 and its own
            // options menu; navigator and pageIndex are set as fields after construction, so a
            // privacy link inside the page reports back here with its position.
            WebViewFragment fragment = WebViewFragment.newInstacne(this.context, 0, this.urls.get(position));
            fragment.navigator = PrivacyTermsFragment.this;
            fragment.pageIndex = position;
            return fragment;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        // Set Up PageTitles
        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            return titles.get(position % titles.size()).toUpperCase();
        }
    }

    /**
     * Only pageIndex goes into the arguments; the context is kept in a plain field.
     */
    public static PrivacyTermsFragment newInstacne(Context context, int pageIndex) {
        PrivacyTermsFragment fragment = new PrivacyTermsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("SelectPage", pageIndex);
        fragment.setArguments(bundle);
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_privacy_terms, container, false);
        // The layout's own action bar view is hidden; the activity's support action bar is used
        // instead.
        v.findViewById(R.id.actionbar).setVisibility(View.GONE);

        viewPager = (ViewPager) v.findViewById(R.id.privacyterms_viewpager);
        // The cast needs an AppCompatActivity host; any other host throws ClassCastException here.
        this.actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (this.actionBar != null) {
            this.actionBar.setDisplayShowHomeEnabled(true);
            //Remove the back button.
            View homeIcon = getActivity().findViewById(android.R.id.home);
            if (homeIcon != null) {
                // Hiding the icon's parent also hides the up arrow and anything else in that
                // container.
                if (homeIcon.getParent() != null) {
                    ((View) homeIcon.getParent()).setVisibility(View.GONE); // remove back icon and for logo
                }
                homeIcon.setVisibility(View.GONE); // remove logo
            }
        }

        setHasOptionsMenu(true);
        // Pages are added through the child fragment manager, so they live and die with this
        // fragment.
        pagerAdapter = new PrivacyPagerAdapter(getActivity(), getChildFragmentManager());
        pagerAdapter.addPage(RegionHelper.getString(R.string.FAQs), Preference.urlFAQ());

        // keep keyboard from showing automatically
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // setup the view pager
        viewPager.setAdapter(pagerAdapter);

        // getArguments() is null when the fragment was built without newInstacne; the resulting
        // exception is logged and page 0 is used.
        try {
            selectedPage = getArguments().getInt("SelectPage");
        } catch (Exception ex) {
            selectedPage = 0;
            PhotobookLogger.error(ex.toString());
        }
        // ViewPager clamps the index to the current count, so "SelectPage" 1 still shows page 0
        // until the privacy page exists.
        viewPager.setCurrentItem(selectedPage);

        return v;
    }

    @Override
    public void onPause() {
        PreferenceStore.instance().putInt("PrivacyTerms_page_number", selectedPage);
        super.onPause();
    }

    @Override
    public void onStop() {
        PreferenceStore.instance().putInt("PrivacyTerms_page_number", selectedPage);
        super.onStop();
        // setElevation needs API 21, hence the version check; super.onStop has already run before
        // the early return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActivity() == null || !(getActivity() instanceof FBYActivity)) {
                return;
            }
            // Restores a 5dp shadow that onResume removed.
            if (((FBYActivity) getActivity()).getmToolbar() != null) {
                ((FBYActivity) getActivity()).getmToolbar().setElevation(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0F));
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        PreferenceStore.instance().getInt("PrivacyTerms_page_number", selectedPage);
        // actionBar was captured in onCreateView and is null if the host had no support action
        // bar.
        if (this.actionBar != null) {
            this.actionBar.setDisplayShowHomeEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActivity() == null || !(getActivity() instanceof FBYActivity)) {
                return;
            }
            // The toolbar stays flat while this screen is showing; onStop puts the elevation back.
            if (((FBYActivity) getActivity()).getmToolbar() != null) {
                ((FBYActivity) getActivity()).getmToolbar().setElevation(0);
            }
        }
    }

    @Override
    protected void release() {
    }

    /**
     * Called by a WebViewFragment page when it opens a privacy link; index is that page's
     * pageIndex. The privacy page is added as page 1 on the first such link.
     */
    @Override
    public void NavigateToPrivacy(int index) {
        navigationTarget = index;
        if (viewPager != null) {
            // A count below 2 means only the FAQ page exists, so repeated privacy links add the
            // page once and just switch to it; before onCreateView sets viewPager, nothing is
            // added or shown.
            if (pagerAdapter.getCount() < 2) {
                pagerAdapter.addPage(RegionHelper.getString(R.string.TXT_TAB_PRIVACY), Preference.urlForStaticPage("privacy_policy.php"));
            }
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {//update the main top menu, this will call after setup view.
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(position);
    }

    /**
     * Index of the page that last asked for the privacy page.
     */
    private int navigationTarget;


}
