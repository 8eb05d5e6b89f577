/*
 * Stand-in (stubs/) for the Android device that hosts the app: it runs the app under Robolectric
 * against the stand-in backend and prints what the device would show. Arguments: KEY USER_TYPE,
 * the user as the app's login would set it. The launcher SymeZa is created, then the CoreService
 * that it started; each line read from standard input, "EVENT PAYLOAD", is pushed by the backend
 * to that user, and every notice, broadcast and started screen is printed, beside the service's
 * log.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.symeza.symeza.cn_shdz_10058.SymeZa;
import com.symeza.symeza.cn_shdz_10058.SymeZaUtil;
import com.symeza.symeza.cn_shdz_10058.UserModel;
import com.symeza.symeza.cn_shdz_10058.websocket.CoreService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.SocketBackend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleHost.ShownNotificationManager.class)
public class ConsoleHost {

    public static void main(String[] args) {
        System.setProperty("host.key", args.length > 0 ? args[0] : "demo-key");
        System.setProperty("host.userType", args.length > 1 ? args[1] : "1");
        Result result = new JUnitCore().run(ConsoleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Prints each notice as it is posted: the service reuses one Notification object.
     */
    @Implements(NotificationManager.class)
    public static class ShownNotificationManager extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            PendingIntent tap = notification.contentIntent;
            Intent target = tap == null ? null : shadowOf(tap).getSavedIntent();
            System.out.println("NOTICE " + id + " ticker=" + notification.tickerText
                    + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " tap=" + (target == null ? "none" : target.getComponent().getShortClassName()));
            super.notify(tag, id, notification);
        }
    }

    @Test
    public void run() throws Exception {
        String key = System.getProperty("host.key");
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SocketBackend backend = new SocketBackend(port, key);
        backend.start();

        ShadowLog.stream = System.out;
        SymeZaUtil.isDebug = true;
        SymeZaUtil.socketUrls = Arrays.asList("http://127.0.0.1:" + port);
        SymeZaUtil.socketUrl = SymeZaUtil.socketUrls.get(0);
        SymeZaUtil.userModel = new UserModel(key, Integer.parseInt(System.getProperty("host.userType")));

        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SymeZa.class).setup();
        // On a device the system would create and start the service that SymeZa asked for. Here it
        // is built by hand from that intent and started once, with start id 1.
        Robolectric.buildService(CoreService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        show(app);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split(" ", 2);
            if (parts[0].isEmpty()) {
                continue;
            }
            if (backend.hasClient(key)) {
                backend.push(key, parts[0], parts.length > 1 ? parts[1] : "");
            }
            else {
                System.out.println("HOST no client is logged in under " + key);
            }
            show(app);
        }
        backend.stop();
    }

    /**
     * Lets the socket's callbacks run, then shows what reached the main thread.
     */
    private static void show(Application app) throws InterruptedException {
        // A device handles callbacks as they arrive. Here anything that comes more than 800 ms
        // after a line is shown only after the next line, or never once input ends.
        Thread.sleep(800);
        // Under Robolectric the main looper runs nothing by itself, unlike a device's main thread,
        // so work posted from socket threads runs only when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent broadcast : broadcasts) {
            System.out.println("BROADCAST " + broadcast.getAction() + " " + broadcast.getExtras());
        }
        shadowOf(app).clearBroadcastIntents();
        Intent screen;
        while ((screen = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("SCREEN " + screen.getComponent().getShortClassName() + " " + screen.getExtras());
        }
    }
}
