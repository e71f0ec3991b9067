/*
 * Runs the self-service actions on an existing order: editing its ordered photo book, cancelling
 * it, changing its shipping address and reordering it. Each public entry point shows confirmation
 * dialogs, then calls PhotoBookAPI or FreePrintsApi asynchronously behind a progress dialog. Each
 * callback either launches the next activity with intent extras or sends the server's error JSON
 * through processErrorMessage. Editing goes makeChange, then startEditBook, which calls heartBeat
 * and then either reuses the locally held in-progress book or fetches it through
 * downloadAndEditBook; both paths open WDDesignPhotoBookActivity. The one shared instance holds a
 * single progress dialog and a single shipped-order dialog, so a new request replaces the progress
 * dialog of an earlier one.
 */
package com.zalrolix.wrenda.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.album.FreePrintsAlbumLoader;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.PAProductManager.eFreeprints_ProductType;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.BaseOrder;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDSelfServiceErrorBroadCastReceiver;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton that builds and shows Android dialogs and activities for whichever Activity each
 * call passes in. The Android UI toolkit requires that work on the main thread.
 */
public class SelfServiceOrderHelper {
    private static final String TAG = "SelfServiceOrderHelper";

    /**
     * Created at class load, so getInstance never returns null and needs no locking.
     */
    private static SelfServiceOrderHelper instance = new SelfServiceOrderHelper();
    /**
     * The progress dialog currently tracked. showProgress replaces it and dismissProgress clears
     * it, and every network callback below calls dismissProgress before doing anything else.
     */
    private ProgressDialog progressDialog;
    /**
     * Used only by showOrderShippedDialog, to keep more than one shipped-order dialog from showing
     * at a time. It is reset to null from that dialog's dismiss listener.
     */
    AlertDialog alertDialog = null;

    /**
     * Private, so the static instance is the only object of this class.
     */
    private SelfServiceOrderHelper() {
    }

    public static SelfServiceOrderHelper getInstance() {
        return instance;
    }

