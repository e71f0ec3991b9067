/*
 * Supplies grid cells for a list of Photo items, each showing a thumbnail loaded through the
 * Universal Image Loader. A caller sets the cell size with setupImageSize. getView then sizes each
 * cell, tags its thumbnail with the item and starts a load through loadImageByPath, which either
 * serves a bitmap from the memory cache at once or hands the work to the loader. Subclasses choose
 * the display options and which URI of a Photo to show. When a load completes, the listener
 * corrects the Photo's stored size and sets the thumbnail's selection border from the fragment, if
 * there is one.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BorderImageView.BORDER_IMAGE_STATUS;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GridView.TwoWayAbsListView;

import java.util.List;

public abstract class BasePhotoAdapter extends ArrayAdapter<Photo> {
	/**
	 * Used only to ask which photos are selected. It is null when the adapter is built from a
	 * plain Context, and then every loaded cell is drawn as not selected.
	 */
	SelectPhotoMainFragment parentActivity = null;
	protected int width;
	protected int height;
	/**
	 * When false, each finished cell is made unselectable and drawn as not selected, whatever the
	 * fragment reports.
	 */
	protected boolean enableSelect = true;
	DisplayImageOptions options;
	
	public BasePhotoAdapter(SelectPhotoMainFragment parentActivity) {
		super(parentActivity.getActivity(), R.layout.layout_photo_cell, -1);
		this.parentActivity = parentActivity;

		// This calls the subclass hook from the superclass constructor, before the subclass's own
		// field initializers and constructor body run, so the hook must not depend on subclass
		// fields set there.
		options = createDiaplayImageOptions();
	}
	public BasePhotoAdapter(Context context){
		super(context, R.layout.layout_photo_cell, -1);
		this.parentActivity = null;

		options = createDiaplayImageOptions();
	}
	
	/**
	 * Both sizes default to 0 and are used to size every cell and thumbnail. A new size binds the
	 * cells again, so cells built before the size arrived get it too.
	 */
	public void setupImageSize(int width, int height){
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Only loads that complete after this call see the new value. Cells already shown are not
	 * rebound.
	 */
	public void enableSelect(boolean enable){
		this.enableSelect = enable;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater;

		if (convertView == null) {

			inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_photo_cell, parent,
					false);
		}

		// The cell and its thumbnail are sized on every call, so a recycled cell takes the
		// current size.
		convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(
				width, height));

		final ImageView thumb = (ImageView)convertView.findViewById(R.id.photoThumb);
		thumb.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		// The tag holds the item the cell now shows. The listener reads it back to drop results
		// meant for an earlier item of a recycled cell.
		thumb.setTag(getItem(position));
		final ProgressBar loading_bar = (ProgressBar)convertView.findViewById(R.id.loading);

		((BorderImageView)thumb).reset();
		SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// findViewById returns null if the layout has no view with this id, so each use of
				// the progress bar is null-checked.
				if (loading_bar != null) {
					loading_bar.setVisibility(View.VISIBLE);
				}
				((ImageView) view).setImageBitmap(null);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				if (loading_bar != null) {
					loading_bar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {

				if (loading_bar != null) {
					loading_bar.setVisibility(View.GONE);
				}

				Photo entry = (Photo) view.getTag();

				if (entry == null || imageUri == null || loadedImage == null) {
					return;
				}

				// A recycled cell may finish a load for an item it no longer shows. Only a URI
				// that matches the current item's display image, ignoring case, goes on.
				if (!imageUri.equalsIgnoreCase(getDisplayImage(entry))) {
					AppLogger.debug("PhotoAdapter", "need not show!");
					return;
				}

				entry.isSquare = loadedImage.getWidth() == loadedImage
						.getHeight();

				// A width or height below 1.5 (0, 1 or negative) counts as unknown and is taken
				// from the bitmap. Otherwise width and height are swapped if the stored ratio is
				// within 0.05 of the bitmap's inverted ratio: a stored 4000x3000 (1.333) with a
				// 300x400 bitmap (inverse 1.333) becomes 3000x4000.
				if (entry.width < 1.5 || entry.height < 1.5) {
					entry.width = loadedImage.getWidth();
					entry.height = loadedImage.getHeight();
				} else if (Math
						.abs((float) entry.width
								/ entry.height
								- 1f
								/ ((float) loadedImage.getWidth() / loadedImage
										.getHeight())) < 0.05f) {
					int temp = entry.width;
					entry.width = entry.height;
					entry.height = temp;
				}

				BORDER_IMAGE_STATUS pStatus = BORDER_IMAGE_STATUS.NONE_SELECTED;
				if (parentActivity != null) {
					pStatus = parentActivity.isSelectedPhoto(entry);
				}
				BorderImageView bImgView = (BorderImageView) view;

				if (enableSelect) {
					bImgView.setCanSelected(true);
					// Only PAGE_SELECTED is drawn as selected. Any other status from the fragment
					// shows as not selected.
					if (pStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED) {
						bImgView.setSelection(
								BORDER_IMAGE_STATUS.PAGE_SELECTED, false, width);
					} else {
						bImgView.setSelection(
								BORDER_IMAGE_STATUS.NONE_SELECTED, false, width);
					}
				} else {
					bImgView.setCanSelected(false);
					bImgView.setSelection(BORDER_IMAGE_STATUS.NONE_SELECTED,
							false, width);
				}
			}
		};
		
		// load thumbnail
		loadImageByPath(options, getDisplayImage(getItem(position)), thumb, imageLoadingListener);
		
		return convertView;
	}
	
	protected void loadImageByPath(DisplayImageOptions displayOptions, final String path, final ImageView view, ImageLoadingListener listener) {

		// Cancels any load still bound to this view, so a recycled cell does not receive an older
		// item's bitmap.
		ImageLoader.getInstance().cancelDisplayTask(view);
		view.clearAnimation();
		view.setImageDrawable(null);

		ImageViewAware imageAware = new ImageViewAware(view);
		// The target size comes from the view's own size, with the adapter's width and height as
		// the fallback. Together with the path, it forms the memory-cache key.
		ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware,
				new ImageSize(width, height));
		String memoryCacheKey = MemoryCacheUtils.generateKey(path, targetSize);
		List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(
				memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
		// On a cache hit no load starts and onLoadingStarted is not called. The listener's
		// completion runs first, and then the bitmap is set.
		if (bitmaps.size() > 0) {
			Bitmap bmp = bitmaps.get(0);
			if (bmp != null) {
				if(listener != null){
					listener.onLoadingComplete(path, view, bmp);
				}
				view.setImageBitmap(bmp);
				return;
			}
		}
		ImageLoader.getInstance().displayImage(path, imageAware, displayOptions, targetSize, listener, null);
	}
	
	protected abstract DisplayImageOptions createDiaplayImageOptions();
	/**
	 * Returns the URI to load for a Photo. The completion check compares against this value, so it
	 * must return the same value for the same Photo.
	 */
	protected abstract String getDisplayImage(Photo photo);
}
