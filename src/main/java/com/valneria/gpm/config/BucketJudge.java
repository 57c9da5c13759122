/*
 * Picks a quality level from the first all-digit token after tokens[0]: that value, rounded down
 * to its hundred (1280 gives "1200"), selects the threshold series it is walked against.
 */
package com.valneria.gpm.config;

public class BucketJudge
  extends QualityJudge
{
  BucketJudge(String name, int levelCount)
  {
    super(name, levelCount);
  }
  
  @Override
  int judge(String[] tokens, int[] levels, int count)
  {
    int index = 0;
    int result = levels[0];
    int next = 1;
    for (int i = 1; i < tokens.length; i++)
    {
      if (parseValue(tokens[i]))
      {
        int value = this.lastValue;
        // Thresholds are kept per value rounded down to the hundred
        int bucket = value / 100 * 100;
        if ((this.series != null) && (this.series.containsKey(String.valueOf(bucket))))
        {
          int[] thresholds = this.series.get(String.valueOf(bucket)).getThresholds();
          if (thresholds == null) {
            return levels[0];
          }
          // Yields levels[k], k being how many leading thresholds the value reaches, capped at
          // count-1; thresholds {0,500,900}, count 3 and value 640 give levels[2].
          for (; index < count; index++)
          {
            if (value < thresholds[index]) {
              return result;
            }
            if (next >= count) {
              break;
            }
            result = levels[next];
            next++;
          }
          return result;
        }
        // A numeric token whose bucket has no series gets the top level.
        return levels[count - 1];
      }
    }
    return levels[0];
  }
}
