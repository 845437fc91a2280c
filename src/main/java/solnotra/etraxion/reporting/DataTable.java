/*
 * Swing table for editing a sheet of rows under typed columns. Each column is described by a
 * DataColumn entry in columnData, a list that also keeps hidden and removed entries. Many methods
 * read getColumnData() by view column index, so the visible entries must stay in view-column
 * order; the column-move listener and updateColumnDataBasedOnVisualOrder restore that order. A
 * model listener records updated rows while tracking is on and shifts comment-bank comments when
 * rows are inserted or deleted, and writing a non-calculated cell re-runs the row's calculated
 * columns. Deleting or hiding a column takes away only the view column, so the model data and
 * metadata remain for a later restore.
 */
package solnotra.etraxion.reporting;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class DataTable extends JTable {

    /**
     * Row indices reported by model update events and by markRowUpdated, kept in first-recorded
     * order without duplicates. Unlike comment keys, these indices are not shifted when rows are
     * later inserted or deleted.
     */
    private final LinkedHashSet<Integer> updatedRows = new LinkedHashSet<>();

    /**
     * Version counters keyed by pupil number; a number with no entry reads as version 0.
     */
    private final HashMap<Integer, Integer> originalRowVersions = new HashMap<>();

    /**
     * Keyed by model row, then by the column's metadata. The row keys are moved when model rows are
     * inserted or deleted, so a comment stays with its pupil and column.
     */
    private final HashMap<Integer, HashMap<DataColumn, String>> acceptedCommentBankComments = new HashMap<>();

    /**
     * When false, model update events and markRowUpdated record nothing. Comment-bank keys are
     * still shifted on inserts and deletes, because the listener does that before it checks this
     * flag.
     */
    private boolean trackingChanges = true;


    /**
     * Metadata for every column, including hidden and removed entries, which getColumnData()
     * filters out. updateColumns can swap this for a caller's list by reference.
     */
    private ArrayList<DataColumn> columnData = new ArrayList<>();


    /**
     * View row and column of one cell that CellRenderer paints dark blue; -1 in either leaves no
     * cell marked.
     */
    int highlightedRow = -1;
    int highlightedColumn = -1;
    /**
     * View rows and columns marked by highlightRow and highlightColumn. An index may appear more
     * than once, and every entry shares the one colour pair below.
     */
    private final ArrayList<Integer> userHighlightedRows = new ArrayList<>();
    private final ArrayList<Integer> userHighlightedColumns = new ArrayList<>();
    /**
     * Foreground for every user-highlighted row and column, replaced by each highlight call.
     */
    private Color userHighlightedColor = Color.GREEN;

    /**
     * Background shared in the same way, so the last highlight call decides the colours of all
     * highlighted cells.
     */
    private Color userHighlightedBackgroundColor = Color.BLACK;
    /**
     * When set, CellRenderer paints the other cells of a selected row green. columnHighlight does
     * the same for selected columns and also turns the header of a selected column green.
     */
    boolean rowHighlight = false;
    boolean columnHighlight = false;

    DataTable self = this;

    /**
     * Header names whose values make up a row's key in getRowId; null means no key has been set.
     */
    ArrayList<String> primaryKeyFields;

    /**
     * Set by the dark-mode listener and read by both renderers each time a cell is painted.
     */
    boolean darkEnabled = false;

    /**
     * Wires every listener and key binding once. The table model listener is added to the model
     * object passed in here, not to the table.
     */
    public DataTable(TableModel model) {
        super(model);
        setDoubleBuffered(true);
        // Inserts and deletes are handled before the tracking check, so comment-bank keys stay
        // aligned with model rows even while tracking is off.
        getModel().addTableModelListener(e -> {
            // A first row of -1 marks a header change, such as the one setDataVector fires, and
            // leaves the keys alone. Example: deleting model rows 2 to 3 moves a comment kept at
            // row 5 to row 3.
            if (e.getType() != TableModelEvent.UPDATE && e.getFirstRow() > -1) {
                moveCommentBankRows(e.getFirstRow(), e.getLastRow(), e.getType() == TableModelEvent.INSERT);
            }
            if (!trackingChanges) {
                return;
            }

            // Only cell updates with a real row are recorded; header-row structure changes are
            // skipped.
            if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() != -1) {
                if (e.getFirstRow() == e.getLastRow()) {
                    updatedRows.add(e.getFirstRow());
                } else {
                    // A ranged update records each row from first to last inclusive.
                    for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
                        updatedRows.add(i);
                    }
                }
            }
        });
        // Repaints after each finished column-selection change, because HeaderRenderer and
        // CellRenderer read the selection at paint time.
        getColumnModel().getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                // Repaint header when selection changes
                JTableHeader header = getTableHeader();
                if (header != null) {
                    header.repaint();
                }
                repaint();
            }
        });
        // With both kinds of selection turned off, JTable reports every cell as unselected to its
        // renderers, so CellRenderer works out the selected rows and columns itself from the
        // selection models.
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(false);





        // The header takes the table's own background and foreground; the dark-mode listener
        // repeats this after each theme change.
        getTableHeader().setOpaque(false);
        getTableHeader().setBackground(getBackground());
        getTableHeader().setForeground(getForeground());
        getTableHeader().setOpaque(true);

        //TAB moves one cell to the right or down if at end
        getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabMoveOrAddRow");

        // Tab moves right along the row, then to the first column of the next row, and from the
        // very last cell appends a blank row. Example in a 3-row, 4-column view: (1,3) goes to
        // (2,0), while (2,3) adds row 3 and goes to (3,0).
        getActionMap().put("tabMoveOrAddRow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The typed value is committed first, as JTable's own Tab and Enter actions do.
                if (isEditing()) getCellEditor().stopCellEditing();
                // These are view indices; with several cells selected, the lowest selected row and
                // column are used.
                int row = getSelectedRow();
                int col = getSelectedColumn();

                // With no selected cell the key does nothing.
                if (row < 0 || col < 0) return;

                // If at last row and last column, add a new row
                if (row == getRowCount() - 1 && col == getColumnCount() - 1) {
                    ((javax.swing.table.DefaultTableModel) getModel()).addRow(new Object[getColumnCount()]);
                    // The new row is selected at its first column. The model must be a
                    // DefaultTableModel for the cast above to succeed.
                    changeSelection(getRowCount() - 1, 0, false, false);
                } else if (col < getColumnCount() - 1) {
                    changeSelection(row, col + 1, false, false);
                } else {
                    changeSelection(row + 1, 0, false, false);
                }
            }
        });

        // Enter and Shift+Enter are rebound in the focused input map to the wrapping moves below.
        getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                "enterMoveDownWrap"
        );
        getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK),
                "enterMoveUpWrap"
        );


        // ENTER moves one cell down, wrapping to the top
        getActionMap().put("enterMoveDownWrap", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEditing()) getCellEditor().stopCellEditing();
                int row = getSelectedRow();
                int col = getSelectedColumn();

                if (row < 0 || col < 0) return;
                    // Move down (wrap to top)
                    if (row == getRowCount() - 1) {
                        // From the last row Enter wraps to row 0 in the same column; from any
                        // other row it goes one row down.
                        changeSelection(0, col, false, false);
                    } else {
                        changeSelection(row + 1, col, false, false);
                    }

            }
        });


        // Shift+Enter mirrors Enter upwards: from row 0 it wraps to the last row in the same
        // column.
        getActionMap().put("enterMoveUpWrap", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEditing()) getCellEditor().stopCellEditing();
                int row = getSelectedRow();
                int col = getSelectedColumn();

                if (row < 0 || col < 0) return;

                if (row == 0) {
                    changeSelection(getRowCount() - 1, col, false, false);
                } else {
                    changeSelection(row - 1, col, false, false);
                }

            }
        });



        // The table background is set first and then the flag the renderers read; the header then
        // copies the new table colours.
        BalfLafManager.getInstance().addDarkModeListener((n) -> {
            if (n) {
                switchOnDarkMode();
                darkEnabled = true;
            } else {
                switchOffDarkMode();
                darkEnabled = false;
            }
            getTableHeader().setBackground(getBackground());
            getTableHeader().setForeground(getForeground());
            getTableHeader().setOpaque(true);
        });


        // Only moves are acted on; the other callbacks are empty.
        getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnAdded(TableColumnModelEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                // Moves with equal from and to indices, which the column model still reports,
                // change nothing and are ignored.
                if (e.getFromIndex() != e.getToIndex()) {
                    TableColumnModel model = getColumnModel();
                    // Each visible header gets its view index as display order, and its entry is
                    // moved towards that spot in columnData. Only the metadata list changes, so
                    // this fires no further column events.
                    for (int i = 0; i < model.getColumnCount(); i++) {
                        setColumnPositions(model.getColumn(i).getHeaderValue().toString(), i);
                    }
                    // Sync hidden/removed columns too by rebuilding the order
                    updateColumnDataBasedOnVisualOrder();
                }
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) { }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) { }
        });


    }

    /**
     * Rebuilds columnData so its visible entries follow the view's column order. Entries are
     * paired with view columns by name, taking the first unpaired entry, so duplicate names pair
     * off in list order.
     */
    private void updateColumnDataBasedOnVisualOrder() {
        List<DataColumn> newOrder = new ArrayList<>();
        List<DataColumn> remaining = new ArrayList<>(columnData); // working copy

        // first, reorder visible columns in the table's current view order
        for (int j = 0; j < getColumnCount(); j++) {
            // getColumnName returns the header, so a renamed column pairs with its renamed
            // metadata.
            String viewName = getColumnName(j);
            Iterator<DataColumn> it = remaining.iterator();
            while (it.hasNext()) {
                DataColumn col = it.next();
                if (viewName.equals(col.getName())) {
                    newOrder.add(col);
                    it.remove();
                    break;
                }
            }
        }

        // then append any remaining (hidden/removed) columns in their original order
        for (DataColumn col : remaining) {
            // Leftover entries are kept only if hidden or removed, in their earlier relative
            // order; a leftover that is neither is not carried over.
            if (col.isHidden() || col.isRemoved()) {
                newOrder.add(col);
            }
        }

        // update model: reorder columnData list
        columnData.clear();
        // The list is cleared and refilled in place, so a list handed to updateColumns by
        // reference sees the new order.
        columnData.addAll(newOrder);
    }


    /**
     * Moves one element so that it lands before the element that was at toIndex; toIndex may equal
     * the size to move the element to the end. Example: [A,B,C,D] with from 0 and to 2 removes A,
     * lowers to to 1 and gives [B,A,C,D]. Out-of-range or equal indices leave the list unchanged.
     */
    public static <T> void moveItem(List<T> list, int fromIndex, int toIndex) {
        if (fromIndex == toIndex || fromIndex < 0 || fromIndex >= list.size() || toIndex < 0 || toIndex > list.size()) {
            return;
        }
        T item = list.remove(fromIndex);
        if (fromIndex < toIndex) {
            // Removing the item shifted the later elements left by one, so a forward target drops
            // by one.
            toIndex--;
        }
        list.add(toIndex, item);
    }

    /**
     * Looks the name up among visible entries only, so a hidden or removed column with the same
     * name is not moved. The first match gets pos as its display order.
     */
    private void setColumnPositions(String n, int pos) {
        ArrayList<DataColumn> c = getColumnData();
        for (int i = 0; i < c.size(); i++) {
            DataColumn d = c.get(i);
            if (d.getName().equals(n)) {
                d.setDisplayOrder(pos);
                // The target is clamped to the last index of the full list. Example: full list
                // [A,B,C] with C now at view 0 moves C to index 0, giving [C,A,B].
                moveItem(columnData, columnData.indexOf(d), Math.min(pos, columnData.size()-1));
                return;
            }
        }
    }

    /**
     * Returns, in stored order, only the key names that currently match a visible header, and an
     * empty list when no keys were set.
     */
    public ArrayList<String> getPrimaryKeyColumns() {
        ArrayList<String> pks = new ArrayList<>();
        if (primaryKeyFields == null) {
            return pks;
        }
        for (String k : primaryKeyFields) {
            if (findColumn(k) > -1) {
                pks.add(k);
            }
        }
        return pks;
    }

    /**
     * With ignoreCheck the caller's list is kept as given, by reference. Otherwise only names that
     * match a visible header at this moment are kept, so a hidden key column is dropped.
     */
    public void setPrimaryKeyColumns(ArrayList<String> pk, boolean ignoreCheck) {

        if (ignoreCheck) {
            primaryKeyFields = pk;
        } else {
            ArrayList<String> pks = new ArrayList<>();
            for (String k : pk) {
                if (findColumn(k) >-1) {
                    pks.add(k);
                }
            }
            primaryKeyFields = pks;
        }
    }

    /**
     * The view column's header, which Edit Column Data renames without touching the model.
     */
    @Override
    public String getColumnName(int column) {
        // String.valueOf turns a null header into the text "null" rather than failing.
        return String.valueOf(getColumnModel().getColumn(column).getHeaderValue());
    }

    /**
     * Compares headers exactly, case included, and returns the first matching view index or -1.
     */
    public int findColumn(String column) {
        for (int i = 0; i < getColumnCount(); i++) {
            if (getColumnName(i).equals(column)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Builds a row identity by joining the key columns' values at a view row and hashing the text.
     * Example: keys A and B holding "12" and "x" give "12x".hashCode(). Keys with no visible
     * column add nothing, and a null cell adds "null". Without keys the result is -1.
     */
    public int getRowId(int row) {
        if (primaryKeyFields == null || primaryKeyFields.isEmpty()) {
            return -1;
        }
        StringBuilder s = new StringBuilder();
        ArrayList<Integer> columns = new ArrayList<>();
        for (String k :
                primaryKeyFields) {
            columns.add(findColumn(k));
        }
        for (int  c : columns) {
            // Out-of-range rows and missing columns are skipped rather than failing.
            if (row < getRowCount() && c < getColumnCount() && c > -1) {
                s.append(getValueAt(row, c));
            }
        }
        return s.toString().hashCode();
    }

    /**
     * Only the table background changes; cell colours come from the renderers, which read
     * darkEnabled.
     */
    private void switchOnDarkMode() {
        setBackground(Color.decode("#282D37"));
    }

    private void switchOffDarkMode() {
        setBackground(Color.decode("#FFFFFF"));
    }

    /**
     * Takes view indices and does not repaint by itself.
     */
    public void setHighlightedCell(int row, int column) {
        highlightedRow = row;
        highlightedColumn = column;
    }


    /**
     * Returns a new list of the entries that are neither hidden nor removed, in columnData order.
     * Throughout this class, entry i is taken to describe view column i.
     */
    public ArrayList<DataColumn> getColumnData() {

        ArrayList<DataColumn> c = new ArrayList<>();
        for (DataColumn current : columnData) {
            if (current.isHidden() || current.isRemoved()) {
                continue;
            }
            c.add(current);
        }
        return c;
    }


    /**
     * Returns the live list, so changes made through it alter the table's metadata directly.
     */
    public ArrayList<DataColumn> getFullColumnData() {
        return columnData;
    }

    public int getUpdatedRowCount() {
        return updatedRows.size();
    }




    /**
     * A copy in first-recorded order; later changes to the table do not affect it.
     */
    public ArrayList<Integer> returnUpdatedRows() {
        return new ArrayList<>(updatedRows);
    }

    public void clearUpdatedRows() {
        updatedRows.clear();
    }

    /**
     * Negative rows, and calls made while tracking is off, are ignored. A row already recorded
     * keeps its place.
     */
    public void markRowUpdated(int row) {
        if (trackingChanges && row >= 0) {
            updatedRows.add(row);
        }
    }

    public void setOriginalRowVersion(int pupilNumber, int version) {
        originalRowVersions.put(pupilNumber, version);
    }

    public int getOriginalRowVersion(int pupilNumber) {
        Integer version = originalRowVersions.get(pupilNumber);
        return version == null ? 0 : version;
    }

    /**
     * A pupil number with no entry goes from 0 to 1.
     */
    public void updateOriginalRowVersion(int pupilNumber) {
        originalRowVersions.put(pupilNumber, getOriginalRowVersion(pupilNumber) + 1);
    }

    public void clearOriginalRowVersions() {
        originalRowVersions.clear();
    }

    public void setTrackingChanges(boolean trackingChanges) {
        this.trackingChanges = trackingChanges;
    }

    public boolean isTrackingChanges() {
        return trackingChanges;
    }


    /**
     * Resets the stored version for rowId to 0.
     */
    public void setRowId(int row, int rowId){
        setOriginalRowVersion(rowId, 0);
    }

    /**
     * Row and column are view indices.
     */
    public void setAcceptedCommentBankComment(int row, int column, String comment) {
        // The view row becomes a model row and the view column becomes its metadata entry, so the
        // comment follows its pupil through sorting and its column through moves.
        setAcceptedCommentBankComment(convertRowIndexToModel(row), getColumnData().get(column), comment);
    }

    public void setAcceptedCommentBankComment(int modelRow, DataColumn column, String comment) {
        // The inner map for a row is created on first use.
        acceptedCommentBankComments.computeIfAbsent(modelRow, r -> new HashMap<>()).put(column, comment);
    }

    public String getAcceptedCommentBankComment(int row, int column) {
        // Returns null when no comment is stored for that cell.
        return getAcceptedCommentBankComment(convertRowIndexToModel(row), getColumnData().get(column));
    }

    private String getAcceptedCommentBankComment(int modelRow, DataColumn column) {
        // A missing row gives a fresh empty map, so the lookup returns null without adding
        // anything.
        return acceptedCommentBankComments.getOrDefault(modelRow, new HashMap<>()).get(column);
    }

    /**
     * Moves the row keys after model rows first to last were inserted or deleted.
     */
    private void moveCommentBankRows(int first, int last, boolean inserted) {
        // Rebuilds into a new map so that shifted keys cannot overwrite entries not yet visited.
        // Example for rows 3 to 4: an insert moves keys 3 and 7 to 5 and 9, and a delete drops
        // keys 3 and 4 and moves 7 to 5. Keys below first never move.
        HashMap<Integer, HashMap<DataColumn, String>> moved = new HashMap<>();
        acceptedCommentBankComments.forEach((r, comments) -> {
            if (r < first) {
                moved.put(r, comments);
            } else if (inserted) {
                moved.put(r + last - first + 1, comments);
            } else if (r > last) {
                moved.put(r - (last - first + 1), comments);
            }
        });
        acceptedCommentBankComments.clear();
        acceptedCommentBankComments.putAll(moved);
    }

    public void clearAcceptedCommentBankComments() {
        acceptedCommentBankComments.clear();
    }

    /**
     * Runs the column pass over every view column and returns the total number of comments picked.
     */
    public int regenerateCommentBankComments() {
        int regenerated = 0;
        for (int column = 0; column < getColumnCount(); column++) {
            regenerated += regenerateCommentBankCommentsForColumn(column);
        }
        return regenerated;
    }

    /**
     * Picks a fresh random comment for each comment-bank cell of one view row that holds a band. A
     * row out of range, or with every model cell empty, gives 0.
     */
    public int regenerateCommentBankCommentsForRow(int row) {
        if (row < 0 || row >= getRowCount() || rowIsBlank(row)) {
            return 0;
        }

        int regenerated = 0;
        for (int column = 0; column < getColumnCount(); column++) {
            DataColumn dataColumn = getColumnData().get(column);
            // Columns that are not comment-bank columns are skipped.
            if (dataColumn.getType() != ColumnType.COMMENT_BANK) {
                continue;
            }

            Object cellValue = getValueAt(row, column);
            // The cell may hold a plain band, a CommentBankValue or its JSON text; each of these
            // gives the band.
            String band = extractCommentBankBand(cellValue);
            if (band == null || band.trim().isEmpty()) {
                continue;
            }

            // The trimmed band is the key into the column's bank, so " 2 " finds the comments
            // stored under "2".
            String comment = pickRandomComment(dataColumn, band.trim());
            // An empty result, such as a band with no list in the bank, leaves the stored comment
            // as it was and is not counted.
            if (comment != null && !comment.isEmpty()) {
                setAcceptedCommentBankComment(row, column, comment);
                markRowUpdated(row);
                regenerated++;
            }
        }

        return regenerated;
    }

    /**
     * Does the same pass as the row version, down one view column: blank rows and cells without a
     * band are skipped, and each comment picked is stored, marks its row updated and is counted.
     */
    public int regenerateCommentBankCommentsForColumn(int column) {
        if (column < 0 || column >= getColumnCount()) {
            return 0;
        }

        DataColumn dataColumn = getColumnData().get(column);
        if (dataColumn.getType() != ColumnType.COMMENT_BANK) {
            return 0;
        }

        int regenerated = 0;
        for (int row = 0; row < getRowCount(); row++) {
            if (rowIsBlank(row)) {
                continue;
            }
            Object cellValue = getValueAt(row, column);
            String band = extractCommentBankBand(cellValue);
            if (band == null || band.trim().isEmpty()) {
                continue;
            }

            String comment = pickRandomComment(dataColumn, band.trim());
            if (comment != null && !comment.isEmpty()) {
                setAcceptedCommentBankComment(row, column, comment);
                markRowUpdated(row);
                regenerated++;
            }
        }
        return regenerated;
    }

    /**
     * Returns "" for null, the band of a CommentBankValue or of JSON text holding one, and
     * otherwise the cell's own text as the band.
     */
    private String extractCommentBankBand(Object cellValue) {
        if (cellValue == null) {
            return "";
        }
        if (cellValue instanceof CommentBankValue) {
            return ((CommentBankValue) cellValue).band;
        }
        Object parsed = parseCommentBankCell(cellValue.toString());
        if (parsed instanceof CommentBankValue) {
            return ((CommentBankValue) parsed).band;
        }
        return cellValue.toString();
    }

    /**
     * Splits saved JSON into the band, which is written to the cell, and the comment, which is
     * stored as accepted; any other text is written as it is. Both writes go through this table's
     * setValueAt, so calculated columns in the row are re-evaluated.
     */
    public void loadCommentBankCell(int row, int column, String value) {
        Object parsed = parseCommentBankCell(value);
        if (parsed instanceof CommentBankValue) {
            CommentBankValue cb = (CommentBankValue) parsed;
            setValueAt(cb.band, row, column);
            setAcceptedCommentBankComment(row, column, cb.comment);
        } else {
            setValueAt(value, row, column);
        }
    }

    /**
     * Comment-bank cells are saved as {"band":..,"comment":..}, with a missing comment written as
     * "". All other cells are saved as their text, or null. Row is a model index.
     */
    public String serialiseCellValue(int row, DataColumn columnMeta, Object cellValue) {
        // Example: band "2" with the stored comment Well done gives {"band":"2","comment":"Well
        // done"}; a null cell gives an empty band.
        if (columnMeta.getType() == ColumnType.COMMENT_BANK) {
            String band = cellValue == null ? "" : cellValue.toString();
            String comment = getAcceptedCommentBankComment(row, columnMeta);
            return CommentBankValue.toJson(band, comment);
        }
        // For other columns a null cell stays null rather than becoming the text "null".
        return cellValue == null ? null : cellValue.toString();
    }

    public boolean hasChanges() {
        return !updatedRows.isEmpty();
    }


    /**
     * Returns null for null or blank text, a CommentBankValue when trimmed text in braces decodes
     * to a map, and the original untrimmed text otherwise. Any exception, including a non-map
     * result failing the cast, falls back to the text. A null band or comment reads as "".
     */
    public static Object parseCommentBankCell(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                ZenithJSONParser parser = new ZenithJSONParser();
                ZPEMap map = (ZPEMap) parser.jsonDecode(trimmed, false);
                ZPEType band = map.get(new ZPEString("band"));
                ZPEType comment = map.get(new ZPEString("comment"));
                return new CommentBankValue(
                        band == null ? "" : band.toString(),
                        comment == null ? "" : comment.toString()
                );
            } catch (Exception ignored) {
                return value;
            }
        }
        return value;
    }


    /**
     * columnNumber is a view index. The metadata entry is updated in place, so it stays the same
     * object that keys comments and deleted columns.
     */
    public void editColumnData(int columnNumber, DataColumn d) {
        DataColumn target = getColumnData().get(columnNumber);
        String oldName = target.getName();

        // Update the metadata
        target.setName(d.getName());
        target.setType(d.getType());
        // The display order becomes the column's current view position.
        target.setDisplayOrder(columnNumber);
        target.setData(d.getData());
        target.setFormattingRules(d.getFormattingRules());
        // The name from before the first unsaved rename is kept, so renaming twice before
        // markClean still records the first name.
        if (target.getOldName().isEmpty()) target.setOldName(oldName);

        // --- update the UI live ---
        TableColumn column = getColumnModel().getColumn(columnNumber);
        // Only the view header changes; the model's column name stays as it was.
        column.setHeaderValue(d.getName());                 // update visible header
        getTableHeader().repaint();             // ensure the header updates

        // Reapply renderers and editors; getColumnName reads the renamed header
        resetLook((DefaultTableModel) getModel());
    }


    /**
     * Drops removed entries whose name matches the new one, ignoring case, then appends the new
     * entry last. This matches the view column that addColumnSafely appends last.
     */
    public void addColumnData(DataColumn data) {

        columnData.removeIf(existing -> existing.isRemoved() && existing.getName().equalsIgnoreCase(data.getName()));



        // These flags mark the column as new and changed until markClean.
        data.setNewlyCreated(true);
        data.setChanged(true);      // mark as changed
        columnData.add(data);

        // Safe-add column programmatically
        addColumnSafely(data.getName());
        autoResizeColumnWidths();
    }


    /**
     * Rebuilds the model with one extra column at the end, filled with "", and restores the view
     * columns that were shown. The new column goes after every existing one, so existing model
     * indices stay valid, including those held by hidden and deleted TableColumn objects.
     */
    private void addColumnSafely(String newColumnName) {
        DefaultTableModel model = (DefaultTableModel) getModel();
        int rowCount = model.getRowCount();
        int oldColCount = model.getColumnCount();

        // Copy existing data
        Object[][] oldData = new Object[rowCount][oldColCount];
        // Values are copied out first because setDataVector replaces the model's data.
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < oldColCount; c++) {
                oldData[r][c] = model.getValueAt(r, c);
            }
        }

        // Build new column names
        String[] newColumnNames = new String[oldColCount + 1];
        // Columns not in the view, whether hidden or deleted, keep their model name.
        for (int i = 0; i < oldColCount; i++) {
            // A shown column keeps its header, which may have been renamed.
            newColumnNames[i] = convertColumnIndexToView(i) > -1 ? getColumnName(convertColumnIndexToView(i)) : model.getColumnName(i);
        }
        newColumnNames[oldColCount] = newColumnName;

        // Build new data array
        Object[][] newData = new Object[rowCount][oldColCount + 1];
        for (int r = 0; r < rowCount; r++) {
            System.arraycopy(oldData[r], 0, newData[r], 0, oldColCount);
            newData[r][oldColCount] = ""; // blank new column
        }

        // The current TableColumn objects are saved before the model reset, so their widths and
        // other settings come back with them.
        List<TableColumn> shownColumns = Collections.list(getColumnModel().getColumns());

        // Update model
        model.setDataVector(newData, newColumnNames);
        // setDataVector brings back every model column, so only the columns shown before are put
        // back, in their previous view order and with the new one last. Deleted columns, whose
        // data is kept for undo, and hidden columns stay out of the view.
        TableColumn newColumn = getColumnModel().getColumn(convertColumnIndexToView(oldColCount));
        // Clears every view column, including those that setDataVector created for hidden and
        // deleted model columns.
        while (getColumnCount() > 0) {
            removeColumn(getColumnModel().getColumn(0));
        }
        // The saved columns are re-added in their old view order and the new column after them, so
        // view positions match getColumnData(), where the new entry is last.
        shownColumns.forEach(this::addColumn);
        addColumn(newColumn);

        // Rebuild renderers/editors
        resetLook(model);

    }


    /**
     * Reapplies renderers and editors for the current columns and repaints.
     */
    public void reload() {
        resetLook((DefaultTableModel) getModel());
    }

    /**
     * One CellRenderer is shared by every visible column. View column i is paired with visible
     * metadata entry i, stopping at the shorter of the two.
     */
    void resetLook(DefaultTableModel model) {
        CellRenderer r = new CellRenderer(this);

        // Set the renderer and editor for each visible column
        ArrayList<DataColumn> cols = getColumnData();
        for (int col = 0; col < getColumnCount() && col < cols.size(); col++) {
            DataColumn c = cols.get(col);
            getColumnModel().getColumn(col).setCellRenderer(r);
            // Editors depend on the column type; for calculated columns this also re-runs every
            // row.
            setColumnType(c, col);

        }
        repaint();
    }

    /**
     * Sets the editor for view column index from its type. MAP and LIST columns get a drop-down of
     * the parsed map's keys or the list's items. They fall back to a text field when the JSON data
     * is missing or of the wrong kind, because any exception, including a null value or a failed
     * cast, is caught.
     */
    private void setColumnType(DataColumn column, int index) {
        if (column.getType() == ColumnType.MAP) {
            try {
                ZPEMap z = (ZPEMap) column.getJsonData();
                String[] dropdownOptions = new String[z.size()];
                int j = 0;
                for (ZPEType m : z.keySet()) {
                    // Options follow the map's key iteration order.
                    dropdownOptions[j++] = m.toString();
                }
                getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new MapComboBox(dropdownOptions, null, self, z)));
            } catch (Exception ep) {
                getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new JTextField()));
            }
        } else if (column.getType() == ColumnType.LIST) {
            try {
                ZPEList z = (ZPEList) column.getJsonData();
                String[] dropdownOptions = new String[z.size()];
                int j = 0;
                for (ZPEType m : z) {
                    dropdownOptions[j++] = m.toString();
                }
                getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new ListComboBox(dropdownOptions, null, self, z)));

            } catch (Exception ep) {
                getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new JTextField()));
            }
        } else if (column.getType() == ColumnType.COMMENT_BANK) {
            // Comment-bank cells offer bands 1 to 4.
            JComboBox<String> combo = new JComboBox<>(new String[]{"1", "2", "3", "4"});
            DefaultCellEditor editor = new DefaultCellEditor(combo) {
                @Override
                public boolean stopCellEditing() {
                    // getEditingRow and getEditingColumn are the table's methods and give view
                    // indices, which setAcceptedCommentBankComment converts.
                    int row = getEditingRow();
                    int col = getEditingColumn();
                    String band = Objects.toString(combo.getSelectedItem(), "");
                    // Committing a band first picks a random comment for it and stores it as
                    // accepted, then writes the band through the normal stop. A band with no
                    // comments stores "". Cancelling an edit does not reach this method, so no
                    // comment changes.
                    String comment = pickRandomComment(column, band);
                    if (row >= 0 && col >= 0) {
                        setAcceptedCommentBankComment(row, col, comment);
                        markRowUpdated(row);
                    }
                    return super.stopCellEditing();
                }
            };
            getColumnModel().getColumn(index).setCellEditor(editor);
        } else if (column.getType() == ColumnType.CALCULATED) {
            // Calculated cells get a read-only text field, and every row of the column is
            // evaluated now so the values match the current expression.
            JTextField label = new JTextField();
            label.setEditable(false);
            getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(label));
            for (int i = 0; i < getRowCount(); i++) {
                evaluateCalculatedColumn(index, i);
            }
        } else {
            getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new JTextField()));
        }
    }

    /**
     * Reads the column's JSON data as a map from band to a list of comments and chooses one
     * uniformly at random. Anything else, whether a band without a list, an empty list or any
     * exception, gives "".
     */
    private String pickRandomComment(DataColumn column, String band) {
        try {
            ZPEMap bank = (ZPEMap) column.getJsonData();
            ZPEType value = bank.get(new ZPEString(band));
            if (!(value instanceof ZPEList)) {
                return "";
            }
            ZPEList comments = (ZPEList) value;
            if (comments.isEmpty()) {
                return "";
            }
            int randomIndex = new Random().nextInt(comments.size());
            return comments.get(randomIndex).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Replaces the metadata list by reference, so later changes to the caller's list show in the
     * table. Deleted columns of the previous list are forgotten.
     */
    public void updateColumns(ArrayList<DataColumn> columnData) {
        this.columnData = columnData;
        deletedColumnMap.clear();
        resetLook((DefaultTableModel) getModel());
    }


    /**
     * Drops blank model rows from the bottom up, stopping at the first non-blank row and never
     * removing row 0, then returns the new last row index. Example: five rows with rows 3 and 4
     * blank leave three rows and return 2.
     */
    public int removeToLastRow() {
        DefaultTableModel model = (DefaultTableModel) getModel();
        for (int r = getModel().getRowCount() - 1; r > 0; r--) {
            if (rowIsBlank(r)) {
                model.setRowCount(r);
            } else {
                break;
            }
        }
        return getModel().getRowCount() - 1;
    }

    /**
     * Takes a model row and checks every model column, hidden and deleted ones included. Null and
     * "" count as blank, so a cell holding a space makes the row non-blank. A model with no
     * columns gives true.
     */
    public boolean rowIsBlank(int row) {
        int rowBlanks = 0;
        for (int c = 0; c < getModel().getColumnCount(); c++) {
            Object cellValue = getModel().getValueAt(row, c);
            if (cellValue == null || cellValue.toString().isEmpty()) {
                rowBlanks++;
            }
        }
        return rowBlanks == getModel().getColumnCount();
    }


    /**
     * Each visible column gets the largest of 60 pixels, its header's preferred width and every
     * rendered cell's preferred width, plus 60. Every cell is rendered here, so the cost grows
     * with rows times columns.
     */
    public void autoResizeColumnWidths() {

        for (int col = 0; col < getColumnCount(); col++) {
            TableColumn column = getColumnModel().getColumn(col);

            // Start with a minimum width, then the header width
            int width = 60;
            TableCellRenderer headerRenderer = getTableHeader().getDefaultRenderer();
            Component headerComp = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, col);
            width = Math.max(width, headerComp.getPreferredSize().width);

            // Check every row in this column
            for (int row = 0; row < getRowCount(); row++) {
                TableCellRenderer cellRenderer = getCellRenderer(row, col);
                Component comp = prepareRenderer(cellRenderer, row, col);
                width = Math.max(width, comp.getPreferredSize().width);
            }

            column.setPreferredWidth(width + 60); // +60 padding
        }
    }


    /**
     * Deleted view columns keyed by their metadata entry. DataColumn does not override equals, so
     * keys match by identity.
     */
    HashMap<DataColumn, TableColumn> deletedColumnMap = new HashMap<>();


    /**
     * Restores a column taken away by deleteColumn, whose entry must be in deletedColumnMap.
     * setRemoved(false) first puts back the display order saved at deletion, and that order then
     * picks the target position.
     */
    public void readdDeletedColumn(DataColumn columnData) {
        columnData.setRemoved(false);
        columnModel.addColumn(deletedColumnMap.get(columnData));

        int lastIndex = getColumnCount() - 1;
        // Example: a column deleted from display order 2 and re-added to a five-column view moves
        // from index 4 to 2; an order past the end leaves it last.
        int targetIndex = Math.min(columnData.getDisplayOrder(), lastIndex);
        // addColumn appends at the end, so the column is moved from the last index to its stored
        // position. Renderers and editors are set after the move, once the view columns line up
        // with the metadata again.
        moveColumn(lastIndex, targetIndex);
        // Without a move no columnMoved event puts the metadata in view order, so it is done here.
        updateColumnDataBasedOnVisualOrder();

        // Reapplies renderers and editors once the metadata lines up with the view again.
        reload();

        // The entry is dropped only after the column is back.
        deletedColumnMap.remove(columnData);
    }


    /**
     * If a visible header matches the name, that column is deleted as deleteColumn does and the
     * method returns true. Otherwise every metadata entry with that name is marked removed and the
     * method returns false.
     */
    public boolean deleteColumnByName(String name) {
        // Header values are compared with equals, so the case must match exactly.
        for (int i = 0; i < getColumnCount(); i++) {
            if (tableHeader.getColumnModel().getColumn(i).getHeaderValue().equals(name)) {
                return deleteColumn(i);
            }
        }
        // With no visible match only the flags change: every entry with that name is marked
        // removed, and no view column or map entry is touched.
        for (DataColumn datum : columnData) {
            if (datum.getName().equals(name)) {
                datum.setRemoved(true);
            }
        }
        return false;
    }


    /**
     * Rebuilds the model without one model column, keeping model names rather than headers.
     * setDataVector fires a structure change, after which JTable rebuilds its view columns from
     * the model when it creates columns automatically.
     */
    private void removeColumnFromModel(int modelColumnIndex) {
        DefaultTableModel model = (DefaultTableModel) getModel();
        int rowCount = model.getRowCount();
        int oldColCount = model.getColumnCount();

        // Build new array of data without the removed column
        Object[][] newData = new Object[rowCount][oldColCount - 1];
        Object[] newColumnNames = new Object[oldColCount - 1];

        int newCol = 0;
        for (int c = 0; c < oldColCount; c++) {
            if (c == modelColumnIndex) continue; // skip the column to remove

            newColumnNames[newCol] = model.getColumnName(c);
            for (int r = 0; r < rowCount; r++) {
                newData[r][newCol] = model.getValueAt(r, c);
            }
            newCol++;
        }

        // Replace model data
        model.setDataVector(newData, newColumnNames);
    }

    /**
     * Walks columnData, skipping hidden and removed entries, to find the list index of the view
     * column. The metadata is then marked removed and the view column is kept in deletedColumnMap;
     * the data stays in the model so that readdDeletedColumn can bring the column back.
     */
    public boolean deleteColumn(int column) {
        // Example: columnData [A, B hidden, C] and view column 1. A raises actualIndex to 1, B is
        // passed over as hidden, and the loop stops at C with i = 2.
        int actualIndex = 0;
        int i = 0;
        // A hidden or removed entry at the found position is passed over to the visible one.
        while (i < columnData.size() && (actualIndex != column || columnData.get(i).isHidden() || columnData.get(i).isRemoved())) {
            if (columnData.get(i).isHidden() || columnData.get(i).isRemoved()) {
                ++i;
            } else {
                ++i;
                ++actualIndex;
            }
        }
        // A view index with no matching visible entry returns false and changes nothing.
        if (i >= columnData.size()) {
            return false;
        }
        // The view column goes first: removing it fires the selection listeners, which read
        // getColumnData() and must still find it there.
        TableColumn tableColumn = columnModel.getColumn(column);
        columnModel.removeColumn(tableColumn);
        // setRemoved moves the display order to 9999 and saves the old one for readdDeletedColumn.
        columnData.get(i).setRemoved(true);
        deletedColumnMap.put(columnData.get(i), tableColumn);


        // Renderers and editors are reapplied so the remaining view columns pair with their
        // entries again.
        reload();

        return true;
    }


    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        // Only edits started by the mouse are filtered; key presses and programmatic calls go
        // straight through.
        if (e instanceof MouseEvent) {
            MouseEvent me = (MouseEvent) e;
            // Shift+click does not start editing combo box or text cells
            if (me.isShiftDown()) {
                // On Shift+click, a column with no editor of its own, or with a combo box or text
                // field editor, is not edited, which leaves the click to the selection.
                TableCellEditor editor = getColumnModel().getColumn(column).getCellEditor();
                if (editor instanceof DefaultCellEditor) {
                    Component comp = ((DefaultCellEditor) editor).getComponent();
                    if (comp instanceof JComboBox || comp instanceof JTextField) {
                        return false; // prevent automatic editing
                    }
                } else if (editor == null) {
                    return false;
                }
            }
        }
        return super.editCellAt(row, column, e);
    }


    /**
     * Keyed by model index, in the order the columns were hidden.
     */
    Map<Integer, TableColumn> hiddenColumns = new LinkedHashMap<>();
    /**
     * Metadata of each hidden column, under the same model-index key as hiddenColumns.
     */
    Map<Integer, DataColumn> hiddenColumnData = new LinkedHashMap<>();

    /**
     * Used to hide the column
     */
    public void hideSelectedColumn() {
        // Assumes at least one column is selected. The view index is kept as the display order for
        // restoring the column later.
        int colIndex = getSelectedColumns()[0]; // view index
        // The TableColumn object is kept so that showAllHiddenColumns can re-add it with its width
        // and settings.
        TableColumn hiddenColumn = columnModel.getColumn(colIndex);
        // The metadata stays in columnData, marked hidden, so the column is still saved.
        DataColumn data = getColumnData().get(colIndex);
        // Removed from the view before it is marked hidden, as deleteColumn does.
        columnModel.removeColumn(hiddenColumn);
        data.setHidden(true);
        // The view index at hiding time becomes the display order that showAllHiddenColumns moves
        // the column back to.
        data.setDisplayOrder(colIndex);

        // Both maps are keyed by model index, which stays fixed while view positions change.
        hiddenColumnData.put(hiddenColumn.getModelIndex(), data);
        hiddenColumns.put(hiddenColumn.getModelIndex(), hiddenColumn);
    }


    /**
     * Hides from the highest selected view index down. Removing a column shifts only later view
     * indices and the selection, so the lower columns still to be hidden keep their positions.
     * Example: with 1 and 3 selected, 3 is hidden with order 3, then 1 with order 1.
     */
    public void hideSelectedColumns() {
        // getSelectedColumns is read again on each pass because removing a column also shrinks the
        // selection.
        for (int i = columnModel.getSelectedColumnCount() - 1; i >= 0; --i) {
            int colIndex = getSelectedColumns()[i]; // view index
            TableColumn hiddenColumn = columnModel.getColumn(colIndex);
            DataColumn data = getColumnData().get(colIndex);
            columnModel.removeColumn(hiddenColumn);
            data.setHidden(true);
            data.setDisplayOrder(colIndex);

            hiddenColumnData.put(hiddenColumn.getModelIndex(), data);
            hiddenColumns.put(hiddenColumn.getModelIndex(), hiddenColumn);
        }
    }


    /**
     * Shows all hidden columns again at their previous positions
     */
    public void showAllHiddenColumns() {
        // Columns are restored last hidden first, each appended and moved to the view index it
        // had when hidden, which undoes the hides in turn.
        List<Integer> indices = new ArrayList<>(hiddenColumns.keySet());
        // Continuing the example, columns hidden in the order 3 then 1 come back with 1 first, at
        // index 1, and then 3 at index 3, which restores the layout.
        Collections.reverse(indices);

        for (int index : indices) {
            TableColumn col = hiddenColumns.get(index);
            DataColumn dataCol = hiddenColumnData.get(index);

            // The entry becomes visible before its column is added; moveColumn then fires
            // columnMoved, which reorders the metadata when the position changes.
            dataCol.setHidden(false);
            addColumn(col);
            // The target is clamped to the last index when fewer columns are showing than before.
            moveColumn(getColumnCount() - 1, Math.min(dataCol.getDisplayOrder(), getColumnCount() - 1));
        }

        hiddenColumns.clear();
        hiddenColumnData.clear();
    }

    /**
     * The model index of a visible or hidden column, or -1 when it has none.
     */
    public int getModelColumn(DataColumn column) {
        // A visible entry maps through its view index, and a hidden one is found by identity in
        // hiddenColumnData. Removed entries give -1.
        int view = getColumnData().indexOf(column);
        if (view > -1) {
            return convertColumnIndexToModel(view);
        }
        for (Map.Entry<Integer, DataColumn> hidden : hiddenColumnData.entrySet()) {
            if (hidden.getValue() == column) {
                return hidden.getKey();
            }
        }
        return -1;
    }

    public void clearHiddenColumns() {
        hiddenColumns.clear();
    }



    @Override
    public boolean isCellEditable(int row, int column) {
        return getSelectedRow() == row && getSelectedColumn() == column;
    }

    /**
     * Column kinds; getTypeAsString and setTypeFromString convert them to and from the stored
     * names.
     */
    public enum ColumnType {
        TEXT,
        LIST,
        MAP,
        CALCULATED,
        COMMENT_BANK
    }



    /**
     * Evaluates a rule such as ">=50 and <70 or =100" against a value. "and" binds looser than
     * "or": each and-chunk must contain at least one true or-term. The expression is lowercased
     * and split on the words "and" and "or" between spaces. A term with no operator is an
     * equality test. Text that is not a number reads as 0 in the numeric tests.
     */
    private static boolean evaluateCondition(Object value, String expression) {

        // Text that is not numeric reads as 0 here, so "<10" is true for "abc". value must not be
        // null; the renderer checks this before calling.
        double numericValue = HelperFunctions.isNumeric(value.toString()) ? HelperFunctions.stringToDouble(value.toString()) : 0;

        // Worked example with value 65 and ">=50 and <70 or =100": the chunks are ">=50" and "<70
        // or =100". The first holds, and in the second "<70" holds, so the result is true. With
        // 100, the second chunk holds through "=100".
        String[] andChunks = expression.toLowerCase().split("\\s+and\\s+");
        for (String and : andChunks) {
            and = and.trim();
            boolean orResult = false;

            String[] orChunks = and.split("\\s+or\\s+");
            for (String or : orChunks) {
                or = or.trim();
                // Two-character operators are tested before > and <, so ">=50" is not read as ">"
                // followed by "=50".
                if (or.startsWith(">=")) {
                    double operand =  HelperFunctions.stringToDouble(or.substring(2).trim());
                    orResult |= numericValue >= operand;
                } else if (or.startsWith("<=")) {
                    double operand =  HelperFunctions.stringToDouble(or.substring(2).trim());
                    orResult |= numericValue <= operand;
                } else if (or.startsWith("!=")) {
                    double operand =  HelperFunctions.stringToDouble(or.substring(2).trim());
                    orResult |= numericValue != operand;
                } else if (or.startsWith(">")) {
                    double operand =  HelperFunctions.stringToDouble(or.substring(1).trim());
                    orResult |= numericValue > operand;
                } else if (or.startsWith("<")) {
                    double operand =  HelperFunctions.stringToDouble(or.substring(1).trim());
                    orResult |= numericValue < operand;
                } else if (or.startsWith("=")) {
                    // A String value is compared as text ignoring case, so "=pass" matches "Pass".
                    // Other values, such as the Double the renderer passes for numbers, are
                    // compared numerically.
                    if(value instanceof String){
                        orResult |= ((String)value).equalsIgnoreCase(or.substring(1).trim());
                    }
                    else{
                        orResult |= numericValue == HelperFunctions.stringToDouble(or.substring(1).trim());
                    }
                } else {
                    // A term with no operator is a numeric equality test.
                    double operand =  HelperFunctions.stringToDouble(or);
                    orResult |= numericValue == operand;
                }
            }

            // One chunk with no true term makes the whole rule false.
            if (!orResult) {
                return false;
            }
        }
        return true;
    }


    /**
     * Only stores the flag read by CellRenderer. It neither changes the selection nor repaints.
     */
    public void setRowHighlight(boolean rowSelectionAllowed) {
        rowHighlight = rowSelectionAllowed;
    }

    public void setColumnHighlight(boolean columnSelectionAllowed) {
        columnHighlight = columnSelectionAllowed;
    }

    /**
     * Takes a view column. The colours replace those of every existing highlight, and adding the
     * same column twice stores it twice.
     */
    public void highlightColumn(int column, Color foreground, Color background) {
        userHighlightedColumns.add(column);
        userHighlightedColor = foreground;
        userHighlightedBackgroundColor = background;
        repaint();
    }

    /**
     * Works as highlightColumn does, for a view row.
     */
    public void highlightRow(int row, Color foreground, Color background) {
        userHighlightedRows.add(row);
        userHighlightedColor = foreground;
        userHighlightedBackgroundColor = background;
        repaint();
    }

    public void unhighlightColumn(int column) {
        // The Integer cast selects remove(Object), which drops one stored occurrence rather than
        // the element at that position, so a column highlighted twice needs two calls.
        userHighlightedColumns.remove((Integer) column);
        repaint();
    }

    public void unhighlightRow(int row) {
        userHighlightedRows.remove((Integer) row);
        repaint();
    }

    /**
     * Header cell renderer that shades selected columns, green when column highlighting is on and
     * grey otherwise, and gives the other headers theme colours.
     */
    public static class HeaderRenderer extends DefaultTableCellRenderer {

        /**
         * The DataTable whose theme and highlight flags are read; the table parameter of the
         * render method supplies the selection.
         */
        DataTable table;

        public HeaderRenderer(DataTable table) {
            super();
            this.table = table;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {

            // The default renderer sets the text first; the colours and border are then overridden
            // below.
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Base default colors
            Color borderColor = this.table.darkEnabled ? new Color(0x33, 0x33, 0x33) : Color.LIGHT_GRAY;

            // Check if this column is selected via mouse drag
            int[] selectedColumns = table.getSelectedColumns();
            // column is a view index, matching the selected view columns.
            boolean columnSelected = Arrays.stream(selectedColumns).anyMatch(c -> c == column);

            if (columnSelected) {
                // Highlighted header styling
                if (this.table.columnHighlight) {
                    comp.setBackground(new Color(0xBB, 0xFF, 0xC4));
                    comp.setForeground(Color.black);
                    borderColor = Color.decode("#00aa00"); // green border
                } else {
                    if (this.table.darkEnabled) {
                        comp.setBackground(new Color(92, 92, 92));
                        comp.setForeground(Color.white);
                    } else {
                        // Standard highlight fallback
                        comp.setBackground(new Color(202, 202, 202));
                        comp.setForeground(Color.black);
                    }
                }
            } else {
                // Default header styling
                if (this.table.darkEnabled) {
                    comp.setBackground(new Color(0x28, 0x28, 0x28));
                    comp.setForeground(new Color(0xC8, 0xC8, 0xC8));
                } else {
                    comp.setBackground(new Color(0xC8, 0xC8, 0xC8));
                    comp.setForeground(new Color(0x33, 0x33, 0x33));
                }
            }

            // Set border
            if (comp instanceof JComponent) {
                ((JComponent) comp).setBorder(new LineBorder(borderColor, 1));
            }

            return comp;
        }


        /**
         * Fills the whole cell with the chosen background before the label paints, so the colour
         * shows whether or not the renderer is opaque.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /**
     * Body cell renderer shared by all visible columns. Colours are applied in layers, each
     * overriding the ones before it: theme stripes, user highlights, the marked cell, formatting
     * rules, then selection.
     */
    public static class CellRenderer extends DefaultTableCellRenderer {

        private final DataTable dataTable;

        public CellRenderer(DataTable table) {
            super();
            this.dataTable = table;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // The border starts in the theme colour and turns green only in the highlight cases
            // below.
            Color borderColor = this.dataTable.darkEnabled ? new Color(0x33, 0x33, 0x33) : Color.LIGHT_GRAY;

            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Base coloring (theme mode)
            if (!isSelected) {
                if (this.dataTable.darkEnabled) {
                    // Stripes alternate by view row: even rows take the first shade in each theme.
                    comp.setBackground((row % 2 == 0) ? new Color(0x16, 0x16, 0x16) : new Color(0, 0, 0));
                    comp.setForeground(new Color(0xFB, 0xFB, 0xFB));
                } else {
                    comp.setBackground((row % 2 == 0) ? Color.WHITE : new Color(0xF5, 0xF5, 0xF5));
                    comp.setForeground(new Color(0x1F, 0x1F, 0x1F));
                }

                // User highlights replace the stripes for any listed view row or column. They
                // apply only when isSelected is false.
                if(dataTable.userHighlightedRows.contains(row) || dataTable.userHighlightedColumns.contains(column)){
                    comp.setForeground(dataTable.userHighlightedColor);
                    comp.setBackground(dataTable.userHighlightedBackgroundColor);
                }
            }

            // Selected cell highlight
            if (row == this.dataTable.highlightedRow &&
                    column == this.dataTable.highlightedColumn) {
                // The marked cell overrides stripes and user highlights but can still be
                // overridden by formatting rules and selection.
                comp.setBackground(new Color(0x28, 0x4B, 0x63));
                comp.setForeground(Color.WHITE);
            }

            // Rows/columns selected
            int[] selectedRows = table.getSelectedRows();
            int[] selectedColumns = table.getSelectedColumns();

            // Selection is worked out here from the table's selection models, since JTable reports
            // cells as unselected while both selection kinds are off.
            boolean rowSelected = Arrays.stream(selectedRows).anyMatch(r -> r == row);
            boolean columnSelected = Arrays.stream(selectedColumns).anyMatch(c -> c == column);

            if (table instanceof DataTable) {
                DataTable dt = (DataTable) table;
                // Rules come from the visible metadata entry at this view column.
                if (column >= 0 && column < dt.getColumnData().size()) {
                    DataColumn colMeta = dt.getColumnData().get(column);

                    if (colMeta.getFormattingRules() != null && !colMeta.getFormattingRules().isEmpty()) {
                        // Every rule is checked in list order, which is by priority, and a later
                        // match overrides an earlier one.
                        for (FormatRule formatRule : colMeta.formatRules) {
                            String rule = formatRule.rule;
                            // A rule that throws is skipped, and the others still apply.
                            try {
                                // Numbers, and text that looks like one such as "007", are passed
                                // as a Double, so "=" compares numerically. Other text is passed
                                // as a String, so "=" compares text.
                                if (value != null && (value instanceof Number || value.toString().matches("-?\\d+(\\.\\d+)?"))) {
                                    double num = Double.parseDouble(value.toString());

                                    if (DataTable.evaluateCondition(num, rule)) {
                                        comp.setForeground(formatRule.color);
                                        comp.setBackground(formatRule.background);
                                    }
                                } else if (value != null) {
                                    if (DataTable.evaluateCondition(value.toString(), rule)) {
                                        comp.setForeground(formatRule.color);
                                        comp.setBackground(formatRule.background);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }

            // ---- Selection highlight logic ----
            if (rowSelected && columnSelected) {
                // A cell in both a selected row and a selected column, which is the selected cell
                // itself, is always purple, whatever the highlight flags.
                comp.setBackground(new Color(0x61, 0x2E, 0x6E));
                comp.setForeground(Color.WHITE);
            } else if (rowSelected && dataTable.rowHighlight) {
                // With row highlighting on, the rest of a selected row turns green with a green
                // border.
                borderColor = new Color(0, 0xaa, 0);
                comp.setBackground(new Color(0xBB, 0xFF, 0xC4));
                comp.setForeground(Color.BLACK);
            } else if (columnSelected && dataTable.columnHighlight) {
                borderColor = new Color(0, 0xaa, 0);
                comp.setBackground(new Color(0xBB, 0xFF, 0xC4));
                comp.setForeground(Color.BLACK);
            }

            // A one-pixel border on every side forms the grid lines.
            if (comp instanceof JComponent) {
                ((JComponent) comp).setBorder(new MatteBorder(1, 1, 1, 1, borderColor));
            }
            return comp;
        }


        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
            super.paintComponent(g);
        }

    }


    @Override
    public void setValueAt(Object aValue, int row, int column) {
        // Row and column are view indices; the superclass writes to the model at the converted
        // position.
        super.setValueAt(aValue, row, column);

        // Writing a calculated column does not re-evaluate the row, which stops
        // evaluateCalculatedColumn's own write from looping.
        if (column >= 0 && column < getColumnData().size() && getColumnData().get(column).getType() != ColumnType.CALCULATED) {
            onCellUpdated(row);
        }
    }

    private void onCellUpdated(int row) {
        reevaluateRow(row);
    }

    /**
     * Runs each calculated view column in order. Calculated columns never read one another, since
     * only non-calculated columns become variables.
     */
    private void reevaluateRow(int row) {
        for (int i = 0; i < getColumnCount(); i++) {
            if (getColumnData().get(i).getType() == ColumnType.CALCULATED) {
                evaluateCalculatedColumn(i, row);
            }
        }
    }

    /**
     * Replaces each non-calculated column name in the expression with that row's value and runs
     * the result as code, storing the output or "!ERROR". Numbers are inserted bare, text is
     * inserted in double quotes and nulls are removed. A name is replaced only where it is not part
     * of a longer word, so "Test" is left alone inside "Test2", but it is also replaced in literal
     * text. A quote inside a value gets one backslash before it, in place of any backslashes
     * there, and a trailing backslash is doubled, so the value cannot end the string early.
     */
    public void evaluateCalculatedColumn(int column, int row) {
        // column is a view index; an entry that is not a calculated column is left alone.
        DataColumn c = getColumnData().get(column);
        if (c.getType() == ColumnType.CALCULATED) {
            String expression = c.getData();

            // Build variable map from other columns in the row
            HashMap<String, Object> variables = new HashMap<>();
            // Variables come from the visible non-calculated columns of the same view row, keyed
            // by header name.
            for (int i = 0; i < getColumnCount(); i++) {
                if (getColumnData().get(i).getType() != ColumnType.CALCULATED) {

                    String name = getColumnData().get(i).getName();
                    Object value = getValueAt(row, i);
                    variables.put(name, value);
                }
            }

            // Replace variable names in expression with values from other columns
            for (Map.Entry<String, Object> entry : variables.entrySet()) {

                // The lookarounds stop a name from matching inside a longer word, and
                // Pattern.quote makes characters such as "(" in a column name literal.
                String name = "(?<!\\w)" + java.util.regex.Pattern.quote(entry.getKey()) + "(?!\\w)";
                if (entry.getValue() == null) {
                    // A null cell removes the name from the expression entirely.
                    expression = expression.replaceAll(name, "");
                } else if (entry.getValue() instanceof Number || entry.getValue().toString().matches("-?\\d+(\\.\\d+)?"))  {
                    // Example: Mark holding "40" turns "Mark * 2" into "40 * 2".
                    expression = expression.replaceAll(name, entry.getValue().toString());
                } else {
                    // Example: the value She said "hi" becomes "She said \"hi\"". quoteReplacement
                    // keeps any "$" and backslashes in the value from being read as replacement
                    // syntax.
                    expression = expression.replaceAll(name, java.util.regex.Matcher.quoteReplacement("\"" + entry.getValue().toString().replaceAll("\\\\*\"", "\\\\\"").replaceAll("\\\\$", "\\\\\\\\") + "\""));
                }

            }

            try {
                // A new runtime environment is created for each evaluation.
                ZPERuntimeEnvironment zre = new ZPERuntimeEnvironment();
                // The result is written back through setValueAt; because the column is calculated,
                // this does not trigger another evaluation. Any exception stores "!ERROR" instead.
                setValueAt(ZPEKit.runCode(zre, expression, null), row, column);
            } catch (Exception e) {
                setValueAt( "!ERROR", row, column);
            }


        }
    }

    /**
     * One formatting rule: the condition text for evaluateCondition, the colours to apply when it
     * holds, and a priority used only to sort the rules.
     */
    public static class FormatRule {
        String rule;
        java.awt.Color color;
        java.awt.Color background;
        int priority;

        public FormatRule(String rule, java.awt.Color color,java.awt.Color background, int priority) {
            this.rule = rule;
            this.color = color;
            this.background = background;
            this.priority = priority;
        }
    }


    /**
     * Metadata for one column: name, type, type-specific data, formatting rules and display state,
     * plus change flags that markClean resets.
     */
    public static class DataColumn {

        /**
         * Derived from the name by setName.
         */
        private String id;
        private String name = "";
        private ColumnType type = ColumnType.TEXT;
        /**
         * Type-specific text, such as the JSON behind drop-down and comment-bank columns or the
         * expression of a calculated column; setData also decodes it into jsonData.
         */
        private String data = "";
        /**
         * The raw JSON of the formatting rules; formatRules holds the parsed, sorted rules.
         */
        private String formattingRules = "";
        private final ArrayList<FormatRule> formatRules = new ArrayList<>();
        /**
         * Position used when a hidden or deleted column is put back. setRemoved sets it to 9999
         * while the column is removed.
         */
        private int displayOrder;
        private boolean hidden = false;
        private boolean remove = false;
        /**
         * The name before an unsaved rename; empty when no rename is pending.
         */
        private String oldName = "";
        private ZPEType jsonData;



        //FIELDS FOR UPDATING INDIVIDUAL COLUMNS

        private String sheetId = null;
        /**
         * -1 means setRemoved(true) has never saved an order.
         */
        private int oldDisplayOrder = -1;
        private int originalVersion = 0;
        private boolean changed = false;
        private boolean newlyCreated = false;

        /**
         * Only the id is set; the name starts empty and the type starts as TEXT.
         */
        public DataColumn(String id) {
            this.id = id;

        }

        public void setName(String name) {
            this.name = name;
            // Example: "Test Score" gives the id "testscore".
            this.id = name.replace(" ", "").toLowerCase();
            changed = true;
        }


        public void setType(ColumnType type) {
            this.type = type;
            changed = true;
        }

        /**
         * jsonData is replaced only when the new data decodes. Null, empty or undecodable data
         * keeps the previous parsed value even though data itself changes.
         */
        public void setData(String data) {
            this.data = data;
            changed = true;
            ZenithJSONParser parser = new ZenithJSONParser();
            if (data == null || data.isEmpty()) {
                return;
            }
            try {
                jsonData = parser.jsonDecode(data, false);
            } catch (Exception ignored) {

            }
        }

        public ZPEType getJsonData() {
            return jsonData;
        }

        /**
         * Rebuilds formatRules from a JSON list of {rule, color, background, priority}, sorted by
         * priority (a missing one reads as 0). An invalid JSON list
         * leaves the rules empty. A wrong shape or a bad colour throws out of this method, with
         * the rules parsed so far kept.
         */
        public void setFormattingRules(String formattingRules)  {
            // The raw text and the changed flag are set before parsing, so they hold even if
            // parsing fails.
            this.formattingRules = formattingRules;
            changed = true;
            formatRules.clear();

            ZenithJSONParser parser = new ZenithJSONParser();
            try {
                if (formattingRules == null || formattingRules.isEmpty())  {
                    return;
                }
                ZPEList rules = (ZPEList) parser.jsonDecode(formattingRules, false);
                for (ZPEType t : rules) {
                    ZPEMap d = (ZPEMap) t;
                    // color and background must be text that Color.decode accepts, such as
                    // "#FF0000".
                    FormatRule rule = new FormatRule(
                            d.get(new ZPEString("rule")).toString(),
                            java.awt.Color.decode(d.get(new ZPEString("color")).toString()),
                            java.awt.Color.decode(d.get(new ZPEString("background")).toString()),
                            d.containsKey(new ZPEString("priority")) ? HelperFunctions.stringToInteger(d.get(new ZPEString("priority")).toString()) : 0);
                    formatRules.add(rule);
                }
                // The sort is stable, so equal priorities keep their JSON order. The renderer
                // applies rules in list order and later matches win, so the matching rule with the
                // highest priority number decides the colours.
                formatRules.sort(java.util.Comparator.comparingInt(r -> r.priority));
            } catch (MalformedJSONException e) {

            }
        }

        // Version tracking methods
        public int getOriginalVersion() { return originalVersion; }
        public void setOriginalVersion(int originalVersion) { this.originalVersion = originalVersion; }
        public void updateOriginalVersion() { this.originalVersion += 1; }

        // Change tracking
        public boolean isChanged() { return changed; }
        public void setChanged(boolean changed) { this.changed = changed; }

        public boolean isNewlyCreated() { return newlyCreated; }
        public void setNewlyCreated(boolean newlyCreated) { this.newlyCreated = newlyCreated; }

        public void setSheetId(String sheetId){
            this.sheetId = sheetId;
            changed = true;
        }

        public void setDisplayOrder(int displayOrder) {
            this.displayOrder = displayOrder;
            changed = true;
        }

        /**
         * Example: a column at display order 3 is removed and becomes 9999 with 3 saved; restored,
         * it returns to 3. A second removal while already at 9999 keeps the saved 3.
         */
        public void setRemoved(boolean removed) {
            this.remove = removed;
            changed = true;

            if (removed) {
                // column is being removed → save old order first (only once)
                if (this.displayOrder != 9999) {
                    this.oldDisplayOrder = this.displayOrder;
                }
                this.displayOrder = 9999;
            } else {
                // column is restored → bring back old order
                if (this.oldDisplayOrder != -1) {
                    // An entry that was never removed keeps its current order on restore.
                    this.displayOrder = this.oldDisplayOrder;
                }
            }
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
            changed = true;
        }

        public void setOldName(String name) {
            this.oldName = name;
            changed = true;
        }


        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public ColumnType getType() {
            return type;
        }


        /**
         * Upper-case names matching the enum constants; setTypeFromString reads them back.
         */
        public String getTypeAsString() {
            if (type == ColumnType.MAP) {
                return "MAP";
            } else if (type == ColumnType.LIST) {
                return "LIST";
            } else if (type == ColumnType.CALCULATED) {
                return "CALCULATED";
            } else if (type == ColumnType.COMMENT_BANK) {
                return "COMMENT_BANK";
            }
            return "TEXT";
        }

        public String getData() {
            return data;
        }

        public String getFormattingRules() {
            return formattingRules;
        }

        public ArrayList<FormatRule> getFormatRules() {
            return formatRules;
        }

        public String getSheetId() { return sheetId; }

        public int getDisplayOrder() {
            return displayOrder;
        }

        public String getOldName() {
            return oldName;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isRemoved() {
            return remove;
        }


        /**
         * Case-insensitive. "comment bank" with a space is accepted too, and any other text gives
         * TEXT.
         */
        public void setTypeFromString(String type) {
            if (type.equalsIgnoreCase("map")) {
                this.type = ColumnType.MAP;
            } else if (type.equalsIgnoreCase("list")) {
                this.type = ColumnType.LIST;
            } else if (type.equalsIgnoreCase("calculated")) {
                this.type = ColumnType.CALCULATED;
            } else if (type.equalsIgnoreCase("comment_bank") || type.equalsIgnoreCase("comment bank")) {
                this.type = ColumnType.COMMENT_BANK;
            } else {
                this.type = ColumnType.TEXT;
            }
            changed = true;
        }


        /**
         * Clears the change flags and the pending old name; hidden, removed and display order stay
         * as they are.
         */
        public void markClean() {
            changed = false;
            newlyCreated = false;
            oldName = "";
        }
    }



    /**
     * A comment-bank cell's band together with its accepted comment.
     */
    public static class CommentBankValue {
        public String band;
        public String comment;

        public CommentBankValue(String band, String comment) {
            this.band = band;
            this.comment = comment;
        }

        @Override
        public String toString() {
            // Shows the comment when there is one, and the band otherwise.
            return (comment == null || comment.isEmpty()) ? band : comment;
        }

        public String toJson() {
            return toJson(band, comment);
        }

        /**
         * Example: band 2 with no comment gives {"band":"2","comment":""}.
         */
        public static String toJson(String band, String comment) {
            return "{\"band\":\"" + escapeJson(band) + "\",\"comment\":\"" + escapeJson(comment) + "\"}";
        }

        private static String escapeJson(String value) {
            if (value == null) {
                return "";
            }
            // Backslashes are escaped first so the backslashes added for quotes and control
            // characters are not doubled.
            return value
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t");
        }
    }


    /**
     * Drop-down for MAP columns that keeps the parsed map alongside its key options.
     */
    public static class MapComboBox<S> extends DataTableComboBox {

        private final ZPEMap map;

        public MapComboBox(String items[], String selectedItem, DataTable table, ZPEMap m) {
            super(items, selectedItem, table);
            map = m;
        }

    }

    /**
     * Drop-down for LIST columns that keeps the parsed list alongside its item options.
     */
    public static class ListComboBox<S> extends DataTableComboBox {

        private final ZPEList list;

        public ListComboBox(String items[], String selectedItem, DataTable table, ZPEList l) {
            super(items, selectedItem, table);
            list = l;
        }

    }

    /**
     * Non-editable combo box with typed shortcuts on its editor field. A digit picks an item by
     * its 1-based position, and a single character picks the item equal to it. When the field
     * loses focus, text matching no item resets it to the first item.
     */
    public static class DataTableComboBox extends JComboBox<String> {

        private final DataTable table;

        public DataTableComboBox(String[] items, String selected, DataTable table) {
            super(items);
            this.table = table;
            // The last item equal to selected is chosen; with no match the box keeps its default
            // selection.
            if (selected != null) {
                for (String item : items) {
                    if (item.equals(selected)) {
                        setSelectedItem(item);
                    }
                }
            }
            this.setEditable(false);
            // The editor component exists even though the box is not editable, and the listeners
            // below attach to it.
            JTextField editor = (JTextField) getEditor().getEditorComponent();

            editor.addKeyListener(new KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    char keyChar = e.getKeyChar();

                    // Handle digit input
                    if (Character.isDigit(keyChar)) {
                        // Example: '2' with four items selects index 1. '0', and digits above the
                        // item count, select nothing but are still consumed.
                        int index = Character.getNumericValue(keyChar);
                        if (index > 0 && index <= getItemCount()) {
                            setSelectedIndex(index - 1);
                            editor.setText(getItemAt(index - 1));
                        }
                        e.consume();
                        return;
                    } else if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE || e.getKeyChar() == KeyEvent.VK_DELETE) {
                        editor.setText("");
                        return;

                    }

                    // Handle character input
                    int matchFound = -1;
                    // Only an item that is exactly this one character matches, so items of several
                    // characters are never chosen this way.
                    String input = String.valueOf(keyChar);

                    for (int i = 0; i < getItemCount(); i++) {
                        if (getItemAt(i).equals(input)) {
                            matchFound = i;
                            break;
                        }
                    }

                    if (matchFound >= 0) {
                        setSelectedIndex(matchFound); // Select the matching item
                        editor.setText(getItemAt(matchFound)); // Update the editor with the matched text
                    }

                    e.consume(); // Prevent default behavior
                }
            });


            editor.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    String input = editor.getText();
                    boolean matchFound = false;

                    // Check if the current input matches any of the items in the combo box
                    for (int i = 0; i < getItemCount(); i++) {
                        if (getItemAt(i).equals(input)) {
                            matchFound = true;
                            break;
                        }
                    }

                    // If no match, revert to the default (first) item
                    if (!matchFound) {
                        // An empty box keeps the text as it is.
                        if (getItemCount() > 0) {
                            setSelectedIndex(0); // Select the first item by default
                            editor.setText(getItemAt(0)); // Update the editor with the default item
                        }

                    }

                    // The text colour is reset to black after every focus loss.
                    editor.setForeground(Color.BLACK);
                }
            });


        }


    }


    /**
     * Copies the selected view rows and columns as tab-separated text, one line per row, each
     * ending with a newline. Example: rows 0 and 1 with columns 0 and 2, holding a, c and d, f,
     * give "a\tc\nd\tf\n".
     */
    public void copyTableSelectionToClipboard() {
        int[] selectedRows = getSelectedRows();
        int[] selectedCols = getSelectedColumns();

        if (selectedRows.length == 0 || selectedCols.length == 0) {

            return;
        }

        StringBuilder sb = new StringBuilder();

        for (int row : selectedRows) {
            for (int colIndex = 0; colIndex < selectedCols.length; colIndex++) {
                int col = selectedCols[colIndex];
                Object cellValue = getValueAt(row, col);
                // Null cells are copied as empty text.
                sb.append(cellValue != null ? cellValue.toString() : "");

                if (colIndex < selectedCols.length - 1) {
                    sb.append("\t"); // tab between columns
                }
            }
            sb.append("\n"); // newline between rows
        }

        final StringSelection selection = new StringSelection(sb.toString());
        // The selection is both the clipboard contents and its own owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);

    }


    /**
     * Clears every cell where a selected row meets a selected column, through this table's
     * setValueAt. Calculated columns in each row therefore re-evaluate after a non-calculated cell
     * is cleared.
     */
    public void deleteSelectedCells() {
        int[] rows = getSelectedRows();
        int[] cols = getSelectedColumns();

        if (rows.length == 0 || cols.length == 0) {
            return; // nothing selected
        }

        for (int row : rows) {
            for (int col : cols) {
                setValueAt(null, row, col);
            }
        }
    }
}
