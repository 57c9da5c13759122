/*
 * Recycles element objects across arrays of varying lengths. The list itself is a stack of spare
 * elements, buckets caches one array per length, and cachedArray is the array most recently handed
 * out. acquireArray must run before getCached, which only reads the current array.
 */
package com.mediatek.magt;

import java.lang.reflect.Array;
import java.util.ArrayList;

public final class ArrayPool extends ArrayList {
  public final int capacity;
  public final Object[][] buckets;
  public final Class elementType;
  public Object[] cachedArray;

  public ArrayPool(int array_size, Class element_type, Class dimension) {
    super(array_size * 2);
    if (array_size <= 0) {
      array_size = 1;
    }
    this.capacity = array_size;
    // One slot more than capacity, so that a bucket for a length equal to capacity fits; dimension
    // has to be the array class of the elements for the cast to hold.
    this.buckets = (Object[][])Array.newInstance(dimension, array_size + 1);
    this.elementType = element_type;
  }

  // Fills the bucket array of the requested length, returning elements of the previous array to the pool first.
  public final int acquireArray(int count) {
    // Requests above capacity are clamped. A negative count makes the bucket lookup throw, and the
    // catch turns that into a return of 0.
    int length = Math.min(count, this.capacity);
    try {
      Object[] array = this.buckets[length];
      if (array == null) {
        array = (Object[])Array.newInstance(this.elementType, length);
        this.buckets[length] = array;
      }
      Object[] previous = this.cachedArray;
      // Asking for the same length twice keeps the current array and its elements untouched.
      if (previous != null && previous != array) {
        this.cachedArray = null;
        for (int index = 0; index < previous.length; ++index) {
          Object element = previous[index];
          if (element == null) continue;
          this.add(element);
          this.size();
          previous[index] = null;
        }
      }
      // Spare elements come off the end of the list, so the most recently returned one is reused
      // first. For example, acquiring 3 and then 5 reuses those 3 elements and creates 2 new ones
      // with the no-argument constructor.
      for (int index = 0; index < length; ++index) {
        if (array[index] != null) continue;
        Object element = null;
        int last = this.size() - 1;
        if (last >= 0) {
          element = this.get(last);
          this.remove(last);
        }
        if (element == null) {
          element = this.elementType.newInstance();
        }
        array[index] = element;
      }
      this.cachedArray = array;
    }
    catch (Exception exception) {
      exception.printStackTrace();
      return 0;
    }
    return length;
  }

  public final Object getCached(int i) {
    // Returns null before any successful acquire or when i is at or past the current array's
    // length.
    if (this.cachedArray != null && i < this.cachedArray.length) {
      return this.cachedArray[i];
    }
    return null;
  }
}
