/*
 * Handles notification work one intent at a time on an IntentService worker thread: showing or
 * scheduling local notifications, cancelling them, rebuilding alarms after boot or clock changes,
 * and showing GCM push messages. Each pending schedule is kept as JSON in a private preference
 * file under "id-<id>" while an AlarmManager alarm waits for it. When the alarm fires,
 * ColomeNotificationManager sends the same SHOW intent back, and scheduleNotification shows it now
 * that its time has passed; a cycle source then schedules its next run. A push addressed to a
 * token other than the saved one is reported to the configured API host instead of being shown.
 */
package jp.selvonia.colome.notification;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ColomeNotificationService extends IntentService {

    private static final String TAG = "NotificationService";
    /**
     * Appended to the device token before hashing to form the request token.
     */
    private static final String HASH_KEY = "HASH_KEY_PLACEHOLDER";
    private static final String ACTION_SHOW_NOTIFICATION = ColomeNotificationService.class.getName() + "$SHOW";
    /**
     * Names the preference file that holds pending schedules; host and token live in the separate
     * "colome-notification" file.
     */
    private static final String PREF_SHOW_NOTIFICATION = ColomeNotificationService.class.getName() + "$NOTIFICATION";
    private static final String ACTION_CANCEL_NOTIFICATION = ColomeNotificationService.class.getName() + "$CANCEL";

    /**
     * Cached resource id of the small icon; 0 means it has not been found yet, so the lookup runs
     * again.
     */
    private int statusIcon = 0;
    private Gson gson = new Gson();

    /**
     * Notifications show only when the hour of day is from 7 to 23 inclusive.
     */
    private final int NOTIFY_ENABLE_HOUR_MIN = 7;
    private final int NOTIFY_ENABLE_HOUR_MAX = 23;

    private static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(PREF_SHOW_NOTIFICATION, Context.MODE_PRIVATE);
    }

    /**
     * Shows the notification if the current hour allows, then updates its schedule either way: a
     * one-shot entry is removed, and a cycle source gets its last time set and is scheduled again.
     * At 03:10, for example, h is 3, so nothing is shown but a one-shot entry is still dropped.
     */
    private void showNotification (Context context, NotificationSource ns) {


        SharedPreferences pref = getPreference(context);
        Log.d(TAG, "showNotification:" +ns);

        Uri uri = Uri.parse(ns.getAction());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is always 0, so notifications that open the same link share one
        // pending open intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Without an open intent nothing is shown and the schedule is left unchanged.
        if (contentIntent == null) {
            Log.d(TAG, "cannot get contentIntent: action = [" + ns.getAction() + "]");
            return;
        }

        Calendar calendar = Calendar.getInstance();
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        if (NOTIFY_ENABLE_HOUR_MIN <= h && h <= NOTIFY_ENABLE_HOUR_MAX) {
            if (statusIcon == 0) {
                statusIcon = context.getResources()
                        .getIdentifier(
                                "ic_notification", "drawable",
                                context.getPackageName());
            }

            ApplicationInfo ai = context.getApplicationInfo();
            // The app's own icon becomes the large icon, but only when it is a plain bitmap
            // drawable.
            Drawable iconDrawable = getPackageManager().getApplicationIcon(ai);
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());

            // build notification
            builder.setContentTitle(ns.getTitle())
                    .setContentText(ns.getText())
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(statusIcon)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(ns.getText()))
                    .setTicker(ns.getText())
            ;
            if (iconDrawable instanceof BitmapDrawable) {
                builder.setLargeIcon(((BitmapDrawable) iconDrawable).getBitmap());
            }
            Notification noti = builder.build();

            // Because the source id is used, a later notification with the same id replaces this
            // one.
            mgr.notify(ns.getId(), noti);
        }

        if (!ns.isCycle()) {
            // 一度のみの場合はPrefから削除
            pref.edit().remove("id-" + ns.getId()).commit();
        } else {
            // 繰り返しの場合は次も登録する
            ns.setLastNotification(System.currentTimeMillis());
            // Passing true forces the alarm path, so a cycle source whose next time is already
            // past is not shown again at once in a loop.
            scheduleNotification(context, ns, true);
        }
    }


    /**
     * Stores the source and sets an alarm when its time is still ahead or when isReschedule is
     * set; otherwise the time has passed and it is shown now. The stored entry lets
     * onBootCompleted restore the alarm, since alarms do not survive a reboot.
     */
    private void scheduleNotification (Context context, NotificationSource source, boolean isReschedule) {

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long nowTime = System.currentTimeMillis();
        long triggerAt = source.getUtcTime();
        Log.d(TAG, "scheduleNotification: source = " + source);
        Log.d(TAG, "scheduleNotification: utcTime = " + triggerAt);

        if (isReschedule || triggerAt > nowTime) {
            String jsonStr = gson.toJson(source);
            getPreference(context).edit().putString("id-" + source.getId(), jsonStr).commit();

            Intent event = new Intent(context, ColomeNotificationManager.class);
            // The data URI carries the id, so each id gets its own PendingIntent even though the
            // request code is always 0.
            ColomeNotificationService
                    .packScheduleNotificationIntent(event, source, source.getId(), false);

            // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent for the same id, so the new
            // source extra is the one delivered.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                    0, event, PendingIntent.FLAG_CANCEL_CURRENT);

            // On newer Android versions set may be batched, so the alarm can fire somewhat after
            // triggerAt.
            mgr.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);

        } else {
            showNotification(context, source);

        }
    }


    public ColomeNotificationService() {
        super(TAG);
    }

    /**
     * Reads every stored schedule, clears the file, then schedules each one again with
     * isReschedule false. Future ones are stored back with a new alarm, and past ones are shown
     * now, after which a cycle source schedules its next run. An entry that fails to parse is
     * logged and, because the file was already cleared, lost.
     */
    private void onBootCompleted(Context context) {

        SharedPreferences pref = getPreference(context);
        Map<String, ?> source = pref.getAll();
        // clear pref;
        pref.edit().clear().commit();
        if (source != null) {

            // コピーした後PrefをClearする
            Set<? extends Map.Entry<String, ?>> notifications = source.entrySet();
            Iterator<? extends Map.Entry<String, ?>> iter = notifications.iterator();

            while (iter.hasNext()) {
                Map.Entry<String, String> pair = (Map.Entry<String, String>)iter.next();
                String entry = pair.getValue();
                try {
                    NotificationSource ns = gson.fromJson(entry, NotificationSource.class);
                    scheduleNotification(context, ns, false);
                } catch (Exception e) {
                    Log.e(TAG, "decode error", e);
                }
            }
        }
    }

    /**
     * Removes the stored schedule, then builds an intent with the same action, data and target
     * class as the scheduled one to cancel its alarm.
     */
    public void cancelNotification (Context context, final int id)
    {
        final String key = "id-" + id;
        Log.d (TAG, "cancel:" + id);
        getPreference(context).edit().remove(key).commit();
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent event = new Intent(context, ColomeNotificationManager.class);

        packScheduleNotificationIntent(event, null, id, false);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, event, PendingIntent.FLAG_CANCEL_CURRENT);

        mgr.cancel(pendingIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        Context context = getApplicationContext();

        // Boot, clock changes and time zone changes all rebuild alarms from the stored sources.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            onBootCompleted(context);
        } else if (ACTION_SHOW_NOTIFICATION.equals(action)) {
            String json = intent.getStringExtra("source");
            // 遅延発行された通知は再度遅延
            NotificationSource source = gson.fromJson(json, NotificationSource.class);
            scheduleNotification(context, source, false);
        } else if (ACTION_CANCEL_NOTIFICATION.equals(action)) {
            // -1 is the default for a missing id, so a cancel without an id does nothing.
            final int id = intent.getIntExtra("id", -1);
            if (id != -1) {
                cancelNotification(context, id);
            }

        }
        else {
            // Any other intent is treated as a possible GCM message. It is shown only when GCM
            // reports a message type and the payload has a message field.
            Bundle payload = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            final String messageType = gcm.getMessageType(intent);
            if (messageType != null && payload != null) {

                if (payload.containsKey("message")) {
                    // 配信対象のトークンを確認
                    if (payload.containsKey("token")) {
                        String sendToToken = payload.getString("token", "");
                        // getMyToken returns an empty string when no token is saved, so in that
                        // case any named token counts as a mismatch.
                        String myToken = getMyToken(this);
                        // 一致しない場合は失効指示を配信
                        if (!myToken.equals(sendToToken)) {
                             sendInvalidateToken(sendToToken);
                             // This early return skips the release at the end, so the wake lock is
                             // released here.
                             if (intent.getBooleanExtra("wakefull", false)) ColomeNotificationManager.completeWakefulIntent(intent);
                             return;
                        }
                    }

                    // The id is the current time in seconds: 1700000000123 ms gives 1700000000, so
                    // pushes arriving in different seconds get separate notifications. The int
                    // cast holds until the seconds pass 2147483647. Missing fields fall back to
                    // built-in defaults.
                    NotificationSource source =  new NotificationSource(
                            (int)(System.currentTimeMillis() / 1000),
                              payload.getString("title", "コロミィ"), payload.getString("message", "colome"),
                              payload.getString("url", "colome://room"), false, 0, 0);
                    showNotification (context, source);
                }
            }
        }
        // Only intents started through ColomeNotificationManager carry this flag, and only those
        // hold a wake lock to release.
        if (intent.getBooleanExtra("wakefull", false)) {
            ColomeNotificationManager.completeWakefulIntent(intent);
        }
    }

    /**
     * Posts the stale token to <host>/api/push-notify/disable-endpoint as a form body, together
     * with a request token derived from it. An unset host gives an invalid URL; that IOException,
     * like any failed request, is only printed.
     */
    private void sendInvalidateToken(String deviceToken) {

        final String urlHost = getSharedPreferences("colome-notification", MODE_PRIVATE).getString("host", "");
        try {
            String urlString = urlHost + "/api/push-notify/disable-endpoint";
            URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod("POST");
            con.setDoOutput(true);

            // The request token is the lowercase hex SHA-256 of token + "||" + HASH_KEY. The 32
            // digest bytes become 64 characters, and %02x prints a negative byte such as -1 as
            // "ff".
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String seed = deviceToken + "||" + HASH_KEY;
            md.update(seed.getBytes());
            byte[] digest = md.digest();
            String reqToken = "";
            for (byte b  : digest) {
                reqToken += String.format("%02x", b);
            }

//          Post用のデータを書き込み
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));

            String message = String.format ("deviceToken=%s&requestToken=%s", URLEncoder.encode(deviceToken), URLEncoder.encode(reqToken));
            writer.write(message);
            writer.flush();
            writer.close();

