/*
 * Pages through full-screen photo previews and loads each image with Universal Image Loader at
 * screen size. Each page holds a MatrixImageView that reports drags back to the pager through
 * startDrag and stopDrag. While a drag is in progress the pager stops intercepting touches, so the
 * image moves instead of the page swiping. The inner adapter picks a disk-cached or memory-only
 * option set depending on mIsLocalPhotoPreview.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.tools.AppLogger;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.List;

public class AlbumViewPager extends ViewPager implements
		MatrixImageView.OnMovingListener {
	public static final String TAG = "AlbumViewPager";
	/**
	 * Set by startDrag and cleared by stopDrag, both called by the page image views; read in
	 * onInterceptTouchEvent.
	 */
	private boolean mChildIsBeingDragged = false;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	private DisplayImageOptions mOptionsLocal;
	private MatrixImageView.OnSingleTapListener onSingleTapListener;
	private OnPlayVideoListener onPlayVideoListener;

	public AlbumViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		mImageLoader = ImageLoader.getInstance();
		DisplayImageOptions.Builder defaultBuilder = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer());
		defaultBuilder
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
		mOptions = defaultBuilder.build();

		// Same settings as mOptions except that nothing is written to the disk cache; chosen when
		// mIsLocalPhotoPreview is true.
		mOptionsLocal = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(false).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false lets the dragged child keep the gesture instead of the pager starting a
		// page swipe.
		if (mChildIsBeingDragged) {
			return false;
		}

		// Exceptions from the base interception are printed and treated as not intercepting.
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void startDrag() {
		mChildIsBeingDragged = true;

	}

	@Override
	public void stopDrag() {
		mChildIsBeingDragged = false;
	}

	public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener onSingleTapListener) {
		this.onSingleTapListener = onSingleTapListener;
	}

	/**
	 * Adapter over a list of image URIs, one page per entry; the list must be non-null because
	 * getCount reads its size.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		private List<String> paths;
		public boolean mIsLocalPhotoPreview = false;

		public ViewPagerAdapter(List<String> paths) {
			this.paths = paths;
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View localView = (View) View.inflate(getContext(),
					R.layout.item_album_pager, null);
			container.addView(localView);
			final MatrixImageView imageView = (MatrixImageView) localView
					.findViewById(com.facebook.R.id.image);
			imageView.setOnMovingListener(AlbumViewPager.this);
			imageView.setOnSingleTapListener(onSingleTapListener);
			final String uri = paths.get(position);
			ImageButton mVideoIcon = (ImageButton) localView
					.findViewById(R.id.videoicon);

			// Any URI containing the text video gets the play icon. The URI is also stored as the
			// tag of the icon and of the page view.
			if (uri != null && uri.contains("video")) {
				mVideoIcon.setVisibility(View.VISIBLE);
			} else {
				mVideoIcon.setVisibility(View.GONE);
			}
			mVideoIcon.setTag(uri);
			localView.setTag(uri);

			final DisplayMetrics dm = DeviceUtils
					.getDisplayMetrics((FragmentActivity) AlbumViewPager.this
							.getContext());
			// A NonViewAware target sized to the screen makes the loader decode for screen
			// dimensions. The bitmap is then set on the image view by hand in onLoadingComplete.
			final NonViewAware imageViewAware;
			if (DeviceUtils.isScreenLandScape((FragmentActivity) AlbumViewPager.this
					.getContext())) {
				imageViewAware = new NonViewAware(new ImageSize(
						dm.widthPixels, dm.heightPixels),
						ViewScaleType.fromImageView(imageView));
			} else {
				imageViewAware = new NonViewAware(new ImageSize(
						dm.widthPixels, dm.heightPixels),
						ViewScaleType.fromImageView(imageView));
			}
			localView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Loading waits until the image view is at least as wide as the
							// screen. Earlier layout passes return and leave the listener
							// registered, so it runs again.
							if (imageView.getWidth() < dm.widthPixels) {
								AppLogger.debug(
										TAG,
										"onGlobalLayout: with < screenWidth");
								return;
							}

							// The listener removes itself so the image is requested a single time;
							// removeGlobalOnLayoutListener is the method name before Jelly Bean.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								localView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								localView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}

							mImageLoader
									.displayImage(
											uri,
											imageViewAware,
											mIsLocalPhotoPreview ? mOptionsLocal
													: mOptions,
											new SimpleImageLoadingListener() {

												@Override
												public void onLoadingComplete(
														String imageUri,
														View view,
														final Bitmap bitmap) {
													super.onLoadingComplete(
															imageUri, view,
															bitmap);
													AppLogger
															.debug(TAG,
																	"onLoadingComplete: imageview width == "
																			+ imageView
																					.getWidth());
													imageView
															.setImageBitmap(bitmap);

													// Relayout and redraw so the view picks up the new
													// bitmap.
													imageView.requestLayout();
													imageView.invalidate();
												}
											});
						}
					});

			return localView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager destroy and recreate every page on
			// notifyDataSetChanged, so a changed path list is re-rendered.
			return PagerAdapter.POSITION_NONE;
		}
	}

	public void setOnPlayVideoListener(OnPlayVideoListener listener) {
		onPlayVideoListener = listener;
	}

	public interface OnPlayVideoListener {
		public void onPlay(String url);
	}
}
