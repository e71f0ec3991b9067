/*
 * Shows a dialog built from the inprogressalert layout with three buttons. Edit and duplicate call
 * the matching ChoiceCallback method and then dismiss the dialog, while cancel only dismisses it.
 * The click listeners reach the dialog through the InProgressDialog holder, whose field is filled
 * in only after the builder creates the dialog.
 */
package com.zalrolix.wrenda.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalrolix.fpin.R;

public class InProgressDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    private AlertDialog dialog;

    public static void show(Activity activity, final ChoiceCallback choiceCallback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The holder is created before the listeners so they can capture it; its dialog field
        // stays null until after create.
        final InProgressDialog inProgress = new InProgressDialog();
        LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.inprogressalert, null);
        // If inflation returns null, no buttons are wired and an empty dialog is still shown.
        if (layout != null) {
            Button btnEdit = (Button) layout.findViewById(R.id.editphotobook);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (choiceCallback != null) {
                        // The callback runs before dismissal, so it sees the dialog still open;
                        // with a null callback the button just dismisses.
                        choiceCallback._handleEditChoice();
                    }
                    if (inProgress.dialog != null) {
                        inProgress.dialog.dismiss();
                    }
                }
            });
            Button btnDuplicate = (Button) layout.findViewById(R.id.duplicatephotobook);
            btnDuplicate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (choiceCallback != null) {
                        choiceCallback._handleDuplicateChoice();
                    }
                    if (inProgress.dialog != null) {
                        inProgress.dialog.dismiss();
                    }
                }
            });
            Button btnCancel = (Button) layout.findViewById(R.id.cancelphotobook);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (inProgress.dialog != null) {
                        inProgress.dialog.dismiss();
                    }
                }
            });
            builder.setView(layout);
        }

        inProgress.dialog = builder.create();
        // Unlike the locked-book dialog, this one stays cancelable by back press or an outside
        // tap, and that path calls no callback.
        inProgress.dialog.show();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }

    /**
     * The caller implements this to act on the edit or duplicate choice; neither method is called
     * when the user cancels.
     */
    public interface ChoiceCallback {
        void _handleEditChoice();

        void _handleDuplicateChoice();
    }
}
