/*
 * Holds one captured image's metadata and converts it to and from the JSON object that FileHelper
 * stores under an id. The file-based constructor takes the name, size and absolute path from the
 * file, stamps the current time as recordId and starts with an empty link. The JSON constructor
 * reads the same seven keys back, so it and getJSON must keep matching key names. The link holds
 * either a URL or an error code that getError maps to a string resource.
 */
package incredible.apps.snipnshare.db;

import android.net.Uri;

import incredible.apps.snipnshare.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapFile {

    private final long recordId;
    private final String fileName;
    private final long fileSize;
    private final String uri;
    /**
     * The store key; it stays empty for records built from a file rather than loaded from the
     * store.
     */
    public String id = "";
    private final String resolution;
    private final String path;
    private final String link;

    public SnapFile(File snapFile, String res, String uriString) {
        recordId = System.currentTimeMillis();
        fileName = snapFile.getName();
        fileSize = snapFile.length();
        uri = uriString;
        resolution = res;
        path = snapFile.getAbsolutePath();
        link = "";
    }

    public SnapFile(JSONObject jValue, String id) {
        this.id = id;
        // Missing keys read as 0 or "" through the opt getters.
        recordId = jValue.optLong("recordId");
        uri = jValue.optString("uri");
        fileName = jValue.optString("fileName");
        resolution = jValue.optString("resolution");
        fileSize = jValue.optLong("fileSize");
        path = jValue.optString("path");
        link = jValue.optString("link");
    }

    public JSONObject getJSON() {
        JSONObject jValue = new JSONObject();
        try {
            jValue.put("fileName", fileName);
            jValue.put("recordId", recordId);
            jValue.put("path", path);
            jValue.put("fileSize", fileSize);
            jValue.put("resolution", resolution);
            jValue.put("uri", uri);
            jValue.put("link", link);
        } catch (JSONException ignore) {
        }
        return jValue;
    }

    public String getFileName() {
        return fileName;
    }

    public long getRecordId() {
        return recordId;
    }

    public String getResolution() {
        return resolution;
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    public long getTotalSize() {
        return fileSize;
    }

    public String getPath() {
        return path;
    }

    public String getLink() {
        return link;
    }

    /**
     * Only a link starting with "http" counts as shareable, so an empty link or an error code
     * falls back to the local path.
     */
    public String getLinkOrPath() {
        if (link != null && link.startsWith("http"))
            return link;
        else
            return path;
    }

    /**
     * Any other link, including a URL or an empty one, gets the generic message.
     */
    public int getError() {
        if (link.equals("INTERNET_ERROR"))
            return R.string.error_link_generating_network;
        else if (link.equals("FILE_ERROR"))
            return R.string.error_link_generating_file;
        else if (link.equals("DISABLED_ERROR"))
            return R.string.error_link_generating_disabled;
        else
            return R.string.error_link_generating;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SnapFile) {
            SnapFile f = (SnapFile) o;
            // Two records are equal when they share capture time and path; id and link are
            // ignored.
            return f.recordId == recordId && path.equals(f.getPath());
        }
        return super.equals(o);
    }
}
