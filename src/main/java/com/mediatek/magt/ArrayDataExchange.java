/*
 * Converts one SystemIndex64 to and from three consecutive slots of a long buffer for data type
 * 10, and inherits the int-buffer handling of SystemIndexCodec. Export and setup mirror each
 * other. Both reject a null object, any other type, or a count above one, and both return the
 * offset just past the three slots they touched.
 */
package com.mediatek.magt;

public final class ArrayDataExchange extends SystemIndexCodec {
  /**
   * Type ids this codec reports; the 64-bit methods accept only 10.
   */
  public final int[] supportedTypes2 = {10, 1};

  @Override
  public final int[] GetSupportTypes() {
    return this.supportedTypes2;
  }

  @Override
  public final Object Alloc(int length, int num) {
    return new SystemIndex64();
  }

  @Override
  public final int ExportData64(Object obj, int dataType, long[] buffer, int offset, int count) {
    SystemIndex64 systemIndex64 = (SystemIndex64)obj;
    if (systemIndex64 == null) {
      return -1;
    }
    if (dataType != 10) {
      return -1;
    }
    if (count > 1) {
      return -1;
    }
    // Slot order is indexId, wideValue, wideExtra. With offset 4 and count 1 the buffer needs at
    // least 7 entries, slots 4 to 6 are written and 7 is returned.
    if (buffer.length < count * 3 + offset) {
      return -1;
    }
    int second = offset + 1;
    buffer[offset] = systemIndex64.indexId;
    int third = second + 1;
    buffer[second] = systemIndex64.wideValue;
    buffer[third] = systemIndex64.wideExtra;
    return third + 1;
  }

  @Override
  public final int SetupObject64(Object obj, int dataType, long[] buffer, int offset, int count) {
    SystemIndex64 systemIndex64 = (SystemIndex64)obj;
    if (systemIndex64 == null) {
      return -1;
    }
    if (dataType != 10) {
      return -1;
    }
    if (count > 1) {
      return -1;
    }
    if (buffer.length < count * 3 + offset) {
      return -1;
    }
    int second = offset + 1;
    // The cast keeps only the low 32 bits of the first slot.
    systemIndex64.indexId = (int)buffer[offset];
    int third = second + 1;
    systemIndex64.wideValue = buffer[second];
    systemIndex64.wideExtra = buffer[third];
    return third + 1;
  }
}
