/*
 * Holds one clip job's source, destination, audio file, speed, cover flag and kept time spans, and
 * fills them from a JSON object. The constructor sets the defaults, and parse passes each current
 * value as the fallback, so a key missing from the JSON leaves the earlier value in place.
 */
package model;

import com.rallaria.pandora.srp.sdk.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

/** One entry of clipVideo's JSON: the source, the spans to keep and where the clip goes. */
public class VideoEditInfo {
    public int eventId;
    public String srcVideoPath;
    public String destVideoPath;
    public String srcAudioFilePath;
    public float speed = 1.0f;
    public boolean withCover;
    public Timestamp[] timestamps = new Timestamp[0];

    public VideoEditInfo(int eventId, String outputDir) {
        this.eventId = eventId;
        // A null output directory becomes an empty string, so destVideoPath starts non-null.
        this.destVideoPath = outputDir == null ? "" : outputDir;
    }

    public void parse(JSONObject json) {
        srcVideoPath = json.optString("srcVideoPath", srcVideoPath);
        destVideoPath = json.optString("destVideoPath", destVideoPath);
        srcAudioFilePath = json.optString("srcAudioFilePath", srcAudioFilePath);
        speed = (float) json.optDouble("speed", speed);
        withCover = json.optBoolean("withCover", withCover);
        JSONArray spans = json.optJSONArray("timestamps");
        if (spans != null) {
            timestamps = new Timestamp[spans.length()];
            for (int i = 0; i < spans.length(); i++) {
                JSONObject span = spans.optJSONObject(i);
                // A non-object entry still fills its slot with a no-argument Timestamp, so the
                // array length always equals the JSON array's length.
                timestamps[i] = span == null ? new Timestamp() : new Timestamp(span.optLong("startTime"), span.optLong("endTime"));
            }
        }
    }
}
