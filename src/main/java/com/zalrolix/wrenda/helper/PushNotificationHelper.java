/*
 * Registers the device's push token with the app's backend through RegistrationHelper. On devices
 * where ADM is available, startRegistryPNSForAmazon registers through AdmHelper; everywhere else
 * an FCM token is fetched on a background thread and sent only when it differs from the stored
 * registration id. The upload methods resend the stored id with the ADM-availability flag, and one
 * of them also passes an install id.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.adm.AdmHelper;
import com.zalrolix.wrenda.gcm.RegistrationHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.io.IOException;

public class PushNotificationHelper {
    public static void startRegistryFCM(final Context context){
        try {
            // Getting the token can block on network I/O, so it is done in the background.
            PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
                @Override
                public void run() {
                    String token = "";
                    try {
                        // On an IOException the token stays empty.
                        token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
                    }catch (IOException ex){
                        ex.printStackTrace();
                    }

                    // An empty token is still sent to asyncRegister as an empty string.
                    if (TextUtils.isEmpty(token)) {
                        RegistrationHelper.asyncRegister(context, "", null,false);
                    } else {
                        // Nothing is sent when the token equals the stored registration id.
                        if (TextUtils.equals(RegistrationHelper.getRegisterID(), token)) {
                            return;
                        }
                        RegistrationHelper.asyncRegister(context, token, null,false);
                    }
                }
            });
        }catch(Exception ex){
            ex.printStackTrace();
            PhotobookLogger.error(ex.toString());
        }
    }

    /**
     * Takes a token the caller already has and sends it only when it differs from the stored id.
     */
    public static void startRegistryFCM(Context context , String token){
        if (TextUtils.equals(RegistrationHelper.getRegisterID(), token)) {
            return;
        }
        RegistrationHelper.asyncRegister(context, token, null,false);
    }
    public static void uploadPushTokenDirectly(Context context){
        // Nothing is sent when there is no stored id or it is empty.
        String token = RegistrationHelper.getRegisterID();
        if(token!=null && !token.isEmpty()){
            RegistrationHelper.asyncRegister(context, token, null,AdmHelper.isADMAvailalbe(context));
        }
    }

    public static void uploadPushTokenAndRemoveTempInstallId(Context context, String id){
        String token = RegistrationHelper.getRegisterID();
        if(token!=null && !token.isEmpty()){
            // Same as uploadPushTokenDirectly, but id is passed as asyncRegister's third argument
            // in place of null.
            RegistrationHelper.asyncRegister(context, token, id, AdmHelper.isADMAvailalbe(context));
        }
    }

    public static void startRegistryPNSForAmazon(Context context){
        // Without ADM this falls back to the FCM path.
        if(AdmHelper.isADMAvailalbe(context)) {
            AdmHelper.register(context);
        }else{
            startRegistryFCM(context);
        }
    }
}
