/*
 * Shows a pop-up window that cannot take focus, listing the keys of a map column with each key's
 * mapped text, placed at the right edge of the table's selected cell. setOptions refills the list
 * and moves the window; the constructor calls it once, and it can be called again to reuse the
 * window as the selection changes. The renderer reads the options field at paint time, so the map
 * passed to setOptions decides the text shown. A click writes the chosen key into whichever table
 * cell is selected at that moment.
 */
package solnotra.etraxion.reporting;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Floating list beside the selected cell of a map (value lookup) column. It shows each key with
 * the text it fills in for the selected row, the cell's current key highlighted. Clicking a key
 * writes it into the cell.
 */
public class MapViewSelector extends JWindow {

  private final DataTable table;
  private final DefaultListModel<String> keys = new DefaultListModel<>();
  private final JList<String> list = new JList<>(keys);
  private HashMap<String, String> options;

  public MapViewSelector(ReportBuilderMain owner, DataTable table, HashMap<String, String> options, int selectedIndex) {
    super(owner);
    this.table = table;
    // Because the window cannot take focus, keyboard focus stays in the table while the pop-up is
    // open.
    setFocusableWindowState(false);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean hasFocus) {
        // The 240px body width makes long text wrap inside the 300-pixel window; a key missing
        // from options shows only its bold name.
        String text = "<html><body style='width:240px'><b>" + value + "</b><br>" + MapViewSelector.this.options.getOrDefault(value.toString(), "") + "</html>";
        Component c = super.getListCellRendererComponent(l, text, index, isSelected, hasFocus);
        ((DefaultListCellRenderer) c).setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        return c;
      }
    });
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Row and column are read when the click happens, not when the window was built, so the
        // key goes to the currently selected cell.
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        String key = list.getSelectedValue();
        if (key != null && row > -1 && col > -1) {
          table.setValueAt(key, row, col);
          table.repaint();
        }
      }
    });
    JScrollPane scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(BorderFactory.createLineBorder(new Color(174, 174, 174)));
    setContentPane(scrollPane);
    setOptions(options, selectedIndex);
  }

  /**
   * Keys are listed in the order of the column's map, the order of its dropdown, so selectedIndex
   * picks the same entry as in the dropdown.
   */
  public void setOptions(HashMap<String, String> options, int selectedIndex) {
    this.options = options;
    List<String> order = new ArrayList<>();
    int col = table.getSelectedColumn();
    // Keys follow the ZPEMap's iteration order when the column holds one; otherwise they follow
    // the HashMap's key order, which has no defined sequence.
    if (col > -1 && table.getColumnData().get(col).getJsonData() instanceof ZPEMap) {
      for (ZPEType k : (ZPEMap) table.getColumnData().get(col).getJsonData()) {
        order.add(k.toString());
      }
    } else {
      order.addAll(options.keySet());
    }
    keys.clear();
    order.forEach(keys::addElement);
    // An index outside the list, such as -1, clears the selection instead of throwing.
    if (selectedIndex > -1 && selectedIndex < keys.size()) {
      list.setSelectedIndex(selectedIndex);
    } else {
      list.clearSelection();
    }
    // The visible row count covers every key so pack() sizes the list to show them all; the next
    // lines then fix the width at 300 and cap the height at 320, leaving the scroll pane to handle
    // the overflow.
    list.setVisibleRowCount(keys.size());
    pack();
    setSize(300, Math.min(320, getHeight()));
    int row = table.getSelectedRow();
    if (row > -1 && col > -1 && table.isShowing()) {
      Rectangle cell = table.getCellRect(row, col, true);
      // Uses the top-right corner of the cell, converted to screen coordinates because a window's
      // location is given on the screen; if the table is not showing, the window keeps its
      // previous position.
      Point p = new Point(cell.x + cell.width, cell.y);
      SwingUtilities.convertPointToScreen(p, table);
      setLocation(p);
    }
  }
}
