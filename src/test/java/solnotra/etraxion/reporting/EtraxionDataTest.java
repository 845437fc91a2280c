/*
 * Exercises the Report Builder's table against a five-column fixture that is rebuilt before each
 * test: two pupils, each with a name, a MAP effort column, two marks and a calculated average.
 * Each test edits cells through the DataTable or its model. It then checks derived values, CSV
 * text, Word files merged with Apache POI into a temporary folder, or cell colours. Columns that
 * tests add come after the fixture's five, so their view indexes start at 5.
 */
package solnotra.etraxion.reporting;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The data jobs of the Report Builder through DataTable, eTraxionHelperFunctions, ReportGenerator
 * and TableObject: calculated columns, CSV, the mail merge and macros.
 */
class EtraxionDataTest {

  /**
   * A fresh temporary folder for each test, which receives CSV files, templates and generated
   * reports.
   */
  @TempDir
  Path dir;
  DataTable table;
  DefaultTableModel model;

  /**
   * The type string decides how setData is read, as the tests use it: a JSON map for MAP, a JSON
   * list for LIST, a JSON map of lists for COMMENT_BANK, or a return expression over other column
   * names for CALCULATED.
   */
  static DataTable.DataColumn column(String name, String type, String data) {
    DataTable.DataColumn c = new DataTable.DataColumn("");
    c.setName(name);
    c.setTypeFromString(type);
    c.setData(data);
    return c;
  }

  @BeforeEach
  void table() {
    // The model starts with no columns and addColumnData supplies the five; the five-cell rows
    // added below rely on that.
    model = new DefaultTableModel(0, 0);
    table = new DataTable(model);
    table.addColumnData(column("Forename", "TEXT", ""));
    table.addColumnData(column("Effort", "MAP", "{\"1\" : \"${Forename} works hard.\"}"));
    table.addColumnData(column("Test1", "TEXT", ""));
    table.addColumnData(column("Test2", "TEXT", ""));
    // Average reads Test1 and Test2 by name, so Ann gives (80 + 91) / 2 = 85.5 and Bob gives (60 +
    // 71) / 2 = 65.5.
    table.addColumnData(column("Average", "CALCULATED", "return (Test1 + Test2) / 2"));
    for (Object[] row : new Object[][]{{"Ann", "1", "80", "91"}, {"Bob", "1", "60", "71"}}) {
      // Each row is added empty to the model and then filled through the table's setValueAt,
      // leaving the fifth, calculated cell for the table to fill.
      model.addRow(new Object[5]);
      for (int c = 0; c < row.length; c++) {
        table.setValueAt(row[c], model.getRowCount() - 1, c);
      }
    }
  }

  @Test
  void calculatedColumnFollowsItsRow() {
    assertEquals("85.5", table.getValueAt(0, 4).toString());
    // Raising Bob's Test1 to 100 gives (100 + 71) / 2 = 85.5, so the average is worked out from
    // its own row.
    table.setValueAt("100", 1, 2);
    assertEquals("85.5", table.getValueAt(1, 4).toString());
    table.setValueAt("x", 1, 3);
    // A mark that is not a number makes the calculated cell read the text !ERROR rather than
    // throw.
    assertEquals("!ERROR", table.getValueAt(1, 4));
  }

  @Test
  void commentBankCommentsStayWithTheirPupilAndColumn() {
    table.addColumnData(column("Comment", "COMMENT_BANK", "{\"1\" : [\"Ann's comment.\"], \"2\" : [\"Bob's comment.\"]}"));
    table.setValueAt("1", 0, 5);
    table.setValueAt("2", 1, 5);
    table.regenerateCommentBankComments();
    // Removing Ann from the model and hiding Effort shifts the rows and moves Comment to view
    // index 4, so the accepted comment must follow Bob and not stay at its old place.
    model.removeRow(0);
    table.changeSelection(0, 1, false, false);
    table.hideSelectedColumn();
    assertEquals("Bob's comment.", table.getAcceptedCommentBankComment(0, 4));
    table.addColumnData(column("Extra", "TEXT", ""));
    // After a column is hidden, adding another must keep the column data list and the visible
    // column count equal.
    assertEquals(table.getColumnData().size(), table.getColumnCount());
  }

  @Test
  void enterCommitsTheTypedValue() {
    table.changeSelection(0, 2, false, false);
    table.editCellAt(0, 2);
    ((JTextField) table.getEditorComponent()).setText("90");
    // Runs the table's Enter action as a key press would, which must commit the text still in the
    // editor; the average then becomes (90 + 91) / 2 = 90.5.
    table.getActionMap().get("enterMoveDownWrap").actionPerformed(null);
    assertEquals("90", table.getValueAt(0, 2));
    assertEquals("90.5", table.getValueAt(0, 4).toString());
  }

