package solnotra.ui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * A band across the top of a rounded frame, rounded at its upper corners, with a BorderLayout
 * for its content.
 */
public class BalfHeader extends JPanel {

    private final int rounding;

    public BalfHeader(Color background, int rounding) {
        super(new BorderLayout());
        this.rounding = rounding;
        setBackground(background);
        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Palette.background(getBackground()));
        g2.fillRoundRect(0, 0, getWidth(), getHeight() + rounding, rounding, rounding);
        g2.dispose();
    }
}
