/*
 * Builds the invite-and-earn screen and reports which invite variant the signed-in customer sees.
 * onCreateView inflates the layout and picks a banner and margin ratios by device type. It then
 * sizes each view's margins as fractions of the screen's pixel width or height and wires the share
 * button to open WDShareActivity. A Handler turns numeric message codes into UI work: the two
 * share-invite codes show a progress dialog and call inviteByEmail, whose success posts back a
 * code that hides it. Facebook share results reach facebookCallback only because onActivityResult
 * forwards every result to the CallbackManager created in onCreateView.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.FacebookAppUserIdManager;

import org.json.JSONObject;

public class InviteAndEarnFragment extends BaseFragment  implements DialogInterface.OnCancelListener {
    /**
     * Fractions multiplied by displayMetrics pixel width or height in onCreateView and truncated
     * to int, e.g. sideMarginRatio 0.04 on a 1080 px wide screen gives 43 px.
     */
    private float bonusTextSideRatio = 0.06933333f;
	private float bonusTextHeightRatio = 0.022653721f;
    private float padBannerWidthRatio = 0.06933333f;
	private float sideMarginRatio = 0.04f;
	private float friendsTopRatio = 0.022653721f;
    /**
     * Used only on PAD_3x4: Large replaces padBannerWidthRatio for the friends container and Small
     * replaces sideMarginRatio for the text and button margins.
     */
    private float padMarginRatioLarge = 0.095703125f;
    private float padMarginRatioSmall = 0.04296875f;

	/**
	 * Both are set from getActivity() in onCreateView and stay null until then, so the handler's
	 * toasts, showProgress and onConfigurationChanged all depend on the view having been created.
	 */
	private Context context;
	private Activity activity;
	private TextView earnBonusText;
	private LinearLayout friendsContainer;
	private TextView twitterShareText;
	private TextView friendsShareText;
	private TextView friendsDetailText;
	private TextView friendsMaximumText;
	/**
	 * Created lazily by showProgress and set back to null by hideProgress, so each show after a
	 * hide builds a fresh dialog.
	 */
	private ProgressDialog progressDialog;
    private boolean canShowShareDialog;

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Restored from STATE_SHARING in onCreateView and written back in onSaveInstanceState, so it
     * survives recreation of the fragment.
     */
    private boolean sharing = false;


	/**
	 * Registered with shareDialog in onCreateView; its methods run only after onActivityResult
	 * passes the share result to callbackManager.
	 */
	private FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            // A successful share only triggers the Facebook app user id check; no handler message
            // is posted, so any progress dialog is left as it is.
            FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            // The error is turned into a handler message so the toast is shown on the handler's
            // thread rather than inside the SDK callback.
            try {
                Message msg = handler.obtainMessage(HandlerMessageType.FACEBOOK_EXCEPTION_HANDLE);
                String exceptionInfo = error.getLocalizedMessage();
                // With a null message no bundle is attached, so the handler's
                // getString("exception") returns null for the toast text.
                if(exceptionInfo !=null){
                    Bundle bundle = new Bundle();
                    bundle.putString("exception", exceptionInfo);
                    msg.setData(bundle);
                }
                handler.sendMessage(msg);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

	/**
	 * Message codes 0 to 5, each matched by exactly one case in handler.handleMessage.
	 */
	public class HandlerMessageType {
		final static int TWEET_SHARE_INVITE = 0;
		final static int EXCEPTION_HANDLE = 1;
		final static int NORMAL_HANDLE = 2;
        final static int NORMAL_SHARE_DONE = 3;
		final static int FACEBOOK_SHARE_INVITE = 4;
        final static int FACEBOOK_EXCEPTION_HANDLE = 5;
	}

	/**
	 * Created with no looper argument, so it is bound to the thread that constructs the fragment.
	 * The two invite codes show progress, and every other code hides it first.
	 */
	private Handler handler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HandlerMessageType.TWEET_SHARE_INVITE:
				showProgress();
				// The share type string is passed unchanged to Account.inviteAndEarnWithEmail.
				inviteByEmail("TWITTER");
				break;
            case HandlerMessageType.FACEBOOK_SHARE_INVITE:
                showProgress();
                inviteByEmail("FACEBOOK");
                break;
			// Expects the text under the "exception" key of the message data, the same key
			// facebookCallback fills.
			case HandlerMessageType.EXCEPTION_HANDLE:	
				hideProgress();
				Bundle bundle = msg.getData();
				ToastHelper.makeText(context, bundle.getString("exception"), Toast.LENGTH_SHORT).show();
				break;
            case HandlerMessageType.NORMAL_SHARE_DONE:
                hideProgress();
                break;
			case HandlerMessageType.NORMAL_HANDLE:
				hideProgress();
				// The current earned count from Account is substituted into the localized success
				// format string.
				String title = String.format(RegionHelper.getString(R.string.DLG_TEXT_INVITE_SUCCESS), Account.getEarnedFreedCount());
				ToastHelper.makeText(context, title, Toast.LENGTH_LONG).show();

				// refresh the number of remain freed count
				Intent intent = new Intent();
				// Sent through LocalBroadcastManager, so only in-process receivers registered for
				// "refresh_remain_count" get it.
				intent.setAction("refresh_remain_count");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				break;
            case HandlerMessageType.FACEBOOK_EXCEPTION_HANDLE:
                hideProgress();
                Bundle bundleData = msg.getData();
                ToastHelper.makeText(context, bundleData.getString("exception"), Toast.LENGTH_SHORT).show();
                break;
            }
		}
	};
    /**
     * Attaches an empty argument bundle; onCreateView reads no arguments.
     */
    public static InviteAndEarnFragment newInstacne() {
        InviteAndEarnFragment inviteAndEarnFragment = new InviteAndEarnFragment();
        Bundle bundle = new Bundle();
        inviteAndEarnFragment.setArguments(bundle);
        return inviteAndEarnFragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh creation has no saved state, so sharing starts false.
        sharing = savedInstanceState != null && savedInstanceState.getBoolean(STATE_SHARING, false);

        // The manager and dialog are rebuilt on each view creation, and the callback is registered
        // before any result can arrive through onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, facebookCallback);

        canShowShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        context = getActivity();
        activity = getActivity();
        setHasOptionsMenu(true);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        View rootView = inflater.inflate(R.layout.fbyinviteandearn_fragment_b, container, false);
        ImageView imageView = (ImageView)rootView.findViewById(R.id.image_navigation);
        // Defaults for phones; only the PAD_3x4 branch overrides both ratios.
        float shareFriendsMarginRatio = padBannerWidthRatio;
        float sideRatio = sideMarginRatio;
        if (imageView != null) {
            // The device type is checked again below to choose the maximum-text size.
            switch(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())){
                case PAD_3x4:
                    imageView.setImageResource(R.drawable.banner_invite_and_earn_pad);
                    shareFriendsMarginRatio = padMarginRatioLarge;
                    sideRatio = padMarginRatioSmall;
                    break;
                case PHONE_1x2:
                    imageView.setImageResource(R.drawable.banner_invite_and_earn_spect_ratio_2);
                    break;
                default:
                    imageView.setImageResource(R.drawable.banner_invite_and_earn);
                    break;
            }
        }
        earnBonusText = (TextView)rootView.findViewById(R.id.text_earn_bonus);
		if (earnBonusText != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) earnBonusText.getLayoutParams();
            int sideMargin = (int)(displayMetrics.widthPixels * bonusTextSideRatio);
            int topMargin = (int)(displayMetrics.heightPixels * bonusTextHeightRatio);
            // The bottom margin is half the top one, e.g. height 1920 px times 0.022653721 gives
            // 43 px top and 21 px bottom.
            params.setMargins(sideMargin,topMargin,sideMargin,topMargin / 2);
			earnBonusText.setLayoutParams(params);
		}

        twitterShareText = (TextView)rootView.findViewById(R.id.text_share_twitter);
		if (twitterShareText != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) twitterShareText.getLayoutParams();
			int sideMargin = (int)(displayMetrics.widthPixels * sideRatio);
			// Subtracts 10 px before truncating: 1920 px tall gives 43.49 − 10 → 33 px, and any
			// height below about 442 px makes the value negative.
			int topMargin = (int)(displayMetrics.heightPixels * friendsTopRatio - 10);
			params.setMargins(sideMargin,0,sideMargin,topMargin);
			twitterShareText.setLayoutParams(params);
		}

        friendsContainer = (LinearLayout)rootView.findViewById(R.id.share_friends_container);
        if (friendsContainer != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) friendsContainer.getLayoutParams();
            int sideMargin = (int)(displayMetrics.widthPixels * shareFriendsMarginRatio);
            // A fixed 5 dp, independent of screen size.
            int topMargin = WrendaCommonUtils.dipToPixels(5);
            params.setMargins(sideMargin,0,sideMargin,topMargin);
            friendsContainer.setLayoutParams(params);
        }
        friendsShareText = (TextView)rootView.findViewById(R.id.text_share_friends);
        if(friendsShareText != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) friendsShareText.getLayoutParams();
            int sideMargin = (int)(displayMetrics.widthPixels * sideRatio);
            int topMargin = (int)(displayMetrics.heightPixels * friendsTopRatio - 10);
            // The top margin is 20 px less than the bottom margin, e.g. 33 px bottom gives 13 px
            // top.
            params.setMargins(sideMargin,topMargin - 20,sideMargin,topMargin);
            friendsShareText.setLayoutParams(params);
		}

        friendsDetailText = (TextView)rootView.findViewById(R.id.text_share_friends_detail);
        if(friendsDetailText != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) friendsDetailText.getLayoutParams();
            int sideMargin = (int)(displayMetrics.widthPixels * sideRatio);
            int topMargin = (int)(displayMetrics.heightPixels * friendsTopRatio - 10);
            params.setMargins(sideMargin,0,sideMargin, topMargin);
            friendsDetailText.setLayoutParams(params);
        }

        friendsMaximumText = (TextView)rootView.findViewById(R.id.text_share_friends_maximum);
        if(friendsMaximumText != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) friendsMaximumText.getLayoutParams();
            int sideMargin = (int)(displayMetrics.widthPixels * sideRatio);
            int topMargin = WrendaCommonUtils.dipToPixels(10);
            params.setMargins(sideMargin,0,sideMargin,topMargin);
            friendsMaximumText.setLayoutParams(params);

            // Text size in scaled pixels by device class: 12 on 3:4 tablets, 10 on 1:2 phones, 8
            // otherwise.
            switch(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())){
                case PAD_3x4:
                    friendsMaximumText.setTextSize(12.0f);
                    break;
                case PHONE_1x2:
                    friendsMaximumText.setTextSize(10.0f);
                    break;
                default:
                    friendsMaximumText.setTextSize(8.0f);
                    break;
            }

            // The non-baseline variant in the US or UK hides the maximum-reward text. The same
            // condition selects the B detail text further down.
            if(!Account.isVariationBaseline("invite_earn") &&
                    (RegionHelper.isUS() || RegionHelper.isUK())) {
                friendsMaximumText.setVisibility(View.GONE);
            }
        }
        Button btnShare = (Button)rootView.findViewById(R.id.btnShare);
        if (btnShare != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnShare.getLayoutParams();
            // 10 px is taken off before truncation: 1080 × 0.04 = 43.2 − 10 → 33 px.
            int sideMargin = (int)(displayMetrics.widthPixels * sideRatio - 10);
            int topMargin = WrendaCommonUtils.dipToPixels(10);
            params.setMargins(sideMargin,0,sideMargin,topMargin);
            btnShare.setLayoutParams(params);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap by a signed-in user reports the variant again ("A" for baseline,
                    // "B" otherwise); the share activity opens whether or not the user is signed
                    // in.
                    if(Account.hasLogin()) {
                        customerTypeInviteAndEarn(Account.isVariationBaseline("invite_earn") ? "A" : "B");
                    }
                    Intent intent = new Intent(getContext(),WDShareActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
                }
            });
        }
        // A signed-in user's variant is also reported once per view creation, in addition to the
        // report on each tap.
        if(Account.hasLogin())
            customerTypeInviteAndEarn(Account.isVariationBaseline("invite_earn") ? "A" : "B");

        if(Account.hasLogin()) {
            if(friendsDetailText != null) {
                // Signed-out users keep whatever text the layout defines; signed-in users get the
                // B text only for the non-baseline variant in the US or UK.
                if (Account.isVariationBaseline("invite_earn") || !(RegionHelper.isUS() || RegionHelper.isUK())) {
                    friendsDetailText.setText(RegionHelper.getString(R.string.TXT_SHARE_FRIENDS_DETAIL));
                } else {
                    friendsDetailText.setText(RegionHelper.getString(R.string.TXT_SHARE_FRIENDS_DETAIL_B));
                }
            }
        }

        TrackerHelper.sendView(getActivity(), "FBYInviteAndEarnFragment");
        return rootView;
	}

	@Override
	protected void release() {

	}
	/**
	 * Fire-and-forget report; both callbacks ignore the server response.
	 */
	public void customerTypeInviteAndEarn(String type){
       FreePrintsApi.getsInstance().customerTypeInviteAndEarn(type ,new FreePrintsApi.ApiCallback() {
           @Override
           public void onFailed(JSONObject result) {

           }

           @Override
           public void onSuccess(JSONObject result) {

           }
       });
    }


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Invites with the stored account email. On success, an earned count of zero or less only
	 * hides progress, and a positive count also shows the success toast and broadcasts the
	 * refresh.
	 */
	private void inviteByEmail(String shareType) {
		Account.inviteAndEarnWithEmail(Account.getEmail(), shareType, new Account.AccountAPICallback() {

			@Override
			public void onSuccess(JSONObject result) {
				int msgType = Account.getEarnedFreedCount() <= 0 ? HandlerMessageType.NORMAL_SHARE_DONE : HandlerMessageType.NORMAL_HANDLE;
				handler.sendMessage(handler.obtainMessage(msgType));
			}

			@Override
			public void onFailed(final JSONObject result) {
                // The guard covers a fragment that is no longer attached when the callback
                // arrives; the server's message under kResponseMessage is shown as is.
                if (getActivity() != null) {
                    ToastHelper.makeText(getActivity(), result.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
                }
			}
		});

	}

	private void showProgress() {
		try {
			// An existing dialog is reused and retitled; any exception while building or showing
			// it is printed and swallowed.
			if (progressDialog == null)
				progressDialog = new ProgressDialog(context);

			String loadingTxt = RegionHelper.getString(R.string.TXT_LOADING);
			progressDialog.setTitle(loadingTxt+"...");
			String gettingMsg = RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG);
			progressDialog.setMessage(gettingMsg+"...");
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideProgress(){
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			// A dialog that exists but is not showing is neither dismissed nor cleared.
			progressDialog = null;
		}
	}

    private final static String STATE_SHARING = "STATE_SHARING";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreateView can restore it after the fragment is recreated.
        outState.putBoolean(STATE_SHARING, sharing);
    }

	/**
	 * Force the keyboard hidden.
	 */
	public void hideKeyboard(Activity activity) {
		try {
			// Any exception, including a null activity, is swallowed silently.
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			//Find the currently focused view, so we can grab the correct window token from it.
			View view = activity.getCurrentFocus();
			//If no view currently has focus, create a new one, just so we can grab a window token from it
			if (view == null) {
				view = new View(activity);
			}
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Setting the window's soft input mode also keeps the keyboard hidden when the window
            // regains focus, not just at this moment.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch(Exception e) {
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK hides the keyboard. Every result, whatever its
        // code, is then offered to the Facebook callback manager.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            hideKeyboard(getActivity());
        }

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Any configuration change forces portrait; if onCreateView never ran, activity is
            // null and the resulting exception is logged.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    @Override
    public void onResume() {
        // The tracking view is sent and the keyboard hidden before the superclass resume runs.
        TrackerHelper.sendTaplyticsView(getActivity(), "TellFriend-InviteAndEarn");
        hideKeyboard(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Dismisses whichever dialog reported the cancel.
		dialog.dismiss();
    }
}
