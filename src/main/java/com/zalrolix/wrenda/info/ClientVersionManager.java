/*
 * Stores a minimum supported app version in PreferenceStore, either as a version name or a version
 * code, and checks the installed package against it. A stored name takes precedence over a stored
 * code. showUpdateDialog shows a titled alert whose only button dismisses it.
 */
package com.zalrolix.wrenda.info;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;

public class ClientVersionManager {
    public static void showUpdateDialog(Context context) {
    	try {
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.DLG_FORCEUPDATE_TITLE);
			builder.setMessage(R.string.DLG_FORCEUPDATE_DETAIL).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});
			
			AlertDialog alert = builder.create();
			alert.show();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static void setSupportedMininumVersion(int versionCode) {
    	PreferenceStore.instance().putInt("min_supported_version_code", versionCode);
    }
    
    public static void setSupportedMininumVersion(String versionName) {
    	PreferenceStore.instance().putString("min_supported_version_name", versionName);
    }
    
    /**
     * Returns true when no minimum is stored, when the package lookup or a number parse fails, or
     * when the versions are equal over their common length.
     */
    public static boolean meetMinimumVersion(Context ctx) {
    	String minSupportedVersion = null;
    	
    	if ((minSupportedVersion = PreferenceStore.instance().getString("min_supported_version_name", null)) == null) {
    		int minversioncode = PreferenceStore.instance().getInt("min_supported_version_code", -1);
    		// -1 is the default meaning no minimum code was stored.
    		if (minversioncode == -1) {
    			return true;
    		}
    		
    		try {
    			int curVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
    			if (curVersion < minversioncode) {
    				return false;
    			}
    		} catch (Exception e) {
				
			}
    	}else{
	    	try {
	    		PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS);
	            String versionName = pInfo.versionName ;
	            String[] minsupported, cursupported;
	            
	            minsupported = minSupportedVersion.split("\\.");
	            cursupported = versionName.split("\\.");
	            
	            AppLogger.info("Min version", minsupported.toString() + " " + cursupported.toString());
	            
	            // Compares segments numerically and stops at the shorter one: with minimum
	            // "2.10.0" and current "2.9.5", segment 0 ties and 9 < 10 gives false; "2.1"
	            // against "2.1.3" gives true.
	            for(int i = 0; i< minsupported.length && i < cursupported.length; i++ ){
	            	if (Integer.parseInt(cursupported[i]) < Integer.parseInt(minsupported[i]) ) {
	            		return false;
	            	} else if (Integer.parseInt(cursupported[i]) > Integer.parseInt(minsupported[i]) ) {
	            		return true;
	            	}
	            }
	    	}catch(Exception e ){
	    		AppLogger.info("Min version", e.toString());
	    	}
    	}
    	return true;
    }
    
    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode(Context ctx){
    	int versionCode = 0;
    	try {
    		PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS);
    		versionCode = pInfo.versionCode;
		} catch (Exception e) {
		}
    	return versionCode;
    }
    
}
