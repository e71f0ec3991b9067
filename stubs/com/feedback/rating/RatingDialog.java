// Stand-in for a rate-this-app library. showInitFeedbackDialog first asks whether the user likes the
// app: "yes" leads to the rating prompt (rate opens the app's store page, "no thanks" stops asking,
// "later" starts counting again); "no" asks whether to send feedback. run() counts the launches and
// shows the question once the minimum launches and days are reached, unless the user rated or
// declined before.
package com.feedback.rating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RatingDialog {
    private static final String PREFERENCES_NAME = "rating_dialog";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";
    private static final String KEY_DONE = "done";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;
    private final SharedPreferences preferences;
    private AdditionalListener additionalListener;
    private String dialogTitle;
    private String dialogMessage;
    private String positiveButton;
    private String negativeButton;
    private String neutralButton;
    private int minimumLaunches;
    private int minimumDays;

    /**
     * What the user answered. The handle methods run after the dialog's own action.
     */
    public interface AdditionalListener {
        void handlePositive();

        void handleNegative();

        void handleNeutral();

        void handleFeedBackPositive();

        void handleFeedBackNegative();
    }

    public RatingDialog(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setAdditionalListener(AdditionalListener listener) {
        additionalListener = listener;
    }

    public void setDialogTitle(String title) {
        dialogTitle = title;
    }

    public void setDialogMessage(String message) {
        dialogMessage = message;
    }

    public void setPositiveBtn(String text) {
        positiveButton = text;
    }

    public void setNegativeBtn(String text) {
        negativeButton = text;
    }

    public void setNeutralBtn(String text) {
        neutralButton = text;
    }

    /**
     * The prompt is due after minimumLaunches launches and minimumDays days since the first
     * launch counted; the reminder minimums are not used.
     */
    public void setPromptMinimums(int minimumLaunches, int minimumDays, int reminderLaunches, int reminderDays) {
        this.minimumLaunches = minimumLaunches;
        this.minimumDays = minimumDays;
    }

    /**
     * Counts this launch and shows the question when it is due.
     */
    public void run() {
        if (preferences.getBoolean(KEY_DONE, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long firstLaunchTime = preferences.getLong(KEY_FIRST_LAUNCH_TIME, now);
        int launches = preferences.getInt(KEY_LAUNCHES, 0) + 1;
        preferences.edit().putInt(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH_TIME, firstLaunchTime).apply();
        if (launches >= minimumLaunches && now - firstLaunchTime >= minimumDays * DAY_MILLIS) {
            showInitFeedbackDialog();
        }
    }

    public void showInitFeedbackDialog() {
        new AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setMessage("Do you like this app?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRatingDialog();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFeedbackDialog();
                    }
                })
                .show();
    }

    private void showRatingDialog() {
        new AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        markDone();
                        openStorePage();
                        if (additionalListener != null) {
                            additionalListener.handlePositive();
                        }
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        markDone();
                        if (additionalListener != null) {
                            additionalListener.handleNegative();
                        }
                    }
                })
                .setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().remove(KEY_LAUNCHES).remove(KEY_FIRST_LAUNCH_TIME).apply();
                        if (additionalListener != null) {
                            additionalListener.handleNeutral();
                        }
                    }
                })
                .show();
    }

    private void showFeedbackDialog() {
        new AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setMessage("Would you like to tell us what we can do better?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        markDone();
                        if (additionalListener != null) {
                            additionalListener.handleFeedBackPositive();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (additionalListener != null) {
                            additionalListener.handleFeedBackNegative();
                        }
                    }
                })
                .show();
    }

    private void markDone() {
        preferences.edit().putBoolean(KEY_DONE, true).apply();
    }

    private void openStorePage() {
        Uri storePage = Uri.parse("market://details?id=" + context.getPackageName());
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, storePage).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // No store app on this device: there is nowhere to rate.
        }
    }
}
