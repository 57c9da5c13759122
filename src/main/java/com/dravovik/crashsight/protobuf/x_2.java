/*
 * Reads protobuf fields from a reader into an untyped field container, and declares the abstract
 * operations that merge, write, size and build such containers. j looks at the wire type of each
 * tag and passes the field number and the decoded value to the matching abstract store method. A
 * group is read recursively through n into a fresh container from a(), then stored. Subclasses
 * choose the container type, so every Object here is whatever those subclasses create.
 */
package com.dravovik.crashsight.protobuf;

import java.io.IOException;

abstract class x_2
{
	abstract void h(Object target, Object source);

	abstract boolean i(q_2 reader);

	abstract Object k(Object message);

	abstract void d(Object fields, int fieldNumber, long value);

	abstract void c(Object fields, int fieldNumber, int value);

	abstract void l(Object fields, int fieldNumber, long value);

	abstract void e(Object fields, int fieldNumber, ByteString value);

	abstract void f(Object fields, int fieldNumber, Object value);

	abstract void g(Object fields, Writer writer) throws IOException;

	abstract void m(Object fields, Writer writer) throws IOException;

	abstract void o(Object message, Object fields);

	abstract Object a();

	abstract Object p(Object message);

	abstract Object b(Object builder);

	abstract Object q(Object first, Object second);

	abstract void r(Object message);

	abstract int s(Object fields);

	abstract int t(Object fields);

	// Reads one field into the given fields; returns false on an end-group tag.
	final boolean j(Object fields, q_2 reader) throws IOException
	{
		int tag = reader.c();
		int fieldNumber = WireFormat.getTagFieldNumber(tag);
		switch (WireFormat.getTagWireType(tag))
		{
			case 0:
				this.d(fields, fieldNumber, reader.k());
				return true;
			case 1:
				this.l(fields, fieldNumber, reader.g());
				return true;
			case 2:
				this.e(fields, fieldNumber, reader.I());
				return true;
			case 3:
				Object group = this.a();
				// For example, field 5 gives makeTag(5, 4) = (5 << 3) | 4 = 44, the only tag
				// accepted after the nested fields; any other value throws invalidEndTag.
				int endTag = WireFormat.makeTag(fieldNumber, 4);
				this.n(group, reader);
				if (endTag != reader.c())
				{
					throw InvalidProtocolBufferException.invalidEndTag();
				} else
				{
					this.f(fields, fieldNumber, this.b(group));
					return true;
				}
			case 4:
				return false;
			case 5:
				this.c(fields, fieldNumber, reader.t());
				return true;
			default:
				throw InvalidProtocolBufferException.invalidWireType();
		}
	}

	private void n(Object fields, q_2 reader) throws IOException
	{
		// The loop stops when reader.b() returns Integer.MAX_VALUE or when j meets an end-group
		// tag; all the work happens in the condition.
		while (reader.b() != 2147483647 && this.j(fields, reader))
		;
	}
}
