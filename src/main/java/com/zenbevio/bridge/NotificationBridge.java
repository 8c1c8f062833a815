/*
 * Static entry points that Unity calls to drive local notifications. Each public method reads
 * UnityPlayer.currentActivity and, if it is null, logs and returns a fallback value; otherwise it
 * hands the real work to LocalNotificationScheduler. The only shared state is the isInitialized
 * flag, which initialize() sets once the channel exists; scheduleNotification() calls initialize()
 * itself while the flag is false, so Unity may skip that step. On API 33+ the notification
 * permission is requested through ActivityCompat, while exact-alarm access is only checked and
 * logged, and openAlarmSettings() sends the user to the system page for it. Every method catches
 * Exception and turns a failure into a log line plus a false, -1, empty or error-JSON result, so
 * nothing is thrown back into Unity.
 */
package com.zenbevio.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Locale;

/**
 * Unity 与 Android 原生通知系统之间的桥接器
 * 
 * <p>所有方法均为静态方法，供 Unity 调用
 */
public class NotificationBridge {
    
    private static final String TAG = "NotificationBridge";
    
    // 权限请求码（用于标识 requestNotificationPermission() 的回调）
    public static final int REQUEST_CODE_POST_NOTIFICATIONS = 10001;
    
    // 初始化标志
    private static boolean isInitialized = false;
    
    /**
     * 初始化通知系统（创建通道等）
     * 应在 Unity 启动时调用一次
     * 
     * <p>初始化后会检查权限，并在 Android 13+ 上自动申请通知权限
     */
    public static void initialize() {
        try {
            Activity context = UnityPlayer.currentActivity;
            if (context == null) {
                Log.e(TAG, "初始化失败: UnityPlayer.currentActivity 为 null");
                return;
            }
            
            // 创建通知渠道
            LocalNotificationScheduler.createNotificationChannel(context);
            
            // The flag is set before the permission check, so a denied or failed permission
            // request does not make scheduleNotification() run initialize() again.
            isInitialized = true;
            Log.i(TAG, "通知系统初始化成功");
            
            // 检查权限并自动申请通知权限（Android 13+）
            // 注意：精确闹钟权限不自动申请，需要用户手动开启
            checkAndRequestPermissions();
            
        } catch (Exception e) {
            // An exception from channel creation is caught here before the flag is set.
            // isInitialized stays false, and the next scheduleNotification() call retries
            // initialization.
            Log.e(TAG, "初始化通知系统失败", e);
        }
    }
    
    /**
     * 调度系统通知
     * 
     * @param notificationId 通知ID
     * @param delaySeconds 延迟秒数（相对时间）
     * @param title 通知标题
     * @param content 通知内容
     * @return 是否调度成功
     */
    public static boolean scheduleNotification(int notificationId, int delaySeconds, 
                                               String title, String content) {
        try {
            Activity context = UnityPlayer.currentActivity;
            if (context == null) {
                Log.e(TAG, "调度通知失败: context 为 null, ID: " + notificationId);
                return false;
            }
            
            // 确保通知系统已初始化
            if (!isInitialized) {
                Log.w(TAG, "通知系统未初始化，自动初始化");
                // initialize() reads currentActivity again and can fail without telling this
                // method, so scheduling goes ahead either way. On API 33+ this call can also bring
                // up the notification permission prompt.
                initialize();
            }
            
            // 转换为毫秒
            long delayMillis = delaySeconds * 1000L;
            
            // 调度通知（使用传入的ID）
            boolean success = LocalNotificationScheduler.scheduleNotification(
                    context, notificationId, delayMillis, title, content);
            
            // The delay was widened to long by multiplying with 1000L, so 3600 seconds becomes
            // 3,600,000 ms and even the largest int cannot overflow. A negative delaySeconds is
            // passed on as a negative delay. Only success is logged at this level; a false from
            // the scheduler is returned without a log line.
            if (success) {
                Log.i(TAG, String.format("Unity 调度通知成功 - ID: %d, 延迟: %d 秒, 标题: %s", 
                        notificationId, delaySeconds, title));
            }
            
            return success;
            
        } catch (Exception e) {
            Log.e(TAG, "调度通知异常 ID: " + notificationId, e);
            return false;
        }
    }
    
    /**
     * 取消通知
     * 
     * @param notificationId 通知ID
     */
    public static void cancelNotification(int notificationId) {
        try {
            Activity context = UnityPlayer.currentActivity;
            if (context == null) {
                Log.e(TAG, "取消通知失败: context 为 null, ID: " + notificationId);
                return;
            }
            
            // The cancel is logged as done once the scheduler call returns without throwing; no
            // result from it is checked.
            LocalNotificationScheduler.cancelNotification(context, notificationId);
            Log.i(TAG, "Unity 取消通知 ID: " + notificationId);
            
        } catch (Exception e) {
            Log.e(TAG, "取消通知异常 ID: " + notificationId, e);
        }
    }
    
