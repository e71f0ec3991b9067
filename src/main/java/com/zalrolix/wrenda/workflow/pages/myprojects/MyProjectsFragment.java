/*
 * Shows the user's photo book projects as pager tabs (free prints books, in progress, purchased)
 * and hosts an embedded web sign-in panel for renewing an Instagram token. Which tabs exist
 * depends on the region, login state, the last order number, premade books and the fromWhere
 * intent extra. addTabs builds the adapter's tab list and computeTabIndexes records where each tab
 * sits in TabIndexes, and both must agree with the BookMode that the adapter's getItem assigns to
 * each position. Tab selection, the options menu and the list refresh methods compare the current
 * page with those indexes. On resume the fragment checks the stored token, possibly in the
 * background, and offers the sign-in panel in a dialog when the token has expired.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alnoro.wrenda.commonlibrary.model.FragmentTab;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookInfo;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.BackgroundTask;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyProjectsFragment extends BaseFragment {

    /**
     * Pager position of each tab, or -1 when that tab is not shown in the current layout.
     */
    public static class TabIndexes {
        public int freePrintsIndex = -1;
        int inProgressIndex = -1;
        int purchasedIndex = -1;
    }

    private static final String TAG = "MyProjectsFragment";
    private boolean released = false;
    private Context context;

    private ViewPager viewPager;
    private MyProjectsPagerAdapter pagerAdapter;
    private View rootView;

    private boolean showPremadeBookTab = true;
    private TabIndexes tabIndex = new TabIndexes();

    /**
     * Static, so it outlives any single fragment instance; onStart consumes it and clears it after
     * jumping to the tab named by subJump.
     */
    public static boolean pendingTabJump = false;
    
    private String subJump;
    private PhotoBookInfo premadeBook;

    /**
     * Static and only read here, in onConfigurationChanged, where an empty value stops the loading
     * dialog from being resized.
     */
    private static String lastTitle;
    private PromoOverlayDialog loadingDialog;

    private TabLayout tabLayout;

    /**
     * Static, so the expired-token dialog appears at most once while the class stays loaded,
     * across every instance of this fragment.
     */
    private static boolean tokenExpiredShown = false;

    private FrameLayout authLayout;
    private WebView webView;
    private ProgressBar progressBar;

    private String fromWhere;

    public static MyProjectsFragment newInstacne(Context context, Bundle args) {

        MyProjectsFragment f = new MyProjectsFragment();
        if (args != null)
            f.setArguments(args);
        // Only a provisional value; onCreateView replaces it with the host activity.
        f.context = context;
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu runs, which adds the Edit or Create item for the current
        // tab.
        setHasOptionsMenu(true);
        View parent = inflater.inflate(R.layout.fragment_choose_photo_book, container, false);
        rootView = parent;
        context = getActivity();
        
        // fromWhere is read only in this region; "mybooks" there selects the in-progress and free
        // prints layout, and any other value gives the purchased-only layout.
        if (RegionHelper.isIN()) {
	    	Intent intent = getActivity().getIntent();
			if (intent != null && intent.hasExtra("fromWhere")) {
				fromWhere = intent.getStringExtra("fromWhere");
			}
        }

        // The adapter uses the child fragment manager, so the tab fragments belong to this
        // fragment and the adapter's lookups scan only those fragments.
        pagerAdapter = new MyProjectsPagerAdapter((FBYActivity) context, getChildFragmentManager());

        viewPager = (ViewPager)parent.findViewById(R.id.myprojects_viewpager);
        // The adapter has to be attached before initView, because initView jumps to a page and
        // setupWithViewPager reads the adapter's pages and titles.
        viewPager.setAdapter(pagerAdapter);


        initView(parent);
        initAuth(parent);


        // Premade books can arrive after the tabs are built; the listener rebuilds the tabs then.
        // onDestroy removes it again so the helper stops calling this fragment.
        PremadeBooksHelper.getInstance().addPremadeBooksListener(premadeBooksListener);

        return parent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PremadeBooksHelper.getInstance().removePremadeBooksListener(premadeBooksListener);
    }

    private PremadeBooksHelper.IPremadeBooksListener premadeBooksListener = new PremadeBooksHelper.IPremadeBooksListener() {
        @Override
        public void onSuccess(ArrayList<PhotoBookInfo> books) {
            if (!Account.hasLogin() || books == null || books.size() <= 0) {
                return ;
            }
            // Two or fewer tabs means the three-tab layout with free prints books is not up yet.
            // Rebuilding runs initView, which reads show_premadebook_tab from the arguments again.
            if (pagerAdapter != null && pagerAdapter.getCount() <= 2) {
                pagerAdapter.removeAllTab();
                initView(rootView);
            }
        }

        @Override
        public void onFailed(JSONObject error) {

        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (loadingDialog != null && !TextUtils.isEmpty(lastTitle) && loadingDialog.isShowing()) {
            loadingDialog.adjustLayoutSize();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (Account.hasLogin()) {
                // Drops the free prints tab once the helper reports no premade books. Indexes are
                // recomputed before the tabs are rebuilt so the tab layout visibility matches, and
                // showPremadeBookTab stays false afterward, so this runs only once per instance.
                if (showPremadeBookTab && !PremadeBooksHelper.getInstance().hasPremadeBooks()) {
                    showPremadeBookTab = false;
                    computeTabIndexes();

                    pagerAdapter.removeAllTab();
                    addTabs(showPremadeBookTab);
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on every resume, even when the tab rebuild above threw.
        checkInstagramToken();
    }
    
    /**
     * Returns true when the back press was consumed by closing the open sign-in panel, and false
     * to let the host handle it.
     */
    public boolean onBackPressed() {
        if(authLayout != null && authLayout.getVisibility() == View.VISIBLE) {
            setAuthVisible(false);
            return true;
        }else {
            return false;
        }
    }

    private void initView(View v) {
        if (v == null) {
            AppLogger.error(TAG, "initView--->view==null!");
            return;
        }


        subJump = null;
        // getBoolean gives false when the key is missing, so without that argument the free prints
        // tab is shown only when premade books already exist, and never outside the IN region.
        if (getArguments() != null) {
            subJump = getArguments().getString("subjump");
            showPremadeBookTab = getArguments().getBoolean("show_premadebook_tab");
        }

        // This first pass runs before initTabs on the first call, while tabLayout is still null,
        // so it sets only the indexes. The second pass below also sets the tab layout's
        // visibility.
        computeTabIndexes();
        addTabs(showPremadeBookTab);
        initTabs(v);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        computeTabIndexes();
        if (subJump != null) {
            if (subJump.equalsIgnoreCase("freeprintsbooks")) {
                // The index can be -1 when that tab is absent; the pager bounds the requested
                // item.
                viewPager.setCurrentItem(tabIndex.freePrintsIndex);
            } else if (subJump.equalsIgnoreCase("inprogress")) {
                viewPager.setCurrentItem(tabIndex.inProgressIndex);
            } else if (subJump.equalsIgnoreCase("purchased")) {
                // Needs a second tab, because purchased is never the only tab outside the IN
                // region.
                if (pagerAdapter.getCount() >= 2) {
                    viewPager.setCurrentItem(tabIndex.purchasedIndex);
                }
            }
        }
    }

    private void initTabs(View parent) {
            // Runs once per fragment; later rebuilds reuse this listener, which reads tabIndex
            // each time it fires, so it sees the current indexes.
            if (tabLayout == null) {
                tabLayout = (TabLayout)parent.findViewById(R.id.tabs);
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                            int pos = tab.getPosition();
                            int freeprintsPos = tabIndex.freePrintsIndex;
                            int inProgressPos = tabIndex.inProgressIndex;
                            int purchasedPos = tabIndex.purchasedIndex;

                        // Leaving edit mode on the in-progress list before switching tabs; the
                        // fragment is null until the pager has created that page.
                        if (pos == inProgressPos && inProgressPos >= 0) {
                                MyProjectsBookListFragment bf = (MyProjectsBookListFragment) pagerAdapter.getInProgressFragment();
                                if (bf != null) {
                                    bf.Enter_EditMode(-1 ,false);
                                }
                            }
                            viewPager.setCurrentItem(tab.getPosition());
                            if (getActivity() != null) {
                                // Rebuilds the menu so the Edit or Create item matches the tab now
                                // shown.
                                getActivity().invalidateOptionsMenu();
                            }

                            // Each refresh method below runs only if its tab is the current page,
                            // and setCurrentItem above makes sure it is.
                            if (pos == freeprintsPos && freeprintsPos >= 0) {
                                freshFreePintsBooksList();
                            }
                            else if (pos == purchasedPos && purchasedPos >= 0) {
                                freshPurchasedList();
                            }
                            else if (pos == inProgressPos && inProgressPos >= 0) {
                                freshInProgressBooksList();
                            }

                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
            }


    }




    /***************************   UI Updating  ***************************/
    public void freshPurchasedList() {
        // Refreshes the purchased list only while that tab is showing; the fragment is found by
        // type in the child fragment manager.
        if (pagerAdapter != null && viewPager != null && (viewPager.getCurrentItem() == tabIndex.purchasedIndex)) {
            Fragment f = pagerAdapter.getPurchasedFragment();
            if (f != null) {
                PurchasedOrdersFragment af = (PurchasedOrdersFragment) f;
                af.updateList();
            }
        }
    }

    /**
     * Returns the graphic banner visibility reported by the free prints list, or false when not
     * logged in, when another tab is showing or when that fragment does not exist yet.
     */
    public boolean freshFreePintsBooksList() {
        if (Account.hasLogin() && pagerAdapter != null && viewPager != null && (viewPager.getCurrentItem() == tabIndex.freePrintsIndex)) {
            Fragment f = pagerAdapter.getFreePintsBooksFragment();
            if (f != null) {
                MyProjectsBookListFragment af = (MyProjectsBookListFragment) f;
                if (af != null) {
                    af.updateBannerVisiblity();
                    boolean visible = af.updateGraphicBannerVisiblity();
                    af.updatePremadeListLonelyTextVisibility();
                    af.updateList();
                    return visible;
                }
            }
        }
        return false;
    }

    public void freshInProgressBooksList() {
        // Same rule as the other refreshes: logged in, and the in-progress tab is the current
        // page.
        if (Account.hasLogin() && pagerAdapter != null && viewPager != null && (viewPager.getCurrentItem() == tabIndex.inProgressIndex)) {
            Fragment f = pagerAdapter.getInProgressFragment();
            if (f != null) {
                MyProjectsBookListFragment af = (MyProjectsBookListFragment) f;
                if (af != null) {
                    af.updateList();
                }
            }
        }
    }
    /***************************   UI Updating  ***************************/




    /***************************   Option Menu  ***************************/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater Inflater) {
        // The menu item ids are the string resource ids, and onOptionsItemSelected matches on
        // them. Edit appears on the in-progress tab when books exist; Create appears on the
        // purchased tab, or on in-progress when no books exist.
        if (viewPager != null && viewPager.getCurrentItem() == tabIndex.inProgressIndex && PhotoBookManager.getInstance().allPhotoBooks().size() > 0) {
            menu.add(0, R.string.TXT_EDIT, 0, RegionHelper.getString(R.string.TXT_EDIT)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else if (viewPager != null && ((viewPager.getCurrentItem() == tabIndex.purchasedIndex)
                                    || (viewPager.getCurrentItem() == tabIndex.inProgressIndex && PhotoBookManager.getInstance().allPhotoBooks().size() == 0))) {
            // In the IN region, Create also requires the photo book feature to be unlocked for the
            // account.
            if (!RegionHelper.isIN() || (RegionHelper.isIN() && Account.isPhotoBookUnlocked())) {
                menu.add(0, R.string.TXT_CREATE, 0, RegionHelper.getString(R.string.TXT_CREATE)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        super.onCreateOptionsMenu(menu, Inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.TXT_CREATE) {
            if (RegionHelper.isIN()) {
                // The IN region first marks the product type as photo book, then opens that
                // flavour's photo picker; the other regions use this package's HomeFragment.
                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
                com.alnoro.freeprints.workflow.pages.home.HomeFragment.startSelectPhoto(getActivity());
            }
            else {
                HomeFragment.startSelectPhoto(getActivity());
            }
            return true;
        }
        else if (item.getItemId() == R.string.TXT_EDIT) {
            MyProjectsBookListFragment f = (MyProjectsBookListFragment) pagerAdapter.getInProgressFragment();
            if (f != null) {
                // The true argument enters edit mode, whereas tab switches pass false to leave it.
                f.Enter_EditMode(-1, true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /***************************   Option Menu  ***************************/




    @Override
    public void onStart() {
        super.onStart();

        // do tab jump here
        if (pendingTabJump) {
            // Only two targets are handled here; purchased is reached only through initView.
            if (!TextUtils.isEmpty(subJump)) {
                if (subJump.equalsIgnoreCase("freeprintsbooks")) {
                    viewPager.setCurrentItem(tabIndex.freePrintsIndex);
                }
                else if (subJump.equalsIgnoreCase("inprogress")) {
                    viewPager.setCurrentItem(tabIndex.inProgressIndex);
                }
            }
            pendingTabJump = false;
        }

        // remove the elevation from the toolbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getActivity() != null && getActivity() instanceof FBYActivity)
        {
            if ( ((FBYActivity) getActivity()).getmToolbar() != null)
            {
                ((FBYActivity) getActivity()).getmToolbar().setElevation(0.0f);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // set the elevation on the toolbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getActivity() != null && getActivity() instanceof FBYActivity)
        {
            if ( ((FBYActivity) getActivity()).getmToolbar() != null)
            {
                ((FBYActivity) getActivity()).getmToolbar().setElevation(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.0f));
            }
        }
    }

    @Override
    protected void release() {
        // Drops references; released is checked by the web view callbacks so that they do nothing
        // after release.
        premadeBook = null;
        context = null;
        webView = null;
        released = true;
        loadingDialog = null;
    }

    /**
     * The tab order here must match computeTabIndexes and the BookMode positions in getItem. For
     * example, outside the IN region, a logged-in account with a last order number and
     * showPremadeBookTab true gives free prints, in progress and purchased at 0, 1 and 2.
     */
    private void addTabs(boolean showPremadeBookTab) {

        ArrayList<PhotoBookInfo> premadeBooks = PremadeBooksHelper.getInstance().getPremadeBookList();
    	if (RegionHelper.isIN()) {
	        if (Account.hasLogin()) {
	        	if ("mybooks".equalsIgnoreCase(fromWhere)) {
		        	// The parameter shadows the field; here premade books already present also
		        	// bring the free prints tab in, even when the flag is false.
		        	if (showPremadeBookTab || (premadeBooks != null && premadeBooks.size() > 0)) {
		        		pagerAdapter.addTab(getString(R.string.TXT_FREEPRINTS_BOOKS), MyProjectsBookListFragment.class, null);
		        		pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), MyProjectsBookListFragment.class, null);
		        	}
		        	else {
		        		pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), MyProjectsBookListFragment.class, null);
		        	}
	        	}
	        	else {
		        	pagerAdapter.addTab(getString(R.string.TXT_PURCHASED), PurchasedOrdersFragment.class, null);
	        	}
	        } else if ("mybooks".equalsIgnoreCase(fromWhere)) {
                pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), MyProjectsBookListFragment.class, null);
            }
    	}
        else {
            // A last order number or any premade books decides between the first two layouts, but
            // both put in progress and purchased in the same order, so only the flag adds the free
            // prints tab.
            if (Account.hasLogin() && (!TextUtils.isEmpty(Account.getLastOrderNo()) || (premadeBooks != null && premadeBooks.size() > 0))) {
                if (showPremadeBookTab ) {
                    pagerAdapter.addTab(getString(R.string.TXT_FREEPRINTS_BOOKS), MyProjectsBookListFragment.class, null);
                    pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), MyProjectsBookListFragment.class, null);
                    pagerAdapter.addTab(getString(R.string.TXT_PURCHASED), PurchasedOrdersFragment.class, null);
                }
                else{
                    pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), MyProjectsBookListFragment.class, null);
                    pagerAdapter.addTab(getString(R.string.TXT_PURCHASED), PurchasedOrdersFragment.class, null);
                }
            }
            else if (Account.hasLogin()) {
                pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), MyProjectsBookListFragment.class, null);
                pagerAdapter.addTab(getString(R.string.TXT_PURCHASED), PurchasedOrdersFragment.class, null);
            }
            else {
                pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), MyProjectsBookListFragment.class, null);
            }
        }



    }

    // Compute tabIndex of each of the tabs
    private void computeTabIndexes() {

        ArrayList<PhotoBookInfo> premadeBooks = PremadeBooksHelper.getInstance().getPremadeBookList();
        
        // Only the IN region uses this flag; it marks the single-tab layouts where the tab strip
        // is hidden.
        boolean hasTabLayout = true;
    	if (RegionHelper.isIN()) {
            if (Account.hasLogin()) {
            	if ("mybooks".equalsIgnoreCase(fromWhere)) {
            		if (showPremadeBookTab || (premadeBooks != null && premadeBooks.size() > 0)) {
            			 tabIndex.freePrintsIndex = 0;
                         tabIndex.inProgressIndex = 1;
                         tabIndex.purchasedIndex = -1;
            		}
            		else {
	            		tabIndex.freePrintsIndex = -1;
	                    tabIndex.inProgressIndex = 0;
	                    tabIndex.purchasedIndex = -1;
                        hasTabLayout = false;
            		}
            	}
            	else{
	               tabIndex.freePrintsIndex = -1;
	               tabIndex.inProgressIndex = -1;
	               tabIndex.purchasedIndex = 0;
                   hasTabLayout = false;
            	}
            }
            else  if ("mybooks".equalsIgnoreCase(fromWhere)) {
            	tabIndex.freePrintsIndex = -1;
                tabIndex.inProgressIndex = 0;
                tabIndex.purchasedIndex = -1;
                hasTabLayout = false;
           }
            else{
	            // In the IN region, a logged-out user who did not come from mybooks has no tabs,
	            // so every index is -1.
	            tabIndex.freePrintsIndex = -1;
	            tabIndex.inProgressIndex = -1;
	            tabIndex.purchasedIndex = -1;
            }
        }
        else {
            if (Account.hasLogin() && (!TextUtils.isEmpty(Account.getLastOrderNo()) || (premadeBooks != null && premadeBooks.size() > 0)) ) {
                if (showPremadeBookTab) {
                    tabIndex.freePrintsIndex = 0;
                    tabIndex.inProgressIndex = 1;
                    tabIndex.purchasedIndex = 2;
                }
                else {
                    tabIndex.freePrintsIndex = -1;
                    tabIndex.inProgressIndex = 0;
                    tabIndex.purchasedIndex = 1;
                }
            }
            else if (Account.hasLogin()) {
                tabIndex.freePrintsIndex = -1;
                tabIndex.inProgressIndex = 0;
                tabIndex.purchasedIndex = 1;
            }
            else {
                tabIndex.freePrintsIndex = -1;
                tabIndex.inProgressIndex = 0;
                tabIndex.purchasedIndex = -1;
            }
        }


        // Set the visibility of the tabLayout
         if (tabLayout != null) {
             // A lone in-progress tab needs no tab strip. Example: a logged-out user outside the
             // IN region gets indexes -1, 0, -1, so the strip is hidden.
             if (tabIndex.inProgressIndex >= 0 && tabIndex.freePrintsIndex < 0 && tabIndex.purchasedIndex < 0) {
                 tabLayout.setVisibility(View.GONE);
             }
             else {
                 tabLayout.setVisibility(View.VISIBLE);
             }
             // In the IN region, the single-tab layouts are hidden even when the lone tab is
             // purchased; when no tab exists the strip stays visible.
             if (RegionHelper.isIN() && !hasTabLayout) {
                 tabLayout.setVisibility(View.GONE);
             }
         }
    }

    /***************************   Pager Adapter  ***************************/
    private class MyProjectsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Tab descriptors in pager order; getItem builds a fresh fragment from the entry at each
         * position.
         */
        private final ArrayList<FragmentTab> tabEntries = new ArrayList<FragmentTab>();
        private Context context = null;
        FragmentManager fragmentManager;

        public MyProjectsPagerAdapter(FBYActivity activity, FragmentManager fm)
        {
            super(fm);

            context = activity;
            fragmentManager = fm;
        }

        public void addTab(String title, Class<? extends Fragment> clz, Bundle args) {
            FragmentTab entry = new FragmentTab(clz, args, title);
            tabEntries.add(entry);

            // Each add notifies the pager at once, so a rebuild after removeAllTab passes through
            // partial tab lists.
            notifyDataSetChanged();
        }

        public void removeAllTab() {
            tabEntries.clear();
            notifyDataSetChanged();
        }




        /**
         * Finds the first child fragment in FreePrintsBooks mode. It returns null when the pager
         * has not created that page, since a state pager adapter only keeps pages near the current
         * one.
         */
        public Fragment getFreePintsBooksFragment()
        {
            if (fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0) {
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment instanceof MyProjectsBookListFragment) {
                        String mode = ((MyProjectsBookListFragment) fragment).getCurrentMode();
                        if (mode.equals("FreePrintsBooks")) {
                            return fragment;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Returns the first purchased-orders fragment found, or null before the pager has created
         * one.
         */
        public Fragment getPurchasedFragment() {
            if (fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0) {
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment instanceof PurchasedOrdersFragment) {
                        return fragment;
                    }
                }
            }
            return null;
        }

        public Fragment getInProgressFragment() {
            if (fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0) {
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment instanceof MyProjectsBookListFragment) {
                        String mode = ((MyProjectsBookListFragment) fragment).getCurrentMode();
                        if (mode.equals("InProgress")) {
                            return fragment;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            try {
                FragmentTab tabEntry = tabEntries.get(position);
                // Builds a new instance by class name; the entry's args are null for every tab
                // that addTabs adds, so a Bundle is added below.
                Fragment fragment = Fragment.instantiate(context, tabEntry.fragmentClass.getName(), tabEntry.args);
                String bookMode = "";

                if (fragment.getArguments() == null)
                    fragment.setArguments(new Bundle());


                // In the IN region every tab starts with from_where set to from_my_orders;
                // purchased positions below may change it.
                if (RegionHelper.isIN()) {
                    fragment.getArguments().putString("from_where", "from_my_orders");
                }

                ArrayList<PhotoBookInfo> premadeBooks = PremadeBooksHelper.getInstance().getPremadeBookList();
                // Position to mode follows the rule used outside the IN region, and this check is
                // repeated in every region. Example: logged in, no last order number, no premade
                // books: position 0 is InProgress, position 1 is Purchased.
                if (Account.hasLogin() && (!TextUtils.isEmpty(Account.getLastOrderNo()) || (premadeBooks != null && premadeBooks.size() > 0))) {
                    if (showPremadeBookTab ) {
                        if (position == 0) { bookMode = "FreePrintsBooks"; }
                        else if (position == 1){ bookMode = "InProgress"; }
                        else if (position == 2){
                            bookMode = "Purchased";
                            fragment.getArguments().putString("from_where", "from_my_books");
                            // A purchased jump marks the fragment as opened from orders; the
                            // comparison here is case-sensitive, unlike the checks in initView.
                            if (!TextUtils.isEmpty(subJump) && subJump.equals("purchased")) {
                                fragment.getArguments().putString("from_where", "from_my_orders");
                            }
                        }
                    }
                    else {
                        if (position == 0) { bookMode = "InProgress"; }
                        else if (position == 1){
                            bookMode = "Purchased";
                            fragment.getArguments().putString("from_where", "from_my_books");
                            if (!TextUtils.isEmpty(subJump) && subJump.equals("purchased")) {
                                fragment.getArguments().putString("from_where", "from_my_orders");
                            }
                        }
                    }
                }
                else if (Account.hasLogin()) {
                    if (position == 0) { bookMode = "InProgress"; }
                    else if (position == 1){
                        bookMode = "Purchased";
                        fragment.getArguments().putString("from_where", "from_my_books");
                        if (!TextUtils.isEmpty(subJump) && subJump.equals("purchased")) {
                            fragment.getArguments().putString("from_where", "from_my_orders");
                        }
                    }

                }
                else {
                    // Logged out, only position 0 gets a mode; any other position keeps an empty
                    // BookMode.
                    if (position == 0) { bookMode = "InProgress"; }
                }

                fragment.getArguments().putString("BookMode", bookMode);

                return fragment;
            }catch (Exception ex) {
                ex.printStackTrace();
                // Any failure, such as a position outside the tab list, yields an empty plain
                // Fragment instead of crashing the pager.
                return new Fragment();
            }
        }

        @Override
        public int getCount() {
            if (tabEntries != null) {
                return tabEntries.size();
            }
            return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo wraps a position past the end back into range.
            return tabEntries.get(position % tabEntries.size()).tag;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager discard and recreate every page on
            // notifyDataSetChanged. The rebuilds need this, because the class and mode at a
            // position can change.
            return POSITION_NONE;
        }
    }
    /***************************   Pager Adapter  ***************************/



    /***************************   Instagram Relogin Dialog  ***************************/
    private void checkInstagramToken() {

        // Skips logged-out users, and skips the check once the dialog has been shown.
        if (!Account.hasLogin()) {
            return ;
        }
        else if (tokenExpiredShown) {
            return ;
        }

        // A locally stored expired flag shows the dialog at once, with no network request.
        boolean expired = InstagramGalleryProvider.isTokenExpired();
        if (expired) {
            tokenExpiredShown = true;
            showTokenExpiredDialog();
        }
        else if (InstagramGalleryProvider.hasLoggedIn() && !TextUtils.isEmpty(InstagramGalleryProvider.readToken())) {
            // Queries the service with the stored token and the number 200 to see whether it still
            // works.
            String query = String.format(InstagramGalleryProvider.cQueryFormat, 200, InstagramGalleryProvider.readToken());
            BackgroundTask bt = new BackgroundTask() {
                private boolean tokenExpired = false;

                @Override
                protected void doInBackground() {
                    JSONObject json = HttpHelper.getContainsError(query);
                    AppLogger.debug(TAG, "onSuccess: json = " + json);

                    if (json != null) {
                        if (json.optJSONObject("meta") != null) {
                            String errorType = json.optJSONObject("meta").optString("error_type");
                            // Only this error type in the response's meta object counts as an
                            // expired token; any other result, or a null response, leaves the
                            // token as it is.
                            if ("OAuthAccessTokenException".equalsIgnoreCase(errorType)) {
                                tokenExpired = true;
                            }
                        }
                    }
                }

                @Override
                protected void onPostExecute() {
                    if (tokenExpired) {
                        // The token is marked expired and the session signed out even when the
                        // fragment has detached; only the dialog needs an attached fragment.
                        InstagramGalleryProvider.setTokenExpired(true);
                        InstagramGalleryProvider.signout();

                        if (MyProjectsFragment.this.getActivity() == null || !MyProjectsFragment.this.isAdded()) {
                            return;
                        }

                        tokenExpiredShown = true;
                        showTokenExpiredDialog();

                    }
                }
            };
            bt.execute();
        }
    }

    public void showInstagramLogin() {
        if (webView != null) {
            setAuthVisible(true);

            // The title and message are passed on, but showProgress only reveals the progress bar.
            showProgress(RegionHelper.getString(R.string.TXT_LOGIN) + "..." ,  RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            webView.requestFocus(View.FOCUS_DOWN);
            String loginUrl = getLoginURL();
            // getLoginURL returns null when a token is stored, and then the panel opens with
            // nothing loaded.
            if (loginUrl != null && loginUrl.length() > 0) {
                webView.loadUrl(loginUrl);
            }
            webView.requestFocus(View.FOCUS_DOWN);
        }
    }


    private void hideAuth() {
        setAuthVisible(false);
    }

    private void showTokenExpiredDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.TXT_PREMADEBOOK_INSTAGRAM_AUTH_TITLE).setMessage(R.string.TXT_PREMADEBOOK_INSTAGRAM_AUTH_MESSAGE)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showInstagramLogin();
                    }
                })
                .setNegativeButton(R.string.TXT_NO_THANKS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User declined the login
                    }
                });

        // Cancel (back or tapping outside) closes the sign-in panel; the negative button does
        // nothing.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideAuth();
            }
        });

        builder.show();
    }

    private void initAuth(View parent) {
        if (parent == null) {
            AppLogger.error(TAG, "initAuth--->view==null!");
            return;
        }
        authLayout = (FrameLayout) parent.findViewById(R.id.layout_auth);
        progressBar = (ProgressBar) parent.findViewById(R.id.progressIndicator);
        // All three views come from the layout; setAuthVisible and the progress methods use the
        // first two.
        webView = (WebView) parent.findViewById(R.id.web);


        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // The sign-in page needs JavaScript; password saving is turned off for this web view.
        webView.getSettings().setSavePassword(false);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                if(released){
                    return false;
                }
                // Returning false lets the web view load every URL itself. Reaching one of these
                // sign-in hosts only hides the progress bar.
                if(url.startsWith("https://instagram.com/oauth") || url.startsWith("https://accounts.google.com") || url.startsWith("https://www.flickr.com")) {
                    hideProgress();
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(released){
                    return;
                }

                super.onPageFinished(view, url);
                hideProgress();

                // The token is everything after the redirect URL plus "#access_token="; for
                // example, the redirect URL followed by "#access_token=abc" stores "abc". It is
                // then registered, the expired flag is cleared and the panel is closed.
                if (url.startsWith(InstagramGalleryProvider.cRedirectURL+"#access_token=")) {
                    InstagramGalleryProvider.saveToken(url.substring((InstagramGalleryProvider.cRedirectURL+"#access_token=").length()));
                    InstagramGalleryProvider.registerTokenForInstagram();
                    InstagramGalleryProvider.setTokenExpired(false);
                    hideAuth();
                }
                else if (url.startsWith(InstagramGalleryProvider.cRedirectURL) && url.indexOf("error") != -1) {
                    hideAuth();
                }

            }
        });
    }

    /**
     * authLayout is set by initAuth, so this must not run before onCreateView.
     */
    private void setAuthVisible(boolean visible) {
        if (visible) {
            authLayout.setVisibility(View.VISIBLE);
        }else {
            authLayout.setVisibility(View.GONE);
        }
    }


    public String getLoginURL() {
        String existingToken = InstagramGalleryProvider.readToken();
        if (existingToken == null || existingToken.length() <= 0) {
            // Fills the login format with the app id and the redirect URL, which onPageFinished
            // later watches for.
            String url = String.format(InstagramGalleryProvider.cLoginURLFormat, InstagramGalleryProvider.cAppID, InstagramGalleryProvider.cRedirectURL);

            return url;
        }
        else {
            return null;
        }
    }


    /***************************   Progress Dialog  ***************************/
    private void showProgress(final String title, final String message) {
        // Visibility is checked first, so repeated calls do nothing.
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }
    /***************************   Progress Dialog  ***************************/
}
