package solnotra.etraxion.reporting;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * This static class is responsible for generating individual reports
 */
class ReportGenerator {
    /**
     * Helper method to read a cell's value as a trimmed string
     * @param t
     * @param row
     * @param col
     * @return
     */
    static String directReadCell(JTable t, int row, int col){
        // getValueAt is called twice; null cells become "" so callers never receive null.
        return (t.getValueAt(row, col) != null) ? t.getValueAt(row, col).toString().trim() : "";
    }

    /**
     * This method should find any placeholders in the text of a paragraph, and replace it
     *
     * This is necessary as when you input data, such as "${Name}", Word may produce multiple
     * different runs, and because of that, it does not operate as you might expect when
     * modifying each with a single run.
     * @param para
     * @param placeholders
     */
    private static void replaceInParagraph(XWPFParagraph para, Map<String, String> placeholders) {
        // Build full paragraph text
        StringBuilder fullText = new StringBuilder();
        // Word can split one placeholder such as "${Name}" across several runs, so all run texts
        // are joined before replacing.
        List<XWPFRun> runs = para.getRuns();
        for (XWPFRun run : runs) {
            // All text of each run is read, including text after breaks and tabs. A
            // paragraph without a placeholder is left as it is below.
            String text = run.text();
            if (text != null) {
                fullText.append(text);
            }
        }

        // Replace placeholders in the paragraph text
        String replacedText = fullText.toString();
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String placeholder = "${" + entry.getKey() + "}";
            // The replacement is literal, not a regex, so keys containing regex symbols are
            // matched exactly.
            replacedText = replacedText.replace(placeholder, entry.getValue());
        }
        if (replacedText.equals(fullText.toString())) {
            return;
        }

        // Remove all runs
        for (int i = runs.size() - 1; i >= 0; i--) {
            // Runs are removed from the end so the lower indexes stay valid while removing.
            // A filled paragraph loses its per-run formatting and ends up as one plain run.
            para.removeRun(i);
        }

