/*
 * Checks the licence and prints whether it failed, then writes one Item per command-line id into
 * an in-memory stream and reads each back as version 55 through one shared map, so a loaded item
 * may carry an id other than the stored one. A second map, keyed by each loaded item, keeps its
 * stored id. After sorting by ID_COMPARATOR, each printed line pairs the stored id with the new id
 * and the flag text.
 */
package sage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A caller's part: checks the licence, then stores objects and loads them back with new ids.
 * Usage: Example id...
 */
public class Example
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
	}

	public static void main(String[] args) throws IOException
	{
		LicenseVerifier.checkLicense(false);
		System.out.println("licence failed: " + VideoFrame.licenseFailed);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < args.length; i++)
		{
			Item item = new Item(Integer.parseInt(args[i]));
			// Even positions get the visible flag and odd ones get dirty and pinned together; the
			// cast is needed because | on bytes yields an int.
			item.addFlags(i % 2 == 0 ? StoredObject.FLAG_VISIBLE : (byte)(StoredObject.FLAG_DIRTY | StoredObject.FLAG_PINNED));
			item.write(out);
		}

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Map map = new HashMap();
		Map storedIds = new HashMap();
		Item[] loaded = new Item[args.length];
		for (int i = 0; i < args.length; i++)
		{
			loaded[i] = new Item(in, (byte)55, map);
			storedIds.put(loaded[i], args[i]);
		}
		Arrays.sort(loaded, StoredObject.ID_COMPARATOR);
		for (int i = 0; i < loaded.length; i++)
			System.out.println("stored id " + storedIds.get(loaded[i]) + " -> new id " + loaded[i].getId() + " flags [" + loaded[i].describeFlags() + "]");
	}
}
