/*
 * Each test starts with the game running, sends sign-in messages as the JS would, answers any
 * screen the app opens for a result, and checks the reply and the Firebase user. Google and
 * Facebook sign-ins open a screen whose answer decides the reply, while sdkFirstShowModel signs in
 * anonymously and an already signed-in user skips the screen. The Firebase user carries over
 * between messages within a test, and AppHost signs it out after the test.
 */
package com.melveren.mafialife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The JS sign-in messages through Google, Facebook, Firebase and anonymous sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHost {

    @Before
    public void runGame() throws Exception {
        // Every test here needs the engine, so the game is run before each one.
        startGame();
    }

    /** Answers the screen the app started for a result, as the user does, and lets the replies come. */
    private ShadowActivity.IntentForResult answerScreen(int resultCode, boolean withData) {
        // Fails with a NullPointerException if the app started no screen.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // With an OK result the screen's own intent is passed back as the data; a cancel passes
        // null data.
        shadowOf(activity).receiveResult(screen.intent, resultCode, withData ? screen.intent : null);
        idle();
        return screen;
    }

    private JSONObject onlyReply() throws Exception {
        List<JSONObject> replies = replies();
        // Exactly one reply is required, so a duplicate reply fails the test.
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    @Test
    public void googleSignInRepliesWithTheGoogleIdToken() throws Exception {
        js("sdkLoginModel", "showLogin", "{\"loginType\":\"google\"}", "7");
        answerScreen(Activity.RESULT_OK, true);
        JSONObject reply = onlyReply();
        assertEquals("onLoginSuccess", reply.getString("method"));
        assertEquals("7", reply.getString("id"));
        // Only the token's prefix is checked: the web client id string resource.
        assertTrue(reply.getString("Token").startsWith(activity.getString(R.string.google_api_key_web_client_id)));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void cancelledGoogleSignInSendsNothing() throws Exception {
        js("sdkLoginModel", "showLogin", "{\"loginType\":\"google\"}", "7");
        answerScreen(Activity.RESULT_CANCELED, false);
        assertTrue(replies().isEmpty());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void facebookLoginRepliesWithTheFacebookToken() throws Exception {
        js("sdkLoginModel", "showLogin", "{\"loginType\":\"facebook\"}", "8");
        // The screen was started with LoginManager's request code, which routes its result to the
        // Facebook login.
        assertEquals(LoginManager.REQUEST_CODE, answerScreen(Activity.RESULT_OK, true).requestCode);
        JSONObject reply = onlyReply();
        assertEquals("onLoginSuccess", reply.getString("method"));
        // The prefix is the requested permissions, email then public_profile, followed by a dot.
        assertTrue(reply.getString("Token").startsWith("email,public_profile."));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void existingUserGetsARefreshedIdTokenWhateverTheType() throws Exception {
        // Signs in anonymously first, which gives a current user and reply 0.
        js("sdkFirstShowModel", "", "", "1");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        js("sdkLoginModel", "showLogin", "{\"loginType\":\"facebook\"}", "9");
        // With a user already signed in, no screen opens, whatever the loginType.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        JSONObject reply = replies().get(1);
        assertEquals("9", reply.getString("id"));
        // The refreshed token starts with the user's uid and a dot.
        assertTrue(reply.getString("Token").startsWith(user.getUid() + "."));
    }

    @Test
    public void firstShowSignsInAnonymouslyWithTheDeviceId() throws Exception {
        js("sdkFirstShowModel", "", "", "1");
        js("sdkFirstShowModel", "", "", "2");
        List<JSONObject> replies = replies();
        // Both replies carry the id stored under uniqueId in the "unique" preferences, so it is
        // made once and reused.
        String uniqueId = activity.getSharedPreferences("unique", Context.MODE_PRIVATE).getString("uniqueId", "");
        assertFalse(uniqueId.isEmpty());
        assertEquals(uniqueId, replies.get(0).getString("Token"));
        assertEquals(uniqueId, replies.get(1).getString("Token"));
        assertEquals("2", replies.get(1).getString("id"));
    }

    @Test
    public void changeAccountSignsOutAndReplies() throws Exception {
        js("sdkFirstShowModel", "", "", "1");
        FirebaseUser before = FirebaseAuth.getInstance().getCurrentUser();
        js("sdkLoginModel", "changeAccount", "", "5");
        // changeAccount signs the user out before its reply is checked.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        JSONObject reply = replies().get(1);
        assertEquals("onLogoutSuccess", reply.getString("method"));
        assertEquals("5", reply.getString("id"));
        js("sdkFirstShowModel", "", "", "6");
        // Signing in again after sign-out gives a new anonymous user with a different uid.
        assertNotEquals(before.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
    }
}
