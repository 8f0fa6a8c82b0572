package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import incredible.apps.snipnshare.multiprocess.MultiProcessPreferenceManager;
import incredible.apps.snipnshare.service.SnippingShortcutService;

/**
 * The settings on MainActivity, started from the launcher; each choice is stored through the
 * multi-process preferences and read back by the shortcut service.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        FreshProcess.start();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    private Intent nextServiceStart() {
        Intent start = shadowApp.getNextStartedService();
        while (!start.getComponent().getClassName().equals(SnippingShortcutService.class.getName())) {
            start = shadowApp.getNextStartedService();
        }
        return start;
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    @Test
    public void launcherOpensTheSettingsScreenAndStartsTheFloatingButton() {
        MainActivity main = launch().get();
        RadioGroup shortcutType = main.findViewById(R.id.shortcut_type);
        assertTrue(shortcutType.isShown());
        assertEquals(R.id.shortcut_floating, shortcutType.getCheckedRadioButtonId());
        assertTrue(main.findViewById(R.id.float_screen).isShown());
        assertTrue(main.findViewById(R.id.light_theme).isShown());
        assertEquals("incredible.apps.snipnshare.ACTION_ONLY_FLOATING", nextServiceStart().getAction());

        main.findViewById(R.id.btn_snaps).performClick();
        assertEquals(SnapListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortcutTypeIsStoredAndTheServiceShowsIt() {
        MainActivity main = launch().get();
        ServiceController<SnippingShortcutService> service = Robolectric.buildService(SnippingShortcutService.class, nextServiceStart()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        int windowsBefore = windows().size();
        assertEquals(Notification.PRIORITY_MIN, shadowOf(service.get()).getLastForegroundNotification().priority);

        int[] buttons = {R.id.shortcut_both, R.id.shortcut_notification, R.id.shortcut_floating};
        int[] types = {2, 1, 0};
        int[] buttonWindows = {1, 0, 1};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(types[i], MultiProcessPreferenceManager.getDefaultSharedPreferences(app).getInt("shortcut_type", -1));
            Intent start = nextServiceStart();
            assertEquals(SnippingShortcutService.getAction(types[i]), start.getAction());
            service.withIntent(start).startCommand(0, i + 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(windowsBefore - 1 + buttonWindows[i], windows().size());
            assertEquals(311, shadowOf(service.get()).getLastForegroundNotificationId());
            assertEquals(types[i] == 0, shadowOf(service.get()).getLastForegroundNotification().priority == Notification.PRIORITY_MIN);
        }
    }

    @Test
    public void floatScreenIsStoredAndTheButtonReappliesIt() {
        MainActivity main = launch().get();
        ((CompoundButton) main.findViewById(R.id.float_screen)).setChecked(true);
        assertTrue(MultiProcessPreferenceManager.getDefaultSharedPreferences(app).getBoolean("float_screen", false));
        assertTrue(shadowApp.getBroadcastIntents().stream()
                .anyMatch(intent -> "incredible.apps.snipnshare.ACTION_FLOATING_TOGGLE".equals(intent.getAction())));
    }

    @Test
    public void lightThemeIsStoredAndTheScreensUseIt() {
        ActivityController<MainActivity> main = launch();
        assertFalse(isLight(main.get()));
        ((CompoundButton) main.get().findViewById(R.id.light_theme)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isLight(main.get()));
        assertTrue(isLight(Robolectric.buildActivity(SnapListActivity.class).setup().get()));

        FreshProcess.start();
        assertTrue(SnipperApp.isLight);
    }

    private static boolean isLight(android.app.Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void missingOverlayPermissionOrItsRequestOpensTheSystemScreen() {
        Uri thisPackage = Uri.parse("package:" + app.getPackageName());
        Intent fromNotification = new Intent(app, MainActivity.class).putExtra("ask_permission", "android.permission.SYSTEM_ALERT_WINDOW");
        String overlaySettings = Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " " + thisPackage;
        assertTrue(opened(Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get()).contains(overlaySettings));

        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(opened(launch().get()).contains(overlaySettings));

        ShadowSettings.setCanDrawOverlays(true);
        assertFalse(opened(launch().get()).contains(overlaySettings));
    }

    /**
     * The action and data of each activity the given one started.
     */
    private static List<String> opened(MainActivity main) {
        List<String> opened = new ArrayList<>();
        for (Intent intent = shadowOf(main).getNextStartedActivity(); intent != null; intent = shadowOf(main).getNextStartedActivity()) {
            opened.add(intent.getAction() + " " + intent.getData());
        }
        return opened;
    }
}
