/*
 * Provides a full-screen translucent overlay on which the user drags out a rectangle to snip.
 * Touch events feed onActionDown, onActionMove and onActionUp, which keep the start and end points
 * and a path for the current rectangle. onDraw clears that rectangle to full transparency,
 * outlines it with a dashed red line and marks both corners with plus signs, or shows two hint
 * lines while nothing is drawn. Releasing a large enough drag hands the sorted rectangle to the
 * subclass's onPictureCaptured.
 */
package incredible.apps.snipnshare.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import incredible.apps.snipnshare.R;

public abstract class SnippingView extends View {

    private Paint textPaint = new Paint();
    private Paint plusPaint = new Paint();
    private Paint clearPaint = new Paint();

    private final String text;
    private final String text1;

    /**
     * Half-length of each plus arm, the gap between the two hint lines, and the minimum width and
     * height of an accepted selection, all in pixels.
     */
    private final int plusOffset = 30;


    private Paint mPaint;

    /**
     * True between a down and its up; move and up events that arrive without it are ignored.
     */
    private boolean isDown = false;

    /**
     * A start of (0, 0) marks that no selection is active: onActionDown then begins a new path,
     * and onDraw hides the plus marks.
     */
    private float startX = 0;
    private float startY = 0;
    private float lastX = 0;
    private float lastY = 0;

    private Path mPath = new Path();

    abstract void onPictureCaptured(Rect rect);

    /**
     * Uses TYPE_APPLICATION_OVERLAY above API 25 and TYPE_SYSTEM_ALERT below it; the window never
     * takes focus and has a translucent pixel format.
     */
    public static WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams overlayViewParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        return overlayViewParams;
    }

    public SnippingView(Context context) {
        super(context);
        text = context.getString(R.string.hint_text1);
        text1 = context.getString(R.string.hint_text2);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        mPaint = createPaint();

        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setAntiAlias(true);
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR erases whatever has been drawn under the rectangle, including the tint, so the
        // selected area is left uncovered.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        plusPaint.setAntiAlias(true);
        plusPaint.setColor(Color.WHITE);
        plusPaint.setStrokeWidth(8);
        plusPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.RED);
        textPaint.setShadowLayer(6, 1, 1, 0x77000000);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(26);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A light white wash at alpha 0x40 covers the screen, and the selection is then cut out of
        // it.
        canvas.drawColor(0x40FFFFFF);
        if (mPath.isEmpty()) {
            drawText(canvas);
        } else {
            canvas.drawRect(startX, startY, lastX, lastY, clearPaint);
            canvas.drawPath(mPath, mPaint);

            // once a start position is captured, draw a plus at the start and end positions
            if (startX > 0 || startY > 0) {
                canvas.drawLine(startX - plusOffset, startY, startX + plusOffset, startY, plusPaint);
                canvas.drawLine(startX, startY - plusOffset, startX, startY + plusOffset, plusPaint);
                canvas.drawLine(lastX - plusOffset, lastY, lastX + plusOffset, lastY, plusPaint);
                canvas.drawLine(lastX, lastY - plusOffset, lastX, lastY + plusOffset, plusPaint);
            }
        }
    }

    /**
     * Clears the drawn rectangle so the next draw shows the hint text. It doesn't invalidate the
     * view itself; the invalidate in onTouchEvent follows the call from onActionUp.
     */
    public void reset() {
        mPath.reset();
    }

    private void drawText(Canvas canvas) {
        float textLocationY = canvas.getHeight() * 0.8f;
        float textWidth = textPaint.measureText(text);
        float textWidth1 = textPaint.measureText(text1);
        // Text is centre-aligned, so x is its middle. For text narrower than the canvas this is
        // the canvas middle: width 1080 and text 400 give |540 - 200| + 200 = 540. Wider text
        // moves it right: text 1200 gives |540 - 600| + 600 = 660.
        float textLocationX = Math.abs(canvas.getWidth() / 2f - textWidth / 2) + textWidth / 2;
        float textLocationX1 = Math.abs(canvas.getWidth() / 2f - textWidth1 / 2) + textWidth1 / 2;

        canvas.drawText(text, textLocationX, textLocationY, textPaint);
        canvas.drawText(text1, textLocationX1, textLocationY + plusOffset, textPaint);
    }

    private Path createPath(MotionEvent event) {
        Path path = new Path();
        this.startX = event.getX();
        this.startY = event.getY();
        // The end starts at the start, so a redraw before the first move marks only this point.
        this.lastX = startX;
        this.lastY = startY;
        path.moveTo(startX, startY);
        return path;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                onActionDown(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onActionMove(event);
                break;
            }
            case MotionEvent.ACTION_UP: {
                onActionUp(event);
                break;
            }
        }
        // Tell the View to redraw the Canvas
        invalidate();
        // Returning true keeps the gesture's later move and up events coming to this view.
        return true;
    }

    private void onActionMove(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        if (!isDown) return;
        this.lastX = x;
        this.lastY = y;
        Path path = new Path();
        // The outline is rebuilt from the start to the current point on every move, so mPath holds
        // only one rectangle at a time.
        path.addRect(startX, startY, lastX, lastY, Path.Direction.CCW);
        updateHistory(path);
    }

    private void onActionUp(MotionEvent event) {
        if (isDown) {
            float x = event.getX();
            float y = event.getY();
            // The rect is sorted, so a drag up or to the left selects the same region as the
            // opposite drag.
            Rect localRect = new Rect((int) startX, (int) startY, (int) x, (int) y);
            localRect.sort();

            // The start is zeroed before the callback, so the next down begins a fresh selection.
            startX = 0;
            startY = 0;
            lastX = 0;
            lastY = 0;
            isDown = false;

            // Drags under 30 pixels in either direction are dropped: a 100 by 20 drag resets the
            // view and captures nothing.
            if (localRect.width() < plusOffset || localRect.height() < plusOffset) {
                reset();
            } else {
                onPictureCaptured(localRect);
            }
        }
    }

    /**
     * The outline is drawn by stamping a 20 by 5 rectangle every 30 pixels along the path, rotated
     * to follow it, in red with a white shadow.
     */
    private Paint createPaint() {
        Paint paintItem = new Paint();
        paintItem.setAntiAlias(true);
        paintItem.setStyle(Paint.Style.STROKE);
        paintItem.setStrokeWidth(-1.f);
        paintItem.setStrokeCap(Paint.Cap.ROUND);
        paintItem.setStrokeJoin(Paint.Join.MITER);
        Path path = new Path();
        path.addRect(0, 0, 20f, 5f, Path.Direction.CW);
        paintItem.setPathEffect(new PathDashPathEffect(path, 30f, 30f, PathDashPathEffect.Style.ROTATE));
        paintItem.setColor(Color.RED);
        paintItem.setShadowLayer(3f, 1f, 1f, Color.WHITE);
        return paintItem;
    }

    private void updateHistory(Path path) {
        mPath.reset();
        mPath.addPath(path);
    }

    private void onActionDown(MotionEvent event) {
        // A down that finds a start already set, left by a gesture that never reached up, keeps
        // that start and resumes the drag from it.
        if (startX == 0 && startY == 0) {
            updateHistory(createPath(event));
            isDown = true;
        } else {
            isDown = true;
        }
    }
}
