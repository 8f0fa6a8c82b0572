package incredible.apps.snipnshare.multiprocess;

import android.content.Context;

/**
 * Holds one process-wide instance, created lazily from the first context given.
 */
public class MultiProcessPreferenceManager {

    private static MultiProcessSharedPreferences sPreferences = null;

    /**
     * Gets the multi-process preferences. This function doesn't use or modify
     * {@link PreferenceManager#getDefaultSharedPreferences}.
     *
     * @param context The context to work in.
     * @return The globally shared multi-process preferences.
     */
    public static MultiProcessSharedPreferences getDefaultSharedPreferences(Context context) {

        // The check is not synchronized, so concurrent first calls may each build an instance.
        if (sPreferences == null) {
            sPreferences = new Preferences(context);
        }
        return sPreferences;
    }

}
