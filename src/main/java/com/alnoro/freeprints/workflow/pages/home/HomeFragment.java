/*
 * Builds the home screen: a tappable welcome image chosen by the view's aspect ratio and the
 * account tier, plus buttons that start a new photo book or open saved projects. Each tap sets the
 * product type in PAProductManager, sends a tracking event through PhotoBookAPI and opens a photo
 * picker. The prints path uses a PhotoPickerListener; the book path first needs
 * LayoutTemplateManager to be ready, then creates a new current PhotoBook that the picker
 * callbacks fill. If templates are not ready, a retry dialog reruns the requested action. The
 * image is refreshed after first layout, on resume and on a local "refresh_home_action" broadcast,
 * and refreshWelcomeImage stores the tier flag in the image's tag, which the tap handlers read.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.utilities.networking.SharedUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeBaseFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxThumbnailCacher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomeFragment extends HomeBaseFragment {

    /**
     * Holds the book buttons; its visibility is set at the end of every refreshWelcomeImage call
     * that gets past the size and context checks.
     */
    private ViewGroup buttonContainer;
    private Button createNewBookButton;
    private Button finishProjectButton;
    private PAHomeWelcomeImageView welcomeImageView;
    private ViewGroup pbContainer;
    /**
     * Replaced in onCreateView with the short screen side as width and the long side as height.
     */
    private SizeF screenSize = new SizeF(0, 0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so the receiver is live for the
        // fragment's whole lifetime rather than only while its view exists; failures are only
        // printed.
        try {
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("refresh_home_action"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (getContext() != null) {
                // Mirrors the registration in onCreate so the receiver does not outlive the
                // fragment.
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request codes passed to showRetryDialog so its retry button knows which action to rerun: 1
     * reruns startSelectPhoto, 2 reruns continueBook.
     */
    private static int selectPhotoRequest = 1;
    private static int continueBookRequest = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SizeF size = WrendaCommonUtils.getScreenSize();
        // Orientation is normalised, e.g. a 1920x1080 landscape reading becomes (1080, 1920), the
        // same value as in portrait.
        screenSize = new SizeF(Math.min(size.width, size.height), Math.max(size.width, size.height));
        View fragment_fp_home = inflater.inflate(R.layout.fragment_fp_home, container, false);
        buttonContainer = fragment_fp_home.findViewById(R.id.container_button);
        welcomeImageView = fragment_fp_home.findViewById(R.id.iv_pb);
        pbContainer = fragment_fp_home.findViewById(R.id.container_pb);
        // The image reports which half was tapped; whether the book half counts depends on the
        // Boolean tag set by refreshWelcomeImage.
        welcomeImageView.setSingleTappedListener(new PAHomeWelcomeImageView.TapListener() {
            @Override
            public void onFPTapped() {
                AppLogger.d("PAHomeFragment", "onClick: fp");
                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
                startSelectPhoto_FP(getActivity());
                Object tag = welcomeImageView.getTag();
                // The tag holds the tier flag from the last refresh: true reports
                // "click_fp_of_combine", while false or no tag yet (null) reports "click_fp_home".
                final String btnForReport = (tag instanceof Boolean && (Boolean) tag) ? "click_fp_of_combine" : "click_fp_home";
                // The tracking callbacks only log; the picker has already been opened, so the
                // tracking result never changes navigation.
                PhotoBookAPI.getsInstance().trackCustomEvent(btnForReport, null, new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        AppLogger.d("trackCustomEvent", btnForReport + json);
                    }
                    @Override
                    public void onFailed(JSONObject json) {
                        AppLogger.d("trackCustomEvent", btnForReport + json);
                    }
                });
            }

            @Override
            public void onPBTapped() {
                // The book half leads to the book picker only on the combined image (tag true);
                // otherwise the tap is handled exactly like a prints tap, with the home event.
                if (welcomeImageView.getTag() != null && welcomeImageView.getTag() instanceof Boolean && ((boolean) welcomeImageView.getTag()) == true) {
                    AppLogger.d("PAHomeFragment", "onClick: pb");
                    PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
                    startSelectPhoto(getActivity());
                    final String btnForReport = "click_pb_of_combine";
                    PhotoBookAPI.getsInstance().trackCustomEvent(btnForReport, null, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            AppLogger.d("trackCustomEvent", btnForReport + json);
                        }
                        @Override
                        public void onFailed(JSONObject json) {
                            AppLogger.d("trackCustomEvent", btnForReport + json);
                        }
                    });
                } else {
                    AppLogger.d("PAHomeFragment", "onClick: fp");
                    PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
                    startSelectPhoto_FP(getActivity());
                    final String btnForReport = "click_fp_home";
                    PhotoBookAPI.getsInstance().trackCustomEvent(btnForReport, null, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            AppLogger.d("trackCustomEvent", btnForReport + json);
                        }
                        @Override
                        public void onFailed(JSONObject json) {
                            AppLogger.d("trackCustomEvent", btnForReport + json);
                        }
                    });
                }
            }
        });
        // Before first layout the view measures 0x0, and refreshWelcomeImage returns early on a
        // zero size; this listener waits for layout, then removes itself so the refresh runs once
        // from here.
        welcomeImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                welcomeImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                refreshWelcomeImage(welcomeImageView);
            }
        });
        finishProjectButton = (Button) fragment_fp_home.findViewById(R.id.btn_finish_project);
        finishProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "has_click_mybooks" flag is written before any template check, so it is set
                // even when the retry dialog appears instead.
                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
                PreferenceStore.instance().putBoolean("has_click_mybooks", true);
                final String btnForReport = "click_pb_of_combine";
                PhotoBookAPI.getsInstance().trackCustomEvent(btnForReport, null, new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        AppLogger.d("trackCustomEvent", btnForReport + json);
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        AppLogger.d("trackCustomEvent", btnForReport + json);
                    }
                });
                // Saved projects are only opened once templates are loaded; otherwise the retry
                // dialog is shown with continueBookRequest so "again" calls continueBook.
                if (LayoutTemplateManager.getInstance().isReady()) {
                    continueBook(getActivity());
                } else {
                    AppLogger.e("PAHomeFragment", "startSelectPhoto--->Template is not ready!");
                    showRetryDialog(getActivity(), continueBookRequest);
                }
            }
        });

        createNewBookButton = (Button) fragment_fp_home.findViewById(R.id.btn_create_new_book);
        createNewBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
                // No template check here; startSelectPhoto does its own and shows the retry dialog
                // if needed.
                startSelectPhoto(getActivity());
            }
        });
        return fragment_fp_home;
    }

    /**
     * Clears the persisted last album, all root albums and all selected albums in
     * BaseGalleryProvider before opening the book picker, so it starts with no earlier selection;
     * a null source is passed to showPhotoPicker.
     */
    public static void startSelectPhoto(FragmentActivity parentActivity) {
        if (!LayoutTemplateManager.getInstance().isReady()) {
            AppLogger.e("PAHomeFragment", "startSelectPhoto--->Template is not ready!");
            showRetryDialog(parentActivity, HomeFragment.selectPhotoRequest);
            return;
        }
        BaseGalleryProvider.removeLastAlbumFromPersitData();
        BaseGalleryProvider._removeAllRootAlbums();
        BaseGalleryProvider._removeAllSelectedAlbums();
        showPhotoPicker(parentActivity, null);
    }

    /**
     * The prints picker needs no template check and creates no PhotoBook; selection handling is
     * left to the PhotoPickerListener.
     */
    public static void startSelectPhoto_FP(FragmentActivity parentActivity) {
        com.alnoro.freeprints.workflow.pages.selectphoto.PhotoPickerListener listener = new com.alnoro.freeprints.workflow.pages.selectphoto.PhotoPickerListener(parentActivity);
        SelectPhotoPicker.show(parentActivity, false, null, listener);
    }

    /**
     * Same as startSelectPhoto_FP, but opens the picker through showFromHistory.
     */
    public static void startSelectPhoto_FP_FromHistory(FragmentActivity parentActivity) {
        com.alnoro.freeprints.workflow.pages.selectphoto.PhotoPickerListener listener = new com.alnoro.freeprints.workflow.pages.selectphoto.PhotoPickerListener(parentActivity);
        SelectPhotoPicker.showFromHistory(parentActivity, false, null, listener);
    }
    /**
     * The message is the network-error text when no network is available and the server-error text
     * otherwise. "Later" does nothing. "Again" reruns the action only if templates are ready by
     * then; if not, the dialog just closes. Any exception while building or showing the dialog is
     * swallowed.
     */
    private static void showRetryDialog(FragmentActivity parentActivity, int requestType) {
        try {
            String message;
            if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                message = RegionHelper.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
            } else {
                message = RegionHelper.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
            builder.setTitle(R.string.strGetPriceErrorTitle).setMessage(message).setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (LayoutTemplateManager.getInstance().isReady()) {
                        if (selectPhotoRequest == requestType) {
                            startSelectPhoto(parentActivity);
                        } else if (continueBookRequest == requestType) {
                            continueBook(parentActivity);
                        }
                    }
                }
            });
            builder.create().show();
        } catch (Exception e) {

        }
    }

    /**
     * A new current PhotoBook is created before the picker opens, and every callback below reads
     * or edits PhotoBookManager's current book, so that book has to stay current until
     * pickerDismissed or pickerCancelled.
     */
    private static void showPhotoPicker(final FragmentActivity parentActivity, Source showSource) {
        PhotoBookManager.getInstance().createPhotoBook(true);
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        SelectPhotoPicker.show(parentActivity, false, false, showSource, null, true, new SelectPhotoPicker.SelectPhotoPickerListener() {
            boolean initialized;

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {
                // Selection is refused once the book's item count equals
                // DeveloperPreferences.pageMaxNum(), e.g. with a limit of 100 the 101st photo gets
                // the dialog with the limit formatted into MAXIMUN_PAGE_MSG.
                if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null && PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems() != null && PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems().size() == DeveloperPreferences.pageMaxNum()) {
                    SelectPhotoPicker.PhotoWillSelectReturnType type = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
                    type.setDialog(null, String.format(RegionHelper.getString(R.string.MAXIMUN_PAGE_MSG), DeveloperPreferences.pageMaxNum()));
                    return type;
                }
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void photoSelected(String uri, Photo photo, Album album, WDFaceResult faceResult) {
                // Each accepted photo is added to the current book right away, which is what
                // photoWillSelect counts against the limit.
                PhotoBookManager.getInstance().getCurrentPhotoBook().addNewPhoto(uri, photo);
            }

            @Override
            public void photoUnselected(Photo photo) {
                // The item is looked up by photo.path as URI first, then by photo id; the matched
                // item is removed and its upload cancelled on SharedUploadController for
                // self-service books or UploadController otherwise. If neither lookup matches,
                // nothing changes.
                PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
                CartItem item = book.getItemByUri(photo.path);
                if (item != null) {
                    PhotoBookManager.getInstance().getCurrentPhotoBook().removePhotoItem(item);
                    if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
                        SharedUploadController.sharedController().cancelTask(item);
                    } else {
                        UploadController.sharedController().cancelTask(item);
                    }
                } else {
                    item = book.getItemByPhotoId(photo.id);
                    if (item != null) {
                        PhotoBookManager.getInstance().getCurrentPhotoBook().removePhotoItem(item);
                        if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
                            SharedUploadController.sharedController().cancelTask(item);
                        } else {
                            UploadController.sharedController().cancelTask(item);
                        }
                    }
                }
            }

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void pickerCancelled() {
                // Cancelling discards the book created when the picker opened.
                PhotoBookManager.getInstance().deleteCurrentPhotoBook();
            }

            @Override
            public void pickerDismissed() {
                // On dismissal the book gets a default layout and is marked not temporary before
                // the design screen is started, then the Dropbox thumbnail cacher is shut down and
                // the product type is set to PB again.
                PhotoBookManager.getInstance().getCurrentPhotoBook().generateDefaultBook();
                PhotoBookManager.getInstance().setPhotoBookTemporary(PhotoBookManager.getInstance().getCurrentPhotoBook(), false);

                Intent designIntent = new Intent(parentActivity, WDDesignPhotoBookActivity.class);
                designIntent.addCategory(Intent.CATEGORY_DEFAULT);
                parentActivity.startActivity(designIntent);
                parentActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                DropboxThumbnailCacher.sharedController().ShutDown();
                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
            }

            @Override
            public ArrayList<String> getPreviewList() {
                ArrayList<String> previewList = new ArrayList<>();
                List<CartItem> list = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems();

                for (int i = 0; i < list.size(); i += 1) {
                    CartItem item = list.get(i);
                    Source source = item.getSource();
                    if (source != null && (source == Source.OneDrive || source == Source.Dropbox || source == Source.DropboxListAll || source == Source.GoogleDrive || source == Source.Amazon || source == Source.FreePrints)) {
                        String pid = item.getPhotoId();
                        if (TextUtils.isEmpty(pid)) {
                            if (!previewList.contains(item.getUri())) {
                                previewList.add(item.getUri());
                            }
                        } else if (!previewList.contains(pid)) {
                            previewList.add(pid);
                        }
                    } else {
                        if (!previewList.contains(item.getUri())) {
                            previewList.add(item.getUri());
                        }
                    }
                }
                return previewList;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // In the India region, resuming always resets the product type to prints.
        if (RegionHelper.isIN()) {
            PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
        }
        // Both account tiers post the same refresh; posting runs it on the view's message queue
        // after the current frame work, when the view may have its size.
        if (Account.getAccountType().ordinal() >= Account.eAccountType.Lurker.ordinal()) {
            welcomeImageView.post(new Runnable() {
                @Override
                public void run() {
                    refreshWelcomeImage(welcomeImageView);
                }
            });
        } else {
            welcomeImageView.post(new Runnable() {
                @Override
                public void run() {
                    refreshWelcomeImage(welcomeImageView);
                }
            });
        }
        if (RegionHelper.isIN()) {
            try {
                PromoOverlayController.getInstance().showPromoOverlayDialog(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // refreshPo is a one-shot flag read only when the host is PAStartActivity.
        boolean refreshPo = false;
        if (getActivity() instanceof PAStartActivity) {
            refreshPo = ((PAStartActivity) getActivity()).getRefreshPO();
        }
        // A promo request is sent when the app API is ready or the flag is set, but not while a
        // BaseStartActivity host is at account settings. BaseStartActivity hosts use requestPO and
        // other hosts use deviceRegisterAndGetPromo. The flag is cleared only after a request is
        // sent, so if the host was at account settings it stays set for the next resume.
        if (PurpleRainApp.apiReady || refreshPo) {
            if (!(getActivity() instanceof BaseStartActivity) || !((BaseStartActivity) getActivity()).isAtAccountSetting()) {
                if (getActivity() instanceof BaseStartActivity) {
                    ((BaseStartActivity) getActivity()).requestPO();
                } else {
                    PurpleRainApp.deviceRegisterAndGetPromo();
                }
                if (refreshPo) {
                    ((PAStartActivity) getActivity()).setRefreshPO(false);
                }
            }
        }
    }

    /**
     * Returns early while the view has no size. The tier flag (account at Lurker or above) picks
     * the combined image, and a screen view is tracked only when the fragment is at least RESUMED.
     */
    private void refreshWelcomeImage(ImageView iv) {
        final float viewWidth = iv.getWidth();
        final float viewHeight = iv.getHeight();
        if (viewWidth <= 0f || viewHeight <= 0f) {
            return;
        }
        float baldRatio = viewWidth / viewHeight;
        final boolean _isCombine = Account.getAccountType().ordinal() >= Account.eAccountType.Lurker.ordinal();
        if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            final String screenNameForReport = _isCombine ? "home_combine" : "home_fp";
            PhotoBookAPI.getsInstance().trackScreen(screenNameForReport, new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject json) {
                    AppLogger.d("trackScreen", screenNameForReport + json);
                }

                @Override
                public void onFailed(JSONObject json) {
                    AppLogger.d("trackScreen", screenNameForReport + json);
                }
            });
        }
        // Aspect ratio thresholds for picking the welcome image
        double s3 = 0.5179;
        double s5_01 = 0.5389;
        double s6_02 = 0.635f;
        double s8 = 0.8;

        // Thresholds are tested in ascending order and the first match wins; e.g. a 540x1000 view
        // has ratio 0.54, above 0.5389 and at most 0.635, so it gets the third image pair. Any
        // ratio above 0.635 gets the 0.8 pair.
        int id = R.drawable.india_home_1_0dot5179;
        if (baldRatio <= s3) {
            id = _isCombine ? R.drawable.india_home_2_0dot5179 : R.drawable.india_home_1_0dot5179;
        }
        else if (baldRatio <= s5_01) {
            id = _isCombine ? R.drawable.india_home_2_0dot5389 : R.drawable.india_home_1_0dot5389;
        }
        else if(baldRatio <=s6_02){
            id = _isCombine ? R.drawable.india_home_2_0dot6160 : R.drawable.india_home_1_0dot6160;
        }
        else if (baldRatio <= s8 || baldRatio > s8) {
            id = _isCombine ? R.drawable.india_home_2_0dot8 : R.drawable.india_home_1_0dot8;
        }
        // inJustDecodeBounds makes decodeResource fill only outWidth and outHeight without
        // allocating pixels, so the image size is known cheaply.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (getContext() == null) {
            AppLogger.e("PAHomeFragment", "refreshWelcomeImage: context is null");
            return;
        }
        BitmapFactory.decodeResource(getResources(), id, options);

        float heightScal = viewHeight / (float) options.outHeight;
        float widthScal = viewWidth / (float) options.outWidth;
        // Taking the larger scale makes the image cover the whole view, cropping the overflow;
        // e.g. a 1080x1800 image in a 540x1000 view gives max(0.556, 0.5) = 0.556, a scaled size
        // of 600x1000 and a shift of (-30, 0) to centre it.
        float scal = heightScal > widthScal ? heightScal : widthScal;

        //居中
        float tempWidth = scal * options.outWidth;
        float tempHeight = scal * options.outHeight;
        float transWidth = (viewWidth - tempWidth) / 2;
        float transHeight = (viewHeight - tempHeight) / 2;

        // Starts from the view's own transform, then scales and centres; an ImageView applies the
        // image matrix only when its scale type is MATRIX.
        Matrix matrix = new Matrix();
        matrix.set(iv.getMatrix());
        matrix.postScale(scal, scal);
        matrix.postTranslate(transWidth, transHeight);
        iv.setImageMatrix(matrix);
        iv.setImageResource(id);
        // The tier flag stored here is what the tap handlers read to choose between the prints and
        // combined flows.
        iv.setTag(_isCombine);
        // The book buttons follow showContinueBook, which also depends on the account tier.
        if (showContinueBook()) {
            buttonContainer.setVisibility(View.VISIBLE);
        } else {
            buttonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The slide and badge hooks from the base class do nothing on this screen, which shows one
     * static image.
     */
    @Override
    public void startSlideImages() {
    }

    @Override
    public void stopSlideImages() {
    }


    /**
     * The base class's condition applies only when the account tier is Lurker or above; lower
     * tiers never see the book buttons.
     */
    @Override
    protected boolean showContinueBook() {
        // Only show continue book for Lurker and above
        return Account.getAccountType().ordinal() >= Account.eAccountType.Lurker.ordinal() && super.showContinueBook();
    }

    /**
     * Opens WDMyProjectsActivity on the "inprogress" tab when there are no new premade books and
     * either the premade list is null or empty, the saved-book list is null, or at least one book
     * is saved. Otherwise it opens the "freeprintsbooks" tab; e.g. no new premade books, three
     * premade books and zero saved books lead there, as does any new premade book.
     */
    private static void continueBook(FragmentActivity parentActivity) {
        boolean hasNewPremadeBooks = PremadeBooksHelper.getInstance().hasNewPremadeBooks();
        List<?> premadeBookList = PremadeBooksHelper.getInstance().getPremadeBookList();
        AppLogger.d("PAHomeFragment", "doContinueBook--->hasNewPremadeBook = " + hasNewPremadeBooks);
        List<PhotoBookManager.PhotoBookInfo> books = PhotoBookManager.getInstance().allPhotoBooks();
        if ((!hasNewPremadeBooks) && (hasNewPremadeBooks || premadeBookList == null || premadeBookList.size() <= 0
                || books == null || books.size() > 0)) {
            Intent designIntent = new Intent(parentActivity, WDMyProjectsActivity.class);
            designIntent.addCategory(Intent.CATEGORY_DEFAULT);
            designIntent.putExtra("subjump", "inprogress");
            // The premade tab is offered only when the premade list has entries.
            designIntent.putExtra("show_premadebook_tab", premadeBookList != null && premadeBookList.size() > 0);
            designIntent.putExtra("fromWhere", "mybooks");
            parentActivity.startActivity(designIntent);
            parentActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            Intent designIntent = new Intent(parentActivity, WDMyProjectsActivity.class);
            designIntent.addCategory(Intent.CATEGORY_DEFAULT);
            designIntent.putExtra("subjump", "freeprintsbooks");
            designIntent.putExtra("show_premadebook_tab", true);
            designIntent.putExtra("fromWhere", "mybooks");
            parentActivity.startActivity(designIntent);
            parentActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /**
     * Exposes the welcome image view to callers outside the fragment.
     */
    public PAHomeWelcomeImageView getIVPB() {
        return welcomeImageView;
    }

    /**
     * On "refresh_home_action" (compared ignoring case) the image is re-chosen and a drawer-based
     * host is forced to refresh its UI; any exception is printed and dropped.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if ("refresh_home_action".equalsIgnoreCase(action)) {
                    refreshWelcomeImage(welcomeImageView);
                    if (getActivity() instanceof FBYDrawerBaseActivity)
                        ((FBYDrawerBaseActivity) getActivity()).ForceRefreshUI();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * These base-class hooks have no work on this screen.
     */
    @Override
    public void cartVisibleOrGone(Activity activity) {
    }

    @Override
    public void queryBadgeOfMybooks() {
    }

    @Override
    protected void release() {
    }

    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> list) {
    }

    @Override
    public void refreshWelcomeABC() {
    }

    @Override
    public void hideContinueInProgressBook() {
    }

}