    /**
     * Any dialog still showing is dismissed before the field is overwritten. Without that step the
     * earlier dialog would lose its only reference and stay on screen, because dismissProgress
     * could no longer reach it.
     */
    private void showProgress(Context ctx, String title, String message) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = ProgressDialog.show(ctx, title, message);
    }

    /**
     * Nulls the field after dismissing, so a second call does nothing unless another request has
     * started a new dialog in between.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * When canEdit is false, editing is blocked and only an informational alert is shown.
     * Otherwise a delay warning comes first and editing starts only after it is confirmed.
     */
    public void makeChange(final BaseOrder order, final Activity activity, final boolean canEdit, final String bookId, final String previewUrl, final boolean forceReorder, final String orderId) {
        if (!canEdit) {
            //reorder function disable, show alert
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Edit not allowed: only an informational alert is shown, with no network call and no
            // change to local books.
            builder.setTitle(R.string.DLG_TITLE_GENERATE_REORDER)
                    .setMessage(R.string.DLG_MSG_GENERATE_EDIT)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // The edit path warns first. The only way into startEditBook from here is the OK
            // button.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.TXT_EDIT_PHOTO_BOOK)
                    .setMessage(R.string.TXT_DELAY_WARNING_MSG)
                    .setNegativeButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startEditBook(order, activity, canEdit, bookId, previewUrl, forceReorder, true, orderId);
                        }
                    }).setPositiveButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    /**
     * Step two of editing. A heartBeat call for the book must succeed before any local or
     * downloaded copy is opened. A false or null result ends the flow silently after the progress
     * dialog is dismissed, and a failed call goes to processErrorMessage with apiType 1, meaning
     * the edit flow.
     */
    private void startEditBook(final BaseOrder order, final Activity activity, final boolean canEdit, final String bookId, final String previewUrl, final boolean forceReorder,
                               final boolean inWaring, final String orderId) {
        showProgress(activity, null, RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        heartBeat(activity, bookId, forceReorder, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                dismissProgress();
                AppLogger.d(TAG, "onSuccess: start edit result = " + json);
                if (null != json && json.optBoolean("result")) {
                    long heartTime = 0;
                    // update_time arrives in seconds and is turned into milliseconds for the
                    // editor. For example, 90 becomes 90000. A missing or zero value leaves
                    // heartTime at 0, and the heatBeatTime extra is then left out below.
                    if (json.optInt("update_time") > 0)
                        heartTime = json.optLong("update_time") * 1000;

                    // The local copy is reused only if it exists and is also listed among the
                    // in-progress self-service books. Otherwise the book is downloaded again.
                    final PhotoBook photoBook = PhotoBookManager.getInstance().getPhotoBook(bookId);
                    if (photoBook != null && isSelfServiceBookShownInProgress(bookId)) {
                        // A book whose stored locale differs from the current region's locale is
                        // not opened. The shipped-order dialog is shown instead. An empty book
                        // locale counts as a match.
                        if (!equalsBookLocale(photoBook.getBookLocale())) {
                            showOrderShippedDialog(activity);
                            return;
                        }

                        if (inWaring) {
                            // Copied into a final local so the button listeners below can read it.
                            final long heartBeatTimeCopy = heartTime;
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.TXT_CONTINUE_EDIT)
                                    .setMessage(R.string.TXT_BOOK_ALREADY_EDITED)
                                    .setNegativeButton(R.string.TXT_MAKE_CHANGE_CONTINUE, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Marks the local book as self-service, attaches the
                                            // preview URL and saves it before the editor starts,
                                            // so the editor loads this state.
                                            PhotoBookManager.getInstance().setCurrentPhotoBook(photoBook);
                                            photoBook.setkBookIsSelfService(true);
                                            photoBook.setPreviewUrl(previewUrl);
                                            photoBook.save();

                                            Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
                                            // SelfService
                                            intent.putExtra("designphotobook_previous_screen", "reorder");
                                            if (heartBeatTimeCopy > 0)
                                                intent.putExtra("heatBeatTime", heartBeatTimeCopy);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                            // The product type is switched to photo book only
                                            // after the editor has been started.
                                            PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
                                        }
                                    })
                                    .setNeutralButton(R.string.TXT_MAKE_CHANGE_START_OVER, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Start over drops the local copy first, so
                                            // downloadAndEditBook replaces it with the server's
                                            // version. It passes on the same heartbeat time.
                                            PhotoBookManager.getInstance().deletePhotoBook(photoBook.getUUID());
                                            downloadAndEditBook(order, activity, canEdit, bookId, previewUrl, forceReorder, heartBeatTimeCopy, orderId);
                                        }
                                    })
                                    .setPositiveButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            // Without the warning flag the existing local copy opens directly,
                            // with the same steps as the continue button above.
                            PhotoBookManager.getInstance().setCurrentPhotoBook(photoBook);
                            photoBook.setkBookIsSelfService(true);
                            photoBook.setPreviewUrl(previewUrl);
                            photoBook.save();

                            Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
                            // SelfService
                            intent.putExtra("designphotobook_previous_screen", "reorder");
                            // heartTime is 0 unless the server sent a positive update_time, so
                            // this test matches the one in the continue button.
                            if (heartTime != 0)
                                intent.putExtra("heatBeatTime", heartTime);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                            PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
                        }
                    } else {
                        // No usable local copy: the book is fetched from the server.
                        downloadAndEditBook(order, activity, canEdit, bookId, previewUrl, forceReorder, heartTime, orderId);
                    }
                }
            }

            @Override
            public void onFailed(JSONObject errorMessage) {
                dismissProgress();
                // Heartbeat failures use apiType 1, so a vendor-unavailable error reads as being
                // unable to edit the book. They are shown as non-cancelable dialogs.
                processErrorMessage(order.getOrderProductType(), activity,
                        errorMessage,
                        false, bookId, 1, orderId);
            }
        });
    }
    // Alert for case : reorder order vendor unavailable
    public void showVenderUnavailibleAlert(eFreeprints_ProductType productType, Activity activity, JSONObject json, String bookId, int apiType, String orderId) {
        String title = RegionHelper.getString(R.string.DLG_TITLE_UNABLE_TO_CHANGE);
        String message = "";
        if (apiType == 2) {
            message = RegionHelper.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_CANCELORDER);
        } else if (apiType == 3) {
            message = RegionHelper.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_CHANGEADDRESS);
        } else {
            message = RegionHelper.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_EDITBOOK);
        }

        showAlertDialog(productType, activity, title, message, true, json, bookId, false, false, false, orderId);
    }
    /**
     * The return-home default depends on where the user is. Inside WDDesignPhotoBookActivity, OK
     * sends the user home unless the server sends is_need_back_home=false. Elsewhere it stays put
     * unless the server asks.
     */
    private void showErrorAlert(eFreeprints_ProductType productType, final Activity activity, JSONObject json, String bookId, String orderId) {
        showErrorDialog(productType, activity, false, json, bookId, false, false, activity instanceof WDDesignPhotoBookActivity, orderId);
    }
    /**
     * Same as showErrorAlert, except returning home is the default on every screen.
     */
    private void showInProgressErrorAlert(eFreeprints_ProductType productType, final Activity activity, JSONObject json, String bookId, String orderId) {
        showErrorDialog(productType, activity, false, json, bookId, false, false, true, orderId);
    }

    /**
     * Server flags override the caller's defaults. optBoolean falls back to the default when a key
     * is missing or not a boolean, so {"is_need_back_home":true} with defaultHomeFlag=false still
     * sends the user home on OK. The title and message come straight from the response.
     */
    private void showErrorDialog(final eFreeprints_ProductType productType, final Activity activity, boolean canceled, JSONObject json, String bookId,
                                 boolean defaultInProgressFlag, boolean defaultEmailFormFlag, boolean defaultHomeFlag,
                                 String orderId) {
        final boolean mustDeleteInProgress = json.optBoolean("is_need_delete_inprogress", defaultInProgressFlag);
        final boolean mustBackHome = json.optBoolean("is_need_back_home", defaultHomeFlag);
        final boolean needEmailForm = json.optBoolean("is_need_email_form", defaultEmailFormFlag);
        showAlertDialog(productType, activity, json.optString("title"), json.optString("message"),
                canceled, json, bookId, mustDeleteInProgress, needEmailForm, mustBackHome, orderId);
    }

    private void showAlertDialog(final eFreeprints_ProductType productType, final Activity activity, final String title, String message, boolean cancelable, final JSONObject json,
                                 final String bookId, final boolean mustDeleteInProgress, final boolean needEmailForm, final boolean mustBackHome, final String orderId) {
        // Without an activity there is nothing to attach the dialog to, so the error is only
        // logged.
        if (activity == null) {
            AppLogger.e(TAG, "showAlertDialog--->activity = null");
            return;
        }
        // prefix the error code when the option is enabled
        if (PreferenceStore.instance().getBoolean("SelfServiceErrorCodeOption", false))
            message = String.format(Locale.getDefault(), "[Error %d] %s", json.optInt("error", -100), message);
        // An empty title, or one from a response without "title", falls back to a fixed string
        // resource. When the preference above is on, a message "Book missing" with error 21
        // becomes "[Error 21] Book missing", and -100 is used when "error" is absent.
        String realTitle = TextUtils.isEmpty(title) ? RegionHelper.getString(R.string.low_resolution_title) : title;
        // Normal alert for the realTitle&message response from the server end
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // On OK the follow-ups run in this order: delete the local book, go home, open the compose
        // page. With both home and compose set, the compose page is started after the home screen.
        builder.setTitle(realTitle).setMessage(message)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mustDeleteInProgress)
                            forceToDeleteBook(activity, bookId);
                        if (mustBackHome)
                            forceToHome(activity);
                        if (needEmailForm)
                            forceToComposePage(productType, activity, json, orderId);
                    }
                }).setCancelable(cancelable)
                .create().show();
    }

    /**
     * Fetches the book's JSON, rebuilds the local PhotoBook through loadSelfServiceBook, and opens
     * the editor from the load-complete listener. startTime is the heartbeat time in milliseconds,
     * or 0 when there is none. A false result or a failed call goes to the error handler with
     * apiType 1.
     */
    private void downloadAndEditBook(final BaseOrder order, final Activity activity, final boolean canEdit, final String bookId, final String previewUrl, final boolean forceReorder,
                                     final long startTime, final String orderId) {
        showProgress(activity, null, RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        PhotoBookAPI.getsInstance().selfServiceGetBooks(bookId, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject json) {
                dismissProgress();
                AppLogger.d(TAG, "onSuccess: download book result" + json);
                if (null != json && json.optBoolean("result")) {
                    loadSelfServiceBook(json, previewUrl, new PhotoBook.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete() {
                            try {
                                // This second dismissProgress does nothing unless another progress
                                // dialog has been started since the first one in onSuccess.
                                dismissProgress();

                                // The book is looked up again by the requested ID after loading.
                                // Any exception in this listener is caught and only printed, which
                                // leaves the user on the current screen with no dialog.
                                final PhotoBook photoBook = PhotoBookManager.getInstance().getPhotoBook(bookId);

                                if (!equalsBookLocale(photoBook.getBookLocale())) {
                                    showOrderShippedDialog(activity);
                                    return;
                                }

                                // Unlike the local-copy path, this path does not set the
                                // self-service flag or preview URL here. loadSelfServiceBook added
                                // the book through addSelfServiceBook and set its preview URL.
                                PhotoBookManager.getInstance().setCurrentPhotoBook(photoBook);

                                Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
                                // SelfService
                                intent.putExtra("designphotobook_previous_screen", "reorder");
                                if (startTime != 0)
                                    intent.putExtra("heatBeatTime", startTime);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    handleErrorResponse(order.getOrderProductType(), activity, json, bookId, 1, orderId);
                }
            }

            @Override
            public void onFailed(JSONObject json) {
                dismissProgress();
                handleErrorResponse(order.getOrderProductType(), activity, json, bookId, 1, orderId);
            }
        });
    }

    /**
     * Every error from the edit and cancel flows, and from doCancelOrder, goes through here as a
     * non-cancelable dialog.
     */
    private void handleErrorResponse(eFreeprints_ProductType productType, Activity activity, JSONObject json, String bookID, int apiType, String orderId) {
        processErrorMessage(productType, activity, json, false, bookID, apiType, orderId);
    }

    /**
     * Turns a server error JSON into UI actions. A null JSON, a null activity or a finishing
     * activity only logs, because a dialog cannot be attached to a closing activity. heartBeat
     * passes null when the response lacks pb_books_editing, so that case ends here with only a log
     * line.
     */
    public void processErrorMessage(eFreeprints_ProductType productType, Activity activity, JSONObject json, boolean cancelable, String bookID, int apiType, String orderId) {
        if (null != json) {
            if (activity == null) {
                AppLogger.e(TAG, "processErrorMessage: activity = null");
                return;
            }
            if (activity.isFinishing()) {
                AppLogger.e(TAG, "processErrorMessage: activity is finishing");
                return;
            }

            // Dispatch on the "error" code. Codes 20 and 19 delete the local book, then show the
            // server's dialog; 19 defaults to returning home. Code 21 shows the vendor alert and
            // keeps the book. Code 17 deletes the book and shows a dialog whose OK opens the
            // compose page. Code 22 deletes the book and opens the compose page with no dialog.
            // Any other code, or a missing one, which optInt reads as 0, shows a cancelable dialog
            // driven only by the server's flags.
            if (json.optInt("error") == 20) {
                forceToDeleteBook(activity, bookID);
                showErrorAlert(productType, activity, json, bookID, orderId);
            } else if (json.optInt("error") == 19) {
                forceToDeleteBook(activity, bookID);
                showInProgressErrorAlert(productType, activity, json, bookID, orderId);
            } else if (json.optInt("error") == 21) {
                showVenderUnavailibleAlert(productType, activity, json, bookID, apiType, orderId);
            } else if (json.optInt("error") == 17) {
                forceToDeleteBook(activity, bookID);
                showAlertDialog(productType, activity, json.optString("title"), json.optString("message"), false, json, bookID, false, true, false, orderId);
            } else if (json.optInt("error") == 22) {
                forceToDeleteBook(activity, bookID);
                forceToComposePage(productType, activity, json, orderId);
            } else {
                showErrorDialog(productType, activity, true, json, bookID, false, false, false, orderId);
            }
        } else {
            AppLogger.e(TAG, "processErrorMessage: error json = null");
        }
    }

    /**
     * Deletes the local copy only when the ID is non-null and PhotoBookManager holds a book under
     * it, so unknown IDs are ignored.
     */
    public void forceToDeleteBook(Activity activity, String bookId) {
        if (bookId != null && PhotoBookManager.getInstance().getPhotoBook(bookId) != null) {
            PhotoBookManager.getInstance().deletePhotoBook(bookId);
        }
    }

    /**
     * Opens the feedback question screen preset for an order-change request, with high priority
     * and type "Other", marked as not coming from contact us. The result comes back to the
     * activity under request code 1011.
     */
    public void forceToComposePage(eFreeprints_ProductType productType, Activity activity, boolean isFromSelfService) {
        // The self-service error broadcast goes out before the feedback screen starts, so
        // registered receivers see it first.
        activity.sendBroadcast(new Intent(WDSelfServiceErrorBroadCastReceiver.ACTION_SELF_SERVICE_ERROR));

        Intent intent = new Intent(activity, FeedbackQuestionActivity.class);
        // addLivechatParam adds its own extras to the intent. Its boolean result picks the
        // transition: slide down when live chat applies, fade otherwise.
        boolean liveChat = LiveChatHelper.addLivechatParam(productType, activity, intent);
        intent.putExtra("title", RegionHelper.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject", RegionHelper.getString(R.string.TXT_ORDER_CHANGE));
        intent.putExtra("type", "Other");
        intent.putExtra("is_from_selfservice", isFromSelfService);
        // add extra flag to indicate it's from contact us or not.
        intent.putExtra("from_contact_us", false);
        // add the product type into the intent
        intent.putExtra("product_type", productType);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivityForResult(intent, 1011);
        if (!liveChat) {
            activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else {
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        }
    }

    /**
     * Same screen and extras as the overload above, with is_from_selfservice always true. Callers
     * such as showCannotCancelDialog pass a null JSON here.
     */
    public void forceToComposePage(final eFreeprints_ProductType productType, final Activity activity, final JSONObject json, final String orderId) {
        activity.sendBroadcast(new Intent(WDSelfServiceErrorBroadCastReceiver.ACTION_SELF_SERVICE_ERROR));

        Intent intent = new Intent(activity, FeedbackQuestionActivity.class);
        boolean liveChat = LiveChatHelper.addLivechatParam(productType, activity, intent);
        intent.putExtra("title", RegionHelper.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject", RegionHelper.getString(R.string.TXT_ORDER_CHANGE));
        intent.putExtra("type", "Other");
        intent.putExtra("is_from_selfservice", true);
        // add extra flag to indicate it's from contact us or not.
        intent.putExtra("from_contact_us", false);
        // add the product type into the intent
        intent.putExtra("product_type", productType);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivityForResult(intent, 1011);
        if (!liveChat) {
            activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else {
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        }
    }

    /**
     * The tracking URL comes from Preference, built from the vendor and tracking number.
     * WebViewActivity receives it in a Bundle under "WebData", with a fixed title and
     * DoneActionBar=false.
     */
    public void toTrackingPage(Activity activity, String shippingVendor, String trackingNumber) {
        if (activity == null) {
            AppLogger.e(TAG, "toTrackingPage: error activity == null");
            return;
        }
        String url = Preference.getTrackShipmentUrl(shippingVendor, trackingNumber);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle bundle = new Bundle();
        bundle.putString("WebData", url);
        bundle.putString("Title", RegionHelper.getString(R.string.TXT_TRACK_SHIPMENT));
        bundle.putBoolean("DoneActionBar", false);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Sets the static pendingHomeReturn flag before starting the working start activity.
     * FLAG_ACTIVITY_CLEAR_TOP removes every activity above an existing instance of it, and
     * JUMP_TO_PAGE 0 selects the home page.
     */
    public void forceToHome(Activity activity) {
        BaseStartActivity.pendingHomeReturn = true;
        Intent intent = new Intent(activity, BaseStartActivity.getWorkingStartActivity());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("JUMP_TO_PAGE", 0);// go to home.
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
    }

    // update the self service json to a photo book obj
    private void loadSelfServiceBook(JSONObject json, String previewUrl, PhotoBook.OnLoadCompleteListener mOnLoadCompleteListener) {
        // Any local book with the same ID is deleted first, so addSelfServiceBook builds a new one
        // from the server JSON. The preview URL is then set on whatever PhotoBookManager reports
        // as current right after the add. A missing "book" object or "photobookID" throws before
        // the add and is only printed, and the load listener is then never registered, so the
        // editor never opens.
        try {
            JSONObject bookJson = json.optJSONObject("book");
            String bookID = bookJson.getString("photobookID");
            if (PhotoBookManager.getInstance().getPhotoBook(bookID) != null) {
                PhotoBookManager.getInstance().deletePhotoBook(bookID);
            }
            PhotoBookManager.getInstance().addSelfServiceBook(bookID, bookJson, false, mOnLoadCompleteListener);
            PhotoBookManager.getInstance().getCurrentPhotoBook().setPreviewUrl(previewUrl);
            PhotoBookManager.getInstance().getCurrentPhotoBook().save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only opens the address editor in its self-service mode, carrying the order, its ID and its
     * product type. The original address ID is added only when known. The server request itself is
     * doChangeAddress.
     */
    public void changeAddress(BaseOrder order, Activity activity, String orderID, String lastAddressId) {
        Intent intent = new Intent(activity, EditAddressActivity.class);
        intent.setAction(EditAddressActivity.SELFSERVICE_NEW_ADDRESS_ACTION);
        intent.putExtra("orderId", orderID);
        intent.putExtra("selfservice_order", order);
        intent.putExtra("selfservice_product_type", order.getOrderProductType());
        // add the last address id into the put extra info.
        if (lastAddressId != null)
            intent.putExtra("selfservice_addressid_original", lastAddressId);
        activity.startActivity(intent);

        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }


    /**
     * Entry point for cancelling. When isEdit is true, the user first gets three choices: edit the
     * order instead through makeChange with forceReorder=false, continue cancelling through
     * handleCancelOrder, or dismiss. When isEdit is false, handleCancelOrder runs at once.
     */
    public void cancelOrder(final BaseOrder order, final Activity activity, boolean isEdit, final boolean isCanEdit, final String bookId, final String orderId, final String previewUrl, final int listCount, boolean hasShipped, boolean isSupportCancel) {
        if (isEdit) { // first alert to show to the user
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.TXT_CANCEL_ORDER)
                    .setMessage(R.string.TXT_ORDER_CAN_EDIT)
                    .setNegativeButton(R.string.TXT_EDIT_ORDER, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppLogger.d(TAG, "onClick: edit order");
                            // makeChange shows its own delay warning, so choosing edit here leads
                            // to a second dialog before any network call.
                            makeChange(order, activity, isCanEdit, bookId, previewUrl, false, orderId);
                        }
                    })
                    .setNeutralButton(R.string.TXT_CANCEL_IT, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Trigger cancel order
                            handleCancelOrder(order, activity, orderId, listCount, isSupportCancel, hasShipped);
                        }
                    })
                    .setPositiveButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            handleCancelOrder(order, activity, orderId, listCount, isSupportCancel, hasShipped);
        }
    }

    /**
     * Button labels depend on RegionHelper.isIN(). In that region the buttons read "No thanks" and
     * "OK"; elsewhere "OK" and "Contact us". In both cases the positive button opens the compose
     * page and the negative one only dismisses.
     */
    public void showCannotCancelDialog(final BaseOrder order, final Activity activity, String orderId) {
        new AlertDialog.Builder(activity).setTitle(R.string.TXT_ARE_YOU_SURE).setMessage(R.string.DLG_MSG_CANCEL_MIXED_ORDER)
                .setNegativeButton(RegionHelper.isIN() ? R.string.BTN_NO_THANKS : R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(!RegionHelper.isIN() ? R.string.contact_us : R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); // contact us to cancel
                        SelfServiceOrderHelper.getInstance().forceToComposePage(order.getOrderProductType(), activity, null, orderId);
                    }
                })
                .setCancelable(true).create().show();
    }

    /**
     * Hands the order, its ID and the caller's listCount to the cancel-reason screen.
     */
    public void goToFeedbackCancelOrderQuestionActivity(BaseOrder order, Activity activity, String orderId, int listCount) {
        Intent intent = new Intent(activity, FeedbackCancelOrderQuestionActivity.class);
        intent.putExtra("orderId", orderId);
        intent.putExtra("listCount", listCount);
        intent.putExtra("selfservice_order", order);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * A shipped order is checked before isSupportCancel, so a shipped order always gets the
     * cannot-cancel dialog. An order that can be cancelled gets one more confirmation and then the
     * cancel-reason screen. Any other order gets the dialog that offers to contact support.
     */
    private void handleCancelOrder(BaseOrder order, Activity activity, String orderId, int listCount, boolean isSupportCancel, boolean hasShipped) {
        if (hasShipped) {
            showHasShippedDialog(order, activity, orderId);
        } else {
            if (isSupportCancel) { // second alert
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.TXT_ARE_YOU_SURE)
                        .setMessage(R.string.TXT_CANCEO_ORDER_CONFIRM)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // go to feedback cancel order question activity
                                SelfServiceOrderHelper.getInstance().goToFeedbackCancelOrderQuestionActivity(order, activity, orderId, listCount);
                            }
                        })
                        .setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                showCannotCancelDialog(order, activity, orderId);
            }
        }
    }
    /**
     * Both buttons close the dialog. Contact us then opens the compose page with a null JSON.
     */
    public void showHasShippedDialog(final BaseOrder order, final Activity activity, final String orderId) {
        if (activity == null) {
            AppLogger.e(TAG, "showCannotMakeChangeDialog: context == null");
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.SS_CANNOT_CANCEL)
                .setMessage(R.string.SS_CANNOT_CANCEL_BODY)
                .setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); // contact us to cancel
                        SelfServiceOrderHelper.getInstance().forceToComposePage(order.getOrderProductType(), activity, null, orderId);
                    }
                })
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the cancel request with the reason and comment. On a true result, the response is
     * converted into a CartSummary and SelfServiceOrderConfirmActivity opens with from="cancel"
     * and the raw JSON as a string. A false result or a failed call goes to the error handler with
     * apiType 2, so a vendor-unavailable error reads as being unable to cancel.
     */
    public void doCancelOrder(final BaseOrder order, final Activity activity, final String orderId, final int listCount, String cancelReason, String cancelReasonOption, String cancelReasonComment) {
        showProgress(activity, RegionHelper.getString(R.string.TXT_CANCEL_ORDER), RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        final eFreeprints_ProductType productType = order.getOrderProductType();

        PhotoBookAPI.getsInstance().cancelOrder(productType, orderId, cancelReason, cancelReasonComment, new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        dismissProgress();
                        AppLogger.d(TAG, "cancel order onSuccess: " + json);
                        if (null != json && json.optBoolean("result")) {
                            // The activity is checked only after the progress dialog is gone,
                            // because it is needed to start the confirmation screen.
                            if (activity == null) {
                                AppLogger.e(TAG, "onSuccess: activity == null");
                                return;
                            }

                            // put the results into cart summary
                            CartSummary cartSummary = new CartSummary();
                            CartSummary.convertResponseToOrderInfo(json, cartSummary);

                            Intent intent = new Intent(activity, SelfServiceOrderConfirmActivity.class);
                            intent.putExtra("orderInfo", "" + json);
                            intent.putExtra("product", productType);
                            intent.putExtra("OrderSummary", cartSummary);
                            intent.putExtra("ShippingMethod", "");
                            intent.putExtra("PayMethod", "");
                            intent.putExtra("from", "cancel");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                            // With a listCount of 0 or 1 from the caller, Account.setLastOrderNo
                            // is called after the confirmation screen starts. A larger count skips
                            // it.
                            if (listCount <= 1) {
                                Account.setLastOrderNo();
                            }
                        } else {
                            handleErrorResponse(order.getOrderProductType(), activity, json, orderId, 2, cancelReasonOption);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        dismissProgress();
                        handleErrorResponse(order.getOrderProductType(), activity, json, orderId, 2, cancelReasonOption);
                        AppLogger.d(TAG, "cancel order onFailed: " + json);
                    }
                }
        );
    }

    /**
     * Deletes every self-service book except the one whose UUID matches the stored "last_book_id",
     * compared case-insensitively. Books with an empty UUID are always deleted. If the preference
     * is unset, equalsIgnoreCase(null) is false and every self-service book is deleted.
     */
    public void deleteInProgressSelfServiceBook() {
        ArrayList<PhotoBook> selfServiceBooks = PhotoBookManager.getInstance().getAllSelfServiceBooks();
        if (selfServiceBooks != null && !selfServiceBooks.isEmpty()) {
            for (PhotoBook photoBook : selfServiceBooks) {
                if (null != photoBook) {
                    if (TextUtils.isEmpty(photoBook.getUUID()) || !photoBook.getUUID().equalsIgnoreCase(PreferenceStore.instance().getString("last_book_id", null)))
                        PhotoBookManager.getInstance().deletePhotoBook(photoBook.getUUID());
                }
            }
        }
    }

    /**
     * heartBeat passes the inner pb_books_editing object to onSuccess, or to onFailed when it has
     * one. Otherwise onFailed gets the outer JSON or null.
     */
    public interface JsonCallback {
        void onSuccess(JSONObject json);

        void onFailed(JSONObject json);
    }

    public interface ErrorCallback {
        void error(String title, String message);
    }

    /**
     * Unwraps the heartbeat response. For example,
     * {"pb_books_editing":{"result":true,"update_time":60}} calls onSuccess with the inner object,
     * and startEditBook turns that into 60000 ms. An inner result of false calls onFailed with the
     * inner object. A missing inner object or a null response calls onFailed(null).
     */
    public void heartBeat(final Activity activity, String bookId, boolean startEdit, final JsonCallback callback) {
        PhotoBookAPI.getsInstance().selfServiceHeartBeat(bookId, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject json) {
                AppLogger.d(TAG, "onSuccess: json" + json);
                if (null != json) {
                    json = json.optJSONObject("pb_books_editing");
                    if (null != json) {
                        if (json.optBoolean("result")) {
                            if (null != callback) {
                                callback.onSuccess(json);
                            }
                        } else {
                            callback.onFailed(json);
                        }
                    } else {
                        callback.onFailed(null);
                    }
                } else {
                    callback.onFailed(null);
                }
            }

            @Override
            public void onFailed(JSONObject json) {
                AppLogger.e(TAG, "onFailed: json" + json);
                if (null != json) {
                    // On a failed call the inner pb_books_editing object is preferred, so
                    // processErrorMessage sees its error code. Without one, the outer JSON,
                    // possibly null, is passed on.
                    JSONObject editingJson = json.optJSONObject("pb_books_editing");
                    if (null != editingJson) {
                        callback.onFailed(editingJson);
                        return;
                    }
                }
                callback.onFailed(json);
            }
        });
    }

    /**
     * Case-insensitive UUID match against the books that getSelfServiceBooks(false) returns. An
     * empty or null ID returns false without a lookup, and an empty list also returns false.
     */
    public boolean isSelfServiceBookShownInProgress(String bookID) {
        if (TextUtils.isEmpty(bookID)) {
            AppLogger.e(TAG, "isSelfServiceBookShownInProgress--->bookID==null!");
            return false;
        }

        boolean res = false;
        ArrayList<PhotoBook> inProgressSelfServiceBooks = PhotoBookManager.getInstance().getSelfServiceBooks(false);
        if (inProgressSelfServiceBooks != null && !inProgressSelfServiceBooks.isEmpty()) {
            for (PhotoBook book : inProgressSelfServiceBooks) {
                if (book.getUUID().equalsIgnoreCase(bookID)) {
                    res = true;
                    break;
                }
            }
        }

        return res;
    }

    /**
     * Sends the address change. On a true result, the address is marked as selected locally before
     * SelfServiceOrderConfirmActivity opens with from="changeAddress". Errors use apiType 3 and a
     * null book ID, so no local book is ever deleted on this path. A null success response only
     * dismisses the progress dialog.
     */
    public void doChangeAddress(final eFreeprints_ProductType type, final Activity activity, final String orderId,
                                final String addressId) {
        showProgress(activity, "", RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        PhotoBookAPI.getsInstance().selfServiceChangeOrderAddress(type, orderId, addressId, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject json) {
                dismissProgress();
                AppLogger.d(TAG, "onSuccess: " + json);
                if (json != null && json.optBoolean("result")) {
                    // set the address as selected one.
                    Account.getAddressBook().setSelectedByID(addressId);
                    // put the results into cart summary
                    CartSummary cartSummary = new CartSummary();
                    CartSummary.selfServiceConvertResponseToOrderInfo(json, cartSummary);

                    Intent intent = new Intent(activity, SelfServiceOrderConfirmActivity.class);
                    intent.putExtra("orderInfo", "" + json);
                    intent.putExtra("product", type);
                    intent.putExtra("OrderSummary", cartSummary);
                    intent.putExtra("ShippingMethod", "");
                    intent.putExtra("PayMethod", "");
                    intent.putExtra("addressId", addressId);
                    intent.putExtra("from", "changeAddress");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                } else if (json != null) {
                    SelfServiceOrderHelper.getInstance().processErrorMessage(type, activity, json, true, null, 3, orderId);
                }
            }

            @Override
            public void onFailed(JSONObject json) {
                dismissProgress();
                SelfServiceOrderHelper.getInstance().processErrorMessage(type, activity, json, true, null, 3, orderId);
            }
        });
    }

    /**
     * Single confirmation, then the cancel-reason screen. Unlike
     * goToFeedbackCancelOrderQuestionActivity, no listCount extra is sent.
     */
    public void fpCancelOrder(final BaseOrder order, final Activity activity, final String orderId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.TXT_ARE_YOU_SURE)
                .setMessage(R.string.TXT_CANCEO_ORDER_CONFIRM)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // go to feedback cancel order question activity
                        Intent intent = new Intent(activity, FeedbackCancelOrderQuestionActivity.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("selfservice_order", order);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                })
                .setNegativeButton(R.string.TXT_NO_THANKS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only null triggers the fallback server-error texts. An empty string is shown as it is, and
     * fpReOrder passes optString results, which are "" rather than null when a key is missing. OK
     * also finishes the activity, so this dialog ends the current screen.
     */
    public void errorMessage(final Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title == null ? RegionHelper.getString(R.string.DLG_TITLE_FREEPRINTS_SERVER_ERROR) : title)
                .setMessage(message == null ? RegionHelper.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR) : message)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //FreePrints Reorder
    public void fpReOrder(final Activity activity, String fp_orderId, final String title, final int reorderType, final BaseOrder order) {
        showProgress(activity, RegionHelper.getString(R.string.DLG_TITLE_REORDER), RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        FreePrintsApi.getsInstance().reorderInfo(fp_orderId, new FreePrintsApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The warning dialog comes before the cart rebuild and the message dialog after
                // it. When both are present, both stay on screen at the same time.
                if (json.has("warning") && !json.optString("warning").isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.DLG_TITLE_REORDER)
                            .setMessage(json.optString("warning"))
                            .setPositiveButton(R.string.TXT_OK, null);
                    builder.show();
                }
                try {
                    JSONObject reorderCart = json.optJSONObject("reorderCart");
                    // The cart GUID and the reorder reason are recorded before the cart is
                    // cleared, then the old items are cleared and replaced from reorderCart. An
                    // exception in these steps is only printed, and the flow continues with
                    // whatever cart remains.
                    MarketCollectTracker.getInstance().saveCartChangedParams(CartManager.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_REORDER);
                    ShoppingCart.getInstance().ClearCartItems(ShoppingCart.ClearCartMode.Default);
                    CartManager.getInstance().getFreePrintsCart().reOrder(reorderCart);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (json.has("message") && !json.optString("message").isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.DLG_TITLE_REORDER)
                            .setMessage(json.optString("message"))
                            .setPositiveButton(R.string.TXT_OK, null);
                    builder.show();
                }

                // Stops after the dialogs if the activity is closing, because the next steps need
                // it to start activities.
                if (activity.isFinishing()) {
                    dismissProgress();
                    return;
                }
                if (null != title && !title.isEmpty()) {
                    // The listener is registered before getPhotos is called, so it is already in
                    // place when the photos arrive.
                    FreePrintsAlbumLoader.getInstance().setPhotosListener(new FreePrintsAlbumLoader.OnPhotosLoadedListener() {
                        @Override
                        public void OnSuccessGetPhotos(HashMap<String, Photo> photos) {
                            AppLogger.d(TAG, "OnSuccessGetPhotos: ");
                            // A null or empty photo map is only logged. The loop still runs, but
                            // no item gets photo data.
                            if (photos == null || photos.size() <= 0) {
                                AppLogger.e(TAG, "OnSuccessGetPhotos--->error! photos==null!");
                            }

                            List<ShoppingCart.CartItem> cartItems = CartManager.getInstance().getFreePrintsCart().getItems();
                            for (int m = 0; m < cartItems.size(); m++) {
                                ShoppingCart.CartItem item = cartItems.get(m);
                                String itemId = item.getItemID();
                                // Items are matched to photos by item ID. An item with ID "a1"
                                // takes the path, low-resolution preview and size of the photo
                                // stored under "a1". Items without a match are left unchanged.
                                Photo photo = photos == null ? null : photos.get(itemId);
                                if (photo != null) {
                                    item.setUri(photo.path, itemId);
                                    item.setPreview(photo.lowResPath);
                                    item.setWidthHeight(photo.width, photo.height);
                                }
                            }
                            dismissProgress();

                            // Re-order.
                            try {
                                Bundle arguments = new Bundle();
                                // A signed-out user is sent to sign in with a forward page, and
                                // the reorderType step is skipped.
                                if ((!Account.hasLogin())) {
                                    arguments.putInt("SelectPage", 1);

                                    Intent intent = new Intent(activity, SigninActivity.class);
                                    intent.putExtra("ForwardPage", (ReviewAddressActivity.class.getName().replace("com.alnoro.freeprints.", "")));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                    return;
                                } else {// has login
                                    // A signed-in user with no address is sent to create one in
                                    // its new-user mode, with isReorder=true and the order
                                    // attached, and the reorderType step is skipped.
                                    if (!(Account.hasAddress())) {
                                        Intent intent = new Intent();
                                        intent.setClass(activity, EditAddressActivity.class);
                                        intent.putExtra("isReorder", true);
                                        intent.putExtra("selfservice_order", order);
                                        intent.setAction(EditAddressActivity.NEW_USER_ACTION);
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                                        return;
                                    }
                                }

                                switch (reorderType) {
                                    // Type 3 opens the address editor in edit mode for the order's
                                    // product type.
                                    case 3: {
                                        PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
                                        // Address book -> (create) edit.
                                        Intent intent = new Intent();
                                        intent.setClass(activity, EditAddressActivity.class);
                                        intent.putExtra("selfservice_product_type", order.getOrderProductType());
                                        intent.setAction(EditAddressActivity.EDIT_ADDRESS_ACTION);
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                                        break;
                                    }
                                    case 1: {
                                        // Shopping cart -> Shopping cart.
                                        Account.getAddressBook().setSelected(order.getAddress_id());
                                        ShippingAddress address = Account.getAddressBook().getSelected();
                                        CartManager.getInstance().putShippingAddress(address);

                                        PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
                                        Intent intent = new Intent();
                                        intent.setClass(activity, ShoppingCartActivity.class);
                                        intent.setAction(ManageAddressActivity.ACTION_NORMAL_STRING);
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                        break;
                                    }
                                    // Any other reorderType starts nothing. The progress dialog is
                                    // already gone at this point.
                                    default: {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // Errors while starting the next screen are sent to
                                // PhotobookLogger instead of being shown to the user.
                                PhotobookLogger.sendExceptionToGA(e);
                            }
                        }
                    });
                    FreePrintsAlbumLoader.getInstance().getPhotos(title);
                } else {
                    dismissProgress();
                }
            }

            @Override
            public void onFailed(JSONObject json) {
                // A closing activity gets no error dialog. Otherwise the server's title and
                // message go to errorMessage, whose OK finishes the activity.
                if (activity.isFinishing())
                    return;
                AppLogger.d("self service reorder fail:", json.toString());
                dismissProgress();
                errorMessage(activity, json.optString("title"), json.optString("message"));
            }

        });
    }

    /**
     * A null or empty book locale counts as a match. Otherwise the comparison with the current
     * region's locale ignores case, so "en_US" matches "EN_us".
     */
    public boolean equalsBookLocale(String orderLocale) {
        return TextUtils.isEmpty(orderLocale) || orderLocale.equalsIgnoreCase(RegionHelper.getLocaleString());
    }

    private void showOrderShippedDialog(Activity activity) {
        // A new dialog is built for the given activity unless one is already showing. A second
        // call while it is still showing does nothing, so repeated errors do not stack dialogs.
        if (alertDialog == null || !alertDialog.isShowing()){
            alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.DLG_TITLE_REORDER_EDIT_OK)
                    .setMessage(R.string.TXT_ORDER_HAS_SHIPPED)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The field is cleared only if the closing dialog is the one still
                            // stored there. That way the listener of an older dialog cannot drop
                            // the reference to a newer one.
                            if (alertDialog == dialog)
                                alertDialog = null;
                        }
                    })
                    .create();
        }
        if (null != alertDialog && alertDialog.isShowing())
            return;
        alertDialog.show();
    }

    /**
     * Walks the keys of "reorderBook" and parses each value with PhotoBook.loadWithOnlineJSON. It
     * returns the locale of the first entry the iterator yields that parses to a non-null book. It
     * returns null when no entry parses or a JSONException is thrown.
     */
    public String getReorderBookLocale(JSONObject respjson) {
        try {
            JSONObject listBooks = respjson.optJSONObject("reorderBook");
            @SuppressWarnings("unchecked")
            Iterator<String> mapKeys = listBooks.keys();
            while (mapKeys.hasNext()) {
                String mapKey = mapKeys.next();
                JSONObject value = (JSONObject) listBooks.get(mapKey);
                PhotoBook book = PhotoBook.loadWithOnlineJSON(value, false, false, null);
                if (null != book) {
                    return book.getBookLocale();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
