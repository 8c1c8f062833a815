/*
 * Turns a scheduled broadcast into a visible notification. Title, body and id come from the intent
 * extras, with fallback text for blank values. On Android 13+ it first asks
 * LocalNotificationScheduler whether notification permission is granted. It then builds a tap
 * action that relaunches the app's launcher activity with the notification's details, posts the
 * notification on the scheduler's channel, and only then asks the scheduler to delete the stored
 * entry for that id.
 */
package com.zenbevio.bridge;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * 接收定时广播并显示本地通知。
 */
public class GameNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "GameNotificationRcvr";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("KEY_TITLE");
        String content = intent.getStringExtra("KEY_CONTENT");
        // A broadcast without KEY_ID uses id 0, so all such broadcasts share one notification slot
        // and one PendingIntent.
        int notificationId = intent.getIntExtra("KEY_ID", 0);

        // 提供默认值
        if (title == null || title.isEmpty()) {
            title = "游戏提醒";
        }
        if (content == null || content.isEmpty()) {
            content = "精彩活动正在进行中！";
        }
        
        Log.i(TAG, "收到通知触发 - ID: " + notificationId + ", 标题: " + title);
        
        try {
            // --- 权限检查 (Android 13+) ---
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Returning here skips removeNotificationData, so the stored entry for this id is
                // kept.
                if (!LocalNotificationScheduler.hasNotificationPermission(context)) {
                    Log.w(TAG, "缺少通知权限，无法显示通知 ID: " + notificationId);
                    return;
                }
            }

            // --- 1. 创建一个 Intent，用于在用户点击通知后打开你的游戏 ---
            Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
            
            // This is null when the package has no launcher activity; nothing is shown and the
            // stored entry is kept.
            if (launchIntent == null) {
                Log.e(TAG, "无法获取启动 Intent");
                return;
            }
            
            // 添加额外数据，让游戏知道是被哪个通知点击了
            launchIntent.putExtra("fromNotification", true);
            launchIntent.putExtra("notificationId", notificationId);
            launchIntent.putExtra("notificationTitle", title);
            launchIntent.putExtra("notificationContent", content);
            // NEW_TASK is needed because the activity is started from a receiver context.
            // CLEAR_TOP with SINGLE_TOP reuses a running instance of the launch activity, which
            // then gets these extras through onNewIntent.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                                 Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                 Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // 创建 PendingIntent
            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Because the requestCode is the id, each id gets its own PendingIntent. With
            // FLAG_UPDATE_CURRENT, a later broadcast with the same id overwrites the extras of the
            // earlier one.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId, // 使用 notificationId 作为 requestCode
                launchIntent,
                pendingIntentFlags
            );
            
            // --- 2. 获取应用图标 ---
            int iconRes = getAppIcon(context);
            
            // --- 3. 使用 NotificationCompat.Builder 构建通知 ---
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, 
                LocalNotificationScheduler.CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content)) // 可展开的长文本
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent) // 设置点击事件
                .setAutoCancel(true) // 点击后自动消失
                .setDefaults(NotificationCompat.DEFAULT_ALL) // 默认声音、震动和灯光
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC); // 锁屏可见
            
            // 尝试设置大图标（如果有）
            try {
                // Failure here is caught separately, so the notification is still posted with only
                // the small icon.
                Bitmap largeIcon = getLargeIconFromAppIcon(context);
                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon);
                }
            } catch (Exception e) {
                Log.w(TAG, "无法设置大图标", e);
            }
            
            // --- 4. 显示通知 ---
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Posting with an id that is already showing replaces that notification instead of
            // adding a second one.
            notificationManager.notify(notificationId, builder.build());
            
            // Removal runs only after notify returns. If anything above throws, execution jumps to
            // a catch and the stored entry stays.
            Log.i(TAG, "通知显示成功 ID: " + notificationId);
            
            // 成功显示后，移除已触发的通知数据
            LocalNotificationScheduler.removeNotificationData(context, notificationId);
                
        } catch (SecurityException e) {
            // Neither catch rethrows, so any failure ends the broadcast with only a log line.
            Log.e(TAG, "权限异常，无法显示通知 ID: " + notificationId, e);
        } catch (Exception e) {
            Log.e(TAG, "显示通知失败 ID: " + notificationId, e);
        }
    }
    
    private int getAppIcon(Context context) {
        try {
            // This returns the application's icon resource id as is, including zero when none is
            // set. The fallback applies only if reading it throws.
            return context.getApplicationInfo().icon;
        } catch (Exception e) {
            Log.w(TAG, "无法获取应用图标，使用默认", e);
            return android.R.drawable.ic_dialog_info;
        }
    }
    
    private Bitmap getLargeIconFromAppIcon(Context context) {
        try {
            Drawable drawable = 
                context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
            
            // A plain bitmap icon is reused directly. Any other drawable, such as an adaptive
            // icon, is drawn onto a new bitmap below.
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            
            // 将 Drawable 转换为 Bitmap
            Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(bitmap);
            // Without explicit bounds the drawable keeps its default empty bounds and draws
            // nothing. A non-positive intrinsic size, such as -1, makes createBitmap throw, and
            // the catch below returns null.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "无法创建大图标", e);
            return null;
        }
    }
}
