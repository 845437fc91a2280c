/*
 * Fills a window with large labels, one per emoji in a fixed string. Each label uses a colour
 * emoji font loaded from the classpath and scaled to 48 points. The loop steps by code point so
 * surrogate pairs stay together.
 */
package solnotra.zpe.gui.editor;

import java.awt.FlowLayout;
import java.awt.Font;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class EmojiPicker extends JFrame
{

	public EmojiPicker()
	{
		this.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		String emojis = "\uD83D\uDE02\uD83E\uDD2A\uD83D\uDE25\uD83D\uDE0A\u263A\uFE0F\uD83E\uDD13\uD83D\uDE0E\uD83D\uDE00";

		// step by code point so surrogate pairs stay together
		for (int i = 0; i < emojis.length(); i += Character.charCount(emojis.codePointAt(i)))
		{
			JLabel l = new JLabel();

			try
			{
				// The font resource is loaded again for each label. If loading or font creation
				// fails, the exception is swallowed and that label is never added.
				InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream("files/NotoColorEmoji-Regular.ttf");
				assert stream != null;
				Font font = Font.createFont(Font.TRUETYPE_FONT, stream).deriveFont(48f);

				l.setFont(font);
				l.setText(new String(Character.toChars(emojis.codePointAt(i))));

				this.add(l);
			}
			catch (Exception ignored)
			{
			}
		}
	}
}
