/*
 * Gathers what a finished recording reports and turns it into the JSON object sent to the host,
 * with its two span lists as arrays.
 */
package app.common;

import com.rallaria.pandora.srp.sdk.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A finished video as reported to the host. */
public class VideoInfo {
    public int type;
    public int width;
    public int height;
    public String cover;
    public String md5;
    public String path;
    /** In seconds. */
    public double duration;
    public long fileSize;
    public Timestamp[] timestamps;
    public Timestamp[] actualTimestamps;

    /**
     * Builds one object from every field; a null string field leaves its key out, since org.json
     * removes a key put with null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("path", path).put("cover", cover).put("md5", md5).put("width", width).put("height", height)
                    .put("duration", duration).put("fileSize", fileSize).put("type", type)
                    .put("timestamps", toJson(timestamps)).put("actualTimestamps", toJson(actualTimestamps));
        } catch (JSONException e) {
            // only non-finite numbers are refused, and a duration is finite
        }
        return json;
    }

    /**
     * Skips a null array and null entries: spans {a, null, b} give a two-element array, and null
     * gives an empty one, never null.
     */
    private static JSONArray toJson(Timestamp[] spans) throws JSONException {
        JSONArray array = new JSONArray();
        if (spans != null) {
            for (Timestamp span : spans) {
                if (span != null) {
                    array.put(new JSONObject().put("startTime", span.startTime).put("endTime", span.endTime));
                }
            }
        }
        return array;
    }
}
