/*
 * A pill-shaped text field that paints its own rounded fill and outline, then the placeholder, and
 * then lets the text field paint the text and caret over them.
 */
package solnotra.ui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A rounded search field that shows its search text, a placeholder, while it is empty and does
 * not have the focus. BalfMenuBar.addSearchBox makes one.
 */
public class BalfSearchBox extends JTextField {

    private String searchText = "";

    BalfSearchBox() {
        super(16);
        // Not opaque, so the text field's own paint leaves the rounded shape under it instead of
        // filling the whole rectangle.
        setOpaque(false);
        setBorder(new EmptyBorder(3, 10, 3, 10));
    }

    /**
     * Sets the placeholder text.
     */
    public void setSearchText(String text) {
        searchText = text;
        repaint();
    }

    @Override
    public Dimension getMaximumSize() {
        // Capping at the preferred size keeps a stretching layout from widening the 16-column
        // field.
        return getPreferredSize();
    }

    @Override
    public Color getForeground() {
        return Palette.dark() ? Palette.DARK_FOREGROUND : super.getForeground();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Palette.dark() ? Palette.DARK_RAISED : Color.WHITE);
        // An arc equal to the height makes both ends full half circles.
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, getHeight(), getHeight());
        g2.setColor(new Color(150, 150, 150));
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, getHeight(), getHeight());
        if (getText().isEmpty() && !isFocusOwner() && searchText != null) {
            Insets in = getInsets();
            g2.setFont(getFont());
            // Drawn in the outline's grey; the baseline sits one ascent below the top inset, that
            // is 3 pixels plus the ascent.
            g2.drawString(searchText, in.left, in.top + g2.getFontMetrics().getAscent());
        }
        g2.dispose();
        super.paintComponent(g);
    }
}
