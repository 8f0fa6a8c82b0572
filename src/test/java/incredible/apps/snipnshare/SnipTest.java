/*
 * Tests the whole snip flow, from the launch activity's capture request to the saved, recorded and
 * opened picture, along with its failure paths and the other entry points. startCapture feeds a
 * result to the launch activity and, if a service start follows, runs that service. The tests find
 * the selection overlay as the newest window, drag over it, and move the main looper's clock
 * forward so the countdown and the capture run. snipFourColours paints a known screen into the
 * stub capture shadow, so that the saved JPEG can be checked region by region and colour by
 * colour.
 */
package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import incredible.apps.snipnshare.controller.SnippingView;
import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.db.SnapFile;
import incredible.apps.snipnshare.service.SnippingService;
import incredible.apps.snipnshare.service.SnippingTileService;
import stubs.ShadowScreenCapture;

/**
 * Snipping: the launch activity asks for screen capture, the service shows the selection
 * overlay, a drag picks the region, and the next frame of it is saved, recorded and opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnipTest {
    /**
     * Application context for building service intents and reading strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FreshProcess.start();
    }

    /**
     * Runs the launch activity, answers the capture request and starts the service it asks for.
     */
    private ServiceController<SnippingService> startCapture(int result) {
        // Setup makes the launch activity ask for a result; receiveResult answers that request
        // with the given code and an empty data intent.
        ShadowActivity launch = shadowOf(Robolectric.buildActivity(SnippingShortcutLaunchActivity.class).setup().get());
        launch.receiveResult(launch.getNextStartedActivityForResult().intent, result, new Intent());
        // Any service start the answer caused is taken from the application shadow; null means
        // none was asked for.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return start == null ? null : Robolectric.buildService(SnippingService.class, start).create().startCommand(0, 1);
    }

    private static List<View> windows(Context context) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        // The views the given context's window manager has added, in the order they were added.
        return windowManager.getViews();
    }

    /**
     * Times 0, 10 and 20 keep the events in order; only the down and end points count, so there is
     * no path in between.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static File snipFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SnippingTools");
    }

    private static File[] savedFiles() {
        // listFiles returns null when the folder does not exist, and that is read as no files.
        File[] files = snipFolder().listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Shows four colours on the screen that meet at (150, 200), drags over the overlay and
     * checks that the one saved picture holds the region's four parts, each 100 px on a side.
     */
    private ServiceController<SnippingService> snipFourColours(float fromX, float fromY, float toX, float toY) {
        // Screen 320 x 470 px. Red is (0,0)-(150,200), blue (150,0)-(320,200), green
        // (0,200)-(150,470) and magenta (150,200)-(320,470); for i = 3 the rectangle is left 150,
        // top 200, right 150 + 170 = 320, bottom 200 + 270 = 470.
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        Paint paint = new Paint();
        int[] colours = {Color.RED, Color.BLUE, Color.GREEN, Color.MAGENTA};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colours[i]);
            canvas.drawRect(i % 2 * 150, i / 2 * 200, 150 + i % 2 * 170, 200 + i / 2 * 270, paint);
        }
        // The stub shadow is given this bitmap before the service starts, so the capture finds it.
        ShadowScreenCapture.setScreen(screen);

        ServiceController<SnippingService> service = startCapture(Activity.RESULT_OK);
        List<View> windows = windows(service.get());
        // The selection overlay is the newest window once the service has started.
        SnippingView overlay = (SnippingView) windows.get(windows.size() - 1);
        drag(overlay, fromX, fromY, toX, toY);
        // Ending the drag removes the selection overlay, and a countdown window takes its place.
        assertFalse(windows(service.get()).contains(overlay));
        windows = windows(service.get());
        View countdown = windows.get(windows.size() - 1);
        // Five seconds of main-looper time let the countdown end and the frame be captured and
        // saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The countdown's overlay covers the whole screen, where the region may lie.
        assertEquals(470, countdown.getLayoutParams().height);

        File[] files = savedFiles();
        assertEquals(1, files.length);
        // A drag from (50,100) to (250,300) gives a 200 x 200 region, and the colours meet at
        // (100,100) in its own coordinates.
        Bitmap snip = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(200, snip.getWidth());
        assertEquals(200, snip.getHeight());
        assertColour(Color.RED, snip.getPixel(50, 50));
        assertColour(Color.BLUE, snip.getPixel(150, 50));
        // Point (50,130) in the snip is (100,230) on the screen, below y 200, so it is green.
        assertColour(Color.GREEN, snip.getPixel(50, 130));
        assertColour(Color.MAGENTA, snip.getPixel(150, 150));
        return service;
    }

    @Test
    public void draggedRegionIsSavedRecordedAndOpenedInTheEditor() throws InterruptedException {
        ServiceController<SnippingService> service = snipFourColours(50, 100, 250, 300);
        File[] files = savedFiles();
        // The name is "Snipping_", then digits and dashes, then ".jpg".
        assertTrue(files[0].getName().matches("Snipping_[-0-9]+\\.jpg"));
        Bitmap snip = BitmapFactory.decodeFile(files[0].getPath());
        // The watermark's white letters stand on the green in the bottom left corner.
        int light = 0;
        // The strip x 0-99, y 180-199 covers 2000 pixels of green, whose blue channel is near 0;
        // more than 50 pixels with blue above 100 means light letters are drawn there.
        for (int x = 0; x < 100; x++) {
            for (int y = 180; y < 200; y++) {
                light += Color.blue(snip.getPixel(x, y)) > 100 ? 1 : 0;
            }
        }
        assertTrue(String.valueOf(light), light > 50);

        List<SnapFile> snaps = FileHelper.getInstance().getAllList();
        assertEquals(1, snaps.size());
        assertEquals("200X200", snaps.get(0).getResolution());
        assertEquals(files[0].getAbsolutePath(), snaps.get(0).getPath());
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the new record's id as its "id" extra.
        assertEquals(snaps.get(0).id, editor.getStringExtra("id"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The capture's worker thread ends with it.
        BooleanSupplier workerEnded = () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("screen_shot"));
        FreshProcess.waitUntil(workerEnded);
        assertTrue(workerEnded.getAsBoolean());
    }

    private static void assertColour(int expected, int actual) {
        // Each channel may differ by under 40, which leaves room for JPEG loss; the message shows
        // the pixel in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void dragUpAndLeftSavesTheSameRegion() {
        // The reversed drag gives the same rectangle, so the same four checks pass.
        snipFourColours(250, 300, 50, 100);
    }

    @Test
    public void refusedCaptureStartsNoService() {
        // A refused capture request leads to no service start, so startCapture returns null.
        assertNull(startCapture(Activity.RESULT_CANCELED));
    }

    @Test
    public void dragUnder30PxOnASideCapturesNothing() {
        ServiceController<SnippingService> service = startCapture(Activity.RESULT_OK);
        List<View> windows = windows(service.get());
        View overlay = windows.get(windows.size() - 1);
        // The drag is 25 px wide (75 - 50), under 30, so it is ignored although it is 200 px tall.
        drag(overlay, 50, 100, 75, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The overlay stays up, nothing is written, and the service keeps running for another try.
        assertTrue(windows(service.get()).contains(overlay));
        assertEquals(0, savedFiles().length);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void shotThatCannotBeWrittenStopsTheService() {
        ServiceController<SnippingService> service = startCapture(Activity.RESULT_OK);
        List<View> windows = windows(service.get());
        drag(windows.get(windows.size() - 1), 50, 100, 250, 300);
        // The folder is gone when the frame is to be written.
        assertTrue(snipFolder().delete());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(0, savedFiles().length);
        // With the folder gone nothing is saved, and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startWithoutAnAllowedCaptureStopsTheService() {
        // Three starts: one with no capture result, one with a cancelled result, and a bare intent
        // with no extras.
        Intent[] starts = {SnippingService.newIntent(app), SnippingService.newIntent(app, Activity.RESULT_CANCELED, new Intent()),
                new Intent(app, SnippingService.class)};
        for (Intent start : starts) {
            ServiceController<SnippingService> service = Robolectric.buildService(SnippingService.class, start).create().startCommand(0, 1);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        }
    }

    @Test
    public void tileAndLegacyShortcutStartTheLaunchActivity() {
        SnippingTileService tile = Robolectric.buildService(SnippingTileService.class).create().get();
        tile.onStartListening();
        // When listening starts, the tile shows as active; a click starts a snip.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SnippingShortcutLaunchActivity.class.getName(), started.getComponent().getClassName());

        Activity configure = Robolectric.buildActivity(SnippingShortcutConfigureActivity.class).setup().get();
        // The configure activity returns a shortcut named with the app's shortcut name whose
        // intent launches a snip, and it finishes at once.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        Intent result = shadowOf(configure).getResultIntent();
        assertEquals(app.getString(R.string.shortcut_name), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SnippingShortcutLaunchActivity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(configure.isFinishing());
    }
}
