package com.alnoro.freeprints.workflow.pages.selectsize;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zalrolix.fpin.R;

/**
 * Dialog shown when no prints are selected: Review jumps to the first image without a quantity,
 * Checkout goes on to checkout.
 */
public class SelectSizeDialog extends DialogFragment
{
	public SelectSizeActivity activity;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (activity == null && getActivity() instanceof SelectSizeActivity)
			activity = (SelectSizeActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.DLG_TITLE_NO_PRINTS_SELECTED);
		builder.setMessage(R.string.DLG_TEXT_NO_PRINTS_SELECTED).setNegativeButton(R.string.TXT_BTN_REVIEW, new DialogInterface.OnClickListener()
		               {
			               public void onClick(DialogInterface dialog, int id)
			               {
				               // The activity field is set by the caller and is not kept in the
				               // arguments, so after the fragment is re-created it is taken from
				               // the host activity in onCreateDialog.
				               if (activity == null)
					               return;
				               activity.FindFirstNoQuantityImage();
			               }
		               }
		           ).setPositiveButton(R.string.common_checkout, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if (activity == null)
					return;
				activity.CheckOutOperationOfSelectSize();
			}
		});
		return builder.create();
	}
}
