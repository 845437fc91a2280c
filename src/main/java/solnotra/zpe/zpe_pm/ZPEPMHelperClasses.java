/*
 * Defines the wire format: every message is a 4-byte big-endian length followed by that many bytes
 * of UTF-8 JSON. ZPEPMJSON converts requests, responses and stream frames to and from JSON,
 * Base64-encoding output and error text inside the JSON. ZPEPMStreamingOutputStream sits under a
 * PrintStream during streaming runs and sends each completed line of output as its own stdout
 * frame through the socket protocol.
 */
package solnotra.zpe.zpe_pm;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

class ZPEPMHelperClasses
{

	static class ZPEPMJSON
	{

		/**
		 * One parser instance is shared by every caller of these static methods.
		 */
		private static final ZenithJSONParser JSON = new ZenithJSONParser();

		public static String encodeRequest(ZPEPMRequest req)
		{
			return JSON.jsonEncode(req.toMap());
		}

		/**
		 * The id defaults to empty, output and error go out as Base64, and set_cookie appears only
		 * when it is non-null.
		 */
		public static String encodeResponse(ZPEPMResponse res)
		{
			ZPEMap map = new ZPEMap();
			map.put("id", nullToEmpty(res.id));
			map.put("ok", res.ok);
			map.put("output_b64", toBase64(res.output));
			map.put("error_b64", toBase64(res.error));
			map.put("exec_ms", res.exec_ms);
			map.put("execution_env", res.execution_env);

			if (res.set_cookie != null)
			{
				map.put("set_cookie", res.set_cookie);
			}

			return JSON.jsonEncode(map);
		}

		/**
		 * Throws on malformed JSON or a non-object; the fields themselves are read leniently by
		 * ZPEPMRequest.fromMap.
		 */
		public static ZPEPMRequest decodeRequest(String json) throws MalformedJSONException
		{
			ZPEType obj = JSON.jsonDecode(json, false);
			if (!(obj instanceof ZPEMap))
			{
				throw new IllegalArgumentException("Request JSON did not decode to an object.");
			}
			return ZPEPMRequest.fromMap((ZPEMap) obj);
		}

		/**
		 * Missing fields fall back to empty text, false or 0.
		 */
		public static ZPEPMResponse decodeResponse(String json) throws MalformedJSONException
		{
			ZPEType obj = JSON.jsonDecode(json, false);
			if (!(obj instanceof ZPEMap))
			{
				throw new IllegalArgumentException("Response JSON did not decode to an object.");
			}

			ZPEMap map = (ZPEMap) obj;
			ZPEPMResponse res = new ZPEPMResponse();

			res.id = getString(map, "id");
			res.ok = getBoolean(map, "ok");
			res.output = fromBase64(getString(map, "output_b64"));
			res.error = fromBase64(getString(map, "error_b64"));
			res.exec_ms = getLong(map, "exec_ms");

			return res;
		}

		/**
		 * Null and empty both encode to empty; for example, "hi" becomes "aGk=".
		 */
		private static String toBase64(String s)
		{
			if (s == null || s.isEmpty())
			{
				return "";
			}
			return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
		}

		private static String fromBase64(String s)
		{
			if (s == null || s.isEmpty())
			{
				return "";
			}
			// Base64.getDecoder throws IllegalArgumentException on text that is not valid Base64.
			return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
		}

		private static String nullToEmpty(String s)
		{
			return s == null ? "" : s;
		}

		private static String getString(ZPEMap map, String key)
		{
			Object v = map.get(key);
			return v == null ? "" : v.toString();
		}

		private static boolean getBoolean(ZPEMap map, String key)
		{
			Object v = map.get(key);
			if (v == null)
			{
				return false;
			}
			// Anything other than a case-insensitive "true" string form counts as false.
			return "true".equalsIgnoreCase(v.toString());
		}

		private static long getLong(ZPEMap map, String key)
		{
			Object v = map.get(key);
			if (v == null)
			{
				return 0;
			}
			try
			{
				// Non-integer text such as "12.5" falls back to 0.
				return Long.parseLong(v.toString());
			}
			catch (Exception e)
			{
				return 0;
			}
		}

