/*
 * Keeps one Socket.IO connection for the signed-in user, logs in over it, and turns server events
 * into notifications, sounds, vibration, broadcasts and activity launches. connectSocket builds
 * the static socket and passes this service as its callback, onConnect sends the login package,
 * and the loginCallBack reply decides whether to retry, mark the user logged in, or clear the key
 * and broadcast a logout. A failure soon after connecting can switch the socket address once per
 * attempt and reconnect. Other events carry JSON arrays whose items are walked from last to first
 * into showNotification or progressNewDispatchEvent. These share one Notification object, lazily
 * created MediaPlayers and static timestamps that throttle sounds and broadcasts.
 */
package com.symeza.symeza.cn_shdz_10058.websocket;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.symeza.symeza.cn_shdz_10058.SymeZa;
import com.symeza.symeza.cn_shdz_10058.SymeZaUtil;
import com.symeza.symeza.cn_shdz_10058.R;
import com.symeza.symeza.cn_shdz_10058.StringUtil;
import com.symeza.symeza.cn_shdz_10058.base.EmptyService;
import com.symeza.symeza.cn_shdz_10058.main.Content;
import com.symeza.symeza.cn_shdz_10058.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_shdz_10058.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_shdz_10058.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_shdz_10058.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_shdz_10058.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_shdz_10058.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_shdz_10058.util.StaticUtil;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Socket.IO callback, so every connection, message and event callback of
 * socketStatic lands in the methods below. Bound clients reach this instance through
 * CoreServiceBinder.
 */
public class CoreService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, IOCallback {

    /**
     * Used for log lines and also as the tag of the partial wake lock made in connectSocket.
     */
    private static final String TAG = CoreService.class.getSimpleName();

    /**
     * Compared with the values progressStatus returns, which are read from the CONTENT_STATUS
     * field of a related screen. Any other value matches no switch case, and the tap action then
     * stays null.
     */
    public static final int STATUS_ON_PROGRESS = 0;
    public static final int STATUS_BACKGROUND = 1;
    public static final int STATUS_FRONT = 2;
    /**
     * Action that ReconnectSocketListener answers by calling connectSocket. The receiver is
     * registered in onCreate with the socketevent permission, so only senders holding that
     * permission reach it.
     */
    public static final String RE_CONNECT_SOCKET_BROADCAST = "com.symeza.symeza.cn_shdz_10058.reconnectsocket";
    /**
     * socket
     */
    public static SocketIO socketStatic = null;
    /**
     * True from the start of connectSocket or sendLoginPackage until a parsed login reply, an
     * error or a disconnect. While it is true, connectSocket returns at once, so two connection
     * attempts cannot overlap.
     */
    public static boolean isLogining = false;
    /**
     * Set true only by a "global.success" login reply. startService reconnects whenever this is
     * false, even if a socket object exists.
     */
    public static boolean isLogined = false;

    /**
     * Formats the notification content text as month-day and 24-hour time, with no year. A single
     * static instance is shared by every notification built here.
     */
    private static SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd HH:mm:ss");
    /**
     * True from onCreate or onStartCommand until onDestroy, and readable by other classes through
     * static access.
     */
    public static boolean CoreServiceIsAlive = false;

    private ReconnectSocketListener mReconnectListener;
    /**
     * Milliseconds to sleep before resending the login package after an exception or "0" reply.
     * The sleep blocks the socket callback thread that delivered the reply.
     */
    private static final int RECONNECT_TIMEOUT = 2000;

    /**
     * Start time of the last sound playSound allowed. Within SOUND_PLAY_GAP (30 s) of it,
     * playSound returns without playing anything.
     */
    private static long last_sound_play_time = 0;
    private static final long SOUND_PLAY_GAP = 30000;
    /**
     * Throttle for the "new real-time" broadcasts. One timestamp is shared by the taxi, driver and
     * rider branches, so a broadcast of any of them holds off the other two for 30 s.
     */
    private static final long GET_ARROUND_PERSON_GAP = 30000;
    private static long last_get_arround_person_time = 0;
    /**
     * Throttle for the reserve-order broadcasts. It is shared by NEW_RESERVE, RESERVE_TASK_CREATED
     * and both RESERVE_TASK_CANCELED branches.
     */
    private static final long GET_ORDER_TAXI_TIME = 30000;
    private static long last_get_order_taxi_time = 0;

    // Binder given to clients
    private final IBinder mBinder = new CoreServiceBinder();

    /**
     * Partial wake lock taken by connectSocket that keeps the CPU running during a connection. It
     * is released by onError, onDisconnect or the next connectSocket, so it stays held for as long
     * as the socket remains up.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Screen lock of the latest new-dispatch event. A timer clears this field only when it still
     * points to the lock that timer releases.
     */
    private PowerManager.WakeLock mNewDispatchWL;

    /** 连接后很快断开时，更换socket地址重新连接 **/
    // 是否是断开的
    private boolean mSocketIsDisConnected;
    // 连接时间
    private long mConnectTime;
    /**
     * A failure less than 7000 ms after mConnectTime counts as a quick failure. For example, a
     * connect at t followed by an error at t+3000 gives 3000 < 7000, so the address may change; an
     * error at t+9000 leaves the address as it is.
     */
    private static final double CONNECT_DISCONNECT_GAP_TIME = 7000;
    // 可以连接
    private boolean mCanConnect;

    /**
     * 连接socket
     */
    public void connectSocket() {
        // Precondition: a user model with a non-empty key. Without one, the method returns before
        // any wake lock or socket is made, so the user must be signed in first.
        if (SymeZaUtil.userModel == null || StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
            if (SymeZaUtil.isDebug) {
                Log.i(TAG, "Usermodel is null or key is null");
            }
            return;
        }

        if (SymeZaUtil.isDebug) {
            Log.i(TAG, "connectSocket");
        }

        // An attempt or a login is already under way. A login reply, onError or onDisconnect
        // clears the flag so a later call can proceed.
        if (isLogining) {
            return;
        }

        // Drops any lock from an earlier attempt so that at most one connection wake lock is held
        // at a time.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU awake while the connection is set up, even with the
        // screen off.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();

        // Set before the socket is created, so a second call arriving during this attempt returns
        // at the isLogining check.
        isLogining = true;
        try {
            // The previous socket is disconnected and dropped before a new one is created for the
            // current SymeZaUtil.socketUrl.
            if (socketStatic != null) {
                socketStatic.disconnect();
                socketStatic = null;
            }

            // The URL is read fresh on each call, so an address switched by changeSocketUrl takes
            // effect on the very next connect.
            socketStatic = new SocketIO(SymeZaUtil.socketUrl);
        }
        catch (Exception error) {
            // If creation fails after the old socket was cleared, socketStatic stays null and the
            // connect step below is skipped.
            isLogining = false;
            Log.e(TAG, "create socket error : " + error.getMessage());
        }

        if (socketStatic != null) {
            try {
                // Starts the quick-failure clock for this attempt. Resetting both flags arms
                // changeSocketUrl again, so the new attempt gets its own single chance to switch
                // the address.
                mConnectTime = new Date().getTime();
                mSocketIsDisConnected = false;
                mCanConnect = false;
                
                // Connects asynchronously. The outcome arrives later through onConnect, onError or
                // onDisconnect on this same object.
                socketStatic.connect(this);
            }
            catch (Exception error) {
                isLogining = false;
                Log.e(TAG, "socket connect error : " + error.getMessage() + ", socket : " + socketStatic);
            }
        }
    }

