/*
 * Wires up the help and live-chat entry points. It adds a menu item with id 10001 and shows a help
 * bottom sheet carrying the screen name and product type. It also decides, by region and
 * DeveloperPreferences switches, whether a feedback intent should target
 * FeedbackInitScreenActivity.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager.eFreeprints_ProductType;
import com.zalrolix.wrenda.workflow.pages.help.HelpBottomSheetFragment;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackInitScreenActivity;

public class LiveChatHelper {
	
	public static void addLiveChatToOptionMenu(Menu menu) {
		// Item id 10001 in group 0 has no title, so menu handlers must match this id; the icon
		// shows in the action bar only if there is room.
		menu.add(0, 10001, 0, null)
				.setIcon(R.drawable.ic_help_livechat)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	public static void startLiveChatActivity(final FragmentActivity activity, final String screenName, final eFreeprints_ProductType productType) {
		HelpBottomSheetFragment helpBottomSheetFragment = new HelpBottomSheetFragment();
		Bundle args = new Bundle();
		args.putString("screen_name", screenName);
		args.putSerializable("product_type", productType);
		helpBottomSheetFragment.setArguments(args);
		// Arguments are attached before show so the fragment can read them when created; "tag" is
		// its fragment manager tag.
		helpBottomSheetFragment.show(activity.getSupportFragmentManager(),"tag");
		
	}

	/**
	 * Returns true only after pointing the intent at FeedbackInitScreenActivity; on false the
	 * intent's target is left unchanged.
	 */
	public static boolean addLivechatParam(eFreeprints_ProductType product_type, Context context, Intent intent) {
		// In the IN region each product type is checked against its own switch and gets a
		// product_type extra. COMMON prefers FP, then PB: e.g. with only the PB switch on, COMMON
		// yields PB.
		if (RegionHelper.isIN()) {
			if (product_type == eFreeprints_ProductType.FP && DeveloperPreferences.FP_SWITCH_ENABLE_LIVE_CHAT) {
				intent.putExtra("product_type", eFreeprints_ProductType.FP);
				intent.setClass(context, FeedbackInitScreenActivity.class);
				return true;
			} else if (product_type == eFreeprints_ProductType.PB && DeveloperPreferences.PB_SWITCH_ENABLE_LIVE_CHAT) {
				intent.putExtra("product_type", eFreeprints_ProductType.PB);
				intent.setClass(context, FeedbackInitScreenActivity.class);
				return true;
			} else if (product_type == eFreeprints_ProductType.COMMON) {
				if (DeveloperPreferences.FP_SWITCH_ENABLE_LIVE_CHAT) {
					intent.putExtra("product_type", eFreeprints_ProductType.FP);
					intent.setClass(context, FeedbackInitScreenActivity.class);
					return true;
				} else if (DeveloperPreferences.PB_SWITCH_ENABLE_LIVE_CHAT) {
					intent.putExtra("product_type", eFreeprints_ProductType.PB);
					intent.setClass(context, FeedbackInitScreenActivity.class);
					return true;
				}
			}
			return false;
		} else {
			// Outside IN a single switch decides, and no product_type extra is added.
			if (DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT) {
				intent.setClass(context, FeedbackInitScreenActivity.class);
				return true;
			}
		}
		return false;
	}

}
