/*
 * Collects preference changes in a ContentValues and sends them in one insert through the content
 * resolver to PreferencesProvider's URI. Changes stay local until apply or commit, but clear
 * deletes through the same URI at once. remove records a null for the key, which is sent with the
 * next apply.
 */
package incredible.apps.snipnshare.multiprocess;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Set;

public class Editor implements SharedPreferences.Editor {

    private Context context;
    /**
     * Never emptied after apply, so a second apply sends the earlier changes again along with any
     * new ones.
     */
    private ContentValues values = new ContentValues();

    public Editor(Context context) {
        this.context = context;
    }

    public void apply() {
        context.getContentResolver().insert(
            PreferencesProvider.getContentUri(context, "key", "type"),
            values);
    }

    public SharedPreferences.Editor clear() {
        Uri uri = PreferencesProvider.getContentUri(context, "key", "type");
        context.getContentResolver().delete(uri, null, null);
        return this;
    }

    public boolean commit() {
        apply();
        return false;
    }

    public Editor putBoolean(String key, boolean value) {
        values.put(key, value);
        return this;
    }

    public Editor putFloat(String key, float value) {
        values.put(key, value);
        return this;
    }

    public Editor putInt(String key, int value) {
        values.put(key, value);
        return this;
    }

    public Editor putLong(String key, long value) {
        values.put(key, value);
        return this;
    }

    public Editor putString(String key, String value) {
        values.put(key, value);
        return this;
    }

    public SharedPreferences.Editor remove(String key) {
        values.putNull(key);
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        return this;
    }

}
