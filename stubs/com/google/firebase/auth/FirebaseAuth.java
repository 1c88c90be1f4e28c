/*
 * Stand-in for Firebase Auth, which cannot reach its service here. It keeps the signed-in user in
 * memory: a credential signs in a user whose uid is made from the provider and its token, and an
 * anonymous sign-in makes a user with a new random uid. Results come back as completed Tasks from
 * the real play-services-tasks; auth state listeners hear of each sign-in and sign-out.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.token == null || credential.token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("empty " + credential.provider + " token"));
        }
        // The uid follows the token, so each new token for one account makes a new user; Firebase
        // keeps one uid per account.
        String uid = UUID.nameUUIDFromBytes((credential.provider + credential.token).getBytes()).toString();
        setCurrentUser(new FirebaseUser(uid));
        return Tasks.forResult(new AuthResult());
    }

    public Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            setCurrentUser(new FirebaseUser(UUID.randomUUID().toString()));
        }
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        setCurrentUser(null);
    }
}
