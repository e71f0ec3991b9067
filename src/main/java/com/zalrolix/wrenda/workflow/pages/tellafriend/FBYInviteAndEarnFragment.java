/*
 * Shows the invite-and-earn screen: it inflates a region-specific layout, fills in the account's
 * free count and invite code on resume, and offers e-mail, SMS, Twitter, Facebook and history
 * actions in the options menu. Twitter sharing and a successful Facebook app invite both end in
 * inviteAndEarn, which reports the share type to the account API. Its callbacks post numbered
 * messages to messageHandler, which hides the progress dialog and updates the count or shows a
 * toast on the handler's thread. The Facebook dialog only reaches its callback because
 * onActivityResult forwards results to callbackManager, so onCreateView must create that manager
 * before any invite is shown.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.config.AppFlavor;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.home.InviteEarnDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * The cancel listener callback simply dismisses whichever dialog reports the cancel.
 */
public class FBYInviteAndEarnFragment extends BaseFragment implements DialogInterface.OnCancelListener {

    /**
     * Created fresh in each onCreateView; the Facebook invite dialog registers its callback here,
     * and onActivityResult feeds results into it.
     */
    CallbackManager callbackManager;
    /**
     * Both this and context hold the same host activity, taken in onCreateView; activity is used
     * for transitions and orientation, context for dialogs, toasts and intents.
     */
    protected Activity activity;
    /**
     * Created lazily by showProgress and set back to null by hideProgress, so each progress cycle
     * gets a new dialog.
     */
    private ProgressDialog progressDialog = null;
    private Context context;


    private TextView remainingCountView;
    private TextView inviteCodeView;
    private View learnMoreLayout;
    /**
     * Built on the first tap of the learn-more area and reused after that; onDestroy dismisses it
     * if it is still showing.
     */
    private InviteEarnDialog learnMoreDialog;

    /**
     * Looks up the region-specific text for the e-mail and SMS invites on each call, so a region
     * change is picked up the next time a share starts.
     */
    static String getSmsEmailText() {
        return RegionHelper.getString(R.string.TXT_SHARE_SMS_EMAIL);
    }

