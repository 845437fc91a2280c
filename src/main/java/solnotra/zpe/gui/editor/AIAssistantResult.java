/*
 * Shows generated code read-only above one button. The button inserts that string into the target
 * editor in place of its selection, focuses the editor and disposes this frame. The constructor
 * only builds and sizes the frame, so the caller makes it visible.
 */
package solnotra.zpe.gui.editor;

import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the code the AI assistant generated, with a button that puts it into the editor at the
 * caret (replacing any selection) and closes this window.
 */
public class AIAssistantResult extends JFrame {

    private static final long serialVersionUID = 1L;

    public AIAssistantResult(String code, CodeEditorView target) {
        setTitle("AI Assistant result");
        // Closing disposes only this frame, and the target editor stays open.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout(0, 0));

        JTextArea codeArea = new JTextArea(code);
        codeArea.setEditable(false);
        codeArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        codeArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Opens the view at the first line of the code.
        codeArea.setCaretPosition(0);
        getContentPane().add(new JScrollPane(codeArea), BorderLayout.CENTER);

        BalfButton insertButton = new BalfButton("Insert into editor", -1);
        insertButton.disableDarkMode();
        insertButton.addActionListener(e -> {
            // Inserts the string passed in, not the text area's contents.
            target.replaceSelection(code);
            target.requestFocus();
            dispose();
        });
        JPanel bottom = new JPanel();
        bottom.add(insertButton);
        getContentPane().add(bottom, BorderLayout.SOUTH);

        setSize(new Dimension(600, 400));
    }
}
