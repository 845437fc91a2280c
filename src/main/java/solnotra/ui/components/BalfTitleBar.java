package solnotra.ui.components;

import solnotra.ui.BalfLafManager;
import solnotra.ui.windows.BalfWindow;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The title bar of an undecorated frame: the frame's icon and title, buttons a program adds, and
 * minimise, maximise and close. Dragging it moves the frame and a double click maximises it.
 * Maximising here fills the screen's usable area and remembers the normal size and location, so
 * they can be restored and saved.
 */
public class BalfTitleBar extends JPanel {

    /** The frame's size before it was maximised. */
    public Dimension cachedSize;
    /** The frame's location before it was maximised. */
    public Point cachedLocation;
    /** Whether this title bar has maximised the frame. */
    public boolean isMaximised = false;

    private final JFrame frame;
    private final Color background;
    private final Color foreground;
    private int rounding;
    private final JLabel titleLabel;
    private final JPanel rightPanel;
    private final ControlButton minimiseButton;
    private final ControlButton maximiseButton;
    private ActionListener closeListener = null;
    private Consumer<MouseEvent> titleBarLabelListener = null;
    /**
     * The pointer's offset from the frame's top left at the last press. It stays null until the
     * first press.
     */
    private Point dragOffset;

    /**
     * @param frame      the frame this bar moves and closes
     * @param rounding   the frame's corner arc; the bar rounds its upper corners to match
     * @param background the bar colour
     * @param foreground the title and button colour
     */
    public BalfTitleBar(JFrame frame, int rounding, Color background, Color foreground) {
        super(new BorderLayout());
        this.frame = frame;
        this.rounding = rounding;
        this.background = background;
        this.foreground = foreground;
        setOpaque(false);
        // The padding grows with the corner arc so the icon and buttons clear the rounded corners.
        // Rounding 30 gives 15 on the left and 10 on the right; rounding 0 gives 8 and 4.
        setBorder(new EmptyBorder(0, Math.max(8, rounding / 2), 0, Math.max(4, rounding / 3)));
        setPreferredSize(new Dimension(200, 34));

        JLabel iconLabel = new JLabel();
        Image icon = frame.getIconImage();
        if (icon != null) {
            // The icon is scaled to 16 by 16. A frame without an icon leaves this label empty.
            iconLabel.setIcon(new ImageIcon(icon.getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
        }
        iconLabel.setBorder(new EmptyBorder(0, 0, 0, 8));
        add(iconLabel, BorderLayout.WEST);

        titleLabel = new BalfLabel(frame.getTitle(), foreground);
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 13f));
        // Title clicks reach the program's listener as well as the mover added below.
        titleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (titleBarLabelListener != null) {
                    titleBarLabelListener.accept(e);
                }
            }
        });
        add(titleLabel, BorderLayout.CENTER);
        // A later change of the frame's title replaces any text set through setLabelText.
        frame.addPropertyChangeListener("title", e -> titleLabel.setText(frame.getTitle()));

        rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 5));
        rightPanel.setOpaque(false);
        minimiseButton = new ControlButton(0);
        // Iconifying leaves isMaximised and the cached bounds as they are.
        minimiseButton.addActionListener(e -> frame.setState(Frame.ICONIFIED));
        maximiseButton = new ControlButton(1);
        maximiseButton.addActionListener(e -> activateMaximise());
        ControlButton closeButton = new ControlButton(2);
        // With no close listener, the frame gets an ordinary closing event, so its default close
        // operation and window listeners apply.
        closeButton.addActionListener(e -> {
            if (closeListener != null) {
                closeListener.actionPerformed(e);
            } else {
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        });
        rightPanel.add(minimiseButton);
        rightPanel.add(maximiseButton);
        // The three window buttons must stay last, because addRightButton inserts just before
        // them.
        rightPanel.add(closeButton);
        add(rightPanel, BorderLayout.EAST);

        MouseAdapter mover = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // This is stored as an offset so the same point of the frame stays under the
                // pointer while dragging.
                dragOffset = e.getLocationOnScreen();
                dragOffset.translate(-frame.getX(), -frame.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // The frame does not move before a first press, or while this bar has maximised
                // it.
                if (dragOffset != null && !isMaximised) {
                    Point p = e.getLocationOnScreen();
                    frame.setLocation(p.x - dragOffset.x, p.y - dragOffset.y);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double click on the bar's own empty area counts, not one on the icon or
                // title, and only while the maximise button is shown.
                if (e.getClickCount() == 2 && e.getSource() == BalfTitleBar.this && maximiseButton.isVisible()) {
                    activateMaximise();
                }
            }
        };
        // The icon and title cover most of the bar, so they drag the frame too.
        for (JComponent c : new JComponent[]{this, iconLabel, titleLabel}) {
            c.addMouseListener(mover);
            c.addMouseMotionListener(mover);
        }
    }

    private Color barBackground() {
        return Palette.background(background);
    }

    private Color barForeground() {
        return Palette.foreground(foreground);
    }

    public void disableMinimise(boolean disable) {
        minimiseButton.setVisible(!disable);
    }

    public void disableMaximise(boolean disable) {
        maximiseButton.setVisible(!disable);
    }

    /**
     * Maximises the frame to the screen's usable area, or restores its normal size and location
     * when this bar has already maximised it, then tells a BalfWindow through maximiseAction.
     */
    public void activateMaximise() {
        // The frame is restored only when both cached values exist. Otherwise it is maximised
        // again and the cache is overwritten.
        if (isMaximised && cachedSize != null && cachedLocation != null) {
            frame.setBounds(new Rectangle(cachedLocation, cachedSize));
            isMaximised = false;
        } else {
            // The normal bounds are saved before the frame is enlarged, so a restore and
            // getFrameSize see the values from before maximising.
            cachedSize = frame.getSize();
            cachedLocation = frame.getLocation();
            frame.setBounds(usableScreen(frame));
            isMaximised = true;
        }
        // This runs after isMaximised changes, so the window sees the new state.
        if (frame instanceof BalfWindow) {
            ((BalfWindow) frame).maximiseAction();
        }
        frame.revalidate();
        frame.repaint();
    }

    /**
     * The screen's bounds minus the insets of task bars. A 1920 by 1080 screen with a 40-pixel
     * task bar at the bottom gives 0, 0, 1920, 1040.
     */
    private static Rectangle usableScreen(JFrame f) {
        GraphicsConfiguration gc = f.getGraphicsConfiguration();
        Rectangle bounds = gc.getBounds();
        Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        return new Rectangle(bounds.x + in.left, bounds.y + in.top,
                bounds.width - in.left - in.right, bounds.height - in.top - in.bottom);
    }

    public void setLabelText(String text) {
        titleLabel.setText(text);
    }

    public String getLabelText() {
        return titleLabel.getText();
    }

    /**
     * Lets the window be dragged by the empty part of its menu bar too.
     */
    public void attachMenu(BalfMenuBar menu) {
        // This copies the listeners present now, including the drag mover. Listeners added to this
        // bar later are not passed on to the menu.
        for (MouseListener l : getMouseListeners()) {
            menu.addMouseListener(l);
        }
        for (MouseMotionListener l : getMouseMotionListeners()) {
            menu.addMouseMotionListener(l);
        }
    }

    /**
     * @return the frame's size when not maximised
     */
    public Dimension getFrameSize() {
        // While maximised, this gives the remembered normal size, so a saved size is not the whole
        // screen.
        return isMaximised && cachedSize != null ? cachedSize : frame.getSize();
    }

    /**
     * @return the frame's location when not maximised
     */
    public Point getFrameLocation() {
        return isMaximised && cachedLocation != null ? cachedLocation : frame.getLocation();
    }

    /**
     * Whether the frame is maximised by the system or fills the screen's usable area.
     */
    public boolean isMaximised(JFrame f) {
        // Either test is enough. This neither reads nor changes the isMaximised field.
        return (f.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH
                || f.getBounds().equals(usableScreen(f));
    }

    public void setRounding(int rounding) {
        this.rounding = rounding;
        repaint();
    }

    public boolean windowHasFocus() {
        return frame.isFocused();
    }

    /**
     * Sets what a click on the title does; it is given the click, with its click count.
     */
    public void setTitleBarLabelListener(Consumer<MouseEvent> listener) {
        titleBarLabelListener = listener;
    }

    /**
     * Sets what the close button does in place of closing the frame.
     */
    public void setCloseListener(ActionListener listener) {
        closeListener = listener;
    }

    /**
     * Adds a button to the right-hand side, before the window buttons.
     */
    public void addRightButton(rightPanelButton button) {
        // The count minus 3 is the slot just before the minimise, maximise and close buttons.
        rightPanel.add(button, rightPanel.getComponentCount() - 3);
        rightPanel.revalidate();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(barBackground());
        // The round rect is drawn rounding pixels taller, so its lower corners fall outside the
        // bar. A maximised frame gets square corners.
        if (rounding > 0 && !isMaximised) {
            // Rounded above, square below
            g2.fillRoundRect(0, 0, getWidth(), getHeight() + rounding, rounding, rounding);
        } else {
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        g2.dispose();
    }

    /**
     * A flat icon button for the right-hand side of the title bar.
     */
    public static class rightPanelButton extends JButton {
        public rightPanelButton(ImageIcon icon) {
            // Icons taller than 20 pixels are scaled to a height of 20, and a width of -1 keeps
            // the aspect ratio.
            super(icon.getIconHeight() > 20 ? new ImageIcon(icon.getImage().getScaledInstance(-1, 20, Image.SCALE_SMOOTH)) : icon);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setBorder(new EmptyBorder(2, 6, 2, 6));
        }
    }

    /**
     * Minimise (0), maximise (1) or close (2), drawn in the bar's foreground colour.
     */
    private class ControlButton extends JButton {
        /**
         * Painting treats any value other than 0 or 1 as close.
         */
        private final int kind;

        ControlButton(int kind) {
            this.kind = kind;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setRolloverEnabled(true);
            setPreferredSize(new Dimension(28, 24));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (getModel().isRollover()) {
                // On hover, close turns red with a white cross and the others get a translucent
                // grey.
                g2.setColor(kind == 2 ? new Color(232, 17, 35) : new Color(128, 128, 128, 70));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
            }
            g2.setColor(kind == 2 && getModel().isRollover() ? Color.WHITE : barForeground());
            g2.setStroke(new BasicStroke(1.3f));
            // Each glyph is 10 pixels across and centred on the button.
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            if (kind == 0) {
                g2.drawLine(cx - 5, cy, cx + 5, cy);
            } else if (kind == 1) {
                g2.drawRect(cx - 5, cy - 5, 10, 10);
            } else {
                g2.drawLine(cx - 5, cy - 5, cx + 5, cy + 5);
                g2.drawLine(cx - 5, cy + 5, cx + 5, cy - 5);
            }
            g2.dispose();
        }
    }
}
