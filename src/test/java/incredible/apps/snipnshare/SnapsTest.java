/*
 * Tests the snip editor and the list of saved snips, working on files and records that storeSnip
 * writes the way a snip is stored. Each stored JPEG is registered with the media scanner and
 * recorded through FileHelper, and the record's id is what the editor and the list use. Views that
 * load images or rows in the background are awaited with FreshProcess.waitUntil before any
 * assertion. Popup menus and dialogs are driven through Robolectric's shadows, and started
 * activities are popped from each activity's own shadow.
 */
package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.db.SnapFile;

/**
 * Native graphics mode gives real pixel data, so bitmaps encode as JPEG and decode back with their
 * true sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FreshProcess.start();
    }

    /**
     * Saves a JPEG of the given size and colour, scans it and records it, as a snip is stored.
     */
    static SnapFile storeSnip(String name, int width, int height, int colour) throws IOException {
        // Same folder as the one the snipping service writes to.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SnippingTools");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A JPEG at quality 75; the record stores the requested size, not one read back from
            // the file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
        }
        // A one-element array lets the scan listener hand out the content URI; it is read right
        // after scanFile, so the listener must have run by then.
        Uri[] uri = new Uri[1];
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{file.getPath()}, null, (path, scanned) -> uri[0] = scanned);
        // The key is the current nanoTime in hex, and the resolution is written as width, a
        // capital X, then height, for example 200X100. The id that comes back is used to read the
        // stored record again.
        String id = FileHelper.getInstance().addToJsonFile(Long.toHexString(System.nanoTime()), new SnapFile(file, width + "X" + height, uri[0].toString()), true);
        return FileHelper.getInstance().getSnapFileById(id);
    }

    private Intent nextStarted(Activity activity) {
        // Pops the next activity started from this activity, not from the application.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent chosen(Intent chooser) {
        // Fails unless the intent is a chooser, then returns the intent wrapped inside it.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void clickMenuItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the newest popup's click listener directly with the item found by id, without
        // showing the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rows(Activity list) {
        // Counts the ListView's child views, that is the rows laid out, not the adapter's entries.
        return ((ListView) list.findViewById(R.id.list)).getChildCount();
    }

    @Test
    public void editorShowsTheSnipOverItsBlurAndSharesIt() throws Exception {
        SnapFile snap = storeSnip("a.jpg", 200, 100, Color.RED);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntent(app, snap.id)).setup().get();
        ImageView image = editor.findViewById(R.id.image_screenshot);
        // The snip loads in the background, so the test waits for the drawable before it measures
        // it.
        FreshProcess.waitUntil(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(100, shown.getHeight());
        Bitmap blur = ((BitmapDrawable) editor.findViewById(R.id.frame_blur).getBackground()).getBitmap();
        assertEquals(200, blur.getWidth());
        // Opening the snip stores this link marker in its record.
        assertEquals("DISABLED_ERROR", FileHelper.getInstance().getSnapFileById(snap.id).getLink());
        assertTrue(editor.findViewById(R.id.ib_retake).isEnabled());
        assertTrue(editor.findViewById(R.id.ib_share).isEnabled());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ib_close).getVisibility());
        // With no link there is nothing to copy, so the copy-link button stays hidden.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.ib_copylink).getVisibility());

        editor.findViewById(R.id.ib_share).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Only plain sharing is offered; both link actions are hidden while the record has no
        // link.
        assertTrue(popup.getMenu().findItem(R.id.action_share).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.action_share_link).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.action_open_link).isVisible());
        clickMenuItem(R.id.action_share);
        // The chooser wraps a share of the snip's content URI as its stream.
        assertEquals(snap.getUri(), chosen(nextStarted(editor)).getParcelableExtra(Intent.EXTRA_STREAM));

        editor.findViewById(R.id.ib_retake).performClick();
        assertEquals(SnippingShortcutLaunchActivity.class.getName(), nextStarted(editor).getComponent().getClassName());
        // Retake starts a new snip and finishes the editor, so a fresh editor is built to try the
        // close button.
        assertTrue(editor.isFinishing());
        EditorActivity closed = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntent(app, snap.id)).setup().get();
        closed.findViewById(R.id.ib_close).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void editorClosesForAnUnknownSnipOrAMissingFile() throws Exception {
        // An id with no record makes the editor finish during setup.
        assertTrue(Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntent(app, "none")).setup().get().isFinishing());
        SnapFile snap = storeSnip("gone.jpg", 50, 50, Color.RED);
        // The record stays, but its file is gone, which also makes the editor finish.
        new File(snap.getPath()).delete();
        assertTrue(Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntent(app, snap.id)).setup().get().isFinishing());
    }

    private SnapListActivity list(int rows) throws InterruptedException {
        // Waits until exactly the given number of rows is laid out, since the list fills in the
        // background.
        SnapListActivity list = Robolectric.buildActivity(SnapListActivity.class).setup().get();
        FreshProcess.waitUntil(() -> rows(list) == rows);
        return list;
    }

    private static View row(Activity list, int position) {
        return ((ListView) list.findViewById(R.id.list)).getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheSnipsNewestFirstOrTheEmptyView() throws Exception {
        SnapListActivity empty = list(0);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());

        SnapFile older = storeSnip("older.jpg", 200, 100, Color.RED);
        // Stored second, so it must be shown first.
        SnapFile newer = storeSnip("newer.jpg", 100, 100, Color.BLUE);
        SnapListActivity list = list(2);
        assertEquals(View.GONE, list.findViewById(R.id.empty_view).getVisibility());
        assertEquals(2, rows(list));
        assertEquals(newer.getPath(), text(row(list, 0), R.id.tv_file_path));
        assertEquals(older.getPath(), text(row(list, 1), R.id.tv_file_path));
        assertEquals("Res:200X100", text(row(list, 1), R.id.tv_resolution));
        // The size is shown as whole kilobytes from integer division of the file size by 1024.
        assertEquals("Size:" + older.getTotalSize() / 1024 + " KB", text(row(list, 1), R.id.tv_size));
        ImageView thumbnail = row(list, 0).findViewById(R.id.thumbnail);
        // Thumbnails load in the background as well.
        FreshProcess.waitUntil(() -> thumbnail.getDrawable() != null);
        assertTrue(thumbnail.getDrawable() != null);

        row(list, 1).performClick();
        Intent view = nextStarted(list);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Tapping a row views the snip's content URI.
        assertEquals(older.getUri(), view.getData());
    }

    @Test
    public void sizesShowInKilobytesBelowAMegabyteAndInMegabytesFromIt() throws Exception {
        SnapFile snap = storeSnip("size.jpg", 50, 50, Color.RED);
        for (long size : new long[]{1_000_000, 1_048_576}) {
            // Two extra records copy the first with fileSize overridden, keyed by the size itself,
            // so there are three rows in all.
            FileHelper.getInstance().addToJsonFile(String.valueOf(size), new SnapFile(snap.getJSON().put("fileSize", size), null), false);
        }
        SnapListActivity list = list(3);
        // 1,048,576 bytes, stored last and so shown first, is exactly 1 MB.
        assertEquals("Size:1 MB", text(row(list, 0), R.id.tv_size));
        // 1,000,000 bytes is below a megabyte: 1000000 / 1024 = 976.56, shown as 976 KB.
        assertEquals("Size:976 KB", text(row(list, 1), R.id.tv_size));
    }

    @Test
    public void rowMenuSharesShowsInfoAndDeletesAfterConfirming() throws Exception {
        SnapFile snap = storeSnip("menu.jpg", 120, 80, Color.GREEN);
        // As the editor records it on opening the snip.
        FileHelper.getInstance().updateLink(snap.id, "DISABLED_ERROR");
        SnapListActivity list = list(1);
        row(list, 0).findViewById(R.id.btn_more).performClick();
        clickMenuItem(R.id.action_share);
        // Sharing from a row's menu sends a list of streams, here a list with one URI.
        ArrayList<Uri> shared = chosen(nextStarted(list)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(List.of(snap.getUri()), shared);

        row(list, 0).findViewById(R.id.btn_more).performClick();
        clickMenuItem(R.id.action_info);
        View info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals("menu.jpg", text(info, R.id.info_name));
        // The stored marker is shown as the readable error text, not the raw value.
        assertEquals(app.getString(R.string.error_link_generating_disabled), text(info, R.id.info_link));
        assertEquals(snap.getPath(), text(info, R.id.info_path));
        // The same whole-kilobyte rounding as in the row, without the "Size:" prefix.
        assertEquals(snap.getTotalSize() / 1024 + " KB", text(info, R.id.info_size));
        assertEquals("120X80", text(info, R.id.info_res));

        row(list, 0).findViewById(R.id.btn_more).performClick();
        clickMenuItem(R.id.action_delete);
        // Cancelling leaves both the row and the record in place.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, rows(list));
        assertEquals(1, FileHelper.getInstance().getAllList().size());
        row(list, 0).findViewById(R.id.btn_more).performClick();
        clickMenuItem(R.id.action_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The delete ends in the background, so the test waits for the row to go.
        FreshProcess.waitUntil(() -> rows(list) == 0);
        assertEquals(0, rows(list));
        assertNull(FileHelper.getInstance().getSnapFileById(snap.id));
    }

    @Test
    public void longPressSelectsRowsToShareOrDelete() throws Exception {
        SnapFile first = storeSnip("1.jpg", 60, 60, Color.RED);
        SnapFile second = storeSnip("2.jpg", 60, 60, Color.BLUE);
        storeSnip("3.jpg", 60, 60, Color.GREEN);
        SnapListActivity list = list(3);
        // Rows are shown newest first, so row 2 is the first snip; a long press starts selection
        // mode with it chosen.
        row(list, 2).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The private action mode field is read by reflection to check its title and to use its
        // menu.
        ActionMode mode = ReflectionHelpers.getField(list, "mActionMode");
        assertEquals("1 Selected", mode.getTitle());
        // In selection mode every row shows its checkbox.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.checkbox_choose_item).getVisibility());
        // While selection mode is on, a tap adds a row to the selection instead of opening it.
        row(list, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 Selected", mode.getTitle());

        mode.getMenu().performIdentifierAction(R.id.action_share, 0);
        ArrayList<Uri> shared = chosen(nextStarted(list)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URIs come in row order from top to bottom, second before first, whatever the order
        // they were chosen in.
        assertEquals(List.of(second.getUri(), first.getUri()), shared);
        shadowOf(Looper.getMainLooper()).idle();
        // Sharing ends selection mode and hides the checkboxes again.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.checkbox_choose_item).getVisibility());

        row(list, 2).performLongClick();
        row(list, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new selection gives a new action mode, so the field is read again.
        mode = ReflectionHelpers.getField(list, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        FreshProcess.waitUntil(() -> rows(list) == 1);
        assertEquals(1, rows(list));
        // Deleting the first two leaves only the third snip.
        assertEquals(1, FileHelper.getInstance().getAllList().size());
    }

    @Test
    public void upGoesBack() {
        SnapListActivity list = Robolectric.buildActivity(SnapListActivity.class).setup().get();
        // The home item in the action bar finishes the list.
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(list.isFinishing());
    }
}
