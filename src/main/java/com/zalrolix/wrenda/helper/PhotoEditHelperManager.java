/*
 * Lazily created singleton factory that turns a PhotoEditHelperType into a new PhotoEditHelperBase
 * of the matching class.
 */
package com.zalrolix.wrenda.helper;

import com.alnoro.freeprints.workflow.pages.edit.FitFillPhotoEditHelper;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;

public class PhotoEditHelperManager {
    private static final String TAG = "PhotoEditHelperManager";
    private static PhotoEditHelperManager mInstance = null;
    private PhotoEditHelperManager(){}
    /**
     * The instance is created on the first call, and later calls return that same instance.
     */
    public static PhotoEditHelperManager getInstance(){
        if (mInstance == null){
            mInstance = new PhotoEditHelperManager();
        }
        return mInstance;
    }

    public static enum PhotoEditHelperType{
        eEditHelperType_PB,
        eEditHelperType_FP
    }
    /**
     * Each call builds a new helper: PB gives WDPageEditHelper, FP gives FitFillPhotoEditHelper,
     * and any other value, including null, gives null.
     */
    public PhotoEditHelperBase createPhotoEditHelper(PhotoEditHelperType type){
        if (type == PhotoEditHelperType.eEditHelperType_PB){
            return new WDPageEditHelper();
        }else if (type == PhotoEditHelperType.eEditHelperType_FP) {
            return new FitFillPhotoEditHelper();
        }else{
            return null;
        }
    }
}
