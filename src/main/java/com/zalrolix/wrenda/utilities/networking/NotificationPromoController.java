/*
 * Holds a single notification promo code and whether it has been applied. Both are persisted as
 * one JSON string in PreferenceStore under DATA_KEY. State is loaded once in the constructor.
 * setPromoCode and save write it back, while appliedPromoCode lives only in memory and is never
 * persisted or reloaded.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.tools.PreferenceStore;

import org.json.JSONObject;

public class NotificationPromoController {

    public static String BODY_KEY = "kNotification_PromoCode_Body";
    public static String APPLIED_KEY = "kNotification_PromoCode_Applied";
    private static String DATA_KEY = "kNotification_PromoCode_Data";

    public String promoCode;
    /**
     * Set by PromoApplyManager when the code is placed in the cart; a non-empty value blocks
     * lower-priority promo sources there.
     */
    public String appliedPromoCode;
    public boolean promoApplied;

    private static NotificationPromoController sharedInstance;

    public NotificationPromoController()
    {
        loadFromPreferences();
    }

    /**
     * Created on first call; later calls return the same object, with preferences read only on
     * that first construction.
     */
    public static NotificationPromoController sharedController()
    {
        if (sharedInstance == null) {
            sharedInstance = new NotificationPromoController();
        }
        return sharedInstance;
    }

    /**
     * Active means a non-null, non-empty code that has not been marked applied. For example, code
     * "X" with promoApplied true is inactive.
     */
    public boolean hasActivePromoCode()
    {
        if (this.promoCode != null && !this.promoCode.isEmpty() && !this.promoApplied) {
            return true;
        }
        return false;
    }

    /**
     * A new code always resets the applied state and is saved immediately.
     */
    public void setPromoCode(String promoCode)
    {
        this.promoCode = promoCode;
        this.promoApplied = false ;
        this.appliedPromoCode = null;
        this.save();
    }

    public String getPromoCode()
    {
        return this.promoCode;
    }

    /**
     * Changes memory only; callers must call save to persist it, as PromoApplyManager does.
     */
    public void setCurrentPromoCodeApplied()
    {
        this.promoApplied = true;
    }

    /**
     * Drops the stored JSON, but promoApplied keeps its in-memory value until the next
     * setPromoCode.
     */
    public void removePromoCode()
    {
        this.promoCode = null;
        this.appliedPromoCode = null;
        PreferenceStore.instance().remove(DATA_KEY);
    }

    /**
     * A missing or empty stored string leaves the defaults (null code, not applied). Parse errors
     * are printed and the fields stay as they were; absent keys are skipped via opt.
     */
    private void loadFromPreferences()
    {
        try {
            String dataString = PreferenceStore.instance().getString(DATA_KEY, "");
            if (dataString == null || dataString.isEmpty()) {
                return;
            }
            JSONObject dataDic = new JSONObject(dataString);

            if (dataDic.opt(BODY_KEY) != null) {
                this.promoCode = dataDic.getString(BODY_KEY);
            }
            
            if (dataDic.opt(APPLIED_KEY) != null) {
                this.promoApplied = dataDic.getBoolean(APPLIED_KEY);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void save()
    {
        try {
            JSONObject dataDic = new JSONObject();
            dataDic.put(BODY_KEY, this.promoCode);
            dataDic.put(APPLIED_KEY, this.promoApplied);
            String dataString = dataDic.toString();
            PreferenceStore.instance().putString(DATA_KEY, dataString);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