    /**
     * Plain JSON messages are only logged in debug builds. Named events go through on() instead.
     */
    @Override
    public void onMessage(JSONObject json, IOAcknowledge ack) {
        // json
        if (SymeZaUtil.isDebug) {
            Log.e(TAG, "onMessage:" + json.toString());
        }
    }

    /**
     * Plain string messages are only logged in debug builds as well.
     */
    @Override
    public void onMessage(String data, IOAcknowledge ack) {
        // string
        if (SymeZaUtil.isDebug) {
            Log.e(TAG, "onMessage:" + data);
        }
    }

    /**
     * Resets the login state and releases the connection wake lock before calling changeSocketUrl.
     * Clearing isLogining first matters, because otherwise the connectSocket call inside
     * changeSocketUrl would return at once.
     */
    @Override
    public void onError(SocketIOException socketIOException) {
        Log.e(TAG, "socket connect error : " + socketIOException.getMessage() + ", socket : " + socketStatic);
        isLogined = false;
        socketStatic = null;
        isLogining = false;

        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        
        changeSocketUrl();
    }

    /**
     * Follows the same reset-then-maybe-switch path as onError, so a dropped connection and a
     * failed one are handled alike.
     */
    @Override
    public void onDisconnect() {
        if (SymeZaUtil.isDebug) {
            Log.e(TAG, "Socket disconnect!!!");
        }
        isLogining = false;
        isLogined = false;
        socketStatic = null;

        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        
        changeSocketUrl();
    }
    
    /**
     * Switches the address at most once per attempt. The first failure sets mSocketIsDisConnected,
     * which blocks the second of the error and disconnect callbacks, and an attempt that reached
     * onConnect has mCanConnect set, so a later disconnect leaves the URL alone.
     */
    private void changeSocketUrl() {
        if (!mSocketIsDisConnected && !mCanConnect) {
            // 只处理第一次连接失败断开情况
            mSocketIsDisConnected = true;
            
            // Only a failure within CONNECT_DISCONNECT_GAP_TIME of the attempt's start moves to
            // another address; a later failure falls through with no reconnect here.
            if (new Date().getTime() - mConnectTime < CONNECT_DISCONNECT_GAP_TIME) {
                // SymeZaUtil decides whether another address is available; if not, nothing more
                // happens in this method.
                if (SymeZaUtil.couldChangeSocketUrl()) {
                    // 切换Url，重新连接
                    SymeZaUtil.changeSocketUrl();

                    // connectSocket resets mConnectTime and both flags, so the new address gets
                    // its own one-time check.
                    connectSocket();
                }
            }
        }
    }

    @Override
    public void onConnect() {
        // isLogining stays true until the login reply arrives, so connectSocket refuses new
        // attempts in the meantime.
        isLogining = true;
        mSocketIsDisConnected = false;
        // Marks this attempt as connected, so any later disconnect no longer counts as a quick
        // failure and changeSocketUrl does nothing.
        mCanConnect = true;
        mConnectTime = new Date().getTime();
        // Login is sent as soon as the socket connects; the reply comes back as the loginCallBack
        // event.
        sendLoginPackage();
    }

    /**
     * Only the first argument of an event is used. Any exception from handling it, including a
     * ClassCastException when that argument is not a String, is caught and logged here.
     */
    @Override
    public void on(String event, IOAcknowledge ack, Object... args) {
        if (SymeZaUtil.isDebug && args != null && args.length > 0) {
            Log.e(TAG, "on:" + args[0].toString());
        }
        // event
        if (args != null && args.length > 0) {
            try {
                serverPushMessageToMe(event, args[0]);
            }
            catch (Exception e) {
                Log.e(TAG, "string to json error : " + e.getMessage());
            }
        }
    }

    /**
     * Sends only when the socket exists and is connected; otherwise the message is dropped with no
     * error and no queue.
     */
    public void sendMessage(String event, JSONObject object) {
        if (socketStatic != null && socketStatic.isConnected()) {
            socketStatic.emit(event, object);
        }
    }

    /**
     * Static form of sendMessage for callers without a service instance, with the same
     * drop-when-not-connected rule.
     */
    public static void sendMessageStatic(String event, JSONObject object) {
        if (socketStatic != null && socketStatic.isConnected()) {
            socketStatic.emit(event, object);
        }
    }

