/*
 * Replaces both scroll bars' UI with a slim one that drops the arrow buttons, fills the track with
 * a colour chosen on each paint and draws a rounded grey thumb. The track is the shared dark
 * background while dark mode is on, unless disableDarkMode was called, and the light colour
 * otherwise. The thumb grey is then picked against that track, so the setters only need a repaint.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * A scroll pane with slim scroll bars: no arrow buttons and a rounded thumb. The track takes the
 * light colour, or the dark background while dark mode is on; the thumb is a grey that stands
 * out from the track.
 */
public class BalfScrollbarPane extends JScrollPane {

    /**
     * Preferred thickness of each bar in pixels; the thumb is inset 2 pixels per side, so a
     * 10-pixel bar gives a 6-pixel thumb.
     */
    private static final int BAR_SIZE = 10;

    private Color lightColour = new Color(245, 245, 245);
    private boolean darkModeDisabled = false;

    public BalfScrollbarPane() {
        super();
        slimBars();
    }

    public BalfScrollbarPane(Component view) {
        super(view);
        slimBars();
    }

    /**
     * Keeps the light colour while dark mode is on.
     */
    public void disableDarkMode() {
        darkModeDisabled = true;
        repaint();
    }

    /**
     * Sets the track colour used outside dark mode.
     */
    public void setLightColour(Color colour) {
        lightColour = colour;
        repaint();
    }

    /**
     * The JScrollPane constructor has already made both bars, so each constructor can restyle them
     * straight after super.
     */
    private void slimBars() {
        for (JScrollBar bar : new JScrollBar[]{getVerticalScrollBar(), getHorizontalScrollBar()}) {
            bar.setUI(new SlimScrollBarUI());
            bar.setPreferredSize(new Dimension(BAR_SIZE, BAR_SIZE));
        }
    }

    private Color trackColour() {
        BalfLafManager laf = BalfLafManager.getInstance();
        return !darkModeDisabled && laf.isDarkModeEnabled() ? laf.getDarkColorBackground() : lightColour;
    }

    private class SlimScrollBarUI extends BasicScrollBarUI {

        @Override
        protected JButton createDecreaseButton(int orientation) {
            return noButton();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return noButton();
        }

        /**
         * Zero-size buttons leave the whole length of the bar to the track and thumb.
         */
        private JButton noButton() {
            JButton b = new JButton();
            b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0));
            b.setMaximumSize(new Dimension(0, 0));
            return b;
        }

        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
            g.setColor(trackColour());
            g.fillRect(r.x, r.y, r.width, r.height);
        }

        @Override
        protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
            if (r.isEmpty() || !scrollbar.isEnabled()) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A track of 245,245,245 weighs 245 in textOn, which is at least 150, so it gives
            // BLACK and the thumb is the lighter 185 grey; a track weighing under 150 gives WHITE
            // and the darker 110 grey. The == test works because textOn returns the Color
            // constants themselves.
            g2.setColor(Palette.textOn(trackColour()) == Color.WHITE ? new Color(110, 110, 110) : new Color(185, 185, 185));
            g2.fillRoundRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 8, 8);
            g2.dispose();
        }
    }
}
