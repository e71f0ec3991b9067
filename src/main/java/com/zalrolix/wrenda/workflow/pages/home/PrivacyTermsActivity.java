/*
 * Shows the privacy policy and the terms as two swipeable tabs, each a WebViewFragment loading a
 * static page URL. onCreate adds the tabs in a fixed order (privacy at 0, terms at 1) and reads
 * the "SelectPage" extra; onResume then moves the pager to that page. onStart removes the
 * toolbar's elevation and onStop restores it to 5dp. Back and up both finish with RESULT_OK.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.model.FragmentTab;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;

import java.util.ArrayList;

public class PrivacyTermsActivity extends FBYActivity {
  protected ViewPager viewPager;
  private int selectedPage;
  /**
   * When non-null, every fragment the adapter creates receives it under "ForwardPage".
   */
  private String forwardPage;

  @Override
  protected void release() {}

  public static String POLICY_TERMS_ACTION = "android.intent.action.policyterms";
  protected Context context;

  private ActionBar actionBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;

    setContentView(R.layout.fragment_privacy_terms);
    actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      setTitle(context.getResources().getString(R.string.privacy_terms));
    }
    viewPager = (ViewPager) findViewById(R.id.privacyterms_viewpager);

    // Passing support library activity
    tabAdapter = new TabPagerAdapter(this);

    Bundle privacyBundle = new Bundle();
    // Each tab receives its page URL under the "WebData" argument key.
    privacyBundle.putString("WebData", Preference.urlForStaticPage("privacy_policy.php"));
    tabAdapter.addTab(RegionHelper.getString(R.string.TXT_TAB_PRIVACY), WebViewFragment.class, privacyBundle);

    Bundle termsBundle = new Bundle();
    termsBundle.putString("WebData", Preference.urlForStaticPage("terms.php"));
    tabAdapter.addTab(RegionHelper.getString(R.string.TXT_TAB_TERMS), WebViewFragment.class, termsBundle);
    // The adapter is attached only after both tabs have been added.
    viewPager.setAdapter(tabAdapter);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    try {
      // If there are no extras or the read fails, the first (privacy) tab is used; if extras exist
      // but lack the key, getInt also yields 0.
      selectedPage = getIntent().getExtras().getInt("SelectPage");
    } catch (Exception e) {
      selectedPage = 0;
      PhotobookLogger.error(e.toString());
      // eat the exception
    }
  }

  @Override
  public void onBackPressed() {
    // Back always reports RESULT_OK to the caller.
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void onPause() {
    PreferenceStore.instance().putInt("PrivacyTerms_page_number", selectedPage);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    PreferenceStore.instance().getInt("PrivacyTerms_page_number", selectedPage);
    // Each resume moves the pager to selectedPage.
    viewPager.setCurrentItem(selectedPage);
    TrackerHelper.sendTaplyticsView(this, "Home-PrivacyTerms");
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Toolbar elevation is set only on Lollipop and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (getmToolbar() != null) {
        // A 0dp elevation removes the toolbar's shadow while this screen is visible.
        getmToolbar().setElevation(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.0f));
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (getmToolbar() != null) {
        getmToolbar().setElevation(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f));
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up goes back, and any other item goes to the shared menu handler; every item is reported as
    // handled.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else {
      NavigationUtils.CommangMenuOperation(this, this, 0, item);
    }
    return true;
  }

  /** Example of an extensible pager adapter. */
  private class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    /**
     * The tab order in this list is the pager's page order.
     */
    private final ArrayList<FragmentTab> tabs = new ArrayList<FragmentTab>();
    private final Context context;

    // initial default setting when activity start
    public TabPagerAdapter(FragmentActivity activity) {
      super(activity.getSupportFragmentManager());
      context = activity;
    }

    public void addTab(String page_title, Class<? extends Fragment> c, Bundle b) {
      FragmentTab tab = new FragmentTab(c, b, page_title);
      tabs.add(tab);
      // Notifying after each add keeps the pager's count in step with the list.
      notifyDataSetChanged();
    }

    /**
     * Builds a fresh fragment from the stored class and arguments each time it is asked, and
     * returns an empty Fragment if anything fails.
     */
    @Override
    public Fragment getItem(int position) {
      try {
        FragmentTab tab = tabs.get(position);
        Fragment tempFragment = Fragment.instantiate(context, tab.fragmentClass.getName(), tab.args);
        if (forwardPage != null) {
          // Makes sure an arguments bundle exists before ForwardPage is added.
          if (tempFragment.getArguments() == null) {
            tempFragment.setArguments(new Bundle());
          }
          // The "com.zalrolix.wrenda." prefix is removed before the fragment gets the value.
          tempFragment.getArguments().putString("ForwardPage", forwardPage.replace("com.zalrolix.wrenda.", ""));
        }
        return tempFragment;
      } catch (Exception e) {
        return new Fragment();
      }
    }

    @Override
    public int getCount() {
      return (tabs != null) ? tabs.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // The modulo wraps the position, so with two tabs position 3 gives the terms tab's title.
      return tabs.get(position % tabs.size()).tag;
    }
  }

  protected TabPagerAdapter tabAdapter;

}
