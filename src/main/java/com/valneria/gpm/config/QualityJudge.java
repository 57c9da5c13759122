/*
 * Base for the judges that turn a token array into one of the caller's levels. addSeries registers
 * each series in a lookup map and in a list that keeps registration order; parseValue leaves its
 * number in lastValue for the subclass to read right after the call.
 */
package com.valneria.gpm.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class QualityJudge
{
  protected int lastValue;
  private String seriesName;
  protected Map<String, Levels> series;
  protected List<String> seriesNames;
  
  QualityJudge(String name, int levelCount)
  {
    this.lastValue = 0;
    this.seriesName = null;
    this.seriesName = name;
    this.series = new HashMap<>();
    this.seriesNames = new ArrayList<>();
  }
  
  /**
   * Accepts only strings made wholly of digits: "0720" yields 720, while "", "7a" or a number too
   * large for int return false, the last leaving lastValue at 0.
   */
  protected boolean parseValue(String value)
  {
    if (value == null) {
      return false;
    }
    value = value.toLowerCase(Locale.ENGLISH);
    try
    {
      int i = 0;
      while (i < value.length())
      {
        boolean bool = Character.isDigit(value.charAt(i));
        if (!bool) {
          return false;
        }
        i += 1;
      }
      this.lastValue = 0;
      this.lastValue = Integer.parseInt(value);
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }
  
  /**
   * A repeated name replaces the map entry with fresh zero thresholds but is listed twice in
   * seriesNames.
   */
  public void addSeries(List<String> names, int levelCount)
  {
    int i = 0;
    while (i < names.size())
    {
      this.series.put(names.get(i), new Levels(names.get(i), levelCount));
      this.seriesNames.add(names.get(i));
      i += 1;
    }
  }
  
  abstract int judge(String[] tokens, int[] levels, int count);
  
  protected static class Levels
  {
    private String name = null;
    private int[] thresholds = null;
    
    Levels(String name, int levelCount)
    {
      this.name = name;
      this.thresholds = new int[levelCount];
    }
    
    /**
     * Returns the stored array itself, so writes through it change this series' thresholds.
     */
    public int[] getThresholds()
    {
      return this.thresholds;
    }
  }
}
