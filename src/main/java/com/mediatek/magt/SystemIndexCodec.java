/*
 * Converts one SystemIndex for data type 1 to and from three consecutive int slots, in the order
 * indexId, value, extra. Both methods return the offset just past those slots. They return -1 for
 * a null object, another type, a count above one, or a buffer shorter than offset plus three times
 * count.
 */
package com.mediatek.magt;

public class SystemIndexCodec extends DataExchangeBase {
  /**
   * Subclasses may report more types, but they still get these int methods, which are final.
   */
  public final int[] supportedTypes = {1};

  @Override
  public int[] GetSupportTypes() {
    return this.supportedTypes;
  }

  @Override
  public Object Alloc(int data_type, int arrCnt) {
    // Ignores both arguments and makes one element.
    return new SystemIndex();
  }

  @Override
  public final int ExportData(Object obj, int dataType, int[] buffer, int offset, int count) {
    SystemIndex systemIndex = (SystemIndex)obj;
    if (systemIndex == null) {
      return -1;
    }
    if (dataType != 1) {
      return -1;
    }
    if (count > 1) {
      return -1;
    }
    if (buffer.length < count * 3 + offset) {
      return -1;
    }
    int second = offset + 1;
    buffer[offset] = systemIndex.indexId;
    int third = second + 1;
    buffer[second] = systemIndex.value;
    buffer[third] = systemIndex.extra;
    return third + 1;
  }

  @Override
  public final int SetupObject(Object obj, int dataType, int[] buffer, int offset, int count) {
    SystemIndex systemIndex = (SystemIndex)obj;
    if (systemIndex == null) {
      return -1;
    }
    if (dataType != 1) {
      return -1;
    }
    if (count > 1) {
      return -1;
    }
    if (buffer.length < count * 3 + offset) {
      return -1;
    }
    int second = offset + 1;
    systemIndex.indexId = buffer[offset];
    int third = second + 1;
    systemIndex.value = buffer[second];
    systemIndex.extra = buffer[third];
    return third + 1;
  }
}
