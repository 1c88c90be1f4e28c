/*
 * Stand-in for Google Sign-In's entry point. The sign-in screen's answer signs in a new account
 * when it is the sign-in intent itself (RESULT_OK); no data, as on RESULT_CANCELED, fails with the
 * real ApiException and a CANCELED status.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !GoogleSignInClient.ACTION_SIGN_IN.equals(data.getAction())) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        // A new random id on each call means reading one intent twice gives two accounts, unlike
        // the real API.
        String id = UUID.randomUUID().toString();
        String idToken = data.getStringExtra(GoogleSignInClient.EXTRA_CLIENT_ID) + "." + id;
        return Tasks.forResult(new GoogleSignInAccount(id, idToken));
    }
}
