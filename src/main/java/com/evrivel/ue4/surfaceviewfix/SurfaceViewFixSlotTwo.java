/*
 * Empty abstract class with no members and no behaviour of its own.
 */
package com.evrivel.ue4.surfaceviewfix;

public abstract class SurfaceViewFixSlotTwo
{
}
