/*
 * Holds a name and a map of named variables. When the instance runs case-insensitively,
 * pushVariable lowercases each name first, so names differing only in case overwrite one another.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;
import java.util.HashMap;

class SerialisableObject implements Serializable, ZPEType {
	private static final long serialVersionUID = 1194033694894330541L;
	String name = "";
	HashMap<String, ZPEVariable> variables = new HashMap<>();

	public void pushVariable(String name, ZPEVariable var)
	{
		if(ZPEInstance.CASE_INSENSITIVE)
		{
			name = name.toLowerCase();
		}
		variables.put(name, var);
	}

}
