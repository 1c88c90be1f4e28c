/*
 * Covers what happens before the game runs. With storage granted, the loading view shows and the
 * SDK starts; without it, a dialog asks first, and onRequestPermissionsResult branches on whether
 * Android will ask again. On a GL ES 1.0 device only a toast appears. isSdkInit shows in each case
 * whether the SDK was started.
 */
package com.melveren.mafialife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The start with storage granted, the permission gate, and a device without GL ES 2.0. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {

    /**
     * The assertions compare arrays, so write must come before read here.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void storageGrantedShowsTheLoadingView() {
        noUpdateServer(); // the view stays while the update cannot reach its server
        start();
        assertNotNull(activity.findViewById(R.id.bar));
        assertNotNull(activity.findViewById(R.id.txtPro));
        // No dialog shows, since storage was granted.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isSdkInit);
    }

    @Test
    public void permissionDialogAgreeAsksForBothPermissions() {
        // Storage not granted, with GL ES 2.0.
        start(false, 0x20000);
        // The SDK waits until the permissions are granted.
        assertFalse(activity.isSdkInit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.back_content), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The agree button requests both permissions, in this order.
        assertTrue(Arrays.equals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void permissionDialogDeclineKillsTheProcess() {
        start(false, 0x20000);
        // Declining kills the process instead of starting the app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void permissionResultBranches() {
        start(false, 0x20000);
        ShadowActivity shadow = shadowOf(activity);

        // Denied while the system will still ask: the request is made again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // Request code 1 with both denied while the rationale may still show, so the app asks
        // again.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{DENIED, DENIED});
        assertTrue(Arrays.equals(STORAGE, shadow.getLastRequestedPermission().requestedPermissions));
        assertFalse(activity.isSdkInit);

        // Denied for good: the warning dialog, whose Done opens the app's settings page.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        // A denial with the rationale off means Android will not ask again, so the app shows a
        // warning instead.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{DENIED, DENIED});
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The title ends in a full-width '！' and is matched exactly.
        assertEquals("warning！", shadowOf(warning).getTitle().toString());
        // Drains the queue so that the next intent read is the settings page.
        while (shadow.getNextStartedActivityForResult() != null) {
            // the permission requests above
        }
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this package, so the app's own details page opens.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertFalse(activity.isSdkInit);

        // Granted: the SDK starts and the loading view shows.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{GRANTED, GRANTED});
        // A granted result starts the SDK at once, without a restart.
        assertTrue(activity.isSdkInit);
        assertNotNull(activity.findViewById(R.id.txtPro));
    }

    @Test
    public void withoutGlEs2OnlyTheToastShows() {
        // 0x10000 is GL ES 1.0, below the 2.0 that is needed.
        start(true, 0x10000);
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isSdkInit);
        // No loading view is built.
        assertNull(activity.findViewById(R.id.bar));
    }
}
