/*
 * Base for the CoreService tests. The first test starts one backend on a free local port and keeps
 * it in static fields, and every @Before rewinds the static state that the service, the screens
 * and the user share, so no test sees another's login, throttles or screen statuses. start copies
 * the launcher path, startLoggedIn also waits until the backend has the client, and send pushes an
 * event and then settles. Socket events arrive on another thread and are delivered on the main
 * looper, so waitFor and settle both run that looper while they wait.
 */
package com.symeza.symeza.cn_shdz_10058.websocket;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;

import com.symeza.symeza.cn_shdz_10058.R;
import com.symeza.symeza.cn_shdz_10058.SymeZa;
import com.symeza.symeza.cn_shdz_10058.SymeZaUtil;
import com.symeza.symeza.cn_shdz_10058.UserModel;
import com.symeza.symeza.cn_shdz_10058.main.Content;
import com.symeza.symeza.cn_shdz_10058.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_shdz_10058.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_shdz_10058.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_shdz_10058.util.StaticUtil;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.SocketBackend;

/**
 * Starts the app as its host does, against one stand-in backend, with CoreService's static
 * state reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    /**
     * The key the backend is built with; ConnectionTest expects any other key to be refused.
     */
    static final String KEY = "good-key";
    /**
     * The permission the service's broadcasts are expected to carry; receivers in a package
     * without it hear nothing.
     */
    static final String PERMISSION = "com.symeza.symeza.cn_shdz_10058.socketevent";
    static final String LOGOUT = "com.symeza.symeza.cn_shdz_10058.socket_logout";
    static SocketBackend backend;
    static String backendUrl;

    Application app;
    ServiceController<CoreService> controller;
    UserModel user;
    /** Actions heard by a receiver of this app, and by one of a package without the permission. */
    final List<String> heardByApp = new CopyOnWriteArrayList<String>();
    final List<String> heardByOther = new CopyOnWriteArrayList<String>();

    static String closedPortUrl() throws Exception {
        // An address whose port was free a moment ago and is closed again, so a connect is refused
        // quickly unless something else takes the port in between.
        return "http://127.0.0.1:" + freePort();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, and try-with-resources closes the socket
        // before the port number is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void resetAndStartBackend() throws Exception {
        // Created only on first use; later tests reuse it and only clear its record.
        if (backend == null) {
            int port = freePort();
            backend = new SocketBackend(port, KEY);
            backend.accept("UUL");
            backend.start();
            backendUrl = "http://127.0.0.1:" + port;
        }
        // The record lives as long as the backend does, so it is emptied before each test.
        backend.received.clear();
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a destroyed service; without the reset, a test would begin already
        // logged in or logging in.
        CoreService.socketStatic = null;
        CoreService.isLogining = false;
        CoreService.isLogined = false;
        // The throttle clocks are private statics of the service, so they are zeroed through
        // reflection.
        resetThrottles();
        // MediaPlayer.create finds each sound only once the host knows it.
        for (Field sound : R.raw.class.getFields()) {
            // Registers each raw resource under its android.resource URI by resource ID, with a
            // duration of 100 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        // Zeroed so that the first location error in a test always alerts.
        StaticUtil.lastTimeForUpdateLocationError = 0;
        StaticUtil.update_location_error_sound_played_count = 0;
        // Screen statuses are static and survive between tests, and ON_PROGRESS matches a screen
        // that was never created.
        Content.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
        AppointCallCarActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
        OrderTaxiForDriverOrderListActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
        RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
        // Points the failover list at the backend alone.
        useSocketUrls(backendUrl);
        // Type 1, so the login sends signType "1".
        user = new UserModel(KEY, 1);
        SymeZaUtil.userModel = user;
    }

    @After
    public void stopService() {
        // Skipped when start was never called in this test or the service is already gone, such as
        // after a test's own destroy, so the service is never destroyed twice.
        if (controller != null && CoreService.CoreServiceIsAlive) {
            controller.destroy();
        }
    }

    /**
     * Opens the 30 s windows of sounds and broadcasts.
     */
    static void resetThrottles() throws Exception {
        // The three 30 s windows are private static long fields, and setting them to 0 makes the
        // last event seem long past.
        for (String name : new String[] { "last_sound_play_time", "last_get_arround_person_time", "last_get_order_taxi_time" }) {
            Field field = CoreService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(null, 0);
        }
    }

    static void useSocketUrls(String... urls) {
        // Arrays.asList gives a fixed-size list, which suffices because failover only reads it.
        // Calling this with no address throws ArrayIndexOutOfBoundsException on urls[0].
        SymeZaUtil.socketUrls = Arrays.asList(urls);
        SymeZaUtil.socketUrl = urls[0];
    }

    /**
     * The launcher starts the service; the host creates it.
     */
    CoreService start() {
        // setup creates the launcher, which calls startService, and Robolectric records that
        // intent instead of running the service.
        Robolectric.buildActivity(SymeZa.class).setup();
        // The recorded intent builds the service, and create then startCommand(0, 1) follows the
        // host's order, with flags 0 and start ID 1.
        controller = Robolectric.buildService(CoreService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return controller.get();
    }

    CoreService startLoggedIn() {
        CoreService service = start();
        // Waits until the service's own flag and the backend's view agree before a test begins.
        waitFor(() -> CoreService.isLogined && backend.hasClient(KEY));
        return service;
    }

    /**
     * Waits for the socket's thread, running the main looper meanwhile.
     */
    void waitFor(BooleanSupplier condition) {
        // A cap of 10 s of real time: each round drains the main looper, checks the condition,
        // then sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Idling before the check delivers whatever the socket's thread posted to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * Lets the socket's thread handle what it was sent, then delivers it on the main looper.
     */
    void settle() throws InterruptedException {
        // A fixed 400 ms, used where a test needs a push handled but has no condition to poll.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The backend pushes the event to the logged-in service, which is given time to handle it.
     */
    void send(String event, String text) throws InterruptedException {
        // Goes only to the client logged in with KEY, so the test must be logged in first.
        backend.push(KEY, event, text);
        settle();
    }

    Notification notice(int id) {
        // Null when no notice with that ID was posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    int noticeCount() {
        // Counts every notice currently posted, whoever posted it.
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    /**
     * One of the service's sound players, null while it was never created.
     */
    MediaPlayer player(CoreService service, String name) throws Exception {
        // The name must match the private field exactly, or NoSuchFieldException fails the test.
        Field field = CoreService.class.getDeclaredField(name);
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    void listen(String... actions) throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Installing a second package gives a context whose receiver lacks the app's permission.
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = "other.app";
        shadowOf(app.getPackageManager()).installPackage(other);
        // Both receivers share one filter, so only the permission decides which of them hears a
        // broadcast.
        app.registerReceiver(recorder(heardByApp), filter);
        // createPackageContext finds "other.app" only because installPackage ran above.
        app.createPackageContext("other.app", 0).registerReceiver(recorder(heardByOther), filter);
    }

    private static BroadcastReceiver recorder(final List<String> heard) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The lists are CopyOnWriteArrayLists, so a test can read them while receivers add
                // to them.
                heard.add(intent.getAction());
            }
        };
    }

    List<String> broadcastActions() {
        // Every broadcast sent during the test, in order, whether or not any receiver got it.
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
