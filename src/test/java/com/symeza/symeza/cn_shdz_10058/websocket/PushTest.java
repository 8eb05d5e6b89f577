/*
 * Feeds push batches from the backend to a logged-in CoreService and checks what each item type
 * produces. That covers notices by fixed ID, broadcasts under the app's action prefix, vibration,
 * sounds, keyguard and wake locks, task state on the user, and the new-dispatch screen. Whether a
 * push alerts depends on the 30 s throttles and on the static screen statuses. Tests pick the case
 * by calling resetThrottles or by building screens with Robolectric, whose setup runs them to
 * onResume.
 */
package com.symeza.symeza.cn_shdz_10058.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;

import com.symeza.symeza.cn_shdz_10058.SymeZa;
import com.symeza.symeza.cn_shdz_10058.SymeZaUtil;
import com.symeza.symeza.cn_shdz_10058.UserModel;
import com.symeza.symeza.cn_shdz_10058.main.Content;
import com.symeza.symeza.cn_shdz_10058.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_shdz_10058.util.StaticUtil;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Push batches and the new-dispatch screen.
 */
public class PushTest extends ServiceTestBase {

    /**
     * The prefix of every broadcast action checked here, as in ACTION + "newridecall".
     */
    static final String ACTION = "com.symeza.symeza.cn_shdz_10058.";
    /**
     * One NEW_DELIVERY_TASK item with its tip left as %s. The empty commission, avgRiderStar 4.5
     * and callTaxiRate 0.856 feed the extras checked in newDispatchOpensItsScreenWithItsExtras.
     */
    static final String DISPATCH = "[{\"type\":\"NEW_DELIVERY_TASK\",\"tip\":\"%s\",\"amount\":\"20\",\"deliveryTaskID\":\"d1\",\"requirementID\":\"r1\","
            + "\"fromAddress\":\"A\",\"toAddress\":\"B\",\"currency\":\"CNY\",\"latitude\":\"31.2\",\"longitude\":\"121.4\","
            + "\"commission\":\"\",\"avgRiderStar\":\"4.5\",\"callTaxiRate\":\"0.856\"}]";

    /**
     * Joins the text with no escaping, so type and msg must not contain quotes or backslashes.
     */
    static String item(String type, String msg) {
        return "{\"type\":\"" + type + "\",\"msg\":\"" + msg + "\"}";
    }

    static String batch(String... items) {
        return "[" + String.join(",", items) + "]";
    }

    /**
     * Reads the keyguard state through a newly made lock, and the tests take false to mean the
     * service has disabled the keyguard.
     */
    boolean keyguardEnabled() {
        return shadowOf(app.getSystemService(KeyguardManager.class).newKeyguardLock("probe")).isEnabled();
    }