        // Add a new run with the replaced text
        XWPFRun newRun = para.createRun();
        newRun.setText(replacedText);
    }

    /**
     * The primary function that generates individual reports
     * @param template
     * @param path
     * @param table
     * @param columnData
     * @param individualFolders
     * @param prepend
     * @param nameColumns
     * @throws IOException
     */
    public static void generateIndividualReports(String template,
                                                  String path,
                                                  DataTable table,
                                                  ArrayList<DataTable.DataColumn> columnData,
                                                  boolean individualFolders,
                                                  String prepend,
                                                  ArrayList<Integer> nameColumns) throws IOException {

        // Column names are taken once and become the placeholder keys, e.g. a column "Name" fills
        // "${Name}" and its variants such as "${!Name}".
        ArrayList<String> cols = new ArrayList<>();

        for (int i=0;i<table.getColumnCount();i++){
            cols.add(table.getColumnName(i));
        }

        // Map from column index to its parsed JSON data; it holds a value only for MAP and LIST
        // columns.
        HashMap<Integer, ZPEType> columnDataMap = parseColumnData(columnData);
        for (int row = 0; row < table.getRowCount(); row++) {
            Map<String, String> placeholders = new HashMap<>();

            for (int col = 0;col<cols.size();col++){
                TableCellEditor editor = table.getColumnModel().getColumn(col).getCellEditor();

                String cellValue = directReadCell(table, row, col);

                if (editor instanceof DefaultCellEditor) {
                    DefaultCellEditor defaultEditor = (DefaultCellEditor) editor;
                    Component comp = defaultEditor.getComponent();

                    // For combo box or text field columns with map data, the raw cell text is
                    // swapped for its mapped value, e.g. "A" becomes whatever the map stores under
                    // "A".
                    if (comp instanceof JComboBox || comp instanceof JTextField) {
                        ZPEMap d = columnDataMap.get(col) instanceof ZPEMap ? (ZPEMap) columnDataMap.get(col) : null;

                        if (d != null) {
                            ZPEType v = d.get(new ZPEString(cellValue));
                            if (v != null){
                                cellValue = v.toString();
                            }
                        }
                    }
                }
                // A comment-bank cell gives its accepted comment, not its band, as in
                // produceIndividualReport.
                String comment = columnData.get(col).getType() == DataTable.ColumnType.COMMENT_BANK ? table.getAcceptedCommentBankComment(row, col) : null;
                if (comment != null && !comment.isEmpty()) {
                    cellValue = comment;
                }
                // Each value is then run through produceIndividualReport, so placeholders nested
                // inside a value are also filled for this row. The ${!Col}, ${?Col}, ${!!Col} and
                // ${??Col} forms are filled as produceIndividualReport fills them.
                String value = cellValue != null ? produceIndividualReport(cellValue.toString(), row, table, columnData) : "";
                placeholders.put(cols.get(col), value);
                placeholders.put("!" + cols.get(col), capitalise(value));
                placeholders.put("?" + cols.get(col), lowerFirst(value));
                placeholders.put("!!" + cols.get(col), value.toUpperCase());
                placeholders.put("??" + cols.get(col), value.toLowerCase());
            }

            // Blank rows produce no file, but their placeholders are still computed above.
            if(!table.rowIsBlank(row)){

                // The template is reopened for each row so every report starts from an unmodified
                // copy.
                FileInputStream fis = new FileInputStream(template);
                XWPFDocument doc = new XWPFDocument(fis);

                // Replace in main body
                for (XWPFParagraph para : doc.getParagraphs()) {
                    replaceInParagraph(para, placeholders);
                }

                // Replace in headers
                for (XWPFHeader header : doc.getHeaderList()) {
                    for (XWPFParagraph para : header.getParagraphs()) {
                        replaceInParagraph(para, placeholders);
                    }
                }

                // Replace in footers
                for (XWPFFooter footer : doc.getFooterList()) {
                    for (XWPFParagraph para : footer.getParagraphs()) {
                        replaceInParagraph(para, placeholders);
                    }
                }

                // Replace in tables
                for (XWPFTable t : doc.getTables()) {
                    for (XWPFTableRow r : t.getRows()) {
                        for (XWPFTableCell cell : r.getTableCells()) {
                            for (XWPFParagraph para : cell.getParagraphs()) {
                                replaceInParagraph(para, placeholders);
                            }
                        }
                    }
                }

                if(prepend == null){
                    // This default assignment persists for every later row.
                    prepend = "report";
                }

                String outputFileName = path + "/";


                StringBuilder appendage = new StringBuilder();

                // Name parts are joined with trailing spaces and then trimmed, e.g. "Ann" and
                // "Lee" give "Ann Lee". Empty parts add nothing.
                for(int x = 0;x < nameColumns.size();x++){
                    String v = placeholders.getOrDefault(cols.get(nameColumns.get(x)), "");
                    if(!v.isEmpty()){
                        v = v + " ";
                    }
                    appendage.append(v);
                }

                // Fall back to the row number so reports do not overwrite each other
                if(appendage.toString().isEmpty()){
                    appendage.append(row);
                }

                // In folder mode every file is named prepend + ".docx" ("report.docx" with no
                // prefix) inside a folder for each row; otherwise the name is prepended straight
                // onto the file name with no separator.
                if(individualFolders){
                    outputFileName += appendage.toString().trim() + "/";
                    (new File(outputFileName)).mkdirs();
                    outputFileName += (prepend.isEmpty() ? "report" : prepend) + ".docx";
                }
                else{
                    outputFileName += prepend + appendage.toString().trim() + ".docx";
                }

                // Streams are closed only on success; an IOException leaves them open and stops
                // all remaining rows.
                FileOutputStream fos = new FileOutputStream(outputFileName);
                doc.write(fos);

                fos.close();
                doc.close();
                fis.close();

            }
        }

        System.out.println("All templates filled successfully!");
    }

    /**
     * Parse a single template
     * @param template
     * @param table
     * @param rowIndex
     * @param columnDataMap
     * @return
     */
    public static String parseTemplate(String template,
                                       JTable table,
                                       int rowIndex, HashMap<Integer, ZPEType> columnDataMap){

        // Fills ${Col}, ${!Col}, ${?Col}, ${!!Col} and ${??Col} as produceIndividualReport does.
        for (int col = 0; col < table.getColumnCount(); col++) {
            String columnName = table.getColumnName(col);

            // Get the cell value as text
            Object cellValue = directReadCell(table, rowIndex, col);
            String replacement = (cellValue != null) ? cellValue.toString() : "";

            // Define the placeholder pattern for column names (e.g., ${ColumnName})
            String placeholder = "${" + columnName + "}";

            // Check if the column has a combo box editor
            TableCellEditor editor = table.getColumnModel().getColumn(col).getCellEditor();
            JComboBox<?> comboBox = null;
            boolean isComboBoxColumn = false;
            if (editor instanceof DefaultCellEditor) {
                DefaultCellEditor dce = (DefaultCellEditor) editor;
                Component comp = dce.getComponent();
                if (comp instanceof JComboBox) {
                    comboBox = (JComboBox<?>) comp;
                    if (columnDataMap.get(col) instanceof ZPEMap) {
                        // The null branch cannot run because the instanceof check above already
                        // excludes null.
                        ZPEMap data = (columnDataMap.get(col) != null ? (ZPEMap) columnDataMap.get(col) : new ZPEMap());
                        if(cellValue != null){
                            if (data.containsKey(new ZPEString(cellValue.toString()))) {
                                replacement = data.get(new ZPEString(cellValue.toString())).toString();
                            }
                        }
                    }
                }
            }

            // Only combo box columns are mapped here, unlike produceIndividualReport.
            template=template.replace("${" + columnName + "}", replacement);
            template=template.replace("${!" + columnName + "}", capitalise(replacement));
            template=template.replace("${?" + columnName + "}", lowerFirst(replacement));
            template=template.replace("${!!" + columnName + "}", replacement.toUpperCase());
            template=template.replace("${??" + columnName + "}", replacement.toLowerCase());
        }

        return template;
    }

    /**
     * Exports a JTable to a Word document
     * @param template
     * @param table
     * @param file
     * @param columns
     * @param columnData
     */
    public static void exportTableToWord(String template, DataTable table, File file, Map<Integer, String> columns, ArrayList<DataTable.DataColumn> columnData) {
        try (XWPFDocument doc = new XWPFDocument()) {
            // Title
            XWPFParagraph title = doc.createParagraph();
            title.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun titleRun = title.createRun();
            titleRun.setText("Exported Table Data");
            titleRun.setBold(true);
            titleRun.setFontSize(16);

            // Table
            XWPFTable wordTable = doc.createTable(table.getRowCount() + 1, columns.size() + 1);

            // Rows
            int outRow = 0;
            for (int r = 0; r < table.getRowCount(); r++) {
                // Check if the row is blank
                if (!table.rowIsBlank(r)) {
                    // Produce an individual report for the row
                    String report = ReportGenerator.produceIndividualReport(template, r, table, columnData);

                    int i = 0;
                    // Cells are filled in map key order, and the keys select which table columns
                    // to export.
                    for(int c: columns.keySet()){
                        String cellValue = ReportGenerator.directReadCell(table, r, c);

                        XWPFTableCell cell = wordTable.getRow(outRow).getCell(i);
                        cell.setText(cellValue);
                        i++;
                    }

                    XWPFTableCell cell = wordTable.getRow(outRow).getCell(i);
                    // Newly created cells already contain one paragraph, so index 0 exists.
                    XWPFParagraph para = cell.getParagraphs().get(0);
                    XWPFRun run = para.createRun();

                    // Split the report string by line breaks
                    String[] lines = report.split("\\R");

                    // Add each line to the cell
                    for (int k = 0; k < lines.length; k++) {
                        // Every line goes into the same run, with a break between lines and none
                        // after the last.
                        run.setText(lines[k]);          // Set text for this run
                        if (k < lines.length - 1) {
                            run.addBreak();             // Add a <br> (line break) between lines
                        }
                    }
                    outRow++;
                }
                else{
                    // Remove the row if it is blank
                    wordTable.removeRow(outRow);
                }
            }

            // Save file
            try (FileOutputStream out = new FileOutputStream( file)) {
                doc.write(out);
            }

            // Errors are reported in a dialog instead of being thrown, so callers cannot detect a
            // failure.
            JOptionPane.showMessageDialog(null, "Exported to Word successfully!");
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Failed to export: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Capitalizes words for the !
     * @param word
     * @return
     */
    static String capitalise(String word){
        // Check if the field is null or empty
        if (word == null || word.isEmpty()) {
            return word; // Return the original field value if there is no first char to capitalize
        }

        // Edge case for single-character strings
        if (word.length() == 1) {
            return word.toUpperCase(); // Convert the single character to uppercase
        }

        // Only the first character changes, e.g. "smith" becomes "Smith"; null and "" are returned
        // unchanged.
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    static String lowerFirst(String word){
        // Check if the field is null or empty
        if (word == null || word.isEmpty()) {
            return word; // Return the original field value if there is no first char to lower
        }

        // Edge case for single-character strings
        if (word.length() == 1) {
            return word.toLowerCase(); // Convert the single character to lowercase
        }

        // Only the first character changes, e.g. "Smith" becomes "smith".
        return word.substring(0, 1).toLowerCase() + word.substring(1);
    }

    public static HashMap<Integer, ZPEType> parseColumnData(ArrayList<DataTable.DataColumn> columnData)
    {
        HashMap<Integer, ZPEType> columnDataMap = new HashMap<>();

        int i = 0;
        ZenithJSONParser parser = new ZenithJSONParser();
        for(DataTable.DataColumn column: columnData){
            // Entries are positional: index i of columnData maps to table column i. Non-JSON
            // columns map to null so every index is present.
            if(columnData.get(i).getType() == DataTable.ColumnType.MAP || columnData.get(i).getType() == DataTable.ColumnType.LIST){
                try {
                    columnDataMap.put(i, parser.jsonDecode(columnData.get(i).getData(), false));
                } catch (MalformedJSONException e) {
                    // Malformed JSON in any MAP or LIST column aborts the whole report run as an
                    // unchecked exception.
                    throw new RuntimeException(e);
                }
            }
            else{
                columnDataMap.put(i, null);
            }
            i++;
        }
        return columnDataMap;
    }

    /**
     * Produce an individual report for a row in a JTable based on the provided template.
     * Supports conditional content replacement for combo box cells.
     * @param template The template string with placeholders (e.g., "Hello ${Name}! Status: ${Status}")
     * @param rowIndex The index of the row to generate the report for
     * @param table The JTable containing the data and editors
     * @param columnData The columnData structure for the table
     * @return The filled template string with replaced placeholders
     */
    public static String produceIndividualReport(String template, int rowIndex, JTable table, ArrayList<DataTable.DataColumn> columnData) {
        // An out-of-range row returns a marker string instead of throwing.
        if (rowIndex < 0 || rowIndex >= table.getRowCount()) {
            return "[Invalid row index]";
        }

        // Parse the column data used for value lookups
        HashMap<Integer, ZPEType> columnDataMap = parseColumnData(columnData);

        // Replace each column placeholder with its value
        for (int col = 0; col < table.getColumnCount(); col++) {
            String columnName = table.getColumnName(col);

            String cellValue = directReadCell(table, rowIndex, col);

            String replacement = (cellValue != null) ? cellValue : "";

            // Check if this is a CommentBank column and get the accepted comment
            if (table instanceof DataTable && columnData.get(col).getType() == DataTable.ColumnType.COMMENT_BANK) {
                DataTable dt = (DataTable) table;
                String acceptedComment = dt.getAcceptedCommentBankComment(rowIndex, col);
                // An empty accepted comment falls back to the raw cell text.
                if (acceptedComment != null && !acceptedComment.isEmpty()) {
                    replacement = acceptedComment;
                }
            }
            else {
                // Check if the column has a default cell editor with mapped data
                TableCellEditor editor = table.getColumnModel().getColumn(col).getCellEditor();
                if (editor instanceof DefaultCellEditor) {
                    if (columnDataMap.get(col) instanceof ZPEMap) {
                        ZPEMap data = (ZPEMap) columnDataMap.get(col);
                        if (cellValue != null) {
                            if (data.containsKey(new ZPEString(cellValue))) {
                                replacement = data.get(new ZPEString(cellValue)).toString();
                            }
                        }
                    }
                }
            }

            // A value that itself contains placeholders is expanded once with parseTemplate, which
            // does not recurse further.
            if (replacement.contains("${") && replacement.contains("}")) {
                replacement = parseTemplate(replacement, table, rowIndex, columnDataMap); // Fill placeholders within the replacement
            }

            // Define the placeholder pattern for column names (e.g., ${ColumnName})
            template=template.replace("${" + columnName + "}", replacement);
            template=template.replace("${!" + columnName + "}", ReportGenerator.capitalise(replacement));
            // ${?Col} lowercases only the first letter here, while ${??Col} lowercases the whole
            // value.
            template=template.replace("${?" + columnName + "}", ReportGenerator.lowerFirst(replacement));
            template=template.replace("${!!" + columnName + "}", replacement.toUpperCase());
            template=template.replace("${??" + columnName + "}", replacement.toLowerCase());
        }

        return template;
    }


}
