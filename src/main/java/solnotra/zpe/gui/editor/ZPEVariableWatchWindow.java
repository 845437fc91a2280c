/*
 * Shows the variables captured at a debugger breakpoint in a read-only table and lets the user
 * step, continue or stop execution from it. getInstance creates one shared window on first use.
 * update refills the table on the Swing event thread and shows the window if it is hidden. The
 * Step, Continue and Stop buttons act on whatever breakpoint setBreakpoint last stored, and each
 * clears the table before acting so stale values are not shown while the program runs.
 */
package solnotra.zpe.gui.editor;

import solnotra.zpe.core.ZPEDebugger;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class ZPEVariableWatchWindow extends JDialog {

    /**
     * The single shared window, created lazily by getInstance.
     */
    private static ZPEVariableWatchWindow instance;
    private JTable table1;
    private DefaultTableModel model;
    private ZPEDebugger.BreakPoint currentBreakpoint;

    private ZPEVariableWatchWindow() {
        JScrollPane scrollPane1 = new JScrollPane();
        model = new DefaultTableModel(new Object[][]{}, new Object[]{"Name", "Type", "Function", "Value"});

        table1 = new JTable(model);
        // A null default editor for Object makes every cell read-only.
        table1.setDefaultEditor(Object.class, null);

        setTitle("ZPE Variable Watch");
        setLayout(new BorderLayout(4, 4));

        scrollPane1.setViewportView(table1);
        add(scrollPane1, BorderLayout.CENTER);

        // Set column widths
        table1.getColumnModel().getColumn(0).setMinWidth(150);
        table1.getColumnModel().getColumn(0).setPreferredWidth(150);

        table1.getColumnModel().getColumn(1).setMinWidth(60);
        // The Type column is fixed at 60 pixels; the Name column starts at 150 and never shrinks
        // below that.
        table1.getColumnModel().getColumn(1).setMaxWidth(60);

        setLocationRelativeTo(null);
        setAlwaysOnTop(true);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton stepButton = new JButton("Step");

        stepButton.addActionListener(e -> {
            // With no breakpoint stored, Step, Continue and Stop do nothing.
            if (currentBreakpoint != null) {
                model.setRowCount(0);
                currentBreakpoint.stepOver();
            }
        });

        JButton continueRun = new JButton("Continue");

        continueRun.addActionListener(e -> {
            if (currentBreakpoint != null) {
                model.setRowCount(0);
                currentBreakpoint.resume();
            }
        });

        JButton stopExecution = new JButton("Stop");

        stopExecution.addActionListener(e -> {
            if (currentBreakpoint != null) {
                model.setRowCount(0);
                currentBreakpoint.stopExecution();
                setVisible(false);
            }
        });

        JButton close = new JButton("Close");

        close.addActionListener(e -> {
            // Close only clears and hides the window; the stored breakpoint is left as it is.
            model.setRowCount(0);
            setVisible(false);
        });

        bottom.add(stepButton);
        bottom.add(continueRun);
        bottom.add(stopExecution);
        bottom.add(close);

        add(bottom, BorderLayout.SOUTH);

        pack();
    }

    public static ZPEVariableWatchWindow getInstance() {
        if (instance == null) {
            instance = new ZPEVariableWatchWindow();
        }
        return instance;
    }

    public void setBreakpoint(ZPEDebugger.BreakPoint b) {
        currentBreakpoint = b;
    }

    /**
     * Each element of vars is a key whose value is a map with id, type, function and value
     * entries, and each becomes one table row. The work is posted to the event thread, so the
     * table may change after this call returns.
     */
    public void update(ZPEMap vars) {
        SwingUtilities.invokeLater(() -> {
            model.setRowCount(0);

            for (ZPEType o : vars) {
                ZPEMap m = (ZPEMap) vars.get(o);
                String type = ZPEHelperFunctions.getTypeString(m.get("type"));
                model.addRow(new Object[]{m.get("id"), type, m.get("function"), m.get("value")});
            }

            if (!isVisible()) {
                setVisible(true);
            }
        });
    }

}
