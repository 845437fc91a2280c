package solnotra.zpe.gui.editor;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.windows.BalfWindow;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEDebugger;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEOnline;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.interfaces.GenericEditor;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.ZPEConsole;
import solnotra.zpe.zen.ZENServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The ZPE Editor window: a YASS code editor with File, Run, Tools and Help menus, through which the
 * editor's dialogs are reached (the console, the variable watch window, the AI assistant, the
 * function machine, the ZEN server settings, ZPE Online, the unfold explainer, the emoji picker,
 * the changelog and the about box). With basicUI the window keeps the system's own decorations
 * instead of the custom title bar and footer. The window shows itself once it is built, and
 * closing it ends the program.
 */
public class ZPEEditorMain extends BalfWindow implements GenericEditor {

    private static final long serialVersionUID = 1L;

    static FileNameExtensionFilter yassFilter = new FileNameExtensionFilter("YASS files (*.yas)", "yas");

    /**
     * The debugger's listener list is static, so the watch window is hooked up once per process.
     */
    private static boolean watchWindowListening = false;

    private final String appTitle;
    private CodeEditorView editor;
    private BalfMenuBar menuBar;
    private BalfMenuBar.Menu recentMenu;
    private Properties guiProperties;
    private String currentFile = null;
    private String documentName = "Untitled";
    private boolean changed = false;
    private ZPEConsole console = null;
    private ZENServer zenServer = null;

