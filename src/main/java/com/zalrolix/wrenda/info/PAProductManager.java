/*
 * Holds a lazily created singleton product type. The type is restored from the "product_type"
 * preference on construction, defaulting to FP, and is saved on every set. Outside the region
 * RegionHelper.isIN reports, isFP is always false and isPB always true, whatever type is stored.
 */
package com.zalrolix.wrenda.info;

import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.PreferenceStore;

public class PAProductManager {
	public static final String TAG = "PAProductManager";
	static private PAProductManager mInstance;

    public static PAProductManager getInstance() {
        if (mInstance == null) {
            mInstance = new PAProductManager();
        }
        return mInstance;
    }
    private PAProductManager(){
        // Enum valueOf throws IllegalArgumentException if the stored name matches no constant.
        m_Freeprints_ProductType = eFreeprints_ProductType.valueOf(PreferenceStore.instance().
                getString("product_type", eFreeprints_ProductType.FP.name()));
    }
	public enum eFreeprints_ProductType {
		FP, PB, COMMON, NONE
	}

	/**
	 * The field initializer runs before the constructor body, so the stored value replaces FP.
	 */
	private eFreeprints_ProductType m_Freeprints_ProductType = eFreeprints_ProductType.FP;

	public void setFreeprintsProductType(eFreeprints_ProductType fpt) {
		m_Freeprints_ProductType = fpt;
        PreferenceStore.instance().putString("product_type", fpt.name());
        // Only PB triggers Account.enterPBWorkflow(true); other types make no such call.
        if(fpt == eFreeprints_ProductType.PB){
            Account.enterPBWorkflow(true);
        }
    }

	public eFreeprints_ProductType getFreeprintsProductType() {
		return m_Freeprints_ProductType;
	}

	public boolean isFP(){
		if(!RegionHelper.isIN()){
			return false;
		}
		return getFreeprintsProductType() == eFreeprints_ProductType.FP;
	}

	@Deprecated
	public boolean isPB(){
		if(!RegionHelper.isIN()){
			return true;
		}

		return getFreeprintsProductType() == eFreeprints_ProductType.PB;
	}
}
