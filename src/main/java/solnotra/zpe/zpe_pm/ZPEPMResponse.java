package solnotra.zpe.zpe_pm;

import solnotra.zpe.core.types.ZPEMap;

/**
 * The result of one ZPE-PM request. On the wire the output and error travel as Base64 (see
 * ZPEPMHelperClasses.ZPEPMJSON); toMap holds the raw values for logging.
 */
class ZPEPMResponse
{

	String id = "";
	boolean ok = false;
	String output = "";
	String error = "";
	long exec_ms = 0;
	String execution_env = "";
	/**
	 * Null means no cookie; toMap then leaves the key out rather than storing null.
	 */
	String set_cookie = null;

	ZPEMap toMap()
	{
		ZPEMap out = new ZPEMap();
		out.put("id", id);
		out.put("ok", ok);
		out.put("output", output);
		out.put("error", error);
		out.put("exec_ms", exec_ms);
		out.put("execution_env", execution_env);

		if (set_cookie != null)
		{
			out.put("set_cookie", set_cookie);
		}

		return out;
	}
}
