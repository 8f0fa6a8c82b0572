/*
 * Tests that drive the shortcut service, its floating button and its notifications inside
 * Robolectric, checking what each gesture, broadcast or notification tap starts or changes. Before
 * every test, setUp calls FreshProcess.start and then grants the overlay permission. The helpers
 * store a shortcut type and start the service, take the newest window as the button, and send it
 * synthetic touches. They then drain the main looper so that posted work runs before anything is
 * asserted. Assertions read started activities from the application shadow's queue, notifications
 * by their id, and the button's window layout params and drawable resource.
 */
package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import incredible.apps.snipnshare.multiprocess.MultiProcessPreferenceManager;
import incredible.apps.snipnshare.service.SnippingService;
import incredible.apps.snipnshare.service.SnippingShortcutService;

/**
 * The shortcut service as Android runs it: the floating button, the shortcut notification, the
 * overlay permission, and the receiver that stops a capture.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutServiceTest {
    /**
     * Application context shared by the helpers; it sends the broadcasts and gives the window,
     * notification and preference services.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the same application; started activities and stopped services queue here and are
     * popped one by one.
     */
    private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        FreshProcess.start();
        // Granted by default so the service can add its overlay window; only the permission test
        // turns it off again.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Writes the type to the shared preferences and also encodes it as the intent's action, then
     * creates the service and delivers one start command with start id 1. Draining the looper
     * afterwards lets the button's window be added before the caller looks for it.
     */
    private ServiceController<SnippingShortcutService> startShortcuts(int shortcutType) {
        MultiProcessPreferenceManager.getDefaultSharedPreferences(app).edit().putInt("shortcut_type", shortcutType).apply();
        ServiceController<SnippingShortcutService> service = Robolectric.buildService(SnippingShortcutService.class,
                new Intent(app, SnippingShortcutService.class).setAction(SnippingShortcutService.getAction(shortcutType))).create().startCommand(0, 1);
        idle();
        return service;
    }

    private static void idle() {
        // Runs every task already queued on the paused main looper, including delayed snaps and
        // broadcast deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageView floatingButton() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = windowManager.getViews();
        // Takes the newest window, so it relies on the button being the last view added to the
        // window manager.
        return (ImageView) windows.get(windows.size() - 1);
    }

    private static void touch(View view, int action, float rawX, float rawY) {
        // Down time and event time are both 0 for every event, so no time passes between the
        // presses a test sends.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rawX, rawY, 0));
    }

    /**
     * Drags the button by (dx, dy) and lets it settle.
     */
    private static void drag(View button, int dx, int dy) {
        // The drag starts at (0, 0), so the move and release points equal the offset the button
        // should travel.
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        touch(button, MotionEvent.ACTION_MOVE, dx, dy);
        touch(button, MotionEvent.ACTION_UP, dx, dy);
        idle();
    }

    private static WindowManager.LayoutParams position(View button) {
        // A view added to the window manager carries WindowManager.LayoutParams, whose x and y
        // hold the window's position on screen.
        return (WindowManager.LayoutParams) button.getLayoutParams();
    }

    private static int image(ImageView button) {
        // The resource id that the shown drawable was inflated from tells which edge image the
        // button currently has.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private String nextStartedActivity() {
        // Pops the oldest started activity; when none is queued the intent is null and
        // getComponent throws.
        return shadowApp.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tapOnTheButtonSnipsAndASecondPressOpensTheSettings() {
        startShortcuts(0);
        ImageView button = floatingButton();
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        // A 10 px shift between press and release still counts as a tap.
        touch(button, MotionEvent.ACTION_UP, 110, 110);
        idle();
        assertEquals(SnippingShortcutLaunchActivity.class.getName(), nextStartedActivity());
        // The press within 300 ms of the first one opens the settings, and its release snips no more.
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        // The settings open on the second press itself, before its release.
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
        touch(button, MotionEvent.ACTION_UP, 100, 100);
        idle();
        // The queue is empty, so the release after the settings press started nothing.
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void draggedButtonSnapsToTheNearestEdge() {
        startShortcuts(0);
        ImageView button = floatingButton();
        // Screen 320 x 470 px; the button starts at the top. Half of the 64 px button dragged to the
        // bottom or right edge hangs past it.
        drag(button, 0, 400);
        // 400 px down from the top is past the middle of the 470 px height, so the bottom edge
        // wins: y = 470 - 32 = 438.
        assertEquals(R.drawable.ic_floating_btn_bottom, image(button));
        assertEquals(470 - 32, position(button).y);
        // Moving up 238 from y 438 leaves y 200, far from both top and bottom, so a side edge is
        // chosen, here the right one at x = 288.
        drag(button, 0, -238);
        assertEquals(R.drawable.ic_floating_btn_right, image(button));
        assertEquals(320 - 32, position(button).x);
        // Moving left 280 from x 288 reaches x 8, next to the left edge, so x snaps to 0.
        drag(button, -280, 0);
        assertEquals(R.drawable.ic_floating_btn_left, image(button));
        assertEquals(0, position(button).x);
        // Moving up 150 from y 200 gives y 50, now nearest the top, so y snaps to 0.
        drag(button, 0, -150);
        assertEquals(R.drawable.ic_floating_btn_top, image(button));
        assertEquals(0, position(button).y);
        // A drag is no tap: it starts no snip.
        for (Intent started = shadowApp.getNextStartedActivity(); started != null; started = shadowApp.getNextStartedActivity()) {
            assertFalse(started.getComponent().getClassName().equals(SnippingShortcutLaunchActivity.class.getName()));
        }
    }

    @Test
    public void withFloatScreenTheButtonStaysWhereDropped() {
        startShortcuts(0);
        // The flag is stored after the service has started, so it is read when the button is
        // dropped and not only at start.
        MultiProcessPreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("float_screen", true).apply();
        ImageView button = floatingButton();
        int x = position(button).x;
        drag(button, 0, 200);
        assertEquals(R.drawable.ic_floating_btn_center, image(button));
        assertEquals(x, position(button).x);
        // Starting from y 0 at the top, the 200 px drag keeps the button at exactly y 200, with no
        // snapping.
        assertEquals(200, position(button).y);

        MultiProcessPreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("float_screen", false).apply();
        // The toggle broadcast makes the button apply the cleared flag again, and it snaps back to
        // an edge image.
        app.sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_TOGGLE").setPackage(app.getPackageName()));
        idle();
        assertEquals(R.drawable.ic_floating_btn_right, image(button));
    }

    @Test
    public void broadcastsHideAndShowTheButton() {
        startShortcuts(0);
        ImageView button = floatingButton();
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_HIDE").setPackage(app.getPackageName()));
        idle();
        assertEquals(View.GONE, button.getVisibility());
        app.sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_VISIBLE").setPackage(app.getPackageName()));
        idle();
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void notificationBodySnipsAndItsSettingsButtonOpensTheSettings() throws Exception {
        // Type 1 shows only the notification; 311 is the id that notification is posted under.
        ServiceController<SnippingShortcutService> service = startShortcuts(1);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(311);
        notification.contentIntent.send();
        assertEquals(SnippingShortcutLaunchActivity.class.getName(), nextStartedActivity());
        // The notification's custom RemoteViews are inflated into a throwaway parent so that the
        // settings button's click handler can be fired.
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_button_setting_default).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
        // Neither tap stops the shortcut service.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutOverlayPermissionANotificationAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<SnippingShortcutService> service = startShortcuts(0);
        // Without the permission the service stops itself and posts notification 313 instead of a
        // button.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        PendingIntent ask = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(313).contentIntent;
        // The saved intent is the one the PendingIntent would start, read without sending it.
        Intent opened = shadowOf(ask).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        Intent system = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, system.getAction());
        // MainActivity, opened with that intent, forwards at once to the system overlay settings
        // for this package.
        assertEquals("package:" + app.getPackageName(), system.getDataString());
    }

    @Test
    public void stopNotificationOfACaptureStopsItAndShowsTheButton() throws Exception {
        startShortcuts(0);
        ImageView button = floatingButton();
        ServiceController<SnippingService> capture = Robolectric.buildService(SnippingService.class,
                SnippingService.newIntent(app, Activity.RESULT_OK, new Intent())).create().startCommand(0, 1);
        idle();
        // The button hides while a capture is running.
        assertEquals(View.GONE, button.getVisibility());

        assertEquals(312, shadowOf(capture.get()).getLastForegroundNotificationId());
        // The capture runs in the foreground under id 312; sending its notification's content
        // intent stops the capture service and brings the button back.
        shadowOf(capture.get()).getLastForegroundNotification().contentIntent.send();
        idle();
        assertEquals(SnippingService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void shortcutTypesMapToActionsAndUnknownOnesToTheFloatingButton() {
        assertEquals("incredible.apps.snipnshare.ACTION_ONLY_FLOATING", SnippingShortcutService.getAction(0));
        assertEquals("incredible.apps.snipnshare.ACTION_ONLY_NOTIFICATION", SnippingShortcutService.getAction(1));
        assertEquals("incredible.apps.snipnshare.ACTION_SHOW_BOTH", SnippingShortcutService.getAction(2));
        // Any type outside 0 to 2, such as 7, falls back to the floating-button action.
        assertEquals("incredible.apps.snipnshare.ACTION_ONLY_FLOATING", SnippingShortcutService.getAction(7));
    }
}