    /**
     * 取消所有通知
     */
    public static void cancelAllNotifications() {
        try {
            Activity context = UnityPlayer.currentActivity;
            if (context == null) {
                Log.e(TAG, "取消所有通知失败: context 为 null");
                return;
            }
            
            LocalNotificationScheduler.cancelAllNotifications(context);
            Log.i(TAG, "Unity 取消所有通知");
            
        } catch (Exception e) {
            Log.e(TAG, "取消所有通知异常", e);
        }
    }
    
    /**
     * 检查通知权限状态
     * 
     * @return 是否有通知权限
     */
    public static boolean hasNotificationPermission() {
        try {
            Activity context = UnityPlayer.currentActivity;
            if (context == null) {
                Log.e(TAG, "检查权限失败: context 为 null");
                return false;
            }
            // A missing activity and any exception both come back as false, so false does not tell
            // a denied permission apart from a failed check.
            return LocalNotificationScheduler.hasNotificationPermission(context);
        } catch (Exception e) {
            Log.e(TAG, "检查通知权限异常", e);
            return false;
        }
    }
    
    /**
     * 检查是否可以调度精确闹钟
     * 
     * @return 是否可以调度精确闹钟
     */
    public static boolean canScheduleExactAlarms() {
        try {
            Activity context = UnityPlayer.currentActivity;
            if (context == null) {
                Log.e(TAG, "检查精确闹钟权限失败: context 为 null");
                return false;
            }
            // As with the notification check, false covers both a missing grant and a check that
            // could not run.
            return LocalNotificationScheduler.canScheduleExactAlarms(context);
        } catch (Exception e) {
            Log.e(TAG, "检查精确闹钟权限异常", e);
            return false;
        }
    }
    
