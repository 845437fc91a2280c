package solnotra.ui.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;

/**
 * A label whose text colour follows dark mode and the theme.
 */
public class BalfLabel extends JLabel {

    private Color own;

    public BalfLabel(String text, Color foreground) {
        super(text);
        setForeground(foreground);
    }

    @Override
    public void setForeground(Color foreground) {
        own = foreground;
        super.setForeground(foreground);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Set rather than returned from getForeground, because HTML text is laid out with the
        // colour the label had when the text was set and is laid out again when it changes.
        Color wanted = Palette.foreground(own);
        if (wanted != null && !wanted.equals(super.getForeground())) {
            super.setForeground(wanted);
        }
        super.paintComponent(g);
    }
}
