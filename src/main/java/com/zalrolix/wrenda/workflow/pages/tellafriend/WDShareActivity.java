/*
 * Presents share options in a bottom sheet over a transparent activity and launches the chosen
 * channel. Email and SMS use ACTION_SENDTO intents, WhatsApp uses ACTION_SEND, Twitter uses the
 * tweet composer, and Facebook uses a share dialog. onResume shows the sheet whenever it is not
 * already showing, and the sheet's dismiss listener finishes the activity, so the activity lives
 * only while a choice is pending. Message text and links come from the static builders, which fill
 * the account's invite code into a rule string read from developer preferences. Facebook results
 * reach shareHandler, which hides the progress dialog, may toast an error, and then finishes.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A transparent Activity which shows share options in 'MenuSheetView'. When pick one option, dismiss the sheet.
 *
 */
public class WDShareActivity extends FBYActivity {
    /**
     * Found in onCreate and used without null checks by onResume, onConfigurationChanged and the
     * pick handlers, so it must be set before the first resume.
     */
    protected BottomSheetLayout bottomSheet;
    /**
     * Finishing on dismissal is what closes the activity after a pick or an outside swipe. The
     * Twitter pick and onConfigurationChanged detach this listener before dismissing so that the
     * dismissal does not end the activity.
     */
    OnSheetDismissedListener dismissListener = new OnSheetDismissedListener() {
        @Override
        public void onDismissed(BottomSheetLayout bottomSheetLayout) {
            finish();
        }
    };

    // Facebook sharing.
    protected CallbackManager callbackManager;
    /**
     * Built anew on every Facebook pick and registered against the single callbackManager.
     */
    protected ShareDialog shareDialog;
    /**
     * Read from the "from_inviteEarn" intent extra, which defaults to false, and used to pick
     * which menu resource fills the menu sheet.
     */
    private boolean fromInviteEarn;

    /**
     * Created lazily by showProgress and set back to null by hideProgress, so the next show builds
     * a fresh dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Message codes for shareHandler. Whatever code arrives, the handler finishes the activity
     * after handling it.
     */
    static final int MSG_TWEET_SUCC = 0;
    static final int MSG_TWEET_ERROR = 1;
    static final int MSG_TWEET_CANCEL = 2;

    static final int MSG_FB_CANCEL = 3;
    static final int MSG_FB_POST_SUCC = 4;
    static final int MSG_FB_ERROR = 5;

    /**
     * Computed once in onCreate from the display metrics at launch and reused by updateLayerSize,
     * so they do not track later display changes.
     */
    private int longerScreenSide;
    private int shorterScreenSide;
    private LinearLayout layerBlank;

