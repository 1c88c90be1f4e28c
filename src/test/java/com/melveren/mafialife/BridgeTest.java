/*
 * Drives MainActivity through the JS bridge and Android entry points and checks what comes back:
 * replies on nativeCall, the clipboard, AppsFlyer events, log lines, dialogs, audio volume and
 * process kills. The billing tests set static BillingEasy values (setStorePays, setStorePrice,
 * addProductConfig) before or after start, and the paying flag is reset after every test. Most
 * tests run startGame so that the engine is running; a few use start alone, where the game need
 * not run.
 */
package com.melveren.mafialife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Process;
import android.util.Base64;
import android.view.KeyEvent;

import com.appsflyer.AppsFlyerLib;
import com.tjhello.easy.billing.java.BillingEasy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

/** Billing, the other bridge messages, keys, lifecycle and public calls. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppHost {

    /**
     * A payModel argument: goodsid and tid come back in the reply as goodsId and currPayEx, and
     * productCode comes back as productId.
     */
    private static final String PAY = "{\"goodsid\":12,\"tid\":\"ex-1\",\"productCode\":\"ml_pack_0006\"}";

    @After
    public void storeStopsPaying() {
        // setStorePays is static, so it is turned off after each test to keep a paying store from
        // reaching the next one.
        BillingEasy.setStorePays(false);
    }

    @Test
    public void unpaidPurchaseSendsNothing() throws Exception {
        startGame();
        // The store does not pay here, so no onPaySuccess reply comes.
        js("payModel", "", PAY, "4");
        assertTrue(replies().isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedAndReported() throws Exception {
        startGame();
        BillingEasy.setStorePays(true);
        js("payModel", "", PAY, "4");
        JSONObject reply = replies().get(0);
        assertEquals("onPaySuccess", reply.getString("method"));
        assertEquals(12, reply.getInt("goodsId"));
        assertEquals("ml_pack_0006", reply.getString("productId"));
        assertFalse(reply.getString("purchaseToken").isEmpty());
        assertEquals("ex-1", reply.getString("currPayEx"));
        // The reply carries the id of the js message, "4", so JS can match it to its call.
        assertEquals("4", reply.getString("id"));
        // Consumed: the next start finds no order left.
        controller.pause().stop().destroy();
        // A new activity has a new engine, so replies() sees only what this start sent.
        start();
        assertTrue(replies().isEmpty());
    }

    @Test
    public void emptyProductCodeOrTidBuysNothing() throws Exception {
        startGame();
        BillingEasy.setStorePays(true);
        // Each of these two calls leaves one field empty, and neither sends a reply even though
        // the store pays.
        js("payModel", "", "{\"goodsid\":12,\"tid\":\"ex-1\",\"productCode\":\"\"}", "4");
        js("payModel", "", "{\"goodsid\":12,\"tid\":\"\",\"productCode\":\"ml_pack_0006\"}", "5");
        assertTrue(replies().isEmpty());
    }

    @Test
    public void orderLeftUnconsumedIsConsumedAtStart() throws Exception {
        // Registers ml_pack_0012 as a consumable before any activity exists.
        BillingEasy.addProductConfig("inapp-consumable", "ml_pack_0012");
        BillingEasy.setStorePays(true);
        BillingEasy.purchase(null, "ml_pack_0012"); // paid while no app listened
        // No startGame here: the pending order is found and reported by the start alone.
        start();
        JSONObject reply = replies().get(0);
        assertEquals("onPaySuccess", reply.getString("method"));
        assertFalse(reply.getString("purchaseToken").isEmpty());
    }

    @Test
    public void openRechargeRepliesWithTheStorePrices() throws Exception {
        BillingEasy.setStorePrice("ml_pack_0006", "US$0.99");
        BillingEasy.setStorePrice("ml_pack_0012", "US$1.99");
        startGame();
        js("sdkOpenRecharge", "", "", "3");
        // Each product appears as code:price followed by ';', in this order, including a trailing
        // ';'.
        assertEquals("ml_pack_0006:US$0.99;ml_pack_0012:US$1.99;", replies().get(0).getString("currPriceInfoStr"));
    }

    @Test
    public void channelClipboardAndAnalytics() throws Exception {
        startGame();
        js("sdkGetApkChannelName", "", "", "1");
        JSONObject channel = replies().get(0);
        assertEquals("MotherPackage", channel.getString("currCh"));
        assertEquals("1", channel.getString("id"));

        // args is the plain text to copy, not JSON.
        js("sdkCopyTxt", "", "invite-code-42", "2");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        js("analytics", "", "{\"name\":\"level_up\"}", "3");
        // The newest logged event is last in the list, so only the last entry is checked.
        List<String> events = AppsFlyerLib.getInstance().events;
        assertEquals("level_up", events.get(events.size() - 1));
    }

    @Test
    public void gcLogoutFormAndUserInfoSendNothing() throws Exception {
        startGame();
        js("sdkGCModel", "", "", "1");
        js("sdkShowLogoutForm", "", "", "2");
        js("uploadUserInfoModel", "setGameRoleInfoTrue", "{\"pid\":1,\"lv\":2}", "3");
        assertTrue(replies().isEmpty());
        // The only trace sdkGCModel leaves is this log line on the MainActivity tag, which is
        // matched exactly.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("执行回收机制")));
    }

    @Test
    public void backOpensTheExitDialog() throws Exception {
        startGame();
        // onKeyDown is called directly with a down event, not through key dispatch.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_exittip), shadowOf(dialog).getMessage().toString());
        // The negative button closes the dialog without killing the process; the positive button
        // below kills it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void volumeKeysMoveTheMusicStream() throws Exception {
        startGame();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starts at 5 so that one step up and one step down can both be seen; each key moves the
        // music stream by one.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void destroyRemovesTheBillingListener() {
        start();
        controller.pause().stop().destroy();
        // Nulled so that stop() in @After does not destroy the activity a second time.
        controller = null;
        int logged = ShadowLog.getLogsForTag("MainActivity").size();
        // Initialising billing again would reach any listener still registered; an unchanged
        // MainActivity log count shows the destroyed activity removed its listener.
        BillingEasy.init(RuntimeEnvironment.getApplication());
        assertEquals(logged, ShadowLog.getLogsForTag("MainActivity").size());
    }

    @Test
    public void publicCalls() throws Exception {
        File tree = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
        assertTrue(new File(tree, "a/b").mkdirs());
        assertTrue(new File(tree, "a/b/file.txt").createNewFile());
        // Removes the nested folders and the file, then the root itself.
        MainActivity.deleteDir(tree.getPath());
        assertFalse(tree.exists());

        assertEquals("{\"key\":1}", MainActivity.createJsonString("key", 1));
        // A null key gives an empty string rather than JSON.
        assertEquals("", MainActivity.createJsonString(null, 1));

        start();
        MessageDigest sha = MessageDigest.getInstance("SHA");
        // "SHA" is SHA-1. Base64.DEFAULT ends the text in a newline, so the activity's log message
        // must match that exactly.
        String keyHash = Base64.encodeToString(sha.digest(new Signature("0123456789abcdef").toByteArray()), Base64.DEFAULT);
        assertEquals(keyHash, ShadowLog.getLogsForTag("KeyHash:").get(0).msg);
        assertEquals(R.drawable.bg, activity.getResId("bg", "drawable"));
        // 0 means no resource by that name and type.
        assertEquals(0, activity.getResId("missing", "drawable"));
    }
}
