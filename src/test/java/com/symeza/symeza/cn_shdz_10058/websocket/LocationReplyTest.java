/*
 * Checks how CoreService reacts to UUL_CB replies: an accepted update, an invalid key, and error
 * alerts limited by StaticUtil.lastTimeForUpdateLocationError. The replies are pushed after login,
 * and send waits before each assertion.
 */
package com.symeza.symeza.cn_shdz_10058.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.symeza.symeza.cn_shdz_10058.R;
import com.symeza.symeza.cn_shdz_10058.SymeZaUtil;
import com.symeza.symeza.cn_shdz_10058.util.StaticUtil;

import org.junit.Test;

/**
 * The replies to a location update.
 */
public class LocationReplyTest extends ServiceTestBase {

    @Test
    public void acceptedLocationBecomesTheOldOneAndIsNotified() throws Exception {
        startLoggedIn();
        // Set after login so that the accepted reply has a current position to copy.
        user.setMyLocation(31.2, 121.4);
        send("UUL_CB", "{\"msg\":\"1\"}");
        assertEquals(31.2, user.getMyOldLatitude(), 0);
        assertEquals(121.4, user.getMyOldLongitude(), 0);
        // Acceptance stamps the same clock that the error alert checks, so an error reply that
        // follows soon after stays quiet.
        assertTrue(StaticUtil.lastTimeForUpdateLocationError > 0);
        // The notice with ID_NOTIFICATION is retitled with the last-update text.
        Notification notice = notice(CoreService.ID_NOTIFICATION);
        assertEquals(app.getString(R.string.location_last_update_title), notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void invalidKeyClearsTheKeyKeepsTheUserAndBroadcastsLogout() throws Exception {
        startLoggedIn();
        send("UUL_CB", "{\"msg\":\"global.key.invalid\"}");
        assertEquals("", user.getKey());
        // Unlike a refused login, an invalid key keeps the same UserModel in SymeZaUtil.
        assertSame(user, SymeZaUtil.userModel);
        assertTrue(broadcastActions().contains(LOGOUT));
    }

    @Test
    public void otherRepliesAlertOnceIn30Seconds() throws Exception {
        startLoggedIn();
        // The first error alerts because the base setup left the clock at 0.
        send("UUL_CB", "{\"message\":\"global.error\"}");
        assertEquals(1, StaticUtil.update_location_error_sound_played_count);
        // Zeroing the clock reopens the 30 s window, and then even an empty reply counts as an
        // error and alerts.
        StaticUtil.lastTimeForUpdateLocationError = 0;
        send("UUL_CB", "{}");
        assertEquals(2, StaticUtil.update_location_error_sound_played_count);
        // With no reset, this error falls inside the window, so the count stays at 2.
        send("UUL_CB", "{\"msg\":\"global.error\"}");
        assertEquals(2, StaticUtil.update_location_error_sound_played_count);
    }
}
