/*
 * Runs one shared picker that opens SelectPhotoActivity, with its options carried as intent
 * extras, and relays the selection events that SelectPhotoMainFragment reports back to the
 * caller's listener. Each static show method first stores the listener on the shared instance and
 * then starts the activity. The fragment calls the InternalSelectPhotoUpdater methods, and each
 * one forwards to the stored listener or returns a default when none is set. Only one listener is
 * kept, so a later show call replaces the earlier one, and release clears it.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.util.ArrayList;

public class SelectPhotoPicker implements SelectPhotoMainFragment.InternalSelectPhotoUpdater {

	public interface SelectPhotoPickerListener {
		public PhotoWillSelectReturnType photoWillSelect(Photo photo);
		public ArrayList<String> getPreviewList();			
		public void photoSelected(String tag, Photo photo, Album album, WDFaceResult faceResult);
		public void photoUnselected(Photo photo);
		public PhotoWillSelectReturnType pickerWillDismissed();
		public void pickerCancelled();
		public void pickerDismissed();
	}

	/**
	 * Callers return one of these from photoWillSelect or pickerWillDismissed to let a selection
	 * or dismissal go ahead or to stop it, with optional dialog text attached.
	 */
	public enum PhotoWillSelectReturnType
	{
		CAN_SELECT,
		CANNOT_SELECT,
		CANNOT_SELECT_DIALOG,
		WARNING,
		ASK_CONFIRM_SELECT,
		COVER_CAN_SELECT;
		/**
		 * These are fields on shared enum constants, so text set through setDialog stays on that
		 * constant for every later use until it is set again.
		 */
		String dialogTitle;
		String dialogMessage;

		/**
		 * True for CAN_SELECT, WARNING and COVER_CAN_SELECT. CANNOT_SELECT, CANNOT_SELECT_DIALOG
		 * and ASK_CONFIRM_SELECT return false.
		 */
		public boolean isSelectable() {
			return this == PhotoWillSelectReturnType.CAN_SELECT || this == PhotoWillSelectReturnType.WARNING || this == PhotoWillSelectReturnType.COVER_CAN_SELECT;
		}

		public void setDialog(String title, String message) {

			this.dialogTitle = title;
			this.dialogMessage = message;

		}

	}

	/**
	 * Created on the first instance() call and never set back to null here, so it lives for the
	 * whole process.
	 */
	private static SelectPhotoPicker mSelectPhotoPicker;

	private SelectPhotoPickerListener mSelectPhotoPickerListener;



	/**
	 * On first creation it also registers itself with SelectPhotoMainFragment, so the fragment's
	 * callbacks reach this object.
	 */
	private static SelectPhotoPicker instance() {
		if (mSelectPhotoPicker == null) {
			mSelectPhotoPicker = new SelectPhotoPicker();
			SelectPhotoMainFragment.setInternalSelectPhotoUpdater(mSelectPhotoPicker);
		}

		return mSelectPhotoPicker;
	}

	/**
	 * Uses the same defaults as the short show overload but passes bFromHistory true, which adds
	 * FLAG_ACTIVITY_CLEAR_TOP to the launch intent.
	 */
	public static void showFromHistory(Context context, boolean singleMode, String tips, SelectPhotoPickerListener listener) {
		if (SelectPhotoMainFragment.internalSelectPhotoUpdater==null)
			SelectPhotoMainFragment.setInternalSelectPhotoUpdater(mSelectPhotoPicker);
		instance().setSelectPhotoPickerListener(listener);
		instance().open(context, singleMode, true, null, tips, false, true);
	}
	
	/**
	 * Defaults: forceEnableSelectMode true, no target source, isCreateNewBook false.
	 */
	public static void show(Context context, boolean singleMode, String tips, SelectPhotoPickerListener listener) {
		show(context, singleMode, true, null, tips, false, listener);
	}

	public static void show(Context context, boolean singleMode, Source source, String tips, SelectPhotoPickerListener listener) {
		show(context, singleMode, true, source, tips, false, listener);
	}

	public static void show(Context context, boolean singleMode, boolean forceEnableSelectMode, Source source, String tips, boolean isCreateNewBook, SelectPhotoPickerListener listener) {
		if (SelectPhotoMainFragment.internalSelectPhotoUpdater==null)
			SelectPhotoMainFragment.setInternalSelectPhotoUpdater(mSelectPhotoPicker);
		instance().setSelectPhotoPickerListener(listener);
		instance().open(context, singleMode, forceEnableSelectMode, source, tips, isCreateNewBook);
	}

	public static void showReplacePhoto(Context context, boolean singleMode, String tips, SelectPhotoPickerListener listener) {
		instance().setSelectPhotoPickerListener(listener);
		instance().openReplacePhoto(singleMode, tips);
	}

	/**
	 * Returns null after release or before any show call.
	 */
	public static SelectPhotoPickerListener getSelectPhotoPickerListener() {
		return instance().mSelectPhotoPickerListener;
	}

	private void openReplacePhoto(boolean singleMode, String tips )
	{

	}

	private void open(Context context, boolean singleMode, boolean forceEnableSelectMode, Source source, String tips, boolean isCreateNewBook) {
		open(context, singleMode,forceEnableSelectMode, source, tips, isCreateNewBook, false);
	}


	/**
	 * Activity extras: "singlemode", "forceEnableSelectMode", "tips", "is_createnewbook" and
	 * "target_source". The source is only added when it is non-null, so the activity then finds no
	 * extra at all.
	 */
	private void open(Context context, boolean singleMode, boolean forceEnableSelectMode, Source source, String tips, boolean isCreateNewBook, boolean bFromHistory ) {
		Intent intent;

		intent = new Intent(context, SelectPhotoActivity.class);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("singlemode", singleMode);
		intent.putExtra("forceEnableSelectMode", forceEnableSelectMode);
		intent.putExtra("tips", tips);
		intent.putExtra("is_createnewbook", isCreateNewBook);
		if (source != null) {
			intent.putExtra("target_source", source);
		}
		// With CLEAR_TOP, if a SelectPhotoActivity is already in the task, the activities above it
		// are finished and that instance is reused instead of a new one being stacked.
		if (bFromHistory)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// The context is cast to Activity on the next line, so a non-Activity context throws a
		// ClassCastException after the launch. The transition override must follow startActivity
		// to apply to this launch.
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}

	/**
	 * After this, every callback falls back to its default: CAN_SELECT for the will-select and
	 * will-dismiss checks, and null for the preview list.
	 */
	public static void release() {
		instance().setSelectPhotoPickerListener(null);
	
	}

	public void setSelectPhotoPickerListener(SelectPhotoPickerListener selectPhotoPickerListener) {
		mSelectPhotoPickerListener = selectPhotoPickerListener;
	}

	@Override
	public PhotoWillSelectReturnType internalPhotoWillSelect(String proTypeTitle, Photo photo) {
		if (mSelectPhotoPickerListener != null) {
			return mSelectPhotoPickerListener.photoWillSelect(photo);
		}

		return PhotoWillSelectReturnType.CAN_SELECT;
	}

	@Override
	public void internalPhotoSelected(String proTypeTitle, Photo photo, Album album, WDFaceResult faceResult) {
		if (mSelectPhotoPickerListener != null) {
			mSelectPhotoPickerListener.photoSelected(proTypeTitle, photo, album, faceResult);
		}
	}

	@Override
	public void internalPhotoUnselected(String proTypeTitle, Photo photo) {
		if (mSelectPhotoPickerListener != null) {
			mSelectPhotoPickerListener.photoUnselected(photo);
		}

	}

	@Override
	public PhotoWillSelectReturnType willDismissed() {

		if (mSelectPhotoPickerListener != null) {
			return mSelectPhotoPickerListener.pickerWillDismissed();
		}

		return PhotoWillSelectReturnType.CAN_SELECT;

	}

	@Override
	public void cancelled() {
		if (mSelectPhotoPickerListener != null) {
			mSelectPhotoPickerListener.pickerCancelled();
		}
	}

	@Override
	public void dismissed() {
		if (mSelectPhotoPickerListener != null) {
			mSelectPhotoPickerListener.pickerDismissed();
		}
	}

	@Override
	public ArrayList<String> getPreviewList() {
		if (mSelectPhotoPickerListener != null) {
			return mSelectPhotoPickerListener.getPreviewList();
		}
		return null;
	}

}
