/*
 * Opens a window where the user types a task in plain words and presses Generate to get code back.
 * The listener builds a prompt around the typed text and sends it through the ChatGPT singleton.
 * It parses the reply into a message and passes it, with the editor view, to an AIAssistantResult
 * window, then disposes this one. A failure at any step shows a dialog and leaves this window
 * open.
 */
package solnotra.zpe.gui.editor;

import solnotra.codeeditor.CodeEditorView;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.ui.components.BalfButton;
import solnotra.zpe.core.ChatGPT;
import solnotra.zpe.core.ZPECore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

/**
 * A window that contacts ChatGPT to generate code
 */
public class AIAssistant extends JFrame
{

	JTextArea mainEditor;
	/**
	 * Holds this frame so the Generate listener can position the result window against it and
	 * dispose it. Inside the lambda it is the same object as this.
	 */
	AIAssistant _this = this;

	/**
	 * Creates the assistant window.
	 * 
	 * @param edit the editor view passed on to the result window
	 */
	public AIAssistant(CodeEditorView edit)
	{
		JPanel mainPanel = new JPanel();
		getContentPane().add(mainPanel);
		mainPanel.setLayout(new BorderLayout(0, 0));

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBackground(Color.white);
		scrollPane.setEnabled(false);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

		mainEditor = new JTextArea();

		// Paints nothing but reserves 10 pixels on every side, which pads the typing area without
		// drawing a line. Returning false from isBorderOpaque lets the text area background show
		// through the padding.
		mainEditor.setBorder(new Border()
		{
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
			{
			}

			@Override
			public Insets getBorderInsets(Component c)
			{
				return new Insets(10, 10, 10, 10);
			}

			@Override
			public boolean isBorderOpaque()
			{
				return false;
			}
		});
		scrollPane.setViewportView(mainEditor);

		mainPanel.add(scrollPane, BorderLayout.CENTER);

		BalfButton generateBtn = new BalfButton("Generate", -1);
		generateBtn.disableDarkMode();
		generateBtn.addActionListener((ActionEvent e) -> {

			// Stays null when getInstance throws. The null check below then skips sending, so only
			// the configuration dialog appears.
			ChatGPT c = null;
			try
			{
				c = ChatGPT.getInstance();
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(this, "ChatGPT is not configured correctly.");
			}

			String result = "";

			if (c != null)
			{
				try
				{
					// The prompt is a fixed prefix, then the editor text, then a sample function.
					// The pieces are joined with no separator added between them.
					String msg = "Write a program in the YASS (Yet Another Scripting Syntax) language used in the ZPE Programming Environment. Use ONLY the YASS syntax as described at https://docs.example/projects/zpe/documentation/, and output CODE ONLY. The task is: ";
					msg += mainEditor.getText();
					msg += "For example: function add($x, $y)\n return $x + $y\nend function";
					// The raw reply is kept in result so the malformed-format handler can log
					// exactly what came back.
					result = c.sendMessage(msg);
					String results = ChatGPT.parseResultsToMessage(result);
					AIAssistantResult aiRes = new AIAssistantResult(results, edit);
					aiRes.setVisible(true);
					aiRes.setLocationRelativeTo(_this);
					// The window is disposed only after the result window is shown. On an
					// IOException or MalformedJSONException the assistant stays open, so the user
					// can edit the task and try again.
					_this.dispose();
				}
				catch (IOException ex)
				{
					JOptionPane.showMessageDialog(this, "Error generating code using ChatGPT.");
				}
				catch (MalformedJSONException ex)
				{
					ZPECore.log(result);
					JOptionPane.showMessageDialog(this, "The result sent back was the wrong format.");
				}

			}
		});
		mainPanel.add(generateBtn, BorderLayout.SOUTH);

		setSize(new Dimension(600, 400));

	}

}
