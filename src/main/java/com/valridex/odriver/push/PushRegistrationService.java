/*
 * Wraps the same setDevice registration request as the instance ID listener in a static method,
 * while the IntentService itself does no work. onHandleIntent is empty, so starting the service
 * only creates it and stops it again. Callers use sendRegistrationToServer directly with a Context
 * and a token. The request runs asynchronously, and both its outcome and any thrown exception are
 * ignored.
 */
package com.valridex.odriver.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.valridex.odriver.connectivity.module.SetDeviceResult;
import com.valridex.odriver.connectivity.service.RestClient;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.helpers.OmegaPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushRegistrationService extends IntentService {

    private static final String TAG = "RegIntentService";
    private OmegaPreferences omegaPreferences;

    public PushRegistrationService() {
        // The name passed to IntentService labels its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }
    public static void sendRegistrationToServer(Context context, String token) {
        try {
            if(token.isEmpty() || token == null)
                return;

            OmegaPreferences omegaPreferences = new OmegaPreferences(context);
            // The arguments are the session from preferences, "android", "0", the device ID from
            // Helper, and the token. Empty callbacks mean the caller never learns whether the call
            // succeeded.
            RestClient.getInstance(context).getCMSService().setDevice(
                    omegaPreferences.getXsession(),
                    "android",
                    "0",
                    Helper.getDeviceId(context),
                    token,
                    new Callback<SetDeviceResult>() {
                        @Override
                        public void success(SetDeviceResult result, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });

        }catch (Exception e){
            e.getMessage();
        }
    }

}
