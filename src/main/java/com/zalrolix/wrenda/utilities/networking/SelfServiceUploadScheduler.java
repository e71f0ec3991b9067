/*
 * Narrows the periodic upload pass to the current photo book, and only when that book is
 * self-service. Capacity checks, task additions and the sweep are routed through
 * SharedUploadController.sharedController(). The base class's dispatch and timer logic run
 * unchanged.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Scheduler for self service upload task
 */
public class SelfServiceUploadScheduler extends UploadScheduler {
    /**
     * A separate singleton with its own timer and timerTask fields, so start() on it schedules a
     * pass independent of the base scheduler's.
     */
    protected static final SelfServiceUploadScheduler instance = new SelfServiceUploadScheduler();
    public static SelfServiceUploadScheduler sharedInstance(){
        return instance;
    }

    private SelfServiceUploadScheduler(){}

    @Override
    protected List<CartItem> getAllPhotoItems() {
        ArrayList<CartItem> photoBookItems = new ArrayList<CartItem>();
        PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        // For no book or a non-self-service one the list stays empty, which makes
        // dispatchTaskOnUploadDelay return before even sweeping tasks.
        if (currentPhotoBook != null && currentPhotoBook.isSelfServiceBook()){
            List<CartItem> allPhotos = currentPhotoBook.getAllUsedPhotoItems();
            photoBookItems.addAll(allPhotos);
        }
        return photoBookItems;
    }

    protected void add_item_to_uploadcontroller(CartItem cartItem){
        SharedUploadController.sharedController().addTask(cartItem);
    }

    protected boolean can_add_local_task (){
        return SharedUploadController.sharedController().canAddLocalTask();
    }

    protected boolean can_add_remote_task (){
        return SharedUploadController.sharedController().canAddRomoteTask();
    }

    protected void check_all_tasks (){
        SharedUploadController.sharedController().checkAllTasks();
    }
}
