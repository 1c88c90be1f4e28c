/*
 * Base class for the Robolectric tests. Before each test it makes sure a local HTTP server is
 * running, resets the files and request maps it serves from, and points the update property at the
 * served JSON. start fakes the device and builds MainActivity. engine reads the activity's
 * nativeAndroid field by reflection, and js and replies go through that engine's deliver and
 * sentToJs. start or startGame must come before engine, js or replies, since these read activity.
 * After each test the activity is torn down and Firebase is signed out.
 */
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

import com.sun.net.httpserver.HttpServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start, as on a phone: a GL ES 2.0 device, a signed package and, where the
 * user agreed before, the storage permissions. Then MainActivity is created as Robolectric does,
 * and JS messages reach it through the engine stand-in.
 */
public abstract class AppHost {

    /**
     * Every test sets this before start: serveUpdates sets it to the served JSON, noUpdateServer
     * to a dead port, and Launcher to port 8102.
     */
    static final String UPDATE_URL_PROPERTY = "mafialife.updateJsonUrl";
    /**
     * Set by start; stop tears it down only when it is non-null, so a test that destroys it itself
     * sets it to null.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * The update server's files by path; at first a JSON whose code_list has no patch. One server
     * serves every test, so that no test's update meets a server that is stopping.
     */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** How often each path was asked for. */
    static final Map<String, Integer> requests = new ConcurrentHashMap<>();
    static HttpServer server;
    static String base;

    @Before
    public void serveUpdates() throws Exception {
        // The server is static, so only the first test creates it and later tests reuse it.
        if (server == null) {
            // Port 0 lets the system pick a free port, which base reads back after start.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Lookup is by path only, so a query string is ignored.
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // Counted even for a 404, so a test can check that a missing patch was asked for
                // exactly once.
                requests.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
                // A length of -1 sends no body, since the 404 has none.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                // Closing the body stream ends the exchange, for the empty 404 as well.
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        // Cleared each time so one test's patches and counts never reach the next test.
        files.clear();
        requests.clear();
        System.setProperty(UPDATE_URL_PROPERTY, base + "update/gameEnInfo.json");
        // By default code_list is empty and the update finds no patch; a subclass's @Before runs
        // after this one and can replace the JSON.
        serveJson(new JSONArray());
    }

    /** Points the update at a port where nothing listens, so it fails at once. */
    static void noUpdateServer() {
        System.setProperty(UPDATE_URL_PROPERTY, "http://127.0.0.1:9/gameEnInfo.json");
    }

    void serveJson(JSONArray codeList) throws Exception {
        // Patches are fetched from code_url, so the tests serve them under update/ and the game
        // page under game/.
        JSONObject json = new JSONObject().put("code_url", base + "update/").put("update_url", base + "game/index.html")
                .put("LEGEND_VERSION", "1").put("IsUseHttps", "0").put("serverurl", base + "server/index.html").put("code_list", codeList);
        files.put("/update/gameEnInfo.json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        if (controller != null) {
            // Runs the rest of the lifecycle so that no test leaves a live activity behind.
            controller.pause().stop().destroy();
        }
        // The Firebase user is shared, so it is signed out to keep one test's sign-in from
        // reaching the next.
        FirebaseAuth.getInstance().signOut();
    }

    /** Where the hot update writes the game's files: the app's own files folder. */
    static String preloadPath() {
        // Ends in '/', so a getFileDirByUrl result can be appended directly.
        return RuntimeEnvironment.getApplication().getFilesDir() + "/supergame_" + AppUtils.appGameID + "/.game/";
    }

    /**
     * glEsVersion holds the major version in its high 16 bits: 0x20000 is 2.0 and 0x10000 is 1.0.
     */
    MainActivity start(boolean storageGranted, int glEsVersion) {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = glEsVersion;
        // The device config, signature and permissions are all set before setup, which is when the
        // activity reads them.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // One fixed signature, so publicCalls can compute the same key hash that the activity
        // logs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        // Without this grant, the permission dialog shows instead of the loading view.
        if (storageGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // setup runs create, start, postCreate, resume and visible, in that order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    MainActivity start() {
        // The phone default: storage granted and GL ES 2.0.
        return start(true, 0x20000);
    }

    /** Starts as on a phone and waits until the hot update has run the game. */
    MainActivity startGame() throws InterruptedException {
        start();
        // The root frame layout becomes non-null once the game runs; the default 400 rounds of 50
        // ms give about 20 seconds.
        if (!idleUntil(() -> engine().getRootFrameLayout() != null)) {
            throw new AssertionError("the game did not start");
        }
        return activity;
    }

    EgretNativeAndroid engine() {
        try {
            // Reads the field by name with access checks off; if the field is renamed, this fails
            // as an AssertionError.
            Field field = MainActivity.class.getDeclaredField("nativeAndroid");
            field.setAccessible(true);
            return (EgretNativeAndroid) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a message on "egretCall" as the game's JS does, and lets the main thread run. */
    void js(String module, String method, String args, String id) throws Exception {
        // args is put as a string, so a JSON argument travels as escaped text inside the message,
        // not as a nested object.
        JSONObject message = new JSONObject().put("module", module).put("method", method).put("args", args).put("id", id);
        engine().deliver("egretCall", message.toString());
        // Runs the handlers queued on the main looper before the caller checks the replies.
        idle();
    }

    /** The replies that went back to JS on "nativeCall". */
    List<JSONObject> replies() throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        // Only messages prefixed "nativeCall: " are parsed, and they keep the order they were sent
        // in.
        for (String sent : engine().sentToJs) {
            if (sent.startsWith("nativeCall: ")) {
                replies.add(new JSONObject(sent.substring("nativeCall: ".length())));
            }
        }
        return replies;
    }

    static void idle() {
        // Robolectric's paused looper runs queued tasks only when told to; this runs every task
        // that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for at most 20 seconds. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        return idleUntil(condition, 400);
    }

    static boolean idleUntil(BooleanSupplier condition, int rounds) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns without
        // idling; other threads get 50 ms between rounds.
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // Checked once more after the last round, so a condition that became true during it still
        // counts.
        return condition.getAsBoolean();
    }
}
