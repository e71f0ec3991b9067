/*
 * Shows a network-error alert with a message given at creation and reports the OK tap to the host
 * activity, which must implement ErrorDialogListener.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zalrolix.fpin.R;

public class NetworkErrorDialogFragment extends DialogFragment {
	public interface ErrorDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);
	}

	private ErrorDialogListener listener;

	/**
	 * The message is kept in the arguments so it survives recreation; onCreateDialog reads it back
	 * under the same key.
	 */
	public static NetworkErrorDialogFragment newInstance(String msg) {
		NetworkErrorDialogFragment frag = new NetworkErrorDialogFragment();
		// add message to bundle
		Bundle args = new Bundle();
		args.putString("message", msg);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Fails at attach time when the activity lacks the listener interface, naming the activity in
	 * the rethrown exception.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (ErrorDialogListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ErrorDialogFragment");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String msg = this.getArguments().getString("message");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.DLG_TITLE_PAYPAL_NETWORK_ERROR)
				.setMessage(msg)
		.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Passes this fragment so the listener knows which dialog was confirmed.
				listener.onDialogPositiveClick(NetworkErrorDialogFragment.this);
			}
		});

		return builder.create();
	}

}
