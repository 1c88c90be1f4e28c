/*
 * Stand-in for Google Sign-In's client, which cannot reach its service here. getSignInIntent is
 * the intent of the sign-in screen, an activity started for a result; it carries the web client
 * id, so the intent answered with RESULT_OK is what GoogleSignIn.getSignedInAccountFromIntent
 * signs in with.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_CLIENT_ID = "serverClientId";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_CLIENT_ID, options.serverClientId);
    }

    /**
     * Clears nothing here, unlike the real signOut, which forgets the signed-in account.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        return Tasks.forResult(null);
    }
}
