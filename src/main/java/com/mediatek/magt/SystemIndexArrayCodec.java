/*
 * Converts arrays of SystemIndex for data type 6 to and from an int buffer, three slots per
 * element in the order indexId, value, extra. Both directions return the offset just past the last
 * triple handled. They return -1 for a null array, another type, or a buffer shorter than count
 * full triples.
 */
package com.mediatek.magt;

public class SystemIndexArrayCodec extends DataExchangeBase {
  public final int[] supportedTypes = {6};

  @Override
  public int[] GetSupportTypes() {
    return this.supportedTypes;
  }

  @Override
  public Object Alloc(int data_type, int arrCnt) {
    // Elements start null; SetupObject fills them in.
    return new SystemIndex[arrCnt];
  }

  @Override
  public final int ExportData(Object obj, int dataType, int[] buffer, int offset, int count) {
    SystemIndex[] systemIndexArr = (SystemIndex[])obj;
    if (systemIndexArr == null) {
      return -1;
    }
    if (dataType != 6) {
      return -1;
    }
    if (buffer.length < count * 3 + offset) {
      return -1;
    }
    // Stops at the shorter of the array and count, and earlier at the first null element. With
    // offset 0, count 2 and three elements, slots 0 to 5 are written and 6 is returned.
    for (int i = 0; i < systemIndexArr.length && i < count; ++i) {
      SystemIndex systemIndex = systemIndexArr[i];
      if (systemIndex == null) break;
      int second = offset + 1;
      buffer[offset] = systemIndex.indexId;
      int third = second + 1;
      buffer[second] = systemIndex.value;
      buffer[third] = systemIndex.extra;
      offset = third + 1;
    }
    return offset;
  }

  @Override
  public final int SetupObject(Object obj, int dataType, int[] buffer, int offset, int count) {
    SystemIndex[] systemIndexArr = (SystemIndex[])obj;
    if (systemIndexArr == null) {
      return -1;
    }
    if (dataType != 6) {
      return -1;
    }
    if (buffer.length < count * 3 + offset) {
      return -1;
    }
    // Count is cut to the array length and missing elements are created, so a freshly allocated
    // array can be filled directly.
    if (systemIndexArr.length <= count) {
      count = systemIndexArr.length;
    }
    for (int i = 0; i < count; ++i) {
      SystemIndex systemIndex = systemIndexArr[i];
      if (systemIndex == null) {
        systemIndex = new SystemIndex();
        systemIndexArr[i] = systemIndex;
      }
      int second = offset + 1;
      systemIndex.indexId = buffer[offset];
      int third = second + 1;
      systemIndex.value = buffer[second];
      systemIndex.extra = buffer[third];
      offset = third + 1;
    }
    return offset;
  }
}
