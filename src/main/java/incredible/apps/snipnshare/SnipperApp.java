/*
 * At application start, initialises FileHelper and AdHelper with the application context and reads
 * the light_theme preference, default false, into isLight, which activities check before inflating
 * their layouts.
 */
package incredible.apps.snipnshare;

import android.app.Application;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.multiprocess.MultiProcessPreferenceManager;
import incredible.apps.snipnshare.utils.AdHelper;

public class SnipperApp extends Application {

    public static final String PLACEMENT_ID = "YOUR_PLACEMENT_ID";
    /**
     * The initial true holds only until onCreate overwrites it.
     */
    public static boolean isLight = true;

    @Override
    public void onCreate() {
        super.onCreate();
        FileHelper.init(getApplicationContext());
        AdHelper.init(getApplicationContext());
        isLight = MultiProcessPreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("light_theme", false);
    }
}
