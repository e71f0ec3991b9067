package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PhotoBookManager;

/**
 * Renames a book in progress. Started by LocalPhotoBookAdapter with the book's "BookUID" and
 * "BookName"; Save stores the new name on the book and returns it as "NewBookName".
 */
public class WDMyProjectsRenameActivity extends FBYActivity {

    public static final int REQUEST_CODE_RENAME = 1001;

    private EditText nameEdit;
    private String bookUid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_myprojects_rename_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(RegionHelper.getString(R.string.TXT_RENAME_BOOK));

        bookUid = getIntent().getStringExtra("BookUID");
        nameEdit = (EditText) findViewById(R.id.book_name_edit);
        String bookName = getIntent().getStringExtra("BookName");
        if (bookName != null) {
            nameEdit.setText(bookName);
            nameEdit.setSelection(bookName.length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.string.BTN_SAVE, 0, RegionHelper.getString(R.string.BTN_SAVE)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.string.BTN_SAVE) {
            saveName();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty name is refused and keeps the screen open.
     */
    private void saveName() {
        String newName = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newName)) {
            nameEdit.setError(RegionHelper.getString(R.string.TXT_BOOK_NAME_EMPTY));
            return;
        }
        PhotoBookManager.getInstance().updatePhotoBookName(bookUid, newName);
        Intent data = new Intent();
        data.putExtra("NewBookName", newName);
        setResult(RESULT_OK, data);
        finish();
    }
}
