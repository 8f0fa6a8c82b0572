package stubs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the media scanner, whose Robolectric shadow never calls back: each scanned image is
 * entered into Robolectric's media store with its path, and the callback receives its content Uri,
 * which opens the file through the content resolver.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ContentResolver resolver = context.getContentResolver();
        for (String path : paths) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The store makes a path of its own; the scanner records where the file is.
            values.clear();
            values.put(MediaStore.MediaColumns.DATA, path);
            resolver.update(uri, values, null, null);
            // Android calls back later on another thread. Here the callback runs before scanFile
            // returns.
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
