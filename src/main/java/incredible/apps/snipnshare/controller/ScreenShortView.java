/*
 * Full-screen overlay that counts down over a selected region and then hands the capture to a
 * subclass. Once attached it shows the countdown, waits one second, fades it out over another,
 * hides both child views and calls onTakeScreenShot. The subclass passes the result to onTaken,
 * which shows the bitmap at the region's corner, shrinks and fades it, then calls onDone.
 */
package incredible.apps.snipnshare.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.snipnshare.R;
import incredible.apps.snipnshare.utils.Utils;

@SuppressLint("WrongConstant")
abstract class ScreenShortView extends FrameLayout {

    /**
     * Used both as the wait before the fade and as the fade length, so the shot comes about two
     * seconds after attachment.
     */
    private static final int COUNTDOWN_DELAY = 1000;

    private final ImageView screenshotView;
    private final TextView countdownView;

    /**
     * Region used to place the countdown and preview; null leaves both at their layout positions.
     */
    private final Rect rect;

    static WindowManager.LayoutParams createLayoutParams(Context context) {
        // FLAG_NOT_TOUCHABLE lets touches reach whatever is below, the layout flags let the window
        // cover the whole screen, and its size comes from Utils.getScreenInfo.
        WindowManager.LayoutParams mLayoutParams =
                new WindowManager.LayoutParams(
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);

        Utils.ScreenInfo screenInfo = Utils.getScreenInfo(context);

        mLayoutParams.width = screenInfo.width;
        mLayoutParams.height = screenInfo.height;

        return mLayoutParams;
    }


    ScreenShortView(Context context, Rect rect) {
        super(context);
        this.rect = rect;
        inflate(context, R.layout.screenshot_view, this);
        screenshotView = findViewById(R.id.screenshot_overlay_image);
        countdownView = findViewById(R.id.screenshot_overlay_countdown);
        // Radius 12 px, offset 2,2, semi-transparent black: a dark drop shadow behind the
        // countdown text.
        countdownView.setShadowLayer(12, 2, 2, 0x77000000);
        if (rect != null) {
            countdownView.setX(rect.left);
            countdownView.setY(rect.top);
            countdownView.setLayoutParams(new LayoutParams(rect.width(), rect.height()));
        }

    }


    public void onTaken(final Bitmap bitmap, final String file) {
        screenshotView.setVisibility(View.VISIBLE);
        if (rect != null) {
            Log.e("onTaken", rect.toShortString());
            screenshotView.setX(rect.left);
            screenshotView.setY(rect.top);
        }
        screenshotView.setImageBitmap(bitmap);
        // After 500 ms the preview shrinks to 40% and half opacity over 1000 ms, then onDone
        // receives the same bitmap and file.
        screenshotView.animate()
                .setStartDelay(500)
                .scaleX(0.4f)
                .scaleY(0.4f)
                .alpha(0.5f)
                .setDuration(1000)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        onDone(bitmap, file);
                    }
                });
    }

    abstract void onDone(Bitmap bitmap, String file);

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The overlay keeps its full-screen size, so the countdown and preview at the selected
        // region stay inside it; the insets are only consumed.
        return insets.consumeSystemWindowInsets();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Attaching to a window starts the countdown, so adding this view through the
        // WindowManager begins the capture sequence.
        onStartClicked();
    }

    abstract void onTakeScreenShot();

    /**
     * Shows the countdown and takes the screenshot once it has run out.
     */
    public void onStartClicked() {
        countdownView.setVisibility(View.VISIBLE);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                countdownComplete();
            }
        }, COUNTDOWN_DELAY);
    }

    private void countdownComplete() {
        // Stops any view animation still running before the property fade starts.
        countdownView.clearAnimation();
        countdownView
                .animate()
                .alpha(0.f)
                .setDuration(COUNTDOWN_DELAY)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        takeScreenShot();
                    }
                });
    }


    protected void takeScreenShot() {

        // Both views are hidden before onTakeScreenShot so neither is showing when the subclass
        // captures the screen.
        countdownView.setVisibility(View.GONE);
        screenshotView.setVisibility(View.GONE);

        onTakeScreenShot();

    }

}
