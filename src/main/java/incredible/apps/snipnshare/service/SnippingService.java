/*
 * Runs one screen-capture session through SnippingController as a foreground service, then opens
 * EditorActivity on the saved result. onCreate passes itself to the controller's init and posts
 * its running notification. onStartCommand hands a non-cancelled result code and data intent to
 * the controller, and stops the service on any other intent. The controller's callbacks move state
 * forward. onCaptured and onEnd may arrive in either order, and both take mLock, so whichever runs
 * second opens the editor and stops the service.
 */
package incredible.apps.snipnshare.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import incredible.apps.snipnshare.EditorActivity;
import incredible.apps.snipnshare.R;
import incredible.apps.snipnshare.controller.SnippingController;
import incredible.apps.snipnshare.multiprocess.MultiProcessPreferenceManager;
import incredible.apps.snipnshare.utils.IConstants;

public class SnippingService extends Service implements SnippingController.IOnSnippingListener, IConstants {
    /**
     * Lets onCaptured and onEnd each see the state the other left, so exactly one of them finishes
     * the session.
     */
    private final Object mLock = new Object();
    private STATE state = STATE.NONE;
    /**
     * Result from onEnd, held only while waiting for onCaptured. It is cleared at the start of
     * every onEnd and in onDestroy.
     */
    private String _idsaved = null;
    private Uri _uri = null;

    /**
     * onStartCommand acts on this intent only when both the "result-code" and "data" extras are
     * present.
     */
    public static Intent newIntent(Context context, int resultCode, Intent data) {
        Intent intent = new Intent(context, SnippingService.class);
        intent.putExtra("result-code", resultCode);
        intent.putExtra("data", data);
        return intent;
    }

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, SnippingService.class);
        intent.putExtra("foreground", true);
        return intent;
    }

    public void onCreate() {
        super.onCreate();
        SnippingController.getInstance().init(this);
        startNotification(true);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.hasExtra("result-code") && intent.hasExtra("data")) {
            int resultCode = intent.getIntExtra("result-code", 0);
            Intent resultData = intent.getParcelableExtra("data");
            // A resultCode of 0 is Activity.RESULT_CANCELED, so a cancelled or missing result
            // stops the service instead of starting the controller.
            if (resultCode != 0 && resultData != null) {
                // Hides the floating button before the controller is shown. onEnd broadcasts the
                // matching visible action.
                sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_HIDE").setPackage(getPackageName()));
                SnippingController.getInstance().show(resultCode, resultData);
                return START_STICKY;
            } else {
                stopSelf();
                return Service.START_NOT_STICKY;
            }
        } else if (intent != null && intent.hasExtra("foreground")) {
            stopSelf();
            return Service.START_NOT_STICKY;
        } else {
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    public STATE getState() {
        return this.state;
    }

    public void onCapturing() {
        this.state = STATE.CAPTURING;
    }

    public void onStarted() {
        this.state = STATE.STARTED;
    }

    public void onInitialized() {
        this.state = STATE.INITIALIZED;
    }

    public void onCaptured() {
        synchronized (this.mLock) {
            // ENDED means onEnd already ran and stored its result, so this call finishes the
            // session. It destroys the controller itself, because onDestroy skips that step for
            // ENDED.
            if (this.state == STATE.ENDED) {
                if (_idsaved != null) {
                    this.getApplicationContext().startActivity(EditorActivity.getIntent(this.getApplicationContext(), _idsaved));
                }
                SnippingController.getInstance().destroy();
                this.stopSelf();
            } else {
                // onEnd has not run yet. When it does, it sees CAPTURED and finishes the session.
                this.state = STATE.CAPTURED;
            }
        }
    }

    public void onEnd(String idsaved, Uri uri) {
        synchronized (this.mLock) {
            // The floating button is shown again whatever the outcome.
            this.sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_VISIBLE").setPackage(this.getPackageName()));
            this._idsaved = null;
            this._uri = null;
            if (idsaved != null && uri != null) {
                MultiProcessPreferenceManager.getDefaultSharedPreferences(this);
                // Capture already finished, so the editor opens now. The state stays CAPTURED, so
                // onDestroy destroys the controller.
                if (this.state == STATE.CAPTURED) {
                    this.getApplicationContext().startActivity(EditorActivity.getIntent(this.getApplicationContext(), idsaved));
                    this.stopSelf();
                    return;
                }
                // Capture is still running, so the result is kept for onCaptured, which opens the
                // editor and stops the service.
                this._idsaved = idsaved;
                this._uri = uri;
            } else if (this.state == STATE.CAPTURED) {
                // Capture already finished and nothing was saved: stop now, as onCaptured will
                // not run again; the state stays CAPTURED, so onDestroy destroys the controller.
                this.stopSelf();
                return;
            }
            this.state = STATE.ENDED;
        }
    }

    public void onDestroy() {
        // When the state is ENDED, onCaptured is the path that destroys the controller.
        if (this.state != STATE.ENDED) {
            SnippingController.getInstance().destroy();
        }

        this.stopForeground(true);
        this._idsaved = null;
        this._uri = null;
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startNotification(boolean foreground) {
        Context context = this.getApplicationContext();
        String title = context.getString(R.string.notification_running_title);
        String text = context.getString(R.string.notification_running_content);
        // Notification id is 312 for foreground (the only call, from onCreate, passes true) and
        // 311 otherwise. Tapping it broadcasts to StopServiceReceiver, which stops this service.
        this.startForeground(foreground ? 312 : 311, (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? new Notification.Builder(context) : new Notification.Builder(context, SnippingShortcutService.createNotificationChannel(this, "foreground_snipping", "Snipping Tool Running Status"))).setContentTitle(title).setContentText(text).setContentIntent(PendingIntent.getBroadcast(context, 14, new Intent(context, StopServiceReceiver.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT)).setSmallIcon(R.drawable.ic_notification).setColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimary)).setAutoCancel(false).setOngoing(true).setPriority(Notification.PRIORITY_MIN).build());
    }

    public Context getContext() {
        return this;
    }

    /**
     * The callbacks set these states in declaration order. In this class only CAPTURED and ENDED
     * are compared.
     */
    public enum STATE {
        NONE,
        INITIALIZED,
        STARTED,
        CAPTURING, CAPTURED, ENDED
    }
}
