/*
 * Restores the saved shopping cart from .psl JSON files in a folder named by the cart GUID, clears
 * it in memory, on disk and on the server, and records which cart was last sent to checkout.
 * startLoadCartItems finds the files and posts loadCartFiles through postInUrgentQuery.
 * loadCartFiles and ClearCartItems hold the same lock, so a clear waits for a load that is
 * running. The loading, clearRequested and clearAfterLoad flags let a clear stop a load early or
 * be put off until a queued load has run. Checkout state is kept in PreferenceStore through static
 * helpers.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.PAProductManager.eFreeprints_ProductType;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.JsonFileHelper;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class CartManager {

	private static CartManager instance = null;
	/**
	 * Set by ClearCartItems before it waits for the lock; loadCartFiles checks it before each file
	 * and stops, so files not yet read are dropped. Reset at each startLoadCartItems.
	 */
	private boolean clearRequested = false;
	private CartManager(){
		
	}
	
	public static CartManager getInstance(){
		if (instance == null) {
			instance = new CartManager();
		}
		return instance;
	}
	
	/**
	 * Held for the whole of loadCartFiles and of ClearCartItems, so a clear blocks until a running
	 * load has finished or broken out.
	 */
	final Lock lock = new ReentrantLock();
    final Condition condition = lock.newCondition();
    /**
     * True from the moment a load is queued until the finally block of loadCartFiles.
     * ClearCartItems uses it to tell a load still waiting to run from one that has finished.
     */
    private boolean loading = false;
    /**
     * True once .psl files are found for the current GUID; ClearCartItems resets it.
     */
    private boolean cartPresent = false;
    
    public boolean cartChanged = false;
    
	/**
	 * Returns true when a copy order was found and the cart cleared, or when the cart folder
	 * already exists, whether or not a load was queued. Otherwise it returns whether the folder
	 * could be created, and false on any exception. The load runs later, so true does not mean the
	 * items are in the cart yet; isLoading and the save_order_load_finished broadcast report that.
	 */
	public boolean startLoadCartItems(){
		boolean ret = false;
		cartPresent = false;
		loading = false;
		// A clear requested before this load is already done; only a clear during the load stops it.
		clearRequested = false;
		try {
		    ShoppingCart.getInstance().restoreCartGUID();
		    
		    // A pending copy order replaces the saved cart: the change is recorded against the old
		    // GUID before ClearCartItems switches the cart to a new one.
		    if (ShoppingCart.getInstance().ExistCopyOrderInfo()){
		    	
		    	MarketCollectTracker.getInstance().saveCartChangedParams(ShoppingCart.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_COPYORDER);
		    	
		    	//have copy order case, clear cart
		    	ClearCartItems();
		    	return true;
		    }
		    

			String guid = ShoppingCart.getInstance().getGuid();
		    final String loadFromPath = PurpleRainApp.getLastInstance().getItemFilePath() + "/" + guid;
		    ShoppingCart.getInstance().clearExceptLastSelected();
		    final File dir = new File(loadFromPath);
		    
		    if (dir.exists() && dir.isDirectory()) {
		    	final String[] files = dir.list(new FilenameFilter() {
		            @Override
		            public boolean accept(File dir, String name) {
		                return name.endsWith(".psl");
		            }
		        });

		    	// The flags are set before posting, so a ClearCartItems call made before the
		    	// queued task takes the lock sees loading and puts its clear off.
		    	if (files.length > 0){
		    		loading = true;
		    		cartPresent = true;
		    		
		    		clearAfterLoad = false;
		    		
		    		PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
						
						@Override
						public void run() {
							
							loadCartFiles(dir, files);
  	 					
  	 					// Set by a ClearCartItems that found this load still queued. That clear
  	 					// also set clearRequested, so loadCartFiles broke before the first file;
  	 					// with loading now false the clear runs in full and refreshes the GUID.
  	 					if (clearAfterLoad){
  	 						
  	 						ClearCartItems();
  	 						clearAfterLoad = false;
  	 					}
						}
					});
		    		
		    	}
		    	ret = true;
		    } else {
		        // No folder exists for this GUID yet, so it is created and the result of that is
		        // returned.
		        ret = dir.mkdirs();
		    }
		}
		catch (Exception e) {
		   
			PhotobookLogger.error(e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Set by ClearCartItems when it finds a load queued. The load's task then repeats the clear,
	 * and the clear's finally block keeps the current GUID.
	 */
	private boolean clearAfterLoad = false;
    /**
     * Returns false only when something outside the per-file handling throws; a file that fails is
     * logged and skipped. The finished broadcast is sent whether the load succeeded, failed or was
     * cut short.
     */
    private boolean loadCartFiles(File loadFromPath, String[] files){
        boolean ret = true;
        
        lock.lock();
        try{

	        for (String filename : files) {
	        	try{
	        		
	        		if (clearRequested)
	        			break;
	        		
	        		JSONObject json = JsonFileHelper.getJSONFormFile(loadFromPath + "/" + filename);
	        		Source photoSource = Source.Local;
	        		boolean failedCheck = true;
	        		
	        		if (!json.isNull("kCartPhotoSource"))
	        		{
	        			// the source is stored either as an ordinal or as a name
	        			try {
	        				String sourceStr = json.getString("kCartPhotoSource");
	            			// For example "2" selects Source.values()[2]. A non-numeric string or
	            			// an index out of range throws, leaving failedCheck true so the name
	            			// is tried next.
	            			int sourceInt = Integer.parseInt(sourceStr);
	            			photoSource = Source.values()[sourceInt];
        					failedCheck = false;
	        			}
	        			catch (Exception e)
	        			{
	        			}
	        			
	        			if (failedCheck)
	        			{
	        				// The name match ignores case, so "local" matches Source.Local; with
	        				// no match the source stays Local.
	        				Source[] source_array = Source.values();
		        			for (int index=0; index< source_array.length; index++ )
		        			{
		        				if (source_array[index].name().compareToIgnoreCase(json.getString("kCartPhotoSource")) == 0)
			    				{
			        					
			    					photoSource = source_array[index];
			    					break;
			    				}
		        			}
	        			}
	        		}

	        		// A Flickr item whose uri lacks the expected scheme prefix is not loaded, and
	        		// its file is deleted so it is not read again.
	        		if (photoSource == Source.Flickr && !json.isNull("uri") && !json.optString("uri").startsWith("filckr://")){
	        			
		        		try{
			        		if (!new File(loadFromPath + "/" + filename).delete()){
			        			PhotobookLogger.error("Item delete failed by : " + filename);
			        		}
		        		}
		        		catch (Exception e) {
							
		        			PhotobookLogger.error("Item delete failed by : " + filename);
						}

		        	}
		        	else{
		        		if (!ShoppingCart.getInstance().addCartItemFromJson(json)){
		        			PhotobookLogger.error("Item load failed by : " + filename);
		        		}
		        		
		        	}

	        	}
	        	catch (Exception e) {
					
	        		// A failure in one file is reported and the loop goes on with the next file.
	        		PhotobookLogger.sendExceptionToGA(e);
				}
	        }
	        ShoppingCart.getInstance().loadPhotoFramesInfo();
        }
        catch (Exception e) {
			ret = false;
			
			PhotobookLogger.sendExceptionToGA(e);
		}
        finally{
        	loading = false;
        	lock.unlock();
        }
        
        
        
        Intent intent=new Intent();
        intent.setAction("save_order_load_finished");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
        return ret;
    }
    
	public void ClearCartItems(){
	    //Clear all existing cart items in memory and on disk
	    clearRequested = true;
        // Because clearRequested is set before this wait, a load that holds the lock stops at its
        // next file.
        lock.lock();
		try {
            // A load has been queued but has not yet taken the lock. The file work is deferred to
            // that load. The finally block still runs on this return, so the in-memory cart and
            // promo code are reset now; the GUID is kept until the deferred clear runs.
            if (loading){

            	clearAfterLoad = true;
            	return;
            
            }
            clearAfterLoad = false;
            
            // The server reset is not awaited; its result is only logged.
            startOverOnServer(ShoppingCart.getInstance().getGuid());
            
            PreferenceStore.instance().putBoolean(ShoppingCart.squarePhotoHasPromptKey, false);
            
            String loadFromPath = PurpleRainApp.getLastInstance().getItemFilePath() + "/" + ShoppingCart.getInstance().getGuid();
            final File dir = new File(loadFromPath);
            if (dir.exists() && dir.isDirectory()) {
                String[] files = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".psl");
                    }
                });
                
                // Only the .psl files are removed; the GUID folder itself is left in place.
                for (String filename : files) {
                    try {
                        File f = new File(dir + "/" + filename);
                        if (!f.delete())
                        	PhotobookLogger.error("Item delete failed by : " + filename);
                    }
                    catch (Exception e) {
                    	
                    	PhotobookLogger.error("Item delete failed by : " + filename);
                    }
                }
            }
        }
        catch (Exception e) {
        	
        	PhotobookLogger.error(e.toString());
        	// If anything above throws, the whole item folder is removed, which covers the folder
        	// of every GUID, not just the current one.
        	String loadFromPath = PurpleRainApp.getLastInstance().getItemFilePath();
        	File file = new File(loadFromPath);
        	recursionDeleteFile(file);
        	
        }
        finally {
        	
        	ShoppingCart.getInstance().ClearCopyOrderInfo();
            ShoppingCart.getInstance().clear();
            // A deferred clear keeps the GUID, so the queued load and its later clear still use
            // the same folder.
            if (!clearAfterLoad)
            	ShoppingCart.getInstance().refreshCartGUID();
            
            ShoppingCart.getInstance().getPromoCode().setCode("");
            // The checkout flag is reset, but last_cart_id and last_cart_type remain until
            // removeLastCartId is called.
            setCheckoutClicked(false);
            
            PreferenceStore p = PreferenceStore.instance();
            p.remove("DropboxSelectPhotoPosition");
            
            lock.unlock();
            cartPresent = false;
        }
    }

    
    /**
     * Deletes depth-first, children before their folder, because a folder must be empty to be
     * deleted. A null listing is treated as empty, and a failed delete is ignored.
     */
    public static void recursionDeleteFile(File file)
	{
		if(file.isFile())
		{
			file.delete();
			return ;
		}
		if(file.isDirectory())
		{
			File[] childFiles = file.listFiles();
			if(childFiles == null || childFiles.length == 0)
			{
				file.delete();
				return ;
			}

			for(File childFile : childFiles)
			{
				recursionDeleteFile(childFile);
			}
			file.delete();
		}
	}
    
    
    /* Remembers whether checkout was clicked, and for which cart */
    public static void setCheckoutClicked (boolean clicked) {
    	// Only true records the cart: the current GUID, and its product type as "pb", "fp" or an
    	// empty string for any other type. False leaves the stored id and type in place.
    	PreferenceStore p = PreferenceStore.instance();
    	p.putBoolean("order_checkout_clicked", clicked);
    	
    	if (clicked) {
    		PreferenceStore.instance().putString(
					"last_cart_id",
					ShoppingCart.getInstance().getGuid());
    		if (PAProductManager.getInstance().getFreeprintsProductType() == eFreeprints_ProductType.PB) {
    			PreferenceStore.instance().putString("last_cart_type", "pb");
    		} else if (PAProductManager.getInstance().getFreeprintsProductType() == eFreeprints_ProductType.FP) {
    			PreferenceStore.instance().putString("last_cart_type", "fp");
    		}else {
    			PreferenceStore.instance().putString("last_cart_type", "");
    		}
    	}
    	
    }
    public static boolean getCheckoutClicked () {
    	PreferenceStore  p = PreferenceStore.instance();
    	return p.getBoolean("order_checkout_clicked", false);    	
    }
    
    public static String getLastCartId() {
    	return PreferenceStore.instance().getString("last_cart_id", "");
    }
    
    /**
     * With a saved id, "fp" or "pb" in any case maps to its type, and any other value, empty
     * included, gives NONE. With no saved id the IN region gives FP. For example, id "abc" with
     * type "" gives NONE even in IN.
     */
    public static eFreeprints_ProductType getLastCartType () {
    	if (!TextUtils.isEmpty(getLastCartId())) {
    		String type = PreferenceStore.instance().getString("last_cart_type", "");
    		if ("fp".equalsIgnoreCase(type)) {
    			return eFreeprints_ProductType.FP;
    		}
    		if ("pb".equalsIgnoreCase(type)) {
    			return eFreeprints_ProductType.PB;
    		}
    	}
    	else if (RegionHelper.isIN()) {
    		return eFreeprints_ProductType.FP;
    	}
    	return eFreeprints_ProductType.NONE;
    }
    
    
    public static void removeLastCartId () {
    	PreferenceStore.instance().remove("last_cart_id");
    	PreferenceStore.instance().remove("last_cart_type");
    }
    
    /**
     * Is there any cart loading
     */
    public boolean isLoading(){
    	return loading;
    }
    
    /**
     * Reports whether the last startLoadCartItems found saved files; it stays true if those files
     * then fail to load.
     */
    public boolean hasCart(){
    	return cartPresent;
    }
    
    private void startOverOnServer(String guid) {
        FreePrintsApi.getsInstance()
                .urlCartStartOver(guid, new FreePrintsApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        AppLogger.d("postStartOver", "SUCCESS");
                    }
                    @Override
                    public void onFailed(JSONObject json) {
                        AppLogger.d("postStartOver", "FAILED");
                    }
                });
    }
    
}
