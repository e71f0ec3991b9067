/*
 * Shows a bottom-sheet help menu offering live chat, FAQs, product info and cancel, each of which
 * dismisses the sheet when tapped. onCreateView reads the optional "screen_name" and
 * "product_type" arguments and uses the region and developer switches to decide whether live chat
 * and product info are visible. onStart sizes the sheet to its content, then, after layout, sets
 * the peek height to the measured height so the sheet opens fully rather than half-collapsed.
 */
package com.zalrolix.wrenda.workflow.pages.help;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.PAProductManager.eFreeprints_ProductType;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackInitScreenActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;

public class HelpBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Taken from the arguments and passed to the live chat screen.
     */
    private String screenName = null;

    public HelpBottomSheetFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The design library's sheet container is set to wrap its content instead of its
            // default height.
            Dialog d = getDialog();
            if (d != null) {
                View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            }
            final View view = getView();
            // Posting defers the peek height until the view has been measured; before layout,
            // getMeasuredHeight would return 0.
            view.post(() -> {
                applyPeekHeight(view);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void applyPeekHeight(View view) {
        BottomSheetBehavior behavior = getBottomSheetBehaviorFrom(view);
        behavior.setPeekHeight(view.getMeasuredHeight());
    }

    /**
     * The fragment's view sits inside the sheet's CoordinatorLayout child, whose layout params
     * hold the BottomSheetBehavior.
     */
    private static BottomSheetBehavior getBottomSheetBehaviorFrom(View view) {
        View parent = (View) view.getParent();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) (parent.getLayoutParams());
        return (BottomSheetBehavior) params.getBehavior();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_help_bottom_sheet, container, false);

        TextView liveChat = v.findViewById(R.id.live_help);
        // Defaults to FP only when no arguments were given; with arguments but no "product_type"
        // entry, getSerializable gives null.
        eFreeprints_ProductType product_type = eFreeprints_ProductType.FP;


        Bundle bundle = getArguments();
        if (bundle != null) {
            screenName = bundle.getString("screen_name", null);
            product_type = (eFreeprints_ProductType) bundle.getSerializable("product_type");
        }
        boolean shouldShow = false;
        // In India, a null or COMMON product shows live chat if either the FP or PB switch is on,
        // while FP and PB each need their own switch; any other product type keeps it hidden.
        // Other regions use one shared switch.
        if (RegionHelper.isIN()) {
            if (product_type == null || product_type == eFreeprints_ProductType.COMMON) {
                if (DeveloperPreferences.FP_SWITCH_ENABLE_LIVE_CHAT || DeveloperPreferences.PB_SWITCH_ENABLE_LIVE_CHAT) {
                    shouldShow = true;
                }
            } else if (product_type == eFreeprints_ProductType.FP) {
                if (DeveloperPreferences.FP_SWITCH_ENABLE_LIVE_CHAT) {
                    shouldShow = true;
                }
            } else if (product_type == eFreeprints_ProductType.PB) {
                if (DeveloperPreferences.PB_SWITCH_ENABLE_LIVE_CHAT) {
                    shouldShow = true;
                }
            }
        } else {
            if (DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT) {
                shouldShow = true;
            }
        }
        if (shouldShow) {
            liveChat.setVisibility(View.VISIBLE);
        } else {
            liveChat.setVisibility(View.GONE);
        }
        // The anonymous listener needs an effectively final copy, since product_type is reassigned
        // above.
        eFreeprints_ProductType finalProduct_type = product_type;
        liveChat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.d("HelpBottomSheetDialogFr", "onClick: live chat");
                if (HelpBottomSheetFragment.this.getContext() != null) {
                    Intent intent = new Intent(HelpBottomSheetFragment.this.getContext(), FeedbackInitScreenActivity.class);
                    intent.putExtra("screen_name", HelpBottomSheetFragment.this.screenName);
                    intent.putExtra("product_type", finalProduct_type);
                    intent.putExtra("is_popup_from_livehelp", true);
                    HelpBottomSheetFragment.this.startActivity(intent);
                    // Assumes the fragment is still attached, as checked through getContext just
                    // above.
                    getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
                }
                dismiss();
            }
        });

        TextView faqs = v.findViewById(R.id.faqs);
        faqs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.d("HelpBottomSheetDialogFr", "onClick: faqs");
                if (HelpBottomSheetFragment.this.getActivity() != null) {
                    NavigationUtils.StartCommonWebViewActivity(getActivity(), Preference.urlFAQ(), RegionHelper.getString(R.string.FAQs));
                }
                dismiss();
            }
        });

        TextView productInfo = v.findViewById(R.id.product_info);
        // NL and BE always hide product info. India hides it for the FP product, which here comes
        // from PAProductManager and not the arguments, and otherwise follows its switch. Other
        // regions keep the layout's default visibility.
        if (RegionHelper.isNL() || RegionHelper.isBE()) {
            productInfo.setVisibility(View.GONE);
        } else if (RegionHelper.isIN()) {
            if (PAProductManager.getInstance().isFP()) {
                productInfo.setVisibility(View.GONE);
            } else {
                productInfo.setVisibility(DeveloperPreferences.SWITCH_ENABLE_PRODUCT_INFO ? View.VISIBLE : View.GONE);
            }
        }
        productInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogger.d("HelpBottomSheetDialogFr", "onClick: product info");
                // The web page opens only when the network check passes;
                // checkNetworkAvailableAndAlert handles the offline case itself.
                if (HelpBottomSheetFragment.this.getActivity() != null && NetworkHelper.checkNetworkAvailableAndAlert(getActivity())) {
                    String strURL = Preference.urlForStaticPage("preview.php");
                    Intent intent = new Intent(HelpBottomSheetFragment.this.getContext(), WebViewActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    Bundle b = new Bundle();
                    b.putString("WebData", strURL);
                    b.putString("Title", RegionHelper.getString(R.string.product_info));
                    b.putBoolean("DoneActionBar", false);
                    intent.putExtras(b);

                    HelpBottomSheetFragment.this.getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
                // The sheet closes even when the network check fails.
                dismiss();
            }
        });
        TextView cancel = v.findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }
}
