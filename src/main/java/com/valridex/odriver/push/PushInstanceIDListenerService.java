/*
 * Keeps the Firebase instance ID token in OmegaPreferences and reports it to the backend through
 * the setDevice call. When Firebase refreshes the token, onTokenRefresh compares it with the
 * stored copy, saves it if it differs, and then passes it to the static sendRegistrationToServer,
 * which other code can also call with any Context. The request runs asynchronously, and both its
 * result and any thrown exception are discarded, so a failed registration leaves no trace and is
 * not retried here.
 */
package com.valridex.odriver.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valridex.odriver.connectivity.module.SetDeviceResult;
import com.valridex.odriver.connectivity.service.RestClient;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.helpers.OmegaPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "PushInstanceIDLS";
    private OmegaPreferences omegaPreferences;
    /**
     * Called when the InstanceID token is updated. Stores the new token if it
     * changed and registers it with the server.
     */
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        omegaPreferences = new OmegaPreferences(getApplicationContext());
        String oldToken = omegaPreferences.getToken();
        // A null stored token counts as a change, so the first refresh always saves the token.
        if(oldToken == null || !oldToken.equals(refreshedToken)){
            omegaPreferences.setToken(refreshedToken);
        }
        // This runs even when the token is unchanged, so every refresh sends the registration
        // again.
        sendRegistrationToServer(this,refreshedToken);
    }
    public static void sendRegistrationToServer(Context context,String token) {
        try {
            // A null or empty token returns before any preferences or network work is done.
            if(token == null || token.isEmpty()) return;

            OmegaPreferences omegaPreferences = new OmegaPreferences(context);
            // Sends the session from preferences, the literals "android" and "0", the device ID
            // from Helper, and the token.
            RestClient.getInstance(context).getCMSService().setDevice(omegaPreferences.getXsession(),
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
