package com.melveren.mafialife;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start, as on a phone: a GL ES 2.0 device, a signed package and, where the
 * user agreed before, the storage permissions. Then MainActivity is created as Robolectric does,
 * and JS messages reach it through the engine stand-in.
 */
public abstract class AppHost {

    static final String UPDATE_URL_PROPERTY = "mafialife.updateJsonUrl";
    static final String PRELOAD_PATH = "/sdcard/supergame_" + AppUtils.appGameID + "/.game/";
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void noUpdateServer() {
        // Nothing listens on the discard port, so the hot update fails at once unless a test serves it.
        System.setProperty(UPDATE_URL_PROPERTY, "http://127.0.0.1:9/gameEnInfo.json");
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        FirebaseAuth.getInstance().signOut();
        MainActivity.deleteDir(PRELOAD_PATH);
    }

    MainActivity start(boolean storageGranted, int glEsVersion) {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = glEsVersion;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        if (storageGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    MainActivity start() {
        return start(true, 0x20000);
    }

    EgretNativeAndroid engine() {
        try {
            Field field = MainActivity.class.getDeclaredField("nativeAndroid");
            field.setAccessible(true);
            return (EgretNativeAndroid) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a message on "egretCall" as the game's JS does, and lets the main thread run. */
    void js(String module, String method, String args, String id) throws Exception {
        JSONObject message = new JSONObject().put("module", module).put("method", method).put("args", args).put("id", id);
        engine().deliver("egretCall", message.toString());
        idle();
    }

    /** The replies that went back to JS on "nativeCall". */
    List<JSONObject> replies() throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        for (String sent : engine().sentToJs) {
            if (sent.startsWith("nativeCall: ")) {
                replies.add(new JSONObject(sent.substring("nativeCall: ".length())));
            }
        }
        return replies;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for at most 20 seconds. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        return idleUntil(condition, 400);
    }

    static boolean idleUntil(BooleanSupplier condition, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
