package incredible.apps.snipnshare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Scaling down to a sixteenth and back up with filtering averages each pixel with its
     * neighbours.
     */
    public static Bitmap blur(Context context, Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 16), Math.max(1, bitmap.getHeight() / 16), true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /**
     * The real size of the display in pixels, decorations included, and its density in dpi.
     */
    public static ScreenInfo getScreenInfo(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return new ScreenInfo(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
    }

    public static class ScreenInfo {
        public final int width;
        public final int height;
        public final int density;

        ScreenInfo(int width, int height, int density) {
            this.width = width;
            this.height = height;
            this.density = density;
        }
    }
}
