/*
 * Keeps the app's snipping shortcut running as a foreground service: a floating button drawn over
 * other apps, a custom notification, or both. The mode is chosen from the "shortcut_type"
 * preference on each start. Callers go through startShortcutService, which uses
 * startForegroundService on Android O and later, so onCreate posts the notification straight away.
 * Without overlay permission, the service posts a notification that opens MainActivity to request
 * it, then stops. The floating button's toggle defers to FloatingView only while this service runs
 * in the foreground.
 */
package incredible.apps.snipnshare.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Iterator;
import java.util.List;

import incredible.apps.snipnshare.MainActivity;
import incredible.apps.snipnshare.R;
import incredible.apps.snipnshare.SnippingShortcutLaunchActivity;
import incredible.apps.snipnshare.controller.FloatingView;
import incredible.apps.snipnshare.multiprocess.MultiProcessPreferenceManager;
import incredible.apps.snipnshare.multiprocess.MultiProcessSharedPreferences;
import incredible.apps.snipnshare.utils.IConstants;

public class SnippingShortcutService extends Service implements IConstants {
    private MultiProcessSharedPreferences preferences;
    private FloatingView mFloatingView;

    /**
     * The action is set on the intent, but onStartCommand picks the mode from the preference, not
     * from the action.
     */
    public static void startShortcutService(Context context, String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, SnippingShortcutService.class).setAction(action));
        } else {
            context.startService(new Intent(context, SnippingShortcutService.class).setAction(action));
        }
    }

    /**
     * An existing channel is returned untouched, so channelName and the settings below apply only
     * on first creation. New channels are low importance, silent, without vibration, and private
     * on the lock screen. Callers in this document reach it only on Android O and later, where
     * NotificationChannel exists.
     */
    public static String createNotificationChannel(Context context, String channelId, String channelName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        if (notificationChannel != null) {
            return channelId;
        }
        notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.enableVibration(false);
        notificationChannel.setBypassDnd(false);
        notificationChannel.setSound(null, null);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    public void onCreate() {
        super.onCreate();
        this.preferences = MultiProcessPreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        this.mFloatingView = new FloatingView(this) {
            public void toggle() {
                // When the service is not in the foreground, the notification is reposted at
                // minimum priority and the launch activity is opened instead of toggling.
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                if (SnippingShortcutService.isForeground(SnippingShortcutService.this.getApplicationContext())) {
                    super.toggle();
                } else {
                    SnippingShortcutService.this.startNotification(false);
                    Intent intent = new Intent(SnippingShortcutService.this, SnippingShortcutLaunchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SnippingShortcutService.this.startActivity(intent);
                }
            }
        };
        // Greater than N_MR1 means O or later, where a service started with startForegroundService
        // must call startForeground soon after starting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            this.startNotification(false);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Overlay permission is checked first on M and later. showPermissionAlert posts the
        // request notification and stops the service, and START_NOT_STICKY keeps the system from
        // restarting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            this.showPermissionAlert();
            return Service.START_NOT_STICKY;
        } else {
            // For example, shortcut_type 2 maps to ACTION_SHOW_BOTH, while 0, the default, or any
            // unknown value maps to floating only.
            int shortCutType = preferences.getInt("shortcut_type", 0);
            String action = getAction(shortCutType);
            Log.e("onStartCommand", "startId:" + startId + " action:" + action);
            if (action.equals("incredible.apps.snipnshare.ACTION_ONLY_FLOATING")) {
                this.showOnlyFloating();
            } else if (action.equals("incredible.apps.snipnshare.ACTION_ONLY_NOTIFICATION")) {
                this.showOnlyNotification();
            } else if (action.equals("incredible.apps.snipnshare.ACTION_SHOW_BOTH")) {
                this.showBoth();
            }

            // The permission was confirmed above, so with it still granted this call does nothing.
            this.showPermissionAlert();
        }
        return Service.START_STICKY;
    }

    /**
     * Removes the floating button if shown, then reposts notification 311 at default priority.
     */
    private void showOnlyNotification() {
        if (this.mFloatingView != null && this.mFloatingView.isAdded()) {
            this.hideFloating();
        }

        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(311);
        this.startNotification(true);
    }

    private void showOnlyFloating() {
        // Runs only while the button is not yet added, so repeated starts neither re-add it nor
        // restart SnippingService. The notification drops to minimum priority. SnippingService
        // receives its foreground-only intent, which makes it stop itself right after starting.
        if (this.mFloatingView != null && !this.mFloatingView.isAdded()) {
            this.showFloating();
            this.startNotification(false);
            this.startService(SnippingService.newIntent(SnippingShortcutService.this));
        }
    }

    private void showBoth() {
        if (this.mFloatingView != null && !this.mFloatingView.isAdded()) {
            this.showFloating();
        }
        // Passing true keeps the notification at default priority.
        this.startNotification(true);
    }

    synchronized private void showFloating() {
        try {
            if (this.mFloatingView != null) {
                // Any exception from addView is caught, and the permission notification is posted
                // in its place.
                this.mFloatingView.addView();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.showPermissionAlert();
        }
    }

    /**
     * Returns true when overlays are allowed; below M this is always true. Otherwise it posts
     * notification 313, which opens MainActivity, stops the service and returns false.
     */
    private boolean showPermissionAlert() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (!Settings.canDrawOverlays(this)) {
                Notification.Builder builder = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(this);
                } else {
                    builder = new Notification.Builder(this, SnippingShortcutService.createNotificationChannel(this, "permission", "Snipping Tool Permission"));
                }

                builder.setAutoCancel(true);
                builder.setContentTitle(this.getString(R.string.notification_permission_title));
                builder.setContentText(this.getString(R.string.notification_permission_msg));
                builder.setSmallIcon(android.R.drawable.stat_sys_warning);
                Intent intent = new Intent(this, MainActivity.class);
                // The extra tells MainActivity to ask for SYSTEM_ALERT_WINDOW.
                intent.putExtra("ask_permission", Manifest.permission.SYSTEM_ALERT_WINDOW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                builder.setContentIntent(PendingIntent.getActivity(this, 13, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
                ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(313, builder.build());
                this.stopSelf();
                return false;
            } else {
                return true;
            }
        }
    }

    synchronized private void hideFloating() {
        if (this.mFloatingView != null && this.mFloatingView.isAdded()) {
            this.mFloatingView.hide();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.mFloatingView != null) {
            // Layout parameters are recomputed for the new configuration, such as a rotation, and
            // applied only if the button is currently on screen.
            this.mFloatingView.updateParam();
            if (this.mFloatingView.isAdded()) {
                this.mFloatingView.update();
            }
        }
    }

    private void startNotification(boolean foreground) {
        Context context = this.getApplicationContext();
        // Custom layout with two targets. Its setting button opens MainActivity (request code 11),
        // and the notification body opens SnippingShortcutLaunchActivity (request code 12).
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.layout_notification);
        Intent clickIntentSetting = new Intent(this, MainActivity.class);
        clickIntentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent clickPendingSetting = PendingIntent.getActivity(context, 11, clickIntentSetting, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.notification_button_setting_default, clickPendingSetting);

        Intent launchIntent = new Intent(context, SnippingShortcutLaunchActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context);
        } else {
            builder = new Notification.Builder(context, SnippingShortcutService.createNotificationChannel(this, "foreground", "Snipping Tool Running"));
        }
        builder.setContent(view);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(context.getResources().getColor(R.color.colorPrimary));
        builder.setAutoCancel(true);
        builder.setContentIntent(PendingIntent.getActivity(this, 12, launchIntent, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        // Passing false sets minimum priority. Either way the id is 311, so each call replaces the
        // same foreground notification.
        if (!foreground)
            builder.setPriority(Notification.PRIORITY_MIN);
        this.startForeground(311, builder.build());
    }

    public void onDestroy() {
        Log.e("onDestroy", "mFloatingView:" + (this.mFloatingView != null));
        // Removes the floating button and the notification so neither outlives the service.
        this.hideFloating();
        this.stopForeground(true);
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The do-while stops at the first running service whose class name matches this class and
        // returns its foreground flag. It returns false once the list runs out without a match.
        List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> iterator = list.iterator();

        ActivityManager.RunningServiceInfo info;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            info = iterator.next();
        } while (!info.service.getClassName().equals(SnippingShortcutService.class.getName()));

        return info.foreground;
    }

    /**
     * Maps 1 to notification only and 2 to both. Every other value, including the preference
     * default 0, maps to floating only.
     */
    public static String getAction(int shortCutType) {
        String action;
        switch (shortCutType) {
            case 1:
                action = "incredible.apps.snipnshare.ACTION_ONLY_NOTIFICATION";
                break;
            case 2:
                action = "incredible.apps.snipnshare.ACTION_SHOW_BOTH";
                break;
            default:
                action = "incredible.apps.snipnshare.ACTION_ONLY_FLOATING";
        }
        return action;
    }
}
