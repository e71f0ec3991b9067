/*
 * Resolves which A/B variant applies to an experiment. A fixed winner map is checked first, then
 * the server's experiment JSON, which is cached in a static field and persisted under
 * "promo_overlay_ab_test". setABTestJsonObject stores new server data and reports each
 * experiment's result as a Firebase user property. The winner map is refilled lazily whenever it
 * is empty.
 */
package com.zalrolix.wrenda.info;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.PreferenceStore;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class FPABTest {
    private static JSONObject abTestJsonObject;
    // fixed winner values that take precedence over server data
    private static HashMap<String, String> WINNER_AB_VALUE = new HashMap<String, String>();
    private static final String kABTest = "promo_overlay_ab_test";
    public static final String kABUserRegistration = "user_registration";

    static private void initDefaultABValues() {
        WINNER_AB_VALUE.clear();
        WINNER_AB_VALUE.put(kABUserRegistration, "B");
    }

    /**
     * Returns false only when the winner or server result is something other than "A";
     * user_registration gives "B" and so false. Unknown experiments count as baseline.
     */
    public static boolean isVariationBaseline(String experiment_name) {
        if (WINNER_AB_VALUE.size() <= 0) {
            initDefaultABValues();
        }
        if (!TextUtils.isEmpty(experiment_name) && WINNER_AB_VALUE.containsKey(experiment_name)) {
            return "A".equalsIgnoreCase(WINNER_AB_VALUE.get(experiment_name));
        } else {
            ABTestModel ab_test_value = getABTestModel(experiment_name);
            if (ab_test_value != null) {
                return "A".equalsIgnoreCase(ab_test_value.ab_result);
            }
        }
        return true;

    }

    /**
     * Falls back to "A" when neither source knows the experiment.
     */
    public static String getVariationValue(String experiment_name) {
        if (WINNER_AB_VALUE.size() <= 0) {
            initDefaultABValues();
        }
        if (!TextUtils.isEmpty(experiment_name) && WINNER_AB_VALUE.containsKey(experiment_name)) {
            return WINNER_AB_VALUE.get(experiment_name);
        } else {
            ABTestModel ab_test_value = getABTestModel(experiment_name);
            if (ab_test_value != null) {
                return ab_test_value.ab_result;
            }
        }
        return "A";
    }

    /**
     * A winner yields a model holding only the name and the result. Server items are mapped with
     * Gson by field name, and fields absent from the JSON keep their initial values, such as
     * ab_result "A".
     */
    public static ABTestModel getABTestModel(String experiment_name) {
        if (WINNER_AB_VALUE.size() <= 0) {
            initDefaultABValues();
        }
        if (!TextUtils.isEmpty(experiment_name) && WINNER_AB_VALUE.containsKey(experiment_name)) {
            String ab_result = WINNER_AB_VALUE.get(experiment_name);
            ABTestModel ab_test_model_const = new ABTestModel();
            ab_test_model_const.setExperiment_name(experiment_name);
            ab_test_model_const.setAb_result(ab_result);
            return ab_test_model_const;
        } else {
            JSONObject jsonObject = getAbTestJsonObject();
            if (jsonObject != null) {
                JSONObject json_item = jsonObject.optJSONObject(experiment_name);
                if (json_item != null) {
                    return new Gson().fromJson(json_item.toString(), ABTestModel.class);
                }
            }
        }
        return null;
    }

    /**
     * A null object deletes the persisted copy; winners are reset before the user properties are
     * pushed.
     */
    public static void setABTestJsonObject(JSONObject jsonObject) {
        initDefaultABValues();
        abTestJsonObject = jsonObject;
        if (null != abTestJsonObject) {
            PreferenceStore.instance().putString(kABTest, abTestJsonObject.toString());
        } else {
            PreferenceStore.instance().remove(kABTest);
        }
        setExperimentsAFBUP(jsonObject);
    }

    /**
     * Loads the object from preferences when memory is empty; an unparsable string leaves it null.
     */
    public static JSONObject getAbTestJsonObject() {
        getABJsonString();

        return abTestJsonObject;
    }

    private static void getABJsonString() {
        if (abTestJsonObject == null) {
            String string = PreferenceStore.instance().getString(kABTest, "");
            if (!TextUtils.isEmpty(string)) {
                try {
                    abTestJsonObject = new JSONObject(string);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops cached and stored server data; the winner map is kept.
     */
    public static void clearABValues() {
        abTestJsonObject = null;
        PreferenceStore.instance().remove(kABTest);
    }

    /**
     * Winners override the server here too, because getABTestModel checks them first:
     * user_registration becomes property "ab_user_registration" = "B".
     */
    private static void setExperimentsAFBUP(JSONObject jsonObject) {
        if (null == jsonObject) return;
        Iterator keys_iter = jsonObject.keys();
        while (keys_iter.hasNext()) {
            String experiment_name = (String) keys_iter.next();
            ABTestModel jsonItem = getABTestModel(experiment_name);
            if (jsonItem != null) {
                // user property name is the experiment name prefixed with "ab_"
                TrackerHelper.setFireBaseUserProperty("ab_" + jsonItem.getExperiment_name(), jsonItem.getAb_result());
            }
        }
    }

    public static class ABTestModel {
        private String experiment_name = "";
        private String ab_result = "A";
        private String promo_overlay = "";
        private String pt_cta_link;
        private String pb_cta_link;
        private String fp_cta_link;
        private String campaign_id;

        public String getFp_cta_link() {
            return fp_cta_link;
        }

        public void setFp_cta_link(String fp_cta_link) {
            this.fp_cta_link = fp_cta_link;
        }

        public String getPb_cta_link() {
            return pb_cta_link;
        }

        public void setPb_cta_link(String pb_cta_link) {
            this.pb_cta_link = pb_cta_link;
        }

        public String getPt_cta_link() {
            return pt_cta_link;
        }

        public void setPt_cta_link(String pt_cta_link) {
            this.pt_cta_link = pt_cta_link;
        }

        public String getExperiment_name() {
            return experiment_name;
        }

        public void setExperiment_name(String experiment_name) {
            this.experiment_name = experiment_name;
        }

        public String getAb_result() {
            return ab_result;
        }

        public void setAb_result(String ab_result) {
            this.ab_result = ab_result;
        }

        public String getPromo_overlay() {
            return promo_overlay;
        }

        public void setPromo_overlay(String promo_overlay) {
            this.promo_overlay = promo_overlay;
        }

        public String getCampaign_id() {
            return campaign_id;
        }

        public void setCampaign_id(String campaign_id) {
            this.campaign_id = campaign_id;
        }
    }
}
