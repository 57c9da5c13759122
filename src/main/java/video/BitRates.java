package video;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;

/**
 * The video bit rate of a quality level: setVideoBitrate(level, rate) (key 101200+level), else
 * record_config.cfg's LowBitrate, NormalBitrate or HighestBitrate.
 */
public class BitRates {
    public static int forLevel(int level) {
        int rate = UserSettings.getInt(101200 + level, 0);
        if (rate > 0) {
            return rate;
        }
        DefaultSettings settings = DefaultSettings.getInstance();
        if (level <= 1) {
            return settings.getLowBitRate(2000000);
        }
        return level == 2 ? settings.getNormalBitRate(4000000) : settings.getHighBitRate(8000000);
    }
}
