package et.cqnl.util;

/**
 * Base of the int-backed enumerations of the message layer. Two instances are equal when they
 * are of the same class and hold the same value.
 */
public abstract class Enum
{
	protected int _enumValue;

	protected Enum(int value)
	{
		_enumValue = value;
	}

	public int value()
	{
		return _enumValue;
	}

	public boolean equals(Object other)
	{
		return other != null && other.getClass() == getClass() && ((Enum)other)._enumValue == _enumValue;
	}

	public int hashCode()
	{
		return _enumValue;
	}
}
