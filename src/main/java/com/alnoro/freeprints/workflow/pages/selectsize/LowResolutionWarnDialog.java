package com.alnoro.freeprints.workflow.pages.selectsize;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zalrolix.fpin.R;

/**
 * Dialog shown at checkout when a print is too large for its photo: Review jumps to the first
 * such photo, Keep goes on with the order as it is.
 */
public class LowResolutionWarnDialog extends DialogFragment
{
	public SelectSizeActivity activity;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.low_resolution_title);
		builder.setMessage(R.string.low_resolution_message).setNegativeButton(R.string.TXT_BTN_REVIEW, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Set by the activity, not kept in the arguments: after re-creation the buttons
				// do nothing.
				if (activity == null)
					return;
				activity.FindFirstBlureImage();
			}
		}).setPositiveButton(R.string.low_resolution_keep, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if (activity == null)
					return;
				activity.CheckQuantityAlertDlg();
			}
		});
		return builder.create();
	}
}
