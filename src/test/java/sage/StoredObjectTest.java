/*
 * Exercises StoredObject through a minimal subclass. The tests write records to an in-memory
 * buffer and read them back under different versions, id maps and id offsets. They also cover the
 * flag bit operations, the id comparator, cloning and copyFrom. JUnit makes a new instance per
 * test, so each test gets a fresh buffer, and in() snapshots everything written so far into a new
 * stream.
 */
package sage;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StoredObjectTest
{
	static class Item extends StoredObject
	{
		Item(int id)
		{
			super(id);
		}

		Item(DataInput in, byte version, Map map) throws IOException
		{
			super(in, version, map);
		}

		Item(DataInput in, byte version, Map map, int baseId) throws IOException
		{
			super(in, version, map, baseId);
		}
	}

	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private DataOutputStream out = new DataOutputStream(bytes);

	private DataInputStream in()
	{
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void writeThenReadKeepsIdAndFlagsFromVersion55() throws IOException
	{
		Item item = new Item(42);
		item.addFlags((byte)(StoredObject.FLAG_DIRTY | StoredObject.FLAG_BACKED));
		item.write(out);
		// The same record is written twice so that one stream can be read back under two versions.
		item.write(out);

		DataInputStream in = in();
		Item copy = new Item(in, (byte)55, null);
		assertEquals(42, copy.getId());
		assertEquals(item.getFlags(), copy.getFlags());

		// The version 54 read is expected to keep the id but give no flags, so flags come back
		// only from version 55 on.
		Item old = new Item(in, (byte)54, null);
		assertEquals(42, old.getId());
		assertEquals(0, old.getFlags());
	}

	@Test
	public void mapGivesFreshIdsOncePerStoredIdAndKeepsZero() throws IOException
	{
		// A live item with a high id is made first so that the fresh id given to loaded records
		// must land above it.
		Item live = new Item(5000);
		new Item(7).write(out);
		new Item(7).write(out);
		new Item(0).write(out);

		Map map = new HashMap();
		DataInputStream in = in();
		Item first = new Item(in, (byte)55, map);
		Item second = new Item(in, (byte)55, map);
		Item zero = new Item(in, (byte)55, map);
		assertTrue(first.getId() > live.getId());
		assertEquals(first.getId(), second.getId());
		assertEquals(0, zero.getId());
		// Only stored id 7 gets a map entry; id 0 is kept as is and never mapped.
		assertEquals(1, map.size());
	}

	@Test
	public void writeOffsetReadsBackThroughTheOffset() throws IOException
	{
		// Id 1005 is written relative to base 1000 and must read back as 1005 when the same base
		// is given.
		new Item(1005).writeOffset(out, 1000);
		assertEquals(1005, new Item(in(), (byte)55, null, 1000).getId());
	}

	@Test
	public void flagOperations()
	{
		Item item = new Item(1);
		item.setFlags((byte)0x0F);
		// Clearing 0x03 from 0x0F leaves 0x0C.
		item.removeFlags((byte)0x03);
		assertEquals(0x0C, item.getFlags());
		item.addFlags(StoredObject.FLAG_TEMPORARY);
		// An empty mask is expected to count as held by any item.
		assertTrue(item.hasFlags((byte)0));
		assertTrue(item.hasFlags((byte)(StoredObject.FLAG_TEMPORARY | StoredObject.FLAG_DIRTY)));
		// hasFlags needs every given bit, so it fails without FLAG_MODIFIED, while hasAnyFlag
		// needs just one.
		assertFalse(item.hasFlags((byte)(StoredObject.FLAG_TEMPORARY | StoredObject.FLAG_MODIFIED)));
		assertTrue(item.hasAnyFlag((byte)(StoredObject.FLAG_TEMPORARY | StoredObject.FLAG_MODIFIED)));
		assertFalse(item.hasAnyFlag(StoredObject.FLAG_BACKED));
		// The expected text is six characters wide, with trailing spaces for the flags that are
		// not set.
		assertEquals("TDV   ", item.describeFlags());
	}

	@Test
	public void idComparatorSortsByIdWithNullsLast()
	{
		List list = new ArrayList();
		// The null goes first so that the sort must move it to the end.
		list.add(null);
		list.add(new Item(30));
		list.add(new Item(10));
		Collections.sort(list, StoredObject.ID_COMPARATOR);
		assertEquals(10, ((StoredObject)list.get(0)).getId());
		assertEquals(30, ((StoredObject)list.get(1)).getId());
		assertNull(list.get(2));
	}

	@Test
	public void cloneAndCopyFromCarryFlags()
	{
		Item item = new Item(77);
		item.addFlags(StoredObject.FLAG_PINNED);
		// clone returns Object, hence the cast; the copy must keep both the id and the pinned
		// flag.
		Item clone = (Item)item.clone();
		assertEquals(77, clone.getId());
		assertTrue(clone.isPinned());

		Item other = new Item(78);
		other.copyFrom(item);
		assertEquals(item.getFlags(), other.getFlags());
	}
}
