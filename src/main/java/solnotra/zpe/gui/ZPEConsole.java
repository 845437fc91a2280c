/*
 * Shows, in a console window, the output of code that is run as a separate process, and lets the
 * user save that output or run the last code again in debug mode. Each constructor sizes and
 * places the frame from saved "CONSOLE_*" settings and then calls startup, which builds the
 * scrolling output area and the menu bar and shows the window. The standalone constructor reads
 * and writes gui.properties under the install path itself and exits the program on close. The
 * editor-owned constructor uses the owner's properties instead and asks the owner to destroy the
 * console. Each runCode overload records the code, arguments and case flag so the debug menu item
 * can replay them, then hands a file path to the output area, which runs it as a process.
 */
package solnotra.zpe.gui;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.GenericEditor;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.editor.ConsoleOutputTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 *
 * The console component of ZPE.
 * 
 */
public class ZPEConsole extends JFrame {

	private static final long serialVersionUID = 4086525518278830649L;

	/**
	 * Refers to this frame so the anonymous listeners can reach it directly.
	 */
	final ZPEConsole console;
	
	/**
	 * The owning editor, or null for the standalone console, which keeps its settings in
	 * mainProperties instead.
	 */
	final GenericEditor parent;

	/**
	 * This is an area that is made up of an interactive console. We use this for
	 * outputting the results of commands from YASS.
	 */
	ConsoleOutputTextArea consoleOutput;

	/**
	 * Standard streams as they were when startup ran; they are captured after the output area is
	 * created.
	 */
	PrintStream defaultOut;
	PrintStream defaultErr;
	InputStream defaultIn;

	/**
	 * The code, arguments and case flag from the latest runCode call, which the "Debug this code"
	 * item replays with debug set; before any run they are empty code and no arguments.
	 */
	String lastCode = "";
	ZPEString[] lastArgs = new ZPEString[0];
	boolean lastWasCI;

	ZPERuntimeEnvironment yass;
	/**
	 * Both constructors replace this default with their argument.
	 */
	int permission_level = 3;

	/**
	 * Loaded from gui.properties by the standalone constructor; it stays null when that file is
	 * absent, and the close handler then creates it.
	 */
	Properties mainProperties;
	
	/**
	 * For reading/writing YASS files
	 */
	static FileNameExtensionFilter filter1 = new FileNameExtensionFilter("YASS files (*.yas)", "yas");
	
	/**
	 * For reading/writing plain text files
	 */
	static FileNameExtensionFilter filter2 = new FileNameExtensionFilter("Text files (*.txt)", "txt");
	
	/**
	 * For reading compiled YASS files
	 */
	static FileNameExtensionFilter filter3 = new FileNameExtensionFilter("YASS executable files (*.yex)", "yex");
	
	private boolean caseInsensitive = false;

	private String file;

	boolean runAsProcess = false;

