package com.zalrolix.wrenda.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterElement;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.changelayout.handles.EditHandleRenderer;

import java.util.ArrayList;

/**
 * Transparent overlay that paints slot borders and edit handles for one page through an
 * EditHandleRenderer. init sets the page size and background. Each call to the six-argument
 * invalidate stores the page, slot layout, size and handle flags, then requests a redraw. onDraw
 * passes those stored values to the renderer, so they must be supplied before the first useful
 * draw.
 */
public class WDSlotBorderView extends FrameLayout {
	private static final String TAG = "WDSlotBorderView";

	private WDPage page;
	private PhotoSlot layout;
	private EditHandleRenderer.HandleFlags borderListener;
	private ArrayList<RasterElement> slots;
	private EditHandleRenderer borderDrawer = new EditHandleRenderer();
	private int pageWidth;
	private int pageHeight;

	public WDSlotBorderView(Context context) {
		this(context, null);
	}

	public WDSlotBorderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WDSlotBorderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Setting a non-null background lets this ViewGroup run onDraw, which ViewGroups otherwise
	 * skip. Clearing the layout transition stops child changes from animating.
	 */
	public void init(int pageWidth, int pageHeight) {
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;

		setBackgroundResource(android.R.color.transparent);
		setLayoutTransition(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws on top of whatever the superclass painted, using the values from the last
		// invalidate call, or the init size if invalidate has not run yet.
		borderDrawer.draw(canvas, page, layout, pageWidth, pageHeight, borderListener);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	/**
	 * Replaces every stored drawing input together before scheduling a redraw, so one frame never
	 * mixes an old page with a new size.
	 */
	public void invalidate(WDPage page, PhotoSlot layout, int pageWidth, int pageHeight,
			EditHandleRenderer.HandleFlags borderListener, ArrayList<RasterElement> slots) {
		this.page = page;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.layout = layout;
		this.borderListener = borderListener;
		this.slots = slots;

		invalidate();
	}
}
