/*
 * Sends the user back to the app's start activity, the class returned by
 * BaseStartActivity.getWorkingStartActivity(), with a fade-in transition. Each navigation variant
 * first writes the requested landing or settings flags into BaseStartActivity's static fields and
 * then launches with FLAG_ACTIVITY_CLEAR_TOP. The locked-book dialog ends in one of these
 * navigations.
 */
package com.zalrolix.wrenda.tools;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;

public class ActivityNavigator {

    public static void switchToHomeActivity(final FBYActivity activity) {
        // Delegates with displayLandingPage false, so pendingHomeReturn is reset rather than left
        // over from an earlier call.
        switchToHomeActivity(activity, false);
    }

    public static void switchToHomeActivity(final FBYActivity activity, boolean displayLandingPage) {
        // The flag travels through a static field rather than the intent, so it must be set before
        // startActivity.
        BaseStartActivity.pendingHomeReturn = displayLandingPage;
        Intent intent = new Intent(activity, BaseStartActivity.getWorkingStartActivity());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // With CLEAR_TOP, if the start activity is already in the task, the activities above it
        // are finished instead of a new copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    public static void switchToHomeActivity(FBYActivity activity, boolean displayLandingPage, boolean refreshPo) {
        BaseStartActivity.pendingHomeReturn = displayLandingPage;
        Intent intent = new Intent(activity, BaseStartActivity.getWorkingStartActivity());
        // This variant differs from the two-argument one only by this "refreshPO" boolean extra.
        intent.putExtra("refreshPO", refreshPo);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    public static void switchToHomeActivityLanguageUpdated(FBYActivity activity, boolean displayLandingPage, boolean displaySettingsPage){
        BaseStartActivity.pendingHomeReturn = displayLandingPage;
        // Unlike the other variants, this one also sets pendingSettingsReturn; the others leave
        // that field untouched.
        BaseStartActivity.pendingSettingsReturn = displaySettingsPage;
        Intent intent = new Intent(activity, BaseStartActivity.getWorkingStartActivity());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }


    public static void showPBIsLockedDialog(final FBYActivity activity, final String lockedPreview) {
        // The dialog is not cancelable, so the only way out is OK, which dismisses it and returns
        // home with the landing page and refreshPO both true.
        new AlertDialog.Builder(activity).setMessage(lockedPreview)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switchToHomeActivity(activity, true, true);
                    }
                }).setCancelable(false).create().show();
    }
}
