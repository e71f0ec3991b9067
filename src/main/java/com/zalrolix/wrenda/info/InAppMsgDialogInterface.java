/*
 * Dialog button handler that opens a URL with an ACTION_VIEW intent from FBYActivity's context, or
 * exits the process in the blocking variant. Each constructor sets only one of the two.
 */
package com.zalrolix.wrenda.info;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalrolix.wrenda.FBYActivity;

class InAppMsgDialogInterface implements DialogInterface.OnClickListener {
	private String url;
	private boolean isBlock = false;
	public InAppMsgDialogInterface(String url) {
		this.url = url;
	}
	public InAppMsgDialogInterface(boolean block) {
		isBlock = block;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		try {
			if(url != null){
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			    browserIntent.setData(Uri.parse(url)); 
			   
			    try {
			    	FBYActivity.getContext().startActivity(browserIntent);
			    } catch (Exception e) {
			    	
			    }
			} 
		    // Exit runs after any open attempt, even one that failed.
		    if (isBlock) {
		    	System.exit(0);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
