/*
 * Builds one welcome page as a RelativeLayout: an image sized to the screen width with overlay
 * buttons placed in proportion to that image. newInstacne constructs the view and copies
 * screenAction from the image info, then runs InitWelcomeIamgeView. That method inflates the
 * layout and sizes the image. It positions the info button from dimension resources chosen by
 * orientation and screen type, and shows extra controls by action: a continue button and, for UK
 * or IE, two website buttons on BEGIN, and a product-info button on PRODUCTINFO. Taps on the image
 * are also counted for a developer switch.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.DeveloperOptionsDialog;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomeScreens;

import java.util.Date;

public class WelcomeImageView extends RelativeLayout
{
    /**
     * Read throughout InitWelcomeIamgeView, so it must be set before that call, as newInstacne
     * does.
     */
    public WelcomeScreens.ScreenAction screenAction;
    /**
     * Set only by the single-argument constructor. The XML constructors leave it null, and a null
     * context fails the FBYActivity check, so the tap switch then does nothing.
     */
    private Context context;
    private int index = 1;
    private Bitmap bitmap;
    /**
     * Start of the current 30 s tap window in epoch milliseconds; 0 means no window is open.
     */
    private long firstClickTime = 0;
    private long clickCount = 0;
    private final static String TAG = "WelcomeImageView";
    /**
     * Initialises the view straight after constructing it, with screenAction taken from the image
     * info, so the layout is sized from the bitmap and the screen's buttons are shown.
     */
    public static WelcomeImageView newInstacne(Activity context, WelcomeScreens.ImageInfo _imageInfo, Bitmap _bitmap, WelcomeScreens _welcomeScreens)
    {
        WelcomeImageView newWelcomView= new WelcomeImageView(context);
        newWelcomView.screenAction = _imageInfo.action;
        newWelcomView.InitWelcomeIamgeView(_imageInfo,_bitmap, _welcomeScreens);
        return newWelcomView;
    }

    public WelcomeImageView(Context context) {
        super(context);
        this.context = context;
    }

    public WelcomeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WelcomeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Inflates the layout and sizes the image and its buttons to the screen
    protected void InitWelcomeIamgeView( WelcomeScreens.ImageInfo _imageInfo ,Bitmap _bitmap, WelcomeScreens _welcomeScreens)
    {
        // Attaches the inflated children to this view, so the findViewById calls below search
        // them.
        LayoutInflater.from(getContext()).inflate(R.layout.welcome_imageview, this, true);

        ImageView imgView = (ImageView)findViewById(R.id.welcome_webview_detail);

        // 15 taps within 30 seconds of the first tap switch the server development mode
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Date now = new Date();
                // A new window opens on the first tap or once 30 s have passed since the window
                // began. Example: with taps at 0 s and 31 s, the second tap resets the start to 31
                // s and the count to 0, then counts as 1, so the 15th tap must land before 61 s.
                if (firstClickTime == 0 || now.getTime() - firstClickTime >= 30000)
                {
                    firstClickTime =now.getTime();
                    clickCount = 0;
                }

                if (now.getTime() - firstClickTime < 30000 )
                {
                    clickCount++;

                    // Reaching the count opens the server switch only when the stored context is
                    // an FBYActivity; the counters are reset either way.
                    if (clickCount >= 15)
                    {

                        if (context instanceof FBYActivity)
                        {
                            new DeveloperOptionsDialog((FBYActivity)context).switchServerDevelopmentMode();
                        }

                        // Both values are reset after the 15th tap, so the next sequence
                        // starts a new window.
                        firstClickTime = 0;
                        clickCount = 0;
                    }
                }
            }
        });

        try {
            if (null != imgView)
            {
                bitmap = _bitmap;
                SizeF tempSize = WrendaCommonUtils.getRealScreenSize();
                int ScreenWidth = (int)tempSize.getWidth();
                int ScreenHeight = (int)tempSize.getHeight();

                RelativeLayout.LayoutParams layoutParams = (LayoutParams) imgView.getLayoutParams();
                // Height keeps the bitmap's aspect ratio at full screen width, in integer
                // arithmetic: a 1080 px wide screen and a 1200 x 1600 bitmap give 1080 * 1600 /
                // 1200 = 1440. A bitmap width of 0 throws ArithmeticException, which the outer
                // catch handles.
                int imageHeight = (int)(ScreenWidth * bitmap.getHeight() / bitmap.getWidth());
                layoutParams.width = LayoutParams.MATCH_PARENT;
                layoutParams.height = imageHeight;
                imgView.setLayoutParams(layoutParams);

                Matrix matrix = new Matrix();
                matrix.setTranslate(0, (bitmap.getHeight() - ScreenHeight)/2.0f);
                matrix.setScale(ScreenWidth *1.0f / bitmap.getWidth(),ScreenWidth *1.0f / bitmap.getWidth());

                imgView.setImageMatrix(matrix);
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);

                imgView.setImageBitmap(bitmap);

                Button infoBtn = (Button) findViewById(R.id.btn_promoverlay_info);
                if(infoBtn != null)
                {
                    RelativeLayout.LayoutParams infoBtnLayoutParame = (RelativeLayout.LayoutParams) infoBtn.getLayoutParams();
                    // Sizes are in dp and converted to pixels below. Possible tablets in the IT
                    // region get 120 instead of 100, and the flag turns on extra margin tweaks
                    // further down for either orientation.
                    int btnHeight = 100;
                    int btnWidth = 100;

                    boolean isTabletLandscapeInIT = false;


                    if (PurpleRainApp.getLastInstance().isPossibleTabletDevice() && RegionHelper.isIT())
                    {
                        btnHeight = 120;
                        btnWidth = 120;
                        isTabletLandscapeInIT = true;
                    }

                    // These hold dimension resource IDs, not pixels. The portrait A defaults are
                    // replaced by the B or C portrait set, or in landscape by the land set and
                    // then its B or C variant. They are resolved to pixels only when the margins
                    // are computed.
                    int WELCOME_INFO_OFFSET_X = R.dimen.welcome_info_offset_x_portrait;
                    int WELCOME_INFO_OFFSET_Y = R.dimen.welcome_info_offset_y_portrait;
                    int WELCOME_WIDTH = R.dimen.welcome_width_portrait;
                    int WELCOME_HEIGHT = R.dimen.welcome_height_portrait;

                    // Orientation comes from the real screen size; a square screen takes the
                    // landscape branch.
                    if (ScreenWidth < ScreenHeight )//portrait
                    {
                        if (_welcomeScreens.getType()== WelcomeScreens.ScreenType.B)
                        {
                            WELCOME_INFO_OFFSET_X = R.dimen.welcome_info_offset_x_portrait_b;
                            WELCOME_INFO_OFFSET_Y=R.dimen.welcome_info_offset_y_portrait_b;
                            WELCOME_WIDTH = R.dimen.welcome_width_portrait_b;
                            WELCOME_HEIGHT =R.dimen.welcome_height_portrait_b;
                        }
                        else if (_welcomeScreens.getType()== WelcomeScreens.ScreenType.C)
                        {
                            WELCOME_INFO_OFFSET_X = R.dimen.welcome_info_offset_x_portrait_c;
                            WELCOME_INFO_OFFSET_Y=R.dimen.welcome_info_offset_y_portrait_c;
                            WELCOME_WIDTH = R.dimen.welcome_width_portrait_c;
                            WELCOME_HEIGHT =R.dimen.welcome_height_portrait_c;
                        }
                        else
                        {
                            //A
                        }
                    }
                    else  //landscape
                    {
                        WELCOME_INFO_OFFSET_X = R.dimen.welcome_info_offset_x_land;
                        WELCOME_INFO_OFFSET_Y=R.dimen.welcome_info_offset_y_land;
                        WELCOME_WIDTH = R.dimen.welcome_width_land;
                        WELCOME_HEIGHT =R.dimen.welcome_height_land;
                        if (_welcomeScreens.getType()== WelcomeScreens.ScreenType.B)
                        {
                            WELCOME_INFO_OFFSET_X = R.dimen.welcome_info_offset_x_land_b;
                            WELCOME_INFO_OFFSET_Y=R.dimen.welcome_info_offset_y_land_b;
                            WELCOME_WIDTH = R.dimen.welcome_width_land_b;
                            WELCOME_HEIGHT =R.dimen.welcome_height_land_b;
                        }
                        else if (_welcomeScreens.getType()== WelcomeScreens.ScreenType.C)
                        {
                            WELCOME_INFO_OFFSET_X = R.dimen.welcome_info_offset_x_land_c;
                            WELCOME_INFO_OFFSET_Y=R.dimen.welcome_info_offset_y_land_c;
                            WELCOME_WIDTH = R.dimen.welcome_width_land_c;
                            WELCOME_HEIGHT =R.dimen.welcome_height_land_c;
                        }
                        else
                        {
                            //A
                        }
                    }



                    // The button's size is fixed in dp and does not follow the image scale, unlike
                    // its position.
                    infoBtnLayoutParame.width = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), btnWidth);
                    infoBtnLayoutParame.height = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), btnHeight);
                    float designOffsetX = (float)getResources().getDimensionPixelSize(WELCOME_INFO_OFFSET_X);
                    float designOffsetY = (float)getResources().getDimensionPixelSize(WELCOME_INFO_OFFSET_Y);
                    float designWidth = (float)getResources().getDimensionPixelSize(WELCOME_WIDTH);
                    // Each margin maps a design-space offset onto the displayed image, then moves
                    // back 35 dp. Example: a design Y offset of 300 px, a design height of 1000 px
                    // and an image height of 1440 give a top margin of 432 px minus 35 dp. The
                    // left margin scales the X offset by screen width over design width in the
                    // same way.
                    infoBtnLayoutParame.topMargin = (int)(imageHeight * designOffsetY / (float)getResources().getDimensionPixelSize(WELCOME_HEIGHT)) - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 35);
                    infoBtnLayoutParame.leftMargin = (int)(ScreenWidth * designOffsetX / designWidth)- DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 35);
                    // These adjustments are raw pixels, not converted from dp like the margins
                    // above, so their visual size varies with screen density.
                    if (isTabletLandscapeInIT )
                        if(ScreenWidth < ScreenHeight) // Portrait
                        {
                            infoBtnLayoutParame.topMargin +=30;
                            infoBtnLayoutParame.rightMargin -= 40;
                        }
                        else
                        {
                            infoBtnLayoutParame.topMargin +=10;
                            infoBtnLayoutParame.rightMargin -= 20;
                        }

                    infoBtn.setLayoutParams(infoBtnLayoutParame);
                }





                // Continue button, shown only on the BEGIN screen
                if (WelcomeScreens.ScreenAction.BEGIN == screenAction)
                {
                    Button continueBtn = (Button)findViewById(R.id.welcome_contineu_button);
                    if(continueBtn != null)
                    {
                        RelativeLayout.LayoutParams continueBtnParams =  (RelativeLayout.LayoutParams)continueBtn.getLayoutParams();
                        // Sizes are fractions of the displayed image: for an image height of 1440
                        // and a screen width of 1080 this gives a bottom margin of 17, a height of
                        // 120, a width of 356 and a 48 px text size from 40% of the height.
                        continueBtnParams.bottomMargin =  (int)(imageHeight *0.012);
                        continueBtnParams.height = imageHeight / 12;
                        continueBtnParams.width = (int)(ScreenWidth * 0.33);
                        continueBtn.setLayoutParams(continueBtnParams);
                        // COMPLEX_UNIT_PX ties the text size to the button's pixel height instead
                        // of scaling with the user's font setting.
                        continueBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(continueBtnParams.height * 0.4) );

                        continueBtn.setVisibility(VISIBLE);
                        continueBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                    }

                    // Website links, shown for UK and IE only
                    LinearLayout websiteLayout = (LinearLayout)findViewById(R.id.website_layout);

                    // Shown only when the container is found and the region is UK or IE. For an
                    // image height of 1440 it sits 144 px up and is 144 px tall across the full
                    // screen width.
                    if(null != websiteLayout
                            && (
                                RegionHelper.isUK()
                                       || RegionHelper.isIE())
                          )
                    {
                        RelativeLayout.LayoutParams websiteLayoutParam =
                                (RelativeLayout.LayoutParams)websiteLayout.getLayoutParams();
                        websiteLayoutParam.bottomMargin= (int)(imageHeight *0.1);
                        websiteLayoutParam.height = imageHeight / 10;
                        websiteLayoutParam.width = ScreenWidth;
                        websiteLayout.setLayoutParams(websiteLayoutParam);
                        websiteLayout.setVisibility(View.VISIBLE);
                        Button firstSiteBtn = (Button)findViewById(R.id.sti_button);
                        Button secondSiteBtn = (Button)findViewById(R.id.mcc_button);
                        firstSiteBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openUrl("http://www.shop-one.example/?utm_source=FP_Android_UK&utm_medium=welcome&utm_campaign=FPapp_UK_welcome_3");
                            }
                        });
                        secondSiteBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openUrl("http://www.shop-two.example/?utm_source=FP_Android_UK&utm_medium=welcome&utm_campaign=FPapp_UK_welcome_3");
                            }
                        });
                    }

                }

                // PRODUCTINFO pages get the product-info button; BEGIN pages never show it, since
                // screenAction holds one value.
                if (screenAction == WelcomeScreens.ScreenAction.PRODUCTINFO){
                    Button productInfo = (Button)findViewById(R.id.welcome_product_info);
                    if(null != productInfo)
                    {
                        RelativeLayout.LayoutParams tempLayout = (LayoutParams) productInfo.getLayoutParams();
                        // For an image height of 1440 this gives a height of 115 and a bottom
                        // margin of 72, both truncated toward zero.
                        tempLayout.height = (int)(imageHeight * 0.08);
                        tempLayout.bottomMargin = (int)(imageHeight * 0.05);
                        productInfo.setLayoutParams(tempLayout);
                        productInfo.setVisibility(VISIBLE);
                        productInfo.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The page opens only when the network check passes. The web view
                                // is launched from the view's context, which must be a
                                // FragmentActivity for the cast to hold.
                                if (NetworkHelper.checkNetworkAvailableAndAlert(getContext()))
                                {
                                    String urlString = Preference.urlForStaticPage("product_info.php");

                                    NavigationUtils.StartCommonWebViewActivity((FragmentActivity)getContext(),
                                                            urlString,
                                                            getResources().getString(R.string.welcome_info_title),
                                                            R.anim.slide_in_down, R.anim.no_animation,
                                                            true);
                                }
                            }
                        });
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception stops the rest of the setup and is reported, and the parts already
            // applied stay. OutOfMemoryError is not an Exception, so it needs its own catch, which
            // ends setup with no report.
            PhotobookLogger.sendExceptionToGA(e);
        }
        catch (OutOfMemoryError ex)
        {
        }
    }

    /**
     * open pre-defined URL in browser
     **/
    private void openUrl(String pUrl) {
        // Hands the parsed URI to whichever app handles ACTION_VIEW for it, starting from this
        // view's context.
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        Uri mData = Uri.parse(pUrl);
        mIntent.setData(mData);
        getContext().startActivity(mIntent);
    }

}
