/*
 * Exercises the PushNotification plugin: initialize, local notifications, taps, clearing, the
 * notification permission, device tokens and incoming push messages. Initialize keeps its callback
 * open, and page events (initialize, notificationclick, tokenreceive) arrive on the most recent
 * initialize's result number. Host events drive time, taps, tokens and pushes. Local notifications
 * are asserted with ids 3459, 3460 and 3461 in posting order, while the group summary uses id 0.
 * setUp starts the main activity and drains its output, so each test sees only plugin lines.
 */
package com.lansavia.nomad;

import static com.lansavia.nomad.NomadHost.event;
import static com.lansavia.nomad.NomadHost.exec;
import static com.lansavia.nomad.NomadHost.intent;
import static com.lansavia.nomad.NomadHost.joined;
import static com.lansavia.nomad.NomadHost.start;
import static com.lansavia.nomad.NomadHost.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The PushNotification plugin and push messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NomadHost.DeviceWebView.class, NomadHost.DeviceFileChooserParams.class })
public class NotificationsTest {
    String out;

    @Before
    public void setUp() {
        NomadHost.device();
        start(intent("MAIN", null, null));
        take();
    }

    @After
    public void tearDown() {
        System.clearProperty("nomad.permissions");
    }

    @Test
    public void initializeOpensTheEventChannelAndReplaysATappedLaunch() throws Exception {
        shadowOf(NomadHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // An empty channel name leaves the channel named "Updates".
        exec("PushNotification", "initialize", "[0,\"\"]");
        assertEquals("result PushNotification1 OK (kept) {\"name\":\"initialize\"}", joined());
        exec("PushNotification", "showLocalNotification", "[\"Hello\",\"First\",{\"id\":\"7\"},\"n1\",0]");
        take();
        assertEquals("Updates", NomadHost.notificationManager().getNotificationChannel("channel_id").getName());

        // A tap with "closed" is held back and replayed on the next initialize, right after that
        // call's own initialize message.
        event("tap", "3459 closed");
        take();
        exec("PushNotification", "initialize", "[0,\"News\"]");
        assertEquals("result PushNotification3 OK (kept) {\"name\":\"initialize\"}\n"
                + "result PushNotification3 OK (kept) {\"name\":\"notificationclick\",\"data\":{\"data\":{\"id\":\"7\"}}}", joined());
    }

    @Test
    public void getUserPermissionAsksOnApi33AndAnswersTheUsersChoice() {
        System.setProperty("nomad.permissions", "deny");
        exec("PushNotification", "getUserPermission", "[]");
        out = joined();
        // A denied request, asked with code 0, answers 0.
        assertTrue(out, out.contains("permissions asked [android.permission.POST_NOTIFICATIONS] code 0: denied\nresult PushNotification1 OK 0"));
        System.setProperty("nomad.permissions", "grant");
        exec("PushNotification", "getUserPermission", "[]");
        exec("PushNotification", "getUserPermission", "[]");
        out = joined();
        // The first granted call asks with code 1 and answers 1, and a second call also answers 1.
        assertTrue(out, out.endsWith("code 1: granted\nresult PushNotification2 OK 1\nresult PushNotification3 OK 1"));

        // another call made while the request is open leaves its answer to the request
        shadowOf(NomadHost.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Denying the permission and disabling notifications makes the next call open a new
        // request.
        shadowOf(NomadHost.notificationManager()).setNotificationsEnabled(false);
        NomadHost.appView().getPluginManager().exec("PushNotification", "getUserPermission", "asked", "[]");
        exec("PushNotification", "clearAllNotifications", "[]");
        out = joined();
        assertTrue(out, out.startsWith("result PushNotification4 OK OK\n") && out.endsWith(": granted\nresult asked OK 1"));
    }

    @Test
    public void getDeviceTokenAnswersTheTokenOrTheFailure() throws Exception {
        exec("PushNotification", "initialize", "[0,\"\"]");
        exec("PushNotification", "getDeviceToken", "[]");
        event("token", "tok-123");
        exec("PushNotification", "getDeviceToken", "[]");
        // Before any token exists, getDeviceToken fails with SERVICE_NOT_AVAILABLE. The token
        // event reaches the page on initialize's kept callback, and later calls answer the token
        // itself.
        assertEquals("result PushNotification1 OK (kept) {\"name\":\"initialize\"}\n"
                + "result PushNotification2 ERROR SERVICE_NOT_AVAILABLE\n"
                + "result PushNotification1 OK (kept) {\"name\":\"tokenreceive\",\"data\":{\"token\":\"tok-123\",\"error\":false}}\n"
                + "result PushNotification3 OK tok-123", joined());
    }

    @Test
    public void localNotificationsPostNowOrLaterAndTappingFiresTheirData() throws Exception {
        exec("PushNotification", "initialize", "[0,\"News\"]");
        exec("PushNotification", "showLocalNotification", "[\"Hello\",\"First\",{\"id\":\"7\"},\"n1\",0]");
        out = joined();
        // Posting at once adds a group summary with id 0 beside the notification.
        assertTrue(out, out.contains("notification 0 (group summary) on channel_id: Hello / First"));
        // The tap intent carries the notification id and the data's "id" as sp_id.
        assertTrue(out, out.contains("notification 3459 on channel_id: Hello / First, tap: null to com.lansavia.nomad.SugarNomadActivity notification_id=3459 sp_id=7"));
        Notification posted = shadowOf(NomadHost.notificationManager()).getNotification(3459);
        assertEquals(AppResources.drawable.icon, posted.getSmallIcon().getResId());
        // Initializing with "News" names the channel after it.
        assertEquals("News", NomadHost.notificationManager().getNotificationChannel("channel_id").getName());

        exec("PushNotification", "showLocalNotification", "[\"Later\",\"Second\",{},\"n2\",2]");
        event("wait", "1");
        // A 2-second delay answers OK after the first second, yet posts nothing until the second.
        assertEquals("result PushNotification3 OK OK", joined());
        event("wait", "1");
        assertTrue(joined().contains("notification 3460 on channel_id: Later / Second"));

        event("tap", "3459");
        // The tap reaches the page on initialize's callback with the data given when posting.
        assertEquals("result PushNotification1 OK (kept) {\"name\":\"notificationclick\",\"data\":{\"data\":{\"id\":\"7\"}}}", joined());
    }

    @Test
    public void clearingRemovesShownAndPendingNotifications() throws Exception {
        exec("PushNotification", "showLocalNotification", "[\"A\",\"a\",{},\"n1\",0]");
        exec("PushNotification", "showLocalNotification", "[\"B\",\"b\",{},\"n2\",5]");
        exec("PushNotification", "showLocalNotification", "[\"C\",\"c\",{},\"n3\",5]");
        take();
        exec("PushNotification", "clearNotification", "[3459]");
        // Clearing 3460 while it is still pending keeps it from ever posting, so only 3461 appears
        // after the wait.
        exec("PushNotification", "clearNotification", "[3460]");
        out = joined();
        assertTrue(out, out.contains("notification 3459 cleared"));
        event("wait", "6");
        assertTrue(joined().contains("notification 3461 on channel_id: C / c"));
        exec("PushNotification", "showLocalNotification", "[\"D\",\"d\",{},\"n4\",5]");
        exec("PushNotification", "clearAllNotifications", "[]");
        exec("PushNotification", "unregisterFromNotifications", "[]");
        event("wait", "6");
        out = joined();
        // clearAllNotifications removes the summary and 3461, and the pending D never posts.
        assertTrue(out, out.contains("notification 0 cleared") && out.contains("notification 3461 cleared"));
        assertTrue(out, out.endsWith("result PushNotification8 OK OK"));
        assertEquals(0, NomadHost.notificationManager().getActiveNotifications().length);
    }

    @Test
    public void pushMessagesShowOrReachThePageAndNewTokensReachIt() throws Exception {
        exec("PushNotification", "initialize", "[0,\"\"]");
        take();
        event("push", "{\"data\":{\"sp_id\":\"9\"},\"notification\":{\"title\":\"Push\",\"body\":\"in front\"}}");
        out = joined();
        // With mode 0, a push carrying a notification is shown with its sp_id in the tap intent.
        assertTrue(out, out.matches("(?s).*notification -?\\d+ on channel_id: Push / in front, tap: .* sp_id=9.*"));
        event("push", "{\"notification\":{\"title\":\"Only\",\"body\":\"shown\"}}");
        assertTrue(joined().contains("on channel_id: Only / shown"));
        event("push", "{\"data\":{\"sp_id\":\"11\"}}");
        // A data-only push with sp_id goes straight to the page as a notificationclick, with sp_id
        // renamed to id.
        assertEquals("result PushNotification1 OK (kept) {\"name\":\"notificationclick\",\"data\":{\"data\":{\"id\":\"11\"}}}", joined());

        exec("PushNotification", "initialize", "[1,\"\"]");
        take();
        event("push", "{\"data\":{\"sp_id\":\"10\",\"sp_title\":\"T\",\"other\":\"x\"}}");
        event("push", "{\"data\":{\"other\":\"x\"}}");
        // With mode 1, sp_title becomes the notification title and other keys are dropped; a push
        // without sp_id sends nothing.
        assertEquals("result PushNotification2 OK (kept) {\"name\":\"notificationclick\",\"data\":{\"data\":{\"id\":\"10\"},\"notification\":{\"title\":\"T\"}}}", joined());
        event("token", "tok-9");
        // A new token goes to the latest initialize's callback.
        assertTrue(joined().endsWith("{\"name\":\"tokenreceive\",\"data\":{\"token\":\"tok-9\",\"error\":false}}"));
    }
}