    /**
     * The window is styled and the title kept before build runs, since build may run later on the
     * event thread.
     */
    public ZPEEditorMain(String title, String file, int rounding, ImageIcon icon, boolean basicUI) {
        super(title, rounding, new Color(69, 22, 110), Color.white, icon);
        appTitle = title;
        // The window is built and shown on the event thread, where the editor's highlighting
        // runs; building it on the caller's thread can deadlock with it.
        if (SwingUtilities.isEventDispatchThread()) {
            build(file, basicUI);
            return;
        }
        try {
            SwingUtilities.invokeAndWait(() -> build(file, basicUI));
        } catch (InterruptedException e) {
            // The interrupt flag is restored; the window may then not have been built.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // The cause is rethrown unwrapped, so callers see the failure from build itself rather
            // than the reflection wrapper.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
    }

    private void build(String file, boolean basicUI) {
        try {
            // A missing or unreadable gui.properties gives empty settings, so every setting falls
            // back to its default.
            guiProperties = HelperFunctions.readProperties(ZPEInstance.getInstallPath() + "gui.properties");
        } catch (IOException e) {
            guiProperties = new Properties();
        }

        // Custom decorations are set up only when basicUI is off; otherwise the system's own frame
        // stays.
        if (!basicUI) {
            initialise();
        }
        setTitle(appTitle);

        // Both double and single quotes open strings, and "$" marks variables, as the editor test
        // checks.
        editor = new CodeEditorView(null, "\"'", "$", false);
        editor.setKeywords(ZPEKit.getKeywordSet(editor));
        for (String keyword : ZPEKit.getKeywords()) {
            editor.addAutoCompleteItem(keyword, CodeEditorView.AutoCompleteItemType.Keyword);
        }
        for (String type : ZPEKit.getTypeKeywords()) {
            editor.addAutoCompleteItem(type, CodeEditorView.AutoCompleteItemType.Type);
        }
        for (String function : ZPEKit.getBuiltInFunctions()) {
            editor.addAutoCompleteItem(function, CodeEditorView.AutoCompleteItemType.Function);
        }
        for (String structure : ZPEKit.getBuiltInStructuresNames()) {
            editor.addAutoCompleteItem(structure, CodeEditorView.AutoCompleteItemType.Type);
        }
        editor.setAttributeColor(CodeEditorView.ATTR_TYPE.Normal, Color.black);
        editor.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        editor.setFont(new Font(HelperFunctions.isMac() ? "Consolas" : Font.MONOSPACED, Font.PLAIN, 14));
        // setText also fires insert and remove events, so every caller that loads text resets
        // changed afterwards.
        editor.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                markChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                markChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Only the highlighting changes attributes
            }
        });

        BalfScrollbarPane scrollPane = new BalfScrollbarPane();
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // setWrapper puts the editor itself into the viewport; getEditor goes into the row header
        // beside it.
        editor.setWrapper(scrollPane);
        scrollPane.setRowHeaderView(editor.getEditor());
        add(scrollPane, BorderLayout.CENTER);

        if (basicUI) {
            menuBar = new BalfMenuBar(new Color(240, 240, 240), Color.black);
        } else {
            menuBar = new BalfMenuBar(new Color(69, 22, 110), Color.white);
        }
        // The recent files menu must exist before buildMenus, which adds it to File and fills it.
        recentMenu = new BalfMenuBar.Menu("Recent files", menuBar);
        buildMenus();
        setMenu(menuBar);
        if (!basicUI) {
            getMenu().setPaneColour(new Color(120, 60, 170));
            getFooter().setText("ZPE " + ZPECore.getVersionNumber() + " (" + ZPECore.getVersionName() + ")");
        }

        // Closing goes through closeEditor, so the user can cancel when there are unsaved changes.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeEditor();
            }
        });

        setSize(900, 650);
        setLocationRelativeTo(null);
        // The stored geometry is read after the defaults, so it overrides the size and centring
        // above.
        readStandardProperties(guiProperties);

        // The file is loaded before the window is shown, so its title and text appear at once.
        if (file != null) {
            openFile(file);
        } else {
            updateTitle();
        }
        setVisible(true);
        editor.requestFocusInWindow();
    }

    private void buildMenus() {
        // The platform's shortcut key: Command on macOS, Ctrl elsewhere.
        int modifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        BalfMenuBar.Menu fileMenu = new BalfMenuBar.Menu("File", menuBar);
        addItem(fileMenu, "New", KeyStroke.getKeyStroke(KeyEvent.VK_N, modifier), this::newFile);
        addItem(fileMenu, "Open...", KeyStroke.getKeyStroke(KeyEvent.VK_O, modifier), this::chooseAndOpenFile);
        fileMenu.add(recentMenu);
        refreshRecentFiles();
        fileMenu.add(new BalfMenuBar.Separator(menuBar));
        addItem(fileMenu, "Save", KeyStroke.getKeyStroke(KeyEvent.VK_S, modifier), this::save);
        // Save As uses the Save key with Shift added.
        addItem(fileMenu, "Save As...", KeyStroke.getKeyStroke(KeyEvent.VK_S, modifier | InputEvent.SHIFT_DOWN_MASK), this::saveAs);
        fileMenu.add(new BalfMenuBar.Separator(menuBar));
        addItem(fileMenu, "Exit", null, this::closeEditor);
        menuBar.add(fileMenu);

        BalfMenuBar.Menu runMenu = new BalfMenuBar.Menu("Run", menuBar);
        addItem(runMenu, "Run in console", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), () -> runCode(false));
        addItem(runMenu, "Debug in console", KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK), () -> runCode(true));
        menuBar.add(runMenu);

        BalfMenuBar.Menu toolsMenu = new BalfMenuBar.Menu("Tools", menuBar);
        addItem(toolsMenu, "AI assistant...", null, () -> showWindow(new AIAssistant(editor), false));
        addItem(toolsMenu, "Function machine...", null, this::showFunctionMachine);
        addItem(toolsMenu, "Explain code (YASS Unfold)", null, this::explainCode);
        addItem(toolsMenu, "Emoji picker", null, () -> showWindow(new EmojiPicker(), true));
        toolsMenu.add(new BalfMenuBar.Separator(menuBar));
        addItem(toolsMenu, "ZEN server...", null, this::startZENServer);
        addItem(toolsMenu, "Open from ZPE Online...", null, this::openFromZPEOnline);
        menuBar.add(toolsMenu);

        BalfMenuBar.Menu helpMenu = new BalfMenuBar.Menu("Help", menuBar);
        addItem(helpMenu, "Changelog", null, this::showChangelog);
        addItem(helpMenu, "About ZPE Editor", null, this::showAbout);
        menuBar.add(helpMenu);
    }

    private void addItem(BalfMenuBar.Menu menu, String text, KeyStroke key, Runnable action) {
        BalfMenuBar.MenuItem item = new BalfMenuBar.MenuItem(text, menuBar);
        if (key != null) {
            item.setAccelerator(key);
        }
        // The action runs on the event thread, as menu events do.
        item.addActionListener(e -> action.run());
        menu.add(item);
    }

    private void showWindow(Window w, boolean pack) {
        if (pack) {
            w.pack();
        }
        w.setLocationRelativeTo(this);
        w.setVisible(true);
    }

    private void showMessage(String message, boolean error) {
        JOptionPane.showMessageDialog(this, message, appTitle, error ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * @return the editor view holding the code
     */
    public CodeEditorView getEditor() {
        return editor;
    }

    /**
     * @return the path of the open file, or null when the code has not been saved to a file
     */
    public String getCurrentFile() {
        return currentFile;
    }

    private void markChanged() {
        // Only the first change updates the title, not every keystroke.
        if (!changed) {
            changed = true;
            updateTitle();
        }
    }

    private void updateTitle() {
        setTitle(appTitle + " - " + documentName + (changed ? " *" : ""));
    }

    /**
     * With unsaved changes, asks whether to save them first.
     *
     * @return false when the user cancels, or the save fails
     */
    private boolean confirmDiscard() {
        if (!changed) {
            return true;
        }
        // Cancel or closing the dialog is neither YES nor NO, so it counts as cancelling.
        int answer = JOptionPane.showConfirmDialog(this, "Save the changes to the current code first?", appTitle, JOptionPane.YES_NO_CANCEL_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            return save();
        }
        return answer == JOptionPane.NO_OPTION;
    }

    private void newFile() {
        if (!confirmDiscard()) {
            return;
        }
        // setText marks the document changed, so changed is cleared only after it.
        editor.setText("");
        currentFile = null;
        documentName = "Untitled";
        changed = false;
        updateTitle();
    }

    private void chooseAndOpenFile() {
        if (!confirmDiscard()) {
            return;
        }
        // With no open file the chooser starts in its default folder.
        JFileChooser fc = new JFileChooser(currentFile == null ? null : new File(currentFile).getParentFile());
        fc.setFileFilter(yassFilter);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            openFile(fc.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Opens a file in the editor. A path that does not exist yet opens as empty code that Save
     * then creates.
     */
    public void openFile(String path) {
        File f = new File(path);
        try {
            // A read failure throws before setText, so the editor text and file state stay as they
            // were.
            editor.setText(f.exists() ? FileHelperFunctions.readFileAsString(f.getAbsolutePath()) : "");
        } catch (IOException e) {
            showMessage("The file " + path + " could not be opened.", true);
            return;
        }
        editor.setCaretPosition(0);
        currentFile = f.getAbsolutePath();
        documentName = f.getName();
        changed = false;
        updateTitle();
        // A new, not yet existing path joins the recent list only when writeTo saves it.
        if (f.exists()) {
            addRecentFile(currentFile);
        }
    }

    /**
     * Saves to the open file, or asks for one when there is none.
     *
     * @return true when the code was written
     */
    public boolean save() {
        if (currentFile == null) {
            return saveAs();
        }
        return writeTo(currentFile);
    }

    private boolean saveAs() {
        JFileChooser fc = new JFileChooser(currentFile == null ? null : new File(currentFile).getParentFile());
        fc.setFileFilter(yassFilter);
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        String path = fc.getSelectedFile().getAbsolutePath();
        // .yas is added only when the name has no dot at all; "notes.txt" is saved as given.
        if (!fc.getSelectedFile().getName().contains(".")) {
            path += ".yas";
        }
        // The open file and name change only after a successful write; a failed Save As keeps the
        // old file.
        if (!writeTo(path)) {
            return false;
        }
        currentFile = path;
        documentName = new File(path).getName();
        updateTitle();
        return true;
    }

    private boolean writeTo(String path) {
        try {
            FileHelperFunctions.writeFile(path, editor.getText(), false);
        } catch (IOException e) {
            showMessage("The file " + path + " could not be saved.", true);
            return false;
        }
        changed = false;
        updateTitle();
        addRecentFile(path);
        return true;
    }

    /**
     * Moves the path to the newest end of the recent files list, which keeps the last seven.
     */
    private void addRecentFile(String path) {
        // Removing before adding moves a path already listed to the end instead of listing it
        // twice.
        ArrayList<String> files = ZPEEditor.getRecentFiles("");
        files.remove(path);
        files.add(path);
        try {
            // The install folder may not exist yet when the list is first stored.
            new File(ZPEInstance.getInstallPath()).mkdirs();
            ZPEEditor.storeRecentFiles(files, "");
        } catch (IOException e) {
            ZPECore.log("Could not store the recent files. " + e.getMessage());
        }
        refreshRecentFiles();
    }

    private void refreshRecentFiles() {
        // Cleared first, so each refresh does not add the paths again.
        recentMenu.removeAll();
        ArrayList<String> files = ZPEEditor.getRecentFiles("");
        // Newest first
        Collections.reverse(files);
        for (String path : files) {
            // Each item keeps its own path, and still asks about unsaved changes before opening.
            addItem(recentMenu, path, null, () -> {
                if (confirmDiscard()) {
                    openFile(path);
                }
            });
        }
        // An empty list leaves the menu disabled rather than showing no items.
        recentMenu.setEnabled(!files.isEmpty());
    }

    /**
     * Runs the code in the console, which starts the installed zpe.jar as a child process. The
     * console is opened the first time and reused after that; a program still running from an
     * earlier run is ended first. Debugging stops at each #breakpoint# and shows the variables in
     * the watch window.
     */
    private void runCode(boolean debug) {
        // Also for the console's own "Debug this code"
        listenForBreakpoints();
        if (console == null) {
            console = ZPEEditor.createConsole(this, "ZPE Console", new Font(Font.MONOSPACED, Font.PLAIN, 14), ZPEInstance.getUserDefinedPermissionLevelProperty());
        } else {
            // Only one program runs in the console at a time.
            console.destroyCurrentProcess();
            console.setVisible(true);
            console.toFront();
        }
        console.runCode(editor.getText(), debug, new ZPEString[0], false);
    }

    /**
     * Shows each breakpoint reached in the variable watch window; registers only once.
     */
    public static synchronized void listenForBreakpoints() {
        if (watchWindowListening) {
            return;
        }
        watchWindowListening = true;
        // The watch window is updated through invokeLater, so these Swing calls run on the event
        // thread.
        ZPEDebugger.addBreakPointReachedListener((breakPoint, vars) -> SwingUtilities.invokeLater(() -> {
            ZPEVariableWatchWindow watch = ZPEVariableWatchWindow.getInstance();
            watch.setBreakpoint(breakPoint);
            watch.update(vars);
        }));
    }

    /**
     * Inserts code at the caret, replacing any selection. Used by the function machine.
     */
    public void doReplacement(String code) {
        editor.replaceSelection(code);
        editor.requestFocus();
    }

    private void showFunctionMachine() {
        String[] functions = ZPEKit.getBuiltInFunctions();
        Arrays.sort(functions);
        Object choice = JOptionPane.showInputDialog(this, "Choose a function:", "ZPE Function Machine",
                JOptionPane.PLAIN_MESSAGE, null, functions, functions.length > 0 ? functions[0] : null);
        // Null when the dialog is cancelled.
        if (choice == null) {
            return;
        }
        String name = choice.toString();
        showWindow(new ZPEFunctionGenerator(name, ZPEKit.getFunctionCategory(name), ZPEKit.getFunctionManualHeader(name), this), true);
    }

    private void explainCode() {
        try {
            showWindow(new YASSUnfoldDialog(ZPEKit.unfold(editor.getText(), false)), true);
        } catch (CompileException e) {
            showMessage("The code could not be explained: " + e.getMessage(), true);
        }
    }

    /**
     * Asks for the ZEN server settings and starts a server on that port in the background. A
     * server started earlier from this window is stopped first.
     */
    private void startZENServer() {
        Map<String, String> settings = new ZPEEditorZENServerUI(this).display();
        String port = settings.get("port").trim();
        String permission = settings.get("permission").trim();
        // An empty port starts nothing and shows no error.
        if (port.isEmpty()) {
            return;
        }
        if (!HelperFunctions.isNumeric(port)) {
            showMessage("The port must be a number.", true);
            return;
        }
        int level = ZPEInstance.getUserDefinedPermissionLevelProperty();
        if (!permission.isEmpty()) {
            // Non-numeric text becomes -1, so it fails the same 0 to 5 range check.
            level = HelperFunctions.isNumeric(permission) ? HelperFunctions.stringToInteger(permission) : -1;
            if (level < 0 || level > 5) {
                showMessage("The permission level must be a number from 0 to 5.", true);
                return;
            }
        }
        // An empty password field starts the server without a password.
        String password = settings.get("password").isEmpty() ? null : settings.get("password");

        // Only one server reference is kept, so the earlier one is stopped before it is lost.
        if (zenServer != null) {
            zenServer.Stop();
        }
        ZENServer server = new ZENServer();
        zenServer = server;
        int portNumber = HelperFunctions.stringToInteger(port);
        // Final copies for the thread's lambda.
        int permissionLevel = level;
        Thread t = new Thread(() -> server.Start(portNumber, permissionLevel, password, null), "zpe-editor-zen-server");
        // A daemon thread does not keep the program alive on its own.
        t.setDaemon(true);
        t.start();
        showMessage("ZEN server started on port " + portNumber + " with permission level " + level
                + (password == null ? ", without a password." : "."), false);
    }

    /**
     * Asks for the ZPE Online login, then lists ZPE Online's files to choose one to open. The
     * client reaches the public files, so the login is passed along but every listing is public.
     */
    private void openFromZPEOnline() {
        Map<String, String> login = new ZPEOnlineLoginPanel(this).display();
        // Null when the login dialog is cancelled.
        if (login == null) {
            return;
        }
        ZPEList list;
        try {
            list = ZPEOnline.listAllFiles();
        } catch (Exception e) {
            showMessage("ZPE Online could not be reached. " + e.getMessage(), true);
            return;
        }
        ZPEMap selections = new ZPEMap();
        ArrayList<String> names = new ArrayList<>();
        // Each entry must be a map with "name" and "hash". With duplicate names both are listed,
        // but the last hash wins.
        for (ZPEType item : list) {
            ZPEMap file = (ZPEMap) item;
            String name = file.get("name").toString();
            names.add(name);
            selections.put(name, file.get("hash"));
        }
        new ZPEOnlineFileChooser(this, login, selections, names, true);
    }

    /**
     * Opens a ZPE Online file, chosen by name from the selections (name to hash), in the editor.
     * ZPE Online's client also compiles it into the library folder, so scripts can import it.
     */
    public void loadFromCloudFile(String fileName, Map<String, String> arguments, ZPEMap selections, boolean publicRepo) {
        // Unknown names return before the unsaved changes prompt, so the user is not asked for
        // nothing.
        if (fileName == null || !selections.containsKey(fileName) || !confirmDiscard()) {
            return;
        }
        try {
            Map<String, String> file = ZPEOnline.downloadAndCompileLibraryFile(selections.get(fileName).toString());
            // Editor text changes only after the download succeeds.
            editor.setText(file.get("code"));
            editor.setCaretPosition(0);
        } catch (Exception e) {
            showMessage("The file " + fileName + " could not be loaded from ZPE Online. " + e.getMessage(), true);
            return;
        }
        // No local path, so Save asks where to write rather than overwriting the previously open
        // file.
        currentFile = null;
        documentName = fileName + " (ZPE Online)";
        changed = false;
        updateTitle();
    }

    private void showChangelog() {
        try {
            showWindow(new ZPEChangelogDialog(HelperFunctions.getResource("/files/zpe_changelog.txt"), "ZPE changelog"), true);
        } catch (IOException e) {
            showMessage("The changelog could not be read.", true);
        }
    }

    private void showAbout() {
        String msg = "ZPE Editor for ZPE " + ZPECore.getVersionNumber() + " [" + ZPECore.getVersionName() + "]\n";
        msg += "Built on: " + ZPECore.getBuildDate() + " at " + ZPECore.getBuildTime() + "\n";
        try {
            msg += "\n" + HelperFunctions.getResource("/files/zpe_copyright.txt").trim() + "\n";
        } catch (IOException e) {
            // The about box still shows the version without the copyright text
        }
        showWindow(new BalfAboutDialog("ZPE Editor", msg, null), false);
    }

    /**
     * Asks to save unsaved changes, stores the window geometry, and ends the program.
     */
    private void closeEditor() {
        if (!confirmDiscard()) {
            return;
        }
        // Geometry and the maximised flag are stored so readStandardProperties can restore them
        // next start.
        setProperty("WIDTH", "" + getNormalFrameSize().width);
        setProperty("HEIGHT", "" + getNormalFrameSize().height);
        setProperty("XPOS", "" + getNormalFrameLocation().x);
        setProperty("YPOS", "" + getNormalFrameLocation().y);
        setProperty("MAXIMISED", "" + isMaximised());
        saveGUISettings(guiProperties);
        // The console's child process is ended before the program exits.
        destroyConsole();
        dispose();
        System.exit(0);
    }

    @Override
    public void setProperty(String key, String value) {
        guiProperties.setProperty(key, value);
    }

    @Override
    public Properties getProperties() {
        return guiProperties;
    }

    @Override
    public void saveGUISettings(Properties props) {
        // The install folder may not exist on the first save.
        new File(ZPEInstance.getInstallPath()).mkdirs();
        try (OutputStream output = new FileOutputStream(ZPEInstance.getInstallPath() + "gui.properties")) {
            props.store(output, "This is a list of properties for the ZPE GUI editor and can be modified manually.");
        } catch (IOException e) {
            ZPECore.log("Error saving GUI settings. " + e.getMessage());
        }
    }

    @Override
    public void destroyConsole() {
        if (console != null) {
            console.destroyCurrentProcess();
            // Set to null so a repeated call does nothing and the next run creates a new console.
            console.dispose();
            console = null;
        }
    }
}
