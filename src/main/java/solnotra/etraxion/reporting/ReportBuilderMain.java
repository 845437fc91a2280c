/*
 * Builds the main report-editing window: a sortable, filterable table of records backed by a
 * DefaultTableModel, a menu bar, a sidebar of quick actions and stored macro buttons, and the
 * dialogs the menus open. Files enter through openFile, which fills the model from a database
 * connection, decrypting protected files into a temporary database first. They leave through
 * saveFile, which builds a temporary database and then moves or encrypts it into place. Every cell
 * write passes through the model's setValueAt override, which keeps the replaced value for the
 * listener in startUndoService; that listener, the column and row deletions, and the menu items
 * and keyboard shortcuts all share one UndoManager. The template string is shared by the hover
 * preview, the report view, the map preview and report generation, while GUI preferences live in
 * guiProperties until saveGUISettings writes them.
 */
package solnotra.etraxion.reporting;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.RecentFilesManager;
import solnotra.etraxion.FileWatcherThread;
import solnotra.etraxion.eTraxion;
import solnotra.macOS;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfContextMenu;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfSearchBox;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.dialogs.BalfPropertiesManager;
import solnotra.ui.dialogs.OutputViewer;
import solnotra.ui.windows.BalfWindow;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.ZPEMacroInterface;
import solnotra.zpe.gui.editor.ZPEChangelogDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class ReportBuilderMain extends BalfWindow{

  /**
   * Lines of printed output and errors, in the order they were completed; the output viewer is
   * passed this list, and writers add to it only while holding its lock.
   */
  private static final List<String> outputLines = new ArrayList<>();
  /**
   * Set to a new viewer each time Help > Show Output Viewer is chosen, so the field holds only the
   * latest one.
   */
  static OutputViewer outputViewer = null;

  static {
    // The program's printed output and errors are kept line by line for Help > Show Output
    // Viewer, and still reach the console.
    System.setOut(keepOutputLines(System.out));
    System.setErr(keepOutputLines(System.err));
  }

  /**
   * Wraps a console stream so each byte still goes to the console first, while the bytes are
   * gathered until a newline completes a line. The finished line drops every carriage return, so
   * "ab\r\n" and "ab\n" both give "ab". Bytes become text with the platform's default charset only
   * at the newline, so a character split over several write calls is still decoded whole. Text
   * after the last newline stays in the buffer and is not listed until a newline follows. The
   * second PrintStream argument turns on flushing at each println.
   */
  private static PrintStream keepOutputLines(PrintStream console) {
    return new PrintStream(new FilterOutputStream(console) {
      // Each wrapped stream gets its own buffer, so output and error lines are assembled
      // separately and only the shared list is locked.
      final ByteArrayOutputStream line = new ByteArrayOutputStream();

      @Override
      public void write(int b) throws IOException {
        // FilterOutputStream.write(int) passes the byte straight to the console, so the console
        // shows output without waiting for the line to finish.
        super.write(b);
        if (b == '\n') {
          synchronized (outputLines) {
            outputLines.add(line.toString().replace("\r", ""));
          }
          line.reset();
        } else {
          line.write(b);
        }
      }
    }, true);
  }

  /**
   * Read by updateReporter; while it is unticked, the floating map option window is kept hidden.
   */
  BalfMenuBar.CheckBoxMenuItem showMapPreview;
  private BalfMenuBar menuBar;
  /**
   * One history for cell edits, column deletions and entry removals; the Edit menu items and the
   * table's Cmd/Ctrl+Z and Cmd/Ctrl+Y bindings all act on it.
   */
  private final UndoManager undoManager = new UndoManager();
  private DataTable table;
  private DefaultTableModel tableModel;
  // The value the latest write to tableModel replaced, read by the undo listener.
  private Object replacedCellValue;
  // Set while an undo or redo writes a cell, so that write records no edit of its own.
  private boolean replayingCellEdit;
  /**
   * Alias of the window for the anonymous classes below, where this would name the inner object;
   * the lambdas use it as well.
   */
  private final BalfWindow _frame = this;
  private BalfMenuBar.CheckBoxMenuItem darkModeItem;
  private BalfContextMenu.MenuItem hideColumnContextItem;
  BalfMenuBar.MenuItem undoMenuItem;
  BalfMenuBar.MenuItem redoMenuItem;
  private BalfMenuBar.MenuItem cutItem;
  private BalfMenuBar.MenuItem copyItem;
  private BalfMenuBar.MenuItem duplicateUpMenuItem;
  private BalfMenuBar.MenuItem duplicateDownMenuItem;
  private BalfContextMenu.MenuItem cutItemContextItem;
  private BalfContextMenu.MenuItem copyItemContextItem;
  private BalfMenuBar.MenuItem hideColumnItem;
  private BalfMenuBar.MenuItem showAllHiddenColumnsItem;
  RecentFilesManager recentFilesManager;
  /**
   * Path of the file last opened or saved, or null for a new table. Save writes here without
   * asking, a null value sends Save to Save As, and a double-click on the title opens this file's
   * folder.
   */
  String currentFile = null;
  Color borderColor = new Color(30, 60, 80);
  /**
   * Created on the first map preview by updateReporter and then reused; afterwards only its
   * options and visibility change.
   */
  MapViewSelector floatingOptionsWindow;
  /**
   * Created by openReportView; once it is set, every call to updateReporter regenerates its report
   * for the selected row.
   */
  ReportView linkedReporter = null;
  ImageIcon logoFull;
  ImageIcon logoMain;
  /**
   * Report template text used for previews, the report view and generated reports; an empty or
   * blank value keeps hover previews hidden. It is replaced when a structure is imported and saved
   * as the "template" setting of the file.
   */
  String template = "";
  BalfMenuBar.Menu fileMenu;
  BalfMenuBar.Menu recentFiles;
  Menu recentItems;
  Properties guiProperties;
  /**
   * Set by setProperty; saveGUISettings writes the properties file only while this is true.
   */
  boolean propertiesChanged = false;
  BalfScrollbarPane scrollPane;
  BalfMenuBar.CheckBoxMenuItem useMacMenuBarMenuItem;
  boolean useMacMenuBar;
  /**
   * Null means saves write a plain database file; otherwise saveFile encrypts the saved data into
   * a .pdb file. Password Protect and opening a .pdb file set it, and opening a .db file clears
   * it.
   */
  private String password;
  /**
   * Macro name to code; saveFile stores it in the file and loadMacros rebuilds it from there, with
   * one sidebar button per name.
   */
  HashMap<String, String> macros = new HashMap<>();
  BalfPanel sidebarMacroContainer;
  BalfPanel sidebarMacroButtons;
  /**
   * Saved theme location: if the file exists at startup, the theme is reloaded from it, and
   * removing the theme deletes the file.
   */
  String themePath = eTraxion.INSTALL_PATH + "theme.blt";
  ReportBuilderMain _this;
  /**
   * The hover preview window and its pane are built on the first popup and reused; both stay null
   * until then.
   */
  private JWindow hoverReportPreviewWindow;
  private JEditorPane hoverReportPreviewPane;


  /**
   * Returns a string representation of the window.
   *
   * @return the string.
   */
  @Override
  public String toString() {
    // Reports only whether the window is displayable, as the text "true" or "false".
    return "" + isDisplayable();
  }

  /**
   * Creates a new eTraxion window
   */
  public ReportBuilderMain (int rounding){
    // The title bar icon is the standard program icon, scaled smoothly to 20 by 20 pixels.
    super("eTraxion :: Report Builder", rounding, new Color(40, 75, 99), Color.white, new ImageIcon(eTraxion.standardIcon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH)));

    // The whole construction sits inside this try: any Throwable, Errors included, is printed and
    // shown in a "Startup error" dialog, and the window keeps whatever parts were built before it.
    try{

    _this = this;

    String path = eTraxion.INSTALL_PATH + "gui.properties";
    File settingsFile = new File(path);

    if(!settingsFile.exists()){
      saveGUISettings(new Properties());
    }
    // If the settings cannot be read, an empty set stands in, so every containsKey check below
    // takes its default branch.
    try{
      guiProperties = solnotra.HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties");
    } catch (IOException ignored){
      guiProperties = new Properties();
    }

    boolean useSystemUi;

    // Only the exact text "true" turns on the system UI; a missing key or any other value keeps
    // the custom title bar, footer and colours.
    if(guiProperties.containsKey("USE_SYSTEM_UI")) {
      useSystemUi = guiProperties.get("USE_SYSTEM_UI").toString().equals("true");
    } else {
      useSystemUi = false;
    }

    if(HelperFunctions.isMac() && useMacMenuBar){
      System.setProperty("apple.laf.useScreenMenuBar", "true");
    }

    if(!useSystemUi){
      initialise();
    }

    setTitle("eTraxion :: Report Builder");

    // Setup frame properties for new window title bar support
    if(useSystemUi){
      // The menu bar takes light system colours with the system UI and the window's dark blue with
      // the custom UI.
      menuBar = new BalfMenuBar(new Color(240, 240, 240), Color.black);
    } else {
      menuBar = new BalfMenuBar(new Color(40, 75, 99), Color.white);
    }
    fileMenu = new BalfMenuBar.Menu("File", menuBar);
    recentFiles = new BalfMenuBar.Menu("Recent files", menuBar);
    recentItems = new Menu("Recent Items");


    getContentPane().setBackground(borderColor);
    getContentPane().setMinimumSize(new Dimension(600, 400));

    if(guiProperties.containsKey("USE_MAC_MENUBAR")){
      useMacMenuBar = guiProperties.get("USE_MAC_MENUBAR").toString().equals("true");
    }

    // On macOS, with the stored choice, the menus are turned into a standard JMenuBar shown in the
    // screen menu bar; otherwise the custom menu bar goes into the window, with a pane colour for
    // each UI mode.
    if(HelperFunctions.isMac() && useMacMenuBar){
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      JMenuBar newMenu = menuBar.toJMenuBar();
      setJMenuBar(newMenu);
    } else {
      setMenu(menuBar);
      if(useSystemUi) {
        getMenu().setPaneColour(new Color(197, 200, 211));
      } else {
        getMenu().setPaneColour(new Color(17, 127, 251));
      }
    }

    // The custom title bar exists only without the system UI, so getTitleBar is used here only
    // under this check, and setReportName tests it for null.
    if(!useSystemUi){
      setTitleBarText("Untitled");
      getTitleBar().setTitleBarLabelListener(e -> {
        // A double-click opens the folder of the current file; it does nothing for a new table or
        // where the desktop is unsupported. Any other click opens the rename dialog.
        if (e.getClickCount() == 2) {
          if (currentFile != null) {
            File folder = new File(currentFile).getParentFile();
            if (Desktop.isDesktopSupported()) {
              try {
                Desktop.getDesktop().open(folder);
              } catch (IOException ignored) {
              }
            }
          }
        } else {
          // A null result means the dialog was cancelled and the name stays as it was; the label
          // text is what saveFile stores as the report name.
          String renamed = RenameReport.showRenameDialog(this, getTitleBar().getLabelText());
          if (renamed != null) {
            getTitleBar().setLabelText(renamed);
          }
        }
      });
      // The window's size and position are stored before exitEvent runs, so they are saved even
      // when the user then cancels the exit.
      getTitleBar().setCloseListener(e -> {
          closeUp();
          exitEvent();
      });
    }

    // Load icons
    URL logoFullUrl = ReportBuilderMain.class.getResource("/files/etraxion_logo_big.png");
    assert logoFullUrl != null;
    // logoFull is a 100 by 100 copy of the macOS icon, shown in the About and changelog dialogs.
    logoFull = new ImageIcon(eTraxion.macIcon.getImage().getScaledInstance(100, 100, Image.SCALE_SMOOTH));

    URL logoMainUrl = ReportBuilderMain.class.getResource("/files/etraxion_logo_big.png");
    assert logoMainUrl != null;
    logoMain = new ImageIcon(new ImageIcon(logoMainUrl).getImage().getScaledInstance(200, 200, Image.SCALE_SMOOTH));

    if(HelperFunctions.isMac()){
      setIconImage(eTraxion.macIcon.getImage());
    } else {
      setIconImage(eTraxion.standardIcon.getImage());
    }

    try{
      // Setting the taskbar or dock icon can fail or be unsupported; any failure is ignored, and
      // only the window icon remains.
      if(Taskbar.isTaskbarSupported()){
        Taskbar taskbar;
        taskbar = Taskbar.getTaskbar();

        if(HelperFunctions.isMac()){
          taskbar.setIconImage(eTraxion.macIcon.getImage());
        } else {
          taskbar.setIconImage(eTraxion.standardIcon.getImage());
        }

      }
    } catch (Exception ignored){

    }

    // These enable anti-aliasing for the default system fonts
    try {
      // If the look and feel cannot be set, the two anti-aliasing settings after it are skipped as
      // well, and the current look and feel stays.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      UIManager.put("swing.aatext", true);
      System.setProperty("awt.useSystemAAFontSettings", "on");
    } catch (Exception ignored) {
    }


    // Command key for macs or ctrl key for windows and linux
    int modifierKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    // Window size and behaviour
    setSize(800, 600);
    // Closing the window does nothing by itself; the listener routes it to exitEvent, which may
    // ask about unsaved changes and exits only when allowed.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new java.awt.event.WindowAdapter() {
      @Override
      public void windowClosing(java.awt.event.WindowEvent e) {
        exitEvent();
      }
    });
    setLocationRelativeTo(null);


    // Retrieves Dark Mode setting
    if(guiProperties.containsKey("DARK_MODE") && !useSystemUi){
      // Stored as "true" for on, "system" to follow the operating system's dark mode, and anything
      // else for off; it is read only with the custom UI.
      if(guiProperties.get("DARK_MODE").equals("true")){
        switchOnDarkMode();
      } else if(guiProperties.get("DARK_MODE").equals("system") && HelperFunctions.isDarkMode()) {
        switchOnDarkMode();
      } else {
        switchOffDarkMode();
      }



    }

    readStandardProperties(guiProperties);

    // Menu items
    BalfMenuBar.MenuItem newItem = new BalfMenuBar.MenuItem("New", menuBar);
    // The shortcuts below combine with the menu shortcut key, which is Cmd on macOS and Ctrl
    // elsewhere.
    newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, modifierKey));

    BalfMenuBar.MenuItem openItem = new BalfMenuBar.MenuItem("Open", menuBar);
    openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifierKey));

    BalfMenuBar.MenuItem importDataFromCsv = new BalfMenuBar.MenuItem("Import Data from CSV", menuBar);
    BalfMenuBar.MenuItem importStructureFromConfigurationFile = new BalfMenuBar.MenuItem("Import Columns from Configuration File", menuBar);
    BalfMenuBar.MenuItem importStructureFromExistingDatabaseFile = new BalfMenuBar.MenuItem("Import Structure from Existing Database File", menuBar);
    BalfMenuBar.MenuItem saveItem = new BalfMenuBar.MenuItem("Save", menuBar);
    saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey));

    BalfMenuBar.MenuItem saveAsItem = new BalfMenuBar.MenuItem("Save As", menuBar);
    saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey | KeyEvent.SHIFT_DOWN_MASK));

    BalfMenuBar.MenuItem exportDataToCsv = new BalfMenuBar.MenuItem("Export Data to CSV", menuBar);
    exportDataToCsv.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, modifierKey));

    BalfMenuBar.MenuItem exportStructureToConfigurationFile = new BalfMenuBar.MenuItem("Export Columns to Configuration File", menuBar);
    BalfMenuBar.MenuItem passwordProtect = new BalfMenuBar.MenuItem("Password Protect", menuBar);
    BalfMenuBar.MenuItem editeTraxionProperties = new BalfMenuBar.MenuItem("Edit eTraxion Properties", menuBar);
    BalfMenuBar.MenuItem exitItem = new BalfMenuBar.MenuItem("Exit", menuBar);
    // Exit is Cmd+Q on macOS and Alt+F4 elsewhere, though on macOS the item is not added to the
    // File menu below.
    if(HelperFunctions.isMac()){
      exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, modifierKey));
    } else {
      exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_DOWN_MASK));
    }


    // Recent file list, stored in a properties file in the install folder and read by
    // updateRecentFiles.
    recentFilesManager = new RecentFilesManager(eTraxion.INSTALL_PATH + "/etraxion.props", "eTraxion");

    BalfMenuBar.Menu importMenu = new BalfMenuBar.Menu("Import", menuBar);
    importMenu.add(importDataFromCsv);
    importMenu.add(importStructureFromConfigurationFile);
    importMenu.add(importStructureFromExistingDatabaseFile);

    BalfMenuBar.Menu exportMenu = new BalfMenuBar.Menu("Export", menuBar);
    exportMenu.add(exportDataToCsv);
    exportMenu.add(exportStructureToConfigurationFile);

    fileMenu.add(newItem);
    fileMenu.add(new BalfMenuBar.Separator(menuBar));

    fileMenu.add(openItem);
    fileMenu.add(recentFiles);
    fileMenu.add(importMenu);
    fileMenu.add(new BalfMenuBar.Separator(menuBar));

    fileMenu.add(saveItem);
    fileMenu.add(saveAsItem);
    fileMenu.add(exportMenu);
    fileMenu.add(new BalfMenuBar.Separator(menuBar));

    fileMenu.add(passwordProtect);

    // On macOS the properties and exit items stay out of the File menu; the application menu
    // handlers registered further down offer Preferences and Quit instead.
    if(!HelperFunctions.isMac()) {
      fileMenu.add(new BalfMenuBar.Separator(menuBar));
      fileMenu.add(editeTraxionProperties);
      fileMenu.add(new BalfMenuBar.Separator(menuBar));
      fileMenu.add(exitItem);
    }

    menuBar.add(fileMenu);

    // Needs recentFilesManager, recentFiles and recentItems, all created above, so it must stay
    // after them.
    updateRecentFiles();

    BalfMenuBar.Menu editMenu = new BalfMenuBar.Menu("Edit", menuBar);

    undoMenuItem = new BalfMenuBar.MenuItem("Undo", menuBar);
    undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, modifierKey));

    redoMenuItem = new BalfMenuBar.MenuItem("Redo", menuBar);
    redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, modifierKey));

    cutItem = new BalfMenuBar.MenuItem("Cut", menuBar);
    cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, modifierKey));

    copyItem = new BalfMenuBar.MenuItem("Copy", menuBar);
    copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, modifierKey));

    BalfMenuBar.MenuItem pasteItem = new BalfMenuBar.MenuItem("Paste", menuBar);
    pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifierKey));

    BalfMenuBar.MenuItem findItem = new BalfMenuBar.MenuItem("Find", menuBar);
    findItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, modifierKey));

    editMenu.add(undoMenuItem);
    editMenu.add(redoMenuItem);
    editMenu.add(new BalfMenuBar.Separator(menuBar));

    editMenu.add(cutItem);
    editMenu.add(copyItem);
    editMenu.add(pasteItem);

    editMenu.add(new BalfMenuBar.Separator(menuBar));
    editMenu.add(findItem);


    menuBar.add(editMenu);

    BalfMenuBar.Menu viewMenu = new BalfMenuBar.Menu("View", menuBar);

    BalfMenuBar.CheckBoxMenuItem showRowSelection = new BalfMenuBar.CheckBoxMenuItem("Show Row Selection", menuBar);
    BalfMenuBar.CheckBoxMenuItem showColumnSelection = new BalfMenuBar.CheckBoxMenuItem("Show Column Selection", menuBar);
    showMapPreview = new BalfMenuBar.CheckBoxMenuItem("Show Map Previews", menuBar);

    darkModeItem = new BalfMenuBar.CheckBoxMenuItem("Dark Mode", menuBar);
    // The tick shows the state that the dark mode setting above has just applied.
    if(BalfLafManager.getInstance().isDarkModeEnabled()){
      darkModeItem.setSelected(true);
    }
    BalfMenuBar.CheckBoxMenuItem useSystemUIMenuItem = new BalfMenuBar.CheckBoxMenuItem("Use System UI", menuBar);
    if(useSystemUi){
      useSystemUIMenuItem.setSelected(true);
    }

    BalfMenuBar.MenuItem chooseATheme = new BalfMenuBar.MenuItem("Choose a Theme", menuBar);

    // Disabled until the column selection listener sees at least one selected column.
    hideColumnItem = new BalfMenuBar.MenuItem("Hide Column(s)", menuBar);
    hideColumnItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, modifierKey | KeyEvent.SHIFT_DOWN_MASK));
    hideColumnItem.setEnabled(false);

    showAllHiddenColumnsItem = new BalfMenuBar.MenuItem("Show All Hidden Column(s)", menuBar);
    // Enabled once a column has been hidden, through either the menu or the context menu.
    showAllHiddenColumnsItem.setEnabled(false);

    BalfMenuBar.MenuItem filterMenu = new BalfMenuBar.MenuItem("Filter", menuBar);

    viewMenu.add(showRowSelection);
    viewMenu.add(showColumnSelection);
    viewMenu.add(new BalfMenuBar.Separator(menuBar));
    viewMenu.add(showMapPreview);
    viewMenu.add(new BalfMenuBar.Separator(menuBar));
    if(!useSystemUi){
      viewMenu.add(darkModeItem);
    }
    viewMenu.add(useSystemUIMenuItem);
    if(!useSystemUi){
      viewMenu.add(chooseATheme);
    }

    // This item exists only on macOS, so every later use of it sits behind the same isMac check.
    if(HelperFunctions.isMac()) {
      useMacMenuBarMenuItem = new BalfMenuBar.CheckBoxMenuItem("Use Mac Menubar", menuBar);
      if (useMacMenuBar) {
        useMacMenuBarMenuItem.setSelected(true);
      }
    }

    if(HelperFunctions.isMac()){
      viewMenu.add(useMacMenuBarMenuItem);
    }

    viewMenu.add(new BalfMenuBar.Separator(menuBar));

    viewMenu.add(hideColumnItem);
    viewMenu.add(showAllHiddenColumnsItem);

    viewMenu.add(new BalfMenuBar.Separator(menuBar));

    viewMenu.add(filterMenu);

    menuBar.add(viewMenu);

    BalfMenuBar.Menu reporting = new BalfMenuBar.Menu("Reporting", menuBar);
    BalfMenuBar.MenuItem openReportTemplateItem = new BalfMenuBar.MenuItem("Open Report Template Editor", menuBar);
    BalfMenuBar.MenuItem generateAllReportItem = new BalfMenuBar.MenuItem("Generate List of Reports", menuBar);
    generateAllReportItem.setToolTipText("Generate all reports. Use this feature to generate a single list of everyone's reports.");

    BalfMenuBar.MenuItem mailMergeReports = new BalfMenuBar.MenuItem("Mail Merge Reports", menuBar);
    mailMergeReports.setToolTipText("Create a mail merge of reports. Use this feature to generate an individual report for each person.");

    // The table's selection listener reads this on each selection; unticking it hides any open
    // preview at once.
    BalfMenuBar.CheckBoxMenuItem useReportPreviewPopups = new BalfMenuBar.CheckBoxMenuItem("Use Report Preview Popups", menuBar);

    BalfMenuBar.MenuItem openReportView = new BalfMenuBar.MenuItem("Open Report View", menuBar);

    BalfMenuBar.Menu bankReportMenu = new BalfMenuBar.Menu("Comment Bank Comments", menuBar);

    BalfMenuBar.MenuItem regenerateAllCommentBankCommentsItem = new BalfMenuBar.MenuItem("Regenerate All", menuBar);
    BalfMenuBar.MenuItem regenerateCommentBankCommentsItem = new BalfMenuBar.MenuItem("Regenerate For This Row", menuBar);

    reporting.add(openReportTemplateItem);
    reporting.add(generateAllReportItem);
    reporting.add(new BalfMenuBar.Separator(menuBar));
    reporting.add(mailMergeReports);
    reporting.add(new BalfMenuBar.Separator(menuBar));
    reporting.add(useReportPreviewPopups);
    reporting.add(openReportView);
    reporting.add(new BalfMenuBar.Separator(menuBar));
    reporting.add(bankReportMenu);

    bankReportMenu.add(regenerateAllCommentBankCommentsItem);
    bankReportMenu.add(regenerateCommentBankCommentsItem);

    menuBar.add(reporting);

    BalfMenuBar.Menu tableMenu = new BalfMenuBar.Menu("Table", menuBar);
    BalfMenuBar.MenuItem editColumnData = new BalfMenuBar.MenuItem("Edit Column Data", menuBar);
    editColumnData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, modifierKey));
    tableMenu.add(editColumnData);

    BalfMenuBar.MenuItem insertColumn = new BalfMenuBar.MenuItem("Insert Column", menuBar);
    insertColumn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, modifierKey));
    tableMenu.add(insertColumn);

    BalfMenuBar.MenuItem deleteSelectedColumnsItem = new BalfMenuBar.MenuItem("Delete Selected Column(s)", menuBar);
    tableMenu.add(deleteSelectedColumnsItem);
    deleteSelectedColumnsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, modifierKey | KeyEvent.SHIFT_DOWN_MASK));

    tableMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem addNewEntryItem = new BalfMenuBar.MenuItem("Add New Entry", menuBar);
    addNewEntryItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, modifierKey));
    tableMenu.add(addNewEntryItem);

    BalfMenuBar.MenuItem removeSelectedEntriesItem = new BalfMenuBar.MenuItem("Remove Selected Entries", menuBar);
    removeSelectedEntriesItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, modifierKey | KeyEvent.SHIFT_DOWN_MASK));
    tableMenu.add(removeSelectedEntriesItem);

    tableMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem setPrimaryKeyItem = new BalfMenuBar.MenuItem("Set Primary Key", menuBar);
    tableMenu.add(setPrimaryKeyItem);


    tableMenu.add(new BalfMenuBar.Separator(menuBar));

    // Both duplicate items stay disabled until the column selection listener sees a selected row.
    duplicateUpMenuItem = new BalfMenuBar.MenuItem("Duplicate up", menuBar);
    duplicateUpMenuItem.setEnabled(false);
    tableMenu.add(duplicateUpMenuItem);
    duplicateUpMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));

    duplicateDownMenuItem = new BalfMenuBar.MenuItem("Duplicate down", menuBar);
    duplicateDownMenuItem.setEnabled(false);
    tableMenu.add(duplicateDownMenuItem);
    duplicateDownMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));

    tableMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem conditionalFormatting = new BalfMenuBar.MenuItem("Conditional Formatting", menuBar);
    tableMenu.add(conditionalFormatting);

    menuBar.add(tableMenu);

    BalfMenuBar.Menu toolsMenu = new BalfMenuBar.Menu("Tools", menuBar);

    BalfMenuBar.MenuItem macroEditorItem = new BalfMenuBar.MenuItem("Open ZPE Macro Interface Editor", menuBar);
    toolsMenu.add(macroEditorItem);

    toolsMenu.add(new BalfMenuBar.Separator(menuBar));
    BalfMenuBar.Menu usefulTools = new BalfMenuBar.Menu("Useful tools", menuBar);
    BalfMenuBar.MenuItem sexToPronoun = new BalfMenuBar.MenuItem("Convert sex to pronoun", menuBar);
    usefulTools.add(sexToPronoun);

    BalfMenuBar.MenuItem subjectPronounToObjectPronoun = new BalfMenuBar.MenuItem("Convert subject pronoun to object pronoun", menuBar);
    usefulTools.add(subjectPronounToObjectPronoun);
    toolsMenu.add(usefulTools);

    BalfMenuBar.Menu plugginsMenu = new BalfMenuBar.Menu("Plugins", menuBar);

    int pluginCount = 0;

    if(pluginCount == 0){
      BalfMenuBar.MenuItem facadePlugins = new BalfMenuBar.MenuItem("Plugins", menuBar);
      facadePlugins.setEnabled(false);
      toolsMenu.add(facadePlugins);
    } else{
      toolsMenu.add(plugginsMenu);
    }


    toolsMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem generateChartOnColumnDataItem = new BalfMenuBar.MenuItem("Generate Chart on Column Data", menuBar);
    BalfMenuBar.MenuItem generateChartOnRowDataItem = new BalfMenuBar.MenuItem("Generate Chart on Row Data", menuBar);

    toolsMenu.add(generateChartOnColumnDataItem);
    toolsMenu.add(generateChartOnRowDataItem);

    menuBar.add(toolsMenu);

    // --- Window Menu ---
    BalfMenuBar.Menu windowMenu = new BalfMenuBar.Menu("Window", menuBar);

    BalfMenuBar.MenuItem recordViewMenuItem = new BalfMenuBar.MenuItem("Open Record View", menuBar);

    windowMenu.add(recordViewMenuItem);

    // --- Dock Submenu ---
    if(!useSystemUi){
      // Docking is offered only with the custom UI; each item calls the matching dock method of
      // the window, with the menu shortcut key plus an arrow as its shortcut.
      BalfMenuBar.Menu dock = new BalfMenuBar.Menu("Dock", menuBar);

      BalfMenuBar.MenuItem dockToTheTop = new BalfMenuBar.MenuItem("Dock to the Top", menuBar);
      dockToTheTop.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, modifierKey));
      BalfMenuBar.MenuItem dockToTheLeft = new BalfMenuBar.MenuItem("Dock to the Left", menuBar);
      dockToTheLeft.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, modifierKey));
      BalfMenuBar.MenuItem dockToTheRight = new BalfMenuBar.MenuItem("Dock to the Right", menuBar);
      dockToTheRight.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, modifierKey));
      BalfMenuBar.MenuItem dockToTheBottom = new BalfMenuBar.MenuItem("Dock to the Bottom", menuBar);
      dockToTheBottom.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, modifierKey));

      // Layout and assembly
      windowMenu.add(new BalfMenuBar.Separator(menuBar));
      windowMenu.add(dock);

      dock.add(dockToTheTop);
      dock.add(dockToTheLeft);
      dock.add(dockToTheRight);
      dock.add(dockToTheBottom);

      // Add listeners
      dockToTheTop.addActionListener(e -> _frame.dockTop());
      dockToTheLeft.addActionListener(e -> _frame.dockLeft());
      dockToTheRight.addActionListener(e -> _frame.dockRight());
      dockToTheBottom.addActionListener(e -> _frame.dockBottom());
    }

    menuBar.add(windowMenu);

    BalfMenuBar.Menu helpMenu = new BalfMenuBar.Menu("Help", menuBar);

    BalfMenuBar.MenuItem showOutputViewerItem = new BalfMenuBar.MenuItem("Show Output Viewer", menuBar);
    helpMenu.add(showOutputViewerItem);
    helpMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem aboutItem = new BalfMenuBar.MenuItem("About", menuBar);
    // With the macOS screen menu bar, About is reached through the application menu handler
    // instead of this item.
    if(!HelperFunctions.isMac() || !useMacMenuBar){
      helpMenu.add(aboutItem);
      helpMenu.add(new BalfMenuBar.Separator(menuBar));
    }


    BalfMenuBar.MenuItem openProgramFolder = new BalfMenuBar.MenuItem("Open eTraxion Folder", menuBar);
    openProgramFolder.addActionListener(e -> {
      try {
        Desktop.getDesktop().open(new File(eTraxion.INSTALL_PATH));
      }catch (Exception ignored){

      }
    });
    helpMenu.add(openProgramFolder);
    helpMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem websiteItem = new BalfMenuBar.MenuItem("Visit my website", menuBar);
    helpMenu.add(websiteItem);

    BalfMenuBar.MenuItem goToProgramTrackerMenuItem = new BalfMenuBar.MenuItem("Go to eTraxion Tracker", menuBar);

    goToProgramTrackerMenuItem.addActionListener(e -> {
      try {
        HelperFunctions.openWebsite("https://www.author-site.example/projects/education/etraxion/tracker/");
      }catch (Exception ignored){

      }
    });
    helpMenu.add(goToProgramTrackerMenuItem);

    BalfMenuBar.MenuItem provideFeedbackItem = new BalfMenuBar.MenuItem("Provide Feedback", menuBar);
    helpMenu.add(provideFeedbackItem);
    provideFeedbackItem.addActionListener(e -> {
      try {
        HelperFunctions.openWebsite("https://www.author-site.example/contact/?subject=etraxion%20Feedback");
      } catch (URISyntaxException | IOException ex) {
        JOptionPane.showMessageDialog(_frame, "Could not load the website.", "Failure", JOptionPane.ERROR_MESSAGE);
      }
    });

    BalfMenuBar.MenuItem checkForUpdate = new BalfMenuBar.MenuItem("Check For Updates", menuBar);
    helpMenu.add(checkForUpdate);

    // The update check runs on the event thread, and the user sees one of two messages, chosen by
    // its boolean result.
    checkForUpdate.addActionListener(e -> {
      if (eTraxion.checkForUpdate()) {
        JOptionPane.showMessageDialog(_frame, "An update is available.", "Update", JOptionPane.PLAIN_MESSAGE);
      } else {
        JOptionPane.showMessageDialog(_frame, "No updates are available right now.", "Update", JOptionPane.PLAIN_MESSAGE);
      }
    });
    helpMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem changeLogView = new BalfMenuBar.MenuItem("View changelog", menuBar);
    helpMenu.add(changeLogView);
    changeLogView.addActionListener(e -> {
      // A missing or unreadable changelog shows an empty text instead of an error.
      String changelog;
      try {
        changelog = HelperFunctions.getResource("/files/etraxion_changelog.txt");
      } catch (Exception ex) {
        changelog = "";
      }

      JOptionPane op = new JOptionPane(new ZPEChangelogDialog(changelog, "eTraxion changelog").getContentPane(),
              JOptionPane.PLAIN_MESSAGE,
              JOptionPane.PLAIN_MESSAGE,
              logoFull,
              new String[]{});
      JDialog dlg = op.createDialog(this, "eTraxion changelog");
      dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL); // Prevent interaction with other windows
      dlg.setVisible(true);
    });

    helpMenu.add(new BalfMenuBar.Separator(menuBar));

    BalfMenuBar.MenuItem saveDemoConfig = new BalfMenuBar.MenuItem("Save demo config", menuBar);
    // Writes the bundled demo configuration to the chosen file, adding ".json" when the name lacks
    // it: "demo" becomes "demo.json", and "demo.json" stays as it is. The endsWith test is case
    // sensitive, so "demo.JSON" becomes "demo.JSON.json".
    saveDemoConfig.addActionListener(e -> {
      JFileChooser fc = new JFileChooser();
      fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("JSON files (*.json)", "json"));
      if (fc.showSaveDialog(_frame) == JFileChooser.APPROVE_OPTION) {
        String selectedFile = fc.getSelectedFile().getAbsolutePath();
        if(!selectedFile.endsWith(".json")){
          selectedFile = selectedFile + ".json";
        }
        String data = "";
        try {
          data = HelperFunctions.getResource("/files/demoConfig.config");
        } catch (IOException ex) {
          JOptionPane.showMessageDialog(_frame, "Could not load the demo config file.", "Failure", JOptionPane.ERROR_MESSAGE);
        }
        try {
          FileHelperFunctions.writeFile(selectedFile, data, false);
        } catch (IOException ex) {
          JOptionPane.showMessageDialog(_frame, "Could not save the demo config file.", "Failure", JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    helpMenu.add(saveDemoConfig);

    menuBar.add(helpMenu);

    // About, Preferences and Quit in the macOS application menu reuse the same methods as the menu
    // items; if registering them fails, the error is ignored.
    if(HelperFunctions.isMac()){
      try {
        macOS.addAboutDialog(this::showAbout);
        macOS.addPreferencesDialog(this::editeTraxionSettings);
        macOS.addQuitHandler(this::exitEvent);
      } catch (Exception ignored){

      }
    }



    // The table starts with one empty row and no columns; columns arrive through imports, opened
    // files or the column dialogs.
    String[] columnHeaders = {};

    // 1. Setup Table Model
    tableModel = new DefaultTableModel(1, columnHeaders.length){
      @Override
      public void setValueAt(Object aValue, int row, int column) {
        // The undo listener only sees the new value, so the one it replaces is kept first.
        replacedCellValue = getValueAt(row, column);
        // DefaultTableModel.setValueAt fires the cell update from inside this call, so
        // replacedCellValue already holds the old value when the undo listener runs.
        super.setValueAt(aValue, row, column);
      }
    };
    tableModel.setColumnIdentifiers(columnHeaders);

    // 2. Initialize Table
    table = new DataTable(tableModel);
    // Columns can be dragged, so view and model column indices may differ; the code below converts
    // between them where it matters.
    table.getTableHeader().setReorderingAllowed(true);

    // Sorting and filtering make view rows differ from model rows, which is why the handlers below
    // convert with convertRowIndexToModel before touching tableModel.
    TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
    table.setRowSorter(sorter);

    // Shows a report preview next to the selected row. It is skipped while the selection is still
    // changing, and it stays hidden while the popup option is off, the template is blank, no row
    // is selected, or the row is blank.
    table.getSelectionModel().addListSelectionListener(e -> {
      if (e.getValueIsAdjusting()) {
        return;
      }

      if (!useReportPreviewPopups.isSelected() || template == null || template.trim().isEmpty()) {
        hideReportPreviewPopup();
        return;
      }

      int viewRow = table.getSelectedRow();
      if (viewRow < 0 || viewRow >= table.getRowCount()) {
        hideReportPreviewPopup();
        return;
      }

      // The blank check reads the model row; the report reads the view row, as
      // produceIndividualReport reads the table through its view.
      int modelRow = table.convertRowIndexToModel(viewRow);

      if (table.rowIsBlank(modelRow)) {
        hideReportPreviewPopup();
        return;
      }

      String report = ReportGenerator.produceIndividualReport(template, viewRow, table, table.getColumnData());
      // The popup is anchored at the right edge of the row's first cell, half a row down. For a
      // first cell at (0, 48) that is 120 wide and 24 high, the anchor is (120, 60) in table
      // coordinates before it is turned into screen coordinates.
      Rectangle rowRect = table.getCellRect(viewRow, 0, true);
      Point screenLocation = rowRect.getLocation();
      SwingUtilities.convertPointToScreen(screenLocation, table);
      screenLocation.x += rowRect.width;
      screenLocation.y += Math.max(0, rowRect.height / 2);
      showReportPreviewPopup(report, screenLocation);
    });

    // Filters on every key release. The typed text is quoted so it is matched literally, and
    // "(?i)" makes the match ignore case. With no column indices, the regex filter keeps a row
    // when any cell contains the text, so "a.b" keeps rows containing "a.b" or "A.B" but not
    // "axb".
    BalfSearchBox searchBox = menuBar.addSearchBox();
    searchBox.setSearchText("Search for something");
    searchBox.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        super.keyReleased(e);
        String s = searchBox.getText();
        try {
          // The filter is set first and removed when the text is empty; either way it replaces
          // whatever filter the Filter window had set on the same sorter.
          sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(s)));
          if(s.isEmpty()){
            sorter.setRowFilter(null);
          }
        } catch (Exception ex) {
          System.out.println(ex.getMessage());
        }
      }
    });

    // Add support for copying a cell selection to the clipboard
    InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    // These bindings apply while the table or one of its editors holds the keyboard focus.
    ActionMap am = table.getActionMap();

    // Mapping Cmd/Ctrl+S to an action name with no action stops the table from acting on that key.
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "none");

    // Cut is a copy of the selection followed by clearing the selected cells.
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Cut");
    am.put("Cut", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        table.copyTableSelectionToClipboard();
        table.deleteSelectedCells();
      }
    });
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Copy");
    am.put("Copy", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        table.copyTableSelectionToClipboard();
      }
    });
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Paste");
    am.put("Paste", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        eTraxionHelperFunctions.pasteClipboardIntoTable(table);
      }
    });

    // Cmd/Ctrl+F inside the table opens the same Find dialog as the menu item.
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Find");
    am.put("Find", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        findItem.doClick();
      }
    });

    // A resized window would leave the preview away from its row, so the preview is hidden on each
    // resize.
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        hideReportPreviewPopup();
      }
    });

    // With auto-resize off, columns keep their own widths, and the scroll pane scrolls sideways
    // when they are wider than the view.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    // Cell, row and column selection together allow single cells or whole blocks to be selected,
    // in several separate ranges.
    table.setCellSelectionEnabled(true);
    table.setRowSelectionAllowed(true);
    table.setColumnSelectionAllowed(true);
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    table.setIntercellSpacing(new Dimension(0, 0));

    // Set Font for Table Cells and increase Row Height
    Font headerFont = UIManager.getFont("TableHeader.font");
    // Cells use the header font family at 14 points, and the row height is the font size plus 10,
    // which is 24 pixels.
    Font customFont = new Font(headerFont.getName(), Font.PLAIN, 14);
    table.setFont(customFont);

    // Adjust row height to float the text (add vertical padding)
    table.setRowHeight(customFont.getSize() + 10);

    // 4. Enhance Table Header appearance (optional, basic customization)
    table.getTableHeader().setFont(new Font(headerFont.getName(), Font.BOLD, 14));
    table.getTableHeader().setPreferredSize(new Dimension(0, 50)); // Make header taller
    // Enable column dragging and set the custom renderer
    table.getTableHeader().setReorderingAllowed(true);
    table.getTableHeader().setDefaultRenderer(new DataTable.HeaderRenderer(table));



    // 5. Scroll Pane
    BalfPanel mainContent = new BalfPanel(new BorderLayout());
    scrollPane = new BalfScrollbarPane();
    scrollPane.setViewportView(table);

    mainContent.add(scrollPane, BorderLayout.CENTER);

    scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black));

    BalfPanel sidebar = new BalfPanel();
    sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
    // The sidebar asks for 200 pixels of width; its height is taken from the window as it is at
    // this moment.
    sidebar.setPreferredSize(new Dimension(200, getHeight()));
    sidebar.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.black));

    JButton addColumn = new BalfButton("Add Column", 15);
    addColumn.setAlignmentX(Component.CENTER_ALIGNMENT);
    addColumn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

    JButton addEntry = new BalfButton("Add Entry", 15);
    addEntry.setAlignmentX(Component.CENTER_ALIGNMENT);
    addEntry.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

    JButton openReportViewButton = new BalfButton("Open Report View", 15);
    openReportViewButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    openReportViewButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));


    BalfPanel sidebarContent = new BalfPanel();
    sidebarContent.setLayout(new BoxLayout(sidebarContent, BoxLayout.Y_AXIS));
    sidebarContent.setBorder(BorderFactory.createEmptyBorder(20, 10, 5, 10));

    BalfPanel sidebarButtons = new BalfPanel();
    sidebarButtons.setLayout(new BoxLayout(sidebarButtons, BoxLayout.Y_AXIS));
    sidebarButtons.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

    BalfLabel quickActionsLabel = new BalfLabel("<html><b>Quick Actions</b></html>", Color.black);

    quickActionsLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
    quickActionsLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
    sidebarButtons.add(quickActionsLabel);
    sidebarButtons.add(Box.createVerticalStrut(5));
    sidebarButtons.add(addColumn);
    sidebarButtons.add(addEntry);
    sidebarButtons.add(openReportViewButton);

    sidebarContent.add(sidebarButtons, BorderLayout.CENTER);

    sidebar.add(sidebarContent);

    // Hidden until at least one macro exists; loadMacros and the macro editor's add action make it
    // visible.
    sidebarMacroContainer = new BalfPanel();
    sidebarMacroContainer.setLayout(new BorderLayout());

    BalfLabel macrosLabel = new BalfLabel("<html><b>Macros</b></html>", Color.black);
    macrosLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
    macrosLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
    macrosLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

    sidebarMacroButtons = new BalfPanel();
    sidebarMacroButtons.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));
    sidebarMacroButtons.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));

    sidebarMacroContainer.add(macrosLabel, BorderLayout.NORTH);
    sidebarMacroContainer.add(sidebarMacroButtons, BorderLayout.CENTER);

    sidebarMacroContainer.setVisible(false);
    sidebar.add(sidebarMacroContainer);

    mainContent.add(sidebar, BorderLayout.EAST);
    add(mainContent, BorderLayout.CENTER);

    // Saved highlight choices are applied only when their keys exist, so a missing key leaves the
    // table's default highlighting.
    if(guiProperties.containsKey("ROW_SELECTION")){
      showRowSelection.setSelected(guiProperties.get("ROW_SELECTION").equals("true"));
      table.setRowHighlight(showRowSelection.isSelected());
    }
    if(guiProperties.containsKey("COLUMN_SELECTION")){
      showColumnSelection.setSelected(guiProperties.get("COLUMN_SELECTION").equals("true"));
      table.setColumnHighlight(showColumnSelection.isSelected());
    }

    // The footer exists only with the custom UI and shows the version and build number.
    if(!useSystemUi){
      getFooter().setText("<html>&copy; S Doe 2025 - 2026 version 1.1.3 (<em>Cotton</em>) build " + eTraxion.getBuildVersion() + "</html>");
    }


    try {
      // The dock or taskbar menu offers opening a file, plus the same recent items menu that
      // updateRecentFiles fills; platforms without menu support skip it.
      if (Taskbar.isTaskbarSupported()) {
        Toolkit.getDefaultToolkit();
        Taskbar taskbar = Taskbar.getTaskbar();
        if (taskbar.isSupported(Taskbar.Feature.MENU)) {
          final PopupMenu taskbarMenu = new PopupMenu();
          MenuItem openReports = new MenuItem("Open Reports file");
          openReports.addActionListener(e -> {
            // Turning always-on-top on and then off raises the window above others before the file
            // dialog opens, without leaving it pinned.
            _frame.setAlwaysOnTop(true);
            _frame.toFront();
            _frame.requestFocus();
            _frame.setAlwaysOnTop(false);
            openFrom();
          });
          taskbarMenu.add(openReports);
          taskbarMenu.add(recentItems);
          taskbar.setMenu(taskbarMenu);
        }
      }
    } catch(Exception ignored){

    }

    // The new column dialog is given the table and its column data list.
    addColumn.addActionListener(e -> {
      // "Columns" dropdown menu
      NewColumnEditorDialog c = new NewColumnEditorDialog(this, table, table.getColumnData());
      c.setVisible(true);
    });

    // Appends a row of nulls sized to the current column count, then scrolls to the last row.
    addEntry.addActionListener(e -> {
      tableModel.addRow(new Object[tableModel.getColumnCount()]);
      table.scrollRectToVisible(table.getCellRect(tableModel.getRowCount() - 1, 0, true));
    });

    openReportViewButton.addActionListener(e -> openReportView());

    // Context menu for the table
    BalfContextMenu popupMenu = new BalfContextMenu(new Color(244, 244, 244), new Color(50, 50, 50), new Color(230, 230, 230), new Color(174, 174, 174));
    // These cut and copy items are enabled and disabled together with the Edit menu items, by the
    // column selection listener.
    cutItemContextItem = new BalfContextMenu.MenuItem("Cut", popupMenu);
    copyItemContextItem = new BalfContextMenu.MenuItem("Copy", popupMenu);
    popupMenu.add(cutItemContextItem);
    popupMenu.add(copyItemContextItem);
    popupMenu.add(new BalfContextMenu.Separator(popupMenu));
    BalfContextMenu.MenuItem deleteItemContextItem = new BalfContextMenu.MenuItem("Delete Row", popupMenu);
    hideColumnContextItem = new BalfContextMenu.MenuItem("Hide column", popupMenu);
    popupMenu.add(deleteItemContextItem);
    popupMenu.add(hideColumnContextItem);

    // Listener to enable/disable menu items based on table selection
    table.getColumnModel().getSelectionModel().addListSelectionListener(e -> {
      // Column selection changes enable or disable the hide, cut, copy and duplicate items, and
      // refresh the map preview and report view through updateReporter.
      if (e.getValueIsAdjusting()) return;

      // An element is selected if SelectedColumnCount is greater than 0
      updateReporter();
      hideColumnItem.setEnabled(table.getSelectedColumnCount() > 0);
      hideColumnContextItem.setEnabled(table.getSelectedColumnCount() > 0);
      cutItem.setEnabled(table.getSelectedColumnCount() > 0);
      copyItem.setEnabled(table.getSelectedColumnCount() > 0);
      cutItemContextItem.setEnabled(table.getSelectedColumnCount() > 0);
      copyItemContextItem.setEnabled(table.getSelectedColumnCount() > 0);

      duplicateUpMenuItem.setEnabled(table.getSelectedRowCount() > 0);
      duplicateDownMenuItem.setEnabled(table.getSelectedRowCount() > 0);


    });

    // Row changes also refresh the previews, but only while a row is selected, so clearing the
    // selection leaves them as they were.
    table.getSelectionModel().addListSelectionListener(e -> {
      if (e.getValueIsAdjusting()) return;
      int selectedRow = table.getSelectedRow();
      if (selectedRow != -1) {
        updateReporter();
      }
    });



    table.getSelectionModel().addListSelectionListener(e -> {
    });


    // Asks about unsaved changes first; cancelling leaves the table untouched. Afterwards the
    // model has no rows or columns and currentFile is null, so the next Save asks for a location.
    newItem.addActionListener(e -> {

      // If there are changes
      if(!saveChangesFirst()){
        return;
      }

      // Create a new table model
      tableModel.setDataVector(new Object[][]{}, new Object[]{});
      // Column data and accepted comment bank choices are cleared too, so nothing of the old file
      // stays in the table.
      table.updateColumns(new ArrayList<>());
      table.clearAcceptedCommentBankComments();

      setReportName("Untitled");
      currentFile = null;
    });

    openItem.addActionListener(e -> openFrom());

    // Imports rows from a CSV file into the current table; importFromCsv reports success as a
    // boolean, and column widths are refitted either way.
    importDataFromCsv.addActionListener(e -> {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Import from CSV");
      fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Comma Separated Values files (*.csv)", "csv"));
      int result = fileChooser.showOpenDialog(null);
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        String filePath = selectedFile.getAbsolutePath();
        // Process the file path as needed
        boolean res = eTraxionHelperFunctions.importFromCsv(filePath, table);
        table.autoResizeColumnWidths();
        if(res){
          JOptionPane.showMessageDialog(_frame, "Data imported successfully.", "Success", JOptionPane.PLAIN_MESSAGE);
        } else {
          JOptionPane.showMessageDialog(_frame, "Could not import data from the CSV file.", "Failure", JOptionPane.ERROR_MESSAGE);
        }
      }
      table.removeToLastRow();
    });
    // Takes only the structure of another database file: its columns, its template setting and its
    // macros. The current rows and columns are discarded and the report is renamed "Untitled"; no
    // rows of the source file are read, and the try statement closes the connection.
    importStructureFromExistingDatabaseFile.addActionListener(e -> {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Open File");
      fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"));
      int result = fileChooser.showOpenDialog(null);
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        String filePath = selectedFile.getAbsolutePath();
        // Process the file path as needed
        if(!new File(filePath).exists()){
          JOptionPane.showMessageDialog(this, "File not found.", "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
        try (Connection conn2 = eTraxionHelperFunctions.getConnection(filePath)) {
          ArrayList<DataTable.DataColumn> cols = eTraxionHelperFunctions.getColumns(conn2);
          String templateText = eTraxionHelperFunctions.getSetting(conn2, "template");
          // The source file's macros replace the current ones before the table is cleared.
          loadMacros(conn2);
          // Create a new table model
          tableModel.setDataVector(new Object[][]{}, new Object[]{});
          table.updateColumns(new ArrayList<>());
          table.clearAcceptedCommentBankComments();
          setReportName("Untitled");
          // Add column headers
          for (DataTable.DataColumn c : cols) {
            table.addColumnData(c);
          }
          // Load the template
          template = templateText;

        } catch (SQLException ex) {
          throw new RuntimeException(ex);
        }
      }
    });

    // Reads a JSON structure file of the form {"columns": {"0": {"name", "type", "data",
    // "formatting"}, ...}, "settings": {"template", "primary_key"}}, the same form the export
    // below writes. A file without "columns" is ignored without a message.
    importStructureFromConfigurationFile.addActionListener(e -> {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Open File");
      fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("JSON files (*.json)", "json"));
      int result = fileChooser.showOpenDialog(null);
      if (result == JFileChooser.APPROVE_OPTION) {
        try{
          String json = FileHelperFunctions.readFileAsString(fileChooser.getSelectedFile().getAbsolutePath(), "utf-8");
          // The decoded value is cast to ZPEMap, as is each column entry, so the top level and
          // each column must be JSON objects.
          ZPEMap map = (ZPEMap)ZPEKit.jsonDecode(json, false);
          if(!map.containsKey(new ZPEString("columns"))){
            return;
          }
          ZPEMap columnData = (ZPEMap)map.get(new ZPEString("columns"));

          // pos becomes each column's display order, so keys "0", "2" and "10" give orders 0, 1
          // and 2.
          int pos = 0;
          // The map keeps no order, so the columns are taken in the order of their keys 0, 1, 2...
          List<ZPEType> keys = new ArrayList<>(columnData.keySet());
          // Sorting by integer value puts "10" after "2"; a text sort would put it first.
          keys.sort(Comparator.comparingInt(k -> HelperFunctions.stringToInteger(k.toString())));
          for(ZPEType key : keys){
            ZPEMap columnJson = (ZPEMap)columnData.get(key);
            // The column identifier is the name lowercased with its spaces removed. For example,
            // "First Name" becomes "firstname". Display order follows the order of the keys.
            DataTable.DataColumn data = new DataTable.DataColumn(columnJson.get(new ZPEString("name")).toString().toLowerCase().replace(" ", ""));
            data.setName(columnJson.get(new ZPEString("name")).toString());
            data.setTypeFromString(columnJson.get(new ZPEString("type")).toString());
            data.setDisplayOrder(pos);
            // "data" is optional, and a key that is present with a null value counts as missing.
            if(columnJson.containsKey(new ZPEString("data")) && columnJson.get(new ZPEString("data")) != null){
              String dataText = columnJson.get(new ZPEString("data")).toString();
              data.setData(dataText);
            }
            if(columnJson.containsKey(new ZPEString("formatting"))){
              data.setFormattingRules(columnJson.get(new ZPEString("formatting")).toString());
            }
            table.addColumnData(data);
            pos++;
          }
          // The table is reloaded once, after every column has been added.
          table.reload();
          table.autoResizeColumnWidths();

          if(map.containsKey(new ZPEString("settings"))){
            ZPEMap settings = (ZPEMap)map.get(new ZPEString("settings"));
            if(settings.containsKey(new ZPEString("template"))){
              template = settings.get(new ZPEString("template")).toString();
            }
            // Keys are a comma-separated list whose parts are trimmed, so "id, name " gives "id"
            // and "name".
            if(settings.containsKey(new ZPEString("primary_key"))){
              ArrayList<String> primaryKeys = new ArrayList<>();
              for(String k : String.valueOf(settings.get(new ZPEString("primary_key"))).split(",")){
                primaryKeys.add(k.trim());
              }
              table.setPrimaryKeyColumns(primaryKeys, false);
            }
          }

        } catch (IOException | MalformedJSONException ex) {
          JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });




    // With a known file, the table is saved in place and success is reported; a failed save shows
    // its own error from saveFile.
    saveItem.addActionListener(e -> {
      if(currentFile != null){
        boolean saved = saveFile(currentFile);
        if(saved){
          JOptionPane.showMessageDialog(this, "Successfully saved file.");
        }
      } else {
        saveAs();
      }
    });

    saveAsItem.addActionListener(e -> {
      saveAs();
    });

    exportDataToCsv.addActionListener(e -> {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Export Data to CSV");
      fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Comma Separated Values files (*.csv)", "csv"));
      int result = fileChooser.showSaveDialog(null);
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        // The extension test ignores case, so "data.CSV" stays as it is, while "data" becomes
        // "data.csv".
        if (!selectedFile.getName().toLowerCase().endsWith(".csv")) {
          selectedFile = new File(selectedFile.getAbsolutePath() + ".csv");
        }
        String fullPath = selectedFile.getAbsolutePath();
        // Process the file path as needed
        String out = eTraxionHelperFunctions.toCSV(table);
        try {
          FileHelperFunctions.writeFile(fullPath, out, false);
          JOptionPane.showMessageDialog(this, "Successfully exported data to CSV.");
        } catch (IOException ex) {
          JOptionPane.showMessageDialog(this, ex.getMessage(), "Error. The export was unsuccessful.", JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    // Writes the structure file that the import above reads: settings with the primary key list
    // and the template, and one entry per column, keyed "0", "1" and so on in column data order.
    exportStructureToConfigurationFile.addActionListener(e -> {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Export Structure to File");
      fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("JSON files (*.json)", "json"));
      int result = fileChooser.showSaveDialog(null);
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        if (!selectedFile.getName().toLowerCase().endsWith(".json")) {
          selectedFile = new File(selectedFile.getAbsolutePath() + ".json");
        }
        ZenithJSONParser parser = new ZenithJSONParser();
        ZPEMap root = new ZPEMap();
        ZPEMap settings = new ZPEMap();
        StringBuilder primaryKeyJson = new StringBuilder();
        for(String k : table.getPrimaryKeyColumns()){
          primaryKeyJson.append(k).append(", ");
        }
        if(primaryKeyJson.length() > 0){
          // Each key is followed by ", ", and deleting the character at length minus 2 removes
          // only the final comma. For "id" and "name", the text "id, name, " becomes "id, name ",
          // and the import trims the trailing space.
          primaryKeyJson.deleteCharAt(primaryKeyJson.length() - 2);
        }
        settings.put(new ZPEString("primary_key"), new ZPEString(primaryKeyJson.toString()));
        settings.put(new ZPEString("template"), new ZPEString(template));
        root.put(new ZPEString("settings"), settings);

        ZPEMap columns = new ZPEMap();

        int colId = 0;
        for(DataTable.DataColumn col : table.getColumnData()){
          ZPEMap column = new ZPEMap();
          column.put(new ZPEString("name"), new ZPEString(col.getName()));
          column.put(new ZPEString("type"), new ZPEString(col.getTypeAsString()));
          if(col.getData() != null){
            column.put(new ZPEString("data"), new ZPEString(col.getData()));
          }
          if(col.getFormattingRules() != null){
            column.put(new ZPEString("formatting"), new ZPEString(col.getFormattingRules()));
          }
          // colId++ yields its value before increasing it, so the first column is keyed "0".
          columns.put(new ZPEString(colId++ + ""), column);
        }
        root.put(new ZPEString("columns"), columns);
        String output = parser.jsonEncode(root);
        try {
          FileHelperFunctions.writeFile(selectedFile.getAbsolutePath(), output, false);
          JOptionPane.showMessageDialog(this, "Exported to JSON File", "Success", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
          throw new RuntimeException(ex);
        }
      }
    });

    // The password is kept only when the dialog is confirmed. It takes effect at the next save,
    // which writes an encrypted .pdb file.
    passwordProtect.addActionListener(e -> {
      PasswordEntryDialog dialog = new PasswordEntryDialog(null);
      dialog.setVisible(true);
      if(dialog.isConfirmed()){
        password = dialog.getPassword();
      }
    });

    editeTraxionProperties.addActionListener(e -> {
      editeTraxionSettings();
    });

    exitItem.addActionListener(e -> {
      exitEvent();
    });

    // Undo runs only when there is something to undo; the labels are refreshed either way.
    undoMenuItem.addActionListener(e -> {
      if(undoManager.canUndo()){
        // Perform the undo action
        undoManager.undo();
      }
      updateUndoMenuItem();
    });

    redoMenuItem.addActionListener(e -> {
      if(undoManager.canRedo()){
        // Perform the redo action
        undoManager.redo();
      }
      updateUndoMenuItem();
    });

    cutItem.addActionListener(e -> {
      table.copyTableSelectionToClipboard();
      table.deleteSelectedCells();
    });

    copyItem.addActionListener(e -> table.copyTableSelectionToClipboard());

    pasteItem.addActionListener(e -> eTraxionHelperFunctions.pasteClipboardIntoTable(table));

    findItem.addActionListener(e -> {
      FindReplaceDialog findDialog = new FindReplaceDialog(this, table);
      findDialog.setVisible(true);
    });

    // --- Checkbox Action Listeners ---
    showColumnSelection.addActionListener(e -> {
      // Each highlight choice is stored in the GUI settings and written at once.
      table.setColumnHighlight(showColumnSelection.isSelected());
      setProperty("COLUMN_SELECTION", ""+showColumnSelection.isSelected());
      saveGUISettings(guiProperties);
    });

    showRowSelection.addActionListener(e -> {
      table.setRowHighlight(showRowSelection.isSelected());
      setProperty("ROW_SELECTION", ""+showRowSelection.isSelected());
      saveGUISettings(guiProperties);
    });

    // This item stores only "true" or "false", replacing any "system" value read at startup.
    darkModeItem.addActionListener(e -> {
      BalfLafManager.getInstance().toggleDarkMode(darkModeItem.isSelected());
      setProperty("DARK_MODE", ""+darkModeItem.isSelected());
      saveGUISettings(guiProperties);
    });

    // The choice is stored now, but the UI is built from it only at the next start.
    useSystemUIMenuItem.addActionListener(e -> {
      setProperty("USE_SYSTEM_UI", ""+useSystemUIMenuItem.isSelected());
      saveGUISettings(guiProperties);
      JOptionPane.showMessageDialog(this, "This will happen on the next start.", "System UI", JOptionPane.WARNING_MESSAGE);
    });

    // Works as a toggle. With a theme active, it removes the theme and deletes the saved theme
    // file. Otherwise it loads a theme through a dialog and saves it to themePath, where startup
    // finds it again.
    chooseATheme.addActionListener(e -> {
      if(BalfLafManager.getInstance().getTheme() != null){
        BalfLafManager.getInstance().setTheme(null);
        File themeFile = new File(themePath);
        if(themeFile.exists()){
          themeFile.delete();
        }
        chooseATheme.setText("Choose a Theme");
      } else {
        UITheme theme = openThemeUsingDialog();
        if(theme != null){
          JOptionPane.showMessageDialog(this, "Theme loaded.");
          chooseATheme.setText("Remove current Theme");
          try{
            theme.saveToFile(themePath);
          } catch (IOException ignored){
          }
        } else {
          JOptionPane.showMessageDialog(this, "Failed to load.");
        }
      }



    });

    if(HelperFunctions.isMac()) {
      useMacMenuBarMenuItem.addActionListener(e -> {
        setProperty("USE_MAC_MENUBAR", Boolean.toString(useMacMenuBarMenuItem.isSelected()));
        // The item is disabled after one change, because the new menu bar appears only at the next
        // start.
        useMacMenuBarMenuItem.setEnabled(false);
        saveGUISettings(guiProperties);
        JOptionPane.showMessageDialog(this, "This will happen on the next start.", "macOS Menubar", JOptionPane.WARNING_MESSAGE);
      });
    }

    // --- Hide/Show Column Listeners ---
    hideColumnItem.addActionListener(e -> {
      // Hides every selected column and enables the item that shows them all again.
      if(table.getSelectedColumnCount() > 0){
        table.hideSelectedColumns();
        showAllHiddenColumnsItem.setEnabled(true);
      } else {
        JOptionPane.showMessageDialog(this, "You must selected at least one column.", "Invalid column selection", JOptionPane.WARNING_MESSAGE);
      }

    });

    showAllHiddenColumnsItem.addActionListener(e -> table.showAllHiddenColumns());

    // The filter choices are read once setVisible returns. A row stays only if, for every filtered
    // column, its cell's text is one of that column's chosen values, and a null cell never passes.
    // With filters {2: {"A", "B"}}, a row whose column 2 holds "C" or nothing is dropped.
    filterMenu.addActionListener(e -> {
      ReportFilterWindow filterWindow = new ReportFilterWindow(this, table);
      filterWindow.setVisible(true);

      Map<Integer, Set<String>> filters = filterWindow.getSelectedFilters();

      RowFilter<Object,Object> filter = new RowFilter<>() {
        @Override
        public boolean include(Entry<?, ?> entry) {
          for (Map.Entry<Integer, Set<String>> e : filters.entrySet()) {
            // RowFilter entries are indexed by model column, so each map key is used as a model
            // column index.
            Object value = entry.getValue(e.getKey());
            // Filtering uses .toString() for consistent comparison
            if (value == null || !e.getValue().contains(value.toString())) {
              // If the cell does NOT contain any of the allowed values for ANY filter entry, exclude it.
              return false;
            }
          }
          // If the cell contains allowed values for all filtered columns, include it.
          return true;
        }
      };

      // An empty filters map removes the filter, so the footer no longer reports one.
      sorter.setRowFilter(filters.isEmpty() ? null : filter);

      // The status text marks an active filter; the row selection listener adds the same marker in
      // front of the row key.
      if(getFooter() != null){
        if(!filters.isEmpty()){
          getFooter().setStatusText("Filter applied");
        } else {
          getFooter().setStatusText("");
        }
      }

    });

    // --- Reporting Menu Listeners ---
    openReportTemplateItem.addActionListener(e -> {
      // The template editor gets the column names in their current view order.
      String[] headers = new String[table.getColumnCount()];
      for(int i = 0; i < table.getColumnCount(); i++){
        headers[i] = table.getColumnName(i);
      }
      ReportTemplateEditor.open(this, headers);
    });

    generateAllReportItem.addActionListener(e -> generateReports());

    mailMergeReports.addActionListener(e -> {
      new MailMergeDialog(table).setVisible(true);
    });

    useReportPreviewPopups.addActionListener(e -> {
      if (!useReportPreviewPopups.isSelected()) {
        hideReportPreviewPopup();
      }
    });

    openReportView.addActionListener(e -> openReportView());

    // After confirmation, regenerates the random comments in every comment bank column, then
    // repaints the table, refreshes the previews and shows the count returned.
    regenerateAllCommentBankCommentsItem.addActionListener(e -> {
      int result = JOptionPane.showConfirmDialog(
              this,
              "This will regenerate the randomly selected comments for all comment bank columns.\n\nThe visible band/number selected in each cell will not change.\n\nContinue?",
              "Regenerate Comment Bank Comments",
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.QUESTION_MESSAGE
      );

      if (result == JOptionPane.OK_OPTION) {
        int regenerated = table.regenerateCommentBankComments();
        table.repaint();
        updateReporter();
        JOptionPane.showMessageDialog(
                this,
                regenerated + " comment bank comment(s) regenerated.",
                "Regenerate Comment Bank Comments",
                JOptionPane.INFORMATION_MESSAGE
        );
      }
    });

    // Needs a selected row. The same confirmation is shown before only that row's comments are
    // regenerated.
    regenerateCommentBankCommentsItem.addActionListener(e -> {
      if(table.getSelectedRow() == -1){
        JOptionPane.showMessageDialog(this, "You must select a row to regenerate the comment bank comments.", "Invalid selection", JOptionPane.WARNING_MESSAGE);
        return;
      }

      int result = JOptionPane.showConfirmDialog(
              this,
              "This will regenerate the randomly selected comments for all comment bank columns.\n\nThe visible band/number selected in each cell will not change.\n\nContinue?",
              "Regenerate Comment Bank Comments",
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.QUESTION_MESSAGE
      );

      if (result == JOptionPane.OK_OPTION) {
        int regenerated = table.regenerateCommentBankCommentsForRow(table.getSelectedRow());
        table.repaint();
        updateReporter();
        JOptionPane.showMessageDialog(
                this,
                regenerated + " comment bank comment(s) regenerated.",
                "Regenerate Comment Bank Comments",
                JOptionPane.INFORMATION_MESSAGE
        );
      }
    });


    // --- Table Menu Listeners ---
    editColumnData.addActionListener(e -> {
      // The selected view column is used to index getColumnData here, as in the undo listener.
      if(table.getSelectedColumn() > -1){
        ColumnInfoEditorDialog c = new ColumnInfoEditorDialog(this, table,
                table.getColumnName(table.getSelectedColumn()), table.getSelectedColumn(),
                table.getColumnData().get(table.getSelectedColumn()));
        c.setVisible(true);

        // Comments are regenerated only when the dialog was saved and the comment bank data itself
        // changed.
        if(c.wasSaved() && c.wasCommentBankDataChanged()){
          table.regenerateCommentBankComments();
        }
      } else {
        JOptionPane.showMessageDialog(this, "No column selected.", "Error", JOptionPane.ERROR_MESSAGE);
      }
    });

    insertColumn.addActionListener(e -> {
      NewColumnEditorDialog c = new NewColumnEditorDialog(this, table, table.getColumnData());
      c.setVisible(true);
    });

    // Deletes the selected columns one confirmation at a time, working from the rightmost selected
    // index leftwards so the indices still to be visited do not shift. With columns 1 and 3
    // selected and both confirmed, column 3 goes first, and removedColumns ends as [column 1,
    // column 3].
    deleteSelectedColumnsItem.addActionListener(e -> {
      if(table.getSelectedColumn() > -1){
        List<DataTable.DataColumn> removedColumns = new ArrayList<>();
        int[] selectedColumns = table.getSelectedColumns();
        for(int k = selectedColumns.length - 1; k >= 0; k--){
          int result = JOptionPane.showConfirmDialog(_frame, "Are you sure that you want to delete the column " + table.getColumnModel().getColumn(selectedColumns[k]).getHeaderValue() + "?",
                  "Confirm column deletion", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
          if(result == JOptionPane.OK_OPTION){
            // Kept left to right, so undo puts each column back before the ones right of it.
            removedColumns.add(0, table.getColumnData().get(selectedColumns[k]));
            table.deleteColumn(selectedColumns[k]);
          }
        }
        // When every confirmation was cancelled, nothing was removed and no undo step is recorded.
        if(removedColumns.isEmpty()){
          return;
        }

        // Add to the undo buffer
        undoManager.addEdit(new AbstractUndoableEdit() {
          @Override public void undo() throws CannotUndoException {
            super.undo();
            // Undo adds the columns back left to right and reloads the table; redo deletes them
            // again by name rather than by index.
            for(DataTable.DataColumn c : removedColumns){
              table.readdDeletedColumn(c);
            }
            table.reload();
            updateUndoMenuItem();
          }
          @Override public void redo() throws CannotRedoException {
            super.redo();
            for(DataTable.DataColumn c : removedColumns){
              table.deleteColumnByName(c.getName());
            }
            table.reload();
            updateUndoMenuItem();
          }
          @Override public String getPresentationName() {
            return "Remove Columns(s)";
          }
        });

        updateUndoMenuItem();

      } else {
        JOptionPane.showMessageDialog(this, "No column selected.", "Error", JOptionPane.ERROR_MESSAGE);
      }
    });

    // This allows you to delete columns by ctrl+shift+backspace
    im.put(KeyStroke.getKeyStroke(
                    KeyEvent.VK_BACK_SPACE,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK),
            "DeleteColumns"
    );

    // Cmd/Ctrl+Shift+Backspace runs the same deletion as the menu item, confirmations included.
    am.put("DeleteColumns", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        deleteSelectedColumnsItem.doClick();
      }
    });




    addNewEntryItem.addActionListener(e -> {
      tableModel.addRow(new Object[tableModel.getColumnCount()]);
      table.scrollRectToVisible(table.getCellRect(tableModel.getRowCount() - 1, 0, true));
    });

    // Removes the selected entries as one undoable step.
    removeSelectedEntriesItem.addActionListener(e -> {

      int[] selectedRows = table.getSelectedRows();

      if (selectedRows.length == 0) {
        JOptionPane.showMessageDialog(this, "You must select an entry first");
        return;
      }
      // The selected view rows are removed by their model rows, in ascending order.
      for (int i = 0; i < selectedRows.length; i++) {
        // Sorted model rows let the loop below remove from the highest index down. With selected
        // model rows 5, 2 and 7, the order becomes 2, 5, 7; rows 7, 5 and 2 are removed in that
        // order, and removedRowIndexes holds [7, 5, 2].
        selectedRows[i] = table.convertRowIndexToModel(selectedRows[i]);
      }
      java.util.Arrays.sort(selectedRows);

      // Store old values sorted by row DESC to avoid shifting issues
      List<Object[]> removedRows = new ArrayList<>();
      List<Integer> removedRowIndexes = new ArrayList<>();

      // remove highest row numbers first so we never disturb indexes
      for (int i = selectedRows.length - 1; i >= 0; i--) {
        // Each row's values are copied before removal, so undo can insert an identical row.
        int row = selectedRows[i];

        int columnCount = tableModel.getColumnCount();
        Object[] rowData = new Object[columnCount];
        for (int j = 0; j < columnCount; j++) {
          rowData[j] = tableModel.getValueAt(row, j);
        }

        removedRows.add(rowData);
        removedRowIndexes.add(row);

        // Remove row from model
        tableModel.removeRow(row);
      }

      // Register undo edit for batch delete
      undoManager.addEdit(new AbstractUndoableEdit() {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          // re-add rows in ascending index order
          for (int i = removedRows.size() - 1; i >= 0; i--) {
            // Undo walks the lists backwards and inserts at 2, then 5, then 7, so each row returns
            // to its old index; redo removes 7, 5 and 2 again in the stored order. Row insertions
            // and removals fire no UPDATE event, so the cell edit listener records none of this.
            tableModel.insertRow(
                    removedRowIndexes.get(i),
                    removedRows.get(i)
            );
          }
          updateUndoMenuItem();
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          // re-remove in safe order
          for (int i = 0; i < removedRowIndexes.size(); i++) {
            tableModel.removeRow(removedRowIndexes.get(i));
          }
          updateUndoMenuItem();
        }

        @Override
        public String getPresentationName() {
          return "Remove Entries(s)";
        }
      });

      updateUndoMenuItem();
    });

    // For each selected column, the last selected row's value is written into every selected row,
    // from the bottom up. With rows 2, 3 and 4 selected, row 4's value goes into rows 4, 3 and 2;
    // rewriting row 4 with its own value records no undo step, because the two values are equal.
    duplicateUpMenuItem.addActionListener(e -> {
      for(int col : table.getSelectedColumns()){
        int sourceRow = table.getSelectedRows()[table.getSelectedRows().length - 1];
        Object value = table.getValueAt(sourceRow, col);

        for(int row = table.getSelectedRows().length -1; row >= 0; row--){
          table.setValueAt(value, table.getSelectedRows()[row], col);
        }

      }
    });

    // Here the first selected row is the source, and the following selected rows receive its
    // value, from the top down.
    duplicateDownMenuItem.addActionListener(e -> {
      for(int col : table.getSelectedColumns()){
        int sourceRow = table.getSelectedRows()[0];
        Object value = table.getValueAt(sourceRow, col);
        for(int row = 1; row < table.getSelectedRows().length; row++){
          table.setValueAt(value, table.getSelectedRows()[row], col);
        }
      }
    });

    conditionalFormatting.addActionListener(e -> {
      // Formatting rules are edited for one column at a time, so any other number of selected
      // columns shows an error.
      if(table.getSelectedColumnCount() == 1){
        FormatRuleEditor formatRuleEditor = new FormatRuleEditor(this, table.getColumnData().get(table.getSelectedColumn()));
        formatRuleEditor.setVisible(true);
      } else {
        JOptionPane.showMessageDialog(this, "You must select a column", "Error", JOptionPane.ERROR_MESSAGE);
      }
    });

    // --- Tools Menu Listeners ---
    macroEditorItem.addActionListener(e -> {

      ReportBuilderMain window = this;
      // This runtime is shared by the editor and by the buttons created in this editor session,
      // which use it to build the table and window objects; each run of a macro still interprets
      // its code in a fresh runtime environment.
      ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(3);

      // Adding a macro asks for a name, and a cancelled prompt adds nothing. If the name already
      // exists, its stored code is replaced and a second button with that name is added to the
      // sidebar.
      ZPEMacroInterface.AddAsMacroButtonClickedListener addMacroBtn = (String code) -> {
        String name = JOptionPane.showInputDialog("Enter the macro name:", "");
        if(name == null){
          return;
        }
        BalfButton b = new BalfButton(name, 7);
        // Every click builds new "table" and "window" objects for the macro and shows any
        // exception in an error dialog.
        b.addActionListener((ActionEvent evt) -> {
            try {
              Map<String, ZPEType> vars = new HashMap<>();
              vars.put("table", new TableObject(runtime, ZPEKit.getGlobalFunction(runtime), table));
              vars.put("window", new WindowObject(runtime, ZPEKit.getGlobalFunction(runtime), window));
              ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, vars, false);
            } catch (Exception ex){
              JOptionPane.showMessageDialog(window, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
        macros.put(name, code);
        sidebarMacroButtons.add(b);
        sidebarMacroContainer.setVisible(true);
        sidebar.revalidate();
      };

      // Saving may rename the macro: the old name is dropped from the map, and the first sidebar
      // button labelled with the old name is relabelled and given a listener for the new code.
      // Without such a button, only the map changes.
      ZPEMacroInterface.SaveMacroButtonClickedListener saveMacroBtn = (String currentName, String code) -> {
        String name = JOptionPane.showInputDialog("Enter the macro name:", currentName);
        if(name == null){
          return;
        }
        if(!name.equals(currentName)){
          macros.remove(currentName);
        }
        for(Component c : sidebarMacroButtons.getComponents()){
          if(c instanceof BalfButton){
            BalfButton b = (BalfButton) c;
            if(b.getText().equals(currentName)){
              b.setText(name);
              // All old listeners are removed first, so a click runs only the saved code.
              for (ActionListener al : b.getActionListeners()) {
                b.removeActionListener(al);
              }
              b.addActionListener(runEvent -> {
                try {
                  Map<String, ZPEType> vars = new HashMap<>();
                  vars.put("table", new TableObject(runtime, ZPEKit.getGlobalFunction(runtime), table));
                  vars.put("window", new WindowObject(runtime, ZPEKit.getGlobalFunction(runtime), window));
                  ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, vars, false);
                } catch (Exception ex){
                  JOptionPane.showMessageDialog(window, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
              });
              break;
            }
          }
        }
        macros.put(name, code);
        sidebar.revalidate();
      };

      ZPEMacroInterface macroInterface = new ZPEMacroInterface(runtime, new ZPEObject[]{new TableObject(runtime, ZPEKit.getGlobalFunction(runtime), table), new WindowObject(runtime, ZPEKit.getGlobalFunction(runtime), window)}, macros);
      macroInterface.addAddNewMacroButtonListener(addMacroBtn);
      macroInterface.addSaveMacroButtonListener(saveMacroBtn);
      // The traverse action invalidates and repaints the table, so cell changes made from the
      // interface show at once.
      macroInterface.setTraverseAction(new Runnable() {
        @Override
        public void run() {
          table.invalidate();
          table.repaint();
        }
      });
      macroInterface.setVisible(true);
      macroInterface.setLocationRelativeTo(this);
    });

    // Rewrites the selected view column in place, ignoring case: "m" or "male" becomes "he", and
    // "f" or "female" becomes "she"; other values and empty cells stay. Each change is a separate
    // cell edit in the undo history.
    sexToPronoun.addActionListener(e -> {
      int col = table.getSelectedColumn();
      for(int i = 0; i < table.getRowCount(); i++){
        Object cell = table.getValueAt(i, col);
        if(cell != null){
          if(cell.toString().equalsIgnoreCase("m") || cell.toString().equalsIgnoreCase("male")){
            table.setValueAt("he",  i, col);
          } else if(cell.toString().equalsIgnoreCase("f") || cell.toString().equalsIgnoreCase("female")){
            table.setValueAt("she",  i, col);
          }
        }
      }
    });

    // The same kind of pass for pronouns, ignoring case: "he" becomes "him", "she" becomes "her"
    // and "they" becomes "them".
    subjectPronounToObjectPronoun.addActionListener(e -> {
      int col = table.getSelectedColumn();
      for(int i = 0; i < table.getRowCount(); i++){
        Object cell = table.getValueAt(i, col);
        if(cell != null){
          if(cell.toString().equalsIgnoreCase("he")){
            table.setValueAt("him",  i, col);
          } else if(cell.toString().equalsIgnoreCase("she")){
            table.setValueAt("her",  i, col);
          } else if(cell.toString().equalsIgnoreCase("they")){
            table.setValueAt("them",  i, col);
          }
        }
      }
    });

    setPrimaryKeyItem.addActionListener(c -> setPrimaryKey());

    // When a chart needs to be generated on a column
    generateChartOnColumnDataItem.addActionListener(e -> {
      // The chart is drawn from the selected view column and labelled with its name.
      ColumnChartView.showChart(table, table.getSelectedColumn(), table.getColumnName(table.getSelectedColumn()));
    });

    // When a chart needs to be generated on a row
    generateChartOnRowDataItem.addActionListener(e -> {
      ColumnSelectionDialog dialog = new ColumnSelectionDialog("Select the columns to generate a chart on:", this, table, true);
      dialog.setVisible(true);
      // The chosen columns, keyed by index, feed the row chart.
      Map<Integer, String> selectedColumns = dialog.getSelectedColumns();
      RowChartView.showChart(table, selectedColumns);
    });


    // --- Window Menu Listeners ---
    recordViewMenuItem.addActionListener(e -> {
      RecordViewDialog dialog = new RecordViewDialog(this, table);
      dialog.setVisible(true);
    });

    websiteItem.addActionListener(e -> {
      try {
        HelperFunctions.openWebsite("https://www.author-site.example/projects/education/etraxion/");
      } catch (URISyntaxException | IOException ex) {
        throw new RuntimeException(ex);
      }
    });

    // --- Help Menu Listener ---
    showOutputViewerItem.addActionListener(e -> {
      // A fresh viewer is opened on the collected output each time.
      outputViewer = new OutputViewer(outputLines);
      outputViewer.setVisible(true);
    });

    aboutItem.addActionListener(e -> showAbout());

    // The title bar shortcuts for report generation and the template editor exist only with the
    // custom UI.
    if(!useSystemUi){
      BalfTitleBar.rightPanelButton generateReports = new BalfTitleBar.rightPanelButton(new ImageIcon(Objects.requireNonNull(this.getClass().getResource("/files/reports.png"))));
      generateReports.setToolTipText("Generate Reports");
      generateReports.addActionListener(e -> generateReports());
      getTitleBar().addRightButton(generateReports);

      BalfTitleBar.rightPanelButton openTemplateEditor = new BalfTitleBar.rightPanelButton(new ImageIcon(Objects.requireNonNull(this.getClass().getResource("/files/template.png"))));
      openTemplateEditor.setToolTipText("Open template editor");
      openTemplateEditor.addActionListener(e -> {
        String[] headers = new String[table.getColumnCount()];
        for (int i = 0; i < table.getColumnCount(); i++) {
          headers[i] = table.getColumnName(i);
        }
        ReportTemplateEditor.open(this, headers);
      });
      getTitleBar().addRightButton(openTemplateEditor);
    }

    // Context menu listeners
    cutItemContextItem.addActionListener(e -> {
      table.copyTableSelectionToClipboard();
      table.deleteSelectedCells();
    });
    copyItemContextItem.addActionListener(e -> table.copyTableSelectionToClipboard());
    deleteItemContextItem.addActionListener(e -> {
      // Convert the selected view row to the model index before removing it
      int selectedRow = table.getSelectedRow();
      // Only the first selected row is deleted, after conversion to its model index; this removal
      // records no undo step.
      if (selectedRow != -1) {
        ((DefaultTableModel) table.getModel()).removeRow(table.convertRowIndexToModel(selectedRow));
      }
    });

    // The context item calls hideSelectedColumn, while the View menu item calls
    // hideSelectedColumns.
    hideColumnContextItem.addActionListener(e -> {
      if(table.getSelectedColumnCount() > 0){
        table.hideSelectedColumn();
        showAllHiddenColumnsItem.setEnabled(true);
      } else {
        JOptionPane.showMessageDialog(this, "You must selected a column.", "Invalid column selection", JOptionPane.WARNING_MESSAGE);
      }
    });


    // Context menu listener for the table
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        showPopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        showPopup(e);
      }

      // isPopupTrigger is true on press on some platforms and on release on others, so both events
      // are checked. The row under the pointer is selected first so the menu acts on it; a click
      // below the last row clears the selection.
      private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
          int row = table.rowAtPoint(e.getPoint());
          if (row >= 0 && row < table.getRowCount()) {
            table.setRowSelectionInterval(row, row); // Select the row under mouse
          } else {
            table.clearSelection(); // Clear selection if not over a row
          }
          popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    });

    // Add a KeyListener to the JTable
    table.addKeyListener(new KeyAdapter() {
      // Typing into a cell whose editor is a combo box picks an item. A digit picks that item
      // counting from 1, so "3" selects index 2; 0 or a number past the end of the list is
      // ignored.
      @Override
      public void keyTyped(KeyEvent e) {
        char keyChar = e.getKeyChar();

        // Check if the typed character is a digit (0-9)
        if (Character.isDigit(keyChar)) {
          // Get the currently selected row and column
          int selectedRow = table.getSelectedRow();
          int selectedCol = table.getSelectedColumn();

          // If a cell is selected and its editor is a JComboBox
          if (selectedRow != -1 && selectedCol != -1) {


            // editCellAt starts editing whatever the editor is; the event is consumed only when
            // the editor turns out to be a combo box.
            table.editCellAt(selectedRow, selectedCol);
            Component editor = table.getEditorComponent();
            if (editor instanceof JComboBox) {
              JComboBox<?> comboBox = (JComboBox<?>) editor;
              int index = Character.getNumericValue(keyChar);

              // Ensure the index is valid (1 to itemCount)
              if (index > 0 && index <= comboBox.getItemCount()) {
                // selectedIndex is 0-based, so subtract 1
                comboBox.setSelectedIndex(index - 1);
              }

              // It's often good practice to re-focus the component after a selection change
              comboBox.requestFocusInWindow();

              // Consume the event so the keystroke isn't processed by the default editor
              // which might clear the selection or start editing.
              e.consume();
            }
          }
        } else if (Character.isAlphabetic(keyChar)) {
          String code = (keyChar + "").toUpperCase();
          int selectedRow = table.getSelectedRow();
          int selectedCol = table.getSelectedColumn();

          if (selectedRow != -1 && selectedCol != -1) {

            table.editCellAt(selectedRow, selectedCol);
            Component editor = table.getEditorComponent();
            if (editor instanceof JComboBox) {
              JComboBox<?> comboBox = (JComboBox<?>) editor;
              // Select the item whose text starts with the typed letter
              int index = 0;
              // Every item is checked, so the last item starting with the letter wins: with
              // "Apple", "Avocado" and "Banana", typing "a" selects "Avocado".
              for (int i = 0; i < comboBox.getItemCount(); i++) {
                Object item = comboBox.getItemAt(i);
                if (item != null) {
                  String itemText = item.toString();
                  if (itemText.toLowerCase().startsWith(code.toLowerCase())) {
                    comboBox.setSelectedIndex(index);
                  }
                }
                index++;
              }

              // It's often good practice to re-focus the component after a selection change
              comboBox.requestFocusInWindow();

              // Consume the event so the keystroke isn't processed by the default editor
              // which might clear the selection or start editing.
              e.consume();
            }
          }
        }
      }
    });

    // Add support for the delete key and backspace key to remove the contents of selected cells
    table.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (table.isEditing()) {
          return;
        }

        // With Meta held, the key is left to the Cmd+Backspace binding that deletes columns.
        // Clearing is skipped while a cell editor is active, so the key is left to the editor. The
        // selected view indices go through the table, so only the cells shown are cleared.
        if ((e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) && !e.isMetaDown()) {
          int[] selectedRows = table.getSelectedRows();
          int[] selectedCols = table.getSelectedColumns();

          for (int row : selectedRows) {
            for (int col : selectedCols) {
              // Each selected view cell is set to null through the table, and each one that held a
              // value becomes its own undo step.
              table.setValueAt(null, row, col);
            }
          }
          e.consume();
        }
      }
    });

    // Add a selection listener to detect when cells are selected or deselected
    table.getSelectionModel().addListSelectionListener(e -> {
      // Ensure we are handling the final selection state
      if (!e.getValueIsAdjusting()) {
        // The selection enables or disables Edit Column Data, column deletion and entry removal.
        // With the custom UI, the footer also shows the selected row's key, with "Filter Applied"
        // in front while the sorter has a filter from the search box or the Filter window.
        int selectedRow = table.getSelectedRow();
        int selectedCol = table.getSelectedColumn();

        editColumnData.setEnabled(selectedCol > -1);
        deleteSelectedColumnsItem.setEnabled(selectedCol != -1);
        removeSelectedEntriesItem.setEnabled(selectedRow != -1);

        if(!useSystemUi){
          if (selectedRow != -1) {
            if(sorter.getRowFilter() == null){
              getFooter().setStatusText("🔑 " + table.getRowId(selectedRow));
            } else {
              getFooter().setStatusText("Filter Applied | 🔑 " + table.getRowId(selectedRow));
            }

          }
        }
      }
    });

    // The undo service needs both tableModel and table, so it starts only after both exist.
    startUndoService();

    // A theme saved through Choose a Theme is restored; if the file fails to load, the error is
    // ignored and no theme is applied.
    if(new File(themePath).exists()){
      try{
        setTheme(UITheme.loadFromFile(themePath));
        chooseATheme.setText("Remove current Theme");
      } catch (Exception ignored){
      }
    }


    // The finished menu bar, which now holds every menu and the search box, is installed again
    // using the same choice as above.
    if(HelperFunctions.isMac() && useMacMenuBar){
      setJMenuBar(menuBar.toJMenuBar());
    } else {
      setMenu(menuBar);
    }

    } catch (Throwable t){
      t.printStackTrace();
      JOptionPane.showMessageDialog(null, t.toString(), "Startup error", JOptionPane.ERROR_MESSAGE);
    }
  }



  /**
   * Rebuilds both recent file menus, the window's submenu and the taskbar's AWT menu, from the
   * manager's list each time, clearing old entries first so none repeat. Each entry shares one
   * listener, which asks about unsaved changes, records the path again with addRecentFile and
   * opens it.
   */
  private void updateRecentFiles(){
    recentItems.removeAll();
    recentFiles.removeAll();
    for (String filePath : recentFilesManager.getRecentFiles()) {
      BalfMenuBar.MenuItem item = new BalfMenuBar.MenuItem(filePath, menuBar);
      MenuItem menuItem = new MenuItem(filePath);
      ActionListener openRecent = (ActionEvent e) -> {
        if(!saveChangesFirst()){
          return;
        }
        recentFilesManager.addRecentFile(filePath);
        openFile(filePath);
      };
      item.addActionListener(openRecent);
      menuItem.addActionListener(openRecent);

      recentFiles.add(item);
      recentItems.add(menuItem);
    }
    // The submenu is hidden while the list is empty.
    recentFiles.setVisible(!recentFilesManager.getRecentFiles().isEmpty());

  }


  /**
   * Labels the Undo and Redo items with the name of the next step. UndoManager puts a prefix
   * before the name, so "Cell Edit" arrives as "Undo Cell Edit"; the prefix is removed and added
   * back, which gives "Undo Cell Edit". The null checks let this run before the items exist.
   */
  private void updateUndoMenuItem() {
    if(undoMenuItem == null) return;
    // Update the menu item text based on the UndoManager state
    if (undoManager.canUndo()) {
      undoMenuItem.setEnabled(true);
      undoMenuItem.setText("Undo " + undoManager.getUndoPresentationName().replace("Undo ", ""));
    } else {
      undoMenuItem.setEnabled(false);
      undoMenuItem.setText("Undo");
    }
    // Update the menu item text based on the UndoManager state
    if(redoMenuItem == null) return;
    if (undoManager.canRedo()) {
      redoMenuItem.setEnabled(true);
      redoMenuItem.setText("Redo " + undoManager.getRedoPresentationName().replace("Redo ", ""));
    } else {
      redoMenuItem.setEnabled(false);
      redoMenuItem.setText("Redo");
    }
  }

  /**
   * Tracks the value a cell had before an edit and records an undoable "Cell Edit" when the model
   * reports a changed value, on the same UndoManager that drives the Undo/Redo menu items.
   */
  private void startUndoService(){
    // Each cell written, also by a paste, a duplicate or a macro, records the value that its
    // write replaced (kept by tableModel) as the old value.

    // B. Listener that adds the edit to the UndoManager *after* the change is committed

    tableModel.addTableModelListener(e -> {
      // Ensure it's an UPDATE event
      if (e.getType() == TableModelEvent.UPDATE && !replayingCellEdit) {

        // A single-cell write reports one row and a column index. Whole-row updates report column
        // -1 and structure changes report row -1, so the bounds check drops events from
        // setDataVector and similar calls.
        final int row = e.getFirstRow();
        final int col = e.getColumn();

        if (row < 0 || col < 0 || row >= tableModel.getRowCount() || col >= tableModel.getColumnCount()) {
          return;
        }

        // A calculated column's recomputation is no user edit: undoing the edit recomputes it.
        int viewCol = table.convertColumnIndexToView(col);
        // A calculated column is recognised through its view position, because getColumnData is
        // indexed by view column.
        if (viewCol > -1 && viewCol < table.getColumnData().size() && table.getColumnData().get(viewCol).getType() == DataTable.ColumnType.CALCULATED) {
          return;
        }

        final Object newValue = tableModel.getValueAt(row, col);
        final Object oldValue = replacedCellValue;

        // Writing the same value, such as "A" over "A", records nothing.
        if (!Objects.equals(oldValue, newValue)) {
          undoManager.addEdit(new AbstractUndoableEdit() {
            final Object before = oldValue;
            final Object after = newValue;

            @Override
            public void undo() throws CannotUndoException {
              super.undo();
              // The flag stops this write from being recorded as a new edit; recording it would
              // make UndoManager discard the steps waiting to be redone.
              replayingCellEdit = true;
              try {
                // The row and column are stored as model indices and converted to view indices at
                // replay, so a later sort or column move does not send the value to the wrong
                // cell.
                table.setValueAt(before, table.convertRowIndexToView(row), table.convertColumnIndexToView(col));
              } finally {
                replayingCellEdit = false;
              }
            }

            @Override
            public void redo() throws CannotRedoException {
              super.redo();
              replayingCellEdit = true;
              try {
                table.setValueAt(after, table.convertRowIndexToView(row), table.convertColumnIndexToView(col));
              } finally {
                replayingCellEdit = false;
              }
            }

            @Override
            public String getPresentationName() {
              return "Cell Edit";
            }
          });

          // The Undo label is refreshed right away, so it names the new step.
          updateUndoMenuItem();
        }
      }
    });


    // C. Keyboard shortcuts for Undo (Cmd/Ctrl + Z) and Redo (Cmd/Ctrl + Y)
    InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap am = table.getActionMap();

    // The table's shortcuts act on the same history as the Edit menu items.
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Undo");
    am.put("Undo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (undoManager.canUndo()) {
          undoManager.undo();
        }
      }
    });

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Redo");
    am.put("Redo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (undoManager.canRedo()) {
          undoManager.redo();
        }
      }
    });
  }

  /**
   * Asks for a location, adding ".db" when the name does not end with it in any case, then saves.
   * On success, the recent list records the .pdb path when a password is set, because saveFile
   * then writes the encrypted copy there: "/data/report.db" is listed as "/data/report.pdb".
   */
  private void saveAs(){
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Save File");
    fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("eTraxion Database Files (*.db)", "db"));
    int result = fileChooser.showSaveDialog(null);
    if (result == JFileChooser.APPROVE_OPTION) {
      File selectedFile = fileChooser.getSelectedFile();
      if (!selectedFile.getName().toLowerCase().endsWith(".db")) {
        selectedFile = new File(selectedFile.getAbsolutePath() + ".db");
      }
      String fullPath = selectedFile.getAbsolutePath();
      // Process the file path as needed
      boolean r = saveFile(fullPath);

      if(r){
        recentFilesManager.addRecentFile(password != null ? fullPath.replace(".db", ".pdb") : fullPath);
        updateRecentFiles();
        JOptionPane.showMessageDialog(this, "Successfully saved file.");
      }
    }
  }

  /**
   * Opens an editor on the GUI properties file, read fresh from disk for the dialog. If reading
   * fails, an error message is shown instead.
   */
  private void editeTraxionSettings(){
    try{
      // Create a JOptionPane to display the properties editor
      JOptionPane op = new JOptionPane(
              new BalfPropertiesManager(solnotra.HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties"), new File(eTraxion.INSTALL_PATH + "/gui.properties")).getContentPane(),
              JOptionPane.PLAIN_MESSAGE,
              JOptionPane.PLAIN_MESSAGE,
              null,
              new String[0]);

      // Create a JDialog for the JOptionPane
      JDialog dlg = op.createDialog(_this, "Manage eTraxion Properties");
      // The dialog is application modal and 800 by 500 pixels; the properties are read again only
      // after it closes.
      dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      dlg.setSize(800, 500);
      dlg.setLocationRelativeTo(_this);

      // Display the dialog
      dlg.setVisible(true);
      // The saved edits replace the settings held here, which are written back later.
      guiProperties = solnotra.HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "/gui.properties");
    } catch(IOException ex){
      JOptionPane.showMessageDialog(_frame, "An error was encountered whilst trying to open the eTraxion properties file.", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Quits the program after the unsaved-changes check; cancelling there keeps the window open.
   */
  private void exitEvent(){
    // If there are changes
    if(!saveChangesFirst()){
      return;
    }
    System.exit(0);
  }

  /**
   * With unsaved changes, asks whether to save them first. Returns false when the user cancels,
   * or when the chosen save is cancelled or fails, so the caller keeps the table.
   */
  private boolean saveChangesFirst(){
    if(table.hasChanges()){
      int result = JOptionPane.showConfirmDialog(this, "Do you want to save your changes?", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION);
      if(result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION){
        return false;
      }
      // Choosing No skips this branch and returns true without saving, so the caller drops the
      // changes.
      if(result == JOptionPane.YES_OPTION){
        if(currentFile != null){
          saveFile(currentFile);
        } else {
          saveAs();
        }
        // The answer comes from the table itself: a save that was cancelled or failed leaves
        // changes behind, so false is returned.
        return !table.hasChanges();
      }
    }
    return true;
  }

  /**
   * Builds the About text from the build version, date and time of the program and of its script
   * engine, and shows it with a button that opens the project website.
   */
  private void showAbout(){

    String msg = "";

    msg += "eTraxion version 1.1.3." + eTraxion.getBuildVersion() + " [" + "Cotton" + "]\n";
    msg += "Built on: " + eTraxion.getBuildDate() + " at " + eTraxion.getBuildTime() + "\n";
    msg += "Copyright S Doe 2025 - 2026\n";
    msg += "\n";
    msg += "Powered by: \n";
    msg += "ZPE version 1.14.6." + ZPECore.getBuildVersion() + " [" + "St Andrewgate"  + "]\n";
    msg += "Built on: " + ZPECore.getBuildDate() + " at " + ZPECore.getBuildTime() + "\n";
    msg += "Copyright Sam D Doe 2011 - 2026";
    msg += "\n\n";
    msg += "For more information visit\nhttps://www.author-site.example/projects/education/etraxion/";


    BalfButton btnVisitWebsiteButton = new BalfButton("Visit website", 15);
    btnVisitWebsiteButton.addActionListener(e -> {
      try {
        HelperFunctions.openWebsite("https://www.author-site.example/projects/education/etraxion/");
      }catch (Exception ex){
        JOptionPane.showMessageDialog(this.getContentPane(), "Could not open the author-site.example website", "Failure", JOptionPane.ERROR_MESSAGE);
      }
    });


    JOptionPane op = new JOptionPane(
            new BalfAboutDialog("eTraxion", msg, btnVisitWebsiteButton).getContentPane(),
            JOptionPane.PLAIN_MESSAGE,
            JOptionPane.PLAIN_MESSAGE,
            logoFull,
            new String[]{});
    JDialog dlg = op.createDialog(this, "About eTraxion");
    dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL); // Prevent interaction with other windows
    dlg.setVisible(true);
  }


  private void switchOnDarkMode(){
    BalfLafManager.getInstance().toggleDarkMode(true);
  }

  private void switchOffDarkMode(){
    BalfLafManager.getInstance().toggleDarkMode(false);
  }


  /**
   * Asks for a .docx path, adding the extension when missing, and then for the columns to include.
   * If the column dialog returns null, an error is shown and nothing is written.
   */
  void generateReports(){
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Save File");
    fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"));
    int result = fileChooser.showSaveDialog(null);
    if (result == JFileChooser.APPROVE_OPTION) {
      File selectedFile = fileChooser.getSelectedFile();
      if (!selectedFile.getName().toLowerCase().endsWith(".docx")) {
        selectedFile = new File(selectedFile.getAbsolutePath() + ".docx");
      }
      String fullPath = selectedFile.getAbsolutePath();

      ColumnSelectionDialog dialog = new ColumnSelectionDialog("Select columns to include in the report:", this, table, true);
      dialog.setVisible(true);

      Map<Integer, String> selectedColumns = dialog.getSelectedColumns();
      // The export runs only when columns were chosen; the written file is then opened where the
      // desktop supports it, and a failure to open it is ignored.
      if(selectedColumns != null){
        ReportGenerator.exportTableToWord(template, table, new File(fullPath), selectedColumns, table.getColumnData());
        if(Desktop.isDesktopSupported()) {
          try {
            Desktop.getDesktop().open(new File(fullPath));
          } catch (IOException ignored) {
          }
        }
      } else{
        JOptionPane.showMessageDialog(_frame, "No columns were picked.", "Failure", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * A single report view is created once and reused; later calls only change its content.
   */
  private void openReportView(){
    String report = "No row selected";
    // Passes the view row to the generator, as the popup handler does.
    if(table.getSelectedRow() > -1){
      report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table, table.getColumnData());
    }
    if(linkedReporter == null){
      linkedReporter = new ReportView(this, report);
      linkedReporter.setVisible(true);
    } else {
      linkedReporter.setContent(report);
      linkedReporter.setVisible(true);
    }
  }

  /**
   * Replaces the current macros with those in the file's "macros" table, reading its macro_id and
   * code columns. The sidebar and the map are cleared first, so no macros of the previous file
   * remain; if the query fails, the error goes to standard error and no macros are shown.
   */
  private void loadMacros(Connection conn2){
    sidebarMacroContainer.setVisible(false);
    sidebarMacroButtons.removeAll();
    macros.clear();
    try(Statement stmt = conn2.createStatement()){
      try(ResultSet rs = stmt.executeQuery("SELECT * FROM macros")){

        // One runtime serves all buttons for building the table and window objects; each click
        // interprets the code in a fresh runtime.
        ZPERuntimeEnvironment z = new ZPERuntimeEnvironment(3);

        // Create a sidebar button for each stored macro
        while (rs.next()) {
          String macroName = rs.getString("macro_id");
          String code = rs.getString("code");
          BalfButton b = new BalfButton(macroName, 7);
          b.addActionListener((ActionEvent evt) -> {
            try {
              Map<String, ZPEType> vars = new HashMap<>();
              vars.put("table", new TableObject(z, ZPEKit.getGlobalFunction(z), table));
              vars.put("window", new WindowObject(z, ZPEKit.getGlobalFunction(z), this));
              ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, vars, false);
            } catch (Exception ex){
              JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
          });
          macros.put(macroName, code);
          sidebarMacroContainer.setVisible(true);
          sidebarMacroButtons.add(b);
          sidebarMacroButtons.revalidate();
        }
      }
    } catch (SQLException e){
      System.err.println(e.getMessage());
    }
  }

  /**
   * Open the file
   */
  public void openFrom() {


    // If there are changes
    if(!saveChangesFirst()){
      return;
    }

    // The chooser accepts plain .db and protected .pdb files, and openFile tells them apart by
    // extension.
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Open File");
    fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("eTraxion Database Files (*.db, *.pdb)", "db", "pdb"));
    int result = fileChooser.showOpenDialog(null);
    if (result == JFileChooser.APPROVE_OPTION) {
      File selectedFile = fileChooser.getSelectedFile();
      String filePath = selectedFile.getAbsolutePath();
      // Process the file path as needed
      openFile(filePath);
    }
  }

  /**
   * Loads a file into the current table and does nothing when the path does not exist, such as a
   * recent file that has been moved. A .db file is read directly; a .pdb file is decrypted with
   * the entered password into a temporary database, which is deleted afterwards, even after a
   * failure. Any other extension shows an error.
   */
  void openFile(String filePath) {
    if (!new File(filePath).exists()) {
      return;
    }
    try {
      String name = null;
      if (filePath.endsWith(".db")) {
        try (Connection conn = eTraxionHelperFunctions.getConnection(filePath)) {
          eTraxionHelperFunctions.initialiseDatabase(conn);
          loadMacros(conn);
          name = eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
        }
        // A plain file is saved plain again.
        password = null;
      } else if (filePath.endsWith(".pdb")) {
        String tmpPassword = "";
        PasswordEntryDialog dialog = new PasswordEntryDialog(null);
        dialog.setVisible(true);
        if (!dialog.isConfirmed()) {
          return;
        }
        tmpPassword = dialog.getPassword();
        File tmpFile = new File(eTraxion.INSTALL_PATH + "/tmp.db");
        try {
          byte[] content = FileHelperFunctions.readFile(filePath);
          // The password is padded with the same call as in saveFile, so the key matches the one
          // used to encrypt the file.
          byte[] decrypted = (byte[]) HelperFunctions.readEncryptedObject(content, HelperFunctions.padString(tmpPassword, 16));
          FileHelperFunctions.writeByteFile(tmpFile.getAbsolutePath(), decrypted);
          try (Connection conn = eTraxionHelperFunctions.getConnection(tmpFile.getAbsolutePath())) {
            // Initialize DB if not exists
            eTraxionHelperFunctions.initialiseDatabase(conn);
            loadMacros(conn);
            // Load generic table data, using the connection
            name = eTraxionHelperFunctions.loadGenericTableData(conn, this, tableModel, table);
          }
          // The next save of this file encrypts it again with the same password.
          password = tmpPassword;
        } finally {
          if (tmpFile.exists()) {
            tmpFile.delete();
          }
        }
      } else {
        JOptionPane.showMessageDialog(this, "Error. Opening this file was unsuccessful. This file could have a different format to the data format (error 0x1).", "Error opening file.", JOptionPane.ERROR_MESSAGE);
        return;
      }
      // These steps run only after the file has loaded without an exception; any exception jumps
      // to the error message below.
      table.autoResizeColumnWidths();
      table.removeToLastRow();
      if (name != null) {
        setReportName(name);
      }
      // Connect the file watcher
      FileWatcherThread watcher = new FileWatcherThread(Paths.get(new File(filePath).getParent()), filePath);
      // A watcher thread on the file's folder is started each time a file is opened.
      watcher.start();
      // Update recent files
      recentFilesManager.addRecentFile(filePath);
      updateRecentFiles();
      // Reset UI states
      hideColumnContextItem.setEnabled(false);
      // Hidden column state is reset, because the loaded table shows all its columns.
      hideColumnItem.setEnabled(false);
      showAllHiddenColumnsItem.setEnabled(false);
      table.clearHiddenColumns();
      table.reload();
      // currentFile is set last, so it changes only when every earlier step succeeded.
      currentFile = filePath;
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, "Error opening file: " + e.getMessage(), "Error opening file.", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The dialog starts with the current key columns ticked, found by name; a cancelled dialog or an
   * empty choice keeps the old keys.
   */
  private void setPrimaryKey(){
    ArrayList<Integer> selected = new ArrayList<>();
    for(String s : table.getPrimaryKeyColumns()){
      selected.add(table.findColumn(s));
    }
    ColumnSelectionDialog c = new ColumnSelectionDialog("Select the keys to compose the unique key from:", this, table, selected, false);
    c.setVisible(true);
    ArrayList<String> selectedColumns = new ArrayList<>();

    if(c.getSelectedColumns() != null && !c.getSelectedColumns().isEmpty()){
      for(Map.Entry<Integer, String> col : c.getSelectedColumns().entrySet()) {
        selectedColumns.add(col.getValue());
      }
      table.setPrimaryKeyColumns(selectedColumns, false);
    }
  }

  /**
   * Save the file
   *
   * @return whether the file was saved or not
   */
  boolean saveFile(String fullPath){
    // Reject the save operation if there are no columns
    if(table.getColumnData().isEmpty()){
      // Saving a table without columns is refused before anything is written.
      JOptionPane.showMessageDialog(this, "Error saving the file as there is nothing in it.", "Error saving file", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // A table without key columns asks for them first; the save goes ahead even if that dialog is
    // cancelled.
    if(table.getPrimaryKeyColumns() == null || table.getPrimaryKeyColumns().isEmpty()){
      setPrimaryKey();
    }
    // Define the target file path
    File targetFile = new File(fullPath);
    // Define a local temporary file in the same directory as the final target
    File tempFile = new File(fullPath + ".tmp");
    // If a password is required, change the temp file to the install directory
    if (password != null) {
      // A plain save builds the database next to the target, "report.db.tmp" for "report.db", so
      // the move below can stay within one folder. An encrypted save builds it as tmp.db in the
      // install folder.
      tempFile = new File(eTraxion.INSTALL_PATH + "/tmp.db");
    }
    // Ensure no previous temp file exists
    if (tempFile.exists()) {
      // A leftover temp file is deleted first, so the database is built from empty.
      tempFile.delete();
    }
    // 1. Save data to the temporary file via the connection
    try (Connection conn = eTraxionHelperFunctions.getConnection(tempFile.getAbsolutePath())) {
      // Initialize/Update the schema
      eTraxionHelperFunctions.initialiseDatabase(conn);
      // Save the full table structure and data to the connection
      eTraxionHelperFunctions.saveCellsTableFullRebuild(
              this.getTitleBar() != null ? this.getTitleBar().getLabelText() : getTitle(),
              table,
              conn,
              table.getFullColumnData()
      );
      // Save macros and settings
      eTraxionHelperFunctions.saveMacros(conn, macros);
      // Macros and the template are stored in the same database, so reopening the file restores
      // both the sidebar buttons and the report template.
      eTraxionHelperFunctions.saveSetting(conn, "template", template);

    } catch (SQLException e) {
      // On an SQL failure, only the install folder's temp file is deleted here; a plain save's
      // .tmp file is removed by the delete at the start of the next save.
      if (password != null) {
        tempFile.delete();
      }
      JOptionPane.showMessageDialog(this, "SQL exception " + e.getMessage(), "Error saving file.", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // 2. Handle Encryption (if needed) and Final File Move
    if (password != null) {
      // The whole database file is encrypted in memory and written to the .pdb path, so
      // "/data/report.db" becomes "/data/report.pdb" and no .db file is written there.
      try {
        // Read the local temp file content
        byte[] content = FileHelperFunctions.readFile(tempFile.getAbsolutePath());
        // Encrypt the content
        byte[] encrypted = HelperFunctions.writeEncryptedObject(content, HelperFunctions.padString(password, 16));
        // Write the encrypted content directly to the final target path (.pdb)
        FileHelperFunctions.writeByteFile(fullPath.replace(".db", ".pdb"), encrypted);
        // Cleanup: Delete the temporary local file
        tempFile.delete();
        // currentFile keeps the .db path, so the next save encrypts to the same .pdb file again.
        currentFile = fullPath;
        table.clearUpdatedRows();
        return true; // Success with encryption
      } catch (Exception e) {
        tempFile.delete();
        JOptionPane.showMessageDialog(this, "Could not write the protected file: " + e.getMessage(), "Error saving file", JOptionPane.ERROR_MESSAGE);
        return false;
      }
    } else {
      // No password: Perform the standard atomic file move (save .tmp over .db)
      try {
        // The move replaces the old file in one step where the file system supports it.
        Files.move(
                tempFile.toPath(),
                targetFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
        );
      } catch (Exception atomicFailed) {
        // Fallback when an atomic move is not possible
        try {
          // Without atomic move support, a plain replacing move is tried; if that fails too, the
          // error is shown and the old file stays.
          Files.move(
                  tempFile.toPath(),
                  targetFile.toPath(),
                  StandardCopyOption.REPLACE_EXISTING
          );
        } catch (Exception e) {
          JOptionPane.showMessageDialog(
                  this,
                  "Could not replace the old file: " + e.getMessage(),
                  "Error saving file",
                  JOptionPane.ERROR_MESSAGE
          );
          return false; // Failure: temp file not replaced
        }
      }
    }
    // --- Finalization ---
    currentFile = fullPath;
    // Clearing the updated rows after a successful save is what saveChangesFirst sees as no
    // pending changes.
    table.clearUpdatedRows();
    return true;
  }


  /**
   * Refreshes two views of the selection. The floating map preview shows only when a row and a
   * column are selected, Show Map Previews is ticked, and the column's editor is a
   * DefaultCellEditor holding a MapComboBox; in every other case, an existing window is hidden.
   * Then an open report view gets the report for the selected row.
   */
  private void updateReporter() {
    int selectedRow = table.getSelectedRow();
    int selectedCol = table.getSelectedColumn();

    if (selectedRow != -1 && selectedCol != -1 && showMapPreview != null && showMapPreview.isSelected()) {
      TableColumn column = table.getColumnModel().getColumn(selectedCol);
      TableCellEditor editor = column.getCellEditor();

      if (editor instanceof DefaultCellEditor) {
        Component comp = ((DefaultCellEditor) editor).getComponent();

        if (comp instanceof DataTable.MapComboBox) {
          JComboBox<String> comboBox = (JComboBox<String>) comp;

          // selected stays -1 when no item matches the cell's text; a null cell throws inside the
          // try and is skipped in the same way.
          int selected = -1;
          DataTable.DataColumn d = table.getColumnData().get(selectedCol);
          ZPEMap data = (ZPEMap) d.getJsonData();

          for(int i = 0; i < data.size(); i++){
            try {
              String v = Objects.requireNonNull(table.getValueAt(selectedRow, selectedCol)).toString();
              if(comboBox.getItemAt(i).equals(v)){
                selected = i;
                break;
              }
            } catch (Exception ignored){
            }
          }

          // Each map key is paired with its value rendered as a template for the selected row, so
          // the preview shows the finished text of each option.
          HashMap<String, String> colData = new HashMap<>();
          HashMap<Integer, ZPEType> columData = ReportGenerator.parseColumnData(table.getColumnData());
          for (ZPEType s : data) {
            colData.put(s.toString(), ReportGenerator.parseTemplate(data.get(s).toString(), table, table.getSelectedRow(), columData));
          }


          // The window is created once; later calls only give it new options and the matching
          // index.
          if(floatingOptionsWindow == null){
            floatingOptionsWindow = new MapViewSelector(this, table, colData, selected);
          } else {
            floatingOptionsWindow.setOptions(colData, selected);
          }
          floatingOptionsWindow.setVisible(true);
          floatingOptionsWindow.setAlwaysOnTop(true);
        } else {
          if(floatingOptionsWindow != null) {
            floatingOptionsWindow.setVisible(false);
          }
        }
      } else {
        if(floatingOptionsWindow != null) {
          floatingOptionsWindow.setVisible(false);
        }
      }
    } else {
      if(floatingOptionsWindow != null) {
        floatingOptionsWindow.setVisible(false);
      }
    }

    if(linkedReporter != null){
      String report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table, table.getColumnData());
      if(linkedReporter != null){
        linkedReporter.setContent(report);
        if(!linkedReporter.isVisible()){
          linkedReporter.setVisible(true);
        }
      }
    }

  }

  /**
   * Writes the properties only when something was changed through setProperty; Properties.store
   * adds the given comment line and a timestamp, and any failure is logged.
   */
  public void saveGUISettings(Properties props){
    // Only if the properties file has changed
    if(propertiesChanged){
      String path = eTraxion.INSTALL_PATH + "gui.properties";
      try {
        OutputStream output = new FileOutputStream(path);
        props.store(output, "This is a list of properties for the ZPE GUI editor and can be modified manually.");
      } catch (Exception e){
        ZPECore.log("Error saving GUI settings. " + e.getMessage());
      }
    }

  }

  /**
   * Stores the window's normal size and position rather than its maximised bounds, plus a separate
   * MAXIMISED flag, then writes the settings.
   */
  public void closeUp(){
    setProperty("HEIGHT", ""+_frame.getNormalFrameSize().getHeight());
    setProperty("WIDTH", ""+_frame.getNormalFrameSize().getWidth());
    setProperty("XPOS", ""+_frame.getNormalFrameLocation().getX());
    setProperty("YPOS", ""+_frame.getNormalFrameLocation().getY());
    if(isMaximised()){
      setProperty("MAXIMISED", "true");
    } else {
      setProperty("MAXIMISED", "false");
    }
    saveGUISettings(guiProperties);
  }

  /**
   * Shows the report name in the title bar, or in the window title with the System UI.
   */
  void setReportName(String name){
    if(getTitleBar() != null){
      getTitleBar().setLabelText(name);
    } else {
      setTitle(name);
    }
  }

  /**
   * Every change goes through here, so saveGUISettings knows there is something to write.
   */
  public void setProperty(String name, String value){
    guiProperties.setProperty(name, value);
    propertiesChanged = true;
  }

  /**
   * Builds the preview window on first use and reuses it afterwards. The window cannot take focus,
   * so the keyboard stays with the table, and its background is fully transparent, so only the
   * painted rounded panel shows.
   */
  private void showReportPreviewPopup(String report, Point screenLocation) {
    if (hoverReportPreviewWindow == null) {
      hoverReportPreviewWindow = new JWindow(this);
      hoverReportPreviewWindow.setFocusableWindowState(false);
      hoverReportPreviewWindow.setAlwaysOnTop(false);
      hoverReportPreviewWindow.setBackground(new Color(0, 0, 0, 0));

      // The panel paints a white rounded rectangle with an 18-pixel corner arc and a light grey
      // outline; because it is not opaque, the corners stay see-through.
      JPanel roundedPanel = new JPanel(new BorderLayout()) {
        @Override
        protected void paintComponent(Graphics g) {
          Graphics2D g2 = (Graphics2D) g.create();
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          int arc = 18;
          g2.setColor(new Color(255, 255, 255));
          g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
          g2.setColor(new Color(200, 200, 200));
          g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
          g2.dispose();
        }
      };
      roundedPanel.setOpaque(false);
      roundedPanel.setBorder(BorderFactory.createEmptyBorder(14, 18, 18, 22));

      hoverReportPreviewPane = new JEditorPane();
      hoverReportPreviewPane.setContentType("text/html");
      hoverReportPreviewPane.setEditable(false);
      hoverReportPreviewPane.setOpaque(false);
      hoverReportPreviewPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      hoverReportPreviewPane.putClientProperty("JEditorPane.honorDisplayProperties", true);
      hoverReportPreviewPane.setFont(new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 12));

      JScrollPane scrollPane = new JScrollPane(hoverReportPreviewPane);
      scrollPane.setBorder(BorderFactory.createEmptyBorder());
      scrollPane.setOpaque(false);
      scrollPane.getViewport().setOpaque(false);
      scrollPane.getVerticalScrollBar().setOpaque(false);
      scrollPane.getHorizontalScrollBar().setOpaque(false);
      scrollPane.setPreferredSize(new Dimension(520, 170));
      roundedPanel.add(scrollPane, BorderLayout.CENTER);

      hoverReportPreviewWindow.setContentPane(roundedPanel);
    }

    // The caret moves back to the start, so the preview opens scrolled to the top.
    hoverReportPreviewPane.setText(toHtmlReportPreview(report));
    hoverReportPreviewPane.setCaretPosition(0);
    // pack lays out the window first, so the pane's preferred size is known for the sizing below.
    hoverReportPreviewWindow.pack();

    // The width is the pane's preferred width plus 40, kept between 360 and 560; the height is its
    // preferred height plus 36, kept between 90 and 260. A preferred size of 200 by 300 gives a
    // width of 240, raised to 360, and a height of 336, lowered to 260.
    int preferredWidth = Math.min(560, Math.max(360, hoverReportPreviewPane.getPreferredSize().width + 40));
    int preferredHeight = Math.min(260, Math.max(90, hoverReportPreviewPane.getPreferredSize().height + 36));
    hoverReportPreviewWindow.setSize(preferredWidth, preferredHeight);

    // The popup sits 16 pixels right of and below the anchor, and flips to the left or above when
    // it would pass the right or bottom edge of the window's screen. On a 1920-pixel-wide screen
    // starting at x 0, an anchor at x 1700 with a width of 360 would end at 2076, so x becomes
    // 1700 - 360 - 16 = 1324.
    int x = screenLocation.x + 16;
    int y = screenLocation.y + 16;

    GraphicsConfiguration gc = getGraphicsConfiguration();
    if (gc != null) {
      Rectangle screenBounds = gc.getBounds();
      Dimension popupSize = hoverReportPreviewWindow.getSize();
      if (x + popupSize.width > screenBounds.x + screenBounds.width) {
        x = screenLocation.x - popupSize.width - 16;
      }
      if (y + popupSize.height > screenBounds.y + screenBounds.height) {
        y = screenLocation.y - popupSize.height - 16;
      }
    }

    hoverReportPreviewWindow.setLocation(x, y);
    hoverReportPreviewWindow.setVisible(true);
  }

  private void hideReportPreviewPopup() {
    if (hoverReportPreviewWindow != null) {
      hoverReportPreviewWindow.setVisible(false);
    }
  }

  /**
   * Turns a report into the HTML shown in the preview, with null becoming empty text. Text that
   * already starts with "<html", ignoring case and leading spaces, goes into the body as it is.
   * Other text is escaped, with "&" handled first so the entities added after it are not escaped
   * again: "A<B & C\nD" becomes "A&lt;B &amp; C<br>D".
   */
  private String toHtmlReportPreview(String report) {
    if (report == null) {
      report = "";
    }

    boolean alreadyHtml = report.trim().toLowerCase().startsWith("<html");
    if (!alreadyHtml) {
      report = report.replace("&", "&amp;")
              .replace("<", "&lt;")
              .replace(">", "&gt;")
              .replace("\n", "<br>");
    }

    // The wrapper sets the font, size, colour and line spacing for the whole preview.
    return "<html><body style='font-family:\"Instrument Sans\", sans-serif; font-size:12px; color:#2b2b2b; margin:0; padding:0;'>"
            + "<div style='line-height:1.35;'>" + report + "</div>"
            + "</body></html>";
  }
}
