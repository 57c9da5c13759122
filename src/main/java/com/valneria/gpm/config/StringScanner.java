package com.valneria.gpm.config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Device-class rules in plain text, one statement a line, words split by blanks; '#' starts a
 * comment line:
 * <pre>
 * levels N                               number of levels, first
 * list NAME ITEM...                      a named list of series names
 * judge NAME TYPE FIELD PREFIX LIST      a judge of TYPE bucket|token|series|positive over a
 *                                        profile FIELD whose value starts with PREFIX (* any);
 *                                        its series are the items of LIST
 * level JUDGE SERIES T1..TN              the N thresholds of one series of a judge
 * rule CODE L1..LN : JUDGE...            for CODE, the N level values and the judges, in order
 * </pre>
 * check() gives the highest level that the judges of the code's rule give, each judge whose field
 * starts with its prefix judging the tokens [judge name, the field's words split at blanks, '-',
 * '_', '(' and ')', the whole field]; L1 when no judge applies, -1 for an unknown code.
 */
public class StringScanner {
    private int levelCount = 0;
    private final ListCache lists = new ListCache();
    private final Map<String, QualityJudge> judges = new HashMap<>();
    private final Map<String, String[]> judgeTargets = new HashMap<>();
    private final Map<String, int[]> ruleLevels = new HashMap<>();
    private final Map<String, List<String>> ruleJudges = new HashMap<>();

    public boolean parse(InputStream rules) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(rules, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim().toLowerCase(Locale.ENGLISH);
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                if (!statement(line.split("\\s+"))) {
                    return false;
                }
            }
            return !ruleLevels.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean statement(String[] w) {
        switch (w[0]) {
            case "levels":
                levelCount = Integer.parseInt(w[1]);
                return levelCount > 0;
            case "list":
                lists.getMap().put(w[1], new ArrayList<>(Arrays.asList(w).subList(2, w.length)));
                return true;
            case "judge": {
                QualityJudge judge = newJudge(w[2], w[1]);
                List<String> series = lists.getList(w[5]);
                if (judge == null || series == null || levelCount == 0) {
                    return false;
                }
                judge.addSeries(series, levelCount);
                judges.put(w[1], judge);
                judgeTargets.put(w[1], new String[]{w[3], w[4]});
                return true;
            }
            case "level": {
                QualityJudge judge = judges.get(w[1]);
                if (judge == null || !judge.series.containsKey(w[2]) || w.length != 3 + levelCount) {
                    return false;
                }
                int[] thresholds = judge.series.get(w[2]).getThresholds();
                for (int i = 0; i < levelCount; i++) {
                    thresholds[i] = Integer.parseInt(w[3 + i]);
                }
                return true;
            }
            case "rule": {
                if (w.length < 3 + levelCount || !":".equals(w[2 + levelCount])) {
                    return false;
                }
                int[] levels = new int[levelCount];
                for (int i = 0; i < levelCount; i++) {
                    levels[i] = Integer.parseInt(w[2 + i]);
                }
                List<String> names = Arrays.asList(w).subList(3 + levelCount, w.length);
                for (String name : names) {
                    if (!judges.containsKey(name)) {
                        return false;
                    }
                }
                ruleLevels.put(w[1], levels);
                ruleJudges.put(w[1], names);
                return true;
            }
            default:
                return false;
        }
    }

    private static QualityJudge newJudge(String type, String name) {
        switch (type) {
            case "bucket":
                return new BucketJudge(name, 0);
            case "token":
                return new TokenJudge(name, 0);
            case "series":
                return new SeriesJudge(name, 0);
            case "positive":
                return new PositiveJudge(name, 0);
            default:
                return null;
        }
    }

    public int check(DeviceProfile profile, String code) {
        int[] levels = code == null ? null : ruleLevels.get(code.toLowerCase(Locale.ENGLISH));
        if (levels == null) {
            return -1;
        }
        Integer best = null;
        for (String name : ruleJudges.get(code.toLowerCase(Locale.ENGLISH))) {
            String[] target = judgeTargets.get(name);
            String value = profile.field(target[0]);
            if (value == null || !("*".equals(target[1]) || value.startsWith(target[1]))) {
                continue;
            }
            List<String> tokens = new ArrayList<>();
            tokens.add(name);
            for (String word : value.split("[\\s\\-_()]+")) {
                if (word.length() > 0) {
                    tokens.add(word);
                }
            }
            tokens.add(value);
            int level = judges.get(name).judge(tokens.toArray(new String[0]), levels, levelCount);
            best = best == null ? level : Math.max(best, level);
        }
        return best == null ? levels[0] : best;
    }

    /** What the rules judge of a device, in lower case; sizes in MB, frequency in MHz. */
    public static class DeviceProfile {
        public String manufacturer;
        public String model;
        public String gpuVendor;
        public String gpuRender;
        public String platformInfo;
        public String osVersion;
        public int ramSize;
        public int cpuCount;
        public int cpuFrequency;
        public int extra;

        String field(String name) {
            switch (name) {
                case "manufacturer": return manufacturer;
                case "model": return model;
                case "gpuvendor": return gpuVendor;
                case "gpurender": return gpuRender;
                case "platform": return platformInfo;
                case "os": return osVersion;
                case "ram": return String.valueOf(ramSize);
                case "cpucount": return String.valueOf(cpuCount);
                case "cpufrequency": return String.valueOf(cpuFrequency);
                default: return null;
            }
        }

        @Override
        public String toString() {
            return "DeviceProfile{" + manufacturer + ", " + model + ", " + gpuVendor + ", " + gpuRender + ", "
                    + platformInfo + ", os " + osVersion + ", ram " + ramSize + ", cpus " + cpuCount + ", "
                    + cpuFrequency + " MHz}";
        }
    }
}
