package app.video;

import com.rallaria.pandora.srp.cache.UserSettings;

/**
 * The recording size for a quality level (1 low, 2 normal, 3 high): 854x480, 1280x720 or
 * 1920x1080, landscape. A short side set for the level (setVideoQuality(level, q), key
 * 101100+level) scales it, and a screen resolution (keys 101204/101205) replaces it.
 */
public class VideoResolution {
    public final int level;
    public final int width;
    public final int height;

    public VideoResolution(int level) {
        this.level = level < 1 || level > 3 ? 2 : level;
        int w = this.level == 1 ? 854 : this.level == 2 ? 1280 : 1920;
        int h = this.level == 1 ? 480 : this.level == 2 ? 720 : 1080;
        int shortSide = UserSettings.getInt(UserSettings.KEY_CST_QUALITY + this.level, 0);
        if (shortSide > 0) {
            w = shortSide * w / h;
            h = shortSide;
        }
        int screenWidth = UserSettings.getInt(101204, 0);
        int screenHeight = UserSettings.getInt(101205, 0);
        if (screenWidth > 0 && screenHeight > 0) {
            w = screenWidth;
            h = screenHeight;
        }
        // encoders take even sizes only
        this.width = w & ~1;
        this.height = h & ~1;
    }
}
