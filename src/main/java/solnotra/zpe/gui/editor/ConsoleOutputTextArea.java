/*
 * Runs a ZPE script and shows its output in a black, styled console pane, either as a child
 * process or over a local socket. For a child process, one thread each copies stderr and stdout
 * line by line onto the Swing event thread. Each output line moves inputStartOffset to the end of
 * the document. Text the user types after that point is sent to the process's stdin on Enter
 * through processWriter. A waiter thread notifies the ProcessFinishedListeners, sets finished, and
 * prints the exit code and elapsed time. The fields finished and currentProcess are shared between
 * these threads and the event thread.
 */
package solnotra.zpe.gui.editor;

import solnotra.HelperFunctions;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.ZPEDebugger;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ConsoleOutputTextArea extends JTextPane
{

	private static final long serialVersionUID = 1L;
	private static final ZenithJSONParser jsonParser = new ZenithJSONParser();
	private final StyledDocument doc;
	private final Style keyStyle;
	private final Style warningStyle;
	private final Style additionalStyle;
	private final Style outputStyle;
	private final Style errorStyle;
	private final Style assertStyle;
	private final Style inputStyle;
	/**
	 * Callbacks run once a process started by runAsProcess exits. They are called on the waiter
	 * thread, not the event thread.
	 */
	private final ArrayList<ProcessFinishedListener> processFinishedListeners = new ArrayList<>();
	/**
	 * Set by the waiter thread or by a stdout reader once the run ends. While it is false, each
	 * output line re-enables typing.
	 */
	boolean finished;
	private Process currentProcess;
	private BufferedWriter processWriter;
	/**
	 * Document offset where the user's current input begins. Everything before it is output and
	 * cannot be edited.
	 */
	private int inputStartOffset = 0;

	public ConsoleOutputTextArea(String text, Color foreground)
	{
		this.setBorder(new EmptyBorder(10, 10, 10, 10));
		this.setFont(new java.awt.Font("Monospaced", 0, 12));
		this.setBackground(Color.BLACK);
		this.setCaretColor(Color.WHITE);
		this.setEditable(false);

		this.doc = this.getStyledDocument();

		this.outputStyle = doc.addStyle("output", null);
		StyleConstants.setForeground(outputStyle, Color.WHITE);

		this.keyStyle = doc.addStyle("key", null);
		StyleConstants.setForeground(keyStyle, new Color(0, 200, 0));

		this.warningStyle = doc.addStyle("warning", null);
		StyleConstants.setForeground(warningStyle, new Color(255, 128, 0));

		this.additionalStyle = doc.addStyle("additional", null);
		StyleConstants.setForeground(additionalStyle, new Color(181, 181, 181));

		this.errorStyle = doc.addStyle("error", null);
		StyleConstants.setForeground(errorStyle, new Color(200, 0, 0));

		this.assertStyle = doc.addStyle("assert", null);
		StyleConstants.setForeground(assertStyle, new Color(139, 0, 255));

		this.inputStyle = doc.addStyle("input", null);
		StyleConstants.setForeground(inputStyle, Color.CYAN);

		this.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				if (!isEditable())
				{
					return;
				}
				try
				{
					// Only printable characters at or after the input start are inserted, by hand
					// and in the input style. The event is consumed in every case so the default
					// handling does not insert the character a second time.
					if (getCaretPosition() >= inputStartOffset && !Character.isISOControl(e.getKeyChar()))
					{
						// insert the typed character as input
						int pos = getCaretPosition();
						doc.insertString(pos, String.valueOf(e.getKeyChar()), inputStyle);
						setCaretPosition(pos + 1);
						e.consume();
					}
					else
					{
						e.consume();
					}
				}
				catch (BadLocationException ex)
				{
				}
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
				if (!isEditable())
				{
					e.consume();
					return;
				}
				// disallow typing before the start of the current input
				if (getCaretPosition() < inputStartOffset && !isNavKey(e))
				{
					// move caret to end and consume
					setCaretPosition(doc.getLength());
					e.consume();
				}
				// prevent removing the prompt itself (Backspace at start)
				if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && getCaretPosition() <= inputStartOffset)
				{
					e.consume();
				}

				// Enter pressed -> capture input and send to process
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					// Example: the input start is 20 and the user types "Bob", making the document
					// 23 long. Then inputLen is 3 and the line read is "Bob", with surrounding
					// spaces removed by trim.
					e.consume();
					try
					{
						// get input from the internal input-start offset to end
						int inputLen = doc.getLength() - inputStartOffset;
						String inputLine = doc.getText(inputStartOffset, inputLen).trim();
						// append newline to document
						appendStyled("\n", inputStyle);
						// disable further typing until the process requests next input
						setEditable(false);
						// write to process
						if (processWriter != null)
						{
							// When nothing has been started yet there is no writer, so the line is
							// dropped even though the newline was still appended.
							processWriter.write(inputLine);
							processWriter.newLine();
							processWriter.flush();
						}
					}
					catch (Exception ex)
					{
						// Any failure while writing, such as a closed stdin after the process
						// exits, just locks the pane.
						setEditable(false);
					}
				}
			}
		});
	}

	public Process getProcess()
	{
		return currentProcess;
	}

	/**
	 * Clearing currentProcess means the stdout reader skips its closing "[Process finished]" step.
	 * The waiter thread holds its own reference to the process, so it still reports the exit.
	 */
	public void destroyCurrentProcess()
	{
		if (currentProcess != null)
		{
			currentProcess.destroy();
			currentProcess = null;
		}
	}

	/**
	 * A listener added after the run has ended is called at once. After destroyCurrentProcess,
	 * currentProcess is null, so a late listener is not called back.
	 */
	public void addProcessFinishedListener(ProcessFinishedListener listener)
	{
		processFinishedListeners.add(listener);
		//If already finished, notify it
		if (listener != null && finished && currentProcess != null && !currentProcess.isAlive())
		{
			listener.onProcessFinished();
		}
	}

	/**
	 * These keys may move the caret into the output region without being sent back to the end of
	 * the document.
	 */
	private boolean isNavKey(KeyEvent e)
	{
		int k = e.getKeyCode();
		return k == KeyEvent.VK_LEFT || k == KeyEvent.VK_RIGHT || k == KeyEvent.VK_UP || k == KeyEvent.VK_DOWN || k == KeyEvent.VK_SHIFT || k == KeyEvent.VK_CONTROL;
	}

	public void runAsProcess(Path file, boolean debug, boolean useNativeWhenAvailable, String extras)
	{
		// Clears the output of the previous run before printing the header lines.
		setText("");
		setEditable(false);

		ServerSocket debugServer = null;
		int debugPort = -1;
		appendStyled("Using temporary file " + file.toAbsolutePath() + "\n\n", additionalStyle);
		try
		{
			if (debug)
			{
				// The port is fixed at 45678. If it is already bound, the IOException is caught at
				// the end of the method and reported as "[Error starting process]".
				debugServer = new ServerSocket(45678);
				debugPort = debugServer.getLocalPort();
				appendStyled("Opening debug server on port " + debugPort + "\n\n", additionalStyle);
			}
			ProcessBuilder pb;
			// The native binary is used only when its file exists and the caller allows it.
			// Otherwise the script runs through java -jar.
			if (new File(ZPEHelperFunctions.getBinaryPath()).exists() && useNativeWhenAvailable)
			{

				String action = debug ? "-d" : "-r";
				String events = debug ? " --use_zpe_events -debug_port=" + debugPort : "";

				// Here extras and the flags go to the binary as one argument string, for example
				// extras "-a b" gives "-a b --silent". The Java branch instead splits extras into
				// separate arguments.
				pb = new ProcessBuilder(
						ZPEHelperFunctions.getBinaryPath(),
						action,
						file.toAbsolutePath().toString(), extras + " --silent" + events);
				appendStyled("Running using ZPE native binary (" + ZPEHelperFunctions.getBinaryPath() + ").\n\n", keyStyle);
			}
			else
			{
				String cPath;
				// The jar is chosen in this order: zpe.jar under the install path; else the
				// executable path when the jar exec path is empty; else the jar exec path.
				if (new File(ZPEInstance.getInstallPath() + "/zpe.jar").exists())
				{
					cPath = ZPEInstance.getInstallPath() + "/zpe.jar";
				}
				else if (ZPEInstance.getJarExecPath().isEmpty())
				{
					cPath = ZPEInstance.getExecutablePath();
				}
				else
				{
					cPath = ZPEInstance.getJarExecPath();
				}

				if (HelperFunctions.isWindows())
				{
					// On Windows a leading slash is removed, so "/C:/zpe/zpe.jar" becomes
					// "C:/zpe/zpe.jar".
					if (cPath.startsWith("/"))
					{
						cPath = cPath.substring(1);
					}
				}
				appendStyled("Running using ZPE Java binary (" + cPath + ").\n\n", keyStyle);

				ArrayList<String> args = new ArrayList<>();

				args.add("java");
				args.add("-jar");
				args.add(cPath);
				args.add(debug ? "-d" : "-r");
				args.add(file.toAbsolutePath().toString());
				args.add("--silent");
				if (debug)
				{
					args.add("--use_zpe_events");
					args.add("-port");
					args.add("" + debugPort);
				}

				if (extras != null && !extras.isEmpty())
				{
					// Extras are trimmed and split on runs of whitespace, so " -x  1 " adds the
					// two arguments "-x" and "1".
					args.addAll(Arrays.asList(extras.trim().split("\\s+")));
				}

				pb = new ProcessBuilder(args);
			}

			// Reset before starting the process so the reader threads re-enable typing after each
			// output line.
			finished = false;

			// The timestamp is taken before pb.start, so the reported time includes launching the
			// process.
			long start = System.currentTimeMillis();

			currentProcess = pb.start();
			// Output is shown a line at a time, so a prompt without a line end shows only once it
			// is answered: the pane takes input from the start of the run.
			inputStartOffset = doc.getLength();
			setEditable(true);

			pushStreamToTextArea(currentProcess.getErrorStream(), errorStyle);
			// Wraps the child's stdin. The Enter handler writes each submitted line to it.
			processWriter = new BufferedWriter(new OutputStreamWriter(currentProcess.getOutputStream()));
			pushStreamToTextArea(currentProcess.getInputStream(), outputStyle);

			// Local copies for the waiter thread, so a later run that replaces currentProcess or
			// the server does not change what this thread waits on or closes.
			Process process = currentProcess;
			ServerSocket finalDebugServer = debugServer;
			// Guards the listener notification so it happens at most once for this run.
			AtomicBoolean notified = new AtomicBoolean(false);

			if (debug && finalDebugServer != null)
			{
				ZPEDebugger.respond(finalDebugServer);
			}

			AtomicBoolean isSocketClosed = new AtomicBoolean(false);

			new Thread(() ->
			{
				try
				{
					// waitFor blocks this dedicated thread rather than the event thread. The debug
					// server is closed only after the process exits.
					int exitCode = process.waitFor();
					long end = System.currentTimeMillis();
					if (finalDebugServer != null)
					{
						try
						{
							finalDebugServer.close();
						}
						catch (IOException ignored)
						{
						}
					}
					if (!notified.compareAndSet(false, true))
					{
						return;
					}

					// Listeners run before finished is set, and both happen on the waiter thread.
					for (ProcessFinishedListener listener : processFinishedListeners)
					{
						listener.onProcessFinished();
					}
					finished = true;
					// The exit summary is queued on the event thread behind any output lines
					// already posted there.
					SwingUtilities.invokeLater(() ->
					{
						this.setEditable(true);
						appendStyled("\n\nProcess exited with code " + exitCode + ". Executed parse, compile and execute stages for " + (end - start) + " ms.", keyStyle);
						this.setEditable(false);
					});
				}
				catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
				}
			}, "zpe-process-wait").

					start();

		}
		catch (IOException e)
		{
			// Reached when the debug port cannot be bound or the process fails to start.
			appendStyled("[Error starting process]\n", outputStyle);
			e.printStackTrace();
		}
	}

	/**
	 * Connects to localhost port 9342 and sends "/file=" followed by the absolute path. It then
	 * appends every reply line until the server closes the connection. It runs on the calling
	 * thread and blocks until that point.
	 */
	public void runOverSocket(Path file)
	{
		setText("");
		this.setEditable(false);
		appendStyled("Running ZPE Lite on localhost socket 9342\n\n", additionalStyle);
		appendStyled("Using temporary file " + file.toAbsolutePath() + "\n\n", additionalStyle);
		long start = System.currentTimeMillis();
		try (Socket socket = new Socket("localhost", 9342); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream())); PrintWriter out = new PrintWriter(socket.getOutputStream(), true))
		{

			processWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

			String cmd = "/file=" + file.toAbsolutePath();
			out.println(cmd);

			String line;
			while ((line = in.readLine()) != null)
			{
				appendStyled(line + "\n", outputStyle);
				this.setCaretPosition(doc.getLength());
			}
			long end = System.currentTimeMillis();
			appendStyled("Executed parse, compile and execute stages for " + (end - start) + " ms.", keyStyle);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each stream gets its own thread. Each line read is posted separately to the event thread,
	 * which keeps the document changes on that thread.
	 */
	private void pushStreamToTextArea(InputStream inputStream, Style style)
	{
		new Thread(() ->
		{
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					String lineIn = line;
					SwingUtilities.invokeLater(() ->
					{
						boolean printIt = true;
						Style actualStyle = style;
						this.setEditable(false);

						// Only stderr lines are restyled by their prefix. For example, "ZPE
						// WARNING : unused" is shown in orange, and an assertion failure line in
						// violet.
						if (style == errorStyle)
						{
							if (lineIn.startsWith("Assertion failure exception caused by"))
							{
								actualStyle = assertStyle;
							}
							if (lineIn.startsWith("ZPE WARNING : "))
							{
								actualStyle = warningStyle;
							}
						}

						if (printIt)
						{
							appendStyled(lineIn + "\n", actualStyle);
						}
						setCaretPosition(doc.getLength());
						// update input start offset so only input typed after this output is editable
						inputStartOffset = doc.getLength();
						// if not finished, keep editable to accept input
						if (!finished)
						{
							this.setEditable(true);
							this.requestFocusInWindow();
						}
					});
				}
				// Both reader threads reach this step once their stream ends. Whichever runs first
				// on the event thread while finished is still false prints the marker and sets
				// finished. The marker therefore appears at most once, and not at all if the
				// waiter thread has already finished.
				if (currentProcess != null)
				{
					currentProcess.waitFor();
					SwingUtilities.invokeLater(() ->
					{
						if (!finished)
						{
							finished = true;
							appendStyled("\n[Process finished]\n", outputStyle);
						}
						this.setEditable(false);
					});
				}
			}
			catch (IOException | InterruptedException e)
			{
				appendStyled("[Error reading output]\n", outputStyle);
			}
		}).

				start();
	}

	/**
	 * Always inserts at the current end of the document. The offset is the document's own length,
	 * so the ignored exception is not expected there.
	 */
	private void appendStyled(String str, Style style)
	{
		try
		{
			doc.insertString(doc.getLength(), str, style);
		}
		catch (BadLocationException ignored)
		{
		}
	}

	public interface ProcessFinishedListener
	{
		void onProcessFinished();
	}
}
