/*
 * Shows a contact-us screen with up to three order-change questions (edit book, change address,
 * cancel order) as tappable rows, each opening the purchased-projects screen in a matching mode.
 * onCreate loads the titles, sets the action-bar title from the "title" extra, then inflates one
 * row per title into a container, adding dividers and top or bottom backgrounds. Each row keeps
 * its original index, so its title, icon and the mode string sent on click stay aligned even when
 * a row is skipped.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsPurchasedActivity;

public class FeedbackQuestionTempActivity extends FBYActivity {
    private String[] questionTitles = null;
    /**
     * Parallel to questionTitles by index; both arrays must keep the same length and order,
     * because setupQuestionItem picks the icon using the title's index.
     */
    private int[] questionIcons = { R.drawable.edit_book_icon, R.drawable.change_shipping_address_icon, R.drawable.cancel_order_icon };

    private LinearLayout questionContainer;

    @Override
    protected void release() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedbackquestiontemp);

        // The titles are filled from string resources only once per instance.
        if (questionTitles == null) {
            questionTitles = new String[] { getResources().getString(R.string.CONTACT_US_EDIT_BOOK),
                    getResources().getString(R.string.CONTACT_US_CHANGE_ADDRESS),
                    getResources().getString(R.string.CONTACT_US_CANCEL_ORDER) };
        }

        Bundle extras = getIntent().getExtras();
        // The title and up button are applied only when extras exist and an action bar is present.
        if (extras != null) {
            String titleStr = extras.getString("title");

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setTitle(titleStr);
            }
        }

        final View view = findViewById(R.id.activity_feedbackcontent);

        TextView detailsTitle = (TextView) view.findViewById(R.id.contactUsQuestionTitle);
        detailsTitle.setText(getResources().getString(R.string.CONTACT_US_WHAT_CHANGE));

        questionContainer = (LinearLayout) view.findViewById(R.id.contactUsQuestionContainer);
        if (questionContainer != null) {
            for (int i =0 ;i < questionTitles.length;i++) {
                // In the IN region, customers who are not photo-book purchasers do not get the
                // edit-book row; the row is found by comparing title text, ignoring case.
                if (RegionHelper.isIN() && Account.isPhotoBookPurchaser() == false) {
                    if (RegionHelper.getString(R.string.CONTACT_US_EDIT_BOOK).equalsIgnoreCase(questionTitles[i])) {
                        continue;
                    }
                }

                LinearLayout questionView = (LinearLayout) View.inflate(this, R.layout.contact_us_item, null);
                if (questionView != null) {
                    // The tag carries the title, and setupQuestionItem reads it back as the row
                    // text.
                    questionView.setTag(questionTitles[i]);
                    questionView.setOnClickListener(new QuestionClickListener(i));
                    setupQuestionItem(questionView, i);
                    questionContainer.addView(questionView);

                    // Because dividers also count as children, a child count of 1 is true only for
                    // the first row added. With all three rows: row 0 gets the top background and
                    // a divider, row 1 a divider, and row 2 the bottom background. With edit-book
                    // skipped, row 1 becomes the top row and row 2 the bottom row.
                    if (questionContainer.getChildCount() == 1) {
                        questionView.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                        addDivider(questionContainer);

                    } else if (i == questionTitles.length - 1) {
                        questionView.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                    } else {
                        addDivider(questionContainer);
                    }
                }

            }

        }

    }

    /**
     * which is the row's original index in questionTitles, not its position in the container.
     */
    private void setupQuestionItem(LinearLayout questionView, int which) {
        ImageView questionIconView = (ImageView) questionView.findViewById(R.id.contactUsQuestionIcon);
        questionIconView.setImageResource(questionIcons[which]);

        TextView questionTextView = (TextView) questionView.findViewById(R.id.contactUsQuestionText);
        questionTextView.setText(questionView.getTag().toString());

    }

    private void addDivider(LinearLayout questionContainer) {
        TextView dividerView = new TextView(this);
        // Makes a 1dp-high divider, converted to pixels.
        dividerView.setHeight(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0f));
        dividerView.setBackgroundColor(ContextCompat.getColor(this, R.color.contact_us_border));
        questionContainer.addView(dividerView);
    }

    private final class QuestionClickListener implements View.OnClickListener {
        /**
         * Original title index, mapped to a mode string in onClick.
         */
        private int position = 0;

        public QuestionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(FeedbackQuestionTempActivity.this, WDMyProjectsPurchasedActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Index 0 means "edit", 1 "shippingaddress" and 2 "cancel"; any other index would send
            // no mode.
            if (this.position == 0) {
                intent.putExtra("selectOrderstate", "edit");
            } else if (this.position == 1) {
                intent.putExtra("selectOrderstate", "shippingaddress");
            } else if (this.position == 2) {
                intent.putExtra("selectOrderstate", "cancel");
            }
            // Marks that the purchased-projects screen was opened from contact us.
            intent.putExtra("from_where", "from_contact_us");

            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up calls the base back handling directly, then still falls through to super and
            // returns its result.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
