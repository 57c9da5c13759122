/*
 * Implements the same x0_2 map operations for MapFieldLite, which is itself a Map, so both view
 * methods return the field unchanged. Merging can return a different object from the target passed
 * in, so callers must keep the returned value.
 */
package com.dravovik.crashsight.protobuf;

import java.util.Iterator;
import java.util.Map;

final class z0_2 implements x0_2
{
	@Override
	public final  Map a(Object mapField)
	{
		return (MapFieldLite)mapField;
	}

	@Override
	public final  Object b(Object target, Object source)
	{
		MapFieldLite targetField = (MapFieldLite)target;
		MapFieldLite sourceField = (MapFieldLite)source;
		// An empty source returns the target untouched, even when it is frozen. Otherwise a frozen
		// target is replaced by a mutable copy before the merge.
		if (!sourceField.isEmpty())
		{
			if (!targetField.isMutable())
			{
				targetField = targetField.mutableCopy();
			}

			targetField.mergeFrom(sourceField);
		}

		return targetField;
	}

	@Override
	public final Map c(Object obj)
	{
		return (MapFieldLite) obj;
	}

	@Override
	public final Object d(Object e)
	{
		// Ignores the default entry and always returns a new, mutable, empty map field.
		return MapFieldLite.emptyMapField().mutableCopy();
	}

	@Override
	public final  Object e(Object mapField)
	{
		((MapFieldLite)mapField).makeImmutable();
		return mapField;
	}

	@Override
	public final MapEntryLite.Metadata g(Object defaultEntry)
	{
		return ((MapEntryLite)defaultEntry).getMetadata();
	}

	@Override
	public final  int f(int fieldNumber, Object mapField, Object defaultEntry)
	{
		MapFieldLite map = (MapFieldLite)mapField;
		MapEntryLite entry = (MapEntryLite)defaultEntry;
		if (map.isEmpty())
		{
			return 0;
		} else
		{
			int size = 0;

			Map.Entry current;
			// Each entry's size comes from entry.computeMessageSize and is added in the update
			// clause, after the body sets current.
			for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); size += entry.computeMessageSize(fieldNumber, current.getKey(), current.getValue()))
			{
				current = (Map.Entry)iterator.next();
			}

			return size;
		}
	}

	@Override
	public final  boolean h(Object mapField)
	{
		return !((MapFieldLite)mapField).isMutable();
	}
}
