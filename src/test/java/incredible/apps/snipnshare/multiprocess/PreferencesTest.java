/*
 * Robolectric tests check three things. Values written through the default
 * MultiProcessSharedPreferences editor must be read by a separately built Preferences, as another
 * process would read them, and that instance's listeners must hear the changes. CursorUtils must
 * give the caller's default when there is no value to read. Before each test, setUp fetches the
 * default preferences after FreshProcess.start().
 */
package incredible.apps.snipnshare.multiprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import incredible.apps.snipnshare.FreshProcess;

/**
 * Preferences read and Editor writes through PreferencesProvider, so each process sees the same
 * values and hears their changes.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MultiProcessSharedPreferences preferences;

    @Before
    public void setUp() {
        FreshProcess.start();
        preferences = MultiProcessPreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void writtenValuesReadBackAndMissingKeysGiveTheDefault() {
        // Nothing has been written yet, so each read returns the default passed in.
        assertEquals(5, preferences.getInt("shortcut_type", 5));
        assertTrue(preferences.getBoolean("float_screen", true));

        preferences.edit().putInt("shortcut_type", 2).putBoolean("float_screen", false).putBoolean("light_theme", true).apply();
        // A second process has a Preferences of its own.
        Preferences other = new Preferences(app);
        assertEquals(2, other.getInt("shortcut_type", 0));
        assertFalse(other.getBoolean("float_screen", true));
        assertTrue(other.getBoolean("light_theme", false));

        preferences.edit().remove("shortcut_type").apply();
        // Removing one key makes it read as the default while the other keys keep their values.
        assertEquals(0, other.getInt("shortcut_type", 0));
        assertTrue(other.getBoolean("light_theme", false));

        // clear() is not followed by apply(), yet the next read already misses light_theme, so
        // this editor's clear takes effect at once.
        preferences.edit().clear();
        assertFalse(other.getBoolean("light_theme", false));
    }

    @Test
    public void listenersHearEachChangedKeyAndAClear() {
        List<String> heard = new ArrayList<>();
        MultiProcessSharedPreferences.OnMultiprocessPreferenceChangeListener listener = new MultiProcessSharedPreferences.OnMultiprocessPreferenceChangeListener() {
            @Override
            public void onMultiProcessPreferenceChange(String name, String type) {
                heard.add(name + ":" + type);
            }

            @Override
            public void onMultiProcessPreferenceChange() {
                heard.add("all");
            }
        };
        new Preferences(app).registerOnMultiprocessPreferenceChangeListener(listener);
        preferences.edit().putInt("shortcut_type", 1).apply();
        preferences.edit().clear();
        // Runs any callbacks queued on Robolectric's main looper before checking what was heard.
        shadowOf(Looper.getMainLooper()).idle();
        // One call per changed key with its type name, integer for putInt, then the no-argument
        // call for clear.
        assertEquals(List.of("shortcut_type:integer", "all"), heard);
    }

    @Test
    public void cursorHelpersGiveTheDefaultForNoCursorOrNoRow() {
        MatrixCursor empty = new MatrixCursor(new String[]{"value"});
        // A cursor with no row gives the default and is closed by the helper; a null cursor gives
        // the default too.
        assertEquals("none", CursorUtils.getStringValue(empty, "none"));
        assertTrue(empty.isClosed());
        assertTrue(CursorUtils.getBooleanValue(null, true));
        assertEquals(3, CursorUtils.getIntValue(new MatrixCursor(new String[]{"value"}), 3));
        assertEquals(4L, CursorUtils.getLongValue(null, 4L));
        assertEquals(0.5f, CursorUtils.getFloatValue(new MatrixCursor(new String[]{"value"}), 0.5f), 0);
    }
}