  @Test
  void csvExportWritesEveryRowAndImportReadsQuotedCells() throws Exception {
    // A blank third row is added, and the expected CSV still has only two lines, so blank rows are
    // not written.
    model.addRow(new Object[5]);
    assertEquals("Ann,1,80,91,85.5\nBob,1,60,71,65.5\n", eTraxionHelperFunctions.toCSV(table));

    Path csv = dir.resolve("in.csv");
    // Holds a quoted cell with a comma, a quote doubled inside quotes, and both CRLF and LF line
    // ends.
    Files.writeString(csv, "\"Lee, Ann\",1,\"8\"\"0\",91\r\nCat,1,50,40\n");
    assertFalse(eTraxionHelperFunctions.importFromCsv(dir.resolve("missing.csv").toString(), table));
    assertFalse(eTraxionHelperFunctions.importFromCsv(csv.toString(), new DataTable(new DefaultTableModel(0, 0))));
    assertTrue(eTraxionHelperFunctions.importFromCsv(csv.toString(), table));
    // After import the model holds the two CSV rows followed by one blank row, three in all.
    assertEquals(3, model.getRowCount());
    assertEquals("Lee, Ann", model.getValueAt(0, 0));
    assertEquals("8\"0", model.getValueAt(0, 2));
    assertEquals("40", model.getValueAt(1, 3));
    // Imported rows get their calculated column: Cat gives (50 + 40) / 2 = 45.
    assertEquals("45", table.getValueAt(1, 4).toString());
    assertTrue(table.rowIsBlank(2));
    // exported again, cells with a comma or quote are quoted and a null cell is left empty
    model.setValueAt(null, 1, 1);
    // Lee's Test1 text 8"0 is not a number, so her average is !ERROR, and Cat's nulled Effort cell
    // is written as nothing between two commas.
    assertEquals("\"Lee, Ann\",1,\"8\"\"0\",91,!ERROR\nCat,,50,40,45\n", eTraxionHelperFunctions.toCSV(table));
  }

