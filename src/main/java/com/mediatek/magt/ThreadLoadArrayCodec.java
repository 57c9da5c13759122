/*
 * Converts arrays of ThreadLoad for data type 8 to and from an int buffer, three slots per
 * element: threadId, then loadLevel, then loadWeight. Both methods return the offset after the
 * last triple handled. They return -1 for a null array, another type, or a buffer shorter than
 * count full triples.
 */
package com.mediatek.magt;

public final class ThreadLoadArrayCodec extends DataExchangeBase {
  public final int[] supportedTypes = {8};

  @Override
  public final int[] GetSupportTypes() {
    return this.supportedTypes;
  }

  @Override
  public final Object Alloc(int length, int num) {
    // Sized by the second argument; the first is ignored and elements start null.
    return new ThreadLoad[num];
  }

  @Override
  public final int ExportData(Object obj, int dataType, int[] buffer, int offset, int count) {
    ThreadLoad[] threadLoadArr = (ThreadLoad[])obj;
    if (threadLoadArr == null) {
      return -1;
    }
    if (dataType != 8) {
      return -1;
    }
    if (buffer.length < count * 3 + offset) {
      return -1;
    }
    // Writing stops at the first null element or after the smaller of length and count. Two
    // elements from offset 3 fill slots 3 to 8 and return 9.
    for (int i = 0; i < threadLoadArr.length && i < count; ++i) {
      ThreadLoad threadLoad = threadLoadArr[i];
      if (threadLoad == null) break;
      int second = offset + 1;
      buffer[offset] = threadLoad.threadId;
      int third = second + 1;
      buffer[second] = threadLoad.loadLevel;
      buffer[third] = threadLoad.loadWeight;
      offset = third + 1;
    }
    return offset;
  }

  @Override
  public final int SetupObject(Object obj, int dataType, int[] buffer, int offset, int count) {
    ThreadLoad[] threadLoadArr = (ThreadLoad[])obj;
    if (threadLoadArr == null) {
      return -1;
    }
    if (dataType != 8) {
      return -1;
    }
    if (buffer.length < count * 3 + offset) {
      return -1;
    }
    // Count is capped at the array length, and null slots receive new objects before being filled.
    if (threadLoadArr.length <= count) {
      count = threadLoadArr.length;
    }
    for (int i = 0; i < count; ++i) {
      ThreadLoad threadLoad = threadLoadArr[i];
      if (threadLoad == null) {
        threadLoad = new ThreadLoad();
        threadLoadArr[i] = threadLoad;
      }
      int second = offset + 1;
      threadLoad.threadId = buffer[offset];
      int third = second + 1;
      // Level is read before weight, matching the export order.
      threadLoad.loadLevel = buffer[second];
      threadLoad.loadWeight = buffer[third];
      offset = third + 1;
    }
    return offset;
  }
}
