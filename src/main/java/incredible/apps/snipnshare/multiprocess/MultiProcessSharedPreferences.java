/*
 * Extends SharedPreferences with a separate listener type for changes made across processes; its
 * callbacks receive either a preference name and type or no arguments.
 */
package incredible.apps.snipnshare.multiprocess;

import android.content.SharedPreferences;

public interface MultiProcessSharedPreferences
        extends SharedPreferences {

    public interface OnMultiprocessPreferenceChangeListener {
        public void onMultiProcessPreferenceChange(String name, String type);

        public void onMultiProcessPreferenceChange();
    }

    public void registerOnMultiprocessPreferenceChangeListener(
            OnMultiprocessPreferenceChangeListener listener);

    public void unregisterOnMultiprocessPreferenceChangeListener(
            OnMultiprocessPreferenceChangeListener listener);

}
