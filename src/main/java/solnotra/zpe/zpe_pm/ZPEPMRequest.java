/*
 * Holds one decoded job request and builds it from a JSON-decoded map. fromMap turns each missing
 * field into an empty string or its default, so callers can use string methods without null
 * checks. It also makes a relative path absolute and pulls the session id out of the cookie
 * header.
 */
package solnotra.zpe.zpe_pm;

import solnotra.zpe.core.types.ZPEMap;

import java.io.File;

class ZPEPMRequest
{

	String id = "";
	String mode = "";
	String script_type = ""; // yas, yex, ywp, yep
	String path = "";
	String code = "";
	int timeout_ms = 5000;
	boolean stream = false;
	String cookie = null;
	String sessionId = "";
	String execution_profile = "";
	String requester = "";
	String documentRoot = "";
	String remoteAddress = "";
	String requestMethod = "";
	String queryString = "";
	String contentType = "";
	String postBody = "";

	/**
	 * Serialized by ZPEPMJSON.encodeRequest.
	 */
	ZPEMap toMap()
	{
		ZPEMap out = new ZPEMap();
		out.put("id", id);
		out.put("mode", mode);
		out.put("script_type", script_type);
		out.put("path", path);
		out.put("code", code);
		out.put("timeout_ms", timeout_ms);
		out.put("stream", stream);
		out.put("execution_profile", execution_profile);
		out.put("cookie", cookie);
		out.put("requester", requester);
		out.put("document_root", documentRoot);
		out.put("remote_address", remoteAddress);
		return out;
	}

	static ZPEPMRequest fromMap(ZPEMap map)
	{
		ZPEPMRequest req = new ZPEPMRequest();
		// A null map yields a request with every default.
		if (map == null)
		{
			return req;
		}

		req.id = str(map, "id");
		req.mode = str(map, "mode");
		req.script_type = str(map, "script_type");
		req.path = str(map, "path");

		if (!req.path.isEmpty())
		{
			// Relative paths resolve against the process working directory, so "site/index.ywp"
			// becomes that directory plus the path.
			req.path = new File(req.path).getAbsolutePath();
		}

		req.code = str(map, "code");
		// A missing or non-integer timeout keeps 5000.
		req.timeout_ms = intVal(map, "timeout_ms", 5000);
		req.stream = boolVal(map, "stream", false);
		req.execution_profile = str(map, "execution_profile");

		req.cookie = str(map, "cookie");

		// Example: "a=1; ZPESESSIONID=abc ; b=2" yields "abc".
		req.sessionId = extractSessionId(req.cookie, "ZPESESSIONID");

		req.requester = str(map, "requester");
		req.documentRoot = str(map, "document_root");
		req.remoteAddress = str(map, "remote_address");
		req.requestMethod = str(map, "request_method");
		req.queryString = str(map, "query_string");
		req.contentType = str(map, "content_type");
		req.postBody = str(map, "post_body");


		return req;
	}

	/**
	 * Splits on ';', trims each part and returns the value of the first part starting with the
	 * name plus '='. Without a match it returns empty, which the executor treats as no session.
	 */
	private static String extractSessionId(String cookieHeader, String cookieName)
	{
		if (cookieHeader == null || cookieHeader.isEmpty())
		{
			return "";
		}

		String[] parts = cookieHeader.split(";");
		for (String part : parts)
		{
			String trimmed = part.trim();
			if (trimmed.startsWith(cookieName + "="))
			{
				return trimmed.substring((cookieName + "=").length()).trim();
			}
		}

		return "";
	}

	private static String str(ZPEMap map, String key)
	{
		Object v = map.get(key);
		return v == null ? "" : v.toString();
	}

	private static int intVal(ZPEMap map, String key, int def)
	{
		Object v = map.get(key);
		if (v == null)
		{
			return def;
		}
		try
		{
			return Integer.parseInt(v.toString());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	private static boolean boolVal(ZPEMap map, String key, boolean def)
	{
		Object v = map.get(key);
		if (v == null)
		{
			return def;
		}
		return "true".equalsIgnoreCase(v.toString());
	}
}
