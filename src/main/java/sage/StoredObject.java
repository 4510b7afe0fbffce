/*
 * Base type for persisted objects, each holding an integer id and one byte of flag bits. write
 * emits the id as an int followed by the flags byte, and writeOffset does the same with the id
 * stored relative to an offset. The reading constructors rebuild the id in one of three ways:
 * directly, by adding back that offset, or by remapping it through a shared map of stored-to-new
 * ids. Every constructor registers the resulting id with IdRegistry.
 */
package sage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;
import java.util.Map;

public abstract class StoredObject implements Cloneable, Checkable
{
	public static final byte FLAG_TEMPORARY = 1;
	public static final byte FLAG_MODIFIED = 1 << 1;
	public static final byte FLAG_VISIBLE = 1 << 2;
	public static final byte FLAG_DIRTY = 1 << 3;
	public static final byte FLAG_PINNED = 1 << 4;
	public static final byte FLAG_BACKED = 1 << 5;

	/**
	 * Union of all six flag bits, 1+2+4+8+16+32 = 63.
	 */
	public static final byte ALL_FLAGS = FLAG_TEMPORARY | FLAG_MODIFIED | FLAG_VISIBLE | FLAG_PINNED | FLAG_DIRTY |FLAG_BACKED;

	final int objectId;
	byte flags;
	
	public static final Comparator ID_COMPARATOR = new Comparator()
    {
        public int compare(Object lhs, Object rhs)
        {
            // Orders by ascending id through the id difference, with nulls sorting after every
            // non-null object.
            if (lhs == rhs) return 0;
            if (lhs == null) return 1;
            if (rhs == null) return -1;
            
            StoredObject lhso = (StoredObject)lhs;
            StoredObject rhso = (StoredObject)rhs;
            
            return lhso.objectId - rhso.objectId;
        }
    };
	
	
	StoredObject(int objectId)
	{
		this.objectId = objectId;
		
		IdRegistry.getInstance().registerId(this.objectId);
	}
	
	StoredObject(DataInput dataIn, byte version, Map map) throws IOException
	{
		objectId = this.readId(dataIn, map);
	
		IdRegistry.getInstance().registerId(this.objectId);
		
		// Streams older than version 55 hold no flags byte, so flags stays 0 for them.
		if(version>=55)
			flags = dataIn.readByte();
	}
	
	StoredObject(DataInput dataIn, byte version, Map map, int baseId) throws IOException
	{
		objectId = this.readId(dataIn, map, baseId);
	
		IdRegistry.getInstance().registerId(this.objectId);
		if(version>=55)
			flags = dataIn.readByte();
	}
	
	void write(DataOutput dataOut) throws IOException
	{
		dataOut.writeInt(objectId);
		dataOut.writeByte(flags);
	}
	
	void writeOffset(DataOutput dataOut, int offsetId) throws IOException
	{
		dataOut.writeInt(objectId - offsetId);
		dataOut.writeByte(flags);
	}
	
	int readId(DataInput dataIn, Map map, int offsetId) throws IOException
	{
		// A nonzero offset means the stream holds the delta written by writeOffset, so base 1000
		// and stored 5 give id 1005; offset 0 falls back to the map-based read.
		if(offsetId!=0)
			return offsetId + dataIn.readInt();
		return readId(dataIn, map);
	}
	
	// When a map is given, stored ids are remapped to freshly allocated ones (0 is never remapped)
	int readId(DataInput dataIn, Map map) throws IOException
	{
		int readId = dataIn.readInt();
		if(map==null || readId==0)
			return readId;
		
		Integer storedId = new Integer(readId);
		
		Integer newId = (Integer)map.get(storedId);
		
		if(newId!=null)
		{	
			return newId.intValue();
		}
		else
		{
			// The first sight of a stored id allocates a fresh id and records it, so every later
			// reference to the same stored id in this map resolves to the same new id.
			newId = new Integer(IdRegistry.getInstance().nextId());
			
			map.put(storedId, newId);
		}
		return newId.intValue();
	}
	
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(CloneNotSupportedException cnse)
		{
			throw new InternalError("I can clone, so bite me!!!");
		}
	}
	
	void hook()
	{
	}
	
	void copyFrom(StoredObject other)
	{
		// Only flags are copied, because objectId is final and keeps its own value.
		flags=other.flags;
	}
	
	public int getId()
	{
		return objectId;
	}
	
	boolean isValid()
	{
		return true;
	}
	
	public final void addFlags(final byte newFlags)
	{
		// For example, flags 4 (VISIBLE) with FLAG_DIRTY added becomes 12.
		setFlags((byte)(flags | newFlags));
	}
	
	public final void removeFlags(final byte flagsToRemove)
	{
		setFlags((byte)(flags & ~flagsToRemove));
	}
	
	public final void setFlags(final byte f)
	{
		this.flags = f;
	}
	
	public final boolean hasFlags(final byte flagsToTest)
	{
		// Requires every tested bit, unlike hasAnyFlag: testing DIRTY|PINNED (24) against flags 8
		// gives false here and true there.
		return (flags&flagsToTest)==flagsToTest;
	}
	
	public final boolean hasAnyFlag(final byte flagsToTest)
	{
		return (flags&flagsToTest)!=0;
		
	}
	
	public final byte getFlags()
	{
		return flags;
	}
	
	public final String describeFlags()
	{
		// Builds six fixed columns in the order T D V M P B, with a space for each clear bit, so
		// VISIBLE alone yields "  V   ".
		StringBuffer buf = new StringBuffer();
		
		if(hasFlags(FLAG_TEMPORARY))
			buf.append('T');
		else
			buf.append(' ');

		if(hasFlags(FLAG_DIRTY))
			buf.append('D');
		else
			buf.append(' ');

		if(hasFlags(FLAG_VISIBLE))
			buf.append('V');
		else
			buf.append(' ');

		if(hasFlags(FLAG_MODIFIED))
			buf.append('M');
		else
			buf.append(' ');

		if(hasFlags(FLAG_PINNED))
			buf.append('P');
		else
			buf.append(' ');
		
		if(hasFlags(FLAG_BACKED))
			buf.append('B');
		else
			buf.append(' ');

		return buf.toString();
	}
	
	public final boolean isTemporary()
	{
		return (flags&FLAG_TEMPORARY)==FLAG_TEMPORARY;
	}

	public final boolean isModified()
	{
		return (flags&FLAG_MODIFIED)==FLAG_MODIFIED;
	}
	
	public final boolean isPinned()
	{
		return (flags&FLAG_PINNED)==FLAG_PINNED;
	}

	public final boolean isVisible()
	{
		return (flags&FLAG_VISIBLE)==FLAG_VISIBLE;
	}

	public final boolean isDirty()
	{
		return (flags&FLAG_DIRTY)==FLAG_DIRTY;
	}

	public final boolean isBacked()
	{
		return (flags&FLAG_BACKED)==FLAG_BACKED;
	}
}
