/*
 * Plays one session in a single test. It launches with a link, schedules a notification and lists
 * the alarm that results, asks for a push token, decodes and flushes an image, reads memory use,
 * and then prints every message Unity got. It borrows helpers from NotificationJobsTest and
 * TextureJobsTest and uses both test shadows. Its only checks come from those helpers (the decode
 * answer must arrive, wake locks must be released), so the printed output is what it shows.
 */
package jp.selvonia.colome;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.adjust.sdk.Adjust;
import com.unity3d.player.UnityPlayer;

import jp.selvonia.colome.lib.ColomeNativePlugin;
import jp.selvonia.colome.notification.NotificationJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

import java.time.Instant;

/**
 * The start: Android (Robolectric) hosts the plug-in, and this plays the game's part, calling the
 * plug-in as the game's scripts do and printing what comes back. Run it with
 * mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceMemoryShadow.class, RendererShadow.class})
public class UnityHostExample {

    @Test
    public void playTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Android's clock starts near 1970 here
        ColomeUnityPlayerActivity activity = Robolectric.buildActivity(ColomeUnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("colome://room/42"))).setup().get();
        System.out.println("pullLastUrl() = \"" + activity.pullLastUrl() + "\"");
        // Prints the empty string, since the link is handed out only once.
        System.out.println("pullLastUrl() again = \"" + activity.pullLastUrl() + "\"");
        System.out.println("Adjust was told " + Adjust.lastOpenedUrl);

        // ShadowSystem follows the Android clock set above, so the alarm is due one hour after the
        // real current time.
        activity.scheduleNotification(1, "Stamina", "Your stamina is full", "colome://room",
                ShadowSystem.currentTimeMillis() + 3600 * 1000);
        // The activity only starts the service; the alarm exists once that started service has
        // run.
        NotificationJobsTest.runStartedServices(app);
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // RTC_WAKEUP is printed by name and any other type as its number; the data URI
            // identifies the notification the alarm will show.
            System.out.println("alarm: " + (alarm.type == AlarmManager.RTC_WAKEUP ? "RTC_WAKEUP" : alarm.type) + " at " + Instant.ofEpochMilli(alarm.triggerAtTime)
                    + " for " + shadowOf(alarm.operation).getSavedIntent().getData());
        }

        System.out.println("getDeviceToken(\"1234\") = " + activity.getDeviceToken("1234"));

        System.out.println("decodeImageAsync(5, png) = "
                + activity.decodeImageAsync(5, TextureJobsTest.png(), "TextureLoader", "OnDecoded"));
        // The flush needs a finished decode, and this answer is what signals it.
        TextureJobsTest.awaitMessage("TextureLoader.OnDecoded(1,5)");
        activity.flushToTexture(5);
        for (RendererShadow.Upload upload : RendererShadow.uploads) {
            System.out.println("uploaded to texture " + upload.target + " at " + upload.x + "," + upload.y
                    + ": " + upload.width + "x" + upload.height + ", top row 0x" + Integer.toHexString(upload.pixels[0]));
        }

        System.out.println("getUsedMemorySize() = " + ColomeNativePlugin.getUsedMemorySize() + " kB");
        System.out.println("Unity received, in order: " + UnityPlayer.sentMessages);
    }
}