  @Test
  void mailMergeFillsOneDocumentPerRowWithAColumnHidden() throws Exception {
    table.addColumnData(column("Pronoun", "LIST", "[\"he\",\"she\"]"));
    table.addColumnData(column("Comment", "COMMENT_BANK", "{\"2\" : [\"A good term.\"]}"));
    table.setValueAt("she", 0, 5);
    table.setValueAt("2", 0, 6);
    table.changeSelection(0, 3, false, false);
    // Hides Test2, yet the merged average below still reads 85.5, so a hidden column still feeds
    // calculations.
    table.hideSelectedColumn();
    table.regenerateCommentBankComments();
    Path template = dir.resolve("template.docx");
    try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(template.toFile())) {
      // ${!!Forename} comes out in capitals, ${!Pronoun} with its first letter raised, and
      // ${Effort} gives Ann's map entry for 1 with its own ${Forename} filled in.
      doc.createParagraph().createRun().setText("${!!Forename} (${!Pronoun}): ${Effort} Average ${Average}. ${Comment}");
      doc.write(out);
    }
    // With false and the prefix report_, each row is written to the output folder as report_
    // followed by its Forename.
    ReportGenerator.generateIndividualReports(template.toString(), dir.toString(), table, table.getColumnData(),
        false, "report_", new ArrayList<>(List.of(0)));
    try (XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(new FileInputStream(dir.resolve("report_Ann.docx").toFile())))) {
      assertEquals("ANN (She): Ann works hard. Average 85.5. A good term.", text.getText().trim());
    }
    assertTrue(Files.exists(dir.resolve("report_Bob.docx")));
  }

  @Test
  void macroReadsAndWritesTheTableAndExportsCsv() throws Exception {
    ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(3);
    Map<String, ZPEType> vars = new HashMap<>();
    // The script sees the table as the variable table, wrapped by TableObject; window is a
    // WindowObject given no window.
    vars.put("table", new TableObject(runtime, ZPEKit.getGlobalFunction(runtime), table));
    vars.put("window", new WindowObject(runtime, ZPEKit.getGlobalFunction(runtime), null));
    Path csv = dir.resolve("macro.csv");
    // Copies cell (0, 0) with ! added into row 1, exports the CSV, then writes row_count() plus
    // Average's column number, 2 + 4 = 6, into Ann's Test2; backslashes are turned to slashes so
    // none sits inside the script's string literal.
    String code = "table->write_cell(1, 0, table->read_cell(0, 0) & \"!\")\n"
        + "table->to_csv(\"" + csv.toString().replace("\\", "/") + "\")\n"
        + "table->write_cell(0, 3, table->row_count() + table->get_column_number_by_name(\"Average\"))";
    ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, vars, false);
    assertEquals("Ann!", table.getValueAt(1, 0).toString());
    assertEquals(6, Double.parseDouble(table.getValueAt(0, 3).toString()));
    // Ann's average follows the macro's write: (80 + 6) / 2 = 43.
    assertEquals(43, Double.parseDouble(table.getValueAt(0, 4).toString()));
    // The CSV was written before Test2 changed, so Ann's line still shows 91 and 85.5.
    assertTrue(Files.readString(csv).startsWith("Ann,1,80,91,85.5\nAnn!,1,60,71,65.5"));
  }

  @Test
  void mailMergeKeepsUnfilledParagraphsAndNamesFolderFilesReport() throws Exception {
    Path template = dir.resolve("styled.docx");
    try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(template.toFile())) {
      XWPFRun title = doc.createParagraph().createRun();
      title.setText("Report");
      title.setBold(true);
      title.setFontSize(20);
      XWPFRun lines = doc.createParagraph().createRun();
      lines.setText("line one");
      lines.addBreak();
      lines.setText("line two");
      // Only this third paragraph has a placeholder; the first two check that bold, font size and
      // a line break inside a run survive the merge.
      doc.createParagraph().createRun().setText("${Forename}");
      doc.write(out);
    }
    // With true and an empty prefix, each row gets a folder named after its Forename holding
    // report.docx.
    ReportGenerator.generateIndividualReports(template.toString(), dir.toString(), table, table.getColumnData(),
        true, "", new ArrayList<>(List.of(0)));
    try (XWPFDocument doc = new XWPFDocument(new FileInputStream(dir.resolve("Ann/report.docx").toFile()))) {
      XWPFRun title = doc.getParagraphs().get(0).getRuns().get(0);
      assertTrue(title.isBold());
      assertEquals(20, title.getFontSize());
      assertEquals("line one\nline two", doc.getParagraphs().get(1).getText());
      assertEquals("Ann", doc.getParagraphs().get(2).getText());
    }
  }

  @Test
  void calculatedColumnNamesInsideOtherNamesAreKeptApart() {
    table.addColumnData(column("Test", "TEXT", ""));
    // Test is also the start of Test1 and Test2, so names must match whole: with Test2 = 5 and
    // Test = 10 the sum is 15.
    table.addColumnData(column("Sum", "CALCULATED", "return Test + Test2"));
    table.setValueAt("5", 0, 3);
    table.setValueAt("10", 0, 5);
    assertEquals("15", table.getValueAt(0, 6).toString());
    table.addColumnData(column("Name", "CALCULATED", "return Forename"));
    // Text with quotes and a backslash must come through a calculated column unchanged.
    table.setValueAt("Ann \"Jo\" 10\\2", 0, 0);
    assertEquals("Ann \"Jo\" 10\\2", table.getValueAt(0, 7).toString());
  }

  @Test
  void formattingRulesMatchTextSplitOnAndOrAndFollowPriority() {
    table.setValueAt("Ford", 1, 0);
    // Ann matches both rules and shows the priority 2 rule's green, not the priority 1 rule's
    // blue; Ford matches only the first rule, once it is split on or.
    table.getColumnData().get(0).setFormattingRules("[{\"rule\":\"=Ford or =Ann\",\"color\":\"#ff0000\",\"background\":\"#00ff00\",\"priority\":2},"
        + "{\"rule\":\"=Ann\",\"color\":\"#0000ff\",\"background\":\"#0000ff\",\"priority\":1}]");
    // An and rule on Test1: Ann's 80 lies from 70 up to under 85, while Bob's 60 does not and
    // keeps another background.
    table.getColumnData().get(2).setFormattingRules("[{\"rule\":\">=70 and <85\",\"color\":\"#ff0000\",\"background\":\"#00ff00\",\"priority\":0}]");
    DataTable.CellRenderer renderer = new DataTable.CellRenderer(table);
    for (int[] cell : new int[][]{{0, 0}, {1, 0}, {0, 2}}) {
      assertEquals(Color.GREEN, table.prepareRenderer(renderer, cell[0], cell[1]).getBackground());
    }
    assertNotEquals(Color.GREEN, table.prepareRenderer(renderer, 1, 2).getBackground());
  }
}
