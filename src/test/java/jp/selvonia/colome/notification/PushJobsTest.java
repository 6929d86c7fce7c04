/*
 * Tests push messaging. getDeviceToken must return the token GoogleCloudMessaging recorded, and
 * ColomeNotificationService.getMyToken and GCMUtil.createDeviceToken must give the same token. A
 * push broadcast becomes a notification built from its extras, with defaults for a missing title
 * and URL. A push carrying a token that is not this device's shows nothing; instead that token
 * goes to GameApiServer's disabled endpoints with a SHA-256 request token. The time zone is set to
 * noon and restored, as in NotificationJobsTest.
 */
package jp.selvonia.colome.notification;

import static jp.selvonia.colome.notification.NotificationJobsTest.assertOpens;
import static jp.selvonia.colome.notification.NotificationJobsTest.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import gameserver.GameApiServer;

import jp.selvonia.colome.ColomeUnityPlayerActivity;
import jp.selvonia.colome.GCMUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final TimeZone savedZone = TimeZone.getDefault();
    private Application app;
    private ColomeUnityPlayerActivity activity;
    private ShadowNotificationManager notifications;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(ColomeUnityPlayerActivity.class).setup().get();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationJobsTest.setLocalHour(12);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** The push service's broadcast, as it reaches the app. */
    private void push(String... keysAndValues) {
        // The category is the app's package, which directs the broadcast to this app.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // The arguments must be key and value pairs, so their count must be even.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        app.sendBroadcast(intent);
        // Receivers and services run here, so any notification already exists when push returns.
        runStartedServices(app);
    }

    @Test
    public void deviceTokenFromPushService() {
        String token = activity.getDeviceToken("1234");

        assertNotNull(token);
        assertEquals(GoogleCloudMessaging.registeredToken, token);
        assertEquals(token, ColomeNotificationService.getMyToken(activity));

        List<String> heard = new ArrayList<String>();
        // createDeviceToken returns the token and also passes it to the listener.
        assertEquals(token, GCMUtil.createDeviceToken(app, "1234", heard::add));
        assertEquals(token, heard.get(0));

        activity.deleteDeviceToken();
        // Deleting unregisters, which clears the recorded token.
        assertNull(GoogleCloudMessaging.registeredToken);
    }

    @Test
    public void refusedRegistrationGivesNull() {
        List<String> heard = new ArrayList<String>();
        // With an empty first argument, registration is refused: the listener still hears once,
        // with null, and null is returned.
        assertNull(GCMUtil.createDeviceToken(app, "", heard::add));
        assertEquals(1, heard.size());
        assertNull(heard.get(0));
        assertNull(activity.getDeviceToken(""));
    }

    @Test
    public void pushShowsNotification() {
        String token = activity.getDeviceToken("1234");

        push("message", "Hello", "title", "News", "url", "colome://event/3", "token", token);

        assertEquals(1, notifications.getAllNotifications().size());
        assertOpens(notifications.getAllNotifications().get(0), "News", "Hello", "colome://event/3");
    }

    @Test
    public void pushWithOnlyMessageUsesDefaults() {
        push("message", "Hello");

        assertOpens(notifications.getAllNotifications().get(0), "コロミィ", "Hello", "colome://room");
    }

    @Test
    public void pushWithoutMessageShowsNothing() {
        // Without a message nothing is shown, even though a title is given.
        push("title", "News");

        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void pushForAnotherDeviceDisablesItsToken() throws Exception {
        GameApiServer server = new GameApiServer();
        try {
            // Server calls from the activity go to this local GameApiServer.
            activity.setApiHost(server.host());
            activity.getDeviceToken("1234");

            // This token is not the one this device registered, so the push is not shown and the
            // server is asked to disable it.
            push("message", "Hello", "token", "stale token/1");

            assertTrue(notifications.getAllNotifications().isEmpty());
            assertEquals(1, server.disabledEndpoints.size());
            Map<String, String> form = server.disabledEndpoints.get(0);
            assertEquals("stale token/1", form.get("deviceToken"));
            // requestToken is the lowercase hex SHA-256 of the device token, then two bars, then
            // the service's HASH_KEY.
            assertEquals(sha256Hex("stale token/1||" + serviceKey()), form.get("requestToken"));
        } finally {
            server.stop();
        }
    }

    private static String serviceKey() throws Exception {
        // HASH_KEY is a private static field, so it is read by reflection in order to compute the
        // same hash.
        Field key = ColomeNotificationService.class.getDeclaredField("HASH_KEY");
        key.setAccessible(true);
        return (String) key.get(null);
    }

    private static String sha256Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte, so the 32 bytes of SHA-256 give 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
