/*
 * Shows a screen that lists the social photo sources, Instagram then Facebook, as rows inflated
 * into a container. Tapping a row opens WDSelectMonthActivity with that source's title. In
 * onCreate, initData fills the item list first, then one row is inflated per item, and
 * initViewData sets each row's logo, name and intro from resource ids. The Up button closes the
 * screen.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.social.WDSelectMonthActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectSocialSiteActivity extends FBYActivity {

	/**
	 * The rows appear in the order of this list.
	 */
	private List<SelectSocialSiteItem> socialSiteItems = new ArrayList<>();
	private LinearLayout socialContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_social_site);
		
		ActionBar bar = getSupportActionBar();
		// The Up arrow and the title are set only when an action bar exists.
		if (bar!=null) {
			bar.setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.SELECT_SOCIAL_SITE_TITLE);
		}
		
		// Must run before the loop below, which makes one row per entry in socialSiteItems.
		initData();
		socialContainer = (LinearLayout) findViewById(R.id.social_site_container);
		for(final SelectSocialSiteItem socialSiteItem : socialSiteItems){
			View item = View.inflate(this, R.layout.activity_select_social_site_item, null);
			// The item is stored as the row's tag so a click handler can read it back from the
			// view.
			item.setTag(socialSiteItem);
			item.setOnClickListener(new SocialSiteItemListener());
			socialContainer.addView(item);
			
			initViewData(item, socialSiteItem);
			
			// A View holds only one click listener, so this one replaces the
			// SocialSiteItemListener set above and handles the taps.
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(SelectSocialSiteActivity.this, WDSelectMonthActivity.class);
					// The extra carries the source's title string, not the Source value itself.
					intent.putExtra("PHOTO_SOURCE", socialSiteItem.photoSource.getTitle());
					startActivity(intent);
				}
			});
		}
	}

	private void initViewData(View item, SelectSocialSiteItem socialSiteItem) {
		ImageView logo = (ImageView) item.findViewById(R.id.social_site_photo_logo);
		logo.setImageResource(socialSiteItem.item_logo);
		TextView name = (TextView) item.findViewById(R.id.social_site_photo_name);
		name.setText(socialSiteItem.item_name);
		TextView intro = (TextView) item.findViewById(R.id.social_site_source_intro);
		intro.setText(socialSiteItem.item_intro);
	}

	@Override
	protected void release() {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity, but the item is still passed on to super.
		if (item.getItemId()==android.R.id.home)
			finish();
		
		return super.onOptionsItemSelected(item);
	}
	
	private void initData() {
		// Clearing first means a second call rebuilds the two items instead of adding duplicates.
		if(socialSiteItems.size() > 0){
			socialSiteItems.clear();
		}
		SelectSocialSiteItem instagram = new SelectSocialSiteItem(Source.Instagram, R.drawable.ic_instagram, R.string.TXT_SETTINGS_INSTAGRAM, R.string.SELECT_SOCIAL_SITE_INSTAGRAM_INTRO);
		SelectSocialSiteItem facebook = new SelectSocialSiteItem(Source.Facebook, R.drawable.ic_facebook, R.string.TXT_SETTINGS_FACEBOOK, R.string.SELECT_SOCIAL_SITE_FACEBOOK_INTRO);
		socialSiteItems.add(instagram);
		socialSiteItems.add(facebook);
	}
	
	/**
	 * Holds one source plus three resource ids: a drawable for the logo and strings for the name
	 * and intro.
	 */
	private final class SelectSocialSiteItem {
		private int item_logo;
		private int item_name;
		private int item_intro;
		private Source photoSource;
		
		public SelectSocialSiteItem(Source ss, int logo, int name, int intro) {
			photoSource = ss;
			item_logo = logo;
			item_name = name;
			item_intro = intro;
		}
	}
	
	private final class SocialSiteItemListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			// Reads back the item stored in the row's tag during onCreate.
			SelectSocialSiteItem item = (SelectSocialSiteItem) view.getTag();
		}
	}
}
