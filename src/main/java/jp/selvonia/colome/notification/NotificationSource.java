/*
 * Holds one notification's content and schedule, either a one-off time or a cycle of tick seconds
 * that may be pinned to a UTC hour. The constructor stores `when` once, while getUtcTime,
 * getNextTime and isEnabled derive their answers from lastNotification. setLastNotification
 * therefore shifts all three of those results, but never changes `when`.
 */
package jp.selvonia.colome.notification;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 通知ソース.
 */
public class NotificationSource {

    private int id;

    /** 通知日時(毎回の日時). */
    private long when;

    private String title;

    private String text;

    private String action;

    /** 繰り返すか. */
    private boolean isCycle;

    /** 繰り返し秒数.(s) */
    private long tick;

    /** 時間調整(時). */
    private int alignHour;

    /** 前回通知時間(通知ごとに変わる) */
    private long lastNotification;

    /**
     * 繰り返しの場合は when を繰り返し秒数として扱う.
     */
    public NotificationSource(int id, String title, String text, String action, boolean isCycle,
            long when, int alignHour) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.action = action;
        this.isCycle = isCycle;
        this.alignHour = alignHour;
        // Set before getUtcTime runs below, so a cyclic source's first time is measured from
        // construction.
        lastNotification = System.currentTimeMillis();
        if (isCycle) {
            // tick must be assigned before getUtcTime, which reads it.
            tick = when;
            this.when = getUtcTime();
        } else {
            this.when = when;
            tick = 0;
        }
    }

    public int getId() {
        return id;
    }

    public long getWhen() {
        return when;
    }

    /**
     * 次回時刻MS取得.
     */
    public long getUtcTime() {
        long utc;
        if (isCycle) {
            // 前回通知時間が0なら現在時刻を基準にする
            long step = lastNotification == 0 ? System.currentTimeMillis() : lastNotification;
            // Truncates to whole seconds, then adds tick; lastNotification 1500 ms with tick 60
            // gives (1 + 60) * 1000 = 61000.
            utc = (step / 1000 + tick) * 1000;
        } else {
            utc = when;
        }
        // A negative alignHour skips alignment; otherwise 61000 with alignHour 9 becomes 09:00:00
        // UTC that day, 32400000. The result can move earlier than the unaligned time.
        if (alignHour >= 0) {
            // 時間調整が有る場合
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(utc);
            cal.set(Calendar.HOUR_OF_DAY, alignHour);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            utc = cal.getTimeInMillis();
        }
        return utc;
    }

    /**
     * 次回通知時刻取得.
     */
    public long getNextTime() {
        if (isCycle) {
            // One tick after getUtcTime, which is already one tick past lastNotification; the
            // second step is not re-aligned.
            return (getUtcTime() / 1000 + tick) * 1000;
        } else {
            return when;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getAction() {
        return action;
    }

    public boolean isCycle() {
        return isCycle;
    }

    /**
     * 通知有効判定.
     */
    public boolean isEnabled() {
        // For a one-off source tick is 0, so this returns true for any diff.
        long diff = System.currentTimeMillis() - lastNotification;
        // True once tick seconds have passed, or when lastNotification lies in the future.
        return diff < 0 || tick * 1000 <= diff;
    }

    /**
     * 前回通知時間設定.
     */
    public void setLastNotification(long lastNotification) {
        this.lastNotification = lastNotification;
    }

    @Override
    public String toString() {
        // lastNotification is not included.
        return "NotificationSource{" +
                "id=" + id +
                ", when=" + when +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", action='" + action + '\'' +
                ", isCycle='" + isCycle + '\'' +
                ", tick='" + tick + '\'' +
                ", alignHour='" + alignHour + '\'' +
                '}';
    }
}
