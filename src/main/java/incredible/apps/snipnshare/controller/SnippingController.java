/*
 * Drives a single screen snip, from the capture consent result to a saved file, as an app-wide
 * singleton. init fetches the window and projection services and prepares the
 * Pictures/SnippingTools folder. show then puts a selection overlay on screen, and the chosen
 * rectangle starts startShot, which opens a MediaProjection into a virtual display backed by an
 * ImageReader and adds a second overlay. Once that overlay signals through canTakePicture, the
 * next frame is cropped, watermarked, written as a JPEG, scanned into the media store and recorded
 * by FileHelper. The listener hears each stage in that order, and stopping the projection releases
 * the display and reader on a worker thread.
 */
package incredible.apps.snipnshare.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.db.SnapFile;
import incredible.apps.snipnshare.service.SnippingService;
import incredible.apps.snipnshare.utils.PhotoUtils;
import incredible.apps.snipnshare.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SnippingController {

    private static final String DISPLAY_NAME = "screen_shot";
    private static final int VIRTUAL_DISPLAY_FLAGS =
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY |
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    private static final String DIRECTORY_NAME = "SnippingTools";
    private static final SnippingController _instance = new SnippingController();
    /**
     * Names each saved image from the capture time, to the second, between the quoted fixed prefix
     * and the .jpg suffix.
     */
    private static final DateFormat imagefileFormat = new SimpleDateFormat("'Snipping_'yyyy-MM-dd-HH-mm-ss'.jpg'", Locale.US);
    /**
     * Carries work from the reader callback back onto the UI thread, where the overlays and the
     * listener are touched.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    IOnSnippingListener mListener;
    private MediaProjectionManager projectionManager;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader mImageReader;
    private WindowManager mWindowManager;
    private ScreenShortView mScreenShortView;
    private SnippingView mSnippingView;
    private HandlerThread mWorker;
    private Handler mHandler;
    private File outputImageRoot;
    /**
     * Set by startShot and cleared by the capture overlay's onDone, by destroy or by the
     * projection stop cleanup; while it is true, startShot returns early.
     */
    private boolean isScreenShotRunning = false;

    /**
     * Absolute path of the last JPEG written; it is set in the reader callback and read later by
     * the tasks posted to the main thread.
     */
    String outputFile;

    /**
     * Set by the capture overlay's onTakeScreenShot and cleared when the reader listener is built
     * and when a frame is consumed, so each signal saves at most one frame.
     */
    private final AtomicBoolean canTakePicture = new AtomicBoolean(false);

    /**
     * Consent result handed to getMediaProjection; show must run before startShot so that both are
     * set.
     */
    private Intent data;
    private int resultCode;

    public static SnippingController getInstance() {
        return _instance;
    }

    /**
     * If the output folder is missing and can't be created, a toast is shown and onEnd(null, null)
     * is reported instead of onInitialized.
     */
    public void init(IOnSnippingListener listener) {
        mListener = listener;
        mWindowManager = (WindowManager) mListener.getContext().getSystemService(Context.WINDOW_SERVICE);
        projectionManager = (MediaProjectionManager) mListener.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        File outputRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        outputImageRoot = new File(outputRoot, DIRECTORY_NAME);

        if (!outputImageRoot.exists()) {
            if (!outputImageRoot.mkdirs()) {
                Toast.makeText(mListener.getContext(), "Unable to create output directory.\nCannot record screen.", Toast.LENGTH_SHORT).show();
                mListener.onEnd(null, null);
                return;
            }
        }
        mListener.onInitialized();
    }


    /**
     * Keeps the consent result for startShot and adds the full-screen selection overlay. Its
     * onPictureCaptured takes the overlay off synchronously with removeViewImmediate before
     * startShot sets up the projection.
     */
    public void show(int resultCode, Intent data) {
        this.data = data;
        this.resultCode = resultCode;
        mSnippingView = new SnippingView(mListener.getContext()) {
            @Override
            public void onPictureCaptured(Rect rect) {
                if (mSnippingView != null) {
                    mWindowManager.removeViewImmediate(mSnippingView);
                    mSnippingView = null;
                }
                startShot(rect);
            }
        };

        mWindowManager.addView(mSnippingView, SnippingView.createLayoutParams());
        mListener.onStarted();
    }

    /**
     * With nothing started, each step is skipped: null views are left alone, and stopProjection
     * returns when no worker handler exists.
     */
    public void destroy() {
        if (mSnippingView != null) {
            mWindowManager.removeView(mSnippingView);
            mSnippingView = null;
        }

        if (mScreenShortView != null) {
            mWindowManager.removeView(mScreenShortView);
            mScreenShortView = null;
        }

        isScreenShotRunning = false;
        stopProjection();
    }

    /**
     * Runs once per selection: the folder is rechecked, and a call made while a worker exists or a
     * shot is running does nothing. If the listener's state isn't STARTED, everything is torn down
     * and onEnd(null, null) is reported.
     */
    private void startShot(Rect rect) {
        if (!outputImageRoot.exists()) {
            if (!outputImageRoot.mkdirs()) {
                Toast.makeText(mListener.getContext(), "Unable to create output directory.\nCannot take screenshot.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (mWorker != null) return;
        if (isScreenShotRunning) return;

        if (mListener.getState() != SnippingService.STATE.STARTED) {
            destroy();
            mListener.onEnd(null, null);
            return;
        }

        isScreenShotRunning = true;

        // The capture overlay sets canTakePicture to allow the next frame. Its onDone removes the
        // overlay, then clears the worker and the running flag so another startShot may run, and
        // reports onCaptured.
        mScreenShortView = new ScreenShortView(mListener.getContext(), rect) {
            @Override
            public void onTakeScreenShot() {
                Log.e("IMAGE", " value set true at: " + System.currentTimeMillis());
                canTakePicture.set(true);
            }

            @Override
            public void onDone(Bitmap bmp, String pathUsed) {
                if (mScreenShortView != null) {
                    mWindowManager.removeView(mScreenShortView);
                    mScreenShortView = null;
                }
                mWorker = null;
                isScreenShotRunning = false;
                mListener.onCaptured();
            }
        };

        // The worker thread runs the projection stop and cleanup tasks; stopProjection posts to
        // its handler.
        mWorker = new HandlerThread(DISPLAY_NAME);
        mWorker.start();
        mHandler = new Handler(mWorker.getLooper());
        projection = projectionManager.getMediaProjection(resultCode, data);

        Utils.ScreenInfo screenInfo = Utils.getScreenInfo(mListener.getContext());

        // The reader holds at most two RGBA frames at screen size. onImageAvailable closes every
        // image it acquires, since acquiring fails once both slots are held.
        mImageReader = ImageReader.newInstance(screenInfo.width, screenInfo.height, PixelFormat.RGBA_8888, 2);
        display = projection.createVirtualDisplay(DISPLAY_NAME, screenInfo.width, screenInfo.height, screenInfo.density, VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(), null, null);
        if (mImageReader != null) {
            // A null handler delivers frames on the looper of the thread that calls startShot.
            mImageReader.setOnImageAvailableListener(new ImageAvailableListener(mListener.getContext(), screenInfo.width, screenInfo.height, rect), null);
        }
        // The stop callback is registered on the worker handler, so the display and reader are
        // released there.
        projection.registerCallback(new MediaProjectionStopCallback(), mHandler);
        mListener.onCapturing();
        // The overlay is added only after the reader's listener is set; the listener's constructor
        // clears canTakePicture, so a signal given before it would be lost.
        mWindowManager.addView(mScreenShortView, ScreenShortView.createLayoutParams(mListener.getContext()));
    }

    /**
     * Posts projection.stop to the worker, and the projection then calls
     * MediaProjectionStopCallback to clean up. Does nothing if no shot has created a worker
     * handler.
     */
    private void stopProjection() {
        if (mHandler == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (projection != null) {
                    projection.stop();
                }
            }
        });
    }

    /**
     * Callbacks come in lifecycle order: onInitialized from init, onStarted from show, onCapturing
     * once the projection is set up, onCaptured when the capture overlay finishes or capture
     * fails, and onEnd with the stored entry key and media uri, or nulls when there is no result.
     * getState gates startShot.
     */
    public interface IOnSnippingListener {
        SnippingService.STATE getState();

        void onInitialized();

        void onStarted();

        void onCapturing();

        void onCaptured();

        void onEnd(String id, Uri uri);

        Context getContext();
    }

    /**
     * Turns one projected frame into a saved, cropped and watermarked JPEG. Width and height are
     * the screen size given to the reader, and a null rect saves the full screen.
     */
    class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        private final Context context;
        private final int mWidth;
        private final int mHeight;
        private final Rect rect;

        ImageAvailableListener(Context c, int w, int h, Rect r) {
            context = c;
            mHeight = h;
            mWidth = w;
            rect = r;
            // Clears any earlier signal, so only a signal given after this shot's setup triggers a
            // capture.
            canTakePicture.set(false);
        }

        @Override
        public synchronized void onImageAvailable(ImageReader imageReader) {
            Image image = null;
            FileOutputStream fos = null;
            Bitmap bmp = null;
            try {
                image = mImageReader.acquireLatestImage();
                if (image != null && canTakePicture.get()) {
                    canTakePicture.set(false);

                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may carry padding past the visible width. With width 1080, pixel stride
                    // 4 and row stride 4352, the padding is 4352 - 4320 = 32 bytes, so the bitmap
                    // is 1080 + 8 = 1088 pixels wide to take the buffer row for row, and the
                    // full-screen crop trims those 8 again.
                    int rowPadding = rowStride - pixelStride * mWidth;
                    // create bitmap
                    Bitmap sourceBitmap = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
                    sourceBitmap.copyPixelsFromBuffer(buffer);

                    String filename = imagefileFormat.format(new Date());
                    outputFile = new File(outputImageRoot, filename).getAbsolutePath();
                    // write bitmap to a file
                    fos = new FileOutputStream(outputFile);


                    // The selection is cut straight out of the frame; without one, only the
                    // padding columns are dropped.
                    if (rect != null) {
                        bmp = Bitmap.createBitmap(sourceBitmap, rect.left, rect.top, rect.width(), rect.height());
                    } else {
                        bmp = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth() - rowPadding / pixelStride, sourceBitmap.getHeight());
                    }

                    Bitmap watermark = PhotoUtils.watermarkBitmap(context, bmp);
                    // Written at JPEG quality 75 to outputFile; the stream is closed in finally.
                    watermark.compress(Bitmap.CompressFormat.JPEG, 75, fos);

                    sourceBitmap.recycle();

                }
            } catch (Exception e) {
                e.printStackTrace();
                SnippingController.this.destroy();
                // The overlay that would report the capture is gone, so the capture and an end
                // with no result are reported here, and the service stops.
                mListener.onCaptured();
                mListener.onEnd(null, null);
            } finally {
                PhotoUtils.closeQuietly(fos);
                if (image != null) {
                    image.close();
                }
                // bmp is set only once a frame has been cropped, and from then on the projection
                // is stopped, even when a later step threw.
                if (bmp != null) {
                    stopProjection();

                    if (mScreenShortView != null) {
                        // The result goes to the main thread only while the capture overlay is
                        // attached; after destroy, or after a failure that called it, nothing is
                        // posted.
                        if (!bmp.isRecycled()) {

                            final Bitmap result = bmp;

                            mainThread.post(() -> {
                                // destroy() may have removed the overlay since the post; the
                                // picture is still scanned and recorded.
                                if (mScreenShortView != null) {
                                    mScreenShortView.onTaken(result, outputFile);
                                }
                                // Once the scan completes, recording is posted back to the main
                                // thread, where the listener is called.
                                MediaScannerConnection.scanFile(mListener.getContext(), new String[]{outputFile}, null, (s, uri) -> {
                                    mainThread.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A failed scan gives no uri: nothing is recorded, and
                                            // the snip ends with no result.
                                            if (uri == null) {
                                                mListener.onEnd(null, null);
                                                return;
                                            }
                                            String size = result.getWidth() + "X" + result.getHeight();
                                            SnapFile snapFile = new SnapFile(new File(outputFile), size, uri.toString());
                                            // The current time in hex is used as the entry key. The
                                            // key stored, or null when nothing was, is passed to
                                            // onEnd.
                                            String id = Long.toHexString(System.currentTimeMillis());
                                            id = FileHelper.getInstance().addToJsonFile(id, snapFile, false);
                                            mListener.onEnd(id, uri);
                                        }
                                    });
                                });
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs when the projection ends, whether through stopProjection or because the system stopped
     * it.
     */
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Cleanup runs on the worker so it is serialised with the posted stop. Clearing
            // mWorker and the running flag allows the next startShot; the reader's buffers are
            // freed, and the worker ends after this last task.
            mHandler.post(() -> {
                if (display != null) {
                    display.release();
                }
                if (mImageReader != null) {
                    mImageReader.setOnImageAvailableListener(null, null);
                    mImageReader.close();
                }
                // projection is cleared here, so a later posted stop finds nothing to stop.
                projection.unregisterCallback(MediaProjectionStopCallback.this);
                projection = null;
                mWorker = null;
                isScreenShotRunning = false;
                Looper.myLooper().quitSafely();
            });
        }
    }
}
