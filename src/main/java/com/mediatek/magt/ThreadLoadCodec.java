/*
 * Converts one ThreadLoad for data type 3 to and from three consecutive int slots, in the order
 * threadId, loadLevel, loadWeight. Both methods return the offset just past those slots. They
 * return -1 for a null object, another type, a count above one, or a buffer shorter than offset
 * plus three times count.
 */
package com.mediatek.magt;

public final class ThreadLoadCodec extends DataExchangeBase {
  public final int[] supportedTypes = {3};

  @Override
  public final int[] GetSupportTypes() {
    return this.supportedTypes;
  }

  @Override
  public final Object Alloc(int length, int num) {
    // Both arguments are ignored.
    return new ThreadLoad();
  }

  @Override
  public final int ExportData(Object obj, int dataType, int[] buffer, int offset, int count) {
    ThreadLoad threadLoad = (ThreadLoad)obj;
    if (threadLoad == null) {
      return -1;
    }
    if (dataType != 3) {
      return -1;
    }
    if (count > 1) {
      return -1;
    }
    if (buffer.length < count * 3 + offset) {
      return -1;
    }
    int second = offset + 1;
    buffer[offset] = threadLoad.threadId;
    int third = second + 1;
    // With offset 10, slots 10, 11 and 12 are written and 13 is returned.
    buffer[second] = threadLoad.loadLevel;
    buffer[third] = threadLoad.loadWeight;
    return third + 1;
  }

  @Override
  public final int SetupObject(Object obj, int dataType, int[] buffer, int offset, int count) {
    ThreadLoad threadLoad = (ThreadLoad)obj;
    if (threadLoad == null) {
      return -1;
    }
    if (dataType != 3) {
      return -1;
    }
    if (count > 1) {
      return -1;
    }
    if (buffer.length < count * 3 + offset) {
      return -1;
    }
    int second = offset + 1;
    threadLoad.threadId = buffer[offset];
    int third = second + 1;
    threadLoad.loadLevel = buffer[second];
    threadLoad.loadWeight = buffer[third];
    return third + 1;
  }
}
