/*
 * A tab bar with three entries, photos, posters and easel panels, each made of an icon and a label
 * from the inflated layout. The constructor picks the fonts and shrinks the label text when the
 * system font scale is large. It then highlights the current group and wires one click handler per
 * tab. Each handler updates the shared groupType field, calls setSizeViewFocus to recolor the
 * labels and swap the icons, then reports the old and new type to the TypeViewClickListener.
 * groupType is read by the handlers and setSizeViewFocus, and changed by the handlers and
 * setGroupType.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.tools.AppLogger;

import java.lang.reflect.InvocationTargetException;

public class SizesTypeBar extends RelativeLayout {

	/**
	 * Listener
	 */
	public interface TypeViewClickListener{
		/**
		 * This is called after the highlight has already moved to newType. oldType and newType
		 * always differ, because a tap on the current group is ignored.
		 */
		void onTypeViewClick(final int oldType, final int newType);
	}
	
	/** Views **/
	private LayoutInflater inflater;
	private ImageView photoIcon;
	private TextView photoLabel;
	private ImageView posterIcon;
	private TextView posterLabel;
	private ImageView easelIcon;
	private TextView easelLabel;
	/**
	 * The font scale is read once in the constructor and is 1.0 when the lookup fails.
	 */
	protected float systemFontScale;
	
	// 0 = photos, 1 = posters, 2 = easel panels
	private int groupType = 0; // default is photos
	
	Typeface mediumTypeface = null;
	Typeface regularTypeface = null;

	/**
	 * This is the label size in sp before any font-scale reduction.
	 */
	private int baseTextSize = 11;
	
	/** Listeners **/
	protected TypeViewClickListener clickListener = null;
	
	/**
	 * Constructor
	 */
	public SizesTypeBar(Context context, TypeViewClickListener click) {
		super(context);
		
		// This may be null, and with no listener every tab tap is ignored and the selection never
		// changes.
		this.clickListener = click;
		
		// Load fonts
		if (TypefaceCache.medium != null){
			mediumTypeface = TypefaceCache.medium;
		} else{
			mediumTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_MEDIUM);
		}
		
		if (TypefaceCache.medium != null){
			regularTypeface = TypefaceCache.regular;
		} else{
			regularTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_REGULAR);
		}
		
		// Inflate
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the layout to this view must come before the findViewById calls below, which
		// look up its inflated children.
		inflater.inflate(R.layout.selectsize_typebar, this, true);
		
		// Views
		photoIcon = (ImageView)findViewById(R.id.img_photo);
		photoLabel = (TextView)findViewById(R.id.txt_photo);
		posterIcon = (ImageView)findViewById(R.id.img_poster);
		posterLabel = (TextView)findViewById(R.id.txt_poster);
		easelIcon = (ImageView)findViewById(R.id.img_easel);
		easelLabel = (TextView)findViewById(R.id.txt_easel);
		// Without a cached or loaded medium font, the labels keep the typeface set by the layout.
		if (mediumTypeface != null) {
			photoLabel.setTypeface(mediumTypeface);
			posterLabel.setTypeface(mediumTypeface);
			easelLabel.setTypeface(mediumTypeface);
		}
		
		// Adjust text size according to system font scale setting
		systemFontScale = getSystemFontScale();
		int textSize = baseTextSize;
		// Larger system scales get a larger cut so the scaled labels still fit. For example, 1.15
		// gives 11 - 2 = 9 sp, 1.25 gives 8 sp, and 1.3 or more gives 7 sp; anything below 1.1
		// stays at 11.
		if (systemFontScale >= 1.3f){
			textSize -= 4;
		}else if (systemFontScale >= 1.2f){
			textSize -= 3;
		}else if (systemFontScale >= 1.1f){
			textSize -= 2;
		}
		photoLabel.setTextSize(textSize);
		posterLabel.setTextSize(textSize);
		easelLabel.setTextSize(textSize);
		
		// This highlights the photo tab, since groupType starts at 0.
		setSizeViewFocus(groupType);
		
		// Set click listener
		LinearLayout photoButton = (LinearLayout)findViewById(R.id.layout_types_photo);
		photoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each handler follows the same order: save the old type, set the new one, redraw,
				// then notify. As a result the listener sees the bar already updated.
				if (clickListener != null && groupType != 0) {
					AppLogger.debug("test-535", "photo type click");
					int oldType = groupType;
					groupType = 0;
					setSizeViewFocus(groupType);
					clickListener.onTypeViewClick(oldType, groupType);
				}
			}
		});
		
		LinearLayout posterButton = (LinearLayout)findViewById(R.id.layout_types_poster);
		posterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (clickListener != null && groupType != 1) {
					AppLogger.debug("test-535", "poster type click");
					int oldType = groupType;
					groupType = 1;
					setSizeViewFocus(groupType);
					clickListener.onTypeViewClick(oldType, groupType);
				}
			}
		});
		
		LinearLayout easelButton = (LinearLayout)findViewById(R.id.layout_types_easel);
		easelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (clickListener != null && groupType != 2) {
					AppLogger.debug("test-535", "easel type click");
					int oldType = groupType;
					groupType = 2;
					setSizeViewFocus(groupType);
					clickListener.onTypeViewClick(oldType, groupType);
				}
			}
		});
	}
	
	/**
	 * The chosen label gets the highlight color and the other two turn gray, and only the chosen
	 * tab shows its pressed icon. A value other than 0, 1 or 2 leaves every view unchanged. The
	 * parameter shadows the field of the same name.
	 */
	protected void setSizeViewFocus(int groupType) {
		if (groupType==0) {
			photoLabel.setTextColor(0xFF00B4D5);
			posterLabel.setTextColor(0xFF919193);
			easelLabel.setTextColor(0xFF919193);
			photoIcon.setImageResource(R.drawable.prints_press);
			posterIcon.setImageResource(R.drawable.poster_normal);
			easelIcon.setImageResource(R.drawable.easelpanels_normal);
			
		} else if (groupType==1) {
			photoLabel.setTextColor(0xFF919193);
			posterLabel.setTextColor(0xFF00B4D5);
			easelLabel.setTextColor(0xFF919193);
			photoIcon.setImageResource(R.drawable.prints_normal);
			posterIcon.setImageResource(R.drawable.poster_press);
			easelIcon.setImageResource(R.drawable.easelpanels_normal);
		
		} else if (groupType==2) {
			photoLabel.setTextColor(0xFF919193);
			posterLabel.setTextColor(0xFF919193);
			easelLabel.setTextColor(0xFF00B4D5);
			photoIcon.setImageResource(R.drawable.prints_normal);
			posterIcon.setImageResource(R.drawable.poster_normal);
			easelIcon.setImageResource(R.drawable.easelpanels_press);
		}
	}
	
	/**
	 * Get system font scale setting
	 */
	protected float getSystemFontScale() {
		float fontScale = 1.f;
		// The global configuration is read through reflection and copied into the configuration
		// field. Each listed failure is printed and leaves fontScale at 1.0, which means the text
		// is not shrunk.
		try {
	        Class activityManagerNative;
			activityManagerNative = Class
			        .forName("android.app.ActivityManagerNative");
	
	        Object am = activityManagerNative.getMethod("getDefault")
	                .invoke(activityManagerNative);
	
	        Object config = am.getClass().getMethod("getConfiguration")
	                .invoke(am);
	
	        this.configuration.updateFrom((android.content.res.Configuration)config);
			fontScale = this.configuration.fontScale;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			// the lookup gave no configuration
			e.printStackTrace();
		}

		
		return fontScale;
	}

	/**
	 * Field initializers run right after super(context) returns, so this object exists before the
	 * constructor calls getSystemFontScale, even though it is declared below that method.
	 */
	protected android.content.res.Configuration configuration = new android.content.res.Configuration();

	public int getGroupType() {
		return groupType;
	}
	/**
	 * This changes only the stored type used by the click guards; the icons and label colors
	 * change only through setSizeViewFocus.
	 */
	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}
	

}
