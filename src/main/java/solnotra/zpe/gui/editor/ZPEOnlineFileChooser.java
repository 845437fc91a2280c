/*
 * Lets the user pick one file name from a list and asks the editor to load it from the cloud. The
 * constructor fills the list, wires the Cancel and Open buttons, and then embeds its content pane
 * in a modal option dialog and shows it. Construction therefore returns only after that dialog is
 * hidden. The arguments, selections and repository flag are used here only to be passed on to
 * loadFromCloudFile.
 */
package solnotra.zpe.gui.editor;

import solnotra.ui.components.BalfButton;
import solnotra.zpe.core.types.ZPEMap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class ZPEOnlineFileChooser extends JFrame {

    private static final long serialVersionUID = -1652914532483459930L;
    JList<String> list;
    DefaultListModel<String> listModel = new DefaultListModel<>();
    /**
     * Editor that receives the chosen file name.
     */
    ZPEEditorMain parent;

    /**
     * Used to create the dialog.
     */
    public ZPEOnlineFileChooser(ZPEEditorMain parent, Map<String, String> arguments, ZPEMap selections,
            ArrayList<String> files, boolean publicrepo) {
        this.parent = parent;
        setTitle("ZPE Online file picker");

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(300, 400));
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        JPanel panel = new JPanel();
        scrollPane.setViewportView(panel);

        list = new JList<>(listModel);
        panel.add(list);
        // Matching the list's background makes the empty panel area around a short list look like
        // part of the list.
        panel.setBackground(list.getBackground());

        list.setLayoutOrientation(JList.VERTICAL);

        addFiles(files);

        JPanel panel_1 = new JPanel();
        getContentPane().add(panel_1, BorderLayout.SOUTH);

        BalfButton btnCancelButton = new BalfButton("Cancel", -1);
        btnCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(btnCancelButton);

            }
        });
        panel_1.add(btnCancelButton);

        BalfButton btnOpenButton = new BalfButton("Open", -1);
        btnOpenButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // Passes the selected list entry along with the constructor's arguments, then
                // hides the dialog.
                parent.loadFromCloudFile(list.getSelectedValue(), arguments, selections, publicrepo);
                close(btnOpenButton);

            }
        });
        panel_1.add(btnOpenButton);

        setMaximumSize(new Dimension(300, 400));

        // The empty options array gives the option pane no buttons of its own, and the blank
        // ImageIcon replaces the error icon. As a result, only Cancel, Open or the window's close
        // box end the dialog.
        JOptionPane op = new JOptionPane(this.getContentPane(), JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION,
                new ImageIcon(), new String[] {});

        JDialog dlg = op.createDialog(null, "ZPE Online file picker");
        dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setVisible(true);
    }

    /**
     * Hides the window that holds the given component, which is the option dialog rather than this
     * frame.
     */
    private void close(Component c) {
        Window w = SwingUtilities.getWindowAncestor(c);
        if (w != null) {
            w.setVisible(false);
        }
    }

    private void addFiles(ArrayList<String> files) {
        for (String s : files) {
            listModel.addElement(s);
        }
    }

}
