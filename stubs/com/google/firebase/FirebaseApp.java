/*
 * Stand-in for Firebase's app entry point, which is not served here: it keeps nothing and reaches
 * no service. The sign-in stand-ins in com.google.firebase.auth need no app settings.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
