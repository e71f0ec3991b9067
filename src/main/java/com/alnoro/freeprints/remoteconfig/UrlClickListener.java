/*
 * Handles a button on RemoteConfig's in-app message dialog. A listener built with a URL opens it
 * through an ACTION_VIEW intent on the last known activity, and one built with true ends the
 * process when clicked. Each constructor sets only one of the two, so no single listener does
 * both.
 */
package com.alnoro.freeprints.remoteconfig;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalrolix.wrenda.FBYActivity;

class UrlClickListener implements DialogInterface.OnClickListener {
	private String url;
	private boolean exitAfterClick = false;

	public UrlClickListener(String newUrl) {
		url = newUrl;
	}

	public UrlClickListener(boolean exitAfterClick) {
		this.exitAfterClick = exitAfterClick;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		try {
			if(url != null) {
				Intent intent = new Intent( android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					if(FBYActivity.getLastPossibleActivity() != null) {
						FBYActivity.getLastPossibleActivity().startActivity(intent);
					}
				} catch(Exception ex) {
					ex.printStackTrace();

				}
			}
			if(exitAfterClick) { //close the app
				System.exit(0);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
