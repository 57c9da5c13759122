/*
 * Picks a quality level from the first series key that prefixes a token after tokens[0], then from
 * the first run of digits in that token or a later one. That number is walked against the series'
 * thresholds; if no token yields one, the walk uses 0.
 */
package com.valneria.gpm.config;

import java.util.Map;

public class SeriesJudge
  extends QualityJudge
{
  SeriesJudge(String name, int levelCount)
  {
    super(name, levelCount);
  }
  
  @Override
  int judge(String[] tokens, int[] levels, int count)
  {
    int index = 0;
    int defaultLevel = levels[0];
    int next = 1;
    QualityJudge.Levels matched = null;
    String prefix = "";
    int i = 1;
    int value;
    search:
    while (true)
    {
      if (i >= tokens.length)
      {
        value = 0;
        break;
      }
      String token = tokens[i];
      if ((token != null) && (token.length() != 0))
      {
        // The first series whose key prefixes a token is used
        if ("".equals(prefix) && (matched == null))
        {
          // HashMap iteration order is unspecified, so when several keys prefix the same token the
          // chosen series is not fixed.
          for (Map.Entry<String, QualityJudge.Levels> entry : this.series.entrySet())
          {
            String key = entry.getKey();
            if (token.startsWith(key))
            {
              matched = entry.getValue();
              prefix = key;
              break;
            }
          }
        }
        if (matched != null)
        {
          // Locate the run of digits in the token
          int pos = 0;
          int start = -1;
          int end = 0;
          // Scans to the first digit, then extends end while digits continue and stops at the
          // first non-digit after the run: with key "abc", token "abc640x" gives start 3 and end
          // 5.
          while (true)
          {
            if (pos < token.length())
            {
              if (Character.isDigit(token.charAt(pos)))
              {
                if (start < 0)
                {
                  start = pos;
                  end = start;
                }
                else
                {
                  end = pos;
                }
                pos++;
                continue;
              }
              if (start < 0)
              {
                pos++;
                continue;
              }
            }
            if (end >= token.length()) {
              end = token.length() - 1;
            }
            // A matched token with no digit ends the judgement at the lowest level instead of
            // trying later tokens.
            if (start < 0) {
              return levels[0];
            }
            if ((end >= start) && (end < token.length()))
            {
              // end is inclusive until here, so it is bumped for substring; the example above
              // yields "640".
              end++;
              String number = token.substring(start, end);
              if ((number != null) && (number.length() != 0))
              {
                if (parseValue(number))
                {
                  value = this.lastValue;
                  break search;
                }
                // A digit run too long for int is skipped and the search moves on to the next
                // token, keeping the series.
                break;
              }
              return levels[0];
            }
            break;
          }
        }
      }
      i++;
    }
    // levels[k] for the k leading thresholds the value reaches, capped at count-1.
    if (matched != null)
    {
      int[] thresholds = matched.getThresholds();
      if (thresholds == null) {
        return levels[0];
      }
      int result = levels[0];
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
    return defaultLevel;
  }
}
