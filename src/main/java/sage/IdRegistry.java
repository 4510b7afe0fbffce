package sage;

/**
 * The one registry of object ids: it knows the highest id in use, so that the ids it hands out
 * never collide with a live one.
 */
public class IdRegistry
{
	private static final IdRegistry instance = new IdRegistry();

	private int maxId;

	public static IdRegistry getInstance()
	{
		return instance;
	}

	public synchronized void registerId(int id)
	{
		if (id > maxId)
			maxId = id;
	}

	public synchronized int nextId()
	{
		return ++maxId;
	}
}
