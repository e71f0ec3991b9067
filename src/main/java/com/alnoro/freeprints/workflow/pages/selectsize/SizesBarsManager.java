package com.alnoro.freeprints.workflow.pages.selectsize;

import android.view.View;
import android.widget.LinearLayout;

import com.alnoro.freeprints.ShoppingCart;

/**
 * The size bar of the select size screen and the product-type tabs under it. A tab click shows
 * that group's sizes; a size click opens the activity's quantity picker. The sizes offered follow
 * the current photo: the square size is there only for square photos.
 */
public class SizesBarsManager implements SizesViewBar.SizesViewListener, SizesTypeBar.TypeViewClickListener {

	private SelectSizeActivity activity;
	private SizesViewBarNew sizesBar;
	private SizesTypeBar typeBar;
	private boolean squareSource = false;

	public void init(SelectSizeActivity activity, LinearLayout barLayout, int barPosition) {
		this.activity = activity;
		ShoppingCart.CartItem cartItem = activity.getCartItem(activity.getCurrentItem());
		squareSource = cartItem != null && cartItem.isSquare();
		typeBar = new SizesTypeBar(activity, this);
		typeBar.setGroupType(barPosition);
		typeBar.setSizeViewFocus(barPosition);
		sizesBar = new SizesViewBarNew(activity, this, false, barPosition);
		barLayout.addView(sizesBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		barLayout.addView(typeBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public SizesViewBar getCurrentSizesBar() {
		return sizesBar;
	}

	/**
	 * Shows the bars for the cart item at index: its sizes (rebuilt when it differs from the last
	 * item in being square) with its quantities.
	 */
	public void setSizesBarsVisibility(SelectSizeActivity activity, int index) {
		ShoppingCart.CartItem cartItem = activity.getCartItem(index);
		boolean square = cartItem != null && cartItem.isSquare();
		if (square != squareSource) {
			squareSource = square;
			sizesBar.setType(typeBar.getGroupType());
		}
		sizesBar.setVisibility(View.VISIBLE);
		typeBar.setVisibility(View.VISIBLE);
		sizesBar.updateTabTitle(cartItem);
	}

	public void release() {
		if (sizesBar != null) {
			sizesBar.release();
		}
	}

	@Override
	public void onSizeViewClick(String sizeTypeKey) {
		activity.onClickSizeTabItem(sizeTypeKey);
	}

	@Override
	public void onEndSizesViewEndScroll(SizesViewBar view, int scrollX) {
		// The bar keeps its own scroll position; nothing else follows it.
	}

	@Override
	public void onArrowAnimatorEnd(int currentPosition, int targetPosition) {
		// The bar moves its own arrow; nothing else follows it.
	}

	@Override
	public void onTypeViewClick(int oldType, int newType) {
		sizesBar.setType(newType);
		sizesBar.updateTabTitle(activity.getCartItem(activity.getCurrentItem()));
	}
}
