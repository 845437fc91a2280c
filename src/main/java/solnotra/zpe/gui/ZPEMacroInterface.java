/*
 * Provides a Swing window for writing, saving and running scripts against a runtime environment
 * and a set of linked objects, with a project tree on the left and an editor above an output pane
 * on the right. The constructor sends the environment's output into the output text area through
 * JTextAreaOutputStream. It then sets up the editor's highlighting, tooltips and autocomplete, and
 * builds the menu bar, output panel and tree. Menu actions share currentMacro and the visibility
 * of the two macro items, which switch between a new-script mode and an editing-a-loaded-macro
 * mode. Macro saving is handed to registered listeners rather than done here. getParams parses a
 * function's manual header into name/type pairs that getTooltipFunctionInfo turns into HTML
 * tooltips.
 */
package solnotra.zpe.gui;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The macro interface.
 */
public class ZPEMacroInterface extends JFrame {

  /**
   *The constant serialVersionUID.
   */
  private static final long serialVersionUID = 4508802298090684343L;

  /**
   * Filter for YASS files
   */
  static FileNameExtensionFilter filter1 = new FileNameExtensionFilter("YASS files (*.yas)", "yas");
  /**
   * Colour palette shared by the window, panels, sidebar, menu bar and labels; changing one value
   * restyles every component that reads it.
   */
  private final static Color WINDOW_BACKGROUND = new Color(245, 245, 247);
  private final static Color PANEL_BACKGROUND = Color.WHITE;
  private final static Color SIDEBAR_BACKGROUND = new Color(250, 250, 252);
  private final static Color BORDER_COLOR = new Color(224, 224, 228);
  private final static Color SUBTLE_TEXT = new Color(110, 110, 115);
  private final static Color TITLE_TEXT = new Color(55, 55, 60);
  /**
   * Used as the parent component for the option and about dialogs raised from menu actions.
   */
  private final ZPEMacroInterface _this = this;
  /**
   * Text area displaying the script output
   */
  private final JTextArea outputBox;

  /**
   * The main syntax highlighted editor
   */
  CodeEditorView mainSyntax;

  /**
   * The runtime environment used to execute the macro
   */
  ZPERuntimeEnvironment environment;
  /**
   * currently open macro
   */
  String currentMacro = null;
  /**
   * Initial text
   */
  final String initialText;
  /**
   * Option to save a script to the current macros
   */
  JMenuItem addAsNewMacroButton = new JMenuItem("Use as new Macro");
  /**
   * Option to save the current active macro
   */
  JMenuItem saveCurrentMacroItem = new JMenuItem("Save current macro");
  /**
   * Both are assigned by createProjectTreePanel during construction and stay null until then.
   */
  private JTree projectTree;
  private DefaultTreeModel projectTreeModel;

