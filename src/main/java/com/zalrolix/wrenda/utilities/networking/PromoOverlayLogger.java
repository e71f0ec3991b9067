/*
 * Keeps a JSON record of promo overlay state and upload-request outcomes, cached as a string in
 * PreferenceStore under a key ending in a subclass-supplied suffix. The constructor resolves an
 * install ID and reloads any cached record. It then strips the per-launch request flag and the
 * failedReason_0 to failedReason_19 slots, so those start fresh with each new instance. Setters
 * write under the lock and then persist the whole object. getLoggingInfo seeds an empty record
 * from PromoOverlayController's current overlay. After a JSONException in setLoggingInfo the
 * record is null, and the guarded setters do nothing until setLoggingInfo, getLoggingInfo or
 * removeLoggingInfo rebuilds it.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.text.TextUtils;

import com.zalrolix.wrenda.tools.InstallIdUtils;
import com.zalrolix.wrenda.tools.PreferenceStore;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PromoOverlayLogger {
    /**
     * Zero-length array used only as the monitor guarding the record and its persisted copy.
     */
    private final byte[] lock = new byte[0];
    /**
     * Starts null and the constructor always replaces it, even on failure; only a JSONException in
     * setLoggingInfo sets it back to null.
     */
    private JSONObject loggingInfo = null;
    private String loggingKey = null;
    private String installId = null;

    protected PromoOverlayLogger() {
        try {
            // Load install ID.
            installId = InstallIdUtils.getInstalledId();
            // When no install ID was stored, a new upper-case random UUID is generated and written
            // back so later instances reuse it.
            if (installId == null) {
                installId = UUID.randomUUID().toString().toUpperCase(Locale.US);
                InstallIdUtils.writeInstalledId(installId);
            }

            // Load cached logging info.
            synchronized (lock) {
                // A malformed cached string throws here and falls to the catch below, which leaves
                // an empty record.
                String strLoggingInfo = PreferenceStore.instance().getString(buildLoggingKey(), null);
                if (strLoggingInfo != null) {
                    loggingInfo = new JSONObject(strLoggingInfo);
                } else {
                    loggingInfo = new JSONObject();
                }
            }
        } catch (Exception e) {
            // Any failure, including an install-ID read or write error, still leaves a non-null
            // record so the cleanup block can run.
            loggingInfo = new JSONObject();
        }

        // clean up caches
        try {
            synchronized (lock) {
                // Removal happens only in memory; the stored copy loses these entries at the next
                // persisting setter. The 20 slots match the modulo in setRequestedFailedReason.
                loggingInfo.remove("hasRequestedTimesForCurrentLaunch");
                for (int i = 0; i < 20; i++) {
                    loggingInfo.remove("failedReason_" + i);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the field once without locking, so a concurrent setter can make the answer stale; null
     * and an object with no keys both count as empty.
     */
    public boolean isEmpty() {
        JSONObject info = loggingInfo;
        return info == null || info.length() == 0;
    }

    public JSONObject getLoggingInfo() {
        synchronized (lock) {
            // Initiate basic information.
            if (loggingInfo == null) {
                loggingInfo = new JSONObject();
            }

            // Fill in the current promo overlay state when nothing is logged yet.
            if (loggingInfo.length() <= 0) {
                try {
                    loggingInfo.put("isActiveForDisplay", PromoOverlayController.getCurrentPromoOverlay().isActiveForDisplay());
                    loggingInfo.put("hasShownCurrentPromoOverlay", PromoOverlayController.getCurrentPromoOverlay().hasShownCurrentPromoOverlay());
                    loggingInfo.put("hasAppliedCurrentPromoOverlay", PromoOverlayController.getCurrentPromoOverlay().hasAppliedCurrentPromoOverlay());
                    loggingInfo.put("hasAppliedPromoOverlayOnCurrentLaunch", PromoOverlayController.getCurrentPromoOverlay().hasAppliedPromoOverlayOnCurrentLaunch());
                } catch (JSONException e) {
                }
            }
        }

        // Returns the live object, so a caller that mutates it bypasses the lock and the
        // persistence step.
        return loggingInfo;
    }

    /**
     * Overwrites the request snapshot and persists it. isFreeQuota is stored under isShown and
     * expireTimeInSeconds under expireHours as-is. Enums are saved by ordinal, and a null
     * shownPlace becomes -1. A null customerType or null Boolean flag leaves any earlier value for
     * that key in place.
     */
    public void setLoggingInfo(boolean isFreeQuota, long nowInSeconds, long shownTimeStamp, int expireTimeInSeconds, String promoCode,
                               LogDispatcher.CustomerType customerType, LogDispatcher.FlowStep shownPlace, JSONObject serverResponse,
                               Boolean isActiveForDisplay, Boolean hasShownCurrentPromoOverlay, Boolean hasAppliedCurrentPromoOverlay,
                               Boolean hasAppliedPromoOverlayOnCurrentLaunch) {
        synchronized (lock) {
            if (this.loggingInfo == null) {
                this.loggingInfo = new JSONObject();
            }

            try {
                loggingInfo.put("isShown", isFreeQuota);
                loggingInfo.put("requestTimeStamp", nowInSeconds);
                loggingInfo.put("shownTimeStamp", shownTimeStamp);
                loggingInfo.put("promoCode", promoCode);
                loggingInfo.put("expireHours", expireTimeInSeconds);
                if (customerType != null) loggingInfo.put("type", customerType.ordinal());
                if (shownPlace != null) loggingInfo.put("shownPlace", shownPlace.ordinal());
                else loggingInfo.put("shownPlace", -1);
                // installId is normally set by the constructor; this fallback reads client_uuid,
                // and a random default is kept only in this instance, not stored.
                if (installId == null) {
                    installId = PreferenceStore.instance().getString("client_uuid", UUID.randomUUID().toString().toUpperCase(Locale.US));
                }
                loggingInfo.put("installID", installId);
                if (serverResponse != null) loggingInfo.put("serverResponse", serverResponse);
                // Device clock in epoch seconds, truncated by integer division.
                loggingInfo.put("deviceLocalTime", (new Date().getTime() / 1000L));
                if (isActiveForDisplay != null) loggingInfo.put("isActiveForDisplay", isActiveForDisplay);
                if (hasShownCurrentPromoOverlay != null) loggingInfo.put("hasShownCurrentPromoOverlay", hasShownCurrentPromoOverlay);
                if (hasAppliedCurrentPromoOverlay != null) loggingInfo.put("hasAppliedCurrentPromoOverlay", hasAppliedCurrentPromoOverlay);
                if (hasAppliedPromoOverlayOnCurrentLaunch != null) loggingInfo.put("hasAppliedPromoOverlayOnCurrentLaunch", hasAppliedPromoOverlayOnCurrentLaunch);

                PreferenceStore.instance().putString(buildLoggingKey(), this.loggingInfo.toString());
            } catch (JSONException e) {
                // On a JSON error the record is dropped and nothing is persisted, so the guarded
                // setters below return early until the record is rebuilt.
                this.loggingInfo = null;
            }
        }
    }

    /**
     * Clears both memory and the stored copy; the new empty object keeps the guarded setters
     * working and lets getLoggingInfo reseed it.
     */
    public void removeLoggingInfo() {
        synchronized (lock) {
            loggingInfo = new JSONObject();
            PreferenceStore.instance().remove(buildLoggingKey());
        }
    }

    public void setRequestedFlag(int statusCode) {
        // The null check runs outside the lock, so it skips the write only when the record had
        // already been dropped.
        if (loggingInfo == null) return;
        try {
            synchronized (lock) {
                loggingInfo.put("hasRequestedTimesForCurrentLaunch", statusCode);
                PreferenceStore.instance().putString(buildLoggingKey(), loggingInfo.toString());
            }
        } catch (JSONException e) {
        }
    }

    public void setServerResponse(JSONObject serverResponse) {
        if (loggingInfo == null) return;
        try {
            synchronized (lock) {
                if (serverResponse != null) loggingInfo.put("lastServerResponse", serverResponse);
                PreferenceStore.instance().putString(buildLoggingKey(), loggingInfo.toString());
            }
        } catch (JSONException e) {
        }
    }

    public void setRequestedFailedReason(int statusCode, String failedReason) {
        if (loggingInfo == null) return;
        try {
            synchronized (lock) {
                // Reasons share 20 slots keyed by statusCode modulo 20, so 404 and 504 both land
                // in failedReason_4 and the later one wins. A negative code keeps its sign, e.g.
                // -4 gives failedReason_-4.
                loggingInfo.put("failedReason_" + statusCode % 20, statusCode + "," + failedReason);
                PreferenceStore.instance().putString(buildLoggingKey(), loggingInfo.toString());
            }
        } catch (JSONException e) {
        }
    }

    public void addLog(String key, String value) {
        if (loggingInfo == null) return;
        try {
            synchronized (lock) {
                // Any exception is swallowed, so a put that fails also skips persisting.
                loggingInfo.put(key, value);
                PreferenceStore.instance().putString(buildLoggingKey(), loggingInfo.toString());
            }
        } catch (Exception e) {
        }
    }

    public String getLog(String key) {
        JSONObject info = loggingInfo;
        if (info == null) return null;
        try {
            // optString gives an empty string for a missing key, so null here means only that the
            // record was dropped.
            return info.optString(key);
        } catch (Exception e) {
            return null;
        }
    }

    private String buildLoggingKey() {
        // The prefix is non-empty, so the key is built once and getSuffix is called once per
        // instance, usually from the constructor before subclass fields are set.
        if (TextUtils.isEmpty(loggingKey)) loggingKey = "promo_overlay_logging" + getSuffix();
        return loggingKey;
    }

    /**
     * Separates stored records per subclass by extending the promo_overlay_logging prefix.
     */
    protected abstract String getSuffix();
}
