/*
 * Reads one value from column 0 of a cursor's first row and returns the given default when the
 * cursor is null or has no rows. A non-null cursor is closed in both cases, so callers must not
 * use it afterwards.
 */
package incredible.apps.snipnshare.multiprocess;

import android.database.Cursor;

class CursorUtils {

    public static String getStringValue(Cursor cursor, String defaultValue) {
        String value = defaultValue;
        if (cursor != null) {
            if (cursor.moveToFirst()) value = cursor.getString(0);
            cursor.close();
        }
        return value;
    }

    // SQLite has no boolean datatype
    public static boolean getBooleanValue(Cursor cursor, boolean defaultValue) {
        boolean value = defaultValue;
        if (cursor != null) {
            // Any positive stored integer reads as true; zero or a negative value reads as false.
            if (cursor.moveToFirst()) value = cursor.getInt(0) > 0;
            cursor.close();
        }
        return value;
    }

    public static int getIntValue(Cursor cursor, int defValue) {
        int value = defValue;
        if (cursor != null) {
            if (cursor.moveToFirst()) value = cursor.getInt(0);
            cursor.close();
        }
        return value;
    }

    public static long getLongValue(Cursor cursor, long defaultValue) {
        long value = defaultValue;
        if (cursor != null) {
            if (cursor.moveToFirst()) value = cursor.getLong(0);
            cursor.close();
        }
        return value;
    }

    public static float getFloatValue(Cursor cursor, float defaultValue) {
        float value = defaultValue;
        if (cursor != null) {
            if (cursor.moveToFirst()) value = cursor.getFloat(0);
            cursor.close();
        }
        return value;
    }

}
