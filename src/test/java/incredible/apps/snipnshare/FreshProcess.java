package incredible.apps.snipnshare;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.multiprocess.MultiProcessPreferenceManager;

/**
 * Robolectric runs every test in one JVM, where the app's static state outlives the application of
 * an earlier test; a real start of the app is a new process. start() clears that state and creates
 * the application again, as a new process would.
 */
public final class FreshProcess {

    public static void start() {
        ReflectionHelpers.setStaticField(FileHelper.class, "_DB_FILE", null);
        ReflectionHelpers.setStaticField(MultiProcessPreferenceManager.class, "sPreferences", null);
        ReflectionHelpers.setStaticField(AppRater.class, "appCount", -1);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Runs the main looper until the work of background threads has come back and done holds.
     */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
