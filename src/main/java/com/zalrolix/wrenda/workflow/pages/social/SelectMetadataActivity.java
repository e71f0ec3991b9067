package com.zalrolix.wrenda.workflow.pages.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;

/**
 * Chooses which social details the captions of a social book show: likes, caption, location and
 * date. It opens with the book's settings in the extras "metadata_likes", "metadata_caption",
 * "metadata_location" and "metadata_date", and Done hands the chosen ones back under the same
 * keys; Up leaves them unchanged.
 */
public class SelectMetadataActivity extends FBYActivity {
    private static final String[] KEYS = {"metadata_likes", "metadata_caption", "metadata_location", "metadata_date"};
    private static final int[] CHECK_BOX_IDS = {R.id.cb_metadata_likes, R.id.cb_metadata_caption,
            R.id.cb_metadata_location, R.id.cb_metadata_date};

    private final CheckBox[] checkBoxes = new CheckBox[KEYS.length];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_metadata);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.TXT_MENU_METADATA);
        for (int i = 0; i < KEYS.length; i++) {
            checkBoxes[i] = (CheckBox) findViewById(CHECK_BOX_IDS[i]);
            checkBoxes[i].setChecked(getIntent().getBooleanExtra(KEYS[i], true));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        NavigationUtils.CommonMenuCreation(menu, R.string.TXT_DONE, R.drawable.ic_action_tick);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (item.getItemId() == R.id.navigate_next) {
            Intent data = new Intent();
            for (int i = 0; i < KEYS.length; i++) {
                data.putExtra(KEYS[i], checkBoxes[i].isChecked());
            }
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
