package incredible.apps.snipnshare.multiprocess;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Keeps the preferences of every process in this app's own SharedPreferences file. A read is a
 * query on content://authority/key/type; a write is one insert of a batch of ContentValues, a null
 * value removing its key; a delete clears them all. Each change is notified under its key's Uri.
 */
public class PreferencesProvider extends ContentProvider {
    private static final String PREFERENCES_NAME = "multiprocess_preferences";

    public static Uri getContentUri(Context context, String key, String type) {
        return getBaseUri(context).buildUpon().appendPath(key).appendPath(type).build();
    }

    static Uri getBaseUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".preferences");
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * One row with the key's value, a boolean as 1 or 0, or no cursor when the key is absent.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Object value = getPreferences().getAll().get(uri.getPathSegments().get(0));
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            value = (Boolean) value ? 1 : 0;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(new Object[]{value});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                editor.putString(key, value.toString());
            }
        }
        editor.commit();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            String type = value == null ? "null" : value.getClass().getSimpleName().toLowerCase();
            getContext().getContentResolver().notifyChange(getContentUri(getContext(), key, type), null);
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        getPreferences().edit().clear().commit();
        getContext().getContentResolver().notifyChange(getBaseUri(getContext()), null);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
