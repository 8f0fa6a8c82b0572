package stubs;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the media scanner, whose Robolectric shadow never calls back: each scanned file gets
 * a media-store content Uri that opens the file's bytes through the content resolver, and the
 * callback receives it.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    private static long lastId;

    @Resetter
    public static void reset() {
        lastId = 0;
    }

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowContentResolver resolver = Shadow.extract(context.getContentResolver());
        for (String path : paths) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++lastId);
            resolver.registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(new File(path));
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
