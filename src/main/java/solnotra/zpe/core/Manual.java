/*
 * Looks up and prints manual entries for language functions. getManualEntry(env, word) resolves a
 * word in one of two ways: as module::method through the static module table, or through the
 * environment's internal functions. Depending on the kind of object found, it fills a map with
 * header, entry, permission_level and sometimes return_type, version and mode. Words not resolved
 * that way fall back to the environment's global user functions and their documentation.
 * manualPrint formats such a map for the console, and printCommands lists the predefined functions
 * by category, then the imported native commands.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECustomFunction;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;

import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

class Manual
{

	/**
	 * Maps a type bytecode to the name shown in manuals. MAP_TYPE reads as "associative_array",
	 * and any byte not listed falls back to "mixed".
	 */
	private static String translateReturnTypeToString(byte bytecode)
	{
		String rType;
		switch (bytecode)
		{
		case STRING_TYPE:
			rType = "string";

			break;

		case BOOLEAN_TYPE:
			rType = "boolean";

			break;

		case NULL:
			rType = "null";

			break;

		case NUMBER_TYPE:
			rType = "number";

			break;

		case LIST_TYPE:
			rType = "list";

			break;

		case MAP_TYPE:
			rType = "associative_array";

			break;

		case FUNCTION_TYPE:
			rType = "function";

			break;

		default:
			rType = "mixed";

			break;
		}
		return rType;
	}

	public static void getManualEntry(String word)
	{
		// Builds a new environment with argument 5 on every call, and prints the returned entry
		// when one is found.
		HashMap<String, String> entry = getManualEntry(new ZPERuntimeEnvironment(5), word);
		if (entry != null)
		{
			manualPrint(entry.get("header"), entry.get("entry"), entry.get("permission_level"));
		}
	}


	/**
	 * Prints the header in yellow, the body, then the permission level, with the string "0" shown
	 * as "none". permissionLevel must be non-null; every map built by getManualEntry puts that
	 * key.
	 */
	public static void manualPrint(String header, String entry, String permissionLevel)
	{
		ZPECore.print(ZPEHelperFunctions.setConsoleEffectToYellow(header));

		ZPECore.print();
		ZPECore.print(entry);
		ZPECore.print();
		if (permissionLevel.equals("0"))
		{
			ZPECore.print("Minimum permission level: none");
		}
		else
		{
			ZPECore.print("Minimum permission level: " + permissionLevel);
		}

		ZPECore.print();
	}

	public static HashMap<String, String> getManualEntry(ZPERuntimeEnvironment env, String word)
	{
		HashMap<String, String> output = new HashMap<>();
		Object result;
		// A word such as "mod::run" splits into module "mod" and method "run". The module must be
		// in the static module table and the method among its native methods, otherwise null is
		// returned.
		if(word.contains("::"))
		{
			ZPERuntimeEnvironment env2 = new ZPERuntimeEnvironment(5);
			env2.addStaticVariables();
			String[] module_parts = word.split("::");
			// With no text after "::" there is no method name to look up ("::" alone splits into
			// no parts at all).
			if (module_parts.length < 2) return null;
			ZPEModule module = ZPERuntimeEnvironment.staticModules.get(module_parts[0]);
			if (module == null) return null;
			result = module.getNativeMethods().get(module_parts[1]);
		}
		else
		{
			// A null result here sends the lookup on to the user-function branch below.
			result = env.getInternalFunction(word);
		}

		if (result != null)
		{
			if(result instanceof ZPEPredefinedFunction)
			{
				// The entry is fetched again by word from the predefined-function table, and a
				// missing instance gives null.
				ZPEPredefinedFunction entry = YASSPredefinedFunctions.getInternalFunctionInstance(word);
				if(entry == null) return null;
				output.put("header", entry.manualHeader());
				output.put("entry", entry.manualEntry());
				output.put("permission_level", entry.permissionLevel() + "");

				output.put("return_type", translateReturnTypeToString(entry.returnType()));
				output.put("version", entry.version());
				// A mode of 1 is reported as "No", any other value as "Yes".
				output.put("mode", entry.mode() == 1 ? "No" : "Yes");
				return output;
			}
			else if(result instanceof ZPECustomFunction)
			{
				ZPECustomFunction entry = (ZPECustomFunction) result;
				// Return types are joined with " | ", e.g. STRING_TYPE then NULL gives "string |
				// null". The joined text is also appended to the header after " -> ".
				StringBuilder return_type_string = new StringBuilder();
				for(byte b : entry.getReturnTypes())
				{
					if(return_type_string.length() > 0)
					{
						return_type_string.append(" | ");
					}
					return_type_string.append(translateReturnTypeToString(b));
				}

				output.put("header", entry.getManualHeader() + " -> " + return_type_string);
				output.put("entry", entry.getManualEntry());
				output.put("permission_level", entry.getRequiredPermissionLevel() + "");
				output.put("return_type", return_type_string.toString());
				return output;
			}
			else
			{
				// A result of any other type falls through to the final return null.
				if(result instanceof ZPEModule.ZPEModuleMethod)
				{
					ZPEModule.ZPEModuleMethod entry = (ZPEModule.ZPEModuleMethod) result;
					output.put("header", entry.manualHeader());
					output.put("entry", entry.manualEntry());
					output.put("permission_level", entry.permissionLevel() + "");
					StringBuilder return_type_string = new StringBuilder();
					for(byte b : entry.returnTypes())
					{
						if(return_type_string.length() > 0)
						{
							return_type_string.append(" | ");
						}
						return_type_string.append(translateReturnTypeToString(b));
					}

					output.put("return_type", return_type_string.toString());

					return output;
				}
			}
		}
		else if (env.globalFunction.functionMap.containsKey(word))
		{
			// Parameter names are joined with ", " and no trailing separator, so [a, b] gives the
			// header "word (a, b)". A function without documentation returns null.
			ZPEFunction function = env.globalFunction.functionMap.get(word);
			StringBuilder params = new StringBuilder();
			for (int i = 0; i < function.parameterNames.size(); i++)
			{
				String e = function.parameterNames.get(i);
				if (i == function.parameterNames.size() - 1)
				{
					params.append(e);
				}
				else
				{
					params.append(e).append(", ");
				}
			}
			if(function.documentation != null)
			{
				HashMap<String, String> doc = (HashMap<String, String>) function.documentation;

				// Only the first documentation entry is used
				for (String d : doc.keySet())
				{
					String part = doc.get(d);


					ZPECore.print("@" + part);
					// Only an outer pair of double quotes is removed, and only when the text has
					// at least two characters, so a lone quote character is kept.
					if(part.length() >= 2 && part.startsWith("\"") && part.endsWith("\""))
					{
						part = part.substring(1, part.length() - 1);
					}

					output.put("header", ZPEHelperFunctions.setConsoleEffectToGreen(word + " (" + params + ")"));
					output.put("entry", ZPEHelperFunctions.setConsoleEffectToGreen(part));
					output.put("permission_level", "0");
					return output;
				}
			}

		}
		return null;
	}

	public static void printCommands()
	{
		// A ZPERuntimeException during startup is rethrown unchecked, which aborts the listing.
		ZPERuntimeEnvironment env = new ZPERuntimeEnvironment();
		try {
			env.runStartup();
		} catch (ZPERuntimeException e) {
			throw new RuntimeException(e);
		}
		ZPECore.print("");
		ZPECore.print("ZPE aliases");
		ZPECore.print("");
		ZPECore.print("");
		ZPECore.print("");

		ZPECore.print("ZPE functions ("+ ZPEInstance.BUILT_IN_COMMANDS.getCommandCount()+" available):");
		ZPECore.print("");
		String lastPart = "";

		for (String s : YASSPredefinedFunctions.getCommands())
		{
			ZPEPredefinedFunction func = YASSPredefinedFunctions.getInternalFunctionInstance(s);
			String permission_level = func.permissionLevel() + "";


			// A heading is printed whenever the category differs from the previous function's. One
			// heading per category holds only if getCommands returns each category's functions
			// next to each other.
			if (!lastPart.equals(func.category()))
			{
				lastPart = func.category();
				System.out.println();
				System.out.println("  " + lastPart + " functions");
				System.out.println();
			}

			// Every occurrence of the name plus a space is removed from the header before the name
			// is printed in front of it, e.g. name foo with header "foo (x)" prints "    foo(x)".
			String header = func.manualHeader().replace(s + " ", "");
			ZPECore.print("    " + s + header);
		}

		ZPECore.print("");
		ZPECore.print("");
		ZPECore.print("Imported native functions");
		ZPECore.print("");

		for (String s : ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.keySet())
		{
			ZPECore.print("  " + s);
		}

		ZPECore.print("");
		ZPECore.print("");
	}
}
