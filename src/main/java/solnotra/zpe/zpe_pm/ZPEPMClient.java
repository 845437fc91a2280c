/*
 * Client for a socket service that runs scripts. It builds a request naming either a file path or
 * inline source, plus script type, timeout and a stream flag, and sends it as one encoded string.
 * Non-streaming calls read back a single JSON response. Streaming calls read JSON frames and pass
 * their base64-decoded stdout and stderr chunks to a listener until an "end" frame arrives. Every
 * call opens its own socket and closes it through try-with-resources.
 */
package solnotra.zpe.zpe_pm;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class ZPEPMClient {


	ZPEPMResponse sendFile(String host, int port, String filename) throws Exception {
		// The default timeout is 5000 ms, which is sent to the server inside the request.
		return sendFile(host, port, filename, 5000);
	}

	ZPEPMResponse sendFile(String host, int port, String filename, int timeoutMs) throws Exception {
		// The path is resolved against the client's working directory, so "a/../b.zs" is sent as
		// "<cwd>/b.zs".
		Path path = Paths.get(filename).toAbsolutePath().normalize();
		// The lowercased extension becomes the script type, so "Run.ZS" gives "zs".
		String scriptType = getExtension(path.getFileName().toString());

		if (scriptType.isEmpty()) {
			throw new IllegalArgumentException("Could not determine script type from filename: " + filename);
		}

		ZPEPMRequest req = new ZPEPMRequest();
		req.id = "cli-test";
		req.mode = "file";
		req.path = path.toString();
		req.script_type = scriptType;
		req.timeout_ms = timeoutMs;
		req.stream = false;

		return sendInternal(host, port, req);
	}

	/**
	 * onStdout and onStderr fire once per frame; onEnd fires once, when the end frame arrives.
	 */
	public interface ZPEPMStreamListener {
		void onStdout(String data);
		void onStderr(String data);
		void onEnd(boolean ok, String error, long execMs);
	}

	public void streamFile(String host, int port, String filename, ZPEPMStreamListener listener) throws Exception {
		streamFile(host, port, filename, 5000, listener);
	}

	public void streamFile(String host, int port, String filename, int timeoutMs, ZPEPMStreamListener listener) throws Exception {
		String path;
		if (!host.equals("localhost")) {
			path = filename;
		} else {
			path = Paths.get(filename).toAbsolutePath().normalize().toString();
		}
		// The script type always comes from the filename as given, whatever the host.
		String scriptType = getExtension(java.nio.file.Paths.get(filename).getFileName().toString());

		if (scriptType.isEmpty()) {
			throw new IllegalArgumentException("Could not determine script type from filename: " + filename);
		}

		ZPEPMRequest req = new ZPEPMRequest();
		req.id = "cli";
		req.mode = "file";
		req.path = path;
		req.script_type = scriptType;
		req.timeout_ms = timeoutMs;
		req.stream = true;
		req.execution_profile = "cli";
		req.cookie = "";
		req.requester = "cli";

		streamInternal(host, port, req, listener);
	}

	static ZPEPMResponse sendSource(String host, int port, String scriptType, String code) throws Exception {
		return sendSource(host, port, scriptType, code, 5000, "cli");
	}

	static ZPEPMResponse sendSource(
		String host,
		int port,
		String scriptType,
		String code,
		int timeoutMs,
		String executionProfile
	) throws Exception {
		ZPEPMRequest req = new ZPEPMRequest();
		req.id = "cli-test";
		req.mode = "source";
		// A null type becomes "" and null code becomes "".
		req.script_type = scriptType == null ? "" : scriptType.toLowerCase();
		req.code = code == null ? "" : code;
		req.timeout_ms = timeoutMs;
		req.stream = false;
		req.execution_profile = executionProfile;

		return sendInternal(host, port, req);
	}

	static void streamSource(String host, int port, String scriptType, String code, ZPEPMStreamListener listener) throws Exception {
		streamSource(host, port, scriptType, code, 5000, "cli", listener);
	}

	static void streamSource(
		String host,
		int port,
		String scriptType,
		String code,
		int timeoutMs,
		String executionProfile,
		ZPEPMStreamListener listener
	) throws Exception {
		ZPEPMRequest req = new ZPEPMRequest();
		req.id = "cli";
		req.mode = "source";
		req.script_type = scriptType == null ? "" : scriptType.toLowerCase();
		req.code = code == null ? "" : code;
		req.timeout_ms = timeoutMs;
		req.stream = true;
		req.execution_profile = executionProfile;
		req.cookie = "";
		req.requester = "cli";

		streamInternal(host, port, req, listener);
	}

	static ZPEPMResponse sendInternal(String host, int port, ZPEPMRequest req) throws Exception {
		try (
			Socket socket = new Socket(host, port);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream())
		) {
			ZPEPMHelperClasses.ZPEPMSocketProtocol.writeString(out, ZPEPMHelperClasses.ZPEPMJSON.encodeRequest(req));
			// This blocks until the server replies; timeout_ms travels in the request, and no
			// socket timeout is set here.
			String json = ZPEPMHelperClasses.ZPEPMSocketProtocol.readString(in);
			return ZPEPMHelperClasses.ZPEPMJSON.decodeResponse(json);
		}
	}

	static void streamInternal(String host, int port, ZPEPMRequest req, ZPEPMStreamListener listener) throws Exception {
		try (
			Socket socket = new Socket(host, port);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream())
		) {
			ZPEPMHelperClasses.ZPEPMSocketProtocol.writeString(out, ZPEPMHelperClasses.ZPEPMJSON.encodeRequest(req));

			// Frames are read in order until an end frame returns; with a null listener the frames
			// are still read but discarded.
			while (true) {
				String json = ZPEPMHelperClasses.ZPEPMSocketProtocol.readString(in);
				ZPEPMStreamFrame frame = decodeStreamFrame(json);

				switch (frame.type) {
					case "stdout":
						if (listener != null) listener.onStdout(frame.data);
						break;
					case "stderr":
						if (listener != null) listener.onStderr(frame.data);
						break;
					case "end":
						if (listener != null) listener.onEnd(frame.ok, frame.error, frame.execMs);
						return;
					default:
						// An unknown frame type, including "" when the type field is missing, ends
						// the loop with an exception and closes the socket.
						throw new IllegalStateException("Unknown ZPE-PM stream frame type: " + frame.type);
				}
			}
		}
	}

	private static ZPEPMStreamFrame decodeStreamFrame(String json) throws MalformedJSONException {
		ZPEType obj = new ZenithJSONParser().jsonDecode(json, false);
		if (!(obj instanceof ZPEMap)) {
			throw new IllegalArgumentException("Stream JSON did not decode to an object.");
		}

		ZPEMap map = (ZPEMap) obj;
		ZPEPMStreamFrame frame = new ZPEPMStreamFrame();
		frame.type = getString(map, "type");
		// Data and error arrive base64-encoded and are decoded as UTF-8; a missing field yields
		// "".
		frame.data = fromBase64(getString(map, "data_b64"));
		frame.ok = getBoolean(map, "ok");
		frame.error = fromBase64(getString(map, "error_b64"));
		frame.execMs = getLong(map, "exec_ms");
		return frame;
	}

	private static class ZPEPMStreamFrame {
		String type = "";
		String data = "";
		boolean ok = false;
		String error = "";
		long execMs = 0L;
	}

	private static String getExtension(String filename) {
		int dotIndex = filename.lastIndexOf('.');
		// "file." and "noext" give "", while ".bashrc" gives "bashrc" because a dot at index 0
		// still counts.
		if (dotIndex < 0 || dotIndex == filename.length() - 1) {
			return "";
		}
		return filename.substring(dotIndex + 1).toLowerCase();
	}
	
	private static String getString(ZPEMap map, String key) {
		Object value = map.get(new ZPEString(key));
		return value == null ? "" : value.toString();
	}

	private static boolean getBoolean(ZPEMap map, String key) {
		Object value = map.get(new ZPEString(key));
		if (value == null) {
			return false;
		}
		// Only the text "true", in any letter case, counts as true.
		return "true".equalsIgnoreCase(value.toString());
	}

	private static long getLong(ZPEMap map, String key) {
		Object value = map.get(new ZPEString(key));
		if (value == null) {
			return 0L;
		}
		try {
			// Non-numeric text such as "12.5" falls back to 0.
			return Long.parseLong(value.toString());
		} catch (Exception e) {
			return 0L;
		}
	}

	private static String fromBase64(String s) {
		if (s == null || s.isEmpty()) {
			return "";
		}
		// The basic Base64 decoder throws IllegalArgumentException on characters outside its
		// alphabet.
		return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
