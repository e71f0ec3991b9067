/*
 * Base for activities that host a navigation drawer beside a custom action bar, and that keep the
 * drawer's labels, counters and title in step with account and region state. onCreate fixes the
 * order: status bar flags, then the subclass layout through setContentView, then action bar lookup
 * and drawer wiring, then a local broadcast receiver that onDestroy removes. Drawer events pass
 * through ActionBarDrawerToggle into protected hooks that subclasses may override. Menu items, the
 * hardware menu and back keys, and activity results are routed to the drawer menu view, to other
 * screens or to abstract navigation methods that subclasses supply.
 */
package com.zalrolix.wrenda;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.view.BaseDrawerMenuScrollView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeBaseFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeMenuFragment;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.tellafriend.FBYInviteAndEarnActivity;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FBYDrawerBaseActivity extends FBYActivity {
    /**
     * Tag used only for this class's debug logging in onDestroy.
     */
    private static final String logTag = FBYDrawerBaseActivity.class.getSimpleName();
    protected DrawerLayout drawerLayout = null;
    protected BaseDrawerMenuScrollView drawerMenu = null;
    protected NavigationView navigationView = null;
    /**
     * Bridges DrawerLayout callbacks to onDrawerOpen, onDrawerCloesd and onDrawerSlid; it is built
     * in initSlidingMenu and set as the layout's drawer listener.
     */
    protected ActionBarDrawerToggle drawerToggle = null; // display drawer icon
    protected ImageView drawerIcon = null;
    protected ImageView actionBarBranding = null;
    /**
     * Shares the title area with actionBarBranding: setTitle and refreshActionBar show one of the
     * two and hide the other.
     */
    protected TextView subtitleView = null;

    private ImageView accountNoticeIcon;
    /**
     * Assigned only inside refreshActionBar when an action bar exists, so it can stay null;
     * setPhotoTileNoticeVisibility checks for that.
     */
    private ImageView photoTileNotice;

    protected Button drawerButton = null;

    protected ProgressDialog progressDialog = null;
    /**
     * When true, the continue menu item shows the restore dialog and stops instead of opening
     * photo book screens.
     */
    protected boolean restoreOrderPending = false;
    /**
     * Read by onKeyDown to decide whether the menu key may toggle the drawer; changed only through
     * setDrawerEnabled.
     */
    private boolean drawerEnabled = true;

    /**
     * Static, so one counter is shared by every drawer activity in the process; the receiver
     * resets it to 0 on success and stops retrying once it reaches 2.
     */
    public static int accountInfoRetryCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the window flags are in place before any content is
        // attached.
        setTransparentStatusBar();
        super.onCreate(savedInstanceState);
        // The subclass must inflate a layout with the drawer and action bar ids here, because
        // refreshActionBar and initSlidingMenu look those views up by id right after.
        setContentView();
        refreshActionBar(true);
        initSlidingMenu();
        // Paired with the unregister call in onDestroy; the receiver uses drawerMenu, so it is
        // registered only after initSlidingMenu has set that field.
        LocalBroadcastManager.getInstance(this).registerReceiver(remainCountReceiver, new IntentFilter("refresh_remain_count"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 13 is acted on, and the change-password fragment's getPhoneCode is
        // called without reading the grant arrays here.
        if (requestCode == 13) {
            drawerMenu.getChangePasswordFragment().getPhoneCode();
        }
    }

    protected abstract void setContentView();

    private void setTransparentStatusBar() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Layout flags let content draw under the status bar while keeping insets stable;
            // together with a transparent colour the bar shows whatever is behind it. Applied only
            // on Lollipop and later.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.transparent));
        }
    }

    @Override
    public void setTitle(CharSequence newTitle) {
        try {
            // A null or empty title brings back the branding image; the subtitle is made INVISIBLE
            // rather than GONE, so it keeps its space in the layout.
            if (newTitle != null && !newTitle.equals("")) {
                actionBarBranding.setVisibility(View.GONE);
                subtitleView.setText(newTitle);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                actionBarBranding.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshActionBar(boolean fromHome) {
        ActionBar bar = null;
        // A photo book design screen that needs a back or OK button sets up its own action bar and
        // returns early, so the drawer icon setup and invalidateOptionsMenu below are skipped for
        // it.
        if (this instanceof WDDesignPhotoBookActivity && ((WDDesignPhotoBookActivity) this).isNeedShowBack()) {
            ((WDDesignPhotoBookActivity) this).showHomeAsUp();
            return;
        } else if (this instanceof WDDesignPhotoBookActivity && ((WDDesignPhotoBookActivity) this).isNeedShowOK()) {
            ((WDDesignPhotoBookActivity) this).showHomeAsOK();
            return;
        } else {
            bar = getSupportActionBar();
        }

        if (bar != null) {
            bar.setHomeButtonEnabled(true);
            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayShowHomeEnabled(true);
            this.drawerIcon = ((ImageView) findViewById(R.id.drawer_icon));
            drawerIcon.setVisibility(View.VISIBLE);
            // This clears DISPLAY_SHOW_HOME right after setDisplayShowHomeEnabled(true), so in
            // effect the home icon ends up hidden and the custom drawer icon is shown instead.
            bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
            findViewById(R.id.welcome_drawer_layout).setVisibility(View.VISIBLE);
            actionBarBranding = (ImageView) findViewById(R.id.welcome_action_bar_branding);
            subtitleView = (TextView) findViewById(R.id.home_subtitle);


            // Example: onCreate passes true, so the branding image shows and the subtitle is GONE
            // until setTitle is called with text.
            if (fromHome) {
                actionBarBranding.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.GONE);
            } else {
                actionBarBranding.setVisibility(View.GONE);
                subtitleView.setVisibility(View.VISIBLE);
            }


            photoTileNotice = (ImageView) findViewById(R.id.photo_tiles_notice);
        }

        // Called on every path that reaches here, so the options menu is rebuilt for the new
        // action bar state.
        invalidateOptionsMenu();
    }

    @Override
    protected void onNavBarStateChanged(boolean bShow) {
        // Does nothing when the drawer menu is missing or has no home fragment.
        if (getHomeViewFragment() != null) {
            getHomeViewFragment().doUIRefresh();
        }
    }

    /**
     * Empty hook called on every drawer slide step; subclasses override it to react to
     * slideOffset.
     */
    protected void onDrawerSlid(View drawerView, float slideOffset) {
    }

    protected void initSlidingMenu() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerMenu = (BaseDrawerMenuScrollView) findViewById(R.id.drawer_menu);
        // Lets the drawer menu set the action bar title through this activity's setTitle, whatever
        // its branding and subtitle rules.
        drawerMenu.setTitleChangeListener(new BaseDrawerMenuScrollView.TitleChangeListener() {
            @Override
            public void onChangeTitle(String title) {
                setTitle(title);
            }
        });
        // The drawer menu keeps the layout so it can open and close the drawer from its own
        // controls.
        drawerMenu.setDrawerLayout(drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                onDrawerCloesd(view);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                onDrawerOpen(drawerView);
            }

            /**
             * Called when a drawer is slide
             */
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                onDrawerSlid(drawerView, slideOffset);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Starts with every drawer closed, whatever state the layout came up in.
        drawerLayout.closeDrawers();
        drawerButton = (Button) findViewById(R.id.welcome_drawer_button);
        // The drawer button is optional in the layout; without it the drawer still opens through
        // the menu key or by swiping.
        if (drawerButton != null) {
            drawerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (drawerLayout.isDrawerOpen(navigationView)) {
                        drawerLayout.closeDrawers();
                        drawerMenu.isCurrentHome();
                    } else {
                        drawerMenu.isCurrentHome();
                        // After opening, the menu scrolls back to its top, so it does not keep the
                        // scroll position from the last time it was open.
                        drawerLayout.openDrawer(navigationView);
                        drawerMenu.scrollTo(0, 0);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the options menu and sends two analytics events each time the drawer settles open;
     * subclasses that override it should call super to keep both.
     */
    protected void onDrawerOpen(View drawerView) {
        invalidateOptionsMenu();

        // Sends the email hash as the event label when an account email is set, and an empty label
        // otherwise, with a value of 1.
        TrackerHelper.sendEvent(this, "Left Drawer", "Open", !TextUtils.isEmpty(Account.getEmail()) ?
                HashUtils.getStringHash(Account.getEmail()) : "", 1L, false);
        // Both callbacks only log the result, so a failed tracking call changes nothing in the UI.
        PhotoBookAPI.getsInstance().trackCustomEvent("click_drawer", null, new PhotoBookAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject result) {
                AppLogger.debug("trackCustomEvent", "click_drawer" + result);
            }

            @Override
            public void onFailed(JSONObject error) {
                AppLogger.debug("trackCustomEvent", "click_drawer" + error);
            }
        });

    }

    /**
     * Only rebuilds the options menu so items hidden while the drawer was open come back.
     */
    protected void onDrawerCloesd(View view) {
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground so the drawer shows any account or count changes
        // made while this screen was hidden.
        drawerMenu.refreshDrawer();
        refreshServerKindTextView();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The drawer is rebuilt for the new configuration, since this activity may handle the
        // change without being recreated.
        drawerMenu.refreshDrawer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.debug(logTag, "onDestroy: ");
        // Removes the receiver registered in onCreate, so no broadcast can reach drawerMenu once
        // the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(remainCountReceiver);
    }

    @Override
    protected void release() {
        if (drawerMenu != null) {
            drawerMenu.destory();
            drawerMenu = null;
        }
        drawerLayout = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            // The menu key is consumed even when the drawer is locked, so a locked drawer also
            // blocks the default menu-key behaviour.
            if (drawerEnabled) {
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(navigationView);
                }
            }

            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes first to the drawer's home page and is consumed; only when the menu is
            // already at home does the normal back handling run.
            if (drawerMenu.isCurrentHome() == false) {
                backToHome();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public abstract void backToHome();

    public abstract void backToHomeFromSettings();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Passing the home item to the superclass lets the base activity deal with the drawer or
        // up button.
        if (item.getItemId() == android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.string.navigate_share) {
            Intent intent = new Intent(this, FBYInviteAndEarnActivity.class);
            intent.setAction("DRAWER");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (item.getItemId() == R.id.navigate_next) {
            // The next item goes to the drawer's current page only when that page is a
            // HomeMenuFragment; otherwise the superclass handles it.
            if (drawerMenu.getCurFragment() != null && drawerMenu.getCurFragment() instanceof HomeMenuFragment) {
                ((HomeMenuFragment) drawerMenu.getCurFragment()).onOptionsItemSelected(item);
            } else {
                return super.onOptionsItemSelected(item);
            }
        } else if (item.getItemId() == R.string.BTN_BEGIN) {
            HomeFragment.startSelectPhoto(this);
        } else if (item.getItemId() == R.string.commmon_continue) {
            if (restoreOrderPending) {
                StartRestoreOrderDialog();
                return true;
            }

            // The number of saved photo books picks the target. For example, with two books the
            // project list opens and this screen closes; with one, that book is loaded and the
            // designer opens; with none nothing happens, yet the item still counts as handled.
            List<PhotoBookManager.PhotoBookInfo> arr = PhotoBookManager.getInstance().allPhotoBooks();
            if (arr.size() > 1) {
                Intent intent = new Intent(this, WDMyProjectsActivity.class);
                WDMyProjectsActivity.prepareIntent(intent, null, null);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                finish();
            } else if (arr.size() == 1) {
                PhotoBookManager.PhotoBookInfo info = arr.get(0);
                // The book must be loaded as current before the designer starts, because the
                // designer is opened with no book id in its intent.
                PhotoBookManager.getInstance().loadCurrentPhotoBook(info.uuid);
                Intent intent = new Intent(this, WDDesignPhotoBookActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                finish();
                // finish() does not stop this method, so the product type is still set after the
                // designer has been started.
                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
            }
        } else if (item.getItemId() == R.string.TXT_LOG_OUT) {
            // Logs out, empties the cart in default mode, hides the drawer's account section and
            // then returns to home, in that order.
            Account.logoutByUser();
            ShoppingCart.getInstance().ClearCartItems(ShoppingCart.ClearCartMode.Default);
            drawerMenu.setAccountInfoVisibility(false);
            backToHome();
        } else {
            // Any other item goes to the shared navigation handler, whose return value is passed
            // straight back.
            return NavigationUtils.CommangMenuOperation(this, this, 0, item);
        }

        return true;
    }

    @Override
    public void ForceRefreshUI() {
        super.ForceRefreshUI();
        try {
            // On the start screen, a newly resolved region makes it leave settings for home; the
            // flag is reset first so later refreshes do not repeat the jump.
            if (this instanceof StartActivity && CountryManager.sharedManager().regionResolved) {
                CountryManager.sharedManager().regionResolved = false;
                backToHomeFromSettings();
            }

            // Labels below are set again from RegionHelper so the drawer follows the current
            // region's strings; each view is checked for null because a layout may leave it out.
            if (drawerMenu != null)
                drawerMenu.refreshDrawer();
            if (findViewById(R.id.sliding_menu_home) != null)
                ((TextView) findViewById(R.id.sliding_menu_home)).setText(RegionHelper.getString(R.string.TXT_HOME));

            // Logged-in users see the MENU_HI format filled with their first name; others see the
            // plain welcome text.
            if (Account.hasLogin()) {
                if (findViewById(R.id.menu_welcome_title) != null) {
                    ((TextView) findViewById(R.id.menu_welcome_title)).setText(String.format(RegionHelper.getString(R.string.MENU_HI), Account.getAccountFirstName()));
                }
            } else {
                if (findViewById(R.id.menu_welcome_title) != null) {
                    ((TextView) findViewById(R.id.menu_welcome_title)).setText(RegionHelper.getString(R.string.MENU_WELCOME));
                }
            }

            if (findViewById(R.id.remaining_title) != null) {
                ((TextView) findViewById(R.id.remaining_title)).setText(RegionHelper.getString(R.string.remain_this_month));
            }

            if (findViewById(R.id.sliding_menu_mug) != null) {
                ((TextView) findViewById(R.id.sliding_menu_mug)).setText(RegionHelper.getString(R.string.TXT_FREE_PHOTO_MUG));
            }

            if (findViewById(R.id.sliding_menu_holidaycart) != null) {
                ((TextView) findViewById(R.id.sliding_menu_holidaycart)).setText(RegionHelper.getString(R.string.TXT_RESTORE_HOLIDAY_CART));
            }

            if (findViewById(R.id.sliding_menu_photobook_link_icon) != null) {
                ((TextView) findViewById(R.id.sliding_menu_photobook_link_icon)).setText(RegionHelper.getString(R.string.TXT_NEW));
            }

            if (findViewById(R.id.sliding_menu_photobook_link) != null) {
                ((TextView) findViewById(R.id.sliding_menu_photobook_link)).setText(RegionHelper.getString(R.string.navigate_photobook));
            }

            if (findViewById(R.id.sliding_menu_reward) != null) {
                ((TextView) findViewById(R.id.sliding_menu_reward)).setText(RegionHelper.getString(R.string.TXT_MY_REWARDS));
            }

            if (findViewById(R.id.sliding_menu_inviteearn) != null) {
                ((TextView) findViewById(R.id.sliding_menu_inviteearn)).setText(RegionHelper.getString(R.string.TXT_TITLE_INVITE_AND_EARN));
            }

            if (findViewById(R.id.sliding_menu_mybooks) != null) {
                ((TextView) findViewById(R.id.sliding_menu_mybooks)).setText(RegionHelper.getString(R.string.TXT_MY_BOOKS_DRAWER));
            }

            if (findViewById(R.id.sliding_menu_mydeals) != null) {
                ((TextView) findViewById(R.id.sliding_menu_mydeals)).setText(RegionHelper.getString(R.string.MY_DEALS_TITLE));
            }

            if (findViewById(R.id.sliding_menu_welcome) != null) {
                ((TextView) findViewById(R.id.sliding_menu_welcome)).setText(RegionHelper.getString(R.string.Welcome));
            }


            if (findViewById(R.id.sliding_menu_accountsettings) != null) {
                ((TextView) findViewById(R.id.sliding_menu_accountsettings)).setText(RegionHelper.getString(R.string.account_settings));
            }

            if (findViewById(R.id.sliding_menu_sign_photaffection) != null) {
                ((TextView) findViewById(R.id.sliding_menu_sign_photaffection)).setText(RegionHelper.getString(R.string.str_log_in));
            }

            if (findViewById(R.id.sliding_menu_faqs) != null) {
                ((TextView) findViewById(R.id.sliding_menu_faqs)).setText(RegionHelper.getString(R.string.FAQs));
            }

            if (findViewById(R.id.sliding_menu_feedbacksupport) != null) {
                ((TextView) findViewById(R.id.sliding_menu_feedbacksupport)).setText(RegionHelper.getString(R.string.contact_us));
            }

            if (findViewById(R.id.sliding_menu_writereview) != null) {
                ((TextView) findViewById(R.id.sliding_menu_writereview)).setText(RegionHelper.getString(R.string.TXT_WRITE_REVIEW));
            }

            if (findViewById(R.id.sliding_menu_imprint) != null) {
                ((TextView) findViewById(R.id.sliding_menu_imprint)).setText(RegionHelper.getString(R.string.TXT_IMPRINT));
            }

            if (findViewById(R.id.sliding_menu_settings) != null) {
                ((TextView) findViewById(R.id.sliding_menu_settings)).setText(RegionHelper.getString(R.string.TXT_SETTINGS));
            }

            if (findViewById(R.id.sliding_menu_shoppingcart) != null) {
                ((Button) findViewById(R.id.sliding_menu_shoppingcart)).setText(RegionHelper.getString(R.string.shopping_cart));
            }

            if (findViewById(R.id.welcome_home_loginout_txt) != null) {
                ((Button) findViewById(R.id.welcome_home_loginout_txt)).setText(RegionHelper.getString(R.string.signout_alnoro));
            }

            if (findViewById(R.id.sliding_menu_share) != null) {
                ((TextView) findViewById(R.id.sliding_menu_share)).setText(RegionHelper.getString(R.string.navigate_share));
            }

            if (findViewById(R.id.welcome_home_logo_text) != null) {
                ((TextView) findViewById(R.id.welcome_home_logo_text)).setText(RegionHelper.getString(R.string.TXT_FREE_PHOTOBOOK));
            }

            if (findViewById(R.id.sliding_menu_productinfo_txt) != null) {
                ((TextView) findViewById(R.id.sliding_menu_productinfo_txt)).setText(RegionHelper.getString(R.string.product_info));
            }

            if (findViewById(R.id.sliding_menu_orderhistory) != null) {
                ((TextView) findViewById(R.id.sliding_menu_orderhistory)).setText(RegionHelper.getString(R.string.TXT_MY_ORDERS));
            }

            // The options menu is rebuilt last so its titles also use the refreshed strings.
            invalidateOptionsMenu();
        } catch (Exception ex) {
            // do nothing
        }
    }

    protected void StartRestoreOrderDialog() {
        // One dialog is created lazily and reused, so repeated calls update and show the same
        // instance.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(R.string.TXT_LOADING);
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        // The dialog cannot be cancelled by the user, and this class never dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void closeDrawer() {
        // Safe to call before initSlidingMenu or after release: nothing happens unless both views
        // are present.
        if (drawerLayout != null && navigationView != null) {
            if (drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawers();
            }
        }
    }

    public void setDrawerEnabled(boolean enabled) {
        // Before the drawer views exist the call does nothing, so drawerEnabled stays at its
        // previous value.
        if (drawerLayout != null && navigationView != null) {
            drawerEnabled = enabled;
            // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores swipes; onKeyDown also
            // reads drawerEnabled so the menu key follows the same lock.
            drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, navigationView);
        }
    }

    public HomeBaseFragment getHomeViewFragment() {
        // Returns null before initSlidingMenu or after release, so callers such as
        // onNavBarStateChanged must check the result.
        if (drawerMenu != null) {
            return drawerMenu.getHomeFragment();
        }

        return null;
    }

    public void refreshServerKindTextView() {
        try {
            TextView textView = ((TextView) findViewById(R.id.server_kind_text));
            if (textView != null) {
                // The label is hidden for the LIVE server and otherwise shows the enum constant's
                // name, so other server kinds stay visible on screen.
                if (Preference.serverKind() == Preference.SERVER_KIND.LIVE) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(Preference.serverKind().name());
                    textView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 102 with result 112 ends the process through a runnable posted with
        // postInMainQuery, not during this callback.
        if (requestCode == 102 && resultCode == 112) {
            PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {

                @Override
                public void run() {
                    System.exit(0);
                }
            });
        }
        // Request 102 with result 119 deletes stored preference files, keeps three test flags from
        // the result intent, and then ends the process.
        if (requestCode == 102 && resultCode == 119) {
            PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Two folders are scanned: the shared_prefs folder and the parent of the
                        // files folder; only files directly inside each are checked, never
                        // subfolders.
                        File sharedPreferencesPath = new File(PurpleRainApp.getLastInstance().getBaseContext().getFilesDir().getParent() + "/shared_prefs/");
                        File filesPath = new File(PurpleRainApp.getLastInstance().getBaseContext().getFilesDir().getParent());
                        sharedPreferencesPath.list();
                        // Delete files in the dir.
                        for (File info : sharedPreferencesPath.listFiles()) {
                            // Now delete the file(s)
                            String fileName = info.getName();

                            // A file is deleted when its name contains any one of these fragments;
                            // the isFile check leaves directories with matching names untouched.
                            if (fileName.contains("purlerain_perferences") ||
                                    fileName.contains("secure_") ||
                                    fileName.contains("pref_autologin") ||
                                    fileName.contains("onedrive--pref") ||
                                    fileName.contains("clouddrive_pref")) {
                                if (info.exists() && info.isFile()) {
                                    info.delete();
                                }
                            }
                        }

                        filesPath.list();
                        // Delete files in the dir.
                        for (File info : filesPath.listFiles()) {
                            // Now delete the file(s)
                            String fileName = info.getName();

                            if (fileName.contains("purlerain_perferences") ||
                                    fileName.contains("secure_") ||
                                    fileName.contains("pref_autologin") ||
                                    fileName.contains("onedrive--pref") ||
                                    fileName.contains("clouddrive_pref")) {
                                if (info.exists() && info.isFile()) {
                                    info.delete();
                                }
                            }
                        }

                        // The store is cleared before the three flags are written back from the
                        // result. If data is null, the first putBoolean throws after the clear,
                        // and the process still exits.
                        PreferenceStore.instance().clear();
                        PreferenceStore.instance().putBoolean("DisableCCLuhnTest", data.getBooleanExtra("DisableCCLuhnTest", false));
                        PreferenceStore.instance().putBoolean("DisableMobilePhoneChecking", data.getBooleanExtra("DisableMobilePhoneChecking", false));
                        PreferenceStore.instance().putBoolean("EnableTestCardPayment", data.getBooleanExtra("EnableTestCardPayment", false));
                    } catch (Exception ex) {
                        PhotobookLogger.error(ex.toString());
                    }
                    // Runs whether the cleanup succeeded or failed, so the process always ends
                    // once this runnable has run.
                    System.exit(0);
                }
            });
        }

        // The sub-activity returns a JSON string and a success flag; both go to the
        // change-password fragment only when the drawer menu and data are present.
        if(requestCode == 103 && resultCode == RESULT_OK) {
            if (drawerMenu != null && data != null) {
                try {
                    JSONObject result = new JSONObject(data.getStringExtra("json"));
                    drawerMenu.getChangePasswordFragment().procChangeAccountInfo(data.getBooleanExtra("success", false), result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Handles "refresh_remain_count" broadcasts: success updates the remaining counts, failure may
     * start another account info request.
     */
    private final BroadcastReceiver remainCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("isGetAccountInfoSuccessfully", false);
            AppLogger.debug("remaincount", "mRefreshRemainCountReceiver--->isGetAccountInfoSuccessfully = " + success);
            if (success) {
                accountInfoRetryCount = 0;
                drawerMenu.udpateRemainCountsCtrls();
            } else {
                // Retries only for a logged-in user with no update running. Example: the counter
                // goes 0 to 1 on the first failure and 1 to 2 on the second, each starting a
                // request; a third failure starts none until a success resets it to 0.
                if (Account.hasLogin() && !Account.isDoingUpdate && accountInfoRetryCount < 2) {
                    accountInfoRetryCount++;
                    drawerMenu.updateAccountInfoAsync();
                }
            }
        }
    };

    public ImageView getIconAccountNotice() {
        return accountNoticeIcon;
    }

    public void setPhotoTileNoticeVisibility(boolean visible) {
        // The view is set only by refreshActionBar, so before that, or when there is no action
        // bar, this call does nothing.
        if (photoTileNotice != null) {
            photoTileNotice.setVisibility(visible ?
                    View.VISIBLE : View.GONE);
        }

    }
}
