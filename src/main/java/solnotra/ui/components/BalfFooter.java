package solnotra.ui.components;

import solnotra.ui.windows.BalfWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The strip along the bottom of a rounded frame: text on the left, a status on the right, and
 * rounded lower corners while the frame is not maximised. It takes no mouse events, so the
 * frame's edge under it still resizes the window.
 */
public class BalfFooter extends JPanel {

    private final Color background;
    private final JFrame owner;
    private int rounding;
    private final JLabel textLabel;
    private final JLabel statusLabel;

    /**
     * @param text       the text, plain or HTML
     * @param background the strip colour
     * @param foreground the text colour
     * @param rounding   the corner arc in pixels, as the frame's
     * @param owner      the frame it belongs to; the corners are square while it is maximised
     */
    public BalfFooter(String text, Color background, Color foreground, int rounding, JFrame owner) {
        super(new BorderLayout());
        this.background = background;
        this.rounding = rounding;
        this.owner = owner;
        setOpaque(false);
        setBorder(new EmptyBorder(4, Math.max(10, rounding / 2), 4, Math.max(10, rounding / 2)));
        textLabel = new BalfLabel(text, foreground);
        statusLabel = new BalfLabel("", foreground);
        textLabel.setFont(textLabel.getFont().deriveFont(11f));
        statusLabel.setFont(statusLabel.getFont().deriveFont(11f));
        add(textLabel, BorderLayout.CENTER);
        add(statusLabel, BorderLayout.EAST);
    }

    public void setRounding(int rounding) {
        this.rounding = rounding;
        repaint();
    }

    public void setText(String text) {
        textLabel.setText(text);
    }

    public void setStatusText(String text) {
        statusLabel.setText(text);
    }

    private boolean ownerMaximised() {
        if (owner instanceof BalfWindow) {
            return ((BalfWindow) owner).isMaximised();
        }
        return owner != null && (owner.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Palette.background(background));
        if (rounding > 0 && !ownerMaximised()) {
            // Square above, rounded below
            g2.fillRoundRect(0, -rounding, getWidth(), getHeight() + rounding, rounding, rounding);
        } else {
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        g2.dispose();
    }
}