    /**
     * Created without a Looper, so it binds to the thread that constructs the activity, and the
     * share callbacks posting here update the dialog and toasts on that thread.
     */
    private Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TWEET_SUCC:
                    hideProgress();
                    ToastHelper.makeText(WDShareActivity.this, RegionHelper.getString(R.string.TXT_TWITTER_POST_SUCCEEDED), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_TWEET_ERROR:
                    hideProgress();
                    Bundle data = msg.getData();
                    String errorMsg = data.getString("exception");
                    // msg.getData() yields an empty Bundle when none was attached, so getString
                    // returns null and no toast appears. A toast is shown only for a non-empty
                    // "exception" string.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        ToastHelper.makeText(WDShareActivity.this, data.getString("exception"), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_TWEET_CANCEL:
                    hideProgress();
                    break;
                case MSG_FB_CANCEL:
                    hideProgress();
                    break;
                case MSG_FB_POST_SUCC:
                    hideProgress();
                    break;
                case MSG_FB_ERROR:
                    hideProgress();
                    Bundle data1 = msg.getData();
                    String errorMsg1 = data1.getString("exception");
                    if (errorMsg1 != null && errorMsg1.length() > 0) {
                        ToastHelper.makeText(WDShareActivity.this, data1.getString("exception"), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // Runs for every message code, including ones with no case, so any result ends the
            // activity.
            finish();
        }
    };

    /**
     * Starts from a product-specific base text and appends the filled invite rule after a space.
     * For example, with the rule "Code: %@" and invite code "AB12", the placeholder becomes "%s",
     * format yields "Code: AB12", and the result is base + " Code: AB12". An empty rule leaves the
     * base text unchanged. Only the first "%@" is converted, and a rule holding two "%s"
     * placeholders makes String.format throw, because it gets one argument.
     */
    static String buildInviteMessage() {
        String strMsg = RegionHelper.getString(R.string.TXT_SHARE_SMS_EMAIL);
        if (PAProductManager.getInstance().isFP()) {
            strMsg = RegionHelper.getString(R.string.TXT_SHARE_INVITE_FPIN);
        }
        String inviteString = DeveloperPreferences.getInviteAndEarnRule(true);
        if (inviteString.contains("%@")) {
            inviteString = inviteString.replaceFirst("%@", "%s");
        }
        if (inviteString.contains("%s")) {
            inviteString = String.format(inviteString, Account.getInviteCode());
        }
        if (!TextUtils.isEmpty(inviteString)) {
            strMsg += " " + inviteString;
        }
        return strMsg;
    }

    /**
     * Uses the same placeholder substitution as buildInviteMessage, but without base text. The
     * result serves as the link for Twitter and Facebook, so it only works as a link if the rule
     * itself is a URL.
     */
    static String getInviteUrl() {
        String inviteString = DeveloperPreferences.getInviteAndEarnRule(true);
        if (inviteString.contains("%@")) {
            inviteString = inviteString.replaceFirst("%@", "%s");
        }
        if (inviteString.contains("%s")) {
            inviteString = String.format(inviteString, Account.getInviteCode());
        }
        return inviteString;
    }

    /**
     * The IN region overrides the channel-specific text with the shared IN invite text.
     * getTwitterShareText follows the same rule.
     */
    static String getFacebookShareText() {
        String shareText = RegionHelper.getString(R.string.TXT_SHARE_INVITE_FACEBOOK);
        if (RegionHelper.isIN())
            shareText = RegionHelper.getString(R.string.TXT_SHARE_INVITE_FPIN);
        return shareText;
    }

    static String getTwitterShareText() {
        String shareText = RegionHelper.getString(R.string.TXT_SHARE_INVITE_TWITTER);
        if (RegionHelper.isIN())
            shareText = RegionHelper.getString(R.string.TXT_SHARE_INVITE_FPIN);
        return shareText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStatusBarColor exists only from Lollipop, hence the version guard. It is set before
        // super.onCreate so the transparent activity shows no colored bar.
        if (getWindow() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_transparent);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        fromInviteEarn = getIntent().getBooleanExtra("from_inviteEarn", false);
        // Sorts the two dimensions so the fields hold the longer and shorter side regardless of
        // the current orientation.
        if (dm.widthPixels > dm.heightPixels) {
            longerScreenSide = dm.widthPixels;
            shorterScreenSide = dm.heightPixels;
        } else {
            longerScreenSide = dm.heightPixels;
            shorterScreenSide = dm.widthPixels;
        }

        bottomSheet = findViewById(R.id.bottomsheet);
        layerBlank = findViewById(R.id.layer_blank);
        // The cast requires layerBlank to sit directly in a FrameLayout in the inflated layout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layerBlank.getLayoutParams();
        if (dm.widthPixels > dm.heightPixels) {
            lp.width = shorterScreenSide;
            lp.height = longerScreenSide;
        } else {
            lp.width = longerScreenSide;
            lp.height = shorterScreenSide;
        }
        layerBlank.setLayoutParams(lp);

        if (layerBlank != null) {
            // layerBlank is the area outside the sheet, so a tap there cancels sharing by
            // finishing.
            layerBlank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Must run before any Facebook pick, because shareByFacebook registers its callback with
        // the callbackManager created here.
        initShare();
    }

    @Override
    protected void onNavBarStateChanged(boolean hide) {
        // Resizes the backing layer and re-peeks the sheet for the new navigation-bar space. A
        // NullPointerException from peeking before the sheet exists is swallowed.
        updateLayerSize();
        try {
            bottomSheet.peekSheet();
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Both presentations route a pick to the same share methods and then dismiss the sheet. That
     * dismissal finishes the activity through dismissListener, unless the pick was Twitter, which
     * detaches the listener first.
     */
    public void showMenuSheet(MenuSheetView.MenuType viewType) {
        updateLayerSize();
        MenuSheetView menuSheetView = new MenuSheetView(this, viewType,
                getResources().getString(R.string.navigate_share), new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.share_email:
                        shareByEmail();
                        break;
                    case R.id.share_sms:
                        shareBySms();
                        break;
                    case R.id.share_twitter:
                        shareByTwitter();
                        // Detached after the composer is started and before dismissSheet, so the
                        // dismissal does not finish the activity while the composer, started for a
                        // result, is open.
                        bottomSheet.removeOnSheetDismissedListener(dismissListener);
                        break;
                    case R.id.share_facebook:
                        shareByFacebook();
                        break;
                }
                bottomSheet.dismissSheet();
                return true;
            }
        });
        if (fromInviteEarn) {
            menuSheetView.inflateMenu(R.menu.share_menu_inviteearn);
        } else {
            menuSheetView.inflateMenu(R.menu.share_menu);
        }

        // With WhatsApp installed, a custom share grid is shown instead of the menu sheet
        if (WrendaCommonUtils.isAppInstalled(this, "com.whatsapp")) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.share_view, null, false);

            // Three parallel arrays read with the same index, so entry i of each must describe the
            // same share target and all three must keep the same length.
            int[] iconIds = {R.id.share_whatsapp, R.id.share_facebook, R.id.share_sms, R.id.share_twitter, R.id.share_email};
            int[] iconImgIds = {R.drawable.ic_action_whatsapp, R.drawable.ic_action_facebook, R.drawable.ic_action_monolog, R.drawable.ic_action_twitter, R.drawable.ic_action_mail};
            int[] titleIds = {R.string.TXT_SETTINGS_WHATS_APP, R.string.TXT_SETTINGS_FACEBOOK, R.string.TXT_SHARE_TYPE_SMS, R.string.TXT_SHARE_TYPE_TWITTER, R.string.TXT_EMAIL};
            for (int i = 0; i < iconIds.length; ++i) {
                final ViewGroup itemView = (ViewGroup) view.findViewById(iconIds[i]);
                // The WhatsApp and Facebook cells are each set to one third of the screen width;
                // for example, 1080 px gives 360 px cells.
                if (iconIds[i] == R.id.share_whatsapp || iconIds[i] == R.id.share_facebook) {
                    ViewGroup.LayoutParams pgLayout = itemView.getLayoutParams();
                    pgLayout.width = (int) ((float) DeviceUtils.getScreenWidth(this) / 3.0f);
                    itemView.setLayoutParams(pgLayout);
                }

                ImageView ivShareIcon = (ImageView) itemView.findViewById(R.id.iv_share_icon);
                ivShareIcon.setImageResource(iconImgIds[i]);

                TextView tvShareTitle = (TextView) itemView.findViewById(R.id.tv_share_title);
                tvShareTitle.setText(titleIds[i]);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is set on the cell itself, so v.getId() is the cell's id
                        // from iconIds, which handleShareOption maps to a channel.
                        handleShareOption(v.getId());
                    }
                });
            }
            bottomSheet.showWithSheetView(view);
        } else {
            if (RegionHelper.isIN()) {
                menuSheetView.setMenuItemBackgroundColor(getResources().getColor(R.color.freeprints_blue));
            }
            bottomSheet.showWithSheetView(menuSheetView);
        }
        bottomSheet.setShouldDimContentView(false);
        bottomSheet.addOnSheetDismissedListener(dismissListener);
    }

    private void handleShareOption(int id) {
        switch (id) {
            case R.id.share_whatsapp:
                shareByWhatsApp();
                break;
            case R.id.share_facebook:
                shareByFacebook();
                break;
            case R.id.share_sms:
                shareBySms();
                break;
            case R.id.share_twitter:
                shareByTwitter();
                bottomSheet.removeOnSheetDismissedListener(dismissListener);
                break;
            case R.id.share_email:
                shareByEmail();
                break;
        }
        bottomSheet.dismissSheet();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the sheet only if it was showing, so it fits the new configuration. The
        // listener is detached first so the dismissal does not finish, and showMenuSheet attaches
        // it again.
        if (bottomSheet.isSheetShowing()) {
            bottomSheet.removeOnSheetDismissedListener(dismissListener);
            bottomSheet.dismissSheet();
            showMenuSheet(MenuSheetView.MenuType.GRID);
        }
    }

    private void updateLayerSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layerBlank.getLayoutParams();
        if (dm.widthPixels > dm.heightPixels) {
            lp.width = longerScreenSide;
            lp.height = shorterScreenSide;
        } else {
            lp.width = longerScreenSide;
            lp.height = shorterScreenSide;
        }
        layerBlank.setLayoutParams(lp);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.i("Twitter", "onNewIntent");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // callbackManager is null until initShare runs. Forwarding here is what lets the Facebook
        // share dialog's result reach the registered FacebookCallback.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void release() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Covers the first launch and any return to this activity while no sheet is showing. It is
        // checked before super.onResume.
        if (!bottomSheet.isSheetShowing()) {
            showMenuSheet(MenuSheetView.MenuType.GRID);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void initShare() {
        // Twitter is initialized only when both key and secret are non-null, while the Facebook
        // callback manager is created either way.
        String twitterKey = DeveloperPreferences.getTwitterAappKey();
        String twitterSecret = DeveloperPreferences.getTwitterAppSecret();
        if (twitterKey != null && twitterSecret != null) {
            Twitter
                    .initialize(new TwitterConfig.Builder(this)
                            .twitterAuthConfig(new TwitterAuthConfig(twitterKey, twitterSecret))
                            .build());
        }

        callbackManager = CallbackManager.Factory.create();
    }

    private void shareViaTwitter(String shareBriefTxt) {
        Intent intent = null;
        try {
            // Request code 100 goes to onActivityResult. If the invite rule is not a valid URL,
            // such as text with no scheme, the composer is rebuilt with the text alone.
            intent = new TweetComposer.Builder(this)
                    .text(shareBriefTxt)
                    .url(new URL(getInviteUrl()))
                    .createIntent();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            intent = new TweetComposer.Builder(this)
                    .text(shareBriefTxt)
                    .createIntent();
        }
        startActivityForResult(intent, 100);
    }

    private void showProgress() {
        try {
            // Reuses an existing dialog, and any failure while building or showing it is printed
            // and ignored.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setTitle(RegionHelper.getString(R.string.TXT_LOADING) + "...");
            progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgress() {
        // Clearing the reference makes the next showProgress create a new dialog instead of
        // reusing a dismissed one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void shareByEmail() {
        try {
            // A "mailto:" URI with no address limits ACTION_SENDTO to email apps and leaves the
            // recipient blank for the user.
            String uriText = "mailto:";
            Uri uri = Uri.parse(uriText);
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, RegionHelper.getString(R.string.TXT_SHARE_SMS_EMAIL_SUBJECT));
            sendIntent.putExtra(Intent.EXTRA_TEXT, buildInviteMessage())
                    .putExtra(Intent.EXTRA_TITLE, RegionHelper.getString(R.string.TXT_SYSTEM_SHARE_TITLE));
            startActivity(sendIntent);
        } catch (Exception ignored) {
        } finally {
            // Finishes whether or not an email app was found. A missing handler throws
            // ActivityNotFoundException, which the empty catch ignores.
            finish();
        }
    }

    private void shareBySms() {
        try {
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            // "sms_body" is the extra that SMS apps read as the prefilled message text.
            smsIntent.putExtra("sms_body", buildInviteMessage());
            startActivity(smsIntent);
        } catch (Exception ignored) {
        } finally {
            finish();
        }
    }

    private void shareByTwitter() {
        try {
            // Finishes only on failure. On success the activity stays open while the composer
            // runs.
            shareViaTwitter(getTwitterShareText());
        } catch (Exception e) {
            finish();
        }
    }

    private void shareByFacebook() {
        try {
            shareDialog = new ShareDialog(this);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    shareHandler.sendMessage(shareHandler.obtainMessage(MSG_FB_POST_SUCC));
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                    Message msg = shareHandler.obtainMessage(MSG_TWEET_ERROR);

                    String exceptionMsg = error.getMessage();
                    Bundle bundle = null;
                    // The bundle is attached only for a non-null error message, which matches the
                    // handler's check before it shows a toast.
                    if (exceptionMsg != null) {
                        bundle = new Bundle();
                        bundle.putString("exception", exceptionMsg);
                        msg.setData(bundle);
                    }
                    shareHandler.sendMessage(msg);
                }
            });

            // When the platform cannot show link content, no dialog is shown for this pick.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(RegionHelper.getString(R.string.TXT_SYSTEM_SHARE_TITLE))
                        .setContentDescription(getFacebookShareText())
                        .setContentUrl(Uri.parse(getInviteUrl()))
                        .build();
                shareDialog.show(linkContent);
            }
        } catch (Exception ignored) {
            finish();
        }
    }

    private void shareByWhatsApp() {
        try {
            // Checked again at share time. If WhatsApp is missing, nothing is launched, and any
            // launch failure is printed and ignored.
            if (WrendaCommonUtils.isAppInstalled(this, "com.whatsapp")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setPackage("com.whatsapp");
                intent.putExtra(Intent.EXTRA_TEXT, buildInviteMessage());
                // Setting the package with a text/plain type sends the invite straight to WhatsApp
                // without a chooser.
                intent.setType("text/plain");
                startActivity(intent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
