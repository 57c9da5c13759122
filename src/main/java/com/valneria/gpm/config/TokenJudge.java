/*
 * Picks a quality level from a series prefix found in a token after tokens[0], plus a number whose
 * place depends on that prefix. Prefixes are tried in registration order, so a shorter name listed
 * first wins: with "g" before "ge", the token "ge8320" matches "g" and its rest "e8320" fails to
 * parse.
 */
package com.valneria.gpm.config;

import com.valneria.gpm.util.Logger;

public class TokenJudge
  extends QualityJudge
{
  TokenJudge(String name, int levelCount)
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
    String prefix = "";
    int i = 1;
    int value;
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
        if ("".equals(prefix) && (matched == null))
        {
          for (String name : this.seriesNames)
          {
            Logger.debug(name + " == " + token);
            if (token.startsWith(name) && this.series.containsKey(name))
            {
              matched = this.series.get(name);
              prefix = name;
              break;
            }
          }
        }
        // Once a series matches, this branch runs for every later token too.
        if (!"".equals(prefix) && (matched != null))
        {
          // Any prefix other than these four never sets a number, so the loop runs out and the
          // walk uses value 0.
          if (!"gx".equals(prefix) && !"g".equals(prefix) && !"ge".equals(prefix))
          {
            // For "sgx" the number is a token of its own
            if ("sgx".equals(prefix) && parseValue(token))
            {
              value = this.lastValue;
              break;
            }
          }
          else
          {
            // The number follows the series prefix in the same token
            if (token.length() == prefix.length())
            {
              Logger.debug("token length is equals series");
              return levels[0];
            }
            // "ge8320" with prefix "ge" gives 8320; a failed parse lets later tokens be tried the
            // same way.
            if (parseValue(token.substring(prefix.length())))
            {
              value = this.lastValue;
              break;
            }
          }
        }
      }
      i++;
    }
    if (!"".equals(prefix) && (matched != null))
    {
      int[] thresholds = matched.getThresholds();
      if (thresholds == null) {
        return levels[0];
      }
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
    return levels[0];
  }
}
