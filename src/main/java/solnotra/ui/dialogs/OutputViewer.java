package solnotra.ui.dialogs;

import solnotra.ui.components.BalfScrollbarPane;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * A read-only window listing captured output, one line each.
 */
public class OutputViewer extends JFrame {

    /**
     * @param lines the output lines, as they are when the viewer opens
     */
    public OutputViewer(List<String> lines) {
        super("Output Viewer");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // The lines are joined with line breaks. An empty list leaves the area blank.
        JTextArea text = new JTextArea(String.join("\n", lines));
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        // The caret is moved so the view starts at the top of the text instead of the end.
        text.setCaretPosition(0);

        BalfScrollbarPane scrollPane = new BalfScrollbarPane(text);
        // The track stays light, to match the plain text area, even in dark mode.
        scrollPane.disableDarkMode();
        add(scrollPane, BorderLayout.CENTER);

        setSize(640, 400);
        setLocationRelativeTo(null);
    }
}