    static String getTwitterInviteText() {
        return RegionHelper.getString(R.string.TXT_SHARE_INVITE_TWITTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This must run before any Facebook invite, because showFacebookInvite registers its
        // callback on this manager.
        callbackManager = CallbackManager.Factory.create();

        context = getActivity();
        activity = getActivity();

        View view = null;

        setHasOptionsMenu(true);
        // UK and IE share one layout with two logos, US hides the second logo, and every other
        // region gets a layout without logo links; remainingCountView, inviteCodeView and the
        // learn-more view are looked up after this branch, so every layout must contain them.
        if (RegionHelper.isUK() || RegionHelper.isIE()) {
            view = inflater.inflate(R.layout.fbyinviteandearn_fragment_uk_us, container, false);
            ImageView fpLogo1 = (ImageView) view.findViewById(R.id.fp_logo1);
            ImageView fpLogo2 = (ImageView) view.findViewById(R.id.fp_logo2);
            LinearLayout logoLayout = (LinearLayout) view.findViewById(R.id.logo_layout);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logoLayout.getLayoutParams();
            // Integer math shrinks the left margin by 4/9 and grows the right by 3/9; with both
            // margins at 90 px this gives 90 - 40 = 50 on the left and 90 + 30 = 120 on the right.
            layoutParams.leftMargin = layoutParams.leftMargin - layoutParams.leftMargin * 4 / 9;
            layoutParams.rightMargin = layoutParams.rightMargin + layoutParams.rightMargin * 3 / 9;
            logoLayout.setLayoutParams(layoutParams);

            fpLogo1.setImageResource(R.drawable.invite_earn_sti);
            fpLogo2.setImageResource(R.drawable.invite_earn_mcc);
            fpLogo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl("http://www.brand-cards.example/?utm_source=FP_Android_UK&utm_medium=invite_earn&utm_campaign=FPapp_UK_invite_earn");
                }
            });
            fpLogo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl("http://www.brand-cases.example/?utm_source=FP_Android_UK&utm_medium=invite_earn&utm_campaign=FPapp_UK_invite_earn");
                }
            });
        } else if (RegionHelper.isUS()) {
            view = inflater.inflate(R.layout.fbyinviteandearn_fragment_uk_us, container, false);
            ImageView fpLogo1 = (ImageView) view.findViewById(R.id.fp_logo1);
            ImageView fpLogo2 = (ImageView) view.findViewById(R.id.fp_logo2);
            fpLogo2.setVisibility(View.GONE);
            fpLogo1.setImageResource(R.drawable.invite_earn_pa);
            fpLogo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl("http://www.brand-gifts.example/?utm_source=FP_Android&utm_medium=invite_earn&utm_campaign=FPapp_invite_earn");
                }
            });
        } else {
            view = inflater.inflate(R.layout.fbyinviteandearn_fragment_others, container, false);
        }

        // Kept as fields so onResume and messageHandler can update the text after the view is
        // built.
        remainingCountView = (TextView) view.findViewById(R.id.remaining_count);

        Typeface robotoLightTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_LIGHT);
        remainingCountView.setTypeface(robotoLightTypeface);

        inviteCodeView = (TextView) view.findViewById(R.id.text_invite_code);

        learnMoreLayout = view.findViewById(R.id.learn_more_layout);

        learnMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (learnMoreDialog == null) {
                    learnMoreDialog = new InviteEarnDialog(getActivity(), R.style.WebViewDialog);
                }
                learnMoreDialog.show();
            }
        });

        return view;
    }

    /**
     * Hands the address to whatever app handles ACTION_VIEW; no catch is present, so a missing
     * handler makes startActivity throw.
     */
    private void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * In the DE and ES regions the tweet carries only the text; elsewhere a region-specific URL is
     * attached, and if that string is not a valid URL the catch falls back to a text-only tweet.
     */
    private void shareOnTwitter(String msg) {
        Intent intent = null;
        try {
            if(RegionHelper.isDE() || RegionHelper.isES()){
                intent = new TweetComposer.Builder(getActivity()).text(msg).createIntent();
            }else {
                intent = new TweetComposer.Builder(getActivity())
                        .text(msg)
                        .url(new URL(RegionHelper.getString(R.string.TXT_SHARE_INVITE_TWITTER_URL)))
                        .createIntent();
            }
        } catch (MalformedURLException e){
            e.printStackTrace();
            intent = new TweetComposer.Builder(getActivity()).text(msg).createIntent();
        }
        // The invite is reported right after the composer starts, without waiting for its result
        // on request code 100.
        startActivityForResult(intent, 100);
        inviteAndEarn("TWITTER");
    }

    /**
     * The type string tells the account API which channel the invite came from; both callbacks
     * reply only by posting to messageHandler, so the UI is touched only on the handler's looper
     * thread.
     */
    private void inviteAndEarn(String type) {
        Account.inviteAndEarnWithEmail(Account.getEmail(), type, new Account.AccountAPICallback() {
            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                // After the call, a positive earned count sends message 2, which updates the count
                // and shows a toast; zero or a negative count sends 3, which only hides the
                // progress dialog. For example, an earned count of 2 yields message 2 and a toast
                // built with 2.
                int what = Account.getEarnedFreedCount() <= 0 ? 3 : 2;
                messageHandler.sendMessage(messageHandler.obtainMessage(what));
            }

            @Override
            public void onFailed(JSONObject responseJSONObject) {
                Message message = messageHandler.obtainMessage(5);
                Bundle data = new Bundle();
                // The server message is passed under the key "exception", the same key that case 5
                // of the handler reads.
                data.putString("exception", responseJSONObject.optString(HttpHelper.kResponseMessage));
                message.setData(data);
                messageHandler.sendMessage(message);
            }
        });
    }

    /**
     * Any exception from building or showing the dialog is printed and swallowed, so a failed show
     * does not stop the caller from going on with the invite.
     */
    private void showProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
            }
            progressDialog.setTitle(RegionHelper.getString(R.string.TXT_LOADING) + "...");
            progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing the field means the next showProgress builds a new dialog instead of reusing one
     * that was dismissed.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding results here is how the Facebook SDK delivers the invite dialog's outcome to
        // the callback registered in showFacebookInvite.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(MENU_GROUP, MENU_EMAIL, 0, "").setIcon(R.drawable.ic_action_mail).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The SMS item is left out on the Amazon flavor; the other items are always added, and
        // history sits in the overflow menu.
        if (!AppFlavor.ISAMAZON()) {
            menu.add(MENU_GROUP, MENU_SMS, 0, "").setIcon(R.drawable.ic_action_monolog)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        menu.add(MENU_GROUP, MENU_TWITTER, 0, "").setIcon(R.drawable.ic_action_twitter).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(MENU_GROUP, MENU_FACEBOOK, 0, "").setIcon(R.drawable.ic_action_facebook).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(MENU_GROUP, MENU_HISTORY, 0, R.string.history).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    private static final int MENU_GROUP = 1;
    private static final int MENU_EMAIL = 101;
    private static final int MENU_SMS = 102;
    private static final int MENU_TWITTER = 103;
    private static final int MENU_FACEBOOK = 104;
    private static final int MENU_HISTORY = 106;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for the home button leaves it to the host; every other item returns
        // true, whether or not it matched a case.
        if (item.getItemId() == android.R.id.home) {
            return false;
        } else {
            switch (item.getItemId()) {
                case MENU_EMAIL:
                    try {
                        // The mailto: and smsto: URIs carry no recipient, so the user picks one in
                        // the target app; the empty catches drop the action when no app can take
                        // it.
                        Uri uri = Uri.parse("mailto:");
                        Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                        sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, RegionHelper.getString(R.string.TXT_SHARE_SMS_EMAIL_SUBJECT));
                        sendEmailIntent.putExtra(Intent.EXTRA_TEXT, getSmsEmailText());
                        startActivity(sendEmailIntent);
                    } catch (Exception e) {
                        // no app can handle the e-mail intent
                    }
                    break;
                case MENU_SMS:
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                        intent.putExtra("sms_body", getSmsEmailText());
                        startActivity(intent);
                    } catch (Exception ex) {
                        // no app can handle the SMS intent
                    }
                    break;

                case MENU_TWITTER:
                    shareOnTwitter(getTwitterInviteText());
                    break;
                case MENU_FACEBOOK:
                    showFacebookInvite();
                    break;
                case MENU_HISTORY:
                    // The history screen opens only when a network is available; the helper shows
                    // its own alert otherwise.
                    if (NetworkHelper.checkNetworkAvailableAndAlert(context)) {
                        Intent intent = new Intent(context, FBYBonusHistoryActivity.class);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        context.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
                    }
                    break;
            }
        }
        return true;
    }

    private void showFacebookInvite() {
        // check if AppInvite dialog is available
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
                    .setPreviewImageUrl("https://media.example/invite_preview.jpg")
                    .build();

            AppInviteDialog appInviteDialog = new AppInviteDialog(this);
            appInviteDialog.registerCallback(callbackManager,
                    new FacebookCallback<AppInviteDialog.Result>() {
                        @Override
                        public void onSuccess(AppInviteDialog.Result result) {
                            // A completed invite posts message 4, which shows progress and reports
                            // a FACEBOOK invite; a cancel posts nothing.
                            messageHandler.sendMessage(messageHandler.obtainMessage(4));
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Message message = messageHandler.obtainMessage(1);
                            String exception = e.getMessage();
                            // With a null message the bundle is left without the "exception" key,
                            // so case 1 reads null for the toast text.
                            if (exception != null) {
                                Bundle data = new Bundle();
                                data.putString("exception", exception);
                                message.setData(data);
                            }
                            messageHandler.sendMessage(message);
                        }
                    });

            appInviteDialog.show(content);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // The orientation is forced back to portrait on every configuration change; failures
            // are only logged.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
            PhotobookLogger.error(ex.toString());
        }
    }

    @Override
    public void onResume() {
        // Both fields are refreshed from Account each time the fragment resumes, but only for a
        // logged-in account; the null checks cover a resume before the views exist.
        if (Account.hasLogin()) {
            if (remainingCountView != null) {
                remainingCountView.setText(String.valueOf(Account.getPBFreeCount()));
            }
            if (inviteCodeView != null) {
                inviteCodeView.setText(Account.getInviteCode());
            }
        }
        super.onResume();
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the fragment. Messages 0 and 4 start an invite, 2 and 3 finish one, and 1 and 5 show an
     * error toast.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle data;
            switch (msg.what) {
                case 0: // twitter start
                    showProgress();
                    inviteAndEarn("TWITTER");
                    break;
                case 1: // facebook invite error
                    hideProgress();
                    data = msg.getData();
                    ToastHelper.makeText(context, data.getString("exception"), Toast.LENGTH_SHORT).show();
                    break;
                case 2: // completed
                    hideProgress();
                    // Besides updating this screen, the local broadcast "refresh_remain_count"
                    // lets other registered receivers refresh their own count.
                    remainingCountView.setText(String.valueOf(Account.getPBFreeCount()));
                    String toastMessage = String.format(RegionHelper.getString(R.string.DLG_TEXT_INVITE_SUCCESS),
                            Account.getEarnedFreedCount());
                    ToastHelper.makeText(context, toastMessage, Toast.LENGTH_LONG).show();

                    Intent intent = new Intent();
                    intent.setAction("refresh_remain_count");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                case 3: // completed and earn count is 0
                    hideProgress();
                    break;
                case 4: // facebook start
                    showProgress();
                    inviteAndEarn("FACEBOOK");
                    break;
                case 5:
                    hideProgress();
                    data = msg.getData();
                    ToastHelper.makeText(context, data.getString("exception"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        // The lazily built learn-more dialog is dismissed here so it does not stay open after the
        // fragment is destroyed.
        if (learnMoreDialog != null && learnMoreDialog.isShowing()) {
            learnMoreDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void release() {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
