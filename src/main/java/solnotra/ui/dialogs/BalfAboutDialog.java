package solnotra.ui.dialogs;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A self contained dialog which gives information on the system it is running on and details of the program in use.
 * This dialog is useful for developers who opt to provide more information to a user but do not want to go through
 * the lengthy process of building an entire window.
 */
public class BalfAboutDialog extends JFrame {
    Color background;

    @java.io.Serial
    private static final long serialVersionUID = -5246323084901677773L;

    /**
     *
     * @param aboutWhat - this is the title for the dialog. It should be the name of the program or the person or group who made it.
     * @param msg - this is the body message of the dialog
     * @param button - this is an optional button that can be given to the user. Set to null to do nothing.
     */
    public BalfAboutDialog(String aboutWhat, String msg, JButton button) {
        // Only the window's own close control disposes; the Done and caller buttons go through
        // close(), which just hides the frame.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("About " + aboutWhat);

        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout(0, 0));

        JPanel top = new JPanel();
        JLabel lblTitle = new JLabel(aboutWhat);
        top.add(lblTitle);
        outerPanel.add(top, BorderLayout.NORTH);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        outerPanel.add(scrollPane, BorderLayout.CENTER);

        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Caps the width at 300 so long lines wrap instead of widening the dialog; the large
        // height leaves vertical size unbounded.
        scrollPane.setMaximumSize(new Dimension(300, 9999));

        JTextArea lblMainInformation = new JTextArea("");
        lblMainInformation.setAlignmentX(0.0f);
        scrollPane.setViewportView(lblMainInformation);

        lblMainInformation.setEditable(false);
        // An alpha of 0 makes the caret invisible, so the read-only text area does not show a
        // blinking cursor.
        lblMainInformation.setCaretColor(new Color(102, 153, 255, 0));

        // Matching the content pane background makes the text area read as a label rather than an
        // input box.
        lblMainInformation.setBackground(getContentPane().getBackground());
        lblTitle.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 18));
        lblMainInformation.setFont(BalfLafManager.getBalfLafFont().deriveFont(14f));
        // msg must not be null. Forcing a trailing newline means the footer below always starts
        // after one blank line.
        if(!msg.endsWith("\n")){
            msg = msg+"\n";
        }
        msg=msg+"\nUI built with BalfLaf version 1.0\nCopyright Alex Q Morgan 2025 - 2026";

        String version = System.getProperty("java.version");
        if (!version.isEmpty())
            msg = msg + "\n\nJava version: " + version + (System.getenv("TERM")!=null?" [" + System.getenv("TERM")+"]":"");

        lblMainInformation.setText(msg);

        JPanel panel = new JPanel();
        outerPanel.add(panel, BorderLayout.SOUTH);

        if(button!=null){
            panel.add(button);
            if(button instanceof BalfButton){
                ((BalfButton)button).useJBStyle(true);
                ((BalfButton)button).disableDarkMode();
                ((BalfButton)button).setRounded(30);
            }
            // Any caller-supplied button also hides the dialog when pressed, in addition to
            // whatever listeners it already has.
            button.addActionListener(e -> {
                close(button);
            });
        }

        BalfButton btnDoneButton = new BalfButton("Done", 30);
        btnDoneButton.disableDarkMode();
        btnDoneButton.useJBStyle(true);

        btnDoneButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(btnDoneButton);
            }
        });

        panel.add(btnDoneButton);

        outerPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

        setContentPane(outerPanel);
        pack();
    }

    /**
     * Hides the window that holds c rather than disposing it, so the frame can be shown again; it
     * does nothing if c is not in a window.
     */
    private void close(Component c) {
        Window w = SwingUtilities.getWindowAncestor(c);
        if (w != null) {
            w.setVisible(false);
        }
    }
}
