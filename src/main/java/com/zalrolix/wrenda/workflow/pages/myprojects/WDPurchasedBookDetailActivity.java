/*
 * Shows one purchased book or order, taking each value from the parcelable "book" and "order"
 * extras or, when they are absent, from plain string extras. The book id decides whether the name
 * can be edited: with an id, the name field shows and onCreateOptionsMenu adds a Save item, which
 * onOptionsItemSelected sends to rename. rename posts the trimmed name through PhotoBookAPI. On
 * success it updates the book, sets the static needsRefresh flag, returns the name as the result
 * and finishes; on failure it shows the server's message. A prints order (FPOrder) also gets a
 * button that opens photo review for its album.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.workflow.pages.reviewphoto.ReviewPhotoActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.mode.BaseOrder;
import com.zalrolix.wrenda.mode.FPOrder;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import org.json.JSONObject;

/**
 * One purchased book: its name, cover and order. A photo book's name can be changed here; the new
 * name goes to the server (books rename) and back to the caller as "newBookName". A prints order's
 * photos open here for review.
 */
public class WDPurchasedBookDetailActivity extends FBYActivity {

    public static final int REQUEST_CODE = 1002;

    /**
     * Set when a book was renamed here, so the purchased list reloads on its next resume.
     */
    public static boolean needsRefresh = false;

    /**
     * Null when the caller passed plain string extras; rename then reports the new name only
     * through the result.
     */
    private WDOrder.PurchasedBook book;
    /**
     * Null or empty means nothing can be renamed: the name field is hidden and no Save item is
     * added.
     */
    private String bookId;
    private EditText nameEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_purchased_book_detail_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(RegionHelper.getString(R.string.TXT_MY_ORDERS));

        Intent intent = getIntent();
        // Each value below prefers the parcelable extras and falls back to "BookUID", "BookName",
        // "BookCover" and "OrderId", so callers of either kind are served.
        book = intent.getParcelableExtra("book");
        BaseOrder order = intent.getParcelableExtra("order");
        bookId = book != null ? book.getId() : intent.getStringExtra("BookUID");
        String bookName = book != null ? book.getBook_name() : intent.getStringExtra("BookName");
        String cover = book != null ? book.getCover() : intent.getStringExtra("BookCover");
        String orderId = order != null ? order.getId() : intent.getStringExtra("OrderId");

        nameEdit = (EditText) findViewById(R.id.book_name_edit);
        nameEdit.setText(bookName);
        // Only photo books have a name of their own to change; other orders show no name field.
        nameEdit.setVisibility(TextUtils.isEmpty(bookId) ? View.GONE : View.VISIBLE);

        TextView orderIdView = (TextView) findViewById(R.id.order_id);
        orderIdView.setText(orderId);
        TextView orderDateView = (TextView) findViewById(R.id.order_date);
        // Only a parcelled order carries a date; with plain extras the field is left blank.
        orderDateView.setText(order != null ? order.getDate_ordered() : null);

        // A prints order's photos open for review by the order's album.
        if (order instanceof FPOrder) {
            // The intent is built once here, so every tap opens the same album and order.
            final Intent review = new Intent(this, ReviewPhotoActivity.class).putExtra("album_id", ((FPOrder) order).albumId).putExtra("order_id", orderId);
            View reviewButton = findViewById(R.id.review_photos);
            reviewButton.setVisibility(View.VISIBLE);
            reviewButton.setOnClickListener(v -> startActivity(review));
        }

        ImageView coverView = (ImageView) findViewById(R.id.book_cover);
        // A missing cover URL hides the image view instead of leaving an empty frame.
        if (!TextUtils.isEmpty(cover)) {
            ImageLoader.getInstance().displayImage(cover, coverView);
        } else {
            coverView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!TextUtils.isEmpty(bookId)) {
            // The item id reuses the BTN_SAVE string resource id, which is what
            // onOptionsItemSelected matches against.
            menu.add(0, R.string.BTN_SAVE, 0, RegionHelper.getString(R.string.BTN_SAVE)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves without setting a result, so the caller sees no new name.
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.string.BTN_SAVE) {
            rename();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void rename() {
        // Surrounding spaces are dropped, so a name of only spaces counts as empty and is never
        // sent.
        final String newName = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newName)) {
            nameEdit.setError(RegionHelper.getString(R.string.TXT_BOOK_NAME_EMPTY));
            return;
        }
        PhotoBookAPI.getsInstance().booksRename(bookId, newName, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                // Only the object read from this activity's intent is changed; the caller learns
                // the name from the "newBookName" extra.
                if (book != null) {
                    book.setBook_name(newName);
                }
                // Set before finish so the flag is already true when the purchased list resumes.
                needsRefresh = true;
                Intent data = new Intent();
                data.putExtra("newBookName", newName);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFailed(JSONObject error) {
                // A null error object gives a toast with no text rather than a crash.
                Toast.makeText(WDPurchasedBookDetailActivity.this,
                        error != null ? error.optString(HttpHelper.kResponseMessage) : null, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