    /**
     * 
     * @param event
     * @param object
     */
    private void serverPushMessageToMe(String event, Object object) {
        // The login reply body is a String. The cast throws for any other type, and on() catches
        // that.
        if ("loginCallBack".equals(event)) {// login call back
            String resultText = (String) object;
            // indexOf > 0 matches the marker anywhere except at position 0. A body that begins
            // with it goes to the JSON branch, where a message of "global.socket.exception" also
            // triggers the same retry.
            if (!StringUtil.isEmpty(resultText) && resultText.indexOf("global.socket.exception") > 0) {
                try {
                    // isLogining stays true across this pause, so no new connection starts while
                    // the login is resent.
                    Thread.sleep(RECONNECT_TIMEOUT);
                    sendLoginPackage();
                }
                catch (Exception error) {
                    Log.e(TAG, "get login result json error : " + error.getMessage());
                }
            } else {
                // Cleared for any reply that reaches JSON parsing. The retry branches below set it
                // again through sendLoginPackage.
                isLogining = false;
                try {
                    JSONObject json = new JSONObject(resultText);
                    // When both fields exist, "message" wins over "msg".
                    if (json.has("msg") || json.has("message")) {
                        try {
                            String result = "";
                            if (json.has("message")) {
                                result = json.getString("message");
                            }
                            else if (json.has("msg")) {
                                result = json.getString("msg");
                            }
                            if (SymeZaUtil.isDebug) {
                                Log.e(TAG, result);
                            }
                            // The only place that marks the socket login as complete; startService
                            // checks isLogined to decide whether to reconnect.
                            if ("global.success".equals(result)) {
                                if (SymeZaUtil.isDebug) {
                                    Log.e(TAG, "socket login success!!!");
                                }
                                isLogined = true;
                            }
                            else if ("0".equals(result)) {
                                // A "0" reply is retried after the 2 s pause, exactly as the
                                // exception reply is.
                                Thread.sleep(RECONNECT_TIMEOUT);
                                sendLoginPackage();
                            }
                            else if ("global.socket.exception".equals(result)) {
                                Thread.sleep(RECONNECT_TIMEOUT);
                                sendLoginPackage();
                            }
                            else if ("mobileapp.user.unlogon".equals(result) || "global.key.invalid".equals(result)) {// 重新登陆
                                // Clearing and then nulling the user model makes connectSocket and
                                // sendLoginPackage return early until a new user model with a key
                                // is set.
                                SymeZaUtil.userModel.setKey("");
                                SymeZaUtil.userModel = null;

                                // 发送登出广播
                                Intent i = new Intent();
                                i.setAction("com.symeza.symeza.cn_shdz_10058.socket_logout");
                                // FLAG_ACTIVITY_NEW_TASK is set only above SDK level 7 here, as in
                                // every broadcast below.
                                if (android.os.Build.VERSION.SDK_INT > 7) {
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                // Only receivers holding the socketevent permission get this
                                // logout broadcast.
                                sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播
                            }
                        }
                        catch (Exception error) {
                            Log.e(TAG, "get login result json error : " + error.getMessage());
                        }
                    }
                    else if (json.has("messageType")) {
                        try {
                            String result = json.getString("messageType");
                            if (json.has("message")) {
                                result = json.getString("message");
                            }
                            else if (json.has("msg")) {
                                result = json.getString("msg");
                            }
                            if (SymeZaUtil.isDebug) {
                                Log.e(TAG, result);
                            }
                            // Here the socket is disconnected and the key cleared, but the user
                            // model object is kept and no logout broadcast is sent.
                            if ("mobileapp.user.unlogon".equals(result)) {
                                isLogined = false;
                                socketStatic.disconnect();
                                SymeZaUtil.userModel.setKey("");
                            }
                        }
                        catch (Exception error) {
                            Log.e(TAG, "get login result json error : " + error.getMessage());
                        }
                    }
                }
                catch (Exception error) {
                    Log.e(TAG, "string to json erro : " + error.getMessage());
                }
            }
        }
        else if ("UUL_CB".equals(event)) {// update location call back
            try {
                JSONObject json = new JSONObject((String) object);
                updateLocationPush(json);
            }
            catch (Exception error) {
                Log.e(TAG, "string to json erro : " + error.getMessage());
            }
        }
        else if ("UUL_CB".equals(event)) {// update location call back
            try {
                JSONObject json = new JSONObject((String) object);
                updateLocationPush(json);
            }
            catch (Exception error) {
                Log.e(TAG, "string to json erro : " + error.getMessage());
            }
        }
        else {// push
            try {
                JSONArray array = new JSONArray((String) object);
                if (SymeZaUtil.isDebug) {
                    Log.i(TAG, "serverPushMessageToMe : " + array.toString());
                }
                // An empty array returns before the vibration, so only a push with at least one
                // item vibrates.
                if (array == null || array.length() <= 0) {
                    return;
                }

                // Items are handled from the last index down to 0. With three items the order is
                // 2, 1, 0.
                int index = array.length() - 1;

                Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                // Standard vibrate pattern: waits and vibrations alternate starting with a wait,
                // 100 off then 1000 on and so on, about 3.6 s in total. The -1 means no repeat.
                long[] pattern = { 100, 1000, 200, 1000, 300, 1000 };
                vibrator.vibrate(pattern, -1);

                while (index >= 0) {
                    // A non-object element throws a ClassCastException here, which ends the loop;
                    // items not yet reached are then skipped.
                    JSONObject t = (JSONObject) array.get(index);
                    // An item with "msg" goes to showNotification whatever its type. Only a
                    // NEW_DELIVERY_TASK item without "msg" reaches the dispatch handler, and items
                    // with neither shape are skipped.
                    if (t.has("type") && t.has("msg")) {
                        showNotification(t.getString("type"), t.getString("msg"), t);
                    }
                    else if (t.has("type") && "NEW_DELIVERY_TASK".equals(t.getString("type"))) {
                        progressNewDispatchEvent(t);
                    }
                    index--;
                }
            }
            catch (Exception error) {
                Log.e(TAG, "string to json array : " + error.getMessage());
            }
        }
    }

    /**
     * Reads "message", or "msg" if there is no "message". "1" is success, a logout code clears the
     * key and broadcasts a logout, and anything else, including a reply with neither field, raises
     * the throttled error sound.
     */
    private void updateLocationPush(JSONObject json) {
        if (json.has("msg") || json.has("message")) {
            try {
                String result = "";
                if (json.has("message")) {
                    result = json.getString("message");
                }
                else if (json.has("msg")) {
                    result = json.getString("msg");
                }

                if (SymeZaUtil.isDebug) {
                    Log.i(TAG, "updateLocationPush result : " + result);
                }
                if ("1".equals(result)) {
                    updateLocationSuccess();
                }
                else if ("mobileapp.user.unlogon".equals(result) || "global.key.invalid".equals(result)) {// 重新登陆
                    // Unlike the login reply, only the key is cleared here; the user model object
                    // stays set.
                    SymeZaUtil.userModel.setKey("");

                    // 发送登出广播
                    Intent i = new Intent();
                    i.setAction("com.symeza.symeza.cn_shdz_10058.socket_logout");
                    if (android.os.Build.VERSION.SDK_INT > 7) {
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播
                }
                else {
                    alertLocationUpdateError();
                }
            }
            catch (Exception error) {
                Log.e(TAG, "update location error : " + error.getMessage());
            }
        }
        else {
            alertLocationUpdateError();
        }
    }

    private void updateLocationSuccess() {
        // The accepted coordinates become the old ones, which marks the current position as
        // delivered.
        SymeZaUtil.userModel.setMyOldLatitude(SymeZaUtil.userModel.getMyLatitude());
        SymeZaUtil.userModel.setMyOldLongitude(SymeZaUtil.userModel.getMyLongitude());

        // A success also restarts the 30 s hold-off of alertLocationUpdateError, so an error right
        // after an accepted update makes no sound.
        StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
        updateLastTimeNotify();
    }

    private void alertLocationUpdateError() {
        // At most one alert a SOUND_PLAY_GAP, counted from the last alert or accepted location;
        // none while the phone is silent.
        if (new Date().getTime() - StaticUtil.lastTimeForUpdateLocationError < SOUND_PLAY_GAP) {
            return;
        }
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        // The player is created once and reused. MediaPlayer.create returns null on failure, and
        // then no sound plays and the timestamp stays unchanged.
        if (locationUpdateFailedSound == null) {
            locationUpdateFailedSound = MediaPlayer.create(this, R.raw.location_update_failed);
        }
        if (locationUpdateFailedSound != null) {
            locationUpdateFailedSound.start();
            // The timestamp moves only when the sound actually starts, so a silent ringer does not
            // restart the 30 s gap.
            StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
            StaticUtil.update_location_error_sound_played_count++;
        }
    }

    private void updateLastTimeNotify() {
        // The time of the last accepted location, shown without a ticker.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
        // Content text is the time of this accepted update, in the shared month-day format.
        String dateString = dateformat.format(new Date());
        // The Notification object is shared, so the ticker left behind by a push has to be cleared
        // here or it would show again.
        notification.tickerText = null;
        notification.when = new Date().getTime();
        // 摧毁状态栏里的信息
        notificationManager.cancel(ID_NOTIFICATION);
        // 显示到通知栏里
        notification.setLatestEventInfo(this, getString(R.string.location_last_update_title), dateString, contentIntent);
        // ID_NOTIFICATION (1) is kept apart from the push IDs 100 to 110, so the last-update
        // notice and the push notices never replace each other.
        notificationManager.notify(ID_NOTIFICATION, notification);
    }

    /**
     * Each notification kind uses its own ID: 1 for the location notice, 100 to 107 for reserve
     * and real-time pushes, 108 for every ride-task stage, 109 for NEW_EVENT and 110 for system
     * messages. Posting again under an ID replaces that kind's earlier notice.
     */
    public static final int ID_NOTIFICATION = 1;
    /**
     * Both fields are set in onCreate before the socket connects. The single Notification is
     * mutated and reposted by every handler, so a field set for one notice carries over to the
     * next until it is overwritten.
     */
    public NotificationManager notificationManager;
    public Notification notification;

    /**
     * For one push item, it wakes the screen briefly, sets the shared ticker and time, plays the
     * sound for the type, looks up the related screen's status and then branches on the type. A
     * type that matches no branch still gets the ticker set and a sound attempt, but no
     * notification is posted.
     */
    private void showNotification(String pushClassId, String message, JSONObject t) {
        try {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // The screen lock is acquired and released at once; ACQUIRE_CAUSES_WAKEUP makes that
            // short hold turn the screen on. The keyguard is disabled only for that hold and is
            // re-enabled with its release.
            PowerManager.WakeLock screenLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright"); // 点亮屏幕并唤醒系统
            screenLock.acquire();

            KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
            kl.disableKeyguard();

            screenLock.release();
            kl.reenableKeyguard();
        }
        catch (Exception e) {
            // A failure to wake the screen is only logged; the notification work below still runs.
            Log.e(TAG, e.getMessage());
        }

        // This starting value is replaced by progressStatus() a few lines down, before anything
        // reads it.
        int progressStatus = STATUS_ON_PROGRESS;
        PendingIntent contentIntent;

        // The content line shows the time of arrival, while the title (message) is the item's
        // "msg".
        String dateString = dateformat.format(new Date());
        // 提示文字
        notification.tickerText = message;
        // 铃声和震动
        notification.defaults = 0;
        // 时间
        notification.when = new Date().getTime();
        // 播放声音
        playSound(pushClassId);

        // The result decides the tap target and whether a broadcast is sent in the real-time and
        // ride-call branches. The other branches ignore it, apart from DELIVERY_TASK_ACCEPTED.
        progressStatus = progressStatus(pushClassId);
        if (SymeZaUtil.isDebug) {
            Log.e(TAG, "progressStatus : " + progressStatus);
        }
        // System messages build and post their own notification under ID 110 in
        // processSystemMessage.
        if ("SYSTEM_NOTIFY".equals(pushClassId)) {
            processSystemMessage(t);
        }
        else if ("NEW_REAL_TIME_TAXI".equals(pushClassId)) {
            contentIntent = null;
            // ON_PROGRESS opens SymeZa. BACKGROUND reuses a pending Content intent only if one
            // already exists; FLAG_NO_CREATE gives null otherwise, and the notification then has
            // no tap action. FRONT means the screen is showing, so a broadcast is sent instead.
            switch (progressStatus) {
                case STATUS_ON_PROGRESS:
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SymeZa.class), 0);
                    break;
                case STATUS_BACKGROUND:
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Content.class), PendingIntent.FLAG_NO_CREATE);
                    break;
                case STATUS_FRONT:
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
                    // Example: a FRONT taxi push at t broadcasts; a driver or rider push at
                    // t+20000 does not, since 20000 is not above 30000; one at t+31000 does.
                    if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
                        Intent i = new Intent("com.symeza.symeza.cn_shdz_10058.newrealtimetaxi");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播
                        last_get_arround_person_time = new Date().getTime();
                    }
                    break;
            }

            // 摧毁状态栏里的信息
            notificationManager.cancel(106);
            // 显示到通知栏里
            notification.setLatestEventInfo(this, message, dateString, contentIntent);
            // Posting under ID 106 replaces any earlier taxi notice, so at most one is shown.
            notificationManager.notify(106, notification);
        }
        else if ("NEW_REAL_TIME_DRIVER".equals(pushClassId)) {
            contentIntent = null;
            switch (progressStatus) {
                case STATUS_ON_PROGRESS:
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SymeZa.class), 0);
                    break;
                case STATUS_BACKGROUND:
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Content.class), PendingIntent.FLAG_NO_CREATE);
                    break;
                case STATUS_FRONT:
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
                    if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
                        Intent i = new Intent("com.symeza.symeza.cn_shdz_10058.newrealtimedriver");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播
                        last_get_arround_person_time = new Date().getTime();
                    }
                    break;
            }

            // 摧毁状态栏里的信息
            notificationManager.cancel(105);
            // 显示到通知栏里
            notification.setLatestEventInfo(this, message, dateString, contentIntent);
            notificationManager.notify(105, notification);
        }
        else if ("NEW_REAL_TIME_RIDER".equals(pushClassId)) {
            contentIntent = null;
            switch (progressStatus) {
                case STATUS_ON_PROGRESS:
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SymeZa.class), 0);
                    break;
                case STATUS_BACKGROUND:
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Content.class), PendingIntent.FLAG_NO_CREATE);
                    break;
                case STATUS_FRONT:
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
                    if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
                        Intent i = new Intent("com.symeza.symeza.cn_shdz_10058.newrealtimerider");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播
                        last_get_arround_person_time = new Date().getTime();
                    }
                    break;
            }

            // 摧毁状态栏里的信息
            notificationManager.cancel(104);
            // 显示到通知栏里
            notification.setLatestEventInfo(this, message, dateString, contentIntent);
            notificationManager.notify(104, notification);
        }
        else if ("NEW_RIDE_CALL".equals(pushClassId)) {
            contentIntent = null;
            switch (progressStatus) {
                case STATUS_ON_PROGRESS:
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SymeZa.class), 0);
                    break;
                case STATUS_BACKGROUND:
                    // Built from the application context with an explicit MAIN action, so it
                    // matches the same PendingIntent on every ride call, and FLAG_UPDATE_CURRENT
                    // refreshes it.
                    final Intent toLaunch = new Intent(getApplicationContext(), Content.class);
                    toLaunch.setAction("android.intent.action.MAIN");
                    contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case STATUS_FRONT:
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
                    Intent i = new Intent();
                    i.setAction("com.symeza.symeza.cn_shdz_10058.newridecall");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播
                    break;
            }

            // 摧毁状态栏里的信息
            notificationManager.cancel(103);
            // 显示到通知栏里
            notification.setLatestEventInfo(this, message, dateString, contentIntent);
            notificationManager.notify(103, notification);
        }
        else if ("NEW_RESERVE".equals(pushClassId)) {
            // progressStatus is not used for reserve pushes; the tap target is the same
            // EmptyService intent the FRONT cases use.
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);

            // Shares last_get_order_taxi_time with the RESERVE_TASK branches, so any one reserve
            // broadcast holds off the others for 30 s.
            if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
                Intent i = new Intent();
                i.setAction("com.symeza.symeza.cn_shdz_10058.ridercreateorder");
                if (android.os.Build.VERSION.SDK_INT > 7) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播
                last_get_order_taxi_time = new Date().getTime();
            }

            // 摧毁状态栏里的信息
            notificationManager.cancel(100);
            // 显示到通知栏里
            notification.setLatestEventInfo(this, message, dateString, contentIntent);
            notificationManager.notify(100, notification);
        }
        else if ("RESERVE_TASK_CREATED".equals(pushClassId)) {
            // FLAG_NO_CREATE gives null unless the EmptyService PendingIntent with request code 0
            // already exists, for example from an earlier branch; with null the notification has
            // no tap action.
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), PendingIntent.FLAG_NO_CREATE);

            if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
                Intent i = new Intent();
                i.setAction("com.symeza.symeza.cn_shdz_10058.drivergradorder");
                if (android.os.Build.VERSION.SDK_INT > 7) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播
                last_get_order_taxi_time = new Date().getTime();
            }

            // 摧毁状态栏里的信息
            notificationManager.cancel(107);
            // 显示到通知栏里
            notification.setLatestEventInfo(this, message, dateString, contentIntent);
            notificationManager.notify(107, notification);
        }
        else if ("RESERVE_TASK_CANCELED".equals(pushClassId)) {
            // userType 2 gets the ridercancelorder action; any other type gets drivercancelorder.
            // playSound and progressStatus branch on the same value.
            if (2 == SymeZaUtil.userModel.getUserType()) {
                contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);

                if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
                    Intent i = new Intent();
                    i.setAction("com.symeza.symeza.cn_shdz_10058.ridercancelorder");
                    if (android.os.Build.VERSION.SDK_INT > 7) {
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播
                    last_get_order_taxi_time = new Date().getTime();
                }
            }
            else {
                contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);

                if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
                    Intent i = new Intent();
                    i.setAction("com.symeza.symeza.cn_shdz_10058.drivercancelorder");
                    if (android.os.Build.VERSION.SDK_INT > 7) {
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播
                    last_get_order_taxi_time = new Date().getTime();
                }
            }

            // 摧毁状态栏里的信息
            notificationManager.cancel(101);
            // 显示到通知栏里
            notification.setLatestEventInfo(this, message, dateString, contentIntent);
            notificationManager.notify(101, notification);
        }
        else if ("DELIVERY_TASK_ACCEPTED".equals(pushClassId)) {
            progressDeliveryTaskAcceptedEvent(progressStatus, message, dateString);
        }
        else if ("DELIVERY_TASK_ROBBED".equals(pushClassId)) {
            progressTaskGrabedByOtherEvent(progressStatus, message, dateString, t);
        }
        else if ("TASK_CANCELED".equals(pushClassId)) {
            progressTaskCanceledEvent(progressStatus, message, dateString);
        }
        else if ("TASK_FINISHED".equals(pushClassId)) {
            progressTaskFinishedEvent(progressStatus, message, dateString, t);
        }
        else if ("TASK_ARRIVED_START_POINT".equals(pushClassId)) {
            progressTaskDriverAtRiderFromPlaceEvent(progressStatus, message, dateString, t);
        }
        else if ("TASK_STARTED".equals(pushClassId)) {
            progressTaskRiderOnCar(progressStatus, message, dateString, t);
        }
        else if ("TASK_RESUME_WAITING_RIDER".equals(pushClassId)) {
            progressTaskDriverWrongPressRiderOnCar(progressStatus, message, dateString, t);
        }
        else if ("NEW_EVENT".equals(pushClassId)) {
            progressNewEvent(progressStatus, message, dateString, t);
        }
    }

    /**
     * system notification
     * 
     * @param t
     */
    private void processSystemMessage(JSONObject t) {
        // Needs a non-null item with a non-empty "msg". Otherwise nothing is posted, although
        // showNotification has already set the ticker.
        if (t != null && t.has("msg")) {
            try {
                String message = t.getString("msg");
                if (!StringUtil.isEmpty(message)) {
                    final Intent toLaunch = new Intent(getApplicationContext(), EmptyService.class);
                    toLaunch.setAction("android.intent.action.MAIN");
                    // The MAIN action with FLAG_UPDATE_CURRENT reuses and refreshes the same
                    // EmptyService PendingIntent that the task handlers create.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

                    String dateString = dateformat.format(new Date());
                    // 摧毁状态栏里的信息
                    notificationManager.cancel(110);
                    // 显示到通知栏里
                    notification.setLatestEventInfo(this, message, dateString, contentIntent);
                    notificationManager.notify(110, notification);
                }
            }catch (Exception e) {
                Log.e(TAG, "get system notification message error : " + e.getMessage());
            }
        }
    }

    /**
     * @param progressStatus
     * @param message
     * @param dateString
     */
    private void progressNewEvent(int progressStatus, String message, String dateString, JSONObject t) {
        // Resets the task status to "0", broadcasts v2_task_resume, posts notice 109, then
        // broadcasts new_event. A null item skips all four steps.
        if (t != null) {
            try {
                final Intent toLaunch = new Intent(getApplicationContext(), EmptyService.class);
                toLaunch.setAction("android.intent.action.MAIN");
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

                // 有新事件发生
                SymeZaUtil.userModel.setV2TaskStatus("0");

                // The resume broadcast goes out before the notification and the new_event
                // broadcast after it, so receivers see the reset status first.
                Intent i = new Intent();
                i.setAction("com.symeza.symeza.cn_shdz_10058.v2_task_resume");
                if (android.os.Build.VERSION.SDK_INT > 7) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播

                // 摧毁状态栏里的信息
                notificationManager.cancel(109);
                // 显示到通知栏里
                notification.setLatestEventInfo(this, message, dateString, contentIntent);
                notificationManager.notify(109, notification);

                // 发送新事件广播
                Intent event = new Intent();
                event.setAction("com.symeza.symeza.cn_shdz_10058.new_event");
                if (android.os.Build.VERSION.SDK_INT > 7) {
                    event.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                sendBroadcast(event, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播

            }
            catch (Exception error) {
                Log.e(TAG, error.getMessage());
            }
        }
    }

    /**
     * @param progressStatus
     * @param message
     * @param dateString
     * @param t
     */
    private void progressTaskDriverWrongPressRiderOnCar(int progressStatus, String message, String dateString, JSONObject t) {
        // Puts the task back to status "0" and broadcasts v2_task_resume. The tap opens the
        // waiting-for-driver map, and the notice replaces any other task notice under ID 108.
        if (t == null) {
            return;
        }

        try {
            final Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
            toLaunch.setAction("android.intent.action.MAIN");
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

            // 设置行程状态
            SymeZaUtil.userModel.setV2TaskStatus("0");

            Intent i = new Intent();
            i.setAction("com.symeza.symeza.cn_shdz_10058.v2_task_resume");
            if (android.os.Build.VERSION.SDK_INT > 7) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播

            // 摧毁状态栏里的信息
            notificationManager.cancel(108);
            // 显示到通知栏里
            notification.setLatestEventInfo(this, message, dateString, contentIntent);
            notificationManager.notify(108, notification);
        }
        catch (Exception error) {
            Log.e(TAG, error.getMessage());
        }
    }

    /**
     * @param progressStatus
     * @param message
     * @param dateString
     * @param t
     */
    private void progressTaskRiderOnCar(int progressStatus, String message, String dateString, JSONObject t) {
        // Sets task status "1" and broadcasts v2_task_start, with the same tap target and ID 108
        // as the resume case.
        if (t == null) {
            return;
        }

        try {
            final Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
            toLaunch.setAction("android.intent.action.MAIN");
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

            // 设置行程状态
            SymeZaUtil.userModel.setV2TaskStatus("1");

            Intent i = new Intent();
            i.setAction("com.symeza.symeza.cn_shdz_10058.v2_task_start");
            if (android.os.Build.VERSION.SDK_INT > 7) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播

            // 摧毁状态栏里的信息
            notificationManager.cancel(108);
            // 显示到通知栏里
            notification.setLatestEventInfo(this, message, dateString, contentIntent);
            notificationManager.notify(108, notification);
        }
        catch (Exception error) {
            Log.e(TAG, error.getMessage());
        }
    }

    /**
     * @param progressStatus
     * @param message
     * @param dateString
     * @param t
     */
    private void progressTaskDriverAtRiderFromPlaceEvent(int progressStatus, String message, String dateString, JSONObject t) {
        // Changes no task status; it only broadcasts arrival at the start point and reposts notice
        // 108 with the waiting-for-driver map as tap target.
        if (t == null) {
            return;
        }

        try {
            final Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
            toLaunch.setAction("android.intent.action.MAIN");
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent i = new Intent();
            i.setAction("com.symeza.symeza.cn_shdz_10058.v2_task_arrived_start_point");
            if (android.os.Build.VERSION.SDK_INT > 7) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播

            // 摧毁状态栏里的信息
            notificationManager.cancel(108);
            // 显示到通知栏里
            notification.setLatestEventInfo(this, message, dateString, contentIntent);
            notificationManager.notify(108, notification);
        }
        catch (Exception error) {
            Log.e(TAG, error.getMessage());
        }
    }

    /**
     * @param progressStatus
     * @param message
     * @param dateString
     */
    private void progressTaskGrabedByOtherEvent(int progressStatus, String message, String dateString, JSONObject t) {
        // Posts no notification. A missing "associateID" throws from getString and is logged, and
        // an empty one sends nothing.
        if (t == null) {
            return;
        }

        try {
            String requirementID = t.getString("associateID");
            if (!StringUtil.isEmpty(requirementID)) {
                Intent i = new Intent();
                i.setAction("com.symeza.symeza.cn_shdz_10058.newdispatchgrabedbyother");
                // requirementID
                i.putExtra("requirementID", requirementID);
                if (android.os.Build.VERSION.SDK_INT > 7) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播
            }
        }
        catch (Exception e) {
            Log.e(TAG, "DELIVERY_TASK_ROBBED error : " + e.getMessage());
        }
    }

    /**
     * @param progressStatus
     * @param message
     * @param dateString
     * @param t
     */
    private void progressTaskFinishedEvent(int progressStatus, String message, String dateString, JSONObject t) {
        // A null item throws inside this try and is logged, and the notice below is still posted.
        // Task fields are stored only when associateID is present and non-empty.
        try {
            if (t.has("associateID")) {
                String taskID = t.getString("associateID");
                if (!StringUtil.isEmpty(taskID)) {
                    // Type "1" and status "5" are recorded alongside the task ID, so other screens
                    // can read the finished task from the user model.
                    SymeZaUtil.userModel.setV2TaskID(taskID);
                    SymeZaUtil.userModel.setV2TaskType("1");
                    SymeZaUtil.userModel.setV2TaskStatus("5");
                }
            }
        }
        catch (Exception error) {
            Log.e(TAG, error.getMessage());
        }

        final Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderRateForDriverActivity.class);
        toLaunch.setAction("android.intent.action.MAIN");
        // Tapping this notice opens the rating screen.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent i = new Intent();
        i.setAction("com.symeza.symeza.cn_shdz_10058.v2_task_finished");
        if (android.os.Build.VERSION.SDK_INT > 7) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播

        // 摧毁状态栏里的信息
        notificationManager.cancel(108);
        // 显示到通知栏里
        notification.setLatestEventInfo(this, message, dateString, contentIntent);
        notificationManager.notify(108, notification);
    }

    /**
     * Created on the first cancellation and reused later; released in onDestroy.
     */
    private MediaPlayer mTaskCanceledSound = null;

    /**
     * @param progressStatus
     * @param message
     * @param dateString
     */
    private void progressTaskCanceledEvent(int progressStatus, String message, String dateString) {
        // This sound is not checked against the ringer mode, the voice setting or SOUND_PLAY_GAP
        // that playSound uses.
        if (mTaskCanceledSound == null) {
            mTaskCanceledSound = MediaPlayer.create(this, R.raw.v2_real_time_cancel);
        }
        if (mTaskCanceledSound != null) {
            mTaskCanceledSound.start();
        }
        // 清除状态信息
        SymeZaUtil.userModel.clearV2Status();

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);

        Intent i = new Intent();
        // cancel
        i.setAction("com.symeza.symeza.cn_shdz_10058.v2_task_canceled");
        if (android.os.Build.VERSION.SDK_INT > 7) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播

        // 摧毁状态栏里的信息
        notificationManager.cancel(108);
        // 显示到通知栏里
        notification.setLatestEventInfo(this, message, dateString, contentIntent);
        notificationManager.notify(108, notification);
    }

    /**
     * Player for the new-dispatch sound. A player still sounding from an earlier dispatch is
     * replaced with a fresh one at the start of each dispatch.
     */
    private MediaPlayer mV2NewDispatchSound;

    private void progressNewDispatchEvent(JSONObject t) {
        // A sound still playing from an earlier dispatch is stopped first, so two dispatches never
        // overlap. A stopped player can't start again, so it is released and made anew below.
        if (mV2NewDispatchSound != null && mV2NewDispatchSound.isPlaying()) {
            mV2NewDispatchSound.stop();
            mV2NewDispatchSound.release();
            mV2NewDispatchSound = null;
        }

        try {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            mNewDispatchWL = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright"); // 点亮屏幕并唤醒系统
            mNewDispatchWL.acquire();
            // The final local copy lets the timer release exactly this dispatch's lock, even after
            // a later dispatch has replaced mNewDispatchWL.
            final PowerManager.WakeLock dispatchWakeLock = mNewDispatchWL;

            KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            final KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
            kl.disableKeyguard();

            // 使用定时器，10秒钟后释放唤醒锁
            // Each dispatch's timer releases that dispatch's own lock and keyguard, then ends its
            // thread, so a second dispatch within 10 s leaves neither held.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    dispatchWakeLock.release();
                    kl.reenableKeyguard();
                    // The field is nulled only if no newer dispatch has taken it over in the
                    // meantime.
                    if (mNewDispatchWL == dispatchWakeLock) {
                        mNewDispatchWL = null;
                    }
                    timer.cancel();
                }
            }, 1000 * 10);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        try {
            // A missing tip, amount or deliveryTaskID throws here, which skips the sound and the
            // launch. The screen lock and timer above are already in place by then.
            String tip = t.getString("tip");
            String amount = t.getString("amount");
            String deliveryTaskID = t.getString("deliveryTaskID");

            // Empty values are logged and the method returns before any sound or activity launch.
            if (StringUtil.isEmpty(tip) || StringUtil.isEmpty(amount) || StringUtil.isEmpty(deliveryTaskID)) {
                Log.e(TAG, "progressNewDispatchEvent have field null : " + String.format("%s, %s, %s", tip, amount, deliveryTaskID));
                return;
            }

            // After the stop-and-release at the top this field may be null, so a fresh player is
            // made; a player that finished earlier is reused.
            if (mV2NewDispatchSound == null) {
                mV2NewDispatchSound = MediaPlayer.create(this, R.raw.v2_new_dispatch_sound);
            }
            if (mV2NewDispatchSound != null) {
                if (!mV2NewDispatchSound.isPlaying()) {
                    AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                    // 首先判断是否是静音状态
                    boolean isSilent = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
                    // 如果是静音
                    if (isSilent) {
                        if (SymeZaUtil.isDebug) {
                            Log.e(TAG, "not play sound, is RINGER_MODE_SILENT");
                        }
                    }
                    else {
                        try {
                            // Sets the music stream to 80% of its maximum, truncated. Example: a
                            // maximum of 15 gives 12, and a maximum of 7 gives 5 (5.6 truncated).
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8d), 0);
                            mV2NewDispatchSound.start();

                            // Updating the location-error timestamp holds off
                            // alertLocationUpdateError for 30 s after a dispatch sound.
                            StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
                            StaticUtil.update_location_error_sound_played_count++;
                            if (SymeZaUtil.isDebug) {
                                Log.e(TAG, "play new dispatch sound");
                            }
                        }
                        catch (Exception error) {
                            Log.e(TAG, "play new dispatch sound erro : " + error.getMessage());
                        }
                    }
                }
            }

            // A missing "commission" throws and cancels the launch; an empty one is sent as "0".
            String commission = t.getString("commission");
            if (StringUtil.isEmpty(commission)) {
                commission = "0";
            }

            Intent intent = new Intent(getApplicationContext(), RealTimeTaxiNewDispatchActivity.class);
            // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity; CLEAR_TOP
            // reuses an open dispatch screen instead of stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("amount", t.getString("amount"));
            intent.putExtra("deliveryTaskID", t.getString("deliveryTaskID"));
            // requirementID, fromAddress, toAddress, currency, latitude and longitude are
            // required; any missing one throws and no activity starts. Two keys are renamed to
            // "fromaddress" and "gotoaddress".
            intent.putExtra("requirementID", t.getString("requirementID"));
            intent.putExtra("fromaddress", t.getString("fromAddress"));
            intent.putExtra("gotoaddress", t.getString("toAddress"));
            intent.putExtra("tip", t.getString("tip"));
            intent.putExtra("currency", t.getString("currency"));
            
            intent.putExtra("latitude", t.getString("latitude"));
            intent.putExtra("longitude", t.getString("longitude"));
            // 佣金比
            intent.putExtra("commission", commission);

            // 信誉度
            int avgRiderStarInt = 0;
            String avgRiderStar = t.getString("avgRiderStar");
            try {
                // The star average is doubled and truncated into "credit". Example: "4.5" gives 9,
                // and "3.7" gives 7.4, which becomes 7. If the conversion throws, credit stays 0.
                avgRiderStarInt = (int) (SymeZaUtil.stringToDouble(avgRiderStar) * 2);
            }
            catch (Exception e) {
                Log.e(TAG, "avgRiderStar, string to int error : " + e.getMessage());
            }
            intent.putExtra("credit", avgRiderStarInt);

            // 接单成功率
            double callsuccess = 0;
            String callTaxiRate = t.getString("callTaxiRate");
            try {
                // The rate is scaled by 100 and truncated when stored. Example: "0.856" gives
                // 85.6, sent as 85. A failed conversion sends 0.
                callsuccess = SymeZaUtil.stringToDouble(callTaxiRate) * 100;
            }
            catch (Exception e) {
                Log.e(TAG, "avgRiderStar, string to int error : " + e.getMessage());
            }
            intent.putExtra("callsuccess", (int) callsuccess);

            startActivity(intent);
        }
        catch (Exception e) {
            Log.e(TAG, "progressNewDispatchEvent error : " + e.getMessage());
        }
    }

    /**
     * 
     * @param progressStatus
     * @param message
     * @param dateString
     */
    private void progressDeliveryTaskAcceptedEvent(int progressStatus, String message, String dateString) {
        final Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderWaitingGrabedMapActivity.class);
        toLaunch.setAction("android.intent.action.MAIN");
        PendingIntent contentIntent = null;
        switch (progressStatus) {
            case STATUS_ON_PROGRESS:
                contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case STATUS_BACKGROUND:
                contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case STATUS_FRONT:
                contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
                break;
        }

        Intent i = new Intent();
        i.setAction("com.symeza.symeza.cn_shdz_10058.delivery_task_accepted");
        if (android.os.Build.VERSION.SDK_INT > 7) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        sendBroadcast(i, "com.symeza.symeza.cn_shdz_10058.socketevent"); // 发送广播

        // 摧毁状态栏里的信息
        notificationManager.cancel(108);
        // 显示到通知栏里
        notification.setLatestEventInfo(this, message, dateString, contentIntent);
        notificationManager.notify(108, notification);
    }

    /**
     * 播放事件提示音，静音模式下不播放
     * 
     * @param pushClassId
     */
    private void playSound(String pushClassId) {
        // Sound is allowed only when the stored setting is absent or equals "novoice"; any other
        // stored value disables these push sounds.
        boolean shouldPlaySound = true;
        SharedPreferences prefs = this.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE);
        if (prefs != null) {
            String systemSettingsound = prefs.getString("systemsettingvoicekey", "novoice");
            if (!"novoice".equals(systemSettingsound)) {
                shouldPlaySound = false;
            }
        }

        // 可以播放声音
        if (shouldPlaySound) {
            // The 30 s gap is shared by all push types. Example: a ride-call sound at t blocks a
            // taxi sound at t+10000, since 10000 < 30000.
            if (new Date().getTime() - last_sound_play_time < SOUND_PLAY_GAP) {
                return;
            }

            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // 首先判断是否是静音状态
            boolean isSilent = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
            if (!isSilent) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8d), 0);

                // The timestamp is set before the type is matched, so a type with no sound here,
                // such as SYSTEM_NOTIFY or TASK_CANCELED, still starts the 30 s gap.
                last_sound_play_time = new Date().getTime();

                if ("NEW_RIDE_CALL".equals(pushClassId)) {
                    // userType 2 plays the rider-call sound; any other type plays the driver-call
                    // sound.
                    if (2 == SymeZaUtil.userModel.getUserType()) {
                        if (newCallSoundForDriver == null) {
                            newCallSoundForDriver = MediaPlayer.create(this, R.raw.real_tim_rider_call);
                        }
                        if (newCallSoundForDriver != null) {
                            newCallSoundForDriver.start();
                        }
                    }
                    else {
                        if (newCallSoundForRider == null) {
                            newCallSoundForRider = MediaPlayer.create(this, R.raw.real_tim_driver_call);
                        }
                        if (newCallSoundForRider != null) {
                            newCallSoundForRider.start();
                        }
                    }
                }
                else if ("NEW_REAL_TIME_DRIVER".equals(pushClassId)) {
                    if (newDriverSound == null) {
                        newDriverSound = MediaPlayer.create(this, R.raw.real_time_new_driver);
                    }
                    if (newDriverSound != null) {
                        newDriverSound.start();
                    }
                }
                else if ("NEW_REAL_TIME_TAXI".equals(pushClassId)) {
                    if (newTaxiSound == null) {
                        newTaxiSound = MediaPlayer.create(this, R.raw.real_time_new_taxi);
                    }
                    if (newTaxiSound != null) {
                        newTaxiSound.start();
                    }
                }
                else if ("NEW_REAL_TIME_RIDER".equals(pushClassId)) {
                    if (newRiderSound == null) {
                        newRiderSound = MediaPlayer.create(this, R.raw.real_time_new_rider);
                    }
                    if (newRiderSound != null) {
                        newRiderSound.start();
                    }
                }
                else if ("NEW_RESERVE".equals(pushClassId)) {
                    if (riderCreateOrderTaxiSound == null) {
                        riderCreateOrderTaxiSound = MediaPlayer.create(this, R.raw.new_reserve);
                    }
                    if (riderCreateOrderTaxiSound != null) {
                        riderCreateOrderTaxiSound.start();
                    }
                }
                else if ("RESERVE_TASK_CREATED".equals(pushClassId)) {
                    if (driverGrabOrderSound == null) {
                        driverGrabOrderSound = MediaPlayer.create(this, R.raw.driver_grab_order);
                    }
                    if (driverGrabOrderSound != null) {
                        driverGrabOrderSound.start();
                    }
                }
                else if ("RESERVE_TASK_CANCELED".equals(pushClassId)) {
                    // Follows the same userType rule as the cancellation broadcasts in
                    // showNotification.
                    if (2 == SymeZaUtil.userModel.getUserType()) {
                        if (riderCancelOrderTaxiSound == null) {
                            riderCancelOrderTaxiSound = MediaPlayer.create(this, R.raw.rider_cancel_order);
                        }
                        if (riderCancelOrderTaxiSound != null) {
                            riderCancelOrderTaxiSound.start();
                        }
                    }
                    else {
                        if (driverCancelOrderTaxiSound == null) {
                            driverCancelOrderTaxiSound = MediaPlayer.create(this, R.raw.driver_cancel_order);
                        }
                        if (driverCancelOrderTaxiSound != null) {
                            driverCancelOrderTaxiSound.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a push type to the CONTENT_STATUS of the screen related to it; those values are kept by
     * the named classes. Types not listed, including all task events, fall back to
     * Content.CONTENT_STATUS.
     */
    private int progressStatus(String pushClassId) {
        if ("NEW_REAL_TIME_DRIVER".equals(pushClassId) || "NEW_REAL_TIME_RIDER".equals(pushClassId) || "NEW_REAL_TIME_TAXI".equals(pushClassId)
                || "NEW_RIDE_CALL".equals(pushClassId)) {
            return Content.CONTENT_STATUS;
        }
        else if ("NEW_RESERVE".equals(pushClassId)) {
            return OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
        }
        else if ("RESERVE_TASK_CREATED".equals(pushClassId)) {
            return AppointCallCarActivity.CONTENT_STATUS;
        }
        else if ("RESERVE_TASK_CANCELED".equals(pushClassId)) {
            // Mirrors the userType 2 split of the RESERVE_TASK_CANCELED broadcast and sound.
            if (2 == SymeZaUtil.userModel.getUserType()) {
                return OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
            }
            else {
                return AppointCallCarActivity.CONTENT_STATUS;
            }
        }
        else if ("DELIVERY_TASK_ACCEPTED".equals(pushClassId)) {
            return RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS;
        }
        return Content.CONTENT_STATUS;
    }

    /**
     * 发送socket登录包
     */
    public void sendLoginPackage() {
        // User model should have data.
        if (SymeZaUtil.userModel == null || StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
            if (SymeZaUtil.isDebug) {
                Log.i(TAG, "Usermodel is null or key is null");
            }
            return;
        }
        
        // Marks the login as pending before the emit, so connectSocket refuses new attempts until
        // loginCallBack arrives.
        isLogining = true;
        isLogined = false;
        
        JSONObject loginJson = new JSONObject();
        try {
            // On a fresh object, accumulate acts like put. signType is the user type turned into a
            // string, for example 2 becomes "2".
            loginJson.accumulate("key", SymeZaUtil.userModel.getKey());
            loginJson.accumulate("signType", String.valueOf(SymeZaUtil.userModel.getUserType()));

            // Emits even when the socket is not reported as connected, unlike sendMessage.
            // socketStatic must be non-null here, since only JSONException is caught.
            socketStatic.emit("login", loginJson);
        }
        catch (JSONException e) {
            Log.e(TAG, "socket connect error : " + e.getMessage());
            // A failure to build the packet ends this connection.
            socketStatic.disconnect();
        }
    }
    
    public void startService() {
        if (SymeZaUtil.isDebug) {
            Log.i(TAG, "CoreService startService");
        }

        // Connects when there is no socket or no completed login; connectSocket itself returns if
        // an attempt is already running.
        if (socketStatic == null || !isLogined) {
            connectSocket();
        }
    }

    public void endService() {
        if (socketStatic != null) {
            // The socket reference stays set and only isLogined is cleared, so a later
            // startService call still reconnects.
            socketStatic.disconnect();
        }
        isLogined = false;
    }

    @Override
    public void onCreate() {
        if (SymeZaUtil.isDebug) {
            Log.v(TAG, "CoreService Started.");
        }

        // Marks the service as running for other classes; onStartCommand sets it again on each
        // start.
        CoreServiceIsAlive = true;

        // Registers at most once per instance; onDestroy unregisters it and nulls the field.
        if (mReconnectListener == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(RE_CONNECT_SOCKET_BROADCAST);

            mReconnectListener = new ReconnectSocketListener();
            // The permission argument limits this receiver to senders holding socketevent.
            registerReceiver(mReconnectListener, intentFilter, "com.symeza.symeza.cn_shdz_10058.socketevent", null);
        }

        // 初始化通知
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The shared Notification must exist before startService, because pushes arriving on the
        // new socket call showNotification, which writes into it.
        notification = new Notification();
        notification.icon = R.drawable.icon_notification;
        // FLAG_AUTO_CANCEL removes a notice from the bar when it is tapped, and every notice built
        // from this object carries the flag.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        startService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SymeZaUtil.isDebug) {
            Log.i(TAG, "CoreService onStartCommand");
        }

        CoreServiceIsAlive = true;

        // START_STICKY makes the system recreate the service after it is killed, and onCreate then
        // reconnects the socket.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver, disconnects, releases the connection wake lock and then
        // releases every sound player.
        if (mReconnectListener != null) {
            unregisterReceiver(mReconnectListener);
            mReconnectListener = null;
        }
        CoreServiceIsAlive = false;

        endService();

        if (mWakeLock != null) {
            mWakeLock.release();
        }
        // Each player that was created is released; ones still null were never created.
        for (MediaPlayer sound : new MediaPlayer[] { locationUpdateFailedSound, newCallSoundForDriver, newCallSoundForRider, newDriverSound, newTaxiSound, newRiderSound,
                riderCreateOrderTaxiSound, driverGrabOrderSound, riderCancelOrderTaxiSound, driverCancelOrderTaxiSound, mTaskCanceledSound, mV2NewDispatchSound }) {
            if (sound != null) {
                sound.release();
            }
        }

        if (SymeZaUtil.isDebug) {
            Log.v(TAG, "CoreService Ended.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get CoreServiceBinder and call this service's public methods directly.
        return mBinder;
    }

    /**
     * 监听音乐事件
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * 遇到错误时不处理
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * 定位失败时的音频播放
     */
    private MediaPlayer locationUpdateFailedSound = null;

    /**
     * 推送事件的提示音
     */
    private MediaPlayer newCallSoundForDriver = null;
    /**
     * One player per push sound, each created on first use by playSound and released in onDestroy.
     */
    private MediaPlayer newCallSoundForRider = null;
    private MediaPlayer newDriverSound = null;
    private MediaPlayer newTaxiSound = null;
    private MediaPlayer newRiderSound = null;
    private MediaPlayer riderCreateOrderTaxiSound = null;
    private MediaPlayer driverGrabOrderSound = null;
    private MediaPlayer riderCancelOrderTaxiSound = null;
    private MediaPlayer driverCancelOrderTaxiSound = null;

    /**
     * Class for clients to access.
     */
    public class CoreServiceBinder extends Binder {
        /**
         * Hands bound clients this same service object rather than a proxy.
         */
        public CoreService getService() {
            // Return this instance of CoreService so clients can call public methods
            return CoreService.this;
        }
    }

    /**
     * Restarts the connection when the reconnect broadcast arrives; connectSocket drops the
     * request if no user key is set or an attempt is already running.
     */
    private class ReconnectSocketListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SymeZaUtil.isDebug) {
                Log.i(TAG, "receieve reconnect socket broadcast");
            }

            if (intent != null) {
                String action = intent.getAction();

                // Only the reconnect action triggers a connect, although the filter registered in
                // onCreate admits only that action anyway.
                if (RE_CONNECT_SOCKET_BROADCAST.equals(action)) {
                    connectSocket();
                }
            }
        }
    }
}
