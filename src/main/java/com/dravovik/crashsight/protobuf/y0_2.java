/*
 * Adapts full MapField objects to the x0_2 map operations: mutable and read-only views, merging, a
 * new field built from a default entry, freezing and wire sizing. f walks every entry and sums its
 * encoded size, and h treats a field as frozen once it is no longer mutable.
 */
package com.dravovik.crashsight.protobuf;

import java.util.Iterator;
import java.util.Map;

class y0_2 implements x0_2
{
	@Override
	public final  Map a(Object mapField)
	{
		return ((MapField)mapField).getMutableMap();
	}

	@Override
	public final  Object b(Object target, Object source)
	{
		MapField targetField = (MapField)target;
		MapField sourceField = (MapField)source;
		if (!targetField.isMutable())
		{
			targetField.copy();
		}

		targetField.mergeFrom(sourceField);
		return targetField;
	}

	@Override
	public final Map c(Object obj)
	{
		return ((MapField) obj).getMap();
	}

	@Override
	public final Object d(Object e)
	{
		return MapField.newMapField((MapEntry)e);
	}

	@Override
	public final  Object e(Object mapField)
	{
		((MapField)mapField).makeImmutable();
		return mapField;
	}

	@Override
	public final MapEntryLite.Metadata g(Object defaultEntry)
	{
		return ((MapEntry)defaultEntry).getMetadata();
	}

	@Override
	public final  int f(int fieldNumber, Object mapField, Object defaultEntry)
	{
		// A null or empty map costs zero bytes. Each entry is written as a tag plus a
		// length-delimited body; for example, fieldNumber 1 with a 4-byte entry body gives 1 tag
		// byte, 1 length byte and 4 bytes, so 6.
		if (mapField == null)
		{
			return 0;
		} else
		{
			Map map = ((MapField)mapField).getMap();
			MapEntry entry = (MapEntry)defaultEntry;
			if (map.isEmpty())
			{
				return 0;
			} else
			{
				int size = 0;

				Map.Entry current;
				// The sum sits in the loop's update clause, which runs after the body has set
				// current.
				for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); size += CodedOutputStream.computeTagSize(fieldNumber) + CodedOutputStream.computeLengthDelimitedFieldSize(MapEntryLite.computeSerializedSize(entry.getMetadata(), current.getKey(), current.getValue())))
				{
					current = (Map.Entry)iterator.next();
				}

				return size;
			}
		}
	}

	@Override
	public final  boolean h(Object mapField)
	{
		return !((MapField)mapField).isMutable();
	}
}