//          実行
            con.connect();

//          Responseメッセージの取り出し
            InputStream is = con.getInputStream();
            byte[] bodyBuffer = new byte[1024];
            // At most 1024 bytes of the reply are read and ignored. getInputStream throws for
            // error statuses, which ends in the IOException catch.
            is.read(bodyBuffer);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored in the "colome-notification" file that sendInvalidateToken reads.
     */
    public static void setApiHost(Context context, String host) {
        context.getSharedPreferences("colome-notification", MODE_PRIVATE).edit().putString("host", host).commit();
    }

    /**
     * Read back by getMyToken when a push names a target token.
     */
    public static void saveMyToken(Context context, String myToken) {
        context.getSharedPreferences("colome-notification", MODE_PRIVATE).edit().putString("token", myToken).commit();
    }
    public static String getMyToken(Context context) {
        return context.getSharedPreferences("colome-notification", MODE_PRIVATE).getString("token", "");
    }

    public static Intent packIntentNotificationIntent(Intent intent, boolean isWakefull) {
        if (isWakefull) intent.putExtra("wakefull", true);
        return intent;
    }

    /**
     * The data URI includes the id, so intents for different ids stay distinct for PendingIntent
     * and alarm matching, where extras are not compared. A null source, as in cancelNotification,
     * adds no extra.
     */
    public static Intent packScheduleNotificationIntent(Intent intent, NotificationSource source, final int id, boolean isWakefull) {
        packIntentNotificationIntent(intent, isWakefull);

        intent.setAction(ACTION_SHOW_NOTIFICATION);
        if (source != null) {
            intent.putExtra("source", new Gson().toJson(source));
        }
        intent.setData(Uri.parse("colome://notification/show/" + id));
        return intent;
    }

    /**
     * Uses the same data URI as the show intent but its own action, plus an id extra that is read
     * back with a -1 default.
     */
    public static Intent packCancelNotification(Intent intent, final int id, boolean isWakefull) {
        packIntentNotificationIntent(intent, isWakefull);

        intent.setAction(ACTION_CANCEL_NOTIFICATION);
        intent.putExtra("id", id);
        intent.setData(Uri.parse("colome://notification/show/" + id));
        return intent;
    }
}
