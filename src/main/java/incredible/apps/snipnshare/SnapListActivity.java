/*
 * Shows the saved snaps as a list with thumbnails and lets the user open, share, inspect or delete
 * one through a per-row popup menu. A long press switches the list into a multi-select action mode
 * for sharing or deleting several rows at once. The adapter loads entries from FileHelper on a
 * worker thread and records selection as a map from list position to flag. Every selection change
 * goes through toggleItemSelection, which updates the adapter and then starts, retitles or
 * finishes the action mode from the selected count. Deletes run on a worker thread: they try the
 * content resolver first and fall back to deleting the file on disk, then call
 * removeEntryFromJsonFile and remove the row from the adapter on the UI thread.
 */
package incredible.apps.snipnshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.db.SnapFile;
import incredible.apps.snipnshare.utils.AdHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SnapListActivity extends Activity {
    private SnapsAdapter mAdapter;
    /**
     * Non-null only while the selection action mode is showing; onListItemSelect sets it and
     * onDestroyActionMode clears it, so it also tells whether a new mode must be started.
     */
    private ActionMode mActionMode;
    /**
     * Created in onCreate, prepared again on every resume and destroyed together with the
     * activity.
     */
    private AdHelper mAdView;

    @Override
    protected void onDestroy() {
        // Guarded because the helper is only assigned partway through onCreate.
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Relies on onCreate having assigned mAdView, which it does before the first resume.
        mAdView.initAdView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the inflated views pick up the light
        // style; the flag comes from SnipperApp.
        if (SnipperApp.isLight) {
            setTheme(R.style.AppTheme_Light);
        }
        setContentView(R.layout.fragment_recordlist);
        mAdView = new AdHelper(this);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ListView listView = findViewById(R.id.list);
        View emptyView = findViewById(R.id.empty_view);
        mAdapter = new SnapsAdapter(this);
        listView.setEmptyView(emptyView);
        listView.setAdapter(mAdapter);
        // The load is asynchronous, so the adapter stays empty and the list shows emptyView until
        // the entries arrive.
        mAdapter.load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button is the up arrow enabled in onCreate, and it behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called for every selection change: a long press, and plain clicks and checkbox toggles
     * while in selection mode.
     */
    public void toggleItemSelection(final int position) {
        if (mAdapter == null)
            return;
        // The adapter is updated first so that onListItemSelect reads the new count.
        mAdapter.toggleSelection(position);
        onListItemSelect();
    }

    /**
     * Drives the contextual bar shown while rows are selected; however the mode ends,
     * onDestroyActionMode clears the selection.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.main_action, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    onDelete(mode);
                    return true;
                case R.id.action_share:
                    // Share reads the selection before it is cleared; in the reverse order it
                    // would send an empty list.
                    shareSelected();
                    mAdapter.removeSelection();
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection here also turns off checkbox mode in the adapter, so the rows
            // show their more button again.
            mAdapter.removeSelection();
            mActionMode = null;
        }
    }

    /**
     * Keeps the action mode in step with the selection count: it starts the mode at the first
     * selected row, finishes it when the count drops to zero, and otherwise only updates the
     * title. For example, selecting a second row leaves the mode running and retitles it to "2
     * Selected".
     */
    private void onListItemSelect() {
        if (mAdapter == null)
            return;
        final int selectCount = mAdapter.getSelectedCount();
        final boolean oneSelected = selectCount > 0;
        if (oneSelected && mActionMode == null) {
            ActionModeCallback callback = new ActionModeCallback();
            mActionMode = startActionMode(callback);
            // startActionMode can return null, hence the guard.
            if (mActionMode != null)
                mActionMode.invalidate();
        } else if (!oneSelected && mActionMode != null) {
            // Finishing leads to onDestroyActionMode, which clears mActionMode and the selection.
            mActionMode.finish();
        }
        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(selectCount) + " Selected");
    }

    /**
     * Asks for confirmation before deleting the selected rows; the action mode ends only after the
     * user confirms, so cancelling keeps the selection.
     */
    public void onDelete(final ActionMode mode) {
        if (mAdapter == null)
            return;
        // With nothing selected there is nothing to confirm, and no dialog appears.
        if (mAdapter.getSelectedCount() == 0)
            return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(SnapListActivity.this);
        builder.setTitle(R.string.delete_confirm_title);
        builder.setPositiveButton(R.string.delete_confirm_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        deleteSelected();
                        if (mode != null)
                            mode.finish();

                    }
                }
        );
        builder.setNegativeButton(R.string.delete_confirm_no, null);

        // Posting through runOnUiThread puts the dialog up on the UI thread whichever thread calls
        // this method.
        SnapListActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Per-row menu opened from the more button; each entry acts on the SnapFile captured here
     * rather than on a list position.
     */
    private void showOption(final View anchorView, final SnapFile record) {
        final PopupMenu popup = new PopupMenu(this, anchorView);
        popup.inflate(R.menu.main);
        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener()

                {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.action_share) {
                            shareItem(record);
                        } else if (item.getItemId() == R.id.action_delete) {
                            deleteItem(record);
                        } else if (item.getItemId() == R.id.action_info) {
                               infoItem(record);
                        }
                        // Returning false reports the click as not consumed; the chosen action has
                        // already been started above.
                        return false;
                    }
                });
        popup.show();
    }

    /**
     * Single-item counterpart of onDelete, with no action mode to end after the delete.
     */
    private void deleteItem(final SnapFile record) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(SnapListActivity.this);
        builder.setTitle(R.string.delete_confirm_title);
        builder.setPositiveButton(R.string.delete_confirm_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        delete(record);

                    }
                }
        );
        builder.setNegativeButton(R.string.delete_confirm_no, null);

        SnapListActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                builder.create().show();
            }
        });
    }


    private void infoItem(final SnapFile record) {
        final String link = record.getLink();
        // A link that does not start with http is replaced by the record's error string resource.
        final String linkToDisplay = !link.startsWith("http")?
                SnapListActivity.this.getString(record.getError()) : link;
        // The record id is used as the creation time in epoch milliseconds and formatted in the
        // device's locale and zone.
        final String createdDateString = new SimpleDateFormat("hh:mm a dd-MM-yyyy", Locale.getDefault())
                .format(new Date(record.getRecordId()));
        final AlertDialog.Builder builder = new AlertDialog.Builder(SnapListActivity.this);
        builder.setTitle(record.getFileName());
        final View dialog = getLayoutInflater().inflate(R.layout.layout_info_dialog, null);
        builder.setView(dialog);
        ((TextView) dialog.findViewById(R.id.info_name)).setText(record.getFileName());
        ((TextView) dialog.findViewById(R.id.info_data)).setText(createdDateString);
        ((TextView) dialog.findViewById(R.id.info_link)).setText(linkToDisplay);
        ((TextView) dialog.findViewById(R.id.info_path)).setText(record.getPath());
        // Uses the same KB/MB formatting as the rows in the list.
        String size = mAdapter.getSize(record.getTotalSize());
        ((TextView) dialog.findViewById(R.id.info_size)).setText(size);
        ((TextView) dialog.findViewById(R.id.info_res)).setText(record.getResolution());
        builder.setPositiveButton(android.R.string.ok, null);

        SnapListActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Wraps the single item in a one-element list and uses ACTION_SEND_MULTIPLE, so single and
     * batch shares build the same kind of intent. Any exception is swallowed, and a failed share
     * does nothing visible.
     */
    void shareItem(SnapFile record) {
        try {
            Intent share_intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            share_intent.setType("image/*");
            ArrayList<Uri> uris = new ArrayList<>();
            Uri uri = record.getUri();
            uris.add(uri);
            share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivityForResult(Intent.createChooser(share_intent, "Share via"), 200);
        } catch (Exception ignored) {

        }
    }

    /**
     * Shares the record's link as plain text, prefixed with "Url ".
     */
    void shareItemLink(SnapFile record) {
        try {
            Intent share_intent = new Intent(android.content.Intent.ACTION_SEND);
            share_intent.setType("text/plain");
            share_intent.putExtra(Intent.EXTRA_TEXT, "Url " + record.getLink());
            startActivityForResult(Intent.createChooser(share_intent, "Share via"), 200);
        } catch (Exception ignored) {

        }
    }


    /**
     * Gathers the content URI of every selected row into one multi-stream intent; the URIs follow
     * list order, not the order in which rows were selected.
     */
    void shareSelected() {
        try {
            List<SnapFile> items = mAdapter.getSelected();
            Intent share_intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            share_intent.setType("image/*");
            ArrayList<Uri> uris = new ArrayList<>();
            for (SnapFile item : items) {
                Uri uri = item.getUri();
                uris.add(uri);

            }
            share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivityForResult(Intent.createChooser(share_intent, "Share via"), 200);
        } catch (Exception ignored) {

        }
    }

    /**
     * The selected items are read on the calling thread before the worker starts, so later
     * selection changes don't affect this delete. An item leaves the JSON store and the list only
     * if one of the two delete paths succeeds.
     */
    void deleteSelected() {
        final List<SnapFile> items = mAdapter.getSelected();
        final ContentResolver contentResolver = getContentResolver();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<SnapFile> itemRemove = new ArrayList<>();
                for (SnapFile item : items) {
                    try {
                        // A count of exactly 1 means the row was deleted; any other count leaves
                        // the item listed, and no file fallback is tried.
                        if (contentResolver.delete(item.getUri(), null, null) == 1) {
                            FileHelper.getInstance().removeEntryFromJsonFile(item.id);
                            itemRemove.add(item);
                        }
                    } catch (Exception e) {
                        // Reached only when the resolver call throws, not when it returns 0.
                        File file = new File(item.getPath());
                        if (file.exists() && file.delete()) {
                            FileHelper.getInstance().removeEntryFromJsonFile(item.id);
                            itemRemove.add(item);
                        }
                    }
                }
                // Each removal reaches the list on the UI thread, and the adapter is told after
                // them all.
                for (SnapFile removeItem : itemRemove)
                    mAdapter.remove(removeItem);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Single-item version of the worker in deleteSelected, using the same resolver-then-file
     * fallback.
     */
    private void delete(final SnapFile item) {
        final ContentResolver contentResolver = getContentResolver();
        final Uri uri = item.getUri();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (contentResolver.delete(uri, null, null) == 1) {
                        FileHelper.getInstance().removeEntryFromJsonFile(item.id);
                        mAdapter.remove(item);

                    }
                } catch (Exception e) {
                    File file = new File(item.getPath());
                    if (file.exists() && file.delete()) {
                        FileHelper.getInstance().removeEntryFromJsonFile(item.id);
                        mAdapter.remove(item);
                    }

                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Holds the SnapFile rows, the selected positions and the checkbox-mode flag; load and remove
     * change mList only on the UI thread.
     */
    private static class SnapsAdapter extends BaseAdapter {
        private SnapListActivity mActivity;
        private final List<SnapFile> mList = new ArrayList<>();
        private LayoutInflater mInflater;
        /**
         * Blocks a second load while one is still running; it is reset on the UI thread when the
         * results arrive.
         */
        private boolean isLoading = false;
        /**
         * Keys are list positions and only true values are stored, so size() gives the selected
         * count.
         */
        private SparseBooleanArray mSelectedItemsIds;
        /**
         * A long press turns this on and removeSelection turns it off; it decides whether rows
         * show checkboxes and whether a tap selects a row or opens it.
         */
        private boolean mCanSelecable;

        SnapsAdapter(SnapListActivity activity) {
            mActivity = activity;
            mInflater = mActivity.getLayoutInflater();
            // FileHelper must be initialised before load calls getInstance; SnipperApp also
            // initialises it at start-up.
            FileHelper.init(mActivity.getApplicationContext());
            mSelectedItemsIds = new SparseBooleanArray();
        }

        void load() {
            if (isLoading)
                return;
            isLoading = true;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker thread so that reading the stored list does not block the
                    // UI.
                    final List<SnapFile> items = FileHelper.getInstance().getAllList();
                    // The list is replaced wholesale on the UI thread, together with the notify
                    // call, so the list view never sees it change unannounced.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnapsAdapter.this.addAll(items);
                            isLoading = false;
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }


        void toggleSelection(int position) {
            // Positions without an entry read as false, so the first toggle on a row selects it.
            selectView(position, !mSelectedItemsIds.get(position));
        }

        /**
         * May be called from a worker thread: the item leaves the list on the UI thread, together
         * with the notify call, so the list view never sees it change unannounced.
         */
        void remove(final SnapFile item) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mList.remove(item);
                    notifyDataSetChanged();
                }
            });
        }

        void update(SnapFile item) {
            mList.remove(item);
        }

        /**
         * Replacing the map drops every selected position in one step.
         */
        void removeSelection() {
            mSelectedItemsIds = new SparseBooleanArray();
            mCanSelecable = false;
            notifyDataSetChanged();
        }

        /**
         * Walks mList in order and keeps the rows whose position is marked. For example, selecting
         * positions 2 and then 0 returns items 0 and 2 in that order.
         */
        ArrayList<SnapFile> getSelected() {
            ArrayList<SnapFile> items = new ArrayList<>();
            for (int i = 0; i < mList.size(); i++) {
                if (mSelectedItemsIds.get(i)) {
                    items.add(mList.get(i));
                }
            }
            return items;
        }

        void selectView(int position, boolean value) {
            // Deselecting deletes the key instead of storing false, which keeps getSelectedCount
            // equal to the number of selected rows.
            if (value)
                mSelectedItemsIds.put(position, value);
            else
                mSelectedItemsIds.delete(position);
            notifyDataSetChanged();
        }

        int getSelectedCount() {
            return mSelectedItemsIds.size();
        }

        /**
         * Replaces the contents rather than appending to them; the caller sends the notify.
         */
        void addAll(List<SnapFile> list) {
            mList.clear();
            mList.addAll(list);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses row views through the ViewHelper tag and then rebinds every part of the row,
         * listeners included, because a recycled view still carries the previous row's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHelper vh;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_row_item, parent, false);
                vh = new ViewHelper(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHelper) convertView.getTag();
            }
            final SnapFile item = mList.get(position);
            // The thumbnail is loaded from the file path, while taps and shares use getUri.
            final Uri uri = Uri.fromFile(new File(item.getPath()));
            Glide.with(mActivity).asBitmap().load(uri).into(vh.mImageThumb);
            vh.tvFilePath.setText(item.getLinkOrPath());
            vh.tvResolution.setText(Html.fromHtml("Res:<b>" + item.getResolution() + "</b>"));
            vh.tvSize.setText(Html.fromHtml("Size:<b>" + getSize(item.getTotalSize()) + "</b>"));
            int selectColor;
            if (SnipperApp.isLight) {
                // A selected row gets the half-transparent form of the theme's row colour: in the
                // light theme that is 0x80FFFFFF instead of 0xFFFFFFFF.
                selectColor = mSelectedItemsIds.get(position) ?
                        0x80FFFFFF : 0xFFFFFFFF;
            } else {
                selectColor = mSelectedItemsIds.get(position) ?
                        0x803C3C3C : 0xFF3C3C3C;
            }
            vh.selector.setBackgroundColor(selectColor);
            vh.check.setVisibility(mCanSelecable ? View.VISIBLE : View.GONE);
            // INVISIBLE keeps the more button's space, so row contents don't shift in selection
            // mode.
            vh.viewMore.setVisibility(mCanSelecable ? View.INVISIBLE : View.VISIBLE);
            if (mCanSelecable) {
                // The old listener is detached before setChecked; otherwise restoring a recycled
                // row's checked state would fire a toggle for that row.
                vh.check.setOnCheckedChangeListener(null);
                vh.check.setChecked(mSelectedItemsIds.get(position));
                vh.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Ignores changes that already match the map, so a state set from code
                        // doesn't toggle the row a second time.
                        if (mSelectedItemsIds.get(position) != isChecked && mActivity != null) {
                            mActivity.toggleItemSelection(position);
                        }
                    }
                });
            }
            vh.viewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.showOption(view, item);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In selection mode a tap toggles the row; otherwise it opens the item's URI
                    // with ACTION_VIEW.
                    if (mCanSelecable) {
                        if (mActivity != null) {
                            mActivity.toggleItemSelection(position);
                        }
                    } else {
                        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, item.getUri());
                        mActivity.startActivityForResult(intent, 2);
                    }
                }
            });
            convertView.setLongClickable(true);
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Checkbox mode is turned on before the toggle, so the refresh the toggle
                    // triggers already draws the checkboxes.
                    mCanSelecable = true;
                    if (mActivity != null) {
                        mActivity.toggleItemSelection(position);
                    }
                    return true;
                }
            });
            return convertView;
        }

        /**
         * Uses 1024 as the unit and switches to MB from 1024 KB. For example 1,048,576 bytes is
         * 1024 KB and shows as 1 MB; 1,000,000 bytes is 976 KB.
         */
        private String getSize(long size) {
            // Integer division truncates, so for example 1023 bytes shows as 0 KB.
            long kb = size / 1024;
            if (kb >= 1024) {
                long mb = kb / 1024;
                return String.format("%s %s", mb, mActivity.getString(R.string.megabyte));
            }
            return String.format("%s %s", kb, mActivity.getString(R.string.kilobyte));
        }

        /**
         * Caches the row's child views so that getView skips findViewById on recycled rows.
         */
        private static class ViewHelper {
            private ImageView mImageThumb;
            private View viewMore;
            private TextView tvResolution, tvSize, tvFilePath;
            private View selector;
            private CheckBox check;

            ViewHelper(View view) {
                mImageThumb = view.findViewById(R.id.thumbnail);
                tvFilePath = view.findViewById(R.id.tv_file_path);
                tvResolution = view.findViewById(R.id.tv_resolution);
                tvSize = view.findViewById(R.id.tv_size);
                viewMore = view.findViewById(R.id.btn_more);
                selector = view.findViewById(R.id.layout_item);
                check = view.findViewById(R.id.checkbox_choose_item);
            }
        }
    }

}
