package com.symeza.symeza.cn_shdz_10058.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.symeza.symeza.cn_shdz_10058.SymeZaUtil;
import com.symeza.symeza.cn_shdz_10058.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Start, login and its replies, failover, reconnect, sending, binding and stop.
 */
public class ConnectionTest extends ServiceTestBase {

    @Test
    public void launcherStartsTheServiceWhichLogsIn() {
        startLoggedIn();
        assertTrue(CoreService.CoreServiceIsAlive);
        // The signType is the user type as text, here 1 from the base setup. The payload is
        // compared as exact JSON text, so the order of its keys matters.
        assertEquals("login {\"key\":\"good-key\",\"signType\":\"1\"}", backend.received.get(0));
    }

    @Test
    public void refusedKeyClearsTheUserAndBroadcastsLogoutUnderThePermission() throws Exception {
        // Receivers are registered before the service starts, so the logout broadcast cannot go
        // out before anyone listens.
        listen(LOGOUT);
        // A key other than the one the backend was built with, which this test expects to be
        // refused.
        user = new UserModel("bad-key", 2);
        SymeZaUtil.userModel = user;
        start();
        waitFor(() -> SymeZaUtil.userModel == null);
        waitFor(() -> heardByApp.contains(LOGOUT));
        // A refused login drops the whole user from SymeZaUtil, yet the old UserModel object still
        // has its key emptied.
        assertEquals("", user.getKey());
        assertFalse(CoreService.isLogined);
        assertEquals("login {\"key\":\"bad-key\",\"signType\":\"2\"}", backend.received.get(0));
        // The broadcast carries the permission, so the receiver in the package that lacks it hears
        // nothing.
        assertTrue(heardByOther.isEmpty());
    }

    @Test
    public void retryRepliesResendTheLogin() {
        startLoggedIn();
        // Emptied so that the counts below measure only logins sent again.
        backend.received.clear();
        // A reply carrying the socket exception message counts as a retry: exactly one new login
        // is sent and the service stays logged in.
        backend.push(KEY, "loginCallBack", "{\"message\":\"global.socket.exception\"}");
        waitFor(() -> backend.received.size() == 1 && CoreService.isLogined);
        // msg "0" is a second retry form, and it must produce a second login identical to the
        // first.
        backend.push(KEY, "loginCallBack", "{\"msg\":\"0\"}");
        waitFor(() -> backend.received.size() == 2 && CoreService.isLogined);
        assertEquals(backend.received.get(0), backend.received.get(1));
    }

    @Test
    public void messageTypeUnlogonDisconnectsAndClearsTheKey() {
        startLoggedIn();
        // An unlogon message type ends the session: the socket closes and the key is emptied,
        // while the same UserModel stays in place.
        backend.push(KEY, "loginCallBack", "{\"messageType\":\"mobileapp.user.unlogon\"}");
        waitFor(() -> !backend.hasClient(KEY));
        assertEquals("", user.getKey());
        assertFalse(CoreService.isLogined);
        assertSame(user, SymeZaUtil.userModel);
    }

    @Test
    public void fastConnectFailureSwitchesToTheNextAddress() throws Exception {
        // The first address is a port that was just freed, so connecting fails quickly and
        // failover must move socketUrl on to the backend.
        useSocketUrls(closedPortUrl(), backendUrl);
        startLoggedIn();
        assertEquals(backendUrl, SymeZaUtil.socketUrl);
    }

    @Test
    public void failoverStopsAfterTheLastAddress() throws Exception {
        // Both addresses refuse connections, so failover must stop at the last one, where
        // couldChangeSocketUrl turns false.
        String last = closedPortUrl();
        useSocketUrls(closedPortUrl(), last);
        start();
        waitFor(() -> last.equals(SymeZaUtil.socketUrl) && CoreService.socketStatic == null && !CoreService.isLogining);
        // The extra settle checks that nothing more happens once the condition holds, such as
        // another attempt to connect.
        settle();
        assertEquals(last, SymeZaUtil.socketUrl);
        assertNull(CoreService.socketStatic);
    }

    @Test
    public void reconnectBroadcastLogsInAgain() {
        startLoggedIn();
        // The server ends the connection, and the service must clear socketStatic and its login
        // flag on its own.
        backend.drop(KEY);
        waitFor(() -> CoreService.socketStatic == null && !CoreService.isLogined);
        // Sent with the permission, as the app sends it; the service must connect and log in again
        // in reply.
        app.sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST), PERMISSION);
        waitFor(() -> CoreService.isLogined && backend.hasClient(KEY));
    }

    @Test
    public void sendMessageReachesTheBackendOnlyWhileConnected() throws Exception {
        CoreService service = startLoggedIn();
        // While connected, the backend records each event as its name, a space and the JSON text.
        service.sendMessage("UUL", new JSONObject().put("lat", "31.2"));
        waitFor(() -> backend.received.contains("UUL {\"lat\":\"31.2\"}"));
        backend.drop(KEY);
        waitFor(() -> CoreService.socketStatic == null);
        // With socketStatic null, the static sender must drop the event without throwing.
        CoreService.sendMessageStatic("UUL", new JSONObject().put("lat", "0"));
        // There is no condition to wait for when something must not happen, so a fixed settle
        // gives the event time to arrive if it had been sent.
        settle();
        assertFalse(backend.received.contains("UUL {\"lat\":\"0\"}"));
    }

    @Test
    public void binderHandsOutTheRunningService() {
        CoreService service = start();
        // onBind is called directly rather than through bindService, and the binder must hand back
        // this very instance.
        CoreService.CoreServiceBinder binder = (CoreService.CoreServiceBinder) service.onBind(new Intent(app, CoreService.class));
        assertSame(service, binder.getService());
    }

    @Test
    public void destroyDisconnectsUnregistersAndReleases() {
        startLoggedIn();
        // Destroying the service must close the socket, unregister every receiver it registered
        // and release the wake lock it took.
        controller.destroy();
        waitFor(() -> !backend.hasClient(KEY));
        assertFalse(CoreService.CoreServiceIsAlive);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // getLatestWakeLock returns the most recent wake lock made anywhere, so this checks the
        // service's lock only because the service made the latest one.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
