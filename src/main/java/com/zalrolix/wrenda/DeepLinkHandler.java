/*
 * Turns deep link query parameters into DeepLinkItem records and later opens the screen that the
 * active link asks for. getDeeplinkItem walks every parameter. It applies some effects at once
 * (the remote config reminder, referral and invite code) and records others on the item, such as
 * the promo code, overlay data, and a jump type with an optional sub-jump. processDeepLinkJump
 * acts only when the given URL is the active deep link, then dispatches on its type. It checks
 * login, address and cart state before opening sign-in, cart, projects, feedback, settings or
 * photo selection screens. Several of these jumps run after a 500 ms delay on the main queue.
 */
package com.zalrolix.wrenda;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.freeprints.workflow.pages.home.HomeFragment;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class DeepLinkHandler extends DeepLinkController {
    private static final String TAG = "DeepLinkHandler";

    /**
     * Calls the base class load() before any other use of the handler.
     */
    public DeepLinkHandler() {
        load();
    }

    /**
     * Returns null when no parameter is recognized. A URL carrying only user_source or unknown
     * keys therefore yields no item, because user_source is recorded but does not set hasData.
     */
    @Override
    protected DeepLinkItem getDeeplinkItem(String url, HashMap<String, String> params) {
        DeepLinkItem item = new DeepLinkItem();
        item.url = url;
        item.hasData = false;

        // Each key is tested against the branches in order and only the first match applies. For
        // jump values matched with contains, that order decides the type, and both orderhistory
        // and my_books yield TYPE_MY_BOOKS.
        Iterator<String> keys = params.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();

            // A promo code is stored with applied reset to false.
            if (key.compareToIgnoreCase("promo") == 0) {
                item.promoCode = params.get(key);
                item.applied = false;
                item.hasData = true;

            } else if (key.compareToIgnoreCase("ten_photo_overlay") == 0) {
                // Applied right away through RemoteConfig during parsing: a value of 1, compared
                // ignoring case, enables the reminder and any other value disables it.
                RemoteConfig.setRemind10PhotosDeeplink(params.get(key).equalsIgnoreCase("1"));
                item.hasData = true;

            } else if (key.compareToIgnoreCase("referral") == 0) {
                // The referral value is handed to the base class at once rather than kept on the
                // item.
                setDeepLinkReferral(params.get(key));
                item.hasData = true;

            } else if (key.compareToIgnoreCase("overlay_url") == 0) {
                // Both overlay_url and override_newuser mark the item as TYPE_OVERLAY, and
                // overlay_url also carries the URL to show.
                item.type = DeepLinkController.TYPE_OVERLAY;
                item.overlayUrl = params.get(key);
                item.hasData = true;

            } else if (key.compareToIgnoreCase("override_newuser") == 0) {
                item.type = DeepLinkController.TYPE_OVERLAY;
                // Unlike ten_photo_overlay, this compares with equals, so only exactly "1" sets
                // overrideNewUser.
                item.overrideNewUser = params.get(key).equals("1");
                item.hasData = true;

            } else if (key.compareToIgnoreCase("user_source") == 0) {
                item.userSource = params.get(key);

            } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("signup")) {
                item.type = TYPE_SIGNUP;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("signin")) {
                item.type = TYPE_SIGNIN;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("shoppingcart")) {
                item.type = TYPE_SHOPPING_CART;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("orderhistory")) {
                item.type = TYPE_MY_BOOKS;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("invite_and_earn")) {
                item.type = TYPE_INVITE_AND_EARN;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("earn_bonus_prints")) {
                item.type = TYPE_EARN_BONUS_PRINTS;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("contact_us")) {
                item.type = TYPE_CONTACT_US;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("mydeals")) {
                item.type = TYPE_MY_DEALS;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("account_settings")) {
                item.type = TYPE_ACCOUNT_SETTINGS;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            } else if (key.equalsIgnoreCase("friend")) {
                String referral = params.get(key);
                if (!TextUtils.isEmpty(referral)) {
                    setDeepLinkInviteCode(referral);
                    setDeepLinkUrl(url);
                }
                item.hasData = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("my_books")) {
                item.type = TYPE_MY_BOOKS;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("social_book")) {
                item.type = TYPE_SOCIAL_BOOK;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("contact_us")) {
                item.type = TYPE_CONTACT_US;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            }  else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("select_photo")) {
                item.type = TYPE_SELECT_PHOTO;
                String[] ss = params.get(key).split("\\|");
                if (ss.length > 1) {
                    item.subJump = ss[1];
                }
                item.hasData = true;
            } else if (key.equalsIgnoreCase("~advertising_partner_name") || key.contains("utm")) {
                item.hasData = true;

            }

        }
        if (item.hasData == false)
            return null;


        return item;
    }

    @Override
    public void processDeepLinkJump(Activity activity, String url) {
        // Only the currently active deep link is processed; any other URL is ignored.
        if (!isActiveDeepLinkEqualTo(url))
            return;

        if (getActiveDeepLinkType() == TYPE_MY_BOOKS) {
            // Opening projects is deferred by 500 ms on the main queue, and the null check on
            // activity happens inside the runnable when it runs.
            PurpleRainApp.getLastInstance().postInMainQueryDelay(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null) {
                                AppLogger.e(TAG, "activity is null");
                                return;
                            }

                            Intent intent;

                            // Logged-in users go to WDMyProjectsActivity with the first unapplied
                            // link's subJump when it is non-empty, and with fromWhere=myorders
                            // otherwise. Other users get SigninActivity, with ForwardPage naming
                            // the projects screen.
                            if (Account.hasLogin()) {
                                // The intent is built from NavigationUtils.getCurrentContext() but
                                // started from the passed activity.
                                intent = new Intent(NavigationUtils.getCurrentContext(), WDMyProjectsActivity.class);
                                DeepLinkItem item = sharedController().getFirstUnAppliedDeepLink();
                                if (item != null && item.subJump != null && !item.subJump.isEmpty()) {
                                    intent.putExtra("subjump",item.subJump);
                                    WDMyProjectsActivity.prepareIntent(intent, null, item.subJump);
                                } else {
                                    intent.putExtra("fromWhere", "myorders");
                                }
                                // show_premadebook_tab is set on either sub-jump path, from
                                // PremadeBooksHelper's current state.
                                intent.putExtra("show_premadebook_tab", PremadeBooksHelper.getInstance().hasPremadeBooks());
                            } else {
                                intent = new Intent(NavigationUtils.getCurrentContext(), SigninActivity.class);
                                intent.putExtra("ForwardPage", "WDMyProjectsActivity");
                            }

                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        }
                    },
                    500);

        } else if (getActiveDeepLinkType() == TYPE_SIGNUP) {
            // Sign-up and sign-in links differ only in SelectPage, 0 versus 1, and both are
            // skipped for a logged-in user.
            if (Account.hasLogin()) {
                return; // do nothing if user has already logged in
            }

            Intent intent = new Intent(activity, SigninActivity.class);
            intent.putExtra("SelectPage", 0);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (getActiveDeepLinkType() == TYPE_SIGNIN) {
            if (Account.hasLogin())
                return; // do nothing if user has already logged in

            Intent i = new Intent(activity, SigninActivity.class);
            i.putExtra("SelectPage", 1);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (getActiveDeepLinkType() == TYPE_SHOPPING_CART) {
            // The cart jump needs a logged-in user with an address and at least one cart item; a
            // null or empty item list ends here without navigation.
            if (!Account.hasLogin())
                return;
            if (!Account.hasAddress())
                return;
            List<ShoppingCart.CartItem> items = ShoppingCart.getInstance().getItems();
            if (items == null || items.size() <= 0) {
                return;
            }

            // The address is preselected before either screen opens. While uploads are unfinished,
            // the user sees the upload progress screen with a fade instead of the cart.
            Account.setPreSelectedAddress();

            if (CartManager.getInstance().isUploadAllDone() == false) {
                Intent intent = new Intent(activity, FBYUploadingProgressActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            } else {
                activity.startActivity(new Intent(activity, ShoppingCartActivity.class));
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }

        } else if (getActiveDeepLinkType() == TYPE_INVITE_AND_EARN) {
            if (!Account.hasLogin())
                return;
            HashMap<String, String> parameters = urlGetParameters(url);
            String tb_link = parameters.get("perk_name");
        } else if (getActiveDeepLinkType() == TYPE_EARN_BONUS_PRINTS) {
            if (!Account.hasLogin())
                return;
        } else if (getActiveDeepLinkType() == TYPE_CONTACT_US) {
            // The feedback screen is reachable only from a BaseStartActivity. Any other activity
            // makes the cast throw, which is caught and printed, so nothing opens.
            try {
                final BaseStartActivity activityWrap = (BaseStartActivity) activity;
                PurpleRainApp.getLastInstance().postInMainQueryDelay(
                        new Runnable() {
                            @Override
                            public void run() {
                                activityWrap.showFeedBackFragment();
                            }
                        },
                        500);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (getActiveDeepLinkType() == TYPE_SOCIAL_BOOK) {
            // Social book links use the base class handling unchanged.
            super.processDeepLinkJump(activity, url);
        } else if (getActiveDeepLinkType() == TYPE_MY_DEALS) {
            // nothing to open for this type
        } else if (getActiveDeepLinkType() == TYPE_ACCOUNT_SETTINGS) {
            if (Account.hasLogin()) {
                // The account is refreshed before settings open. If the refresh fails, settings
                // open with the account data already held.
                Account.update(new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        openAccountSettings(activity);
                    }

                    @Override
                    public void onFailed(JSONObject error) {
                        AppLogger.e(TAG, "account update failed");
                        openAccountSettings(activity);
                    }
                });

            } else {
                // A logged-out user is sent to sign-in with SelectPage 1, without the slide
                // transition used by the other sign-in paths.
                Intent signInIntent = new Intent(activity, SigninActivity.class);
                signInIntent.putExtra("SelectPage", 1);
                signInIntent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(signInIntent);
            }
        } else if (getActiveDeepLinkType() == TYPE_SELECT_PHOTO) {
            // A subJump of fp or pb, ignoring case, chooses the product, and empty or other values
            // open nothing. The product type is set inside the same runnable, just before the
            // selection screen starts on the last possible activity cast to FragmentActivity.
            DeepLinkItem item = sharedController().getFirstUnAppliedDeepLink();
            if (item != null && !TextUtils.isEmpty(item.subJump)) {
                if ("fp".equalsIgnoreCase(item.subJump)) {
                    PurpleRainApp.getLastInstance().postInMainQueryDelay(
                            new Runnable() {
                                @Override
                                public void run() {
                                    PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
                                    HomeFragment.startSelectPhoto_FP((FragmentActivity) FBYActivity.getLastPossibleActivity());
                                }
                            },
                            500);

                } else if ("pb".equalsIgnoreCase(item.subJump)) {
                    PurpleRainApp.getLastInstance().postInMainQueryDelay(
                            new Runnable() {
                                @Override
                                public void run() {
                                    PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
                                    HomeFragment.startSelectPhoto((FragmentActivity) FBYActivity.getLastPossibleActivity());
                                }
                            },
                            500);
                }
            }
        }

    }

    /**
     * An activity that is already a PAStartActivity switches to settings itself. Otherwise
     * PAStartActivity is started with JUMP_TO_PAGE 1 and FLAG_ACTIVITY_CLEAR_TOP, which, when an
     * instance is already in the task, closes the activities above that instance.
     */
    private void openAccountSettings(Activity activity) {
        if (activity instanceof PAStartActivity) {
            ((PAStartActivity) activity).jumpToAccountSettings();
        } else {
            Intent intent = new Intent(activity, PAStartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("JUMP_TO_PAGE", 1);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }
}
