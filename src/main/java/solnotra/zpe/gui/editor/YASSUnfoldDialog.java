/*
 * Shows an explanation text in a dialog that stays on top and is disposed on close. The text sits
 * in a read-only, line-wrapping text area inside a borderless scroll pane. Both match the content
 * pane's background so the text looks like a plain label.
 */
package solnotra.zpe.gui.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class YASSUnfoldDialog extends JDialog
{

	private static final long serialVersionUID = -5246323084901677773L;

	/**
	 * 
	 * @param explain the explanation text to show
	 */
	public YASSUnfoldDialog(String explain)
	{
		this.setAlwaysOnTop(true);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		this.setTitle("YASS Unfold code explainer");

		getContentPane().setLayout(new BorderLayout(0, 0));
		this.setMaximumSize(new Dimension(300, 300));

		JScrollPane scrollPane = new JScrollPane();
		this.getContentPane().add(scrollPane, BorderLayout.CENTER);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		// The scroll pane and text area take the content pane's colour so no separate box shows
		// around the text.
		scrollPane.setBackground(getContentPane().getBackground());
		scrollPane.setPreferredSize(new Dimension(500, 500));

		JTextArea lblMainInformation = new JTextArea("");
		// Wrapping keeps long explanation lines inside the 500-pixel-wide preferred area instead
		// of scrolling sideways.
		lblMainInformation.setLineWrap(true);
		lblMainInformation.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
		scrollPane.setViewportView(lblMainInformation);
		lblMainInformation.setEditable(false);
		lblMainInformation.setBackground(getContentPane().getBackground());
		lblMainInformation.setText(explain);
		// Moves the caret to the start so the view opens at the top of the text rather than at its
		// end.
		lblMainInformation.setCaretPosition(0);

	}

	private void close(Component c)
	{
		Window w = SwingUtilities.getWindowAncestor(c);
		if (w != null)
		{
			w.setVisible(false);
		}
	}
}
