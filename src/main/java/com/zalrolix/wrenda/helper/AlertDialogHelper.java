/*
 * Shows a network-error alert through one shared instance from sharedController, and ignores
 * further requests while that alert is still up. The dialogBuilder field serves as the "showing"
 * flag: it is set after the dialog appears and cleared by both the OK button and the dismiss
 * listener.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zalrolix.fpin.R;

public class AlertDialogHelper {
	/**
	 * Non-null only while a dialog opened here is on screen; the builder is never reused, only its
	 * presence is checked.
	 */
	private AlertDialog.Builder dialogBuilder = null;
	public static AlertDialogHelper sharedController() {
		return singleController;
	}

	public void showNetworkErrorDialog(Context ctx) {

		// A non-null builder means a network error dialog is already showing, so further calls
		// return until dismissing the dialog clears it.
		if(dialogBuilder != null) {
			return;
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(R.string.DLG_TITLE_PAYPAL_NETWORK_ERROR);
			builder.setMessage(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR)
					.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								dialog.dismiss();
								dialogBuilder = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			AlertDialog alertDialog = builder.create();
			// This also clears the flag when the dialog closes without pressing OK, for example
			// through the back button. Otherwise the flag would stay set and no later error dialog
			// could open.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					dialogBuilder = null;
				}
			});
			alertDialog.show();
			// Assigned only after show returns, so if creating or showing throws, the field stays
			// null and the next call tries again.
			dialogBuilder = builder;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// Singleton object located in static memory
	final private static AlertDialogHelper singleController = new AlertDialogHelper();
}
