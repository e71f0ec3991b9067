package com.zalrolix.wrenda.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.zalrolix.fpin.R;

/**
 * Singleton that decides, per call, whether to show the system permission prompt or send the user
 * to the app's settings page. A "permission" preferences file records which permissions have been
 * asked for at least once. The system rationale check alone returns false both before the first
 * request and after a permanent denial, so it cannot tell those two cases apart.
 */
public class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();

    private static PermissionManager instance = new PermissionManager();

    private PermissionManager() {

    }

    public static PermissionManager getInstance() {
        if (null == instance) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Check Permission
     */
    public boolean checkSelfPermission(Context context, String permission) {

        return (ContextCompat.checkSelfPermission(
                context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check Permission
     */
    public boolean checkSelfPermission(Context context, String[] permissionArray) {
        // An empty array never enters the loop and returns true.
        for (String permission : permissionArray) {

            if (ContextCompat.checkSelfPermission(
                    context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Verify Permission
     */
    public boolean verifyPermission(int[] grantResults) {

        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Request Permission for Shouwing Rational, only use it when RationaleCallback not needed.
     */

    public void requestPermissions(Activity activity,
                                   String[] permission,
                                   int requestCode,
                                   boolean willShowRationaleDialog) {
        // In the variants without a callback, a permanently denied permission is handled only when
        // willShowRationaleDialog is true, and then the settings page opens directly with no
        // dialog. When it is false, the call does nothing.
        if (null == activity || null == permission) {
            AppLogger.error(TAG,"requestPermissions: permission == null");
            return;
        }

        // For the first time, system MUST show the dialog to ask for a specific permission;
        // if it's never been called before, just call the requestPermissions,
        // otherwise, check if the permission has been denied.
        if (isFirstRequest(activity, permission)) {

            // Flags are saved right after asking, whatever the user answers, so they mean "asked
            // before", not "granted".
            ActivityCompat.requestPermissions(activity,
                    permission,
                    requestCode);

            // Save request status to preference
            savePermissionFlags(activity, permission);

        } else {

            // isDenied stays true only if no permission in the array offers a rationale. A single
            // item that does sends the whole array through the system prompt again. An empty array
            // also leaves it true.
            boolean isDenied = true;
            for (String item : permission) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, item)) {
                    isDenied = false;
                }
            }

            // Once denied, advice to get to the settings page.
            if (isDenied) {

                if (willShowRationaleDialog) {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // "package:" plus the package name opens the details page of this app.
                    i.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(i);
                }

            } else {

                ActivityCompat.requestPermissions(activity,
                        permission,
                        requestCode);

                // Save request status to preference
                savePermissionFlags(activity, permission);

            }
        }
    }

    /**
     * Request Permission for Shouwing Rational by Fragment, only use it when RationaleCallback not needed.
     */

    public void requestPermissions(Fragment fragment,
                                   String[] permission,
                                   int requestCode,
                                   boolean willShowRationaleDialog) {
        if (null == fragment || null == fragment.getActivity() || null == permission) {
            AppLogger.error(TAG,"requestPermissions: permissions == null");
            return;
        }

        // For the first time, system MUST show the dialog to ask for a specific permission;
        // if it's never been called before, just call the requestPermissions,
        // otherwise, check if the permission has been denied.
        if (isFirstRequest(fragment.getContext(), permission)) {

            fragment.requestPermissions(
                    permission,
                    requestCode);

            // Save request status to preference
            savePermissionFlags(fragment.getActivity(), permission);

        } else {

            boolean isDenied = true;
            for (String item : permission) {

                if (fragment.shouldShowRequestPermissionRationale(item)) {
                    isDenied = false;
                }
            }

            // Once denied, advice to get to the settings page.
            if (isDenied) {
                if (willShowRationaleDialog) {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.parse("package:" + fragment.getContext().getPackageName()));
                    fragment.startActivity(i);
                }

            } else {

                fragment.requestPermissions(
                        permission,
                        requestCode);

                // Save request status to preference
                savePermissionFlags(fragment.getActivity(), permission);

            }
        }
    }

    /**
     * Request Permission for Shouwing Rational by Fragment
     */

    public void requestPermissions(final Fragment fragment,
                                   String[] permission,
                                   int requestCode,
                                   String  explain,
                                   boolean willShowRationaleDialog,
                                   final RationaleCallback callback) {
        // Same decision flow as the other Fragment variant, but a permanent denial shows an
        // explanation dialog first and reports the user's choice to callback. The callback is
        // never called on the first-request or rationale paths.
        if (null == fragment || null == fragment.getActivity() || null == permission) {
            AppLogger.error(TAG, "requestPermissions: permission == null");
            return;
        }

        // For the first time, system MUST show the dialog to ask for a specific permission;
        // if it's never been called before, just call the requestPermissions,
        // otherwise, check if the permission has been denied.
        if (isFirstRequest(fragment.getContext(), permission)) {

            fragment.requestPermissions(
                    permission,
                    requestCode);

            // Save request status to preference
            savePermissionFlags(fragment.getActivity(), permission);

        } else {

            boolean isDenied = true;
            for (String item : permission) {

                if (fragment.shouldShowRequestPermissionRationale(item)) {
                    isDenied = false;
                }
            }

            // Once denied, advice to get to the settings page.
            if (isDenied) {

                if (willShowRationaleDialog) {

                    // explain is the argument formatted into TXT_PERMISSION_EXPLANATION.
                    new AlertDialog.Builder(fragment.getContext())
                            .setTitle(fragment.getContext().getResources().getString(R.string.TXT_PROMPT))
                            .setMessage(String.format(fragment.getContext().getResources()
                                    .getString(R.string.TXT_PERMISSION_EXPLANATION),explain))
                            .setNegativeButton(R.string.TXT_CANCEL, new DialogInterface
                                    .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (callback != null) {
                                                callback.onCancelClicked();
                                            }
                                        }
                                    })
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface
                                    .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The callback runs before the settings page is
                                            // started.
                                            if (callback != null) {
                                                callback.onOKClicked();
                                            }

                                            Intent i = new Intent(Settings
                                                    .ACTION_APPLICATION_DETAILS_SETTINGS);
                                            i.setData(Uri.parse("package:" + fragment.getContext()
                                                    .getPackageName()));
                                            fragment.startActivity(i);
                                        }
                                    })
                            .create()
                            .show();
                }

            } else {

                fragment.requestPermissions(
                        permission,
                        requestCode);

                // Save request status to preference
                savePermissionFlags(fragment.getActivity(), permission);

            }
        }
    }

    /**
     * Set Permission Status with Preference
     */
    private void savePermissionFlags(Activity activity, String[] permission) {
        if (null == activity) {
            AppLogger.error(TAG, "setPreference: activity == null");
            return;
        }

        // Save permission flag.
        boolean flag;
        // Flags are only ever set to true, never cleared, so once a permission has been asked for
        // it is never again treated as a first request. Each new flag is written with commit(),
        // which blocks until it is saved.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("permission", Context.MODE_PRIVATE);

        for (String item : permission) {
            flag = sharedPreferences.getBoolean(item, false);
            if (!flag) {
                sharedPreferences.edit().putBoolean(item, true).commit();
            }
        }
    }

    /**
     * First time to request permission.
     *
     * @return If contains any non-request-before permission, return true, else return false;
     */
    public boolean isFirstRequest(Context context, String[] permissions) {
        // Null or empty input returns false, which sends the requestPermissions callers down the
        // "asked before" path.
        if (null == permissions || null == permissions || 0 == permissions.length) {
            AppLogger.error(TAG, "isFirstRequest: permissions == null");
            return false;
        }

        SharedPreferences preference = context.getSharedPreferences("permission", Context.MODE_PRIVATE);

        boolean flag;
        // One never-asked permission is enough to make the whole array a first request.
        for (String item : permissions) {
            flag = preference.getBoolean(item, false);
            if (!flag) {
                return true;
            }
        }

        return false;
    }

    /**
     * You MUST implement this interface to handle the whole process of requesting permissions.
     */
    public interface RationaleCallback {

        public void onOKClicked();

        public void onCancelClicked();
    }
}
