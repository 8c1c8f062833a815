/*
 * Debug helpers for Unity that read the raw entries stored by LocalNotificationScheduler. They
 * keep only keys starting with KEY_PREFIX and parse each value as a JSON string holding a required
 * triggerTime in epoch milliseconds, plus optional title and content.
 * getScheduledNotificationsDetail() reports every entry with its remaining time,
 * cleanExpiredNotifications() removes entries whose trigger time has passed, and
 * verifyNotification() looks up a single id. Results go back as hand-built JSON, with escapeJson()
 * applied to the text fields, and printDebugInfo() logs them together with NotificationBridge's
 * own reports.
 */
package com.zenbevio.bridge;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通知系统调试工具类
 * 
 * <p>提供查看、校验和清理已调度通知数据的调试功能
 */
public class NotificationDebugHelper {
    
    private static final String TAG = "NotificationDebug";
    
    /**
     * 获取详细的已调度通知信息（调试用）
     * 
     * @return JSON 字符串，包含所有已调度通知的详细信息
     */
    public static String getScheduledNotificationsDetail() {
        try {
            Context context = UnityPlayer.currentActivity;
            if (context == null) {
                return "{\"error\":\"context is null\"}";
            }
            
            Map<String, ?> allNotifications = LocalNotificationScheduler.getAllNotificationData(context.getApplicationContext());
            
            // An empty store returns a fixed zero result without building the date formatter.
            if (allNotifications.isEmpty()) {
                return "{\"count\":0,\"notifications\":[]}";
            }
            
            StringBuilder result = new StringBuilder();
            // The count is put in front once the loop is done. It counts only the objects in the
            // array, not keys without the "notification_" prefix or entries that fail to parse.
            int count = 0;
            result.append(",\"notifications\":[");
            
            // One timestamp is taken for the whole loop, so every entry is measured against the
            // same instant.
            long currentTime = System.currentTimeMillis();
            // The default time zone and locale are used, so triggerTimeStr shows the device's
            // local wall-clock time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            boolean first = true;
            
            for (Map.Entry<String, ?> entry : allNotifications.entrySet()) {
                String key = entry.getKey();
                if (!key.startsWith(LocalNotificationScheduler.KEY_PREFIX)) continue;
                
                try {
                    // The id is the text after the prefix, so KEY_PREFIX followed by "42" gives
                    // 42. A non-numeric suffix throws, and the inner catch skips that entry.
                    int notificationId = Integer.parseInt(key.substring(LocalNotificationScheduler.KEY_PREFIX.length()));
                    // A prefixed key that holds a non-String value throws ClassCastException here,
                    // and the inner catch absorbs that too.
                    String value = (String) entry.getValue();
                    JSONObject data = new JSONObject(value);
                    
                    // triggerTime is required, since getLong throws when it is absent, while title
                    // and content default to empty strings.
                    long triggerTime = data.getLong("triggerTime");
                    String title = data.optString("title", "");
                    String content = data.optString("content", "");
                    
                    long remainingTime = triggerTime - currentTime;
                    // An entry due at exactly the current instant counts as expired.
                    boolean isExpired = remainingTime <= 0;
                    
                    // first and count change only after every field has parsed, so a skipped entry
                    // never leaves a stray comma.
                    if (!first) result.append(",");
                    first = false;
                    count++;
                    
                    result.append("{");
                    result.append("\"id\":").append(notificationId).append(",");
                    result.append("\"title\":\"").append(escapeJson(title)).append("\",");
                    result.append("\"content\":\"").append(escapeJson(content)).append("\",");
                    result.append("\"triggerTime\":").append(triggerTime).append(",");
                    result.append("\"triggerTimeStr\":\"").append(format.format(new Date(triggerTime))).append("\",");
                    result.append("\"currentTime\":").append(currentTime).append(",");
                    result.append("\"currentTimeStr\":\"").append(format.format(new Date(currentTime))).append("\",");
                    // Integer division truncates toward zero, so 1500 ms left gives 1 and -1500 ms
                    // gives -1.
                    result.append("\"remainingSeconds\":").append(remainingTime / 1000).append(",");
                    result.append("\"isExpired\":").append(isExpired);
                    result.append("}");
                    
                } catch (Exception e) {
                    Log.e(TAG, "解析通知数据失败: " + key, e);
                }
            }
            
            result.append("]}");
            // Two parsed entries give {"count":2,"notifications":[{...},{...}]}.
            result.insert(0, "{\"count\":" + count);
            String jsonResult = result.toString();
            
            Log.i(TAG, "已调度通知详情: " + jsonResult);
            return jsonResult;
            
        } catch (Exception e) {
            Log.e(TAG, "获取通知详情失败", e);
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }
    
    /**
     * 清理所有过期的通知数据
     * 
     * @return 清理的通知数量，-1 表示失败
     */
    public static int cleanExpiredNotifications() {
        try {
            Context context = UnityPlayer.currentActivity;
            if (context == null) {
                return -1;
            }
            
            Context applicationContext = context.getApplicationContext();
            Map<String, ?> allNotifications = LocalNotificationScheduler.getAllNotificationData(applicationContext);
            long currentTime = System.currentTimeMillis();
            int cleanedCount = 0;
            
            for (Map.Entry<String, ?> entry : allNotifications.entrySet()) {
                String key = entry.getKey();
                if (!key.startsWith(LocalNotificationScheduler.KEY_PREFIX)) continue;
                
                try {
                    int notificationId = Integer.parseInt(key.substring(LocalNotificationScheduler.KEY_PREFIX.length()));
                    String value = (String) entry.getValue();
                    JSONObject data = new JSONObject(value);
                    long triggerTime = data.getLong("triggerTime");
                    
                    // This uses the same <= rule as the detail view, so anything reported there as
                    // isExpired:true is removed here.
                    if (triggerTime <= currentTime) {
                        LocalNotificationScheduler.removeNotificationData(applicationContext, notificationId);
                        cleanedCount++;
                        Log.i(TAG, "清理已过期通知 ID: " + notificationId);
                    }
                } catch (Exception e) {
                    // A bad entry is logged and skipped without being counted, and the remaining
                    // entries are still cleaned.
                    Log.e(TAG, "清理通知失败: " + key, e);
                }
            }
            
            Log.i(TAG, "清理完成，共清理 " + cleanedCount + " 个过期通知");
            // 0 means nothing had expired, which is distinct from the -1 used for failure.
            return cleanedCount;
            
        } catch (Exception e) {
            Log.e(TAG, "清理过期通知异常", e);
            return -1;
        }
    }
    
    /**
     * 验证通知数据是否正确存储
     * 
     * @param notificationId 通知ID
     * @return JSON 字符串，包含验证结果
     */
    public static String verifyNotification(int notificationId) {
        try {
            Context context = UnityPlayer.currentActivity;
            if (context == null) {
                return "{\"error\":\"context is null\"}";
            }
            
            JSONObject data = LocalNotificationScheduler.getNotificationData(
                    context.getApplicationContext(), notificationId);
            
            // A null from the scheduler is reported as exists:false rather than as an error.
            if (data == null) {
                return "{\"id\":" + notificationId + ",\"exists\":false,\"message\":\"通知数据不存在\"}";
            }
            
            // A missing triggerTime throws here, so the catch returns an error JSON instead of
            // exists:true.
            long triggerTime = data.getLong("triggerTime");
            // A trigger 90,500 ms away gives 90, and a past trigger gives a negative value.
            long remainingSeconds = (triggerTime - System.currentTimeMillis()) / 1000;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            
            // Only the title is escaped because it is the only free-text field in this output.
            // Locale.US keeps the numbers in ASCII digits.
            String result = String.format(Locale.US,
                "{\"id\":%d,\"exists\":true,\"triggerTime\":%d,\"triggerTimeStr\":\"%s\",\"remainingSeconds\":%d,\"title\":\"%s\"}",
                notificationId,
                triggerTime,
                format.format(new Date(triggerTime)),
                remainingSeconds,
                escapeJson(data.optString("title", ""))
            );
            
            Log.i(TAG, "验证通知 ID " + notificationId + ": " + result);
            return result;
            
        } catch (Exception e) {
            Log.e(TAG, "验证通知失败 ID: " + notificationId, e);
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }
    
    /**
     * JSON 字符串转义
     */
    private static String escapeJson(String str) {
        // null becomes an empty string. Backslashes are replaced first so the ones added for
        // quotes and line breaks are not doubled again; for example a"b becomes a\"b.
        if (str == null) return "";
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r");
    }
    
    /**
     * 打印所有已调度通知的调试信息（便捷方法）
     */
    public static void printDebugInfo() {
        // Each of the three calls catches its own exceptions and returns a fallback string, so one
        // failing section still lets the others log.
        try {
            Log.i(TAG, "========== 通知系统调试信息 ==========");
            Log.i(TAG, "系统信息: " + NotificationBridge.getSystemInfo());
            Log.i(TAG, "已调度通知: " + NotificationBridge.getScheduledNotificationIds());
            Log.i(TAG, "详细信息: " + getScheduledNotificationsDetail());
            Log.i(TAG, "======================================");
        } catch (Exception e) {
            Log.e(TAG, "打印调试信息失败", e);
        }
    }
}
