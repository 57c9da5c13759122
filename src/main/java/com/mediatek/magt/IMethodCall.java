package com.mediatek.magt;

/**
 * Calls from the native SDK side into the Java service, chosen by method code, with the arguments
 * packed into int, long and object arrays.
 */
public interface IMethodCall {
    int CallIntMethod(int code, int[] iArr, long[] jArr);

    void CallVoidMethod(int code, int[] iArr);

    int CallObjectMethod(int code, int[] iArr, Object[] object);
}
