/*
 * Picks a quality level from the first token after tokens[0] that exactly names a series, by where
 * that series' thresholds first turn positive.
 */
package com.valneria.gpm.config;

public class PositiveJudge
  extends QualityJudge
{
  PositiveJudge(String name, int levelCount)
  {
    super(name, levelCount);
  }
  
  @Override
  int judge(String[] tokens, int[] levels, int count)
  {
    int index = 0;
    int result = levels[0];
    int next = 1;
    QualityJudge.Levels matched = null;
    for (int i = 1; i < tokens.length; i++)
    {
      if (this.series.containsKey(tokens[i]))
      {
        matched = this.series.get(tokens[i]);
        break;
      }
    }
    // With no exact series name among the tokens, the lowest level is returned.
    if (matched == null) {
      return levels[0];
    }
    int[] thresholds = matched.getThresholds();
    if (thresholds == null) {
      return levels[0];
    }
    // The first level with a positive threshold wins
    for (; index < count; index++)
    {
      if (thresholds[index] > 0) {
        return result;
      }
      if (next >= count) {
        break;
      }
      // Thresholds {0,0,3} with count 3 give levels[2]; all-zero thresholds end at
      // levels[count-1].
      result = levels[next];
      next++;
    }
    return result;
  }
}
