/*
 * Shows a pushed notification's text in a dialog over an otherwise bare activity, and closes the
 * activity when the dialog is confirmed or cancelled. onCreate captures the intent extras and
 * builds the dialog from them; no dialog appears unless "notification_info" is present.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;

public class NotificationAlert extends FBYActivity {
  private Bundle extras;

  @Override
  protected void release() {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notification_alert);
    // A failure while reading extras or building the dialog is reported rather than allowed to
    // crash.
    try {
      extras = getIntent().getExtras();
      showNotificationDialog();
    } catch (Exception e) {
      PhotobookLogger.sendExceptionToGA(e);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    TrackerHelper.sendTaplyticsView(this, "Home-NotificationAlert");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private void showNotificationDialog() {
    try {
      // Without "notification_info" no dialog is shown and the activity stays open.
      if (extras != null && extras.containsKey("notification_info")) {
        String notificationInfo = extras.getString("notification_info");
        String msg_title = extras.getString("NOTIFICATION_ALERT_TITLE", "");
        AppLogger.info(NotificationAlert.class.getSimpleName(), "processNotification: " + notificationInfo);
        AlertDialog.Builder builder = new AlertDialog.Builder(NotificationAlert.this);
        // Falls back to the default title when NOTIFICATION_ALERT_TITLE is missing or empty.
        if (TextUtils.isEmpty(msg_title)) {
          builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION);
        } else {
          builder.setTitle(msg_title);
        }

        builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
            // Passing 0 for both resources closes the activity without a transition animation.
            overridePendingTransition(0, 0);
          }
        });
        builder.setMessage(notificationInfo);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            finish();
            overridePendingTransition(0, 0);
          }
        });
        builder.create().show();
        // The flag is stored only after the dialog has been shown.
        PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
