/*
 * Gates a server development screen behind a password and stores one page-dragging setting.
 * switchServerDevelopmentMode shows a dialog with a password field. When Ok is pressed, the
 * trimmed input is hashed with HashUtils and compared with the stored hash in
 * DeveloperPreferences, and a match launches ServerDevelopModeActivity for a result. As an
 * AddPageDialog.ItemQuantityListener, the class also receives setItemQuantity callbacks and writes
 * the page index into PreferenceStore.
 */
package com.zalrolix.wrenda.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.AddPageDialog;
import com.zalrolix.wrenda.workflow.pages.home.ServerDevelopModeActivity;

public class DeveloperOptionsDialog implements AddPageDialog.ItemQuantityListener {

    private static final String TAG = DeveloperOptionsDialog.class.getSimpleName();

    private String[] developerMenuItems = {"STAGE", "PRE", "LIVE", "PATCH", "Reset UUID", "Debug Log On/Off",
            "Copy UUID", "Template Server Type", "GoogleDrive Options", "FB Purchase Event Toast",
            "Show/Hide Self Service Error Code", "Disable/Enable Social Current Month Select",
            "Show/Hide Face Detection recognized area", "Page dragging transparency", "Show/Hide template id", "Clear templates", "Save Online Book to SDcard"};

    private String[] cloudDriveMenuItems = {"GoogleDrive Download Local", "GoogleDrive Upload URL"};

    private String[] purchaseToastMenuItems = {"Display a toast after purchase event sent out", "Hide the toast on purchase event"};

    private String[] serverTypes = {"STAGE", "PRE", "LIVE", "PATCH"};

    private int selectedServerTypeIndex = -1;

    private FBYActivity activity;

    private int lastRequestedIndex = -1;

    public DeveloperOptionsDialog(FBYActivity activity) {
        this.activity = activity;
    }

    public void switchServerDevelopmentMode() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        LinearLayout container = new LinearLayout(activity);
        final EditText passwordField = new EditText(activity);

        LinearLayout.LayoutParams containerParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Ten dip side margins are converted to pixels so the field keeps the same inset from the
        // dialog edges at any screen density.
        containerParam.leftMargin = WrendaCommonUtils.dipToPixels(10);
        containerParam.rightMargin = WrendaCommonUtils.dipToPixels(10);
        passwordField.setLayoutParams(containerParam);
        container.addView(passwordField);
        passwordField.setSingleLine();
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Because the dialog is not cancelable, back presses and outside touches do not dismiss
        // it. Ok is the only button, and pressing it always closes the dialog, whether or not the
        // password matched.
        builder.setTitle("Please input your password")
                .setCancelable(false).setView(container)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Nothing happens unless both the typed text and the stored
                                    // hash are non-empty.
                                    if (passwordField.getText().length() > 0
                                            && !TextUtils.isEmpty(DeveloperPreferences.passwordDebug)) {
                                        // The input is trimmed before hashing, so leading and
                                        // trailing spaces are ignored: " abc " and "abc" give the
                                        // same hash.
                                        if (HashUtils
                                                .getStringHash(passwordField.getText().toString().trim())
                                                .equals(DeveloperPreferences.passwordDebug)) {
                                            builder.setTitle("Server Debug");
                                            Intent intent = new Intent(activity, ServerDevelopModeActivity.class);
                                            // The activity's onActivityResult receives request
                                            // code 102 when that screen finishes.
                                            activity.startActivityForResult(intent, 102);
                                            builder.setCancelable(false);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception during the check is printed and swallowed, and
                                    // the dialog still closes.
                                    e.printStackTrace();
                                }
                            }
                        }
                ).create().show();
    }

    @Override
    public void setItemQuantity(int pageIndex, int currentSetQuantity) {
        // Only pageIndex is persisted, under key page_dragging_transparency, and it overwrites the
        // previous value.
        AppLogger.debug(TAG, "setItemQuantity--->" + pageIndex);
        PreferenceStore.instance().putInt("page_dragging_transparency", pageIndex);
    }
}
