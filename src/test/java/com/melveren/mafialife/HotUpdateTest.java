/*
 * Serves a chain of patch versions and checks what the update leaves behind: the stored version
 * code, the unzipped files under the preload folder, the progress text and the engine's config.
 * code_list links each vercode to its nextcode, so from the shipped version the update fetches
 * patch2 and then patch3, each zip named after its versionname under code_url. Other tests cover
 * an already-current install, failing downloads, an unreachable server, and the engine's launch
 * image, error and pause handling.
 */
package com.melveren.mafialife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The hot update, the engine's messages, and the lifecycle reaching the engine. */
@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest extends AppHost {

    @Before
    public void servePatches() throws Exception {
        // Runs after AppHost's serveUpdates and replaces its empty code_list with the chain 1 → v2
        // → v3; an empty nextcode ends the chain.
        serveJson(new JSONArray()
                .put(new JSONObject().put("vercode", AppUtils.defaultVersionCode).put("nextcode", "v2").put("versionname", "base"))
                .put(new JSONObject().put("vercode", "v2").put("nextcode", "v3").put("versionname", "patch2"))
                .put(new JSONObject().put("vercode", "v3").put("nextcode", "").put("versionname", "patch3")));
        // patch2 adds index.html and a main.js that patch3 then overwrites, so the final files
        // show both patches were applied, in order.
        files.put("/update/patch2.zip", zip("index.html", "<html>2</html>", "js/main.js", "v2"));
        files.put("/update/patch3.zip", zip("js/main.js", "v3"));
    }

    /**
     * Arguments alternate entry name and UTF-8 text; an odd count fails with
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read only after the try block, because closing the ZipOutputStream writes the zip's
        // central directory.
        return bytes.toByteArray();
    }

    private SharedPreferences prefs() {
        // The app keeps curr_vercode in a preferences file named after the game id.
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppUtils.appGameID, Context.MODE_PRIVATE);
    }

    @Test
    public void twoPatchesLandUnderThePreloadPathThenTheGameRuns() throws Exception {
        start();
        TextView progress = activity.findViewById(R.id.txtPro);
        assertTrue(idleUntil(() -> engine().getRootFrameLayout() != null));

        // v3 is the last vercode reached, because patch3's nextcode is empty.
        assertEquals("v3", prefs().getString("curr_vercode", ""));
        assertEquals("http/game.com#0A80/game/", AppUtils.getFileDirByUrl("http://game.com:80/game/index.html"));
        File dir = new File(preloadPath() + AppUtils.getFileDirByUrl(base + "game/index.html"));
        assertEquals("<html>2</html>", new String(Files.readAllBytes(new File(dir, "index.html").toPath())));
        assertEquals("v3", new String(Files.readAllBytes(new File(dir, "js/main.js").toPath())));
        // The downloaded zip is removed once unpacked.
        assertFalse(new File(dir, "game.zip").exists());
        // The progress text contains "ver" followed by the installed code.
        assertTrue(progress.getText().toString().contains("ver" + "v3"));

        assertEquals(preloadPath(), engine().config.preloadPath);
        assertEquals(base + "game/index.html", AppUtils.appUpdateUrl);
        // The engine's first log line names the serverurl from the JSON.
        assertTrue(ShadowLog.getLogsForTag("EgretNativeAndroid").get(0).msg.contains(base + "server/index.html"));
        assertEquals(0, engine().getRootFrameLayout().getChildCount()); // the launch image went on "running"
    }

    @Test
    public void alreadyCurrentGoesStraightToTheGame() throws Exception {
        // commit rather than apply, so the value is written before start reads it.
        prefs().edit().putString("curr_vercode", "v3").commit();
        startGame();
        // Nothing was downloaded, so the preload folder was never created.
        assertFalse(new File(preloadPath()).exists());
    }

    @Test
    public void aPatchThatFailsIsNeitherInstalledNorFetchedOverAndOver() throws Exception {
        files.remove("/update/patch2.zip"); // the server answers 404
        start();
        // 40 rounds is about 2 seconds; the game must not run while a patch is missing.
        assertFalse(idleUntil(() -> engine().getRootFrameLayout() != null, 40));
        // Exactly one request: the update does not retry the 404.
        assertEquals(Integer.valueOf(1), requests.get("/update/patch2.zip"));

        byte[] whole = files.get("/update/patch3.zip");
        files.put("/update/patch2.zip", Arrays.copyOf(whole, whole.length / 2)); // a download cut short
        controller.pause().stop().destroy();
        start();
        assertFalse(idleUntil(() -> engine().getRootFrameLayout() != null, 40));
        // Half a zip cannot be unpacked, so the version stays at the default; a missing key also
        // reads as the default here.
        assertEquals(AppUtils.defaultVersionCode, prefs().getString("curr_vercode", AppUtils.defaultVersionCode));
    }

    @Test
    public void unreachableServerStaysOnTheLoadingView() throws Exception {
        noUpdateServer();
        start();
        assertFalse(idleUntil(() -> engine().getRootFrameLayout() != null, 40));
        // The progress bar stays when the JSON cannot be fetched.
        assertNotNull(activity.findViewById(R.id.bar));
    }

    @Test
    public void theLaunchImageGoesWhenTheEngineRuns() throws Exception {
        noUpdateServer(); // so only this call runs the game
        start();
        // Called directly with the served URLs, skipping the update entirely.
        activity.runGameAfterHotUpdate(base + "game/index.html", preloadPath(), base + "server/index.html");
        FrameLayout root = engine().getRootFrameLayout();
        ImageView launch = (ImageView) root.getChildAt(0);
        // The launch image is the root's first child, created from R.drawable.bg.
        assertEquals(R.drawable.bg, shadowOf(launch.getDrawable()).getCreatedFromResId());
        idle(); // "starting", then "running"
        assertEquals(0, root.getChildCount());

        // An engine error whose error is "load" is logged as errorIndexLoadFailed.
        engine().deliver("@onError", "{\"error\":\"load\"}");
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("errorIndexLoadFailed")));
    }

    @Test
    public void pauseAndResumeReachTheEngine() {
        start();
        // Pausing the activity sets the engine's paused flag, and resuming clears it.
        controller.pause();
        assertTrue(engine().paused);
        controller.resume();
        assertFalse(engine().paused);
    }
}
