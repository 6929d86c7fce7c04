/*
 * Tests local notifications from the activity's call to the notification shown. Schedule, cycle
 * and cancel calls queue service starts, and runStartedServices hands each of them to
 * ColomeNotificationService. The service stores each entry as JSON under id-<n> in its preferences
 * and sets an RTC_WAKEUP alarm. fire moves Android's clock to the alarm and delivers it, after
 * which a one-time entry leaves storage and a cycle entry stays and is set again. The default time
 * zone is shifted so the local hour is noon and is restored after each test.
 */
package jp.selvonia.colome.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;

import jp.selvonia.colome.ColomeUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * One hour in milliseconds, the unit of alarm trigger times.
     */
    private static final long HOUR = 3600 * 1000;

    /**
     * Set when the test instance is built, before startGame changes the default, so restoreZone
     * can put the original back.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private Application app;
    private ColomeUnityPlayerActivity activity;
    private ShadowAlarmManager alarms;
    private SharedPreferences stored;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(ColomeUnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The service's preferences file is named after its class plus $NOTIFICATION; the tests
        // read and seed storage through it.
        stored = app.getSharedPreferences(ColomeNotificationService.class.getName() + "$NOTIFICATION", Context.MODE_PRIVATE);
        // At noon notifications are shown, which the tests below rely on; at 3 they are not.
        setLocalHour(12);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Picks a time zone in which the wall clock now reads the given hour. */
    static void setLocalHour(int hour) {
        // The offset that moves the current UTC hour to the wanted one, e.g. wanting 3 at 20 UTC
        // gives floorMod(-17, 24) = 7, a UTC+7 zone.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        // Offsets above 14 become their negative equivalent, e.g. 20 becomes UTC-4, so offsets
        // range from -9 to +14.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
    }

    /** Hands every service start that is waiting to the service, as Android would. */
    public static void runStartedServices(Application app) {
        // Idles the main looper first so pending broadcasts reach their receivers and queue their
        // service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each intent goes to a fresh service instance, and onHandleIntent runs on this
            // thread; any start queued while it is handled is taken by the same loop.
            Robolectric.buildService(ColomeNotificationService.class, intent).create().get().onHandleIntent(intent);
        }
        // Checks that the most recent wake lock is no longer held once the queued work is done.
        assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Lets Android's clock reach the alarm, then delivers its broadcast. */
    private void fire(ScheduledAlarm alarm) {
        // Moves the clock by the gap to the trigger time, e.g. 3,600,000 ms for an alarm one hour
        // out, so the service sees the alarm's time as now.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - ShadowSystem.currentTimeMillis()));
        alarms.fireAlarm(alarm);
        runStartedServices(app);
    }

    /**
     * Null when nothing was posted under that id.
     */
    static Notification shown(Application app, int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static void assertOpens(Notification notification, String title, String text, String url) {
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The big-text style must carry the same text as the content text.
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Tapping the notification must open an intent whose data is the given URL.
        assertEquals(Uri.parse(url), shadowOf(notification.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void oneTimeNotificationShownWhenItsAlarmFires() {
        long at = ShadowSystem.currentTimeMillis() + HOUR;
        activity.scheduleNotification(7, "Title", "Text", "colome://room/7", at);
        runStartedServices(app);

        assertTrue(stored.contains("id-7"));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);
        assertEquals(at, scheduled.get(0).triggerAtTime);
        // Scheduling stores the entry and sets exactly one wake-up alarm at the exact time asked
        // for, but shows nothing yet.
        assertNull(shown(app, 7));

        fire(scheduled.get(0));

        Notification notification = shown(app, 7);
        assertOpens(notification, "Title", "Text", "colome://room/7");
        int icon = app.getResources().getIdentifier("ic_notification", "drawable", app.getPackageName());
        assertTrue(icon != 0);
        // The small icon must be the drawable named ic_notification in the app's resources.
        assertEquals(icon, notification.getSmallIcon().getResId());
        // A one-time entry is removed from storage once it is shown.
        assertFalse(stored.contains("id-7"));
    }

    @Test
    public void pastTimeShownAtOnce() {
        // A time already past is shown at once, with no alarm set and no entry stored.
        activity.scheduleNotification(9, "Late", "Text", "colome://room/9", ShadowSystem.currentTimeMillis() - 1000);
        runStartedServices(app);

        assertOpens(shown(app, 9), "Late", "Text", "colome://room/9");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(stored.contains("id-9"));
    }

    @Test
    public void repeatingNotificationShownAndScheduledAgain() {
        long start = ShadowSystem.currentTimeMillis();
        // Interval of 3600 seconds; with -1 as the last argument the first fire is one interval
        // from now, while 5 aligns it to 05:00 UTC in the next test.
        activity.scheduleCycleNotification(8, "Daily", "Text", "colome://room/8", 3600, -1);
        runStartedServices(app);

        ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // Now is cut down to whole seconds before the interval is added, e.g. 10,000,500 ms gives
        // 10,000,000 + 3,600,000.
        assertEquals(start / 1000 * 1000 + HOUR, first.triggerAtTime);

        fire(first);

        assertOpens(shown(app, 8), "Daily", "Text", "colome://room/8");
        assertTrue(stored.contains("id-8"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // A cycle entry stays stored, and the next alarm is one interval after the alarm just
        // fired.
        assertEquals(first.triggerAtTime + HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Reads the stored JSON back: one minute after the fire the entry is not due yet, but
        // after a full hour it is.
        NotificationSource again = new Gson().fromJson(stored.getString("id-8", null), NotificationSource.class);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertFalse("a tick has not passed", again.isEnabled());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        assertTrue(again.isEnabled());
    }

    @Test
    public void repeatingNotificationAlignedToUtcHour() {
        activity.scheduleCycleNotification(8, "Daily", "Text", "colome://room/8", 3600, 5);
        runStartedServices(app);

        long at = alarms.peekNextScheduledAlarm().triggerAtTime;
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(at);
        assertTrue(at > ShadowSystem.currentTimeMillis());
        assertEquals(5, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, utc.get(Calendar.MINUTE));
        // The first fire is in the future at exactly 05:00:00 UTC, whatever the local zone.
        assertEquals(0, utc.get(Calendar.SECOND));
    }

    @Test
    public void outsideShowingHoursNothingShownButCycleGoesOn() {
        // At 3 local time the fire shows nothing, yet the entry stays stored and the next alarm is
        // still set one interval later.
        setLocalHour(3);
        activity.scheduleCycleNotification(8, "Night", "Text", "colome://room/8", 3600, -1);
        runStartedServices(app);
        ScheduledAlarm first = alarms.peekNextScheduledAlarm();

        fire(first);

        assertNull(shown(app, 8));
        assertTrue(stored.contains("id-8"));
        assertEquals(first.triggerAtTime + HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void cancelRemovesOnlyThatNotification() {
        long at = ShadowSystem.currentTimeMillis() + HOUR;
        activity.scheduleNotification(7, "Seven", "Text", "colome://room/7", at);
        activity.scheduleNotification(10, "Ten", "Text", "colome://room/10", at);
        runStartedServices(app);
        // Two ids scheduled for the same time get separate alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());

        activity.cancelNotification(7);
        runStartedServices(app);

        assertFalse(stored.contains("id-7"));
        assertTrue(stored.contains("id-10"));
        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(Uri.parse("colome://notification/show/10"), shadowOf(left.get(0).operation).getSavedIntent().getData());
    }

    @Test
    public void bootReschedulesStoredNotifications() {
        Gson gson = new Gson();
        long now = ShadowSystem.currentTimeMillis();
        // Storage is seeded directly with a future entry, a past entry and one that is not JSON.
        stored.edit()
                .putString("id-20", gson.toJson(new NotificationSource(20, "Future", "Text", "colome://room/20", false, now + HOUR, -1)))
                .putString("id-21", gson.toJson(new NotificationSource(21, "Past", "Text", "colome://room/21", false, now - HOUR, -1)))
                .putString("id-22", "not json")
                .commit();

        // The boot broadcast reaches the app, and the service start it queues is run next.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedServices(app);

        assertTrue(stored.contains("id-20"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertOpens(shown(app, 21), "Past", "Text", "colome://room/21");
        assertFalse(stored.contains("id-21"));
        // The future entry is set again at its stored time, the past one is shown at once and
        // removed, and the unreadable one is removed.
        assertFalse(stored.contains("id-22"));
    }
}
