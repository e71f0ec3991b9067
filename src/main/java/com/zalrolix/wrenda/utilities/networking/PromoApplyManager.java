/*
 * Decides which single promo code source the cart carries and reacts to promo outcomes.
 * preSetPromoCode applies a fixed priority: a code already in the cart wins, then an active
 * deep-link code, then a notification code, then the current promo overlay. Each losing source's
 * cart slot is set to an empty string. processPromoCodeFailed either marks a source as already
 * used or flags it as failed so the next preSetPromoCode skips it. RemovePromoAfterPayment clears
 * deep-link and notification state and may mark the overlay as applied.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.CartManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.mode.PBCart;

public class PromoApplyManager {
    private static final String TAG = "PromoApplyManager";

    /**
     * For the three known sources, each failure sets exactly one of these flags to true and the
     * other two to false, so only the most recently failed source is skipped. An unknown source
     * leaves all three unchanged.
     */
    public boolean deepLinkFailed = false;
    public boolean notificationFailed = false;
    public boolean overlayFailed = false;

    /**
     * Runs after payment. It clears logging for the current overlay's type and finishes deep-link
     * and notification codes, then updates the overlay's applied state.
     */
    public static void RemovePromoAfterPayment() {
        LogDispatcher.getInstance().removeLoggingInfo(PromoOverlayController.getCurrentPromoOverlay().getLogType());
        String orgDeepLinkCode = DeepLinkController.sharedController().currentPromoCode;
        // The deep-link origin must be read here, before currentPromoCode is cleared below; read
        // afterwards, it would always be false.
        boolean bFromDeepLink = (orgDeepLinkCode != null && orgDeepLinkCode.length() > 0) ? true : false;

        DeepLinkController.sharedController().setAllDeepLinkApplied();
        DeepLinkController.sharedController().save();
        DeepLinkController.sharedController().currentPromoCode = "";
        NotificationPromoController.sharedController().removePromoCode();

        // The overlay is marked applied, for this launch and overall, only when the code did not
        // come from a deep link, the overlay is active, the cart used it, and neither applied flag
        // is already set.
        if (!bFromDeepLink && PromoOverlayController.getCurrentPromoOverlay().isActiveForApply() && CartManager.getInstance().isUsingPromoOverlay()
                && !PromoOverlayController.getCurrentPromoOverlay().hasAppliedCurrentPromoOverlay()
                && !PromoOverlayController.getCurrentPromoOverlay().hasAppliedPromoOverlayOnCurrentLaunch()) {
            PromoOverlayController.getCurrentPromoOverlay().setHasAppliedCurrentPromoOverlay(true);
            PromoOverlayController.getCurrentPromoOverlay().setHasAppliedPromoOverlayOnCurrentLaunch(true);

        }

        // First-launch or new-customer state marks the overlay applied regardless of where the
        // code came from.
        if (PromoOverlayController.getCurrentPromoOverlay().isFirstLaunch() || PromoOverlayController.getCurrentPromoOverlay().isNewCustomer()) {
            PromoOverlayController.getCurrentPromoOverlay().setHasAppliedCurrentPromoOverlay(true);
            PromoOverlayController.getCurrentPromoOverlay().setHasAppliedPromoOverlayOnCurrentLaunch(true);

        }
    }

    /**
     * Call before sending the cart. It fills at most one of the deep-link, notification or overlay
     * cart slots and sets the others to empty strings.
     */
    public void preSetPromoCode()
    {


        boolean bCartHasPromoCode = false;
        BaseCart.PromoCode pc = CartManager.getInstance().getPromoCode();
        // A cart code counts only when it is non-empty; an empty code lets lower sources apply.
        if (pc != null && CartManager.getInstance().getPromoCode().getCode().length() > 0) {
            bCartHasPromoCode = true;
        }

        boolean bHasDeepLinkPromoCode = false;
        if (!deepLinkFailed &&!bCartHasPromoCode && DeepLinkController.sharedController().hasActivePromoCode()) {
            CartManager.getInstance().setDeepLinkPromoCode(DeepLinkController.sharedController().getPromoCode());
            bHasDeepLinkPromoCode = true;
            // Remembering the applied code lets later calls and RemovePromoAfterPayment see that a
            // deep link supplied it.
            DeepLinkController.sharedController().currentPromoCode = DeepLinkController.sharedController().getPromoCode();
        }else{
            CartManager.getInstance().setDeepLinkPromoCode("");
        }

        boolean flagDeeplink = false;
        if (DeepLinkController.sharedController().currentPromoCode != null && DeepLinkController.sharedController().currentPromoCode.length() > 0) {
            flagDeeplink = true;
        }

        // Overwritten by whether currentPromoCode is non-empty. A code remembered from an earlier
        // call therefore still blocks the notification and overlay sources. For example, with
        // deepLinkFailed true and currentPromoCode "ABC", the value is true and the lower slots
        // are emptied.
        bHasDeepLinkPromoCode = flagDeeplink;

        boolean bNotifPromocodeActive = false;
        if (!notificationFailed && !bCartHasPromoCode && !bHasDeepLinkPromoCode && NotificationPromoController.sharedController().hasActivePromoCode()) {
            CartManager.getInstance().setNotificationPromoCode(NotificationPromoController.sharedController().getPromoCode());
            bNotifPromocodeActive = true;
            NotificationPromoController.sharedController().appliedPromoCode = NotificationPromoController.sharedController().getPromoCode();
        }else{
            CartManager.getInstance().setNotificationPromoCode("");
        }

        // appliedPromoCode persists in memory between calls, so a notification code applied
        // earlier keeps blocking the overlay.
        if (NotificationPromoController.sharedController().appliedPromoCode != null && NotificationPromoController.sharedController().appliedPromoCode.length() > 0) {
            bNotifPromocodeActive = true;
        }

        boolean hasLaunchedOverlay = DeepLinkController.sharedController().hasLaunchedOverlay();
        boolean overrideNewUser = DeepLinkController.sharedController().isOverrideNewUser();
        // Referral state, meaning a launched overlay or an override of new-user status from
        // DeepLinkController, blocks the overlay code.
        boolean bFromReferral = hasLaunchedOverlay || overrideNewUser;
        if (!overlayFailed && !bCartHasPromoCode && !bHasDeepLinkPromoCode && !bNotifPromocodeActive && PromoOverlayController.getCurrentPromoOverlay().isActiveForApply()
                && !PromoOverlayController.getCurrentPromoOverlay().hasAppliedCurrentPromoOverlay()
                && !PromoOverlayController.getCurrentPromoOverlay().hasAppliedPromoOverlayOnCurrentLaunch() && !bFromReferral) {
            CartManager.getInstance().setPromoOverlayCode(PromoOverlayController.getCurrentPromoOverlay().getPromoCode());
        }else{
            CartManager.getInstance().setPromoOverlayCode("");
        }
    }

    /**
     * Empties the code on PBCart's promo object; that object must be non-null.
     */
    public void processUserPromoCodeFailed() {
        BaseCart.PromoCode promoCode = PBCart.getInstance().getPromoCode();
        promoCode.setCode("");
    }

    /**
     * Returns 0 when the source is handled, 1 for an unknown source with any error other than 5,
     * and 2 for an unknown source with error 5. For example, (5, "Overlay") matches
     * case-insensitively, revokes the overlay and returns 0, while (3, "cart") returns 1. sources
     * must be non-null.
     */
    public int processPromoCodeFailed(int nErrorCode, String sources) {
        int retValue = 0;
        if (5 == nErrorCode) { //Already applied
            if (sources.equalsIgnoreCase("deeplink")) {
                DeepLinkController.sharedController().setCurrentDeepLinkApplied();
                DeepLinkController.sharedController().save();
            } else if (sources.equalsIgnoreCase("notification_promocode")) {
                NotificationPromoController.sharedController().setCurrentPromoCodeApplied();
                NotificationPromoController.sharedController().save();
            } else if (sources.equalsIgnoreCase("overlay")) {
                PromoOverlayController.getCurrentPromoOverlay().revokePromoOverlay();
            } else {
                retValue = 2;
            }
        } else {
            // Other errors empty that source's cart slot and set only its failure flag, so
            // preSetPromoCode skips it next time.
            if (sources.equalsIgnoreCase("deeplink")) {
                CartManager.getInstance().setDeepLinkPromoCode("");
                deepLinkFailed = true;
                overlayFailed = false ;
                notificationFailed = false ;
            } else if (sources.equalsIgnoreCase("notification_promocode")) {
                CartManager.getInstance().setNotificationPromoCode("");
                deepLinkFailed = false ;
                overlayFailed = false ;
                notificationFailed = true ;
            } else if (sources.equalsIgnoreCase("overlay")) {
                CartManager.getInstance().setPromoOverlayCode("");
                deepLinkFailed = false ;
                overlayFailed = true ;
                notificationFailed = false ;
            } else {
                retValue = 1;
            }
        }

        return retValue;
    }

    /**
     * Returns the same codes as processPromoCodeFailed for the same inputs but changes no state.
     */
    public int needUIRefreshAfterPromoCodeFailed(int nErrorCode, String sources) {
        int retValue = 0;
        if (5 == nErrorCode) { //Already applied
            if (sources.equalsIgnoreCase("deeplink")) {
            } else if (sources.equalsIgnoreCase("notification_promocode")) {
            } else if (sources.equalsIgnoreCase("overlay")) {
            } else {
                retValue = 2;
            }
        } else {
            if (sources.equalsIgnoreCase("deeplink")) {
            } else if (sources.equalsIgnoreCase("notification_promocode")) {
            } else if (sources.equalsIgnoreCase("overlay")) {
            } else {
                retValue = 1;
            }
        }

        return retValue;
    }
}
