package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * The rating and pro prompts that MainActivity schedules or offers in its menu, and the web page
 * screen that feedback opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    private static final long DAY = 24 * 60 * 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FreshProcess.start();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Opens the rating dialog from the menu, picks the stars with the keys after the hint and
     * rates; returns what the app then opened.
     */
    private static Intent rate(MainActivity main, int stars) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
        Dialog dialog = shown();
        View rateNow = dialog.findViewById(R.id.btn_rate_now);
        RatingBar bar = dialog.findViewById(R.id.rating_bar);
        // The hint's sweep takes no touch, and a rating that the app sets leaves the button off.
        assertTrue(bar.isIndicator());
        idleFor(3000);
        assertFalse(bar.isIndicator());
        bar.setRating(stars);
        assertFalse(rateNow.isEnabled());
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(stars, bar.getRating(), 0);
        assertTrue(rateNow.isEnabled());
        rateNow.performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_thanks_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_rate_title).getVisibility());
        idleFor(2000);
        assertNull(shown());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void freshInstallShowsNothingFirstAndTheProDialogOnTheSecondLaunch() {
        launch();
        assertNull(shown());
        assertEquals(1, app.getSharedPreferences("review", Context.MODE_PRIVATE).getInt("app_launch_count", 0));

        FreshProcess.start();
        launch();
        assertTrue(shown().findViewById(R.id.rating_bar) == null);
    }

    @Test
    public void highRatingOpensTheStoreListingOrItsWebPage() {
        MainActivity main = launch();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), rate(main, 5).getData());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(web, rate(main, 4).getData());
    }

    @Test
    public void lowRatingAsksForFeedbackByEmailOfflineOrOnTheWebPage() {
        MainActivity main = launch();
        Intent web = rate(main, 3);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.app-vendor.example/feedback/", web.getStringExtra("page"));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent chooser = rate(main, 1);
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@app-vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void proDialogOpensTheProListingOrCloses() {
        MainActivity main = launch();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_pro));
        Dialog pro = shown();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
        assertSame(pro, shown());
        pro.findViewById(R.id.btn_rate_later).performClick();
        assertNull(shown());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_pro));
        shown().findViewById(R.id.btn_rate_now).performClick();
        assertEquals(View.VISIBLE, shown().findViewById(R.id.tv_thanks_title).getVisibility());
        idleFor(3000);
        assertNull(shown());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName() + ".pro"), shadowOf(main).getNextStartedActivity().getData());
    }

    /**
     * Launches with the given counters and tells which dialog shows: "rate", "pro" or "none".
     */
    private String scheduled(int count, long sinceRate, long sincePro) {
        if (shown() != null) {
            shown().dismiss();
        }
        long now = System.currentTimeMillis();
        app.getSharedPreferences("review", Context.MODE_PRIVATE).edit().putInt("app_launch_count", count)
                .putLong("last_rate_time", now - sinceRate).putLong("last_pro_time", now - sincePro).commit();
        launch();
        return shown() == null ? "none" : shown().findViewById(R.id.rating_bar) != null ? "rate" : "pro";
    }

    @Test
    public void scheduleFollowsTheCountersAndTimes() {
        // A day after the last prompt: every tenth launch from the third.
        assertEquals("rate", scheduled(13, 2 * DAY, 0));
        assertEquals("none", scheduled(14, 2 * DAY, 2 * DAY));
        // Within a day: every 25th launch from the fifth, on the first check of a process only.
        FreshProcess.start();
        assertEquals("rate", scheduled(30, 0, 0));
        assertEquals("none", scheduled(30, 0, 0));
        // The pro prompt: every eleventh launch from the second, a day after the last one.
        assertEquals("pro", scheduled(12, 0, 2 * DAY));
        assertEquals("none", scheduled(12, 0, 0));
    }

    @Test
    public void webActivityShowsTheGivenPageUnderItsTitle() {
        Intent intent = new Intent(app, WebActivity.class).putExtra("page", "http://www.app-vendor.example/feedback/").putExtra("title", "Send Feedback");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Send Feedback", web.getTitle());
        WebView page = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.app-vendor.example/feedback/", shadowOf(page).getLastLoadedUrl());
    }
}
