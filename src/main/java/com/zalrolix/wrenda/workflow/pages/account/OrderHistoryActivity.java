/*
 * Shows the signed-in account's past orders as a tappable list. onCreate sets up the screen and,
 * if the list view exists, loadOrderHistory shows a progress dialog and asks PhotoBookAPI for the
 * orders of the account's email. On success the "orders" array goes to showOrders, which dismisses
 * the dialog and installs a fresh OrderHistoryAdapter that keeps the orders in reverse order; on
 * failure the dialog is dismissed and the server's message is toasted. Tapping a row opens
 * OrderSummaryActivity with that order's id, and a notification_info intent extra is shown in a
 * dialog.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"HandlerLeak", "HandlerLeak"})
public class OrderHistoryActivity extends FBYActivity {
	// Holds this activity, set in onCreate; the progress dialog, the adapter's inflater and the
	// tracking call in onResume all use it.
	private Context	context;

	private ListView	listView;
	// Replaced on each successful load; onListItemClick reads its reversed array so a tapped
	// position maps to the order shown in that row.
	private OrderHistoryAdapter adapter;
	
	// Shared by loadOrderHistory, which creates it, and by showOrders and onFailed, which each
	// dismiss it and set it to null.
	private ProgressDialog progressDialog;

	private AsyncTask<Void, Void, Void> loadTask = null;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any setup exception is sent to analytics instead of crashing, and the notification check
		// below still runs.
		try {
			context = this;

			setContentView(R.layout.fbyorderhistory_activity);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(R.string.TXT_MY_BOOKS);
			}
			listView = (ListView)findViewById(R.id.account_order_history_ListView);
			// Loading is started only when the list exists, because showOrders writes into
			// listView.
			if (listView != null) {
				loadOrderHistory();
			}
			
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}
		showNotificationIfNeeded(getIntent());
	}

	// Acts only when the launching intent carries a notification_info extra; the OK button has no
	// listener, so it just closes the dialog.
	private void showNotificationIfNeeded(Intent intent){
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if(extras.containsKey("notification_info")){
				String notificationInfo = extras.getString("notification_info");
				AppLogger.i("OrderHistoryActivity", "processNotification: " + notificationInfo);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
				.setMessage(notificationInfo)
				.setPositiveButton(R.string.TXT_OK, null);
				
				builder.show();
				
				PreferenceStore.instance().putBoolean("hasShownNotificationDialog",true);
			}
		}
	}


    // Forwards list taps to onListItemClick, casting the AdapterView to the ListView it comes
    // from.
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            OrderHistoryActivity.this.onListItemClick((ListView)av, v, position, id);
        }
    };

    // Opens the order summary for the order id carried in the message
    private Handler orderSummaryHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Intent intent = new Intent(OrderHistoryActivity.this, OrderSummaryActivity.class);
            intent.putExtra("orderId", (String) message.obj);
            OrderHistoryActivity.this.startActivity(intent);
        }
    };

	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// Indexes the adapter's reversed array: for a server array [A, B, C], position 0 is C.
			// optString yields an empty id when the order has none.
			JSONObject orderItem = (JSONObject)adapter.orders.get(position);
			Intent intent = new Intent(OrderHistoryActivity.this, OrderSummaryActivity.class);
			intent.putExtra("orderId", orderItem.optString("id"));
			startActivity(intent);
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		TrackerHelper.sendTaplyticsView(context, "Account-OrderHistory");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
    @Override
    protected void release() {
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		
		
		
		// Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            finish();
        }
        
		return true;
    }

	private void loadOrderHistory() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
		progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
		progressDialog.show();
		
		// The request is made only for a logged-in account, whose email selects the orders.
		if (Account.hasLogin()) {
			PhotoBookAPI.getsInstance().orderHistory(Account.getEmail(), new PhotoBookAPI.APICallBack() {
				
				@Override
				public void onSuccess(JSONObject responseObj) {
					// optJSONArray gives null when "orders" is missing or not an array; the
					// adapter then holds an empty list.
					JSONArray orders = responseObj.optJSONArray("orders");
					showOrders(orders);
				}
				
				@Override
				public void onFailed(JSONObject responseObj) {
					// The null check keeps the dialog from being dismissed twice.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					ToastHelper.makeText(OrderHistoryActivity.this, responseObj.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}


	private void showOrders(JSONArray orders) {
		// The response can arrive after the activity has started finishing; returning here avoids
		// touching its views.
		if (isFinishing()) {
			return;
		}
		
		progressDialog.dismiss();
		progressDialog = null;
		
		// The click listener is attached only once data exists, so no tap can reach a null
		// adapter.
		listView.setOnItemClickListener(itemClickListener);
		
		adapter = new OrderHistoryAdapter(orders);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newconfig) {
		try {
			super.onConfigurationChanged(newconfig);
		}
		catch(Exception e) {
			PhotobookLogger.error(e.toString());
		}
	}
    
    // Backs the list with a JSONArray fixed at construction; the observer methods do nothing
    // because a reload builds a new adapter instead of changing this one.
    class OrderHistoryAdapter implements ListAdapter {
    	private LayoutInflater inflater = null;
    	private JSONArray orders = null;

    	// Keeps the orders in reverse order
    	public OrderHistoryAdapter(JSONArray orders) {
    		inflater = LayoutInflater.from(context);
    		this.orders = new JSONArray();
    		// Copies back to front: for three orders index is 2 and i runs 0 to 2, reading entries
    		// 2, 1, 0. An entry that is not an object is skipped, leaving a shorter list.
    		if (orders != null && orders.length()> 0) {
    			int index = orders.length() - 1;
    			for (int i = 0; i < orders.length(); i++) {
					try {
						JSONObject order = orders.getJSONObject(index - i);
						this.orders.put(order);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
    		}
    	}
    	
    	// Layout the cell item
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View view = convertView;
    		// With a single view type, any recycled view has the cell layout, so it is reused as
    		// is.
    		if (view == null) {
    			view = inflater.inflate(R.layout.account_order_history_cell, parent, false);
    		}
    		
    		try {
    			// A missing key makes get throw JSONException, which is printed and the cell
    			// returned without the remaining fields set.
    			JSONObject order = (JSONObject)orders.get(position);
    			TextView timeTV = (TextView)view.findViewById(R.id.order_history_time);
    			timeTV.setText((String)order.get("date_ordered"));
    			
    			TextView idTV = (TextView)view.findViewById(R.id.order_history_orderid);
    			// An id of 123 is shown as "(#123)".
    			idTV.setText(String.format(Locale.getDefault(), "(#%s)", order.get("id")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		return view;
    	}
    	
		/***********************************************************************/
		// Implementation of Adapter
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the order, which is why onListItemClick reads the
			// orders array directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public int getCount() {
			// The count follows the reversed copy, so rows match the orders that survived the
			// copy.
			return orders == null ? 0 : orders.length();
		}
		
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

    }
    

    
}
