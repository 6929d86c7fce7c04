/*
 * Starts ColomeNotificationService while holding a wake lock. The intent is either a request built
 * for the activity or a broadcast this receiver gets, such as the alarm intents the service
 * schedules. Every intent it starts is marked "wakefull" so the service knows to release the lock
 * when it is done.
 */
package jp.selvonia.colome.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ColomeNotificationManager extends WakefulBroadcastReceiver {

    public void scheduleNotification(Context context, int id, String title, String message, String url, final long timeMS) {

        // A one-shot source carries timeMS as its time and -1 as its base hour. The service stores
        // it and sets an alarm if that time is still ahead, or shows it at once if not.
        NotificationSource source = new NotificationSource(id, title, message, url, false, timeMS, -1);
        Intent intent = ColomeNotificationService
                        .packScheduleNotificationIntent(new Intent(), source, id, true);

        startNotificationService(context, intent);
    }

    public void scheduleCycleNotification(Context context, int id, String title, String message, String url, final long cycleSec, final int baseHourInDay) {

        NotificationSource source = new NotificationSource(id, title, message, url, true, cycleSec, baseHourInDay);
        Intent intent = ColomeNotificationService
                        .packScheduleNotificationIntent(new Intent(), source, id, true);

        startNotificationService(context, intent);
    }

    public void cancelNotification(Context context, int id) {
        Intent intent = ColomeNotificationService.packCancelNotification(new Intent(), id, true);
        startNotificationService(context, intent);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent is forwarded unchanged, keeping its action, data and source extra,
        // with only the wakefull flag added.
        Intent nextIntent = ColomeNotificationService.packIntentNotificationIntent(intent, true);

        startNotificationService(context, nextIntent);
        // Reports success to the sender of an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }

    private void startNotificationService(Context context, Intent intent) {
        ComponentName comp =
                new ComponentName(context.getPackageName(),ColomeNotificationService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        intent.setComponent(comp);
        // setComponent points the intent at the service even when it was built for this receiver
        // class, as alarm intents are. The lock is released only when the service calls
        // completeWakefulIntent on this intent.
        startWakefulService(context, intent);
    }

}
