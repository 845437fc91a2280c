/*
 * Serves one length-prefixed JSON request per accepted connection. The handler decodes the
 * request, runs the named script through the executor, and writes back a reply. Without streaming,
 * the reply is a single encoded response; with streaming, it is a series of stdout frames followed
 * by an end frame. For the "web" profile, the executor builds session, server, query and post maps
 * as script globals. It sends script output through a tee, so output both reaches the caller's
 * stream and is captured into the response. Session maps live in one static map shared by every
 * handler thread and are swept once idle too long.
 */
package solnotra.zpe.zpe_pm;

import solnotra.HelperFunctions;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.zen.YASSExecutablePage;
import solnotra.zpe.zen.ZENWebParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class ZPEPMClientHandler implements Runnable
{

	private final Socket socket;
	/**
	 * Above 0 logs each connecting address; the executor logs the response above 1, and includes
	 * the full output above 2.
	 */
	final int verbosity;

	public ZPEPMClientHandler(Socket socket, int verbosity)
	{
		this.socket = socket;
		this.verbosity = verbosity;

		if (verbosity > 0)
		{
			System.out.println("Connecting to " + socket.getInetAddress());
		}
	}

	@Override
	public void run()
	{
		// Try-with-resources closes both streams and the socket on every exit, so each connection
		// handles one request.
		try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream()); DataOutputStream out = new DataOutputStream(s.getOutputStream()))
		{
		// The inner try runs while the streams are still open, so a failure can still be reported
		// to the client before the outer try closes them.
		try
		{

			String json = ZPEPMHelperClasses.ZPEPMSocketProtocol.readString(in);
			ZPEPMRequest req = ZPEPMHelperClasses.ZPEPMJSON.decodeRequest(json);

			// In streaming mode, output reaches the client line by line while the script runs. The
			// closing end frame carries only ok, error and timing, because the text was already
			// sent.
			if (req.stream)
			{
				PrintStream streamOut = new PrintStream(new ZPEPMHelperClasses.ZPEPMStreamingOutputStream(out), true, StandardCharsets.UTF_8);

				ZPEPMResponse res = ZPEPMExecutor.execute(req, streamOut, verbosity);

				// Flushing sends any trailing text that lacks a newline as a last stdout frame.
				// Closing then reaches only the streaming wrapper, whose inherited close does
				// nothing, so out stays usable for the end frame.
				streamOut.flush();
				streamOut.close();

				String endJson = ZPEPMHelperClasses.ZPEPMJSON.encodeStreamMessage(ZPEPMHelperClasses.ZPEPMStreamingOutputStream.ZPEPMStreamMessage.end(res.ok, res.error, res.exec_ms));

				ZPEPMHelperClasses.ZPEPMSocketProtocol.writeString(out, endJson);
			}
			else
			{
				// Non-streaming mode collects all output in memory and sends it inside one
				// response frame.
				ZPEPMResponse res = ZPEPMExecutor.execute(req, verbosity);
				ZPEPMHelperClasses.ZPEPMSocketProtocol.writeString(out, ZPEPMHelperClasses.ZPEPMJSON.encodeResponse(res));
			}

		}
		catch (Exception e)
		{
			// Read, decode and execution failures are all answered with an end frame carrying ok
			// false, the exception text and exec_ms 0.
			System.err.println("Error: " + e);
			// If even this frame cannot be written, there is no channel left to report on, so that
			// exception is dropped.
			try
			{
				String endJson = ZPEPMHelperClasses.ZPEPMJSON.encodeStreamMessage(ZPEPMHelperClasses.ZPEPMStreamingOutputStream.ZPEPMStreamMessage.end(false, e.toString(), 0));

				ZPEPMHelperClasses.ZPEPMSocketProtocol.writeString(out, endJson);
			}
			catch (Exception ignored)
			{

			}
		}
		}
		catch (Exception e)
		{
			// Reached when opening the streams or closing the resources fails; it is only logged.
			System.err.println("Error: " + e);
		}
	}

	/**
	 * Keeps each session's data map in one static map keyed by id, so data written by one request
	 * is visible to later requests with the same id.
	 */
	static class ZPEPMSessionManager
	{

		private static class ZPEPMSession
		{

			ZPEMap data = new ZPEMap();
			String id;
			/**
			 * Epoch milliseconds of the last lookup, compared against SESSION_TIMEOUT.
			 */
			long lastAccessed;
		}

		private static final HashMap<String, ZPEPMSession> sessions = new HashMap<>();
		/**
		 * Thirty minutes: 30 * 60 * 1000 = 1,800,000 ms.
		 */
		private static final long SESSION_TIMEOUT = 30 * 60 * 1000;

		/**
		 * Synchronized because pool threads call it concurrently on a plain HashMap. Each call
		 * first sweeps out every session idle longer than the timeout, then either refreshes and
		 * returns the existing map or registers a new empty one. Example: a session last touched
		 * 31 minutes ago is removed by the sweep, so its id gets a fresh empty map.
		 */
		public static synchronized ZPEMap getOrCreateSession(String id)
		{
			long now = System.currentTimeMillis();
			sessions.values().removeIf(s -> (now - s.lastAccessed) > SESSION_TIMEOUT);
			if (sessions.containsKey(id))
			{
				if ((System.currentTimeMillis() - sessions.get(id).lastAccessed) > SESSION_TIMEOUT)
				{
					sessions.get(id).data = new ZPEMap();
				}

				sessions.get(id).lastAccessed = System.currentTimeMillis();
			}
			else
			{
				ZPEPMSession session = new ZPEPMSession();
				session.id = id;
				session.lastAccessed = System.currentTimeMillis();
				session.data = new ZPEMap();
				sessions.put(id, session);
			}

			// The live map is returned, so changes made through it persist in the session.
			return sessions.get(id).data;
		}

		/**
		 * Random UUID string, used when a web request carries no session cookie.
		 */
		public static String createSessionId()
		{
			return UUID.randomUUID().toString();
		}
	}

	static class ZPEPMExecutor
	{

		/**
		 * Buffered variant. The inner execute already fills res.output from its own capture, so
		 * baos is only used when that comes back empty.
		 */
		public static ZPEPMResponse execute(ZPEPMRequest req, int verbosity)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream capture = new PrintStream(baos, true, StandardCharsets.UTF_8);

			ZPEPMResponse res = execute(req, capture, verbosity);

			capture.flush();
			capture.close();

			if (res.output == null || res.output.isEmpty())
			{
				res.output = baos.toString(StandardCharsets.UTF_8);
			}

			return res;
		}

		/**
		 * Runs one request, writing script output to out as it happens. It returns the captured
		 * output, ok or error, elapsed milliseconds and, for a new web session, a cookie value.
		 * Exceptions from setup or execution are caught into res.error rather than thrown.
		 */
		public static ZPEPMResponse execute(ZPEPMRequest req, PrintStream out, int verbosity)
		{
			ZPEPMResponse res = new ZPEPMResponse();
			res.id = req.id;

			long start = System.nanoTime();

			boolean newSession = false;
			String sessionId = "";

			ByteArrayOutputStream captureBuffer = new ByteArrayOutputStream();
			PrintStream tee = null;

			try
			{
				// The tee copies every byte to the caller's stream and to captureBuffer, so
				// streamed output is also kept for res.output.
				tee = new PrintStream(new HelperFunctions.TeeOutputStream(out, captureBuffer), true, StandardCharsets.UTF_8);

				// A null type becomes empty, which reaches the default case and fails as
				// unsupported.
				String scriptType = req.script_type == null ? "" : req.script_type.toLowerCase();
				Map<String, ZPEType> variables = new HashMap<>();

				if (req.execution_profile.equals("web"))
				{
					sessionId = req.sessionId;

					// With no ZPESESSIONID cookie, a new id is made and flagged so the response
					// can set the cookie.
					if (sessionId == null || sessionId.isEmpty())
					{
						sessionId = ZPEPMSessionManager.createSessionId();
						newSession = true;
					}

					ZPEMap session = ZPEPMSessionManager.getOrCreateSession(sessionId);

					// Scripts see these maps under the @@-prefixed names.
					variables.put("@@SESSION", session);

					ZPEMap $_SERVER = new ZPEMap();

					if (req.requester.equals("apache"))
					{
						$_SERVER.put("SERVER_SOFTWARE", "Apache 2");
						$_SERVER.put("VELOCITY_MAJOR_VERSION", Undefined.getInstance());
						$_SERVER.put("VELOCITY_MINOR_VERSION", Undefined.getInstance());
						$_SERVER.put("VELOCITY_BUILD_NUMBER", Undefined.getInstance());
						$_SERVER.put("VELOCITY_BUILD_DATE", Undefined.getInstance());
						$_SERVER.put("VELOCITY_BUILD_TIME", Undefined.getInstance());
						$_SERVER.put("VELOCITY_VERSION_NAME", Undefined.getInstance());
					}

					$_SERVER.put("REMOTE_ADDRESS", req.remoteAddress);
					$_SERVER.put("SCRIPT", req.path);
					$_SERVER.put("DOCUMENT_ROOT", req.documentRoot);

					$_SERVER.put("REQUEST_METHOD", new ZPEString(req.requestMethod));

					variables.put("@@SERVER", $_SERVER);

					ZPEMap $_GET = ZPEHelperFunctions.queryToMap(req.queryString);
					variables.put("@@GET", $_GET);

					String ct = req.contentType == null ? "" : req.contentType;

					// A prefix match, so "application/json; charset=utf-8" also matches. JSON
					// bodies expose both the raw text and the decoded value; any other body is
					// parsed as a query string.
					if (ct.startsWith("application/json"))
					{
						variables.put("@@POST_RAW", new ZPEString(req.postBody));
						variables.put("@@POST", ZenithJSONParser.json_decode(req.postBody));
					}
					else
					{
						variables.put("@@POST", ZPEHelperFunctions.queryToMap(req.postBody));
					}
				}

				// yep runs a loaded compiled page structure, ywp parses web page source read from
				// the file, yas goes through run-or-cache, and yex runs an application.
				switch (scriptType)
				{
					case "yep":
					{
						ZENWebParser webEnv = new ZENWebParser(5);
						webEnv.setOut(tee);

						String output = webEnv.runCompiledWebpage(YASSExecutablePage.load(req.path).getStructure(), variables);

						// Page text returned by the parser is written through the tee after
						// anything the page printed during the run.
						if (output != null && !output.isEmpty())
						{
							tee.print(output);
							tee.flush();
						}

						break;
					}

					case "ywp":
					{
						ZENWebParser webEnv = new ZENWebParser(5);
						webEnv.setOut(tee);

						String code = Files.readString(Paths.get(req.path), StandardCharsets.UTF_8);

						String output = webEnv.parse(code, variables);

						if (output != null && !output.isEmpty())
						{
							tee.print(output);
							tee.flush();
						}

						break;
					}

					case "yas":
					{
						ZPERuntimeEnvironment env = new ZPERuntimeEnvironment();
						env.setOut(tee);

						ZPEKit.runOrCacheFile(env, req.path, new String[0], 5);

						tee.flush();
						break;
					}
					case "yex":
					{
						ZPERuntimeEnvironment env = new ZPERuntimeEnvironment();
						env.setOut(tee);

						ZPEKit.runApplication(env, req.path, new ZPEString[0], null, 5);

						tee.flush();
						break;
					}
					default:
						throw new IllegalArgumentException("Unsupported script_type: ".concat(scriptType));
				}

				res.ok = true;

			}
			catch (Exception e)
			{
				res.ok = false;
				res.error = e.toString();

			}
			finally
			{
				// tee is null only if its construction threw.
				if (tee != null)
				{
					tee.flush();
				}
			}

			// Read after the finally flush, so the capture holds everything written.
			res.output = captureBuffer.toString(StandardCharsets.UTF_8);
			// Integer division truncates: 2,499,999 ns gives 2 ms.
			res.exec_ms = (System.nanoTime() - start) / 1_000_000L;

			if (req.execution_profile.equals("web") && newSession)
			{
				// Only newly created sessions get a cookie; requests that already sent one reuse
				// it.
				res.set_cookie = "ZPESESSIONID=" + sessionId + "; Path=/; HttpOnly";
			}

			if (verbosity > 2)
			{
				System.out.println(new ZenithJSONParser().jsonEncode(res.toMap()));
			}
			else if (verbosity > 1)
			{
				ZPEMap logged = res.toMap();
				logged.remove(new ZPEString("output"));
				System.out.println(new ZenithJSONParser().jsonEncode(logged));
			}

			return res;
		}
	}
}
