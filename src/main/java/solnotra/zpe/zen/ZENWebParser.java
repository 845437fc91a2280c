/*
 * Renders pages that mix literal text with embedded program blocks delimited by "<?ywp" and
 * "ywp?>". There are two routes: parse scans and runs each block as it goes, while parseToIAST
 * compiles the page once into a linked chain of nodes that runCompiledWebpage can replay. Both
 * routes bind fresh RESPONSE and REQUEST objects into the caller's variable map. They route
 * executor output into an in-memory stream, so literal text and program output come back as one
 * string in document order. Headers, cookies and session are then read back from globals in the
 * shared runtime environment, so they reflect whatever the most recent run left there.
 */
package solnotra.zpe.zen;

import solnotra.vws.VelocityHandlerData;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEExecutor;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ZENWebParser
{

	/**
	 * Shared by every executor this parser creates, so globals written by one run stay visible to
	 * the getters below and to later runs.
	 */
	ZPERuntimeEnvironment zx;
	/**
	 * Nanoseconds taken by the last parse that finished its scan; runCompiledWebpage never updates
	 * it.
	 */
	long parseTime = 0;

	public ZENWebParser(int permission_level)
	{
		zx = new ZPERuntimeEnvironment(permission_level);
	}

	private PrintStream out = System.out;

	public void setOut(PrintStream out)
	{
		this.out = out;
	}

	/**
	 * Drops exactly one line break directly after the opening marker, so "<?ywp\r\n\r\nx" becomes
	 * "\r\nx"; null or empty input gives "".
	 */
	private static String trimOneLeadingNewline(String s)
	{
		if (s == null || s.isEmpty())
		{
			return "";
		}
		// "\r\n" must be tested before "\r", or a Windows break would leave a stray "\n" behind.
		if (s.startsWith("\r\n"))
		{
			return s.substring(2);
		} else if (s.startsWith("\n"))
		{
			return s.substring(1);
		} else if (s.startsWith("\r"))
		{
			return s.substring(1);
		}
		return s;
	}

	/**
	 * Runs each embedded program in the code and returns the combined output.
	 */
	public String parse(String code, Map<String, ZPEType> variables) throws InternalException
	{
		ZPEExecutor executor = new ZPEExecutor(zx);
		RequestObject request = new RequestObject(zx, ZPEKit.getGlobalFunction(zx));
		ResponseObject response = new ResponseObject(zx, ZPEKit.getGlobalFunction(zx));

		// These put calls overwrite any RESPONSE or REQUEST entries the caller already had in the
		// map.
		variables.put("RESPONSE", response);
		variables.put("REQUEST", request);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(baos);

		// The same capture stream receives both the literal text and the program output, which
		// keeps their order.
		executor.setOut(capture);
		final long start = System.nanoTime();

		try
		{
			ZPEInstance.setToInteractive(true);
			final String OPEN = "<?ywp";
			final String CLOSE = "ywp?>";
			int i = 0;
			while (i < code.length())
			{
				// Example: "a<?ywp x ywp?>b" prints "a", runs " x ", then moves i past the closer
				// and prints "b".
				int open = code.indexOf(OPEN, i);
				if (open < 0)
				{
					capture.print(code.substring(i));
					break;
				}
				if (open > i)
				{
					capture.print(code.substring(i, open));
				}
				int bodyStart = open + OPEN.length();
				int close = code.indexOf(CLOSE, bodyStart);
				// An opener with no closer is emitted verbatim as text, opener included, and the
				// scan ends.
				if (close < 0)
				{
					capture.print(code.substring(open));
					break;
				}

				String program = code.substring(bodyStart, close);
				program = trimOneLeadingNewline(program);

				try
				{
					executor.run(program, variables);
				} catch (ExitHalt h)
				{
					// Swallow this return so we do not interrupt the output stream
				} catch (CompileException | ZPERuntimeException e)
				{
					// General exception thrown
					System.err.println(e.getMessage());
					// Compile and runtime errors go to standard error and the loop moves on, so
					// one bad block does not stop the rest of the page; the program text is
					// printed only for compile errors.
					if (e instanceof CompileException)
					{
						System.err.println(((CompileException) e).getProgram());
					}
				} catch (BreakPointHalt bph)
				{
					ZPEHelperFunctions.throwBreakPointException(zx);
				} catch (ZPEException e)
				{

					// Any other engine exception is wrapped unchecked and ends the whole page; the
					// finally block still closes the capture.
					throw new RuntimeException(e);
				}
				i = close + CLOSE.length();
			}
			// This line is skipped if an exception escapes, so parseTime keeps its previous value.
			parseTime = System.nanoTime() - start;
			capture.flush();
			return baos.toString(); // return the string representation
		} finally
		{
			capture.close();
		}
	}

	/**
	 * Converts each entry of the @@RESPONSE_HEADERS map (header name to value) to a header.
	 */
	public ArrayList<VelocityHandlerData.Header> getHeaders()
	{
		ArrayList<VelocityHandlerData.Header> headers = new ArrayList<>();
		// If the global is absent or is not a map, the result is an empty list; keys and values
		// are converted with toString.
		ZPEType value = ZPEKit.getGlobalVariable(zx, "@@RESPONSE_HEADERS");

		if (value instanceof ZPEMap)
		{
			for (Map.Entry<ZPEType, ZPEType> header : ((ZPEMap) value).entrySet())
			{
				headers.add(new VelocityHandlerData.Header(header.getKey().toString(), header.getValue().toString()));
			}
		}
		return headers;
	}

	/*
	 * Compile the code into a chain of HTML and program nodes
	 */
	public IAST parseToIAST(String code) throws CompileException
	{
		final String OPEN = "<?ywp";
		final String CLOSE = "ywp?>";
		IAST first = null;
		IAST last = null;
		int i = 0;
		while (i < code.length())
		{
			int open = code.indexOf(OPEN, i);
			if (open < 0)
			{
				String html = code.substring(i);
				if (!html.isEmpty())
				{
					IAST node = new IAST();
					// Type 1 marks literal text and type 0 marks a compiled program;
					// runCompiledWebpage branches on exactly these two values.
					node.type = 1;
					node.value = html;
					if (first == null)
					{
						first = node;
					} else
					{
						last.next = node;
					}
					last = node;
				}
				break;
			}
			if (open > i)
			{
				String html = code.substring(i, open);
				if (!html.isEmpty())
				{
					IAST node = new IAST();
					node.type = 1;
					node.value = html;
					if (first == null)
					{
						first = node;
					} else
					{
						last.next = node;
					}
					last = node;
				}
			}
			int bodyStart = open + OPEN.length();
			int close = code.indexOf(CLOSE, bodyStart);
			if (close >= 0)
			{
				String program = code.substring(bodyStart, close);
				program = trimOneLeadingNewline(program);

				// Blocks that are empty after trimming get no node, whereas parse still runs them.
				if (!program.isEmpty())
				{
					IAST node = new IAST();
					node.type = 0;
					// RESPONSE and REQUEST are passed to compile, matching the keys
					// runCompiledWebpage places in the variables map.
					node.value = ZPEKit.compile(program, new String[]{"RESPONSE", "REQUEST"});
					if (first == null)
					{
						first = node;
					} else
					{
						last.next = node;
					}
					last = node;
				}

				i = close + CLOSE.length();
			} else
			{
				String html = code.substring(open);
				if (!html.isEmpty())
				{
					IAST node = new IAST();
					node.type = 1;
					node.value = html;
					if (first == null)
					{
						first = node;
					} else
					{
						last.next = node;
					}
					last = node;
				}
				break;
			}
		}
		// Empty input leaves first null, and runCompiledWebpage then returns an empty string.
		return first;
	}

	/*
	 * Run the pre-compiled ZEn tree
	 */
	public String runCompiledWebpage(IAST code, Map<String, ZPEType> variables) throws ExitHalt, BreakPointHalt, ZPEException
	{
		IAST current = code;
		ZPEExecutor executor = new ZPEExecutor(zx);
		RequestObject request = new RequestObject(zx, ZPEKit.getGlobalFunction(zx));
		ResponseObject response = new ResponseObject(zx, ZPEKit.getGlobalFunction(zx));

		variables.put("RESPONSE", response);
		variables.put("REQUEST", request);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(baos);

		executor.setOut(capture);

		// Unlike parse, exceptions from a program node are not caught here; they propagate to the
		// caller after the capture is closed.
		try
		{
			ZPEInstance.setToInteractive(true);
			while (current != null)
			{
				if (current.type == 0)
				{
					IAST program = (IAST) current.value;
					executor.run(program, variables);
				} else if (current.type == 1)
				{
					// Nodes of any other type are skipped silently.
					capture.print(current.value);
				}
				current = current.next;
			}
			capture.flush();
			return baos.toString(); // return the string representation
		} finally
		{
			capture.close();
		}
	}

	public HashMap<String, String> getCookies()
	{
		ZPEType value = ZPEKit.getGlobalVariable(zx, "@@COOKIES");

		if (value instanceof ZPEMap)
		{
			ZPEMap map = (ZPEMap) value;

			// Returns an empty map when the global is missing or is not a map.
			return map.toMapString();
		}
		return new HashMap<>();
	}

	public ZPEMap getSession()
	{
		ZPEType value = ZPEKit.getGlobalVariable(zx, "@@SESSION");

		if (value instanceof ZPEMap)
		{
			return (ZPEMap) value;
		}
		// The fallback map is a new object that is not stored in the runtime.
		return new ZPEMap();
	}

}
