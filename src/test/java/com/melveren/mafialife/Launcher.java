/*
 * Runs both as a program and as a test: main runs this class through JUnitCore, prints each
 * failure's trace and exits with 1 on failure and 0 on success. The test points the update at port
 * 8102, waits for the game, lists the downloaded files, and then reads standard input line by line
 * until it ends. Each line goes to the engine, and each new message in sentToJs is printed.
 */
package com.melveren.mafialife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * The start: MainActivity in Robolectric as on a phone where the user agreed before, updating from
 * the update-server stand-in (start.sh serves stubs/server on 127.0.0.1:8102). Once the game runs,
 * each line of standard input goes to "egretCall" as the game's JS sends it, and each reply on
 * "nativeCall" is printed. A sign-in screen is answered as a user who signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher extends AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Replaces the local server address set by AppHost's @Before, so the update reads from the
        // fixed port.
        System.setProperty(UPDATE_URL_PROPERTY, "http://127.0.0.1:8102/update/gameEnInfo.json");
        startGame();
        String version = activity.getSharedPreferences(AppUtils.appGameID, Context.MODE_PRIVATE).getString("curr_vercode", "");
        System.out.println("Hot update done: curr_vercode=" + version + "; files under " + preloadPath() + ":");
        // Files.walk throws if the folder is missing, which is the case when no patch was
        // downloaded.
        try (Stream<Path> files = Files.walk(new File(preloadPath()).toPath())) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("  " + file));
        }
        System.out.println("The game runs. Type one JS message a line, e.g. {\"module\":\"sdkGetApkChannelName\",\"id\":\"1\"}");
        List<String> sent = engine().sentToJs;
        // Messages sent before input begins are not printed; shown is the index of the next
        // message to print.
        int shown = sent.size();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            engine().deliver("egretCall", line);
            // 20 rounds of 25 ms, about half a second, to let replies and any sign-in screen
            // arrive.
            for (int i = 0; i < 20; i++) {
                idle();
                ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
                if (screen != null) {
                    // The screen's own intent is returned as its result data, so the sign-in sees
                    // an OK answer.
                    shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
                }
                Thread.sleep(25);
            }
            // Prints every message added since the last line, whatever its prefix, not only
            // nativeCall replies.
            while (shown < sent.size()) {
                System.out.println(sent.get(shown++));
            }
        }
    }
}
