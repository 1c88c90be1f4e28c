/*
 * Stand-in for the Egret native engine (egretnativeandroid), which is not served here. It runs no
 * game: it checks the device's OpenGL ES version, makes the root layout, reports "@onState" as an
 * engine does once it starts, keeps the registered JS interfaces, and records and logs each
 * message that the app sends to JS. deliver() hands a message to a registered interface, as the
 * game's JS does.
 */
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    private static final String TAG = "EgretNativeAndroid";

    public static class Config {
        public boolean showFPS;
        public String preloadPath = "";
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
    }

    public final Config config = new Config();
    /** Every message sent to JS, as "interface: message", in order. */
    public final List<String> sentToJs = new ArrayList<>();
    public boolean paused;
    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout rootLayout;

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        Log.i(TAG, "initialize " + url + " from " + config.preloadPath);
        rootLayout = new FrameLayout(context);
        handler.post(() -> deliver("@onState", "{\"state\":\"starting\"}"));
        handler.post(() -> deliver("@onState", "{\"state\":\"running\"}"));
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        sentToJs.add(name + ": " + message);
        Log.i(TAG, "to JS " + name + ": " + message);
    }

    /** Hands a message to the interface registered under name, as the game's JS does. */
    public void deliver(String name, String message) {
        INativePlayer.INativeInterface callback = interfaces.get(name);
        if (callback != null) {
            callback.callback(message);
        }
    }

    /**
     * Only sets paused; no game runs here to stop.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
