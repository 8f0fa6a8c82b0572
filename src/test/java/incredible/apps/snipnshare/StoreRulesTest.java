/*
 * Robolectric tests of how FileHelper names, updates, lists and removes stored snips, how SnapFile
 * picks a link or a local path and an error string, and how PhotoUtils shrinks and rotates a
 * picture while decoding it. Every snip comes from snap(), an empty file in the app's files
 * directory, and all tests share that directory and the FileHelper singleton. The exact list sizes
 * asserted assume the store is empty when each test starts, after FreshProcess.start() has run in
 * setUp.
 */
package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.db.SnapFile;
import incredible.apps.snipnshare.utils.PhotoUtils;

/**
 * The rules that saving, listing and showing snips rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final FileHelper store = FileHelper.getInstance();

    @Before
    public void setUp() {
        FreshProcess.start();
    }

    private SnapFile snap(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        file.createNewFile();
        return new SnapFile(file, "10X10", "content://media/external/images/media/1");
    }

    @Test
    public void takenIdsGetSuffixesAndEntriesAreUpdatedAndRemoved() throws IOException {
        SnapFile snap = snap("a.jpg");
        // A taken id gets a digit appended to the last id tried, so the third call gives a12 (a1
        // with 2 added), not a2.
        assertEquals("a", store.addToJsonFile("a", snap, true));
        assertEquals("a1", store.addToJsonFile("a", snap, true));
        assertEquals("a12", store.addToJsonFile("a", snap, true));
        // With false the taken id a is used as given, and four adds still leave three entries, so
        // the entry for a is replaced rather than added again.
        assertEquals("a", store.addToJsonFile("a", snap, false));
        assertEquals(3, store.getAllList().size());

        assertTrue(store.updateLink("a1", "https://example.com/a"));
        assertEquals("https://example.com/a", store.getSnapFileById("a1").getLink());
        assertFalse(store.updateLink("b", "https://example.com/b"));

        store.removeEntryFromJsonFile("a");
        assertNull(store.getSnapFileById("a"));
        assertEquals(2, store.getAllList().size());
    }

    @Test
    public void listSkipsMissingFilesPutsTheNewestFirstAndReadsACorruptDatabaseAsEmpty() throws IOException {
        store.addToJsonFile("old", snap("old.jpg"), true);
        SnapFile gone = snap("gone.jpg");
        store.addToJsonFile("gone", gone, true);
        // The entry stays in the store while its file is deleted, so getAllList has to skip it,
        // leaving two snips instead of three.
        new File(gone.getPath()).delete();
        store.addToJsonFile("new", snap("new.jpg"), true);
        List<SnapFile> snaps = store.getAllList();
        assertEquals(2, snaps.size());
        assertEquals("new", snaps.get(0).id);
        assertEquals("old", snaps.get(1).id);

        // This assumes the store keeps its entries in snap_db2 in the files directory; text there
        // that is not JSON must read as an empty store rather than throw.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "snap_db2"))) {
            out.write("{not json".getBytes());
        }
        assertTrue(store.getAllList().isEmpty());
        assertNull(store.getSnapFileById("new"));
        // Nothing can be added to it, and no id says otherwise.
        assertNull(store.addToJsonFile("x", snap("x.jpg"), true));
    }

    @Test
    public void onlyAnHttpLinkIsShownAndEachMarkerHasItsError() throws Exception {
        JSONObject json = snap("l.jpg").getJSON();
        // JSONObject.put returns the same object, so every SnapFile below is built from this one
        // JSON with only its link changed.
        assertEquals("https://example.com/l", new SnapFile(json.put("link", "https://example.com/l"), "l").getLinkOrPath());
        String[] markers = {"INTERNET_ERROR", "FILE_ERROR", "DISABLED_ERROR", ""};
        int[] errors = {R.string.error_link_generating_network, R.string.error_link_generating_file,
                R.string.error_link_generating_disabled, R.string.error_link_generating};
        // Every marker, the empty one too, makes getLinkOrPath show the stored path instead, and
        // picks the error string at the same index.
        for (int i = 0; i < markers.length; i++) {
            SnapFile marked = new SnapFile(json.put("link", markers[i]), "l");
            assertEquals(json.getString("path"), marked.getLinkOrPath());
            assertEquals(errors[i], marked.getError());
        }
    }

    @Test
    public void picturesAreSubsampledWithinTheBoundAndTurnedUpright() throws IOException {
        File file = new File(app.getFilesDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bitmap small = PhotoUtils.decodeSampledBitmapFromUriWithRotated(app, Uri.fromFile(file), 100);
        // Halving 300 once leaves 150, still over the bound of 100, and halving again gives 75 by
        // 50.
        assertEquals(75, small.getWidth());
        assertEquals(50, small.getHeight());

        ExifInterface exif = new ExifInterface(file.getPath());
        // Rotated 90 degrees under a bound of 1000, no side needs shrinking, so only width and
        // height swap, to 200 by 300.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap upright = PhotoUtils.decodeSampledBitmapFromUriWithRotated(app, Uri.fromFile(file), 1000);
        assertEquals(200, upright.getWidth());
        assertEquals(300, upright.getHeight());

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("no picture".getBytes());
        }
        // Bytes that are no picture give null.
        assertNull(PhotoUtils.decodeSampledBitmapFromUriWithRotated(app, Uri.fromFile(file), 1000));
    }
}
