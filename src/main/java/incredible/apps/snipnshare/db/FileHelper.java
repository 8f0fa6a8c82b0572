/*
 * Keeps a small database of snap records as one JSON object in an app-private file, keyed by id,
 * with each value being a SnapFile's JSON form. Every data method reads and parses the whole file
 * through readDb, changes the parsed object, and writes it all back pretty-printed through
 * writeToFile. These methods are synchronized on the single shared instance, so their
 * read-modify-write cycles do not interleave within one process. init must run before any of them,
 * because readDb dereferences the file that init sets.
 */
package incredible.apps.snipnshare.db;

import android.content.Context;

import incredible.apps.snipnshare.utils.PhotoUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileHelper {

    /**
     * Created eagerly; the private constructor below keeps this the only instance.
     */
    private static final FileHelper _instance = new FileHelper();
    /**
     * Shared by all callers and null until init runs.
     */
    private static File _DB_FILE = null;

    public static void init(Context appContext) {
        // Only the first call sets the path; later calls, even with another context, keep it.
        if (_DB_FILE == null) {
            _DB_FILE = new File(appContext.getFilesDir(), "snap_db2");
        }
    }

    public static FileHelper getInstance() {
        return _instance;
    }

    private FileHelper() {
    }

    /**
     * Returns the id actually stored, which differs from the argument when uniqueId is set and the
     * id is taken, or null when nothing could be stored. Without uniqueId an existing entry is
     * overwritten.
     */
    public synchronized String addToJsonFile(String id, SnapFile snapFile, boolean uniqueId) {
        String jdata = readDb();
        JSONObject jsonObject = null;
        JSONObject values = snapFile.getJSON();
        try {
            jsonObject = new JSONObject(jdata);
            if (jsonObject.optJSONObject(id) != null && uniqueId)
                id = getNextId(jsonObject, id);
            jsonObject.put(id, values);
        } catch (JSONException ignore) {
        }
        // If the stored text is not valid JSON, jsonObject stays null and nothing is written, so
        // no id is returned.
        if (jsonObject != null) {
            try {
                // toString(4) indents by four spaces; the id is returned only after the write
                // succeeded.
                if (writeToFile(_DB_FILE, jsonObject.toString(4)))
                    return id;
            } catch (JSONException ignore) {
            }
        }
        return null;
    }

    /**
     * Appends a growing counter until the key is free, so the suffixes accumulate: with "a" and
     * "a1" taken, it tries "a1", then "a12", and returns "a12" if that is free.
     */
    private String getNextId(JSONObject jsonObject, String id) {
        int i = 1;
        while (jsonObject.optJSONObject(id) != null)
            id = id + i++;
        return id;
    }

    /**
     * Returns false when the id is missing, the stored JSON cannot be parsed or the file cannot be
     * written.
     */
    public synchronized boolean updateLink(String id, String link) {
        String jdata = readDb();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jdata);
            JSONObject values = jsonObject.optJSONObject(id);
            if (values == null)
                return false;
            values.put("link", link);
            jsonObject.put(id, values);
        } catch (JSONException e) {
            return false;
        }
        try {
            return writeToFile(_DB_FILE, jsonObject.toString(4));
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Synchronized like the other writers, so no change of theirs is lost.
     */
    public synchronized void removeEntryFromJsonFile(String id) {
        String jdata = readDb();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jdata);
            // Removing an absent id leaves the object unchanged, yet the file is still rewritten.
            jsonObject.remove(id);
        } catch (JSONException ignore) {
        }
        if (jsonObject != null) {
            try {
                writeToFile(_DB_FILE, jsonObject.toString(4));
            } catch (JSONException ignore) {
            }
        }
    }

    private synchronized String readDb() {
        // A missing file yields an empty database. A read failure yields no JSON, so no writer
        // overwrites the records it could not read.
        String jdata = "{}";
        if (_DB_FILE.exists())
            try {
                jdata = readFromFile(_DB_FILE);
            } catch (IOException e) {
                jdata = "";
            }
        return jdata;
    }

    public synchronized List<SnapFile> getAllList() {
        JSONObject jsonObject;
        List<SnapFile> snapFiles = new ArrayList<>();
        String jdata = readDb();
        try {
            jsonObject = new JSONObject(jdata);
            // The list is built in the object's key iteration order, which the reverse below
            // flips.
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String id = iter.next();
                JSONObject jValues = jsonObject.optJSONObject(id);
                // Records whose image file is gone are skipped here but stay in the store.
                File file = new File(jValues.optString("path"));
                if (file.exists())
                    snapFiles.add(new SnapFile(jValues, id));
            }
        } catch (JSONException ignore) {
        }

        if (snapFiles.size() > 1)
            Collections.reverse(snapFiles);

        return snapFiles;
    }

    public synchronized SnapFile getSnapFileById(String sId) {
        JSONObject jsonObject;
        String jdata = readDb();
        try {
            jsonObject = new JSONObject(jdata);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String id = iter.next();
                // A linear scan over all keys; only the exact id matches.
                if (id.equals(sId)) {
                    JSONObject jValues = jsonObject.optJSONObject(id);
                    File file = new File(jValues.optString("path"));
                    if (file.exists())
                        return new SnapFile(jValues, id);
                }
            }
        } catch (JSONException ignore) {
        }
        // Reached when the id is absent, its file no longer exists, or the stored text does not
        // parse.
        return null;
    }

    /**
     * Returns false when the file could not be written.
     */
    private boolean writeToFile(File file, String data) {
        InputStream inputStream;
        OutputStream outputStream = null;
        byte[] buffer;
        try {
            inputStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
            // FileOutputStream truncates the file, so each write replaces the whole store.
            outputStream = new FileOutputStream(file);
            // For a ByteArrayInputStream this is the full encoded length, so the single read
            // copies all of it.
            int size = inputStream.available();
            buffer = new byte[size];
            inputStream.read(buffer);
            outputStream.write(buffer);
            inputStream.close();
            PhotoUtils.closeQuietly(inputStream);
            PhotoUtils.closeQuietly(outputStream);
            return true;
        } catch (IOException e) {
            PhotoUtils.closeQuietly(outputStream);
            return false;
        }
    }

    private String readFromFile(File file) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        if (file.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    // Lines are rejoined with '\n'; the trailing newline does not disturb JSON
                    // parsing.
                    stringBuilder.append(line);
                    stringBuilder.append('\n');
                }
            } finally {
                br.close();
            }
        } else
            stringBuilder.append("{}");
        return stringBuilder.toString();
    }

}