    /**
     * Counts java.util.Timer threads by their default "Timer-" name prefix, to see whether the
     * timers a dispatch starts have ended.
     */
    static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    /**
     * The class of the screen a notice opens when tapped, read from its PendingIntent's saved
     * intent.
     */
    static String tapTarget(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void realTimeArrivalsNotifyAndBroadcastWhileContentIsInFront() throws Exception {
        startLoggedIn();
        // setup runs to onResume, so Content.CONTENT_STATUS is STATUS_FRONT for this push.
        Robolectric.buildActivity(Content.class).setup();
        String arrivals = batch(item("NEW_REAL_TIME_TAXI", "A taxi is near"), item("NEW_RIDE_CALL", "A rider calls"));
        send("push", arrivals);
        // The keyguard stays enabled here, unlike for a new dispatch.
        assertTrue(keyguardEnabled());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern starts with a wait: 100 ms off, 1000 on, 200 off, 1000 on, 300 off, 1000 on.
        assertArrayEquals(new long[] { 100, 1000, 200, 1000, 300, 1000 }, shadowOf(vibrator).getPattern());
        // 103 is the ride-call notice, as the next test shows by its tap target.
        assertNotNull(notice(103));
        // Items run last to first, so the first item's text is what the shared notice shows.
        assertEquals("A taxi is near", notice(106).tickerText.toString());
        // The same batch again: the taxi broadcast is held back inside its window, the ride-call
        // broadcast is not, giving counts of 1 and 2.
        send("push", arrivals);
        assertEquals(1, Collections.frequency(broadcastActions(), ACTION + "newrealtimetaxi"));
        assertEquals(2, Collections.frequency(broadcastActions(), ACTION + "newridecall"));
    }

    @Test
    public void rideCallOpensContentWhenPausedAndTheLauncherWhenNeverCreated() throws Exception {
        startLoggedIn();
        // No Content was ever created, so its status is STATUS_ON_PROGRESS and tapping the notice
        // opens the launcher.
        send("push", batch(item("NEW_RIDE_CALL", "A rider calls")));
        assertEquals(SymeZa.class.getName(), tapTarget(notice(103)));
        ActivityController<Content> content = Robolectric.buildActivity(Content.class).setup();
        // Once paused, the status is STATUS_BACKGROUND and the notice opens Content itself.
        content.pause();
        send("push", batch(item("NEW_RIDE_CALL", "A rider calls")));
        assertEquals(Content.class.getName(), tapTarget(notice(103)));
    }

    @Test
    public void reservationsBroadcastOnceIn30SecondsAndCancelsByUserType() throws Exception {
        // The service reads the type from SymeZaUtil.userModel, so type 2 leads to
        // ridercancelorder below.
        SymeZaUtil.userModel = new UserModel(KEY, 2);
        startLoggedIn();
        send("push", batch(item("NEW_RESERVE", "New reservation")));
        // The second reservation falls inside the 30 s window, so ridercreateorder goes out only
        // once.
        send("push", batch(item("NEW_RESERVE", "New reservation")));
        assertNotNull(notice(100));
        assertEquals(1, Collections.frequency(broadcastActions(), ACTION + "ridercreateorder"));

        // Reopened so that the reservation's window does not hold back the cancel broadcast.
        resetThrottles();
        send("push", batch(item("RESERVE_TASK_CANCELED", "Canceled")));
        assertTrue(broadcastActions().contains(ACTION + "ridercancelorder"));
        // Replacing the user object changes the cancel broadcast without restarting the service,
        // so the type is read for each push.
        SymeZaUtil.userModel = new UserModel(KEY, 1);
        resetThrottles();
        send("push", batch(item("RESERVE_TASK_CANCELED", "Canceled")));
        assertTrue(broadcastActions().contains(ACTION + "drivercancelorder"));
    }

    @Test
    public void tripEventsKeepTheTaskStateAndBroadcast() throws Exception {
        startLoggedIn();
        // A finished task takes its ID from associateID and sets type "1" and status "5".
        send("push", "[{\"type\":\"TASK_FINISHED\",\"msg\":\"Trip finished\",\"associateID\":\"t1\"}]");
        assertEquals("t1", user.getV2TaskID());
        assertEquals("1", user.getV2TaskType());
        assertEquals("5", user.getV2TaskStatus());
        send("push", batch(item("TASK_STARTED", "Trip started")));
        assertEquals("1", user.getV2TaskStatus());
        assertTrue(broadcastActions().contains(ACTION + "v2_task_start"));
        // A cancel leaves the task ID and status null.
        send("push", batch(item("TASK_CANCELED", "Trip canceled")));
        assertNull(user.getV2TaskID());
        assertNull(user.getV2TaskStatus());

        // Neither a taken dispatch nor an empty system notice may add a notice.
        int notices = noticeCount();
        send("push", "[{\"type\":\"DELIVERY_TASK_ROBBED\",\"msg\":\"Taken\",\"associateID\":\"r9\"}]");
        send("push", batch(item("SYSTEM_NOTIFY", "")));
        assertEquals(notices, noticeCount());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The taken item's broadcast is the last one sent, which also shows that the empty
        // SYSTEM_NOTIFY broadcast nothing. Its associateID travels as requirementID.
        Intent robbed = broadcasts.get(broadcasts.size() - 1);
        assertEquals(ACTION + "newdispatchgrabedbyother", robbed.getAction());
        assertEquals("r9", robbed.getStringExtra("requirementID"));
    }

    @Test
    public void soundsFollowTheVoiceSettingTheGapAndSilentMode() throws Exception {
        CoreService service = startLoggedIn();
        // With the voice setting stored as "voice", the service never creates the taxi player.
        app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit().putString("systemsettingvoicekey", "voice").commit();
        send("push", batch(item("NEW_REAL_TIME_TAXI", "A taxi is near")));
        assertNull(player(service, "newTaxiSound"));

        app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit().clear().commit();
        send("push", batch(item("NEW_REAL_TIME_TAXI", "A taxi is near")));
        // Clearing the setting brings sounds back, and the player is created on first use.
        assertTrue(player(service, "newTaxiSound").isPlaying());
        // The sound gap is shared, so a different sound inside it is skipped and its player is
        // never created.
        send("push", batch(item("NEW_REAL_TIME_DRIVER", "A driver is near")));
        assertNull(player(service, "newDriverSound"));

        resetThrottles();
        // The gap is reopened first, so only the silent ringer mode keeps the rider sound from
        // playing.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        send("push", batch(item("NEW_REAL_TIME_RIDER", "A rider is near")));
        assertNull(player(service, "newRiderSound"));
    }

    @Test
    public void newDispatchOpensItsScreenWithItsExtras() throws Exception {
        startLoggedIn();
        // An empty tip starts no screen.
        send("push", String.format(DISPATCH, ""));
        assertNull(shadowOf(app).getNextStartedActivity());

        send("push", String.format(DISPATCH, "5"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(RealTimeTaxiNewDispatchActivity.class.getName(), screen.getComponent().getClassName());
        // Expected: credit 9 from avgRiderStar 4.5, callsuccess 85 from callTaxiRate 0.856 (85.6
        // cut to an int), and the empty commission sent as "0".
        assertEquals(9, screen.getIntExtra("credit", -1));
        assertEquals(85, screen.getIntExtra("callsuccess", -1));
        assertEquals("0", screen.getStringExtra("commission"));
        assertEquals("5", screen.getStringExtra("tip"));
        // Of the two pushes, only one raised the shared sound counter.
        assertEquals(1, StaticUtil.update_location_error_sound_played_count);
    }

    @Test
    public void dispatchWithinTenSecondsReplaysItsSoundAndEachFreesItsScreenAndKeyguard() throws Exception {
        CoreService service = startLoggedIn();
        // A baseline, so that Timer threads left from earlier tests do not count.
        long timers = timerThreads();
        send("push", String.format(DISPATCH, "5"));
        // Each dispatch takes its own wake lock, and both are kept so that each one's release can
        // be checked.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // As on a device, a call in the wrong state fails and plays nothing.
        shadowOf(player(service, "mV2NewDispatchSound")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A second dispatch within 10 s must play its sound again. With EMULATE, starting a player
        // in the wrong state fails, so isPlaying is true only if the service brought the player to
        // a state where starting is valid.
        send("push", String.format(DISPATCH, "6"));
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        assertTrue(player(service, "mV2NewDispatchSound").isPlaying());
        // The keyguard stays disabled while a dispatch is showing.
        assertFalse(keyguardEnabled());

        // Real time must pass for the service's timers to fire, and waitFor then allows up to 10 s
        // more for locks, keyguard and threads to return.
        Thread.sleep(9000);
        waitFor(() -> !first.isHeld() && !second.isHeld() && keyguardEnabled() && timerThreads() <= timers);
    }
}
