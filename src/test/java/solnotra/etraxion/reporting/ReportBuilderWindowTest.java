/*
 * Drives one live Report Builder window from the test thread. `open()` points user.home at a
 * temporary folder, builds the window on the event thread and keeps its first `DataTable`, and
 * every test then works on that same window and table. The helpers split the work: `edt` runs code
 * on the event thread and returns its result, `click` queues a menu item without waiting,
 * `inDialog` polls the other windows until a dialog appears, and `waitFor` polls a condition until
 * a queued action has taken effect. Most tests begin with `demoTable`, which empties the table and
 * imports the demo configuration again, so each starts from the same eight columns and two rows
 * whatever the one before left behind.
 */
package solnotra.etraxion.reporting;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import solnotra.HelperFunctions;
import solnotra.ui.dialogs.OutputViewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.DefaultRowSorter;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Report Builder window (eTraxion -r) under a display: the column configuration, save and
 * reopen, the password-protected file, the .docx list, cell and column undo, the filter and the
 * output viewer, driven through its menus and dialogs. The app data folder is a temporary user.home. The password test runs last, as the
 * password stays set on the window.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ReportBuilderWindowTest {

  /**
   * Temporary folder used as user.home; it also holds every file the tests save, export or import.
   */
  static Path dir;
  /**
   * Read when the class loads, before `open()` replaces the property, so `close()` can put the
   * real value back.
   */
  static String userHome = System.getProperty("user.home");
  /**
   * Shared by every test; a test that opens extra views or hides columns has to undo that itself.
   */
  static ReportBuilderMain window;
  static DataTable table;

  @BeforeAll
  static void open() throws Exception {
    // The property is set before the window is built, so anything the window reads or writes under
    // user.home from its constructor onward uses the temporary folder.
    dir = Files.createTempDirectory("etraxion-test");
    System.setProperty("user.home", dir.toString());
    SwingUtilities.invokeAndWait(() -> {
      window = new ReportBuilderMain(20);
      window.setVisible(true);
    });
    // The window's first `DataTable`, searched depth-first through its content pane.
    table = find(window.getContentPane(), DataTable.class).get(0);
  }

  @AfterAll
  static void close() throws Exception {
    System.setProperty("user.home", userHome);
    SwingUtilities.invokeAndWait(() -> {
      // Disposes every window the tests opened, including dialogs, viewers and the report view,
      // along with the main window.
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
  }

  /**
   * Runs the action on the event thread and blocks until it ends; the one-element arrays carry the
   * result and any exception out of the lambda, and the exception is rethrown here so the failure
   * surfaces on the test thread.
   */
  static <T> T edt(Callable<T> action) throws Exception {
    Object[] out = new Object[1];
    Exception[] error = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        out[0] = action.call();
      } catch (Exception e) {
        error[0] = e;
      }
    });
    if (error[0] != null) {
      throw error[0];
    }
    // The cast is unchecked, so a wrong T shows up as a `ClassCastException` where the caller uses
    // the value.
    @SuppressWarnings("unchecked") T t = (T) out[0];
    return t;
  }

  /**
   * Polls the condition on the event thread, where Swing state belongs, until it holds or about 20
   * seconds have passed; it then throws an `AssertionError` that names what was awaited.
   */
  static void waitFor(String what, java.util.function.BooleanSupplier condition) throws Exception {
    // The sleep sits in the update clause, so the first check runs at once and each later one
    // comes 100 ms after the last.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      if (edt(condition::getAsBoolean)) {
        return;
      }
    }
    throw new AssertionError("Timed out waiting for " + what);
  }

  /**
   * Collects matches at any depth, each parent before its children, in component order; the items
   * inside a `JMenu` are not among its components, so menus are searched with `menuItem` instead.
   */
  static <T extends Component> List<T> find(Container root, Class<T> type) {
    List<T> found = new java.util.ArrayList<>();
    for (Component c : root.getComponents()) {
      if (type.isInstance(c)) {
        found.add(type.cast(c));
      }
      if (c instanceof Container) {
        found.addAll(find((Container) c, type));
      }
    }
    return found;
  }

  static JMenuItem menuItem(Container root, String text) {
    // A `JMenu` keeps its items in its popup, so `getMenuComponents` is used for menus and
    // `getComponents` for everything else; the first item whose text matches exactly wins, and
    // null means no match.
    for (Component c : root instanceof javax.swing.JMenu ? ((javax.swing.JMenu) root).getMenuComponents() : root.getComponents()) {
      if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
        return (JMenuItem) c;
      }
      if (c instanceof Container) {
        JMenuItem found = menuItem((Container) c, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Clicks the menu item later on the event thread, since it may open a modal dialog.
   */
  static void click(String text) {
    // If no item has this text, `item` is null and the method reference throws a
    // `NullPointerException` here, before anything is queued.
    JMenuItem item = menuItem(window.getMenu(), text);
    // The caller does not wait for the click, so any effect has to be awaited with `waitFor` or
    // `inDialog`.
    SwingUtilities.invokeLater(item::doClick);
  }

  /**
   * Waits for a shown window holding a component of the type and hands the first to the action.
   */
  static <T extends Component> void inDialog(Class<T> type, java.util.function.Consumer<T> action) throws Exception {
    Object[] found = new Object[1];
    waitFor(type.getSimpleName(), () -> {
      for (Window w : Window.getWindows()) {
        // Only showing windows other than the main one are searched, so a dialog that was already
        // closed, or a component in the main window, is never matched.
        List<T> c = w.isShowing() && w != window ? find(w, type) : List.of();
        if (!c.isEmpty()) {
          found[0] = c.get(0);
          return true;
        }
      }
      return false;
    });
    @SuppressWarnings("unchecked") T c = (T) found[0];
    // The action runs on the event thread and the call waits for it to finish.
    SwingUtilities.invokeAndWait(() -> action.accept(c));
  }

  static void chooseFile(Path file) throws Exception {
    // Selecting the file and then approving stands in for the user choosing it and confirming.
    inDialog(JFileChooser.class, c -> {
      c.setSelectedFile(file.toFile());
      c.approveSelection();
    });
  }

  static void pressButton(Class<? extends Component> inside, String text) throws Exception {
    // Finds the first button anywhere in the dialog whose text matches exactly; when none matches,
    // `orElseThrow` fails on the event thread and `invokeAndWait` passes that failure back.
    inDialog(inside, c -> find(SwingUtilities.getWindowAncestor(c), AbstractButton.class).stream()
        .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick());
  }

  static void enterPassword(String password) throws Exception {
    // The field is filled in one event-thread step and OK is pressed in a second one, both in the
    // same dialog.
    inDialog(JPasswordField.class, f -> f.setText(password));
    pressButton(JPasswordField.class, "OK");
  }

  /**
   * Imports the shipped demo configuration through File > Import and fills two rows.
   */
  static void demoTable() throws Exception {
    Path config = dir.resolve("demo.json");
    // The shipped configuration is written to a real file so the file chooser can select it.
    Files.writeString(config, HelperFunctions.getResource("/files/demoConfig.config"));
    edt(() -> {
      ((DefaultTableModel) table.getModel()).setDataVector(new Object[0][0], new Object[0]);
      table.updateColumns(new java.util.ArrayList<>());
      return null;
    });
    click("Import Columns from Configuration File");
    chooseFile(config);
    // The demo configuration gives eight columns: Forename, Surname, Pronoun, Effort, Test1,
    // Test2, Average and Comment.
    waitFor("columns", () -> table.getColumnCount() == 8);
    edt(() -> {
      DefaultTableModel model = (DefaultTableModel) table.getModel();
      model.setRowCount(0);
      // Index 6 (Average) is left empty, and the tests read it back as the mean of the two tests,
      // for example (80 + 91) / 2 = 85.5 for Ann and (60 + 71) / 2 = 65.5 for Bob.
      for (String[] row : new String[][]{{"Ann", "Lee", "she", "1", "80", "91", null, "2"}, {"Bob", "Ray", "he", "3", "60", "71", null, "4"}}) {
        model.addRow(new Object[8]);
        for (int c = 0; c < row.length; c++) {
          if (row[c] != null) {
            // Values go through the table instead of the model, and the row just appended is the
            // last one.
            table.setValueAt(row[c], model.getRowCount() - 1, c);
          }
        }
      }
      // Called after every value is in place, so the Comment column is rebuilt from the final row
      // contents.
      table.regenerateCommentBankComments();
      return null;
    });
  }

  /**
   * Header names of the visible columns, in view order, formatted as a list string.
   */
  static String columnNames() {
    return java.util.stream.IntStream.range(0, table.getColumnCount()).mapToObj(table::getColumnName).toList().toString();
  }

  /**
   * Names from the table's column metadata; tests compare this with `columnNames` to check that
   * the two lists stay in step.
   */
  static String columnDataNames() {
    return table.getColumnData().stream().map(DataTable.DataColumn::getName).toList().toString();
  }

  @Test
  void columnDeletionUndoRedoAndSave() throws Exception {
    demoTable();
    edt(() -> {
      // With only column 1 selected, the delete is cancelled; the undo item still reading Undo
      // Cell Edit shows that no column step was recorded.
      table.changeSelection(0, 1, false, false);
      return null;
    });
    click("Delete Selected Column(s)");
    pressButton(JOptionPane.class, "Cancel");
    assertEquals("Undo Cell Edit", edt(() -> window.undoMenuItem.getText()));

    edt(() -> {
      // Passing true as the last argument extends the selection from column 1 to column 2, so
      // Surname and Pronoun are both deleted; the two OK presses answer the two dialogs that
      // follow.
      table.changeSelection(0, 2, false, true);
      return null;
    });
    click("Delete Selected Column(s)");
    pressButton(JOptionPane.class, "OK");
    pressButton(JOptionPane.class, "OK");
    waitFor("two columns deleted", () -> table.getColumnCount() == 6);
    // Undo brings both columns back at their places together with their data, which is checked
    // through Bob's surname and Ann's last cell.
    click("Undo Remove Columns(s)");
    waitFor("the columns back", () -> table.getColumnCount() == 8);
    assertEquals("[Forename, Surname, Pronoun, Effort, Test1, Test2, Average, Comment]", edt(ReportBuilderWindowTest::columnNames));
    assertEquals("Ray", edt(() -> table.getValueAt(1, 1)));
    assertEquals("2", edt(() -> table.getValueAt(0, 7)));
    click("Redo Remove Columns(s)");
    waitFor("the columns deleted again", () -> table.getColumnCount() == 6);

    // The deleted columns' data stays in the model for undo, but is not saved.
    Path db = dir.resolve("deleted.db");
    // `saveFile` reports success with true; the save happens after the redo, so the two columns
    // are gone from the file.
    assertTrue(edt(() -> window.saveFile(db.toString())));
    edt(() -> {
      window.openFile(db.toString());
      return null;
    });
    // The data columns shift left in the reopened file, so row 1, column 1 now holds Bob's Effort
    // value of 3.
    assertEquals("[Forename, Effort, Test1, Test2, Average, Comment]", edt(ReportBuilderWindowTest::columnNames));
    assertEquals("3", edt(() -> table.getValueAt(1, 1)));

    // Columns selected apart are deleted alone, not with those between them.
    edt(() -> {
      // Column 0 (Forename) and column 5 (Comment in the six-column view) are selected without the
      // columns between them; deleting them leaves [Effort, Test1, Test2, Average].
      table.changeSelection(0, 0, false, false);
      table.addColumnSelectionInterval(5, 5);
      return null;
    });
    click("Delete Selected Column(s)");
    pressButton(JOptionPane.class, "OK");
    pressButton(JOptionPane.class, "OK");
    waitFor("two columns deleted", () -> table.getColumnCount() == 4);
    assertEquals("[Effort, Test1, Test2, Average]", edt(ReportBuilderWindowTest::columnNames));
  }

  @Test
  void deleteAndHideColumnWithReportViewOpenKeepTheMetadataInStep() throws Exception {
    demoTable();
    try {
      edt(() -> {
        // Selects the last column, Comment, before the report view opens.
        table.changeSelection(0, 7, false, false);
        return null;
      });
      click("Open Report View");
      // `linkedReporter` is set and showing once the report view is open, and every later step
      // runs with it still open.
      waitFor("the report view", () -> window.linkedReporter != null && window.linkedReporter.isShowing());
      click("Delete Selected Column(s)");
      pressButton(JOptionPane.class, "OK");
      waitFor("the last column deleted", () -> table.getColumnCount() == 7);
      // After the delete, the header names and the metadata names have to be the same list.
      assertEquals(edt(ReportBuilderWindowTest::columnNames), edt(ReportBuilderWindowTest::columnDataNames));
      edt(() -> {
        table.changeSelection(0, 0, false, false);
        return null;
      });
      click("Hide Column(s)");
      // Hiding Forename has to take it out of the metadata list as well as the header.
      waitFor("the first column hidden", () -> table.getColumnCount() == 6);
      assertEquals("[Surname, Pronoun, Effort, Test1, Test2, Average]", edt(ReportBuilderWindowTest::columnDataNames));
      assertEquals(edt(ReportBuilderWindowTest::columnNames), edt(ReportBuilderWindowTest::columnDataNames));
    } finally {
      edt(() -> {
        // The report view is closed and its field cleared, and every hidden column is shown again,
        // so later tests see a full table.
        window.linkedReporter.dispose();
        window.linkedReporter = null;
        table.showAllHiddenColumns();
        return null;
      });
    }
  }

  @Test
  void hiddenAndRenamedColumnsAreSavedAndNewCanBeCancelled() throws Exception {
    demoTable();
    click("New");
    // Cancelling the New prompt keeps the current table.
    pressButton(JOptionPane.class, "Cancel");
    // The close request is queued because it raises a modal prompt; cancelling that prompt keeps
    // the window open.
    SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    pressButton(JOptionPane.class, "Cancel");
    edt(() -> {
      table.changeSelection(0, 1, false, false);
      return null;
    });
    click("Edit Column Data");
    // Finds the text field holding "Surname" in the column editor and renames the column to
    // Family.
    inDialog(JTextField.class, f -> find(SwingUtilities.getWindowAncestor(f), JTextField.class).stream()
        .filter(t -> "Surname".equals(t.getText())).findFirst().orElseThrow().setText("Family"));
    pressButton(JTextField.class, "Save");
    // Each menu click is queued before the next `edt` call, so each hide acts on the selection
    // made just before it: index 2 hides Pronoun, and index 3 then names Test1 because Pronoun is
    // already gone.
    for (int col : new int[]{2, 3}) {
      edt(() -> {
        table.changeSelection(0, col, false, false);
        return null;
      });
      click("Hide Column(s)");
    }
    waitFor("two hidden columns", () -> table.getColumnCount() == 6);
    assertEquals(columnNames(), edt(() -> table.getColumnData().stream().map(DataTable.DataColumn::getName).toList()).toString());

    Path db = dir.resolve("hidden.db");
    assertTrue(edt(() -> window.saveFile(db.toString())));
    edt(() -> {
      window.openFile(db.toString());
      return null;
    });
    // In the reopened file the hidden columns are visible again, with the new name and their data
    // in place.
    assertEquals("[Forename, Family, Pronoun, Effort, Test1, Test2, Average, Comment]", edt(ReportBuilderWindowTest::columnNames));
    assertEquals("Lee she 80", edt(() -> table.getValueAt(0, 1) + " " + table.getValueAt(0, 2) + " " + table.getValueAt(0, 4)));
  }

  @Test
  void deleteRemoveAndSaveUnderAFilterActOnTheRowsShown() throws Exception {
    demoTable();
    click("Filter");
    // Filter option 1 leaves only Bob's row showing.
    inDialog(JList.class, l -> l.setSelectedIndex(1));
    pressButton(JList.class, "Apply Filter");
    waitFor("Bob's row", () -> table.getRowCount() == 1);
    Path db = dir.resolve("filtered.db");
    // The file is saved while the filter is active.
    assertTrue(edt(() -> window.saveFile(db.toString())));
    edt(() -> {
      table.changeSelection(0, 1, false, false);
      // Delete on view row 0 has to clear Bob's surname in model row 1 and leave Ann's row 0
      // untouched; `String.valueOf` turns the cleared null into "null".
      table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
      return null;
    });
    assertEquals("[Lee, null]", edt(() -> List.of(String.valueOf(table.getModel().getValueAt(0, 1)), String.valueOf(table.getModel().getValueAt(1, 1)))).toString());
    click("Remove Selected Entries");
    // Removal acts on the model row behind the selected view row, so only Ann is left.
    waitFor("Bob removed", () -> table.getModel().getRowCount() == 1 && "Ann".equals(table.getModel().getValueAt(0, 0)));

    click("Filter");
    inDialog(JList.class, l -> l.setSelectedIndex(0));
    pressButton(JList.class, "Clear Filter");
    edt(() -> {
      window.openFile(db.toString());
      return null;
    });
    // The file saved under the filter still holds Bob's row and his surname.
    assertEquals("Ray", edt(() -> table.getValueAt(1, 1)));
  }

  @Test
  void clearFilterLeavesTheSorterWithNoFilter() throws Exception {
    demoTable();
    click("Filter");
    inDialog(JList.class, l -> l.setSelectedIndex(0));
    pressButton(JList.class, "Apply Filter");
    waitFor("the filtered row", () -> table.getRowCount() == 1);
    // The sorter is captured while the filter is active, to check that Clear Filter keeps the same
    // instance.
    RowSorter<?> sorter = edt(() -> table.getRowSorter());
    click("Filter");
    inDialog(JList.class, l -> l.setSelectedIndex(0));
    pressButton(JList.class, "Clear Filter");
    waitFor("every row", () -> table.getRowCount() == 2);
    assertSame(sorter, edt(() -> table.getRowSorter()));
    // Clearing leaves that sorter with a null row filter instead of replacing it.
    assertNull(edt(() -> ((DefaultRowSorter<?, ?>) sorter).getRowFilter()));
  }

  @Test
  void outputViewerShowsPrintedLines() throws Exception {
    // The line is printed before the viewer is opened, so the viewer has to show output written
    // before it existed.
    System.out.println("A line for the output viewer");
    click("Show Output Viewer");
    waitFor("the line in the viewer", () -> java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof OutputViewer
        && w.isShowing() && find(w, JTextArea.class).get(0).getText().contains("A line for the output viewer")));
  }

  @Test
  void configurationSaveAndReopen() throws Exception {
    demoTable();
    assertEquals("[Forename, Surname, Pronoun, Effort, Test1, Test2, Average, Comment]",
        edt(() -> table.getColumnData().stream().map(DataTable.DataColumn::getName).toList()).toString());
    assertEquals(DataTable.ColumnType.COMMENT_BANK, table.getColumnData().get(7).getType());
    // Ann's average is (80 + 91) / 2 = 85.5.
    assertEquals("85.5", edt(() -> table.getValueAt(0, 6).toString()));

    Path db = dir.resolve("class.db");
    assertTrue(edt(() -> window.saveFile(db.toString())));
    click("New");
    // New empties both the visible columns and the column metadata.
    waitFor("an empty table", () -> table.getColumnCount() == 0 && table.getColumnData().isEmpty());
    edt(() -> {
      window.openFile(db.toString());
      return null;
    });
    assertEquals(2, edt(() -> table.getRowCount()));
    assertEquals("Ray", edt(() -> table.getValueAt(1, 1)));
    // Column 3 (Effort) has to come back from the file with the MAP type.
    assertEquals(DataTable.ColumnType.MAP, table.getColumnData().get(3).getType());
    assertTrue(window.template.startsWith("${Forename} ${Surname} scored"));
    // The template filled for row 0 has to give the full expected report, including the average of
    // 85.5.
    assertEquals("Ann Lee scored an average of 85.5 in the tests this term. Ann works hard in every lesson.\nA good term.",
        edt(() -> ReportGenerator.produceIndividualReport(window.template, 0, table, table.getColumnData())));
  }

  @Test
  void passwordProtectedFileOpensOnlyWithItsPassword() throws Exception {
    demoTable();
    click("Password Protect");
    // The password is set on the window for this and every later save.
    enterPassword("s3cret");
    Path db = dir.resolve("secret.db");
    Path pdb = dir.resolve("secret.pdb");
    assertTrue(edt(() -> window.saveFile(db.toString())));
    // Saving to secret.db writes secret.pdb beside it, and that file must not start with the plain
    // SQLite header.
    assertFalse(new String(Files.readAllBytes(pdb)).startsWith("SQLite format 3"));

    click("New");
    waitFor("an empty table", () -> table.getColumnCount() == 0);
    // The open is queued because it waits on a modal password prompt.
    SwingUtilities.invokeLater(() -> window.openFile(pdb.toString()));
    enterPassword("wrong");
    // With the wrong password an error message is dismissed and the table stays empty.
    pressButton(JOptionPane.class, "OK");
    assertEquals(0, edt(() -> table.getColumnCount()));

    SwingUtilities.invokeLater(() -> window.openFile(pdb.toString()));
    enterPassword("s3cret");
    waitFor("the opened file", () -> table.getRowCount() == 2);
    assertEquals("Ann", edt(() -> table.getValueAt(0, 0)));

    // Saving the opened file again keeps it encrypted.
    assertTrue(edt(() -> window.saveFile(pdb.toString())));
    assertFalse(new String(Files.readAllBytes(pdb)).startsWith("SQLite format 3"));
  }

  @Test
  void docxListAndExportedConfigurationKeepTheColumns() throws Exception {
    demoTable();
    Path docx = dir.resolve("list.docx");
    edt(() -> {
      ((DefaultTableModel) table.getModel()).insertRow(1, new Object[8]);
      return null;
    });
    // The export is queued because it ends with a message dialog, which the next line dismisses.
    SwingUtilities.invokeLater(() -> ReportGenerator.exportTableToWord(window.template, table, docx.toFile(),
        Map.of(0, "Forename"), table.getColumnData()));
    pressButton(JOptionPane.class, "OK");
    try (XWPFDocument doc = new XWPFDocument(new FileInputStream(docx.toFile())); XWPFWordExtractor text = new XWPFWordExtractor(doc)) {
      // Bob's report has to show his average of (60 + 71) / 2 = 65.5.
      assertTrue(text.getText().contains("Bob Ray scored an average of 65.5 in the tests this term. Bob needs to put in more effort."));
      assertEquals("Bob", doc.getTables().get(0).getRow(1).getCell(0).getText());
    }

    edt(() -> {
      // One formatting rule on column 5 (Test2), checked after the round trip through the exported
      // configuration.
      table.getColumnData().get(5).setFormattingRules("[{\"rule\":\"<50\",\"color\":\"#ff0000\",\"background\":\"#00ff00\",\"priority\":0}]");
      return null;
    });
    Path config = dir.resolve("export.json");
    click("Export Columns to Configuration File");
    chooseFile(config);
    pressButton(JOptionPane.class, "OK");
    click("New");
    // No answers the question New raises, and the table is then emptied.
    pressButton(JOptionPane.class, "No");
    waitFor("an empty table", () -> table.getColumnCount() == 0);
    click("Import Columns from Configuration File");
    chooseFile(config);
    waitFor("columns", () -> table.getColumnCount() == 8);
    assertEquals("Average", edt(() -> table.getColumnName(6)));
    // The imported configuration has to keep column 5's single formatting rule.
    assertEquals(1, table.getColumnData().get(5).getFormatRules().size());
  }

  @Test
  void cellUndoAndRedoRecomputeTheCalculatedColumn() throws Exception {
    demoTable();
    edt(() -> {
      java.awt.Rectangle cell = table.getCellRect(0, 4, false);
      // A mouse press on Ann's Test1 cell comes before the value is changed from 80 to 20.
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
      table.setValueAt("20", 0, 4);
      return null;
    });
    click("Undo Cell Edit");
    waitFor("the edit undone", () -> "80".equals(table.getValueAt(0, 4)));
    // After the undo, the Average column is back to (80 + 91) / 2 = 85.5.
    assertEquals("85.5", edt(() -> table.getValueAt(0, 6).toString()));
    edt(() -> {
      table.getActionMap().get("Redo").actionPerformed(null);
      return null;
    });
    // The redo brings back 20, so the average becomes (20 + 91) / 2 = 55.5.
    assertEquals("55.5", edt(() -> table.getValueAt(0, 6).toString()));
    edt(() -> {
      // Extends the selection down column 4 to Bob's row before Delete clears the cells, and one
      // undo has to restore Bob's 60.
      table.changeSelection(1, 4, false, true);
      table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
      return null;
    });
    click("Undo Cell Edit");
    waitFor("the second cleared cell back", () -> "60".equals(table.getValueAt(1, 4)));
  }

  @Test
  void filterAndPreviewPopupFollowTheSortAndMovedColumns() throws Exception {
    demoTable();
    click("Use Report Preview Popups");
    edt(() -> {
      // Sorting Forename in descending order puts Bob in view row 0, so the preview for the
      // selected row has to show Bob's report, not Ann's.
      table.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(0, javax.swing.SortOrder.DESCENDING)));
      table.changeSelection(0, 0, false, false);
      return null;
    });
    waitFor("Bob's preview", () -> java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing()
        && find(w, javax.swing.JEditorPane.class).stream().anyMatch(p -> p.getText().contains("Bob Ray scored"))));
    // The second click switches the preview popups off again.
    click("Use Report Preview Popups");

    edt(() -> {
      // Moving Forename after Surname puts Surname in view column 0, so the filtered row's first
      // cell reads Ray.
      table.moveColumn(0, 1);
      return null;
    });
    click("Filter");
    inDialog(JList.class, l -> l.setSelectedIndex(1));
    pressButton(JList.class, "Apply Filter");
    waitFor("the filtered row", () -> table.getRowCount() == 1);
    assertEquals("Ray", edt(() -> table.getValueAt(0, 0)));
    edt(() -> {
      ((DefaultRowSorter<?, ?>) table.getRowSorter()).setRowFilter(null);
      table.getRowSorter().setSortKeys(null);
      return null;
    });
  }
}
