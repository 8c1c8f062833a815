/*
 * Schedules, cancels and restores local notifications by pairing an AlarmManager broadcast alarm
 * aimed at GameNotificationReceiver with one SharedPreferences record per id. scheduleNotification
 * checks permissions, builds a PendingIntent keyed by the id (as both request code and action
 * suffix), sets the alarm, then stores trigger time, title and content under "notification_<id>".
 * cancelNotification rebuilds the same intent to find and cancel that alarm and deletes the
 * record, and cancelAllNotifications repeats this for every id found in the preferences.
 * rescheduleAllNotifications reads the records back, deletes expired ones and schedules the rest
 * with their remaining delay.
 */
package com.zenbevio.bridge;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地推送通知调度器
 *
 * 负责：
 * 1. 创建通知渠道
 * 2. 调度精确的闹钟推送
 * 3. 取消已调度的通知
 * 4. 数据持久化（用于恢复调度）
 * 5. 权限检测与处理
 */
public class LocalNotificationScheduler {

    // 通知渠道 ID
    public static final String CHANNEL_ID = "GAME_OFFLINE_NOTIFY";

    // SharedPreferences 相关
    private static final String PREFS_NAME = "GameNotifications";
    /**
     * The text after this prefix is parsed back as the int id, so "notification_12" maps to id 12;
     * any key without a numeric suffix is skipped by the readers below.
     */
    static final String KEY_PREFIX = "notification_";

    private static final String TAG = "LocalNotification";

    /**
     * 创建通知渠道（Android 8.0+）
     */
    public static void createNotificationChannel(Context context) {
        // Channels only exist from API 26, so older devices need no setup here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return; // Android 8.0 以下不需要创建渠道
        }

