/*
 * Asks PhotoBookAPI for the account's bonus history when the screen is created and shows a
 * progress bar meanwhile. Success and failure both end in showHistory, which fills a two-line list
 * from the JSON array. A failure, or a missing or empty array, shows the empty-state text instead
 * of the list. Replies that arrive once the activity is finishing are ignored.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bonus history of the signed-in account (invite and earn): one row per bonus, with the date,
 * the invited friend and the bonus earned, as the server lists them under "bonus_history".
 */
public class FBYBonusHistoryActivity extends FBYActivity {

    private ListView historyList;
    private TextView emptyText;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fbybonushistory_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(RegionHelper.getString(R.string.history));

        historyList = (ListView) findViewById(R.id.bonus_history_list);
        emptyText = (TextView) findViewById(R.id.bonus_history_empty);
        progressBar = (ProgressBar) findViewById(R.id.progressIndicator);
        loadHistory();
    }

    private void loadHistory() {
        progressBar.setVisibility(View.VISIBLE);
        PhotoBookAPI.getsInstance().bonusHistory(Account.getEmail(), new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                // The reply can arrive after the user has left, and returning here keeps a
                // finishing activity's views untouched.
                if (isFinishing()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // A null result, or one without "bonus_history", is shown the same way as an empty
                // history.
                showHistory(result != null ? result.optJSONArray("bonus_history") : null);
            }

            @Override
            public void onFailed(JSONObject error) {
                if (isFinishing()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                showHistory(null);
            }
        });
    }

    private void showHistory(final JSONArray history) {
        if (history == null || history.length() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
            return;
        }
        emptyText.setVisibility(View.GONE);
        historyList.setVisibility(View.VISIBLE);
        JSONObject[] entries = new JSONObject[history.length()];
        for (int i = 0; i < entries.length; i++) {
            // Elements that are not objects become empty objects, so getView can read fields
            // without null checks. For example, [{"email":"a"}, 5] gives two rows, the second
            // showing only the two-space separator.
            entries[i] = history.optJSONObject(i) != null ? history.optJSONObject(i) : new JSONObject();
        }
        // simple_list_item_2 supplies text1 and text2, and passing text1 as the field id lets
        // ArrayAdapter inflate and recycle each row.
        historyList.setAdapter(new ArrayAdapter<JSONObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base view has already put the object's JSON text into text1, which the next
                // lines overwrite along with text2.
                View view = super.getView(position, convertView, parent);
                JSONObject entry = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(entry.optString("email"));
                ((TextView) view.findViewById(android.R.id.text2)).setText(entry.optString("date") + "  " + entry.optString("bonus"));
                return view;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
