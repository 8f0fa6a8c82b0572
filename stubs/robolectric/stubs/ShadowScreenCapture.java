package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/**
 * Stand-in for the screen-capture device, which Robolectric does not have: a projection whose
 * virtual display shows the screen's content (a bitmap set with setScreen) on an ImageReader's
 * surface, one frame every FRAME_MILLIS on the main looper while the projection runs. The reader
 * hands out the latest frame as an Image with one plane of RGBA pixels.
 */
public class ShadowScreenCapture {
    private static final int FRAME_MILLIS = 16;
    private static Bitmap screen;

    /**
     * What the screen shows; a blank screen when it is not set.
     */
    public static void setScreen(Bitmap content) {
        screen = content;
    }

    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        /**
         * As the system does, a projection only for an allowed request.
         */
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            return resultCode == Activity.RESULT_OK && resultData != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        private MediaProjection.Callback callback;
        private Handler callbackHandler;
        private volatile boolean stopped;

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            this.callback = callback;
            this.callbackHandler = handler != null ? handler : new Handler(Looper.myLooper());
        }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) {
            this.callback = null;
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback displayCallback, Handler handler) {
            final ScreenSurface target = (ScreenSurface) surface;
            final Handler main = new Handler(Looper.getMainLooper());
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {
                        target.reader.show(screen);
                        main.postDelayed(this, FRAME_MILLIS);
                    }
                }
            });
            return Shadow.newInstanceOf(VirtualDisplay.class);
        }

        @Implementation
        protected void stop() {
            stopped = true;
            final MediaProjection.Callback stopCallback = callback;
            if (stopCallback != null) {
                callbackHandler.post(stopCallback::onStop);
            }
        }
    }

    @Implements(ImageReader.class)
    public static class ShadowScreenReader {
        @RealObject
        private ImageReader reader;
        private final ScreenSurface surface = new ScreenSurface(this);
        private ImageReader.OnImageAvailableListener listener;
        private Handler handler;
        private Bitmap frame;

        @Resetter
        public static void reset() {
            screen = null;
        }

        @Implementation
        protected Surface getSurface() {
            return surface;
        }

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler != null ? handler : new Handler(Looper.myLooper());
        }

        /**
         * A new frame, scaled to the reader's size as a virtual display of another size would show it.
         */
        synchronized void show(Bitmap content) {
            frame = content == null ? Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888)
                    : Bitmap.createScaledBitmap(content, reader.getWidth(), reader.getHeight(), true);
            final ImageReader.OnImageAvailableListener available = listener;
            if (available != null) {
                handler.post(() -> available.onImageAvailable(reader));
            }
        }

        /**
         * The newest frame not yet taken, or null.
         */
        @Implementation
        protected synchronized Image acquireLatestImage() {
            // Android's ImageReader throws IllegalStateException once maxImages images are held
            // unclosed; this stub hands out a new image however many are still open.
            if (frame == null) {
                return null;
            }
            Image image = new ScreenImage(frame, reader.getImageFormat());
            frame = null;
            return image;
        }
    }

    private static class ScreenSurface extends Surface {
        private final ShadowScreenReader reader;

        ScreenSurface(ShadowScreenReader reader) {
            this.reader = reader;
        }
    }

    private static class ScreenImage extends Image {
        private final int width;
        private final int height;
        private final int format;
        private final long timestamp = System.nanoTime();
        private final ByteBuffer pixels;

        ScreenImage(Bitmap frame, int format) {
            width = frame.getWidth();
            height = frame.getHeight();
            this.format = format;
            pixels = ByteBuffer.allocate(frame.getByteCount());
            frame.copyPixelsToBuffer(pixels);
            pixels.rewind();
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    // Rows here are packed with no padding, whereas on a device the row stride may
                    // exceed width times 4.
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }

        /**
         * Does nothing in this stub, so the image stays readable; Android's Image.close releases
         * the buffer, and any later call on the image throws IllegalStateException.
         */
        @Override
        public void close() {
        }
    }
}
