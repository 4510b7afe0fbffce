package sage;

/**
 * Marks the classes of the program that take part in its checks; it declares no methods.
 */
public interface Checkable
{
}
