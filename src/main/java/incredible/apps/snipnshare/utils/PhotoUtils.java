package incredible.apps.snipnshare.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import incredible.apps.snipnshare.R;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class PhotoUtils {
    private static final int MAX_SIZE = 2048;

    public static int getMaxSize() {
        return MAX_SIZE;
    }

    /**
     * Decodes at the smallest power-of-two subsampling that keeps both sides within maxSize, then
     * turns the picture upright by its EXIF orientation. Returns null when it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromUriWithRotated(Context context, Uri uri, int maxSize) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        closeQuietly(in);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > maxSize || options.outHeight / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = resolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        closeQuietly(in);
        if (bitmap == null) {
            return null;
        }

        in = resolver.openInputStream(uri);
        int degrees = new ExifInterface(in).getRotationDegrees();
        closeQuietly(in);
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns a copy with the app's name drawn in its bottom left corner.
     */
    public static Bitmap watermarkBitmap(Context context, Bitmap bitmap) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
        new Canvas(result).drawText(context.getString(R.string.app_name), 4, result.getHeight() - 4, paint);
        return result;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