  /**
   * Create the frame.
   */
  public ZPEMacroInterface(ZPERuntimeEnvironment z, ZPEObject[] linkedObjects, HashMap<String, String> currentMacros) {
    // On a Mac the screen menu bar is turned off because the menu bar is added inside the frame's
    // content rather than set as the frame's JMenuBar.
    if (HelperFunctions.isMac()) {
      System.setProperty("apple.laf.useScreenMenuBar", "false");
    }

    // Created before anything else because the output stream built just below wraps it;
    // createOutputPanel styles it later.
    outputBox = new JTextArea(4, 40);

    // This is a static flag on ZPECore, so setting it affects every user of ZPECore in the
    // process, not only this window.
    ZPECore.IGNORE_STARTUP = true;
    JTextAreaOutputStream outStream = new JTextAreaOutputStream(outputBox);
    // From here on, everything the environment prints goes through the stream into outputBox;
    // executeCode clears the box before each run.
    z.setOut(new PrintStream(outStream));

    // Platform shortcut mask (Control or Command), passed to createMenuBar so every accelerator
    // uses the same modifier.
    int modifierKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    /*
     * Disposes the window when it is closed
     */
    addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            // Disposing releases the window's resources; with the frame's default close operation
            // alone the window would only be hidden.
            e.getWindow().dispose();
          }
        });

    try {
      // Any look-and-feel failure is swallowed so the window still opens with the default look;
      // the empty divider border lets the 1-pixel dividers set below draw as thin lines.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      UIManager.put("SplitPaneDivider.border", BorderFactory.createEmptyBorder());
    } catch (Exception ignored) {
    }

    if (HelperFunctions.isMac()) {
      // These make the content extend under a transparent title bar, which is why the menu bar is
      // pushed 78 pixels right and the title is left blank on a Mac.
      getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
      getRootPane().putClientProperty("apple.awt.transparentTitleBar", true);
    }

    // Kept for executeCode and setTraverseAction, which both act on this environment.
    environment = z;

    JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
    mainPanel.setBackground(WINDOW_BACKGROUND);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 8, 2));
    getContentPane().add(mainPanel);

    BalfScrollbarPane scrollPane = new BalfScrollbarPane();
    scrollPane.setBackground(PANEL_BACKGROUND);
    scrollPane.getViewport().setBackground(PANEL_BACKGROUND);
    scrollPane.setEnabled(false);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
    // The vertical bar is always shown and the horizontal one never, so long lines do not scroll
    // sideways.
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    mainSyntax = new CodeEditorView(null, "\"'", "$", false);
    // The base keyword map comes from ZPEKit, and each linked object's id is added with the
    // default keyword style so object names highlight like keywords.
    HashMap<String, SimpleAttributeSet> YASSKeywords = ZPEKit.getKeywordSet(mainSyntax);

    // Collects the starter text; it ends up as a single newline, which becomes initialText and the
    // tail of the first editor contents.
    StringBuilder editorComment = new StringBuilder();
    for (ZPEObject o : linkedObjects) {
      YASSKeywords.put(o.getId(), mainSyntax.DEFAULT_KEYWORD);
    }
    // Clearing first means the editor's highlighting uses only this merged map and none of its
    // previous keywords.
    mainSyntax.clearKeywords();
    mainSyntax.setKeywords(YASSKeywords);

    editorComment.append("\n");
    for (String s : ZPEKit.getBuiltInFunctions()) {
      // The lambda defers building the HTML until the editor asks for it, so each tooltip is
      // generated from ZPEKit at that moment.
      mainSyntax.setTooltipInfo(s, e -> getTooltipFunctionInfo(s));
    }

    // Autocomplete entries are tagged by kind: language keywords, type keywords, built-in
    // functions, and below, built-in structure names as types.
    for (String keyword : ZPEKit.getKeywords())
      mainSyntax.addAutoCompleteItem(keyword, CodeEditorView.AutoCompleteItemType.Keyword);
    for (String keyword : ZPEKit.getTypeKeywords())
      mainSyntax.addAutoCompleteItem(keyword, CodeEditorView.AutoCompleteItemType.Type);
    for (String function : ZPEKit.getBuiltInFunctions())
      mainSyntax.addAutoCompleteItem(function, CodeEditorView.AutoCompleteItemType.Function);

    for (String s : ZPEInstance.getBuiltInStructuresNames()) {
      mainSyntax.addAutoCompleteItem(s, CodeEditorView.AutoCompleteItemType.Type);
    }

    // What File > New restores; it lacks the header line added at setText below, so the first text
    // is "// ZPE Macro Scripting Interface\n\n" while New gives just "\n".
    initialText = editorComment.toString();

    mainSyntax.setAttributeColor(CodeEditorView.ATTR_TYPE.Normal, Color.black);
    mainSyntax.setBorder(BorderFactory.createEmptyBorder(12, 8, 8, 8));
    mainSyntax.setWrapper(scrollPane);

    if (HelperFunctions.isMac()) {
      mainSyntax.setFont(new Font("Consolas", Font.PLAIN, 14));
    } else {
      mainSyntax.setFont(new Font("Courier New", Font.PLAIN, 14));
    }

    // The editor component is placed in the scroll pane's row header rather than its viewport.
    scrollPane.setRowHeaderView(mainSyntax.getEditor());
    // Font size is set again after setFont, then the editor is repainted so the new font shows at
    // once.
    mainSyntax.setFontSize(14);
    mainSyntax.repaint();

    mainSyntax.setText("// ZPE Macro Scripting Interface\n" + editorComment);
    // Built after the editor exists because the menu actions use mainSyntax and the Open action
    // resets this scrollPane. JFrame.add forwards to the content pane, whose default BorderLayout
    // puts the bar above mainPanel, which went in CENTER.
    JMenuBar menuBar = createMenuBar(modifierKey, linkedObjects, currentMacros, scrollPane);
    add(menuBar, BorderLayout.NORTH);

    if (HelperFunctions.isMac()) {
      /*
       * Offset the menu away from the minimise icons
       */
      menuBar.setBorder(BorderFactory.createEmptyBorder(0, 78, 0, 10));
    }

    // Initial size is 820 by 560; on a Mac the same size also becomes the minimum.
    setSize(new Dimension(820, 560));

    if (HelperFunctions.isMac()) {
      // Fixes the bar height at 30 pixels on a Mac so it fills the strip under the transparent
      // title bar.
      menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, 30));
      menuBar.setMinimumSize(new Dimension(0, 30));
      setMinimumSize(new Dimension(820, 560));
    }

    // Also finishes setting up outputBox, so it must run before the output area is shown.
    JPanel bottomPanel = createOutputPanel();

    // Split the editor and the output panel vertically.
    JSplitPane editorOutputSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    // Editor on top, output below, the divider starting 360 pixels down.
    editorOutputSplitPane.setTopComponent(wrapEditor(scrollPane));
    editorOutputSplitPane.setBottomComponent(bottomPanel);

    editorOutputSplitPane.setDividerLocation(360);
    // A weight of 0.84 gives the editor 84% of any extra height: growing the window by 100 pixels
    // adds 84 to the editor and 16 to the output.
    editorOutputSplitPane.setResizeWeight(0.84);
    editorOutputSplitPane.setContinuousLayout(true);
    editorOutputSplitPane.setBorder(BorderFactory.createEmptyBorder());
    editorOutputSplitPane.setBackground(WINDOW_BACKGROUND);
    editorOutputSplitPane.setDividerSize(1);

    JPanel rightContainer = new JPanel(new BorderLayout());
    rightContainer.setBackground(PANEL_BACKGROUND);
    rightContainer.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
    rightContainer.add(editorOutputSplitPane, BorderLayout.CENTER);

    // Sidebar on the left; with a divider at 250 and a weight of 0.0 it keeps its width and all
    // extra width goes to the editor side.
    JComponent treePanel = createProjectTreePanel(linkedObjects);

    JSplitPane mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    mainSplitPane.setLeftComponent(treePanel);
    mainSplitPane.setRightComponent(rightContainer);
    mainSplitPane.setDividerLocation(250);
    mainSplitPane.setResizeWeight(0.0);
    mainSplitPane.setContinuousLayout(true);
    mainSplitPane.setBorder(BorderFactory.createEmptyBorder());
    mainSplitPane.setBackground(WINDOW_BACKGROUND);
    mainSplitPane.setDividerSize(1);
    mainPanel.add(mainSplitPane, BorderLayout.CENTER);

