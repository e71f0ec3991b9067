package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Intent;
import android.os.Bundle;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;

/**
 * Entry of live chat (help sheet, live chat menu items): starts FeedbackLiveChatActivity with the
 * extras it was given ("product_type", "screen_name", "is_popup_from_livehelp") and closes.
 */
public class FeedbackInitScreenActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, FeedbackLiveChatActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        finish();
    }
}
