/*
 * Keeps a draggable floating button in an overlay window owned by a service. addView creates and
 * places the button, marks it added once it is laid out, and registers a receiver for show, hide
 * and snap broadcasts; hide undoes all of that so addView can run again. The touch listener moves
 * the window and records the drag distance that the click listener reads to choose between opening
 * the shortcut activity and snapping to an edge, and update snaps using the display size stored by
 * updateParam.
 */
package incredible.apps.snipnshare.controller;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import incredible.apps.snipnshare.MainActivity;
import incredible.apps.snipnshare.R;
import incredible.apps.snipnshare.SnippingShortcutLaunchActivity;
import incredible.apps.snipnshare.multiprocess.MultiProcessPreferenceManager;

public class FloatingView {

    private  Service mContext;
    private final WindowManager mWindowManager;
    private ImageView mFloatingImage;
    private WindowManager.LayoutParams mLayoutParam;
    private int width = 0;
    private int height;
    /**
     * Set true only by the runnable posted in addView and false in hide; toggle, update and the
     * receiver do nothing while it is false.
     */
    private boolean mAdded = false;
    /**
     * Drag distance of the current gesture, written by the touch listener and read by the click
     * listener, which runs after the UP event.
     */
    private int diffY = 0;
    private int diffX = 0;
    private BroadcastReceiver mRreceiver;
    private long lastPressTime;
    private boolean doublePress;

    public FloatingView(Service context) {
        mContext = context;

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // WRAP_CONTENT window that never takes key focus; the overlay type is
        // TYPE_APPLICATION_OVERLAY above API 25 and TYPE_PHONE otherwise.
        mLayoutParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // Top-start gravity makes x and y offsets from the top-left corner, which the positioning
        // and snapping code assumes.
        mLayoutParam.gravity = Gravity.TOP | Gravity.START;


        updateParam();
    }

