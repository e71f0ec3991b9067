/*
 * Runs a feedback form screen that collects a name, an email address, a message and up to five
 * image attachments, then sends them through PhotoBookAPI.createFeedback together with a gzip JSON
 * archive of the user's photo books. initViews reads the intent extras, lays out the form and
 * wires the camera icon, product tabs and email field. The camera icon checks permissions and
 * opens a chooser; onActivityResult resolves the chosen image, registers it with MediaStore,
 * enforces the count and size limits and adds a removable row. The send menu item calls
 * submitFeedback, which validates, builds the attachment map from attachmentPaths and shows a
 * result dialog. attachmentPaths, capturedImagePath and productType are the state shared between
 * these steps.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.InstallIdUtils;
import com.zalrolix.wrenda.tools.PermissionManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.SelfServiceOrderHelper;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.NetworkErrorDialogFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.json.simple.JSONArray;

public class FeedbackQuestionActivity extends FBYActivity implements NetworkErrorDialogFragment.ErrorDialogListener {
	/**
	 * Log tag for the MediaStore and media scanner helpers below.
	 */
	private static final String TAG = FeedbackQuestionActivity.class.getSimpleName();

	/**
	 * Created lazily in submitFeedback and set back to null by dismissProgress, so a later submit
	 * builds a fresh dialog.
	 */
	private ProgressDialog progressDialog = null;
	private String title = "";
	/**
	 * priority and subject come from the intent extras and are passed unchanged to createFeedback;
	 * title becomes the screen title.
	 */
	private String priority = "";
	private String subject = "";
	/**
	 * Compared against a string resource id in initViews; a match switches the form to the
	 * order-late hint and hides the camera icon.
	 */
	private int index = 0;
	private String type = "";
	/**
	 * Set to a new timestamped .jpg path before each picker launch; onActivityResult takes this
	 * file first if it exists, otherwise it resolves the returned URI.
	 */
	private String capturedImagePath; // storage the real path of the picture captured by camera
	/**
	 * Resolved once on the first picker launch, then reused for later capture paths and passed to
	 * the media scanner.
	 */
	private String cameraDirectory;
	/**
	 * Ordered absolute paths of the accepted attachments. onActivityResult adds to it and enforces
	 * at most 5 files and 14 MiB, each row's delete button removes its own path, and
	 * submitFeedback uses the list position in each upload part name.
	 */
	private List<String> attachmentPaths = new ArrayList<String>();
	private LinearLayout attachFilesContainer;
	private TextView cameraTipView;

	/**
	 * Only read when RegionHelper.isIN() is true; together with an unlocked photo book account it
	 * shows the product tabs and makes a product mandatory.
	 */
	private boolean fromContactUs = false;
	/**
	 * Null means no product chosen yet; submitFeedback refuses to send in that state while the
	 * tabs are shown.
	 */
	private PAProductManager.eFreeprints_ProductType productType;
	private TextView fpTab;
	private TextView pbTab;

	/**
	 * Permission groups used for checks and requests; ALL_PERMISSIONS is the union of the storage
	 * and camera groups.
	 */
	public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE};
	public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
	public static final String[] ALL_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	private void initViews() {
		// With no extras the fields keep their defaults ("" strings, index 0, productType null).
		Bundle data = getIntent().getExtras();
		if (data != null) {
			title = data.getString("title");
			priority = data.getString("priority");
			subject = data.getString("subject");
			type = data.getString("type");
			index = data.getInt("index");
			if (RegionHelper.isIN()) {
				fromContactUs = data.getBoolean("from_contact_us", false);
				if (fromContactUs) {
					// No product preselected when photo books are unlocked; otherwise FP.
					if (Account.isPhotoBookUnlocked()) {
						productType = null;
					} else {
						productType = PAProductManager.eFreeprints_ProductType.FP;
					}
				} else {
					// getSerializable returns null for a missing key, so productType can stay null
					// here; a value of another type fails the cast and falls back to FP.
					try {
						productType = (PAProductManager.eFreeprints_ProductType) data.getSerializable("product_type");
					} catch (Exception e) {
						e.printStackTrace();
						productType = PAProductManager.eFreeprints_ProductType.FP;
					}
				}
			}
		}

		setContentView(R.layout.activity_feedbackquestion);

		cameraTipView = (TextView) findViewById(R.id.camera_image_tip);
		// The tip gets a 250dp bottom margin in landscape and none in portrait;
		// onConfigurationChanged applies the same rule on rotation.
		LinearLayout.LayoutParams cameraParams = (LinearLayout.LayoutParams) cameraTipView.getLayoutParams();
		if (isLandscape()) {
			cameraParams.bottomMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 250F);
		} else {
			cameraParams.bottomMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0F);
		}
		cameraTipView.setLayoutParams(cameraParams);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			// The title is only set when an action bar exists.
			this.setTitle(this.title);
		}
		ImageView imageView = (ImageView) findViewById(R.id.contactUsCamera);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();

				// Four cases: all permissions granted opens the picker; storage missing but camera
				// granted requests storage (code 11); storage granted but camera missing requests
				// camera (code 12); any other state requests all (code 13).
				if (PermissionManager.getInstance().checkSelfPermission(FeedbackQuestionActivity.this,
						ALL_PERMISSIONS)) {
					openImagePicker();
				} else if (!PermissionManager.getInstance().checkSelfPermission(FeedbackQuestionActivity.this,
						STORAGE_PERMISSIONS) &&
						PermissionManager.getInstance().checkSelfPermission(FeedbackQuestionActivity.this,
								CAMERA_PERMISSIONS)) {
					// lack storage permission
					PermissionManager.getInstance().requestPermissions(FeedbackQuestionActivity.this,
							STORAGE_PERMISSIONS, 11, true);
				} else if (PermissionManager.getInstance().checkSelfPermission(FeedbackQuestionActivity.this,
						STORAGE_PERMISSIONS) &&
						!PermissionManager.getInstance().checkSelfPermission(FeedbackQuestionActivity.this,
								CAMERA_PERMISSIONS)) {
					// lack camera permission
					PermissionManager.getInstance().requestPermissions(FeedbackQuestionActivity.this,
							CAMERA_PERMISSIONS, 12, true);
				} else {
					PermissionManager.getInstance().requestPermissions(FeedbackQuestionActivity.this,
							ALL_PERMISSIONS, 13, true);
				}
			}
		});
		attachFilesContainer = (LinearLayout) findViewById(R.id.feedback_attach_files);
		EditText inforEditText = (EditText) findViewById(R.id.feedbackquestion_help_info);
		// setAlpha(0) makes the tip invisible but keeps its space in the layout, unlike GONE on
		// the camera icon.
		if (index == R.string.CONTACT_US_ORDER_LATE) {
			inforEditText.setHint(R.string.CONTACT_US_ORDER_LATE_HINT);
			imageView.setVisibility(View.GONE);
			cameraTipView.setAlpha(0);
		}
		EditText emailAddressEditText = (EditText) findViewById(R.id.feedbackquestion_email);
		emailAddressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// Returning false below lets the default IME next action run after this scroll.
				if (i == EditorInfo.IME_ACTION_NEXT) {
					// scroll the content to the email field on the next action
					ScrollView contentView = (ScrollView) findViewById(R.id.content_view);
					if (contentView != null) {
						int[] location = new int[2];
						textView.getLocationOnScreen(location);
						// Scrolls by the field's on-screen coordinates, which include the status
						// bar and toolbar offset.
						contentView.scrollTo(location[0], location[1]);
					}
				}
				return false;
			}
		});

		// The tabs show only when RegionHelper.isIN(), fromContactUs and an unlocked photo book
		// account all hold, the same condition that makes submitFeedback require a product.
		LinearLayout tabContainer = (LinearLayout) findViewById(R.id.container_tab);
		if (RegionHelper.isIN()) {
			if (fromContactUs && Account.isPhotoBookUnlocked()) {
				tabContainer.setVisibility(View.VISIBLE);
			} else {
				tabContainer.setVisibility(View.GONE);
			}
		} else {
			tabContainer.setVisibility(View.GONE);
		}
		fpTab = (TextView) findViewById(R.id.tv_fp);
		pbTab = (TextView) findViewById(R.id.tv_pb);
		// No tab is highlighted at start, so in the contact-us case productType stays null until a
		// tab is tapped.
		fpTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectProductType(PAProductManager.eFreeprints_ProductType.FP);
			}
		});
		pbTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectProductType(PAProductManager.eFreeprints_ProductType.PB);
			}
		});
		// The keyboard is toggled on open and again in each onResume.
		DeviceUtils.toggleSoftKeyboard(this);
	}

	/**
	 * Highlights the chosen tab and resets the other; any value other than PB, including null,
	 * highlights FP.
	 */
	private void selectProductType(PAProductManager.eFreeprints_ProductType productType) {
		this.productType = productType;
		if (productType == PAProductManager.eFreeprints_ProductType.PB) {
			pbTab.setBackgroundResource(R.drawable.bg_rectangle_green_pb_selected);
			pbTab.setTextColor(getResources().getColor(R.color.clrWhite));

			fpTab.setBackgroundResource(R.drawable.bg_rectangle_green_fp);
			fpTab.setTextColor(getResources().getColor(R.color.color_green_line));
		} else {
			fpTab.setBackgroundResource(R.drawable.bg_rectangle_green_fp_selected);
			fpTab.setTextColor(getResources().getColor(R.color.clrWhite));

			pbTab.setBackgroundResource(R.drawable.bg_rectangle_green_pb);
			pbTab.setTextColor(getResources().getColor(R.color.color_green_line));
		}
	}

	/**
	 * Uses pixel dimensions rather than the configuration, so a square display counts as portrait;
	 * for example 1080x1920 returns false.
	 */
	private boolean isLandscape() {
		DisplayMetrics metrics = DeviceUtils.getDisplayMetrics(this);
		return metrics.widthPixels > metrics.heightPixels;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (cameraTipView != null) {
			LinearLayout.LayoutParams cameraParams = (LinearLayout.LayoutParams) cameraTipView.getLayoutParams();
			// Orientations other than landscape or portrait leave the current margin unchanged.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				cameraParams.bottomMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 250F);
			}
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				cameraParams.bottomMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0F);
			}
			cameraTipView.setLayoutParams(cameraParams);
		}
	}

	private void openImagePicker() {
		try {
			// With five attachments already present, only a notice is shown and no picker is
			// launched; onActivityResult checks the limit again after adding.
			if (attachmentPaths != null && attachmentPaths.size() >= 5) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.CONTACT_US_ATTACHMENT_REACH_TITLE);
				builder.setMessage(getResources().getString(R.string.CONTACT_US_ATTACHMENT_MAX_COUNT));
				builder.setPositiveButton(R.string.TXT_OK, null);
				builder.show();
				return;
			}

			//Gallery Intent
			Intent galleryIntent = new Intent(
					Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			galleryIntent.setType("image/*");
			galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

			//Camera Intent
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Creates an Images folder under the external storage root if it is missing.
			File file = new File(android.os.Environment.getExternalStorageDirectory() + "/Images");
			if (!file.exists()) {
				file.mkdirs();
			}
			// if cameraDirectory is empty, get the target directory to storage picture from camera.
			if (TextUtils.isEmpty(cameraDirectory)) {
				cameraDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/";
				// try other possible location
				if (!new File(cameraDirectory).exists()) {
					cameraDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/camera/";
					if (!new File(cameraDirectory).exists()) {
						cameraDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/";
					}
				}
			}
			// Produces a new path on every launch, for example cameraDirectory plus
			// "<millis>.jpg".
			capturedImagePath = cameraDirectory + String.valueOf(System.currentTimeMillis()) + ".jpg";
			// Asks the camera app to write the full image to capturedImagePath; no data URI is
			// needed to find it afterwards.
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(capturedImagePath)));

			// With every permission the chooser offers the gallery plus the camera as an extra
			// entry; with storage only it offers the gallery; otherwise nothing opens. Both
			// launches use request code 0, which onActivityResult handles.
			if (PermissionManager.getInstance().checkSelfPermission(FeedbackQuestionActivity.this,
					ALL_PERMISSIONS)) {
				// pick photo with storage and camera permission
				Intent chooserIntent = Intent.createChooser(galleryIntent,
						RegionHelper.getString(R.string.CONTACT_US_PICKER_TITLE));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {captureIntent});
				startActivityForResult(chooserIntent, 0);
			} else if (PermissionManager.getInstance().checkSelfPermission(FeedbackQuestionActivity.this,
					STORAGE_PERMISSIONS)) {
				// pick photo with storage permission
				startActivityForResult(Intent.createChooser(galleryIntent,
						RegionHelper.getString(R.string.CONTACT_US_SELECT_PHOTO_TITLE)), 0);
			}
		} catch (Exception e) {
			// Any error while building the intents is only logged and the picker stays closed.
			PhotobookLogger.error(e.getLocalizedMessage());
		}
	}

	/**
	 * Checks run in a fixed order (product, email, then name and message together) and each
	 * failure shows one dialog and stops the send.
	 */
	private void submitFeedback() {
		hideKeyboard();

		if (RegionHelper.isIN() && fromContactUs && Account.isPhotoBookUnlocked()) {
			if (productType == null) {
				NetworkErrorDialogFragment.newInstance(getResources().getString(R.string.TXT_PRODUCT_REQUIRED))
						.show(getSupportFragmentManager(), "ErrorDialogFragment");
				return;
			}
		}

		EditText nameEditText = (EditText) findViewById(R.id.feedbackquesion_name);
		String feedback_name = nameEditText.getEditableText().toString();
		EditText emailAddressEditText = (EditText) findViewById(R.id.feedbackquestion_email);
		String feedback_email = emailAddressEditText.getEditableText().toString().trim();
		EditText infoEditText = (EditText) findViewById(R.id.feedbackquestion_help_info);
		String feedback_text = infoEditText.getEditableText().toString();

		// Only checked for emptiness; the user sees the generic required-fields message, not this
		// text.
		String validationErrors = "";

		if (feedback_name == null || feedback_name.trim().isEmpty()) {
			validationErrors = validationErrors + "" + "empty name";
		}

		// The email check returns before name and message are looked at, so an invalid email is
		// reported first and its field gets focus.
		if (!DeviceUtils.isValidEmail(feedback_email)) {
			NetworkErrorDialogFragment.newInstance(getResources().getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL))
					.show(getSupportFragmentManager(), "ErrorDialogFragment");
			findViewById(R.id.feedbackquestion_email).requestFocus();
			return;
		}

		if (feedback_text == null || feedback_text.trim().isEmpty()) {
			validationErrors = validationErrors + "\n" + "empty infor";
		}

		if (!validationErrors.isEmpty()) {
			NetworkErrorDialogFragment.newInstance(getResources().getString(R.string.DLG_TEXT_REQUIRED_FIELDS))
					.show(getSupportFragmentManager(), "ErrorDialogFragment");
			return;
		}

		// Reuses the dialog if dismissProgress has not cleared it yet.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setTitle(R.string.TXT_FEEDBACKQUESTION_SUBMIT);
		progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
		progressDialog.show();

		try {
			String orderNo;
			Intent intent = getIntent();
			String orderIdInIntent = intent.getStringExtra("orderId");
			// An orderId extra takes priority; otherwise the last combined order number is used
			// when RegionHelper.isIN() is true, else the last order number.
			if (TextUtils.isEmpty(orderIdInIntent)) {
				orderNo = RegionHelper.isIN() ? Account.getLastCombineOrderNo() : Account.getLastOrderNo();
			} else {
				orderNo = orderIdInIntent;
			}
			String deviceInfo = DeviceUtils.getReadableOsInfo();

			HashMap<String, File> attachments = new HashMap<>();
			// A null path from createBookArchive means the feedback is still sent, just without
			// the bookFile part.
			String bookPath = createBookArchive();
			File bookFile = bookPath != null ? new File(bookPath) : null;
			if (bookFile != null && bookFile.exists()) {
				// add bookFile for feedback
				attachments.put("bookFile", bookFile);
			}
			// Missing or empty paths are skipped; the index keeps the list position, so the second
			// attachment named "IMG_1.JPEG" becomes part "feedback_att_1_img_1.jpg".
			for (int i = 0; i < attachmentPaths.size(); i++) {
				String path = attachmentPaths.get(i);
				if (!TextUtils.isEmpty(path)) {
					File file = new File(path);
					if (file.exists()) {
						// send "jpeg" names as "jpg"
						String fileName = file.getName().toLowerCase();
						if (fileName.endsWith("jpeg")) {
							// replace changes every occurrence, so "jpeg_a.jpeg" becomes
							// "jpg_a.jpg".
							fileName = fileName.replace("jpeg", "jpg");
						}
						attachments.put("feedback_att_" + i + "_" + fileName, file);
					}
				}
			}

			PhotoBookAPI.getsInstance().createFeedback(feedback_name, feedback_email, feedback_text, subject, priority,
					orderNo, deviceInfo, productType, attachments, new PhotoBookAPI.APICallBack() {
						@Override
						public void onSuccess(JSONObject data) {
							// The progress dialog is dismissed before the result dialog appears.
							dismissProgress();

							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackQuestionActivity.this);
								// Not cancelable, so the user must press OK, which leaves the
								// screen.
								builder.setTitle(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_SUSSEEDED_INFO_TITLE).setCancelable(false)
										.setMessage(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_SUSSEEDED_INFO)
										.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
												try {
													Intent intent = getIntent();
													// Same routing as the home button: back navigation
													// unless the is_from_selfservice extra is true, in
													// which case the self-service helper forces the home
													// screen.
													if (intent == null ||
															!intent.getBooleanExtra("is_from_selfservice",
																	false)) {
														onBackPressed();
													} else {
														SelfServiceOrderHelper.getInstance().forceToHome(FeedbackQuestionActivity.this);
													}
												} catch (Exception e) {
													PhotobookLogger.sendExceptionToGA(e);
													AppLogger.e(FeedbackQuestionActivity.class.getSimpleName(),
															"onSuccess: onBackPressed failed");
												}
											}
										});
								AlertDialog dialog = builder.create();
								dialog.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailed(JSONObject data) {
							// On failure the server message from the response is shown as a toast
							// and the form stays filled for another try.
							dismissProgress();

							ToastHelper.makeText(FeedbackQuestionActivity.this,
									data.optString(HttpHelper.kResponseMessage),
									Toast.LENGTH_SHORT).show();
						}
					});
		} catch (Exception e) {
			// An exception before or during the API call dismisses the progress and reports it
			// with the entered email.
			dismissProgress();
			PhotobookLogger.sendExceptionToGA(e, feedback_email);
		}
	}

	private void dismissProgress() {
		// Nothing is dismissed once the activity is finishing.
		if (isFinishing()) {
			return;
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			progressDialog = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		// All three request codes are handled alike, and only storage is required to continue,
		// since the picker can run gallery-only.
		if (requestCode == 11 ||
				requestCode == 12 ||
				requestCode == 13) {
			if (PermissionManager.getInstance().checkSelfPermission(this, STORAGE_PERMISSIONS)) {
				// Runs only once storage is granted, before the picker opens again.
				InstallIdUtils.checkOldIdExisted();
				openImagePicker();
			} else {
				AppLogger.e(getClass().getSimpleName(), "permission denied");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			String realPath = "";
			String displayName = "";
			if (requestCode == 0) {
				// A camera shot exists at capturedImagePath only when the camera wrote it, so a
				// gallery pick falls through to the returned URI.
				if (capturedImagePath != null && new File(capturedImagePath).exists()) {
					realPath = capturedImagePath;
					displayName = new File(realPath).getName();
				} else if (data != null) {
					Uri imageUri = data.getData();
					if (imageUri != null)
						realPath = getRealPathFromURI(imageUri);
					// A URI that cannot be resolved to a path adds nothing.
					if (TextUtils.isEmpty(realPath)) {
						return;
					}
					displayName = new File(realPath).getName();
				}
				// A path already attached is ignored without a message.
				if (!attachmentPaths.contains(realPath)) {
					// add to MediaStore
					insertImageToMediaStore(realPath, this);
					// delete a duplicate of the newest photo
					removeDuplicatePhoto(realPath);

					attachmentPaths.add(realPath);

					// Sums the sizes of all attachments including the new one; File.length gives 0
					// for a missing file.
					long totalLenth = 0;
					for (String path : attachmentPaths) {
						File file = new File(path);
						totalLenth = totalLenth + file.length();
					}

					// Attachment photo count limit: 5.
					if (attachmentPaths.size() > 5 || totalLenth > (14 * 1024 * 1024)) {
						String message = "";
						if (attachmentPaths.size() > 5) {
							message = getResources().getString(R.string.CONTACT_US_ATTACHMENT_MAX_COUNT);
						}
						if (totalLenth > (14 * 1024 * 1024)) {
							message = getResources().getString(R.string.CONTACT_US_ATTACHMENT_REACH_MESSAGE);
						}
						// Removing the new path restores the list to its earlier state; the
						// MediaStore registration above is kept.
						attachmentPaths.remove(realPath);

						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.CONTACT_US_ATTACHMENT_REACH_TITLE);
						builder.setMessage(message);
						builder.setPositiveButton(R.string.TXT_OK, null);
						builder.show();

						return;
					}

					// One row per attachment; the delete button's tag holds the path, so a click
					// removes both that row and that list entry.
					final View view = View.inflate(this, R.layout.feedback_email_attach, null);
					TextView title = (TextView) view.findViewById(R.id.feedback_attach_name);
					ImageView delete = (ImageView) view.findViewById(R.id.attach_delete);
					delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (attachFilesContainer != null) {
								attachFilesContainer.removeView(view);
								// The tag is set further below, before any click can happen.
								if (v.getTag() != null && attachmentPaths.contains(v.getTag().toString())) {
									attachmentPaths.remove(v.getTag().toString());
								}
							}
						}
					});

					// Display only: "1700.jpg" is shown as "IMG_1700.jpg", names already starting
					// with IMG_ are unchanged, and the upload uses the real file name.
					displayName = displayName.startsWith("IMG_") ? displayName : String.format("IMG_%s", displayName);
					attachFilesContainer.addView(view);
					title.setText(displayName);
					delete.setTag(realPath);
				}
			}
		}
	}

	/**
	 * Add the shot image to mediaStore
	 */
	private void insertImageToMediaStore(String path, Context context) {
		/* Insert the shot picture into the system database */
		try {
			// Registers the path with DATE_TAKEN set to now and a jpeg MIME type, which makes it
			// the newest row for queryRecentImagePaths.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.MediaColumns.DATA, path);
			context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.d(TAG, e.getLocalizedMessage());
		}
		/* scan the target directory to storage picture from camera. */
		try {
			// Asks the scanner to index both the file and the camera directory; with null
			// callbacks the scan runs without waiting.
			MediaScannerConnection.scanFile(this, new String[] {path, cameraDirectory}, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.d(TAG, "media scanner fail");
		}
	}

	private List<String> queryRecentImagePaths() {
		String[] proj = { MediaStore.Images.Media.DATA };
		// LIMIT 2 is appended to the sort clause, so at most the two newest images by DATE_TAKEN
		// come back.
		String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT 2";
		Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		Cursor cursor = getContentResolver().query(baseUri,
				proj, null, null, sortOrder);

		// A null cursor leaves the list empty.
		List<String> imagePaths = new ArrayList<>();
		try {
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				while (cursor.moveToNext()) {
					imagePaths.add(cursor.getString(columnIndex));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return imagePaths;
	}

	/**
	 * Treats the two newest MediaStore images as duplicates when their paths differ and their byte
	 * lengths are equal. If the newest is the attachment itself, the second one is deleted,
	 * otherwise the newest one is deleted. Fewer than two rows, or an empty path, leaves
	 * everything untouched.
	 */
	private void removeDuplicatePhoto(String newPath) {
		// insertImageToMediaStore has just stamped the new path with the current time, so it is
		// expected among these two rows.
		List<String> imagePaths = queryRecentImagePaths();
		if (imagePaths.size() < 2) {
			return;
		}

		String firstPath = imagePaths.get(0);
		String secondPath = imagePaths.get(1);
		if (TextUtils.isEmpty(firstPath) || TextUtils.isEmpty(secondPath)) {
			return;
		}

		File firstFile = new File(firstPath);
		File secondFile = new File(secondPath);
		// Files are compared only by path and byte length, not by content.
		if (!firstPath.equals(secondPath) && firstFile.length() == secondFile.length()) {
			if (firstPath.equals(newPath)) {
				if (secondFile.exists() && !secondFile.delete()) {
					AppLogger.d(TAG, "delete repeat photo fail");
				}
			} else {
				if (firstFile.exists() && !firstFile.delete()) {
					AppLogger.d(TAG, "delete repeat photo fail");
				}
			}

			/* scan the target directory to storage picture from camera. */
			try {
				// Only the second path is rescanned, whichever file was deleted.
				MediaScannerConnection.scanFile(this, new String[] {secondPath}, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.d(TAG, "media scanner fail");
			}
		}
	}

	/**
	 * Returns the MediaStore DATA column for the URI, or "" when the query returns no cursor, no
	 * row or no DATA column.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res = "";
		Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (idx >= 0) {
						// A null column value returns null, which callers check with
						// TextUtils.isEmpty.
						res = cursor.getString(idx);
					}
				}
			} finally {
				cursor.close();
			}
		}

		return res;
	}

	@Override
	protected void release() {
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the view under the name "Home-FeedbackQuestion" on every resume.
		TrackerHelper.sendTaplyticsView(this, "Home-FeedbackQuestion");
		DeviceUtils.toggleSoftKeyboard(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the keyboard whenever the screen leaves the foreground.
		hideKeyboard();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the send item that onOptionsItemSelected maps to submitFeedback.
		NavigationUtils.CommonMenuCreation(menu, R.string.TXT_FEEDBACKQUESTION_SEND, -1);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button uses the same routing as the success dialog.
		if (item.getItemId() == android.R.id.home) {
			hideKeyboard();
			Intent intent = getIntent();
			if (intent == null || !intent.getBooleanExtra("is_from_selfservice", false)) {
				onBackPressed();
			} else {
				SelfServiceOrderHelper.getInstance().forceToHome(FeedbackQuestionActivity.this);
			}
		} else if (item.getItemId() == R.id.navigate_next) {
			hideKeyboard();
			submitFeedback();
		}
		// Every item is reported as handled, including unknown ids.
		return true;
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		dialog.dismiss();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Acts only when some view currently has focus.
		View currentView = FeedbackQuestionActivity.this.getCurrentFocus();
		if (currentView != null) {
			DeviceUtils.hideSoftKeyboard(FeedbackQuestionActivity.this, currentView);
		}
	}

	/**
	 * Builds {"photobooks": {uuid: exported book}, "items": [...]} from every stored photo book,
	 * writes it gzip-compressed as UTF-8 to a temp file, and returns its absolute path, or null if
	 * building the data, creating the file or closing the writer fails.
	 */
	private String createBookArchive() {
		org.json.simple.JSONObject root = null;
		File file = null;
		try {
			ArrayList<PhotoBookManager.PhotoBookInfo> photoBooks = (ArrayList) PhotoBookManager.getInstance().allPhotoBooks();
			// One counter per Source value, offset by Source.Local's ordinal.
			int[] stat_photos = new int[Source.values().length];
			root = new org.json.simple.JSONObject();

			org.json.simple.JSONObject json_pbs = new org.json.simple.JSONObject();
			JSONArray json_items = new JSONArray();

			for (PhotoBookManager.PhotoBookInfo info : photoBooks) {
				PhotoBook pb = PhotoBookManager.getInstance().getPhotoBook(info.uuid);

				if (pb == null) {
					continue;
				}

				// If export fails, null is stored under the book's uuid and a save-error event is
				// sent, so the book still appears as a key.
				JSONObject json_pb = null;
				try {
					json_pb = pb.exportJSONObject();
				} catch (org.json.JSONException ex) {
					ex.printStackTrace();
					TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Book Save Error",
							"save", "book = " + info.uuid + " account = " + Preference.getInstallID() + "  error msg = " + ex.getMessage(), Long.valueOf(1L));
				}

				json_pbs.put(info.uuid, json_pb);
				// Reorder books add their items through PBCart and skip the per-photo loop.
				if (pb.isReorder()) {
					PBCart.getInstance().prepareReorderPhotoItems(json_items, info.uuid);
					continue;
				}
				for (CartItem item : pb.getAllUsedPhotoItems()) {
					org.json.simple.JSONObject json_item = new org.json.simple.JSONObject();
					json_items.add(json_item);

					json_item.put("book_id", pb.getUUID());

					json_item.put("itemID", item.getItemID());
					json_item.put("itemUploadTime", item.uploadTime);
					try {
						// Creation times are formatted in UTC with a Locale.US pattern; a
						// formatting error only drops photoCreateTime.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						String createTime = sdf.format(new Date(item.timestampCreated));
						json_item.put("photoCreateTime", createTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (item.fileSize != null) {
						json_item.put("file_size", item.fileSize);
					}
					if (item.md5 != null) {
						json_item.put("md5", item.md5);
					}
					Source source = item.getSource();
					stat_photos[source.ordinal() - Source.Local.ordinal()]++;

					// The source enum name in lower case, such as the Local value written as
					// "local".
					json_item.put("itemSource", source.name().toLowerCase());
				}
			}

			root.put("photobooks", json_pbs);

			root.put("items", json_items);

			final String itemCachePath = PurpleRainApp.getLastInstance().getItemCachePath();
			if (itemCachePath != null) {
				// Creates a file named "bookFile<random>.gz" in the item cache path, or in the
				// default temp directory when that path is null.
				file = File.createTempFile("bookFile", ".gz", new File(itemCachePath));
			} else {
				file = File.createTempFile("bookFile", ".gz");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Writer writer = null;
		try {
			try {
				// A write error here is only printed, so the path is still returned, possibly for
				// an incomplete file.
				writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), "UTF-8");
				root.writeJSONString(writer);
				writer.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (writer != null) {
					// Closing finishes the gzip stream; an exception from close reaches the outer
					// catch and returns null.
					writer.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return file.getAbsolutePath();
	}
}