    /**
     * 获取已调度的通知 ID 列表
     * 
     * @return 逗号分隔的通知 ID 字符串
     */
    public static String getScheduledNotificationIds() {
        try {
            Activity context = UnityPlayer.currentActivity;
            if (context == null) {
                Log.e(TAG, "获取通知列表失败: context 为 null");
                return "";
            }
            
            List<Integer> ids = LocalNotificationScheduler.getAllScheduledNotificationIds(context);
            StringBuilder sb = new StringBuilder();
            
            // The ids are joined with commas and no spaces, in list order, so [3, 7, 12] becomes
            // "3,7,12". An empty list gives "", which is also what the failure paths return.
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(ids.get(i));
            }
            
            String result = sb.toString();
            Log.d(TAG, "已调度通知 IDs: " + result);
            return result;
            
        } catch (Exception e) {
            Log.e(TAG, "获取通知列表异常", e);
            return "";
        }
    }
    
    /**
     * 获取设备和系统信息（用于调试）
     * 
     * @return JSON 字符串
     */
    public static String getSystemInfo() {
        try {
            Activity context = UnityPlayer.currentActivity;
            if (context == null) {
                return "{\"error\":\"context is null\"}";
            }
            
            boolean hasNotifPermission = LocalNotificationScheduler.hasNotificationPermission(context);
            boolean canScheduleExact = LocalNotificationScheduler.canScheduleExactAlarms(context);
            
            // Locale.US keeps the digits ASCII on every device locale. All four values are numbers
            // or booleans, so the hand-built JSON needs no escaping, e.g.
            // {"apiLevel":34,"hasNotificationPermission":true,"canScheduleExactAlarms":false,"initialized":true}.
            String info = String.format(Locale.US,
                "{\"apiLevel\":%d,\"hasNotificationPermission\":%b,\"canScheduleExactAlarms\":%b,\"initialized\":%b}",
                Build.VERSION.SDK_INT,
                hasNotifPermission,
                canScheduleExact,
                isInitialized
            );
            
            Log.d(TAG, "系统信息: " + info);
            return info;
            
        } catch (Exception e) {
            Log.e(TAG, "获取系统信息异常", e);
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }
    
    // ===== 权限管理方法 =====
    
    /**
     * 检查并请求必要的权限（内部方法）
     * 
     * <p>在 initialize() 时自动调用
     * <p>自动申请 Android 13+ 的通知权限
     * <p>Android 12+ 的精确闹钟权限不自动申请，仅记录日志提示用户手动开启
     */
    private static void checkAndRequestPermissions() {
        // The two version checks are independent. On API 33+ both run, on API 31–32 only the
        // exact-alarm check runs, and below 31 nothing happens after the null check.
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                Log.w(TAG, "无法请求权限: Activity 为 null");
                return;
            }
            
            // ===== Android 13+ (API 33): 自动请求通知权限 =====
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!LocalNotificationScheduler.hasNotificationPermission(activity)) {
                    Log.i(TAG, "自动请求通知权限 (Android 13+)");
                    // This only starts the request. The user's answer arrives later through the
                    // activity's permission callback under REQUEST_CODE_POST_NOTIFICATIONS.
                    requestNotificationPermissionNative(activity);
                } else {
                    Log.i(TAG, "已有通知权限");
                }
            }
            
            // ===== Android 12+ (API 31): 仅记录日志，不自动请求 =====
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Nothing is requested here; missing exact-alarm access is only logged.
                if (!LocalNotificationScheduler.canScheduleExactAlarms(activity)) {
                    Log.w(TAG, "缺少精确闹钟权限，将使用非精确闹钟（误差几分钟）");
                    Log.w(TAG, "如需精确时间，可调用 openAlarmSettings() 引导用户开启");
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "检查权限失败", e);
        }
    }
    
    /**
     * 请求通知权限（供 Unity 调用）
     * 
     * <p>仅在 Android 13+ 发起请求
     */
    public static void requestNotificationPermission() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                Log.e(TAG, "请求通知权限失败: Activity 为 null");
                return;
            }
            
            // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so no dialog is
            // requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestNotificationPermissionNative(activity);
            } else {
                Log.i(TAG, "Android 13 以下无需请求通知权限");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "请求通知权限异常", e);
        }
    }
    
    /**
     * 原生权限请求（内部实现）
     */
    private static void requestNotificationPermissionNative(Activity activity) {
        try {
            // Both callers gate this on API 33+, even though the log text says all versions.
            // 记录日志
            Log.i(TAG, "准备发起通知权限请求 (所有版本尝试): Manifest.permission.POST_NOTIFICATIONS, Code: "
                    + REQUEST_CODE_POST_NOTIFICATIONS);
            
            // 统一使用 ActivityCompat 发起请求
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_CODE_POST_NOTIFICATIONS
            );
            
            // requestPermissions returns at once and the dialog appears asynchronously, so
            // reaching this line does not mean the user has answered.
            Log.i(TAG, "系统权限弹窗已请求 (结果由系统或 OS 拦截器决定)");
            
        } catch (Exception e) {
            Log.e(TAG, "发起权限请求失败", e);
        }
    }
    
    /**
     * 打开精确闹钟设置页面（供 Unity 调用）
     * <p>跳转失败时降级到应用详情页
     */
    public static void openAlarmSettings() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                Log.e(TAG, "打开设置失败: Activity 为 null");
                return;
            }
            
            // Android 12+ (API 31) 尝试打开精确闹钟设置
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The package: data URI points the exact-alarm screen at this app rather than at a
                // general list.
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                startActivityWithSafeDkLog(activity, intent);
                Log.i(TAG, "已打开精确闹钟设置页面");
            } else {
                Log.i(TAG, "Android 12 以下无需精确闹钟权限");
            }
            
        } catch (Exception e) {
            // Only an exception from the exact-alarm path reaches this fallback, for example when
            // no activity handles that intent, and the app details page is opened instead. The
            // activity is read again because the earlier local is out of scope in the catch block.
            Log.e(TAG, "打开精确闹钟设置失败", e);
            // 降级：打开应用详情页
            try {
                Activity activity = UnityPlayer.currentActivity;
                if (activity != null) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    startActivityWithSafeDkLog(activity, intent);
                    Log.i(TAG, "已打开应用设置页面");
                }
            } catch (Exception ex) {
                Log.e(TAG, "打开应用设置页面也失败", ex);
            }
        }
    }
    
    /**
     * 打开应用通知设置页面（供 Unity 调用）
     */
    public static void openNotificationSettings() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                Log.e(TAG, "打开通知设置失败: Activity 为 null");
                return;
            }
            
            Intent intent = new Intent();
            // From API 26 the per-app notification screen takes the package as the
            // EXTRA_APP_PACKAGE extra. Older versions fall back to the app details page, which
            // expects a package: URI instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8+ 跳转到通知设置
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                // Android 8 以下跳转到应用详情
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
            }
            
            startActivityWithSafeDkLog(activity, intent);
            Log.i(TAG, "已打开通知设置页面");
            
        } catch (Exception e) {
            Log.e(TAG, "打开通知设置失败", e);
        }
    }
    
    /**
     * 恢复所有通知
     * 
     * @return LocalNotificationScheduler 返回的恢复结果，-1 表示失败
     */
    public static int rescheduleAll() {
        try {
            Activity context = UnityPlayer.currentActivity;
            if (context == null) {
                Log.e(TAG, "恢复通知失败: context 为 null");
                return -1;
            }
            
            // The scheduler's count is passed through unchanged; this method adds -1 only for a
            // missing activity or a caught exception.
            return LocalNotificationScheduler.rescheduleAllNotifications(context);
            
        } catch (Exception e) {
            Log.e(TAG, "恢复通知异常", e);
            return -1;
        }
    }
    
    /**
     * 经 SafeDK 记录后启动 Activity，Intent 为 null 时不做任何事
     */
    public static void startActivityWithSafeDkLog(Activity activity, Intent intent) {
        // The marker is logged before the null check, so it is written even when no activity is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // The activity itself is not null-checked here; every caller in this class checks it
        // before calling.
        activity.startActivity(intent);
    }
}