		/**
		 * Always writes all five fields, so a stdout frame built here carries ok false, an empty
		 * error and exec_ms 0.
		 */
		public static String encodeStreamMessage(ZPEPMStreamingOutputStream.ZPEPMStreamMessage msg)
		{
			ZPEMap map = new ZPEMap();
			map.put("type", nullToEmpty(msg.type));
			map.put("data_b64", toBase64(msg.data));
			map.put("ok", msg.ok);
			map.put("error_b64", toBase64(msg.error));
			map.put("exec_ms", msg.exec_ms);
			return JSON.jsonEncode(map);
		}

		public static String encodeStdoutFrame(String text)
		{
			ZPEMap map = new ZPEMap();
			map.put("type", "stdout");
			map.put("data_b64", toBase64(text));
			return JSON.jsonEncode(map);
		}

		public static String encodeStderrFrame(String text)
		{
			ZPEMap map = new ZPEMap();
			map.put("type", "stderr");
			map.put("data_b64", toBase64(text));
			return JSON.jsonEncode(map);
		}

		public static String encodeEndFrame(boolean ok, String error, long execMs)
		{
			ZPEMap map = new ZPEMap();
			map.put("type", "end");
			map.put("ok", ok);
			map.put("error_b64", toBase64(error == null ? "" : error));
			map.put("exec_ms", execMs);
			return JSON.jsonEncode(map);
		}
	}

	static class ZPEPMSocketProtocol
	{

		/**
		 * The prefix is the UTF-8 byte count, not the char count: "é" is 1 char but 2 bytes. The
		 * flush sends each message at once.
		 */
		public static void writeString(DataOutputStream out, String json) throws IOException
		{
			byte[] data = json.getBytes(StandardCharsets.UTF_8);
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}

		public static String readString(DataInputStream in) throws IOException
		{
			// Rejects negative lengths or lengths above 10,000,000 bytes before allocating.
			// readFully then blocks until every byte arrives, or throws EOFException.
			int len = in.readInt();
			if (len < 0 || len > 10_000_000)
			{
				throw new IOException("Invalid message length: " + len);
			}
			byte[] data = new byte[len];
			in.readFully(data);
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Line-buffering adapter: bytes accumulate until a newline, then the whole line, including its
	 * '\n', goes out as one stdout frame.
	 */
	static class ZPEPMStreamingOutputStream extends OutputStream
	{

		private final DataOutputStream socketOut;
		private final ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();

		public ZPEPMStreamingOutputStream(DataOutputStream socketOut)
		{
			this.socketOut = socketOut;
		}

		@Override
		public void write(int b) throws IOException
		{
			// Text is decoded per line rather than per byte, so a multi-byte character written in
			// one piece stays intact within a frame.
			lineBuffer.write(b);
			if (b == '\n')
			{
				flushLine();
			}
		}

		@Override
		public void flush() throws IOException
		{
			// An empty buffer sends nothing, so repeated flushes produce no empty frames.
			if (lineBuffer.size() > 0)
			{
				flushLine();
			}
		}

		private void flushLine() throws IOException
		{
			String text = lineBuffer.toString(StandardCharsets.UTF_8);
			// Reset happens before the write, so if the socket write throws, the line is dropped
			// rather than resent on the next flush.
			lineBuffer.reset();

			// Send as a JSON stream frame
			ZPEPMStreamMessage msg = ZPEPMStreamMessage.stdout(text);
			ZPEPMSocketProtocol.writeString(socketOut, ZPEPMJSON.encodeStreamMessage(msg));
		}

		/**
		 * Holder for one frame; its factories replace null text with empty.
		 */
		static class ZPEPMStreamMessage
		{

			String type = ""; // "stdout", "stderr", "end"
			String data = ""; // raw UTF-8 text
			boolean ok = false; // only for final frame
			String error = ""; // only for final frame
			long exec_ms = 0; // only for final frame

			static ZPEPMStreamMessage stdout(String text)
			{
				ZPEPMStreamMessage m = new ZPEPMStreamMessage();
				m.type = "stdout";
				m.data = text == null ? "" : text;
				return m;
			}

			static ZPEPMStreamMessage stderr(String text)
			{
				ZPEPMStreamMessage m = new ZPEPMStreamMessage();
				m.type = "stderr";
				m.data = text == null ? "" : text;
				return m;
			}

			static ZPEPMStreamMessage end(boolean ok, String error, long execMs)
			{
				ZPEPMStreamMessage m = new ZPEPMStreamMessage();
				m.type = "end";
				m.ok = ok;
				m.error = error == null ? "" : error;
				m.exec_ms = execMs;
				return m;
			}
		}
	}
}
