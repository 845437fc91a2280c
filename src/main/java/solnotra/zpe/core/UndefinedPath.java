/*
 * Represents an undefined path through one shared, serializable instance returned by getInstance.
 * The private constructor stops other code from creating instances, and compareTo treats any
 * non-null argument as equal.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;

public class UndefinedPath implements ZPEType, Comparable<UndefinedPath>, Serializable
{
	private static final long serialVersionUID = 1L;
	final static UndefinedPath INSTANCE = new UndefinedPath();

	@Override
	public String toString()
	{
		return "UNDEFINED_PATH";
	}

	private UndefinedPath()
	{
	}
	
	public static UndefinedPath getInstance()
	{
		return INSTANCE;
	}

	/**
	 * A null argument yields -1 instead of an exception.
	 */
	@Override
	public int compareTo(UndefinedPath var)
	{
		if (var != null)
		{
			return 0;
		}

		return -1;
	}
}