	/**
	 * Builds a console with no owning editor. The size starts at 400x400, and each saved setting
	 * that is present overrides one dimension or coordinate.
	 */
	public ZPEConsole(final int permission_level) {
		this.parent = null;
		this.permission_level = permission_level;
		console = this;
		this.file = file;
		console.setSize(400, 400);

		URL imagePath;
		
		// The logo is chosen by platform and scaled to 60x60 before it is used as the window icon.
		if (HelperFunctions.isMac()) {
			imagePath = this.getClass().getResource("/files/ZPELogomacOS.png");
		} else {
			imagePath = this.getClass().getResource("/files/ZPELogoLighter.png");
		}

		assert imagePath != null;
		ImageIcon lighterLogo = new ImageIcon(imagePath);

		Image newimg = lighterLogo.getImage().getScaledInstance(60, 60, java.awt.Image.SCALE_SMOOTH);
		lighterLogo = new ImageIcon(newimg);

		try {
			this.setIconImage(lighterLogo.getImage());
		} catch (Exception e) {
			// The window simply keeps its default icon
		}

		final String path = ZPEInstance.getInstallPath() + "gui.properties";
		File f = new File(path);
		// If the file is missing, the defaults stay and mainProperties stays null; a read failure
		// is rethrown unchecked, so construction stops.
		if (f.exists()) {
			try {
				mainProperties = HelperFunctions.readProperties(path);
				// Each dimension is set in its own call that keeps the other current value, so
				// either key can appear alone; for example, only CONSOLE_WIDTH=800 gives an
				// 800x400 frame. X and Y positions are applied the same way.
				if (mainProperties.containsKey("CONSOLE_HEIGHT")) {
					console.setSize(console.getWidth(),
							HelperFunctions.stringToInteger(mainProperties.get("CONSOLE_HEIGHT").toString()));
				}
				if (mainProperties.containsKey("CONSOLE_WIDTH")) {
					console.setSize(
							HelperFunctions.stringToInteger(mainProperties.get("CONSOLE_WIDTH").toString()),
							console.getHeight());
				}
				if (mainProperties.containsKey("CONSOLE_XPOS")) {
					console.setLocation(
							new Point(HelperFunctions.stringToInteger(mainProperties.get("CONSOLE_XPOS").toString()),
									console.getY()));
				}
				if (mainProperties.containsKey("CONSOLE_YPOS")) {
					console.setLocation(new Point(console.getX(),
							HelperFunctions.stringToInteger(mainProperties.get("CONSOLE_YPOS").toString())));
				}
				if (mainProperties.containsKey("CONSOLE_MAXIMISED")) {
					// Only the exact string "true" maximises the frame; any other value keeps the
					// saved size.
					if (mainProperties.get("CONSOLE_MAXIMISED").toString().equals("true")) {
						console.setExtendedState(JFrame.MAXIMIZED_BOTH);
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		// startup makes the window visible before the close handler is registered.
		startup(new Font(Font.MONOSPACED, Font.PLAIN, 16));
		addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
            	// The current size, position and maximised state overwrite the loaded keys, and
            	// any other loaded keys are written back unchanged. A failed write is only logged,
            	// so the program still exits.
            	if (mainProperties == null) {
					mainProperties = new Properties();
				}
            	mainProperties.put("CONSOLE_HEIGHT", "" + console.getHeight());
				mainProperties.put("CONSOLE_WIDTH", "" + console.getWidth());
				mainProperties.put("CONSOLE_XPOS", "" + console.getX());
				mainProperties.put("CONSOLE_YPOS", "" + console.getY());
				if (console.getExtendedState() == JFrame.MAXIMIZED_BOTH) {
					mainProperties.put("CONSOLE_MAXIMISED", "true");
				} else {
					mainProperties.put("CONSOLE_MAXIMISED", "false");
				}
				final String path = ZPEInstance.getInstallPath() + "gui.properties";
				try (final OutputStream output = new FileOutputStream(path)) {
					mainProperties.store(output, null);
				} catch (Exception ex) {
					ZPECore.log("Error saving GUI settings. " + ex.getMessage());
				}
				// The standalone console is the program's only window, so closing it ends the
				// program, as closing the editor does.
				destroyCurrentProcess();
				System.exit(0);
            }
        }
        );
	}

	/**
	 * Builds a console owned by an editor, titled by the caller, with a starting size of 400x350
	 * that the editor's saved CONSOLE_* properties override. The owner's properties are read
	 * directly here, so the owner must not be null.
	 */
	public ZPEConsole(final GenericEditor owner, final String title, final Font font, final int permission_level) {
		parent = owner;
		this.console = this;
		this.permission_level = permission_level;

		this.setSize(new Dimension(400, 350));
		this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                // On close the geometry is stored in the editor's properties and saved through the
                // editor, and then the editor destroys the console; unlike the standalone console,
                // the program keeps running.
                if(parent != null) {
                	parent.setProperty("CONSOLE_HEIGHT", "" + console.getHeight());
					parent.setProperty("CONSOLE_WIDTH", "" + console.getWidth());
					parent.setProperty("CONSOLE_XPOS", "" + console.getX());
					parent.setProperty("CONSOLE_YPOS", "" + console.getY());
					if (console.getExtendedState() == JFrame.MAXIMIZED_BOTH) {
						parent.setProperty("CONSOLE_MAXIMISED", "true");
					} else {
						parent.setProperty("CONSOLE_MAXIMISED", "false");
					}
					parent.saveGUISettings(parent.getProperties());
                }
				assert parent != null;
				parent.destroyConsole();
            }
        }
        );
		this.setTitle(title);
		// Each saved value overrides only its own dimension or coordinate, so CONSOLE_XPOS alone
		// moves the frame only horizontally.
		if (parent.getProperties().containsKey("CONSOLE_HEIGHT")) {
			this.console.setSize(this.console.getWidth(),
					HelperFunctions.stringToInteger(parent.getProperties().get("CONSOLE_HEIGHT").toString()));
		}
		if (parent.getProperties().containsKey("CONSOLE_WIDTH")) {
			this.console.setSize(
					HelperFunctions.stringToInteger(parent.getProperties().get("CONSOLE_WIDTH").toString()),
					this.console.getHeight());
		}
		if (parent.getProperties().containsKey("CONSOLE_XPOS")) {
			this.console.setLocation(
					new Point(HelperFunctions.stringToInteger(parent.getProperties().get("CONSOLE_XPOS").toString()),
							this.console.getY()));
		}
		if (parent.getProperties().containsKey("CONSOLE_YPOS")) {
			this.console.setLocation(new Point(this.console.getX(),
					HelperFunctions.stringToInteger(parent.getProperties().get("CONSOLE_YPOS").toString())));
		}
		if (parent.getProperties().containsKey("CONSOLE_MAXIMISED")) {
			if (parent.getProperties().get("CONSOLE_MAXIMISED").toString().equals("true")) {
				this.console.setExtendedState(JFrame.MAXIMIZED_BOTH);
			}
		}
		startup(font);
	}

	/**
	 * Puts the output area, with the given font, in a scroll pane in the centre and the menu bar
	 * at the top. The frame becomes visible before the menu bar is added.
	 */
	private void startup(Font font) {
		getContentPane().setLayout(new BorderLayout());

		BalfScrollbarPane scrollPane = new BalfScrollbarPane();
		scrollPane.setLightColour(Color.BLACK);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		consoleOutput = new ConsoleOutputTextArea("", Color.black);

		consoleOutput.setFont(font);

		scrollPane.setViewportView(consoleOutput);

		// Accelerators use the Command key (META_MASK) on Mac and Control elsewhere.
		int modifier = InputEvent.CTRL_MASK;
		if (HelperFunctions.isMac()) {
			modifier = InputEvent.META_MASK;
		}

		BalfMenuBar menuBar = new BalfMenuBar(new Color(31, 31, 31), Color.white);

		BalfMenuBar.Menu mnFileMenu = new BalfMenuBar.Menu("File", menuBar);
		menuBar.add(mnFileMenu);

		// Writes the whole text of the output area, not only a selection; if the write fails, an
		// error dialog is shown instead.
		BalfMenuBar.MenuItem mntmSaveOutputMenuItem = new BalfMenuBar.MenuItem("Save output", menuBar);
		mntmSaveOutputMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.addChoosableFileFilter(filter2);
				fc.setAcceptAllFileFilterUsed(false);

				int returnVal = fc.showSaveDialog(console.getContentPane());

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					// The filter's extension is appended unless the name already ends with it. Only
					// the text filter is offered, so a name of "out" is saved as "out.txt".
					String extension = getSaveExtension(fc.getFileFilter());
					String path = file.getAbsolutePath();
					try {
						FileHelperFunctions.writeFile(path.endsWith("." + extension) ? path : path + "." + extension,
								consoleOutput.getText(), false);
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(console,
								"The file could not be saved.", "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		mnFileMenu.add(mntmSaveOutputMenuItem);

		BalfMenuBar.MenuItem mntmDebugThisCodeMenuItem = new BalfMenuBar.MenuItem("Debug this code", menuBar);
		mntmDebugThisCodeMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(116, InputEvent.SHIFT_MASK));
		// Replays the latest run with debug turned on; before any run, this passes empty code and
		// no arguments.
		mntmDebugThisCodeMenuItem.addActionListener(e -> runCode(lastCode, true, lastArgs, lastWasCI));
		mnFileMenu.add(mntmDebugThisCodeMenuItem);

		BalfMenuBar.Menu mnEditMenu = new BalfMenuBar.Menu("Edit", menuBar);
		mnEditMenu.setMnemonic('E');
		menuBar.add(mnEditMenu);

		BalfMenuBar.MenuItem mntmCopyMenuItem = new BalfMenuBar.MenuItem("Copy", menuBar);
		// Copies the current selection of the output area.
		mntmCopyMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(67, modifier));
		mntmCopyMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				consoleOutput.copy();
			}
		});
		mnEditMenu.add(mntmCopyMenuItem);
		defaultOut = System.out;
		defaultErr = System.err;
		defaultIn = System.in;

		this.setVisible(true);
		this.setAutoRequestFocus(true);

		getContentPane().add(menuBar, BorderLayout.NORTH);
	}

	/**
	 * Returns whatever process the output area currently holds.
	 */
	public Process getProcess() {
		return consoleOutput.getProcess();
	}

	public void destroyCurrentProcess() {
		consoleOutput.destroyCurrentProcess();
	}

	/**
	 * Writes the code to a new temporary file, with a random-word prefix and a ".tmp" suffix, and
	 * runs that file. Each argument is followed by a space, so "a" and "b" give "a b ". The case
	 * flag is only recorded for replay and is not passed to the process. I/O failures are rethrown
	 * unchecked.
	 */
	public void runCode(String code, boolean debug, ZPEString[] args, boolean caseInsensitive) {
		lastCode = code;
		lastArgs = args;
		lastWasCI = caseInsensitive;
		StringBuilder argv = new StringBuilder();
		for (ZPEString s : args) {
			argv.append(s.toString()).append(" ");
		}
		try {
			Path tempPath = Files.createTempFile(ZPEHelperFunctions.generateRandomWord(12), ".tmp");
			FileHelperFunctions.writeFile(tempPath.toAbsolutePath().toString(), code, false);
			consoleOutput.runAsProcess(tempPath, debug, false, argv.toString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs an existing file after reading its text into lastCode. A later debug replay therefore
	 * goes through the other overload, which writes that text to a new temporary file.
	 */
	public void runCode(Path tempPath, boolean debug, ZPEString[] args, boolean caseInsensitive) {
		try {
			lastCode = FileHelperFunctions.readFileAsString(tempPath.toString());
		} catch (IOException e) {
			// The file is still run, so the child reports that it cannot be read.
			lastCode = "";
		}
		lastArgs = args;
		lastWasCI = caseInsensitive;
		StringBuilder argv = new StringBuilder();
		for (ZPEString s : args) {
			argv.append(s.toString()).append(" ");
		}
		consoleOutput.runAsProcess(tempPath, debug, false, argv.toString());
	}

	/**
	 * Maps a chooser filter to its extension; the save dialog offers only the text filter, so
	 * there it yields "txt".
	 */
	private static String getSaveExtension(FileFilter f) {
		if (f.equals(filter1)) {
			return "yas";
		} else if (f.equals(filter2)) {
			return "txt";
		} else if (f.equals(filter3)) {
			return "yex";
		}
		return null;
	}

}
