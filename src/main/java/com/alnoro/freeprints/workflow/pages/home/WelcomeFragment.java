/*
 * Shows one welcome page: a background bitmap scaled to fill the root layout, plus either a
 * continue/product-info button pair or a website row with one button, chosen by the page's
 * ScreenAction. newInstacne puts the resource id and action name into the arguments and also sets
 * the fields directly. When the system recreates the fragment through its default constructor,
 * those fields are null, so onCreate rebuilds them from the arguments. onCreateView does all
 * sizing in a one-shot global layout listener, because the root has no size until it is laid out.
 * onDestroy recycles the bitmap.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomeScreens;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

public class WelcomeFragment extends BaseFragment {

    public Context context;
    /**
     * Decides which controls the layout listener sizes and shows. It comes from newInstacne or,
     * after recreation, from the "shownButton" argument, which holds the enum's name().
     */
    public WelcomeScreens.ScreenAction pageType;
    /**
     * The background drawn by the layout listener. It is the caller's Bitmap reference or one
     * decoded in onCreate, and onDestroy recycles it, so a caller sharing the instance must not
     * draw it afterwards.
     */
    private Bitmap bitmap;

    /**
     * Writes the arguments first so onCreate can rebuild pageType and the bitmap after recreation.
     * The directly set fields make onCreate skip decoding when the fragment is built here.
     */
    public static WelcomeFragment newInstacne(final Context context, final WelcomeScreens.ImageInfo info, final Bitmap bitmap){
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("BackgroundResourceID",info.resourceId);
        bundle.putString("shownButton",info.action.name());
        fragment.setArguments(bundle);
        fragment.context = context;
        fragment.loadBitmap(context,bitmap);
        fragment.pageType = info.action;
        return fragment;
    }

    public void loadBitmap(final Context context, final Bitmap bitmap){
        // A null bitmap is ignored and any earlier one is kept. If nothing was ever stored, the
        // layout listener returns without drawing.
        if (bitmap != null){
            this.bitmap = bitmap;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pageType is null only when the fragment was not built by newInstacne in this process. In
        // that case the action is parsed by valueOf, which throws if the stored name is not a
        // ScreenAction constant.
        if (pageType == null && getArguments() != null) {
            context = getActivity();
            pageType = WelcomeScreens.ScreenAction.valueOf(getArguments().getString("shownButton"));
            // If decoding the resource yields null, loadBitmap leaves bitmap null and the
            // background is never set.
            loadBitmap(context, BitmapFactory.decodeResource(getResources(), getArguments().getInt("BackgroundResourceID")));
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(
                R.layout.fragment_welcome, container, false);

        CountryManager countryManager = CountryManager.sharedManager();
        countryManager.RetainCurrentAppLanguage();
        final ImageView welcomeBg = (ImageView) rootView.findViewById(R.id.welcome_webview_detail);
        if(welcomeBg != null) {
            try {

                // Display size, not root size. It is used only for the continue button width, so
                // that button scales with the screen, not with the layout.
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                final int SCREEN_WIDTH = metrics.widthPixels;
                final int SCREEN_HEIGHT = metrics.heightPixels;

                RelativeLayout rootLayout = (RelativeLayout)rootView.findViewById(R.id.root_layout);
                if (rootLayout != null){
                    final RelativeLayout rootLayout1 = rootLayout;
                    // Root width and height are zero until the first layout pass. Deferring to
                    // this listener lets every size below be a fraction of the real root.
                    rootLayout1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first, because setting layout params
                            // below triggers another layout pass that would otherwise run it
                            // again. The removal method was renamed at API 16, so older devices
                            // take the other branch.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                rootLayout1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                rootLayout1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            if (bitmap == null){
                                return;//loadbitmap failed!!
                            }

                            // Everything after this point runs outside the try/catch in
                            // onCreateView, because it happens on a later layout pass.
                            float rootWidth = rootLayout1.getWidth();
                            float rootHeight = rootLayout1.getHeight();

                            float bitmapWidth = bitmap.getWidth();
                            float bitmapHeight = bitmap.getHeight();


                            float topOffset = 0;
                            float drawBitmapWidth = 0,drawBitmapHeight = 0;
                            int scaleType = 0;//0:scaleX, 1:scaleY
                            // Center-crop choice. Example: a 1080x1920 root (ratio 0.5625) with a
                            // 1000x1000 bitmap (ratio 1) takes this branch. The draw size is
                            // 1920x1920 at scale 1.92, topOffset is 0, and the image shifts left
                            // by 420 px so it stays centered.
                            if (rootWidth/rootHeight <= bitmapWidth/bitmapHeight){
                                drawBitmapWidth = rootHeight*bitmapWidth/bitmapHeight;
                                drawBitmapHeight = rootHeight;
                            }else{
                                // The bitmap is taller than the root's ratio, so it is fitted to
                                // the width. Example: a 1080x1920 root with a 1000x2000 bitmap
                                // gives a draw size of 1080x2160 at scale 1.08 and a topOffset of
                                // -240.
                                drawBitmapHeight = bitmapHeight * rootWidth / bitmapWidth;
                                drawBitmapWidth = rootWidth;
                                scaleType = 1;
                            }

                            // Both axes use the same factor, so the aspect ratio is kept and only
                            // one dimension overflows.
                            float scale = drawBitmapWidth/bitmapWidth;
                            Matrix matrix = new Matrix();
                            matrix.reset();
                            matrix.postScale(scale,scale);
                            // Zero in the fit-height branch and negative in the fit-width branch,
                            // because drawBitmapHeight then exceeds rootHeight.
                            topOffset = rootHeight-drawBitmapHeight;

                            // Fit-width images are pinned to the top with no shift, so the
                            // overflow is cut off at the bottom. Fit-height images get topOffset,
                            // which is zero, and a negative horizontal shift that centers them.
                            if (scaleType != 0)
                                matrix.postTranslate((rootWidth-drawBitmapWidth)/2.0F,0.0F);
                            else
                                matrix.postTranslate((rootWidth-drawBitmapWidth)/2.0F,topOffset);
                            welcomeBg.setImageMatrix(matrix);


                            welcomeBg.setImageBitmap(bitmap);
                            // Sets the image view to exactly the root size with no side margins,
                            // so the matrix coordinates match the root's.
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) welcomeBg.getLayoutParams();
                            layoutParams.leftMargin = 0;
                            layoutParams.rightMargin = 0;
                            layoutParams.width = (int)rootWidth;
                            layoutParams.height = (int)rootHeight;
                            welcomeBg.setLayoutParams(layoutParams);

                            welcomeBg.setImageBitmap(bitmap);
                            if (pageType == WelcomeScreens.ScreenAction.BEGIN_PRODUCTINFO) {
                                Button continueButton = (Button) rootView.findViewById(R.id.welcome_contineu_button);
                                if (continueButton != null) {
                                    RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) continueButton.getLayoutParams();
                                    // Example with a 1920 px root: the bottom margin is 76 (4% of
                                    // 1920, truncated) and the height is 174 (1920/11) plus 2dp.
                                    // The height is then capped at 45dp.
                                    buttonParams.bottomMargin = (int) ((float) (int) rootHeight * 0.04);
                                    buttonParams.height = (int) rootHeight / 11 + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0F);
                                    // 80% of the display width, taken from SCREEN_WIDTH rather
                                    // than rootWidth.
                                    buttonParams.width = (int) ((float) SCREEN_WIDTH * 0.80);
                                    int maxHeight = DeviceUtils.dipToPixels(getContext(), 45.0F);
                                    if(buttonParams.height > maxHeight) {
                                        buttonParams.height = maxHeight;
                                    }
                                    // In fit-width mode topOffset is negative, so half of the
                                    // cropped height is taken off the margin. A fifth of the
                                    // button height is then added back.
                                    if (scaleType != 0){
                                        buttonParams.bottomMargin = (int)(buttonParams.bottomMargin + topOffset/2.0F);
                                        buttonParams.bottomMargin += buttonParams.height/5;
                                    }
                                    continueButton.setLayoutParams(buttonParams);
                                    // The text size is given in pixels at 30% of the final button
                                    // height, so it follows the height cap.
                                    continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((float) buttonParams.height * 0.3));
                                    continueButton.setGravity(Gravity.CENTER);
                                    continueButton.setVisibility(View.VISIBLE);
                                    continueButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Both buttons that close the welcome page send these
                                            // same screen views, differing only in the label.
                                            TrackerHelper.sendTaplyticsView(context, "Welcome Home A");

                                            TrackerHelper.sendView(getActivity(), "and_home");
                                            TrackerHelper.sendView(getActivity(), "com_home");

                                            // Resets the static flag on PAStartActivity before
                                            // finishing the host activity.
                                            PAStartActivity.welcomeShown = false;
                                            getActivity().finish();
                                        }
                                    });
                                }

                                Button pdButton = (Button)rootView.findViewById(R.id.welcome_product_info);
                                if(pdButton != null) {
                                    RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) pdButton.getLayoutParams();
                                    // Sized at 10% of root height, with its bottom margin at 13%.
                                    // In fit-width mode the whole negative topOffset is added to
                                    // that margin, not half as for the continue button.
                                    buttonParams.height = (int) (rootHeight * 0.10);
                                    buttonParams.bottomMargin = (int) (rootHeight * 0.13);
                                    if (scaleType != 0){
                                        buttonParams.bottomMargin = (int)(buttonParams.bottomMargin + topOffset);
                                    }
                                    pdButton.setLayoutParams(buttonParams);
                                    pdButton.setVisibility(View.VISIBLE);
                                    pdButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The network check runs first and may itself alert
                                            // the user. A dialog is opened only while the activity
                                            // is alive and not finishing.
                                            if (NetworkHelper.checkNetworkAvailableAndAlert(context) && getActivity() != null && !getActivity().isFinishing()) {
                                                try {
                                                    // Regions other than DE get OverlayInfoDialog, and
                                                    // DE gets OverlayInfoLoader. Every path then hides
                                                    // the navigation bar when the dialog closes.
                                                    if (!RegionHelper.isDE()) {
                                                        OverlayInfoDialog dialog = new OverlayInfoDialog(getActivity());
                                                        dialog.show();
                                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialogInterface) {
                                                                // The cast throws if the host is not a
                                                                // WelcomeViewController. The catch keeps the app
                                                                // running in that case.
                                                                try {
                                                                    ((WelcomeViewController) getActivity()).hideNavBar();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        final OverlayInfoLoader dialog = new OverlayInfoLoader(getActivity(), false);
                                                        dialog.show();
                                                        // On API levels below 17 a cancel listener is used
                                                        // instead of the dismiss listener.
                                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss(DialogInterface dialogInterface) {
                                                                    try {
                                                                        ((WelcomeViewController) getActivity()).hideNavBar();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                @Override
                                                                public void onCancel(DialogInterface dialog) {
                                                                    try {
                                                                        ((WelcomeViewController) getActivity()).hideNavBar();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            else if (pageType == WelcomeScreens.ScreenAction.BEGIN){
                                LinearLayout ln = (LinearLayout)rootView.findViewById(R.id.website_layout);
                                if (ln != null){
                                    final LinearLayout layout = ln;
                                    RelativeLayout.LayoutParams lnParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
                                    // The website row gets a bottom margin of 4.6% and a height of
                                    // 8% of root height. In fit-width mode the margin loses half
                                    // of the negative topOffset and gains half the row height.
                                    lnParams.bottomMargin = (int)(rootHeight*0.046);
                                    lnParams.height = (int)(rootHeight*0.08);
                                    if (scaleType != 0){
                                        lnParams.bottomMargin = (int)(lnParams.bottomMargin + topOffset/2.0F);
                                        lnParams.bottomMargin += lnParams.height/2;
                                    }
                                    // 70% of the root width, unlike the continue button, which
                                    // uses display width.
                                    lnParams.width = (int)(rootWidth*0.70);
                                    layout.setLayoutParams(lnParams);
                                    layout.setVisibility(View.VISIBLE);

                                    Button stiBtn = (Button)rootView.findViewById(R.id.sti_button);
                                    stiBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            TrackerHelper.sendTaplyticsView(context, "Welcome Home B");

                                            TrackerHelper.sendView(getActivity(), "and_home");
                                            TrackerHelper.sendView(getActivity(), "com_home");

                                            PAStartActivity.welcomeShown = false;
                                            getActivity().finish();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }catch (Exception e){
                // Covers only failures while finding views and registering the listener, including
                // running out of memory. Failures inside onGlobalLayout are not caught here.
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void release() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Recycling frees the pixel memory now instead of waiting for garbage collection.
            // Clearing the field keeps a late layout callback from drawing a recycled bitmap,
            // since it takes the null return.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