// Footer kept subtle

    JLabel footerLabel = new JLabel("\u00a9 A. N. Developer 2015 \u2013 2026");

    // The footer sits in mainPanel's SOUTH slot, under both split panes, in small grey text.
    footerLabel.setHorizontalAlignment(SwingConstants.CENTER);
    footerLabel.setBorder(BorderFactory.createEmptyBorder(8, 4, 0, 4));
    footerLabel.setOpaque(false);
    footerLabel.setForeground(SUBTLE_TEXT);
    footerLabel.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 11));
    mainPanel.add(footerLabel, BorderLayout.SOUTH);
    if (HelperFunctions.isMac()) {
      // On a Mac the title is left empty because the transparent title bar has content drawn
      // beneath it.
      this.setTitle("");
    } else {
      setTitle("ZPE Macro Interface Editor");
    }
  }

  /**
   * Builds a tree with two branches under a hidden root: built-in structure names, and linked
   * objects with their properties as children. Levels are root 0, branches 1, objects 2 and
   * properties 3, which the renderer relies on to pick icons.
   */
  private JComponent createProjectTreePanel(ZPEObject[] linkedObjects) {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Objects available");
    DefaultMutableTreeNode zpeObjectsNode = new DefaultMutableTreeNode("ZPE Objects");
    DefaultMutableTreeNode applicationObjectsNode = new DefaultMutableTreeNode("Application Objects");

    for (ZPEObject o : linkedObjects) {
      DefaultMutableTreeNode objectNode = new DefaultMutableTreeNode(o.getId());
      // Each linked object gets one child per property name, in the order getProperties returns
      // them.
      for (String prop : o.getProperties()) {
        DefaultMutableTreeNode propertyNode = new DefaultMutableTreeNode(prop);
        objectNode.add(propertyNode);
      }
      applicationObjectsNode.add(objectNode);
    }

    for (String o : ZPEKit.getBuiltInStructuresNames()) {
      DefaultMutableTreeNode objectNode = new DefaultMutableTreeNode(o);
      zpeObjectsNode.add(objectNode);
    }

    root.add(zpeObjectsNode);
    root.add(applicationObjectsNode);

    // Stored in the fields so the tree and model outlive this method.
    projectTreeModel = new DefaultTreeModel(root);
    projectTree = new JTree(projectTreeModel);
    projectTree.setRootVisible(false);
    projectTree.setShowsRootHandles(true);
    projectTree.setRowHeight(26);
    projectTree.setFont(new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 13));
    projectTree.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));
    projectTree.setBackground(SIDEBAR_BACKGROUND);
    projectTree.setOpaque(true);
    projectTree.putClientProperty("JTree.lineStyle", "None");

    DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
      // The logo is scaled once to 14 by 14 per renderer instance, not on every cell paint.
      private final Icon objectIcon = new ImageIcon(ZPEHelperFunctions.getLogo().getImage().getScaledInstance(14, 14, Image.SCALE_SMOOTH));
      private final Icon propertyIcon = UIManager.getIcon("Tree.leafIcon");

      @Override
      public Component getTreeCellRendererComponent(
              JTree tree,
              Object value,
              boolean sel,
              boolean expanded,
              boolean leaf,
              int row,
              boolean hasFocus) {
        // The superclass call sets the text, colours and default icon; only object rows (level 2)
        // and property rows (level 3) then get their icon replaced, so branch rows keep the
        // default.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        int depth = node.getLevel();
        if (depth == 2) {
          setIcon(objectIcon);
        } else if (depth == 3) {
          setIcon(propertyIcon);
        }
        return this;
      }
    };
    renderer.setBackgroundNonSelectionColor(SIDEBAR_BACKGROUND);
    renderer.setBackgroundSelectionColor(new Color(228, 239, 252));
    renderer.setTextNonSelectionColor(new Color(30, 30, 32));
    renderer.setTextSelectionColor(new Color(20, 75, 135));
    projectTree.setCellRenderer(renderer);

    // getRowCount is read on every pass, so rows revealed by expanding an earlier row are reached
    // too: expanding row 0 inserts its children as rows 1 onwards, and the whole tree ends up
    // expanded.
    for (int i = 0; i < projectTree.getRowCount(); i++) {
      projectTree.expandRow(i);
    }

    projectTree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // getPathForLocation returns null when the click misses every row, so clicks on empty
        // space are ignored.
        TreePath path = projectTree.getPathForLocation(e.getX(), e.getY());
        if (path == null) {
          return;
        }

        Object last = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        // Only a node whose user object equals "ThisDocument" reacts, moving focus to the editor;
        // other nodes ignore clicks.
        if ("ThisDocument".equals(last)) {
          mainSyntax.requestFocus();
        }
      }
    });

    JScrollPane treeScrollPane = new JScrollPane(projectTree);
    treeScrollPane.setBorder(BorderFactory.createEmptyBorder());
    treeScrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
    treeScrollPane.getViewport().setBackground(SIDEBAR_BACKGROUND);
    treeScrollPane.setBackground(SIDEBAR_BACKGROUND);
    // Preferred width of 240 pixels for the sidebar's scroll area.
    treeScrollPane.setPreferredSize(new Dimension(240, 200));

    JLabel projectLabel = new JLabel("Project");
    projectLabel.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 13));
    projectLabel.setForeground(TITLE_TEXT);
    projectLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 8, 2));

    JPanel treeContainer = new JPanel(new BorderLayout());
    treeContainer.setBackground(SIDEBAR_BACKGROUND);
    treeContainer.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 8));
    treeContainer.add(projectLabel, BorderLayout.NORTH);
    treeContainer.add(treeScrollPane, BorderLayout.CENTER);

    // Outer wrapper that gives the sidebar its border colour and background.
    JPanel outer = new JPanel(new BorderLayout());
    outer.setBackground(SIDEBAR_BACKGROUND);
    outer.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, BORDER_COLOR));
    outer.add(treeContainer, BorderLayout.CENTER);
    outer.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
    return outer;
  }

  /**
   * Always builds File, Edit, Script and Help. Objects is added only when linkedObjects is
   * non-empty and Macros only when currentMacros is non-null, so the bar reads File, Edit, then
   * the optional menus, then Script and Help.
   */
  private JMenuBar createMenuBar(int modifierKey, ZPEObject[] linkedObjects, HashMap<String, String> currentMacros, JScrollPane scrollPane) {
    JMenuBar menuBar = new JMenuBar();
    menuBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
    menuBar.setBackground(new Color(252, 252, 253));
    menuBar.setOpaque(true);

    JMenu fileMenu = new JMenu("File");
    menuBar.add(fileMenu);
    JMenuItem newMenuItem = new JMenuItem("New");
    newMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, modifierKey));
    // New restores initialText, forgets the current macro and switches to new-script mode: "Use as
    // new Macro" shown, the save item hidden.
    newMenuItem.addActionListener((e) -> {
      mainSyntax.setText(initialText);
      currentMacro = null;
      addAsNewMacroButton.setVisible(true);
      saveCurrentMacroItem.setVisible(false);
    });
    fileMenu.add(newMenuItem);
    JMenuItem saveAsMenuItem = new JMenuItem("Save As");
    saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey));
    // Only the YASS filter is offered because the accept-all filter is disabled; saving writes a
    // file and leaves currentMacro unchanged.
    saveAsMenuItem.addActionListener((e) -> {
      JFileChooser fc = new JFileChooser();
      fc.addChoosableFileFilter(filter1);
      fc.setAcceptAllFileFilterUsed(false);

      int returnVal = fc.showSaveDialog(getContentPane());
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        File file = fc.getSelectedFile();

        try {
          // ".yas" is appended to the chosen path unless the name already ends with it.
          String path = file.getAbsolutePath();
          // The check is case-sensitive: "foo" becomes "foo.yas", "foo.yas" stays, and "foo.YAS"
          // becomes "foo.YAS.yas".
          FileHelperFunctions.writeFile(path.endsWith(".yas") ? path : path + ".yas", mainSyntax.getText(), false);

        } catch (IOException ex) {
          // Inside the lambda "this" is the frame, so the error dialog is parented to it.
          JOptionPane.showMessageDialog(this, "The file could not be saved.", "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    fileMenu.add(saveAsMenuItem);
    fileMenu.add(new JSeparator());
    JMenuItem openMenuItem = new JMenuItem("Open");
    openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifierKey));
    // Open replaces the editor text with the whole file; currentMacro and the macro items'
    // visibility are not touched.
    openMenuItem.addActionListener((e) -> {
      JFileChooser fc = new JFileChooser();
      fc.addChoosableFileFilter(filter1);

      int returnVal = fc.showOpenDialog(getContentPane());
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        File file = fc.getSelectedFile();

        try {
          mainSyntax.setText(FileHelperFunctions.readFileAsString(file.getAbsolutePath()));
          // Deferred so the caret and scroll reset run after events already queued, including any
          // layout work from setText, leaving the view at the top.
          SwingUtilities.invokeLater(() -> {
            mainSyntax.setCaretPosition(0);
            scrollPane.getVerticalScrollBar().setValue(0);
          });
        } catch (IOException ex) {
          JOptionPane.showMessageDialog(getContentPane(), "The file could not be opened.", "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    fileMenu.add(openMenuItem);

    JMenu editMenu = new JMenu("Edit");
    menuBar.add(editMenu);
    JMenuItem cutMenuItem = new JMenuItem("Cut");
    // Cut, Copy and Paste simply delegate to the editor's own clipboard operations.
    cutMenuItem.addActionListener(e -> {
      mainSyntax.cut();
    });
    cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, modifierKey));
    editMenu.add(cutMenuItem);
    JMenuItem copyMenuItem = new JMenuItem("Copy");
    copyMenuItem.addActionListener(e -> {
      mainSyntax.copy();
    });
    copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, modifierKey));
    editMenu.add(copyMenuItem);
    JMenuItem pasteMenuItem = new JMenuItem("Paste");
    pasteMenuItem.addActionListener(e -> {
      mainSyntax.paste();
    });
    pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifierKey));
    editMenu.add(pasteMenuItem);

    // Each click on an object's item opens a new viewer window for that object.
    if (linkedObjects.length > 0) {
      JMenu objectsMenu = new JMenu("Objects");
      menuBar.add(objectsMenu);
      for (ZPEObject o : linkedObjects) {
        JMenuItem menuItem = new JMenuItem(o.getId());
        menuItem.addActionListener(e -> {
          ZPEMacroInterfaceObjectViewer viewer = new ZPEMacroInterfaceObjectViewer(o);
          viewer.setVisible(true);
        });
        objectsMenu.add(menuItem);
      }
    }

    if (currentMacros != null) {
      JMenu macroMenu = new JMenu("Macros");
      macroMenu.add(addAsNewMacroButton);
      addAsNewMacroButton.addActionListener(e -> {
        // The frame does not store macros itself; every listener added through
        // addAddNewMacroButtonListener receives the editor text, in registration order.
        for (AddAsMacroButtonClickedListener listener : addMacroButtonClickedListeners) {
          listener.onAddAsMacroButtonClicked(mainSyntax.getText());
        }

      });
      // The field is reassigned here, so the visibility changes made by New and by the macro items
      // act on this "Save macro" item.
      saveCurrentMacroItem = new JMenuItem("Save macro");
      macroMenu.add(saveCurrentMacroItem);
      saveCurrentMacroItem.setVisible(false);
      saveCurrentMacroItem.addActionListener(e -> {
        for (SaveMacroButtonClickedListener listener : saveMacroButtonClickedListeners) {
          // The item is only made visible by picking a macro, which also sets currentMacro, so
          // listeners get that name with the editor text.
          listener.onSaveMacroButtonClicked(currentMacro, mainSyntax.getText());
        }
      });

      // One item per map key after a separator; HashMap key order is not sorted, so menu order can
      // differ from insertion order.
      if (!currentMacros.isEmpty()) {
        macroMenu.addSeparator();

        for (String macro : currentMacros.keySet()) {
          JMenuItem menuItem = new JMenuItem(macro);
          // Reads the caller's map at click time, so the loaded text is whatever the map holds
          // then; it also records the name and switches to editing-a-loaded-macro mode.
          menuItem.addActionListener(e -> {
            saveCurrentMacroItem.setVisible(true);
            addAsNewMacroButton.setVisible(false);
            currentMacro = macro;

            mainSyntax.setText(currentMacros.get(macro));
          });
          macroMenu.add(menuItem);
        }
      }
      menuBar.add(macroMenu);
    }

    JMenu scriptMenu = new JMenu("Script");
    menuBar.add(scriptMenu);
    JMenuItem executeMenuItem = new JMenuItem("Execute");
    // Execute uses the platform modifier plus F5.
    executeMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, modifierKey));
    executeMenuItem.addActionListener((e) -> {
      executeCode(linkedObjects);
    });
    scriptMenu.add(executeMenuItem);
    scriptMenu.add(new JSeparator());
    JMenuItem validateScriptMenuItem = new JMenuItem("Validate Script");
    validateScriptMenuItem.addActionListener((e) -> {
      try {
        // A false result and a CompileException both show the same "invalid" message.
        if (ZPEKit.validateCode(mainSyntax.getText())) {
          JOptionPane.showMessageDialog(_this, "Your code is valid", "ZPE Code Validation", JOptionPane.INFORMATION_MESSAGE);
        } else {
          JOptionPane.showMessageDialog(_this, "Your code is invalid", "ZPE Code Validation", JOptionPane.ERROR_MESSAGE);
        }
      } catch (CompileException ex) {
        JOptionPane.showMessageDialog(_this, "Your code is invalid", "ZPE Code Validation", JOptionPane.ERROR_MESSAGE);
      }

    });
    scriptMenu.add(validateScriptMenuItem);

    JMenu helpMenu = new JMenu("Help");
    menuBar.add(helpMenu);
    JMenuItem aboutMenuItem = new JMenuItem("About ZPE");
    aboutMenuItem.addActionListener((e) -> {
      showAboutDialog();
    });
    helpMenu.add(aboutMenuItem);

    helpMenu.add(new JSeparator());

    JMenuItem websiteItem = new JMenuItem("Visit the ZPE website");
    websiteItem.addActionListener(e -> {
      try {
        // Failing to open the browser shows an error dialog instead of propagating.
        HelperFunctions.openWebsite("https://www.zpe-homepage.example/projects/zpe/");
      } catch (URISyntaxException | IOException ex) {
        JOptionPane.showMessageDialog(_this, "Could not load the website.", "Failure", JOptionPane.ERROR_MESSAGE);
      }
    });
    helpMenu.add(websiteItem);
    return menuBar;
  }

  /**
   * Wraps the editor scroll pane in a bordered panel
   *
   * @param scrollPane The scroll pane containing the editor
   * @return A border panel containing the scroll pane
   */
  private JPanel wrapEditor(JScrollPane scrollPane) {
    // Adds a one-pixel bottom line under the editor to separate it from the output panel.
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBackground(PANEL_BACKGROUND);
    panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
            BorderFactory.createEmptyBorder(0, 0, 0, 0)));
    panel.add(scrollPane, BorderLayout.CENTER);
    return panel;
  }

  /**
   * Builds the "Immediate Output" card around outputBox, which the constructor already linked to
   * the environment's output stream.
   */
  private JPanel createOutputPanel() {
    JPanel bottomPanel = new JPanel(new BorderLayout());
    bottomPanel.setBackground(WINDOW_BACKGROUND);
    bottomPanel.setBorder(new EmptyBorder(8, 0, 0, 0));

    JLabel outputLabel = new JLabel("Immediate Output");
    outputLabel.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 12));
    outputLabel.setForeground(TITLE_TEXT);
    outputLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 10));

    // Read-only, so its text changes only through the output stream and the clear in executeCode;
    // word wrapping avoids horizontal scrolling.
    outputBox.setEditable(false);
    outputBox.setLineWrap(true);
    outputBox.setWrapStyleWord(true);
    outputBox.setBackground(PANEL_BACKGROUND);
    outputBox.setForeground(new Color(20, 20, 22));
    outputBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    if (HelperFunctions.isMac()) {
      outputBox.setFont(new Font("SF Mono", Font.PLAIN, 13));
    } else {
      outputBox.setFont(new Font("Courier New", Font.PLAIN, 13));
    }

    BalfScrollbarPane outputScroll = new BalfScrollbarPane(outputBox);
    outputScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    outputScroll.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
    outputScroll.setViewportBorder(BorderFactory.createEmptyBorder());
    outputScroll.getViewport().setBackground(PANEL_BACKGROUND);

    JPanel outputCard = new JPanel(new BorderLayout());
    outputCard.setBackground(WINDOW_BACKGROUND);
    outputCard.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
    outputCard.add(outputLabel, BorderLayout.NORTH);
    outputCard.add(outputScroll, BorderLayout.CENTER);

    bottomPanel.add(outputCard, BorderLayout.CENTER);
    return bottomPanel;
  }

  /**
   * Shows the about dialog
   */
  private void showAboutDialog() {
    String msg = "";
    // The about text joins fixed product lines with build version, date and time read from
    // ZPECore.
    msg += "ZPE version 1.14.6." + ZPECore.getBuildVersion() + " [St Andrewgate]\n";
    msg += "Built on: " + ZPECore.getBuildDate() + " at " + ZPECore.getBuildTime() + "\n";
    msg += "Copyright A. N. Developer 2011 - 2026";
    msg += "\n\n";
    msg += "Powered by Zenith Parsing Engine version 1.5";
    msg += "\n\nFor more information visit\nhttps://www.zpe-homepage.example/projects/zpe/";

    BalfButton btnVisitWebsiteButton = new BalfButton("More", 15);
    btnVisitWebsiteButton.addActionListener(event -> {
      try {
        HelperFunctions.openWebsite("https://www.zpe-homepage.example/projects/zpe/");
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(getContentPane(), "Could not open the ZPE website", "Failure", JOptionPane.ERROR_MESSAGE);
      }
    });

    // The leading slash resolves the image from the classpath root.
    URL imagePath = getClass().getResource("/files/ZPELogoLighter.png");
    assert imagePath != null;
    ImageIcon lighterLogoFull = new ImageIcon(imagePath);

    // The logo is scaled to 60 by 60, shown in the dialog and also set as the window icon; failure
    // to set the icon is ignored.
    Image newimg = lighterLogoFull.getImage().getScaledInstance(60, 60, Image.SCALE_SMOOTH);
    ImageIcon lighterLogo = new ImageIcon(newimg);
    try {
      this.setIconImage(lighterLogo.getImage());
    } catch (Exception ediag) {
    }

    // -1 matches PLAIN_MESSAGE and DEFAULT_OPTION, and the empty options array supplies no option
    // buttons.
    JOptionPane op = new JOptionPane(new BalfAboutDialog("ZPE & YASS", msg, btnVisitWebsiteButton).getContentPane(),
            -1,
            -1,
            lighterLogo,
            new String[0]);
    JDialog dlg = op.createDialog(_this, "About ZPE");
    // Application-modal, so every window of the application is blocked until the about dialog
    // closes.
    dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    dlg.setVisible(true);
  }

  /**
   * Executes the code in the editor
   */
  private void executeCode(ZPEObject[] modifiableObjects) {
    // Output from the previous run is cleared first. Each object is then bound as a variable under
    // its id; with two objects sharing an id, HashMap.put keeps the later one.
    outputBox.setText("");
    Map<String, ZPEType> vars = new HashMap<>();
    for (ZPEObject o : modifiableObjects) {
      vars.put(o.getId(), o);
    }
    try {
      // Runs the editor text in the stored environment, with the bound objects passed as
      // variables; anything it prints appears in outputBox.
      ZPEKit.interpret(environment, mainSyntax.getText(), new ZPEType[]{}, false, vars, false);
    } catch (CompileException | BreakPointHalt ex) {
      // Compile errors and breakpoint halts are shown to the user and end the run.
      JOptionPane.showMessageDialog(this, ex.getMessage());
    } catch (ExitHalt ex) {
      // An exit halt is shown and then rethrown as a RuntimeException, so it leaves the menu
      // action's handler.
      JOptionPane.showMessageDialog(this, "Exit Halt: " + ex.getMessage());
      throw new RuntimeException(ex);
    }

  }

  /**
   * Listener notified when the current script should be added as a new macro
   */
  public interface AddAsMacroButtonClickedListener {
    /**
     * @param text The text of the script in the editor
     */
    void onAddAsMacroButtonClicked(String text);
  }

  /**
   * Listener notified when the current macro should be saved
   */
  public interface SaveMacroButtonClickedListener {
    /**
     * @param macroName The name of the macro
     * @param text      The text of the script in the editor
     */
    void onSaveMacroButtonClicked(String macroName, String text);
  }

  /**
   * Listeners are only ever added, never removed, and are called in the order they were added.
   */
  private final List<AddAsMacroButtonClickedListener> addMacroButtonClickedListeners = new ArrayList<>();

  public void addAddNewMacroButtonListener(AddAsMacroButtonClickedListener listener) {
    addMacroButtonClickedListeners.add(listener);
  }

  private final List<SaveMacroButtonClickedListener> saveMacroButtonClickedListeners = new ArrayList<>();

  public void addSaveMacroButtonListener(SaveMacroButtonClickedListener listener) {
    saveMacroButtonClickedListeners.add(listener);
  }

  /**
   * Forwards the action to the environment stored by the constructor.
   */
  public void setTraverseAction(Runnable action) {
    environment.setTraverseAction(action);
  }

  /**
   * The interpreter may write from any thread, so each write posts its append to the Swing event
   * thread, and moves the caret to the end so the view follows new output.
   */
  static class JTextAreaOutputStream extends OutputStream {
    private final JTextArea textArea;

    public JTextAreaOutputStream(JTextArea textArea) {
      this.textArea = textArea;
    }

    @Override
    public void write(int b) {
      // Convert byte to char and append to the text area
      SwingUtilities.invokeLater(() -> {
        // Each byte becomes one char: 65 appends "A".
        textArea.append(String.valueOf((char) b)); // Append to JTextArea
        textArea.setCaretPosition(textArea.getDocument().getLength()); // Auto-scroll
      });
    }

    @Override
    public void write(byte[] b, int off, int len) {
      // The text is decoded with the platform default charset before queuing, so a caller reusing
      // b afterwards cannot change what is appended.
      String text = new String(b, off, len); // Convert byte array to a String
      SwingUtilities.invokeLater(() -> {
        textArea.append(text); // Append to JTextArea
        textArea.setCaretPosition(textArea.getDocument().getLength()); // Auto-scroll
      });
    }
  }

  /**
   * Returns (name, type) pairs in header order, e.g. "add({number} a, [{number} b])" gives [(a,
   * number), (b, number)]. It skips to just after '(' and reads each "{type} name" up to ',', ')',
   * '[', ']' or '.'. A header with no '(' leaves i at the end and returns an empty list.
   */
  static ArrayList<AbstractMap.SimpleEntry<String, String>> getParams(String function) {
    ArrayList<AbstractMap.SimpleEntry<String, String>> array = new ArrayList<>();
    int i;
    for (i = 0; i < function.length(); i++) {
      if (function.charAt(i) == '(') {
        i++;
        break;
      }
    }

    boolean optional = false;
    for (; i < function.length(); i++) {
      if (function.charAt(i) == ')') {
        break;
      }
      // '[' opens an optional group; i moves past it so the '{' check below sees the type.
      if (function.charAt(i) == '[') {
        optional = true;
        i++;
      }
      if (function.charAt(i) == '{') {
        StringBuilder dataType = new StringBuilder();
        StringBuilder name = new StringBuilder();
        i++;
        for (; i < function.length(); i++) {
          if (function.charAt(i) == '}') {
            break;
          }
          dataType.append(function.charAt(i));
        }

        // Steps past the closing '}', then spaces are skipped so the name starts at its first
        // visible character.
        i++;

        for (; i < function.length(); i++) {
          if (function.charAt(i) != ' ') {
            break;
          }
        }

        for (; i < function.length(); i++) {
          if (function.charAt(i) == ',' || function.charAt(i) == ')' || function.charAt(i) == '[' || function.charAt(i) == ']' || function.charAt(i) == '.') {
            break;
          }
          name.append(function.charAt(i));
        }

        // Dots after a name are skipped so the checks below see the delimiter that follows them.
        for (; i < function.length(); i++) {
          if (function.charAt(i) != '.') {
            break;
          }
        }

        // Stepping back one lets the outer loop's increment land on '[', so the next pass marks
        // the optional group.
        if (function.charAt(i) == '[') {
          i--;
        }

        AbstractMap.SimpleEntry<String, String> entry = new AbstractMap.SimpleEntry<>(name.toString(), dataType.toString());
        array.add(entry);

        // A ']' right after the name closes the optional group; the outer loop's increment then
        // also steps past the following character.
        if (function.charAt(i) == ']') {
          optional = false;
          i++;
        }
      }
    }

    return array;
  }

  /**
   * Gets the tooltip information for a function
   *
   * @param functionName The function name to get tooltip information for.
   * @return A string containing some HTML to be displayed as a tooltip
   */
  private String getTooltipFunctionInfo(String functionName) {
    // Builds HTML for a tooltip: coloured name, "(type name, ...)" parameters, return type, the
    // manual entry, version and category. With the example header above it reads "add (number a,
    // number b) : " and the return type.
    String output = "";
    output += "<html><div style='padding:10px;width:300px;color:#333;'>";

    ArrayList<AbstractMap.SimpleEntry<String, String>> params = getParams(ZPEKit.getFunctionManualHeader(functionName));
    StringBuilder header = new StringBuilder();

    for (int i = 0; i < params.size(); i++) {
      AbstractMap.SimpleEntry<String, String> param = params.get(i);

      String name = param.getKey();
      String type = param.getValue();

      header.append("<span style='color: rgb(2, 87, 172);font-style:italic;'>").append(type).append("</span>").append(" <span style='color:#f60'>")
              .append(name).append("</span>");
      // The separator goes between entries only, never after the last one.
      if (i + 1 < params.size()) {
        header.append(", ");
      }

    }

    output += "<div style='margin-bottom:5px;'><code style='font-size:10px;'>"
            + "<span style='font-weight:bold;margin-bottom:20px;color:rgb(135, 16, 148)'>" + functionName + "</span> "
            + "(" + header + ")";

    // The return type comes from ZPEKit as a byte and is converted to readable text by
    // typeByteToString.
    output += " : " + ZPEHelperFunctions.typeByteToString(ZPEKit.getFunctionReturnType(functionName)) + "</code></div>";

    output += ZPEKit.getFunctionManualEntryAsStyledHtml(functionName, false);

    output += "<div style='margin:10px 0; color:#222;'>Function version " + ZPEKit.getFunctionVersion(functionName) + "</div>";
    output += "<div style='font-weight:100;margin-bottom:10px;'>Category: " + ZPEKit.getFunctionCategory(functionName) + "</div>";
    output += "<div style='color:#0af'>Click for more information online.</div>";
    output += "</div></html>";
    return output;

  }
}