        String name = "游戏活动提醒";
        String description = "体力恢复、BOSS战等本地提醒";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        // Calling this again with the same CHANNEL_ID does not create a second channel, so it can
        // run on every start.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.enableVibration(true);
        channel.enableLights(true);

        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
            Log.d(TAG, "通知渠道创建成功: " + CHANNEL_ID);
        }
    }

    /**
     * 调度一条精确的推送通知
     *
     * @param context 上下文
     * @param id 通知 ID（唯一标识，用于取消）
     * @param delayMillis 延迟毫秒数
     * @param title 通知标题
     * @param content 通知内容
     * @return true 表示调度成功，false 表示失败（缺少通知权限、无法获取 AlarmManager 或异常）
     */
    public static boolean scheduleNotification(
            Context context,
            int id,
            long delayMillis,
            String title,
            String content) {

        // Any exception ends in false instead of propagating, and the record is written only after
        // the alarm has been set.
        try {
            Context appContext = context.getApplicationContext();

            // 1. 检查通知权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33+ a missing POST_NOTIFICATIONS grant stops here, before any alarm or
                // record exists.
                if (!hasNotificationPermission(appContext)) {
                    Log.w(TAG, "缺少通知权限 POST_NOTIFICATIONS，无法调度通知 ID: " + id);
                    return false;
                }
            }

            // 2. 检查精确闹钟权限（Android 12+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Only logs; the exact-or-inexact choice is made again in step 6 with a second
                // canScheduleExactAlarms call.
                if (!canScheduleExactAlarms(appContext)) {
                    Log.w(TAG, "缺少精确闹钟权限 SCHEDULE_EXACT_ALARM，将使用非精确闹钟 ID: " + id);
                }
            }

            // 3. 获取 AlarmManager
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(
                    Context.ALARM_SERVICE);
            if (alarmManager == null) {
                Log.e(TAG, "无法获取 AlarmManager 服务");
                return false;
            }

            // 4. 计算触发时间
            long triggerAtMillis = System.currentTimeMillis() + delayMillis;

            // 5. 构建 Intent 和 PendingIntent
            Intent notificationIntent = new Intent(appContext, GameNotificationReceiver.class);
            // The id in the action makes intents for different ids unequal; cancelNotification
            // must rebuild this exact action and request code to find the alarm, while the extras
            // play no part in that match.
            notificationIntent.setAction("com.zenbevio.bridge.SHOW_NOTIFICATION_" + id);
            notificationIntent.putExtra("KEY_TITLE", title);
            notificationIntent.putExtra("KEY_CONTENT", content);
            notificationIntent.putExtra("KEY_ID", id);

            // With FLAG_UPDATE_CURRENT, scheduling an id again reuses the same PendingIntent with
            // the new extras, and AlarmManager replaces the earlier alarm for it. FLAG_IMMUTABLE
            // is required on API 31+.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    id,  // 使用 id 作为 requestCode，保证唯一
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // 6. 设置精确闹钟
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ 检查权限
                if (canScheduleExactAlarms(appContext)) {
                    // 有精确闹钟权限，使用精确闹钟
                    alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            triggerAtMillis,
                            pendingIntent
                    );
                    Log.d(TAG, "使用精确闹钟");
                } else {
                    // 无权限，降级使用非精确闹钟
                    alarmManager.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            triggerAtMillis,
                            pendingIntent
                    );
                    // The inexact alarm may fire some time after triggerAtMillis.
                    Log.d(TAG, "使用非精确闹钟");
                }
            } else {
                // Android 11 及以下使用精确闹钟
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                );
            }

            // 7. 保存通知数据到 SharedPreferences
            saveNotificationData(appContext, id, triggerAtMillis, title, content);

            Log.i(TAG, "通知调度成功 - ID: " + id +
                    ", 触发时间: " + triggerAtMillis +
                    ", 延迟: " + delayMillis + "ms");

            return true;

        } catch (Exception e) {
            Log.e(TAG, "调度通知失败 ID: " + id, e);
            return false;
        }
    }

    /**
     * 取消已调度的通知
     *
     * @param context 上下文
     * @param id 通知 ID
     */
    public static void cancelNotification(Context context, int id) {
        // Errors are logged and swallowed; the caller gets no result either way.
        try {
            Context appContext = context.getApplicationContext();

            // 1. 取消 AlarmManager 中的闹钟
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(
                    Context.ALARM_SERVICE);

            Intent notificationIntent = new Intent(appContext, GameNotificationReceiver.class);
            notificationIntent.setAction("com.zenbevio.bridge.SHOW_NOTIFICATION_" + id);

            // FLAG_NO_CREATE yields null when nothing matches (never scheduled or already
            // cancelled); then the alarm step is skipped but the stored record is still removed.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    id,
                    notificationIntent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
            );

            if (pendingIntent != null && alarmManager != null) {
                alarmManager.cancel(pendingIntent);
                // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups for this
                // id return null.
                pendingIntent.cancel();
            }

            // 2. 删除持久化数据
            removeNotificationData(appContext, id);

            Log.i(TAG, "取消通知成功 ID: " + id);

        } catch (Exception e) {
            Log.e(TAG, "取消通知失败 ID: " + id, e);
        }
    }

    /**
     * 取消所有已调度的通知
     */
    public static void cancelAllNotifications(Context context) {
        // The ids come only from stored records, so an alarm without a record is not reached here.
        List<Integer> ids = getAllScheduledNotificationIds(context);
        for (int id : ids) {
            cancelNotification(context, id);
        }
        // The count is the ids attempted, including any whose cancel logged an error.
        Log.i(TAG, "取消所有通知，共 " + ids.size() + " 个");
    }

    /**
     * 检查是否有通知权限
     */
    public static boolean hasNotificationPermission(Context context) {
        // scheduleNotification calls this only on API 33+, so the else branch matters only to
        // other callers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 检查 POST_NOTIFICATIONS 权限
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            // Android 12 及以下检查通知是否已开启
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    /**
     * 检查是否可以调度精确闹钟（Android 12+）
     */
    public static boolean canScheduleExactAlarms(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                return alarmManager.canScheduleExactAlarms();
            }
            // No AlarmManager is treated as no exact-alarm permission.
            return false;
        }
        // Android 11 及以下默认允许
        return true;
    }

    /**
     * 获取所有已调度的通知 ID
     */
    public static List<Integer> getAllScheduledNotificationIds(Context context) {
        List<Integer> ids = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = prefs.getAll();

        // A key like "notification_abc" has the prefix but no int suffix, so it is logged and
        // skipped; list order follows the map's iteration.
        for (String key : allEntries.keySet()) {
            if (key.startsWith(KEY_PREFIX)) {
                try {
                    int id = Integer.parseInt(key.substring(KEY_PREFIX.length()));
                    ids.add(id);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "无效的通知 ID key: " + key);
                }
            }
        }

        return ids;
    }

    /**
     * 保存通知数据到 SharedPreferences
     */
    private static void saveNotificationData(
            Context context,
            int id,
            long triggerTime,
            String title,
            String content) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            JSONObject data = new JSONObject();
            data.put("triggerTime", triggerTime);
            data.put("title", title);
            data.put("content", content);

            // apply() writes asynchronously; reusing the key overwrites, so there is at most one
            // record per id.
            prefs.edit().putString(KEY_PREFIX + id, data.toString()).apply();
            Log.d(TAG, "保存通知数据 ID: " + id);

        } catch (JSONException e) {
            Log.e(TAG, "保存通知数据失败 ID: " + id, e);
        }
    }

    /**
     * 删除通知数据
     */
    public static void removeNotificationData(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Removing a key that is not present changes nothing.
        prefs.edit().remove(KEY_PREFIX + id).apply();
    }

    /**
     * 读取通知数据
     */
    static JSONObject getNotificationData(Context context, int id) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String json = prefs.getString(KEY_PREFIX + id, null);
            if (json != null) {
                return new JSONObject(json);
            }
        } catch (JSONException e) {
            Log.e(TAG, "读取通知数据失败 ID: " + id, e);
        }
        // null means either no record or malformed JSON; callers cannot tell which.
        return null;
    }

    /**
     * 读取所有通知数据
     */
    static Map<String, ?> getAllNotificationData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns every entry in the file, not just prefixed ones, so callers must filter by
        // KEY_PREFIX.
        return prefs.getAll();
    }

    /**
     * 重新调度所有未过期的通知，已过期的数据会被删除
     *
     * @param context 上下文
     * @return 成功恢复的通知数量，-1 表示异常
     */
    public static int rescheduleAllNotifications(Context context) {
        try {
            Context appContext = context.getApplicationContext();
            Map<String, ?> allData = getAllNotificationData(appContext);
            long currentTime = System.currentTimeMillis();
            int successCount = 0;
            int expiredCount = 0;

            Log.i(TAG, "开始重新调度通知，共 " + allData.size() + " 条数据");

            for (Map.Entry<String, ?> entry : allData.entrySet()) {
                String key = entry.getKey();
                if (!key.startsWith(KEY_PREFIX)) {
                    continue;
                }

                try {
                    int id = Integer.parseInt(key.substring(KEY_PREFIX.length()));
                    // The value is cast to String; a non-String value, bad JSON or a missing
                    // triggerTime throws, is caught per entry, and that record is left in place.
                    JSONObject data = new JSONObject((String) entry.getValue());

                    long triggerTime = data.getLong("triggerTime");

                    // 检查是否已过期
                    if (triggerTime <= currentTime) {
                        expiredCount++;
                        removeNotificationData(appContext, id);
                        continue;
                    }

                    // 重新调度
                    String title = data.optString("title", "");
                    String content = data.optString("content", "");
                    // Example: stored trigger 1_000_060_000 and now 1_000_000_000 give a 60_000 ms
                    // delay, logged as 60 seconds; the log's integer division turns 1_999 ms into
                    // 1.
                    long delayMillis = triggerTime - currentTime;

                    // scheduleNotification rewrites the record from its own clock read, so the
                    // stored time may move later by the milliseconds elapsed since currentTime; on
                    // failure (for example no permission) the record is kept and not counted.
                    if (scheduleNotification(appContext, id, delayMillis, title, content)) {
                        successCount++;
                        Log.i(TAG, "恢复通知 ID: " + id + ", 剩余: " + (delayMillis / 1000) + "秒");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "处理通知失败: " + key, e);
                }
            }

            Log.i(TAG, "恢复完成 - 成功: " + successCount + ", 过期: " + expiredCount);
            // Only successfully rescheduled entries are counted; -1 comes only from an exception
            // outside the per-entry handling.
            return successCount;

        } catch (Exception e) {
            Log.e(TAG, "恢复通知异常", e);
            return -1;
        }
    }
}
