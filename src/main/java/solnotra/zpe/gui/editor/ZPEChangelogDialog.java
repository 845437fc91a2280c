/*
 * Shows a changelog in a frame that stays on top, with the title as a large heading above a
 * read-only, scrollable text area. Closing the frame disposes it.
 */
package solnotra.zpe.gui.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ZPEChangelogDialog extends JFrame
{

	private static final long serialVersionUID = -1493241251665840252L;

	public ZPEChangelogDialog(String changelog, String title)
	{
		this.setAlwaysOnTop(true);
		// Disposing on close frees the frame each time, so every changelog view is a new instance.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		this.setTitle(title);

		getContentPane().setLayout(new BorderLayout(0, 0));
		this.setMaximumSize(new Dimension(300, 300));

		JLabel lblNewLabel = new JLabel(title);
		this.getContentPane().add(lblNewLabel, BorderLayout.NORTH);
		lblNewLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 20));

		JScrollPane scrollPane = new JScrollPane();
		this.getContentPane().add(scrollPane, BorderLayout.CENTER);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setBackground(getContentPane().getBackground());
		scrollPane.setPreferredSize(new Dimension(500, 500));

		// Line wrap is left off here, so long changelog lines scroll sideways in the 500-pixel
		// preferred area.
		JTextArea lblMainInformation = new JTextArea("");
		lblMainInformation.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
		scrollPane.setViewportView(lblMainInformation);

		lblMainInformation.setEditable(false);

		lblMainInformation.setBackground(getContentPane().getBackground());
		lblMainInformation.setText(changelog);
		// Moves the caret to the start so the changelog opens scrolled to its first line.
		lblMainInformation.setCaretPosition(0);

	}

}