    public void toggle() {
        if (null != mContext) {
            if (mAdded) {

                Intent intent = new Intent(mContext, SnippingShortcutLaunchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

            }
        }
    }

    public final void addView() throws Exception {
        if (null == mWindowManager) {
            return;
        }

        // Returning when a button already exists keeps repeat calls from adding a second window or
        // registering the receiver twice.
        if (null != mFloatingImage) {
            return;
        }

        mFloatingImage = new ImageView(mContext);
        mFloatingImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Two thirds across but at least 150 px from the right, a quarter down but at least 100 px
        // from the top: for 1080x1920 that is x = min(720, 930) = 720 and y = max(480, 100) = 480.
        mLayoutParam.x = Math.min((int) (width * 2 / 3f), width - 150);
        mLayoutParam.y = Math.max((int) (height / 4f), 100);

        mWindowManager.addView(mFloatingImage, mLayoutParam);

        // Marking the button added only after it is laid out means update sees real getWidth and
        // getHeight values when it snaps.
        mFloatingImage.post(new Runnable() {
            @Override
            public void run() {
                mAdded = true;
                update();
            }
        });

        try {
            mFloatingImage.setOnTouchListener(new View.OnTouchListener() {
                // Same object as mLayoutParam, so moves made here are the position update later
                // snaps from.
                private WindowManager.LayoutParams paramsF = mLayoutParam;
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(final View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            diffY = 0;
                            diffX = 0;

                            // a second press within 300 ms opens the main screen
                            long currentTime = System.currentTimeMillis();
                            doublePress = currentTime - lastPressTime <= 300;
                            if (doublePress) {
                                Intent myIntent = new Intent(mContext, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(myIntent);

                            }
                            lastPressTime = currentTime;

                            // Moves are measured from the window position and raw screen
                            // coordinates at the press, not from the previous move event.
                            initialX = paramsF.x;
                            initialY = paramsF.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            break;
                        case MotionEvent.ACTION_UP:
                            diffX = (int) (event.getRawX() - initialTouchX);
                            diffY = (int) (event.getRawY() - initialTouchY);

                            mLayoutParam = paramsF;

                            break;
                        case MotionEvent.ACTION_MOVE:
                            diffX = (int) (event.getRawX() - initialTouchX);
                            diffY = (int) (event.getRawY() - initialTouchY);
                            // A 30 px dead zone on both axes keeps small finger jitter from moving
                            // the button; the event is still consumed.
                            if (Math.abs(diffX) < 30 && Math.abs(diffY) < 30) {
                                return true;
                            }

                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                            mFloatingImage.setImageResource(R.drawable.ic_floating_btn_center_big);
                            // updateViewLayout throws if the view is no longer attached, and a
                            // failed move is simply dropped.
                            try {
                                mWindowManager.updateViewLayout(mFloatingImage, paramsF);
                            } catch (Exception e) {
                                //ignore
                            }
                            return true;
                    }

                    // DOWN and UP return false so the ImageView still handles them itself, which
                    // lets the click listener fire after UP with diffX and diffY already set.
                    return false;
                }
            });

            mFloatingImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // diffX and diffY come from the last UP, so a release more than 30 px from the
                    // press counts as a drag and snaps instead of toggling. A double press only
                    // opens the main screen.
                    if (!doublePress && Math.abs(diffX) < 30 && Math.abs(diffY) < 30) {
                        toggle();
                    } else {
                        update();
                    }
                }
            });

        } catch (Exception e) {
            //ignore
        }

        // Acts only once the button is added: VISIBLE shows and snaps it, HIDE sets it GONE
        // without removing the window, TOGGLE re-snaps it.
        mRreceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) {
                    return;
                }
                if (intent.getAction().equals("incredible.apps.snipnshare.ACTION_FLOATING_VISIBLE")) {
                    if (null != mFloatingImage && mAdded) {
                        mFloatingImage.setVisibility(View.VISIBLE);
                        update();
                    }
                }
                if (intent.getAction().equals("incredible.apps.snipnshare.ACTION_FLOATING_HIDE")) {
                    if (null != mFloatingImage && mAdded) {
                        mFloatingImage.setVisibility(View.GONE);
                    }
                } else if (intent.getAction().equals("incredible.apps.snipnshare.ACTION_FLOATING_TOGGLE")) {
                    if (null != mFloatingImage && mAdded) {
                        update();
                    }
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("incredible.apps.snipnshare.ACTION_FLOATING_VISIBLE");
        filter.addAction("incredible.apps.snipnshare.ACTION_FLOATING_TOGGLE");
        filter.addAction("incredible.apps.snipnshare.ACTION_FLOATING_HIDE");
        // Registered on the service context; hide unregisters it, so addView after hide registers
        // a fresh receiver rather than a duplicate.
        mContext.registerReceiver(mRreceiver, filter);
    }


    /**
     * Reads the default display size; calling it again refreshes the values later addView and
     * update calls use.
     */
    public void updateParam() {
        if (null == mWindowManager) {
            return;
        }

        width = mWindowManager.getDefaultDisplay().getWidth();
        height = mWindowManager.getDefaultDisplay().getHeight();

    }

    public void update() {
        if (!mAdded) {
            return;
        }

        // With float_screen set the button stays where it was dropped and only shows the centered
        // image; its window layout is not updated.
        boolean float_screen = MultiProcessPreferenceManager
                .getDefaultSharedPreferences(mContext)
                .getBoolean("float_screen", false);

        if (float_screen) {
            mFloatingImage.setImageResource(R.drawable.ic_floating_btn_center);
        } else {
            // snap to the nearest screen edge: bottom, top, right or left

            if (mLayoutParam.y + mFloatingImage.getHeight() >= height - 50) {
                mFloatingImage.setImageResource(R.drawable.ic_floating_btn_bottom);

                mLayoutParam.y = height - mFloatingImage.getHeight() / 2;
            } else if (mLayoutParam.y + mFloatingImage.getHeight() <= 150) {
                mFloatingImage.setImageResource(R.drawable.ic_floating_btn_top);
                mLayoutParam.y = 0;
            } else if (mLayoutParam.x + mFloatingImage.getWidth() >= width / 2) {
                mFloatingImage.setImageResource(R.drawable.ic_floating_btn_right);
                mLayoutParam.x = width - mFloatingImage.getWidth() / 2;
            } else if (mLayoutParam.x + mFloatingImage.getWidth() <= width / 2) {
                mFloatingImage.setImageResource(R.drawable.ic_floating_btn_left);
                mLayoutParam.x = 0;
            }

            try {
                mWindowManager.updateViewLayout(mFloatingImage, mLayoutParam);
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Does nothing without a button; otherwise clears the view, added flag and receiver so a later
     * addView builds a new button.
     */
    public final void hide() {
        if ((null != mWindowManager) && (null != mFloatingImage)) {
            try {
                mWindowManager.removeViewImmediate(mFloatingImage);
            } catch (Exception e) {
                //ignore
            }
            mFloatingImage = null;
            mAdded = false;
            if (null != mRreceiver) {
                mContext.unregisterReceiver(mRreceiver);
            }
            mRreceiver = null;

        }
    }

    public final boolean isAdded() {

        return mAdded;
    }
}
