/*
 * Runs a background pass every two seconds that collects cart and photo-book CartItems, splits
 * them by source into local and remote lists, and offers them to UploadController within its
 * per-kind capacity. Each pass tries first uploads for both kinds before any retries, so fresh
 * items take free slots ahead of failed ones. It then sweeps stale tasks. Subclasses change the
 * item set and the controller by overriding getAllPhotoItems and the four snake_case hooks.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.os.Environment;

import com.alnoro.freeprints.CartManager;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UploadScheduler {
    /**
     * Base singleton; SelfServiceUploadScheduler keeps its own instance and timer.
     */
    protected static final UploadScheduler instance = new UploadScheduler();

    public static UploadScheduler sharedInstance() {
        return instance;
    }

    protected Timer timer = null;
    protected TimerTask timerTask = null;
    protected  UploadScheduler (){}

    protected void dispatchTaskOnUploadDelay (long delay,long interval){
        try {
            List<CartItem> allPhotoItems = getAllPhotoItems();
            // An empty list returns before the sweep, so stale tasks are cleared only on passes
            // that have items.
            if (allPhotoItems == null || allPhotoItems.size() == 0){
                return;
            }
            List<CartItem> localPhotoItems = new ArrayList<CartItem>();
            List<CartItem> remotePhotoItems = new ArrayList<CartItem>();

            Iterator<CartItem> iterator = allPhotoItems.iterator();
            while (iterator.hasNext()){
                CartItem cartItem = iterator.next();
                // The split uses Source.Local, while fetchPhotoForUpload checks the URI prefix, so
                // an item is offered only when both agree.
                if (cartItem.getSource() == Source.Local){
                    localPhotoItems.add(cartItem);
                }else {
                    remotePhotoItems.add(cartItem);
                }
            }

            // First-attempt passes for local, then remote, run before both retry passes.
            fetchPhotoForUpload(localPhotoItems,true,true);
            fetchPhotoForUpload(remotePhotoItems,false,true);
            fetchPhotoForUpload(localPhotoItems,true,false);
            fetchPhotoForUpload(remotePhotoItems,false,false);
        }catch (Exception e){

        }

        try {
            check_all_tasks();
        }catch (Exception e){

        }

    }

    // localFile selects local or remote items; preUpload selects first attempts (true) or retries (false).
    public void fetchPhotoForUpload (List<CartItem> itemList,boolean localFile,boolean preUpload){
        if (itemList == null || itemList.size() == 0){
            return;
        }
        int count = itemList.size();
        for (int i = 0; i < count; i++) {
            try {
                // Capacity is checked before each item, so the loop stops at the first full cap;
                // an exception in the check is printed and the item is still processed.
                if (localFile && !can_add_local_task()) {
                    break;
                }
                if (!localFile && !can_add_remote_task()) {
                    break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            CartItem item = itemList.get(i);
            try {
                // URIs starting with / are skipped, and local files are skipped while external
                // storage isn't mounted.
                if (item != null && item.getUri() != null && !item.getUri().startsWith("/")) {
                    boolean isLocal = item.getUri().startsWith("file://");
                    if (!(localFile && isLocal && !Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))) {
                        if ((localFile && isLocal) || (!localFile && !isLocal)) {
                            if (item != null && !item.isUploadCompleted()) {
                                // First attempts need uploadAttempts 0 and more than 2 ms since
                                // timestampForUpload. Retries take attempt 1, or attempt 2 only
                                // with uploadStarted set, so uploadAttempts 2 with uploadStarted
                                // false is never re-added.
                                if (preUpload && item.uploadAttempts == 0){
                                    long current_time = System.currentTimeMillis();
                                    long delta_time = current_time - item.timestampForUpload ;
                                    if (delta_time > 2){
                                        add_item_to_uploadcontroller(item);
                                    }
                                }else if (!preUpload && (item.uploadAttempts == 1 || (item.uploadAttempts == 2 && item.uploadStarted))){
                                    add_item_to_uploadcontroller(item);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void start(){
        // Repeat calls do nothing once started. The non-daemon Timer runs
        // dispatchTaskOnUploadDelay on its own thread 2 s after start and every 2 s after.
        if (timer != null && timerTask != null){
            return;
        }

        timer= new Timer(false);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                dispatchTaskOnUploadDelay(2,1);
            }
        };
        timer.schedule(timerTask,2 * 1000,2 * 1000);
    }

    protected List<CartItem> getAllPhotoItems (){
        ArrayList<CartItem> photoBookItems = new ArrayList<CartItem>();

        // When isFP is true, FreePrints items come first and so get upload slots before photo-book
        // items; otherwise photo-book items lead.
        if( PAProductManager.getInstance().isFP() ){
            addFreePrintsItems(photoBookItems);
            addPhotoBookItems(photoBookItems);
        }
        else {
            addPhotoBookItems(photoBookItems);
            addFreePrintsItems(photoBookItems);
        }

        return photoBookItems;
    }

    private  void addFreePrintsItems(ArrayList<CartItem> photoBookItems){
        List<CartItem> freePrintsItems = CartManager.getInstance().getFreePrintsCart().getAllPhotoItems();
        photoBookItems.addAll(freePrintsItems);
    }

    private  void addPhotoBookItems(ArrayList<CartItem> photoBookItems){
        List<CartItem> allPhotoItems = CartManager.getInstance().getPhotoBookCart().getAllPhotoItems();
        photoBookItems.addAll(allPhotoItems);

        // Include the current photo book's photos when it is not in the cart yet.
        PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        // The current book's items are added only when the cart lacks that book, so they aren't
        // listed twice.
        if (currentPhotoBook != null && !CartManager.getInstance().getPhotoBookCart().hasPhotoBook(currentPhotoBook.getUUID())){
            photoBookItems.addAll(currentPhotoBook.getAllUsedPhotoItems());
        }
    }

    protected void add_item_to_uploadcontroller(CartItem cartItem){
        UploadController.sharedController().addTask(cartItem);
    }

    protected boolean can_add_local_task (){
        return UploadController.sharedController().canAddLocalTask();
    }

    protected boolean can_add_remote_task (){
        return UploadController.sharedController().canAddRomoteTask();
    }

    protected void check_all_tasks (){
        UploadController.sharedController().checkAllTasks();
    }
}
