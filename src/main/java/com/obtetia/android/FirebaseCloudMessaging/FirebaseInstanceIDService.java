/*
 * Keeps the push token current. When Firebase reports a refreshed token, it is stored in
 * preferences along with a flag asking that it be sent later, and nothing here sends it.
 */
package com.obtetia.android.FirebaseCloudMessaging;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obtetia.android.util.Preferences;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    Preferences pref;

    @Override
    public void onTokenRefresh() {
        String tokenPush = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        pref = new Preferences(this);
        pref.setString("tokenPush",tokenPush);
        // Other code that sees this flag knows the stored token still has to be delivered.
        pref.setBoolean("atualizarTokenPush", true);

    }

    private void sendRegistrationToServer(String token) {

    }
}
