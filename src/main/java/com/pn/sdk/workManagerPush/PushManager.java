/*
 * Schedules local notifications with AlarmManager, and NotificationReceiver shows each one when
 * its alarm fires. Each id becomes a request code and a notification number through id.hashCode(),
 * so scheduling, cancelling and showing all refer to the same PendingIntent and the same shown
 * notification. The scheduled ids are stored as a JSON array string in PnPreferences, which lets
 * deleteNotifications cancel all of them when it is given null.
 */
package com.pn.sdk.workManagerPush;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pn.sdk.d.PnApplication;
import com.pn.sdk.util.DateUtil;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnPreferences;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 本地推送：按datetime(yyyy-MM-dd HH:mm:ss，本地时区)用AlarmManager定时，到时由NotificationReceiver显示通知。
 * 已设置的推送id保存在"localNotificationIds"（显示后仍保留），删除时据此取消定时并移除已显示的通知。
 */
public class PushManager {
    private static final String TAG = "PnSDK PushManager";
    private static final String IDS_KEY = "localNotificationIds";
    private static final String CHANNEL_ID = "pn_local";

    public static void scheduleNotification(String id, String datetime, String title, String body, String extra) {
        long triggerAt;
        try {
            // A datetime that fails to parse schedules nothing and leaves the saved ids unchanged.
            triggerAt = DateUtil.parseToMillis(datetime, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            Logger.error(TAG, "本地推送时间格式错误，不设置推送: " + datetime);
            return;
        }
        Context context = PnApplication.application;
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("notification_id", id);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("extra", extra);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads triggerAt as wall-clock time and wakes the device, and a time already
        // past fires right away. Scheduling the same id again replaces the earlier alarm, because
        // the PendingIntent matches and FLAG_UPDATE_CURRENT refreshes its extras.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(context, id, intent));
        Logger.debug(TAG, "设置本地推送 id: " + id + " datetime: " + datetime);

        List<String> ids = getSavedIds();
        // The stored list holds each id once, so rescheduling an id leaves it unchanged.
        if (!ids.contains(id)) {
            ids.add(id);
            saveIds(ids);
        }
    }

    /**
     * @param ids 要删除的推送id，为null时删除全部
     */
    public static void deleteNotifications(List<String> ids) {
        Context context = PnApplication.application;
        List<String> savedIds = getSavedIds();
        // With null, a copy is iterated so that savedIds can shrink inside the loop. Ids that were
        // never saved are still cancelled, and remove does nothing for them.
        List<String> targets = ids == null ? new ArrayList<>(savedIds) : ids;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String id : targets) {
            Logger.debug(TAG, "删除本地推送 id: " + id);
            // A bare intent is enough to find the scheduled PendingIntent, because matching
            // ignores extras and compares the component and the request code. For id "a" that code
            // is "a".hashCode() = 97. If none exists, FLAG_UPDATE_CURRENT creates one, and cancel
            // then discards it.
            PendingIntent pendingIntent = pendingIntent(context, id, new Intent(context, NotificationReceiver.class));
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            // This removes the notification if it was already shown, because onReceive posts it
            // under the same number.
            notificationManager.cancel(id.hashCode());
            savedIds.remove(id);
        }
        // Saving an emptied list deletes the key, so a later read falls back to "[]".
        saveIds(savedIds);
    }

    private static PendingIntent pendingIntent(Context context, String id, Intent intent) {
        // FLAG_IMMUTABLE stops the holder of the PendingIntent from changing the intent.
        // FLAG_UPDATE_CURRENT still lets a reschedule of the same id replace the extras.
        return PendingIntent.getBroadcast(context, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static List<String> getSavedIds() {
        List<String> ids = new ArrayList<>();
        try {
            // A missing key yields the default "[]" and so an empty list. A stored string that is
            // not a JSON array is logged and gives back only the ids read before the error.
            JSONArray array = new JSONArray((String) PnPreferences.get(IDS_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getString(i));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "读取本地推送id失败");
        }
        return ids;
    }

    private static void saveIds(List<String> ids) {
        if (ids.isEmpty()) {
            PnPreferences.remove(IDS_KEY);
        } else {
            PnPreferences.put(IDS_KEY, new JSONArray(ids).toString());
        }
    }

    /**
     * 到时显示本地推送，点击打开应用
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("notification_id");
            // Intents without the id extra show nothing.
            if (id == null) {
                return;
            }
            Logger.debug(TAG, "显示本地推送 id: " + id);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a notification needs a channel. Creating the same channel id on
                // every receive keeps a single channel.
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            int icon = context.getApplicationInfo().icon;
            // Falls back to a system icon when the application declares none, which
            // getApplicationInfo reports as icon 0.
            builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("body"))
                    .setAutoCancel(true);
            // A tap opens the app's launch activity. If the package has none, the notification
            // gets no tap action. Using id.hashCode() as the request code keeps each
            // notification's tap intent separate.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, id.hashCode(), launchIntent, PendingIntent.FLAG_IMMUTABLE));
            }
            // Posting again under the same id replaces the shown notification instead of adding a
            // second one.
            notificationManager.notify(id.hashCode(), builder.build());
        }
    }
}
