package solnotra.ui.windows;

import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;
import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfFooter;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTitleBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * BalfWindow is a modern replacement for JFrame, with support for custom title bars and resizing
 *
 */
public class BalfWindow extends JFrame {

    private BalfPanel mainPanel = null;
    private BalfTitleBar titleBar = null;
    private BalfFooter footer = null;
    private int rounding = 0;
    private BalfMenuBar menu;
    private Color backgroundColour;
    private Color foregroundColour;
    private final Color orgBackgroundColour;
    private final Color orgForegroundColour;
    private final boolean packagedMode;
    JPanel top;
    JPanel owner;
    String title;

    private Shape cachedShadowShapeMaximised = null;
    private Shape cachedShadowShapeNormal = null;
    private int cachedWidth = -1;
    private int cachedHeight = -1;

    boolean isFullScreen = false;

    boolean debug = true;

    ImageIcon icon = null;
    JPanel wrapperPanel;

    /**
     * Creates a new BalfWindow
     *
     * @param title            The text for the title bar
     * @param rounding         The degree of rounding desired
     * @param backgroundColour the background colour for the frame
     * @param foregroundColour the foreground colour for everything else
     * @param icon             an icon image the use for the title bar
     */
    public BalfWindow(String title, int rounding, Color backgroundColour, Color foregroundColour, ImageIcon icon) {
        // Set before any window is painted, so Java2D can pick up the OpenGL pipeline for this
        // process. It is a process-wide system property, not a per-window one.
        if (UIUtils.isOpenGLPipelineAvailable()) {
            // Force the OpenGL hardware-accelerated pipeline
            System.setProperty("sun.java2d.opengl", "true");
        }

        packagedMode = false;

        this.backgroundColour = backgroundColour;
        this.foregroundColour = foregroundColour;
        this.orgBackgroundColour = backgroundColour;
        this.orgForegroundColour = foregroundColour;
        this.rounding = rounding;
        this.title = title;
        this.icon = icon;

        if (icon != null) {
            this.setIconImage(icon.getImage());

            if (Taskbar.isTaskbarSupported()) {
                Toolkit.getDefaultToolkit();
                Taskbar taskbar = Taskbar.getTaskbar();
                //set icon for mac os (and other os)
                final Image image = icon.getImage();
                // Some platforms reject a taskbar icon even when a taskbar is reported. The
                // failure is swallowed so the window still builds, using only the frame icon set
                // above.
                try {
                    taskbar.setIconImage(image);
                } catch (final Exception e) {
                }
            }
        }
    }

    /**
     * Turns off the minimise button
     *
     * @param disable True if the button will be disabled
     */
    public void disableMinimise(boolean disable) {
        if (titleBar != null) {
            titleBar.disableMinimise(disable);
        }
    }

    /**
     * Turns off the maximise button
     *
     * @param disable True if the button will be disabled
     */
    public void disableMaximise(boolean disable) {
        if (titleBar != null) {
            titleBar.disableMaximise(disable);
        }
    }

    /**
     * The action to perform when the maximise button is pressed.
     */
    public void maximiseAction() {
        if (owner != null) {
            owner.invalidate();
        }
    }

    /**
     * Initialises the BalfWindow, this must be called after add statements
     */
    public void initialise() {
        // --- Listen for theme changes ---
        BalfLafManager.getInstance().addThemeChangeListener(() -> {
            // A null theme restores the colours given to the constructor. The side border is
            // redrawn only in light mode, because in dark mode the dark-mode listener below
            // decides its colour.
            if (BalfLafManager.getInstance().getTheme() == null) {
                this.backgroundColour = orgBackgroundColour;
                this.foregroundColour = orgForegroundColour;
                // Recreate border with updated color
                if (BalfLafManager.getInstance().isDarkModeEnabled() == false && wrapperPanel != null) {
                    wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, this.backgroundColour));
                }
            } else {
                backgroundColour = BalfLafManager.getInstance().getTheme().getBackground();
                foregroundColour = BalfLafManager.getInstance().getTheme().getForeground();
                // Recreate border with updated color
                if (BalfLafManager.getInstance().isDarkModeEnabled() == false && wrapperPanel != null) {
                    wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, this.backgroundColour));
                }
            }
        });

        if (BalfLafManager.getInstance().getTheme() != null) {
            this.backgroundColour = BalfLafManager.getInstance().getTheme().getBackground();
        }

        owner = UIUtils.roundFrame(this, rounding, backgroundColour);

        owner.setOpaque(false);
        owner.setDoubleBuffered(true);

        // Paints the rounded panel once before any children are added.
        owner.paint(owner.getGraphics());

        titleBar = new BalfTitleBar(this, rounding, backgroundColour, foregroundColour);

        setTitle(title);

        top = new JPanel(new BorderLayout());
        top.add(titleBar, BorderLayout.NORTH);
        top.setOpaque(false);
        top.setBackground(new Color(0, 0, 0, 0));

        BalfPanel programMain = new BalfPanel();
        programMain.setLayout(new BorderLayout());

        mainPanel = new BalfPanel();
        mainPanel.setLayout(new BorderLayout());

        owner.setLayout(new BorderLayout());

        // Uses super.add, so owner becomes a direct child of the frame. The overridden add would
        // put it inside mainPanel, which was already created just above.
        super.add(owner, BorderLayout.CENTER);

        // --- MainPanel inside ProgramMain ---
        programMain.add(mainPanel, BorderLayout.CENTER);

        owner.add(top, BorderLayout.NORTH);

        footer = new BalfFooter("", backgroundColour, foregroundColour, rounding, this);
        owner.add(footer, BorderLayout.SOUTH);

        // --- Wrapper panel with left and right side borders ---
        wrapperPanel = new JPanel();
        // Two-pixel left and right strips in the frame colour, framing the program area between
        // the title bar and the footer.
        Border sideBorder = BorderFactory.createMatteBorder(0, 2, 0, 2, backgroundColour);
        wrapperPanel.setBorder(sideBorder);

        // In dark mode the strips use the manager's dark background. Otherwise they use the theme
        // background, or the window's own colour when no theme is set.
        BalfLafManager.getInstance().addDarkModeListener((Boolean mode) -> {
            if (mode) {
                wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, BalfLafManager.getInstance().getDarkColorBackground()));
            } else {
                if (BalfLafManager.getInstance().getTheme() != null) {
                    wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, BalfLafManager.getInstance().getTheme().getBackground()));
                } else {
                    wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, backgroundColour));
                }
            }
        });

        wrapperPanel.setLayout(new BorderLayout());
        wrapperPanel.add(programMain, BorderLayout.CENTER);

        owner.add(wrapperPanel, BorderLayout.CENTER);

        // Default size and position. A later readStandardProperties call can override them, and
        // pack below sizes the frame from this preferred size.
        super.setPreferredSize(new Dimension(800, 600));
        super.setLocation(new Point(100, 100));

        // The resize handles and shadow are attached to owner, so they only see mouse events that
        // reach owner itself and not its children.
        ResizableWindowSupport r = new ResizableWindowSupport();
        r.enableResizing(this, owner);

        // dark mode
        BalfLafManager.getInstance().addDarkModeListener((Boolean mode) -> {
            if (mode) {
                // A one-pixel outline is drawn only for square frames; rounded frames get no line
                // border here.
                if (rounding == 0) {
                    owner.setBorder(new LineBorder(new Color(85, 85, 85), 1));
                }
            } else {
                if (rounding == 0) {
                    owner.setBorder(new LineBorder(new Color(130, 130, 130), 1));
                }
            }
        });

        pack();
    }

    /**
     * Set the background of the internal panel. The containter panel is a
     * BalfPanel.
     *
     * @param c the colour to set the background
     */
    public void setPanelBackground(Color c) {
        if (mainPanel != null) {
            mainPanel.setBackground(c);
        }
    }

    /**
     * Sets the theme for the frame
     *
     * @param theme the theme to implement
     */
    public void setTheme(UITheme theme) {
        // A null theme is ignored entirely, so openThemeUsingDialog's setTheme(null) calls change
        // nothing.
        if (theme == null) {
            return;
        }
        BalfLafManager.getInstance().setTheme(theme);

        // Recreate border with updated color
        if (BalfLafManager.getInstance().isDarkModeEnabled() == false && wrapperPanel != null) {
            wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, theme.getBackground()));
        }

        if (owner != null) {
            owner.setBackground(theme.getBackground());
        }

        if (theme.getFont() != null) {
            this.setFont(theme.getFont());
        }

        this.repaint();
    }

    /**
     * Uses a dialog to open and set the theme file of the UI.
     *
     * @return the theme that has been set
     */
    public UITheme openThemeUsingDialog() {
        JFileChooser chooser = new JFileChooser();

        // Create the filter for .blt files
        FileNameExtensionFilter bltFilter = new FileNameExtensionFilter("Balfour Theme Files (*.blt)", "blt");

        // Set the filter on the chooser
        chooser.setFileFilter(bltFilter);

        // Show open dialog
        int result = chooser.showOpenDialog(this);
        // Cancelling the dialog and failing to load a file both return null and leave the current
        // theme in place.
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            try {
                UITheme theme = UITheme.loadFromFile(selectedFile.getAbsolutePath());
                setTheme(theme);
                return theme;
            } catch (Exception ex) {
                setTheme(null);
                return null;
            }
        }
        setTheme(null);
        return null;
    }

    /**
     * Dock the window at the top of the screen
     */
    public void dockTop() {
        java.awt.GraphicsEnvironment env = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment();
        java.awt.GraphicsDevice device = env.getDefaultScreenDevice();

        // Screen bounds include the taskbar, so the insets are subtracted to get the usable area.
        // For example, a 1920x1080 screen with a 40-pixel bottom inset gives 1920x1040, and this
        // window gets 1920x520.
        Rectangle bounds = device.getDefaultConfiguration().getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

        int x = bounds.x + screenInsets.left;
        int y = bounds.y + screenInsets.top;
        int width = bounds.width - screenInsets.left - screenInsets.right;
        int height = bounds.height - screenInsets.top - screenInsets.bottom;

        this.setBounds(x, y, width, height / 2);
        // Returns the frame to the normal, non-iconified state so the new bounds take effect.
        this.setState(JFrame.NORMAL);
    }

    /**
     * Dock this window to the left side of the screen.
     */
    public void dockLeft() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();

        // This is the full bounds of the screen, not corrected for taskbar
        Rectangle bounds = device.getDefaultConfiguration().getBounds();

        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

        int x = bounds.x + screenInsets.left;
        int y = bounds.y + screenInsets.top;
        // Half of the usable width. For example, 1920 pixels with no side insets gives 960, and
        // integer division drops an odd pixel.
        int width = (bounds.width - screenInsets.left - screenInsets.right) / 2;
        int height = bounds.height - screenInsets.top - screenInsets.bottom;

        this.setBounds(x, y, width, height);
        this.setState(JFrame.NORMAL);
    }

    /**
     * Dock this window to the right side of the screen.
     */
    public void dockRight() {
        // Get the local graphics environment and default screen device
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();

        // This is the full bounds of the screen, not corrected for taskbar
        Rectangle bounds = device.getDefaultConfiguration().getBounds();

        // Get the screen insets, representing the taskbar and other window decorations
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

        int y = bounds.y + screenInsets.top;
        int width = (bounds.width - screenInsets.left - screenInsets.right) / 2;
        // The right half starts one half-width past the left inset. With 1920 pixels this is x =
        // 960, with the same width as dockLeft.
        int x = bounds.x + screenInsets.left + width; // right half
        int height = bounds.height - screenInsets.top - screenInsets.bottom; // exclude top and bottom insets

        this.setBounds(x, y, width, height);
        this.setState(JFrame.NORMAL);
    }

    /**
     * Dock this window to the bottom side of the screen.
     */
    public void dockBottom() {
        // Get the local graphics environment and default screen device
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();

        // This is the full bounds of the screen, not corrected for taskbar
        Rectangle bounds = device.getDefaultConfiguration().getBounds();

        // Get the screen insets, representing the taskbar and other window decorations
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

        int x = bounds.x + screenInsets.left; // take into account the left inset (taskbar)
        int height = bounds.height - screenInsets.top - screenInsets.bottom; // exclude top and bottom insets
        // Starts halfway down the usable height. For example, a height of 1040 gives y = top + 520
        // and a window height of 520. An odd height leaves a one-pixel gap at the bottom.
        int y = bounds.y + screenInsets.top + height / 2; // shift down by half the effective height
        int width = bounds.width - screenInsets.left - screenInsets.right;

        this.setBounds(x, y, width, height / 2);
        this.setState(JFrame.NORMAL);
    }

    /**
     * Reads BalfWindow-specific properties from a Properties object.
     * <p>
     * This method checks for the presence of standard window configuration
     * properties within the provided collection. It allows for easy serialisation
     * and deserialisation of BalfWindow states.
     * <p>
     * Supported properties include:
     * <ul>
     * <li>"HEIGHT": Sets the height of the window to a numeric value.</li>
     * <li>"WIDTH": Sets the width of the window to a numeric value.</li>
     * <li>"XPOS": Sets the horizontal X position of the window.</li>
     * <li>"YPOS": Sets the vertical Y position of the window.</li>
     * <li>"MAXIMISED": If set to "true" (as a string), triggers the maximise
     * action on the title bar.</li>
     * </ul>
     *
     * @param mainProperties A collection of properties to be read.
     */
    public void readStandardProperties(Properties mainProperties) {
        if (mainProperties == null) {
            return;
        }
        // HEIGHT is applied before WIDTH, and each call keeps the other dimension, so both keys
        // together give WIDTH x HEIGHT. Values go through stringToInteger, so "612.9" becomes 612
        // and text that is not a number becomes 0.
        if (mainProperties.containsKey("HEIGHT")) {
            this.setSize(this.getWidth(), stringToInteger(mainProperties.get("HEIGHT").toString()));
        }
        if (mainProperties.containsKey("WIDTH")) {
            this.setSize(stringToInteger(mainProperties.get("WIDTH").toString()), this.getHeight());
        }
        if (mainProperties.containsKey("XPOS")) {
            this.setLocation(new Point(stringToInteger(mainProperties.get("XPOS").toString()), this.getY()));
        }
        if (mainProperties.containsKey("YPOS")) {
            this.setLocation(new Point(this.getX(), stringToInteger(mainProperties.get("YPOS").toString())));
        }

        // Records the restored size and location as the title bar's normal-state values before
        // maximising. Un-maximising later then returns to them instead of to the maximised bounds.
        if (titleBar != null) {
            titleBar.cachedSize = new Dimension(this.getWidth(), this.getHeight());
            titleBar.cachedLocation = new Point(this.getX(), this.getY());
        }

        // Only the exact string "true" counts. Without a title bar, the extended state is toggled,
        // so a frame that is already maximised becomes normal.
        if (mainProperties.containsKey("MAXIMISED") && mainProperties.get("MAXIMISED").toString().equals("true")) {
            if (titleBar != null) {
                titleBar.activateMaximise();
            } else {
                if (this.getExtendedState() != JFrame.MAXIMIZED_BOTH) {
                    this.setExtendedState(JFrame.MAXIMIZED_BOTH);
                } else {
                    this.setExtendedState(JFrame.NORMAL);
                }
            }
        }
    }

    /**
     * Returns 0.0 for null or non-numeric text and 1 for "true". Otherwise it parses, so "2.5E2"
     * gives 250.0.
     */
    static double stringToDouble(String s) {
        if (s == null) {
            return 0.0;
        }
        if (s.equals("true")) {
            return 1;
        }
        if (!isNumeric(s)) {
            return 0.0;
        }
        return Double.parseDouble(s);
    }

    static boolean isNumeric(Object s) {
        if (s == null) {
            return false;
        }
        // Accepts an optional leading minus, digits, an optional decimal part and an upper-case E
        // exponent. "+5", ".5", "1e3" and surrounding spaces are all rejected and read as 0.
        return s.toString().matches("(-)?[0-9]+(\\.[0-9]+)?(E(-?)[0-9]+)?");
    }

    int stringToInteger(String s) {
        // Floors instead of truncating, so "-3.5" gives -4 and "3.9" gives 3.
        return (int) Math.floor(stringToDouble(s));
    }

    @Override
    public void setLayout(LayoutManager manager) {
        // Before initialise, any requested manager is replaced by a BorderLayout on the frame.
        if (mainPanel != null) {
            this.mainPanel.setLayout(manager);
        } else {
            super.setLayout(new BorderLayout());
        }
    }

    @Override
    public Component add(Component comp) {
        // Before initialise, components go onto the frame. After it, they go into mainPanel, the
        // program area between the title bar and the footer.
        if (mainPanel != null) {
            this.mainPanel.add(comp);
        } else {
            super.add(comp);
        }
        return comp;
    }

    @Override
    public void add(Component comp, Object layout) {
        if (mainPanel != null) {
            mainPanel.add(comp, layout);
        } else {
            super.add(comp, layout);
        }
    }

    /**
     * Sets the text inside the custom title bar
     *
     * @param title the text for the title bar
     */
    public void setTitleBarText(String title) {
        if (titleBar == null) {
            return;
        }
        titleBar.setLabelText(title);
    }

    /**
     * Gets the menu bar used in this window
     *
     * @return The menu bar
     */
    public BalfMenuBar getMenu() {
        return menu;
    }

    /**
     * Sets the BalfMenuBar menu bar
     *
     * @param menu the menu bar to use, of class BalfMenuBar
     */
    public void setMenu(BalfMenuBar menu) {
        this.menu = menu;
        // Before initialise there is no custom top bar, so the menu falls back to a standard
        // JFrame menu bar.
        if (top != null) {
            top.add(menu, BorderLayout.SOUTH);
            titleBar.attachMenu(menu);
        } else {
            super.setJMenuBar(menu);
        }
    }

    @Override
    public void setJMenuBar(JMenuBar menu) {
        super.setJMenuBar(menu);
        // Also installs the bar in the normal JFrame slot. With the custom top panel present, the
        // same component is then moved under the title bar.
        if (top != null) {
            top.add(menu, BorderLayout.SOUTH);
        } else {
            this.add(menu, BorderLayout.NORTH);
        }
    }

    /**
     * Gets the size of the frame when not maximised
     *
     * @return a dimension of the frame size
     */
    public Dimension getNormalFrameSize() {
        // The title bar keeps the pre-maximise size, so this stays the normal size even while
        // maximised.
        if (titleBar != null) {
            return titleBar.getFrameSize();
        }
        return getSize();
    }

    /**
     * Gets the location of the frame when not maximised
     *
     * @return a Point of the location of the frame in the screen
     */
    public Point getNormalFrameLocation() {
        if (titleBar != null) {
            return titleBar.getFrameLocation();
        }
        return getLocation();

    }

    /**
     * Gets the footer of the frame
     *
     * @return the BalfFooter in the footer
     */
    public BalfFooter getFooter() {
        return footer;
    }

    /**
     * Gets the BalfTitleBar for the frame
     *
     * @return the title bar
     */
    public BalfTitleBar getTitleBar() {
        return titleBar;
    }

    /**
     * Set system property for using the Mac menu bar
     */
    public void useMacMenuBar() {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
    }

    /**
     * Checks to see if the frame is maximised
     *
     * @return True if the frame is maximised
     */
    public boolean isMaximised() {
        if (titleBar != null) {
            // True if either the title bar's own flag or its check against this frame reports
            // maximised.
            return titleBar.isMaximised || titleBar.isMaximised(this);
        }
        return (this.getExtendedState() == MAXIMIZED_BOTH);
    }


    /**
     * Gets the frame icon
     *
     * @return the icon
     */
    public ImageIcon getIcon() {
        return icon;
    }

    /**
     * Sets the rounding of the frame and title bar
     *
     * @param rounding the degree of rounding required
     */
    public void setRounding(int rounding) {
        this.rounding = rounding;
        if (titleBar != null) {
            titleBar.setRounding(rounding);
        }
        if (footer != null) {
            footer.setRounding(rounding);
        }
    }

    /**
     * Makes the frame go full screen
     *
     * @return True if successful
     */
    public boolean goFullScreen() {
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

        // Hide decorations if not already
        if (!this.isUndecorated()) {
            this.setUndecorated(true);
        }

        // Each successful call toggles full-screen. Returns false, and leaves the full-screen flag
        // unchanged, when the device does not support it.
        if (gd.isFullScreenSupported()) {
            if (!isFullScreen) {
                this.isFullScreen = true;
                gd.setFullScreenWindow(this);
            } else {
                this.isFullScreen = false;
                gd.setFullScreenWindow(null);
            }
            return true;
        } else {
            return false;
        }
    }

    static class ResizableWindowSupport {

        private Timer resizeEndTimer;

        /**
         * Width in pixels of the band inside each edge that counts as a resize handle. On an
         * 800-wide frame, x from 0 to 8 or from 792 upward counts as an edge.
         */
        private static final int BORDER_DRAG = 8;  // pixels near edge
        private boolean dragging = false;
        private Point initialClick;
        private JWindow shadow;
        private Cursor activeResizeCursor;

        /**
         * Px is in the coordinates of the component reporting the event, compared against the
         * frame's size. The chosen cursor is also remembered as the resize direction for the next
         * press.
         */
        private void updateCursor(JFrame frame, Point px) {
            final int width = frame.getWidth();
            final int height = frame.getHeight();
            final int x = px.x;
            final int y = px.y;

            int cursor = Cursor.DEFAULT_CURSOR;

            boolean nearLeft = x <= BORDER_DRAG;
            boolean nearRight = x >= width - BORDER_DRAG;
            boolean nearTop = y <= BORDER_DRAG;
            boolean nearBottom = y >= height - BORDER_DRAG;

            // corners first
            if (nearLeft && nearTop) {
                cursor = Cursor.NW_RESIZE_CURSOR;
            } else if (nearRight && nearTop) {
                cursor = Cursor.NE_RESIZE_CURSOR;
            } else if (nearLeft && nearBottom) {
                cursor = Cursor.SW_RESIZE_CURSOR;
            } else if (nearRight && nearBottom) {
                cursor = Cursor.SE_RESIZE_CURSOR;
            } // edges
            else if (nearLeft) {
                cursor = Cursor.W_RESIZE_CURSOR;
            } else if (nearRight) {
                cursor = Cursor.E_RESIZE_CURSOR;
            } else if (nearTop) {
                cursor = Cursor.N_RESIZE_CURSOR;
            } else if (nearBottom) {
                cursor = Cursor.S_RESIZE_CURSOR;
            }

            activeResizeCursor = Cursor.getPredefinedCursor(cursor);
            frame.setCursor(activeResizeCursor);
        }

        /**
         * The frame is not resized live. A translucent always-on-top JWindow tracks the drag, and
         * its bounds are copied to the frame on release or after two seconds without movement.
         */
        public void enableResizing(JFrame frame, JPanel content) {

            MouseAdapter mouseAdapter = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {

                    // only start a drag if we're on a resize edge
                    if (activeResizeCursor == null
                            || activeResizeCursor.getType() == Cursor.DEFAULT_CURSOR) {
                        return;
                    }

                    initialClick = e.getPoint();
                    dragging = true;

                    shadow = new JWindow();
                    shadow.setBounds(frame.getBounds());
                    shadow.setBackground(new Color(0, 0, 0, 64));
                    shadow.setAlwaysOnTop(true);
                    shadow.setVisible(true);

                    // A fallback for releases that land on the shadow instead of content. After
                    // 2000 ms with no drag events, the shadow's bounds are applied and the shadow
                    // is closed. It fires once and is restarted by each drag.
                    resizeEndTimer = new Timer(2000, ev -> {
                        if (shadow == null || !shadow.isVisible()) {
                            return;
                        }
                        frame.setBounds(shadow.getBounds());
                        shadow.dispose();
                        shadow = null;
                        dragging = false;
                        frame.setCursor(Cursor.getDefaultCursor());
                    });
                    resizeEndTimer.setRepeats(false);
                    enableShadowDragging(shadow);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (!dragging || shadow == null) {
                        return;
                    }

                    frame.setBounds(shadow.getBounds());
                    shadow.dispose();
                    shadow = null;
                    dragging = false;
                    frame.setCursor(Cursor.getDefaultCursor());
                    if (resizeEndTimer != null) {
                        resizeEndTimer.stop();
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // During a drag the resize cursor is kept even when the pointer leaves, so the
                    // direction is not lost.
                    if (!dragging) {
                        frame.setCursor(Cursor.getDefaultCursor());
                        activeResizeCursor = null;
                    }
                }
            };

            MouseMotionAdapter motionAdapter = new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    updateCursor(frame, e.getPoint());
                }

                @Override
                public void mouseDragged(MouseEvent e) {

                    if (!dragging
                            || initialClick == null
                            || shadow == null) {
                        return;
                    }

                    // Restart also starts the timer, which is otherwise never started.
                    resizeEndTimer.restart();

                    // initialClick is reset after every event, so dx and dy are the movement since
                    // the last event, not since the press. For example, moves of 3 then 4 pixels
                    // add 7 in total.
                    int dx = e.getX() - initialClick.x;
                    int dy = e.getY() - initialClick.y;

                    Rectangle b = shadow.getBounds();
                    int type = activeResizeCursor.getType();

                    switch (type) {
                        // For top and left edges, the origin moves by the delta and the size
                        // shrinks by the same amount, so the opposite edge stays fixed. For
                        // example, y 100 to 110 with height 600 to 590.
                        case Cursor.N_RESIZE_CURSOR -> {
                            b.y += dy;
                            b.height -= dy;
                        }
                        case Cursor.S_RESIZE_CURSOR ->
                            b.height += dy;
                        case Cursor.W_RESIZE_CURSOR -> {
                            b.x += dx;
                            b.width -= dx;
                        }
                        case Cursor.E_RESIZE_CURSOR ->
                            b.width += dx;
                        case Cursor.NW_RESIZE_CURSOR -> {
                            b.y += dy;
                            b.height -= dy;
                            b.x += dx;
                            b.width -= dx;
                        }
                        case Cursor.NE_RESIZE_CURSOR -> {
                            b.y += dy;
                            b.height -= dy;
                            b.width += dx;
                        }
                        case Cursor.SW_RESIZE_CURSOR -> {
                            b.x += dx;
                            b.width -= dx;
                            b.height += dy;
                        }
                        case Cursor.SE_RESIZE_CURSOR -> {
                            b.width += dx;
                            b.height += dy;
                        }
                    }

                    shadow.setBounds(b);
                    initialClick = e.getPoint();
                }
            };

            content.addMouseListener(mouseAdapter);
            content.addMouseMotionListener(motionAdapter);
        }

        private void enableShadowDragging(JWindow shadowWindow) {
            shadowWindow.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Presses on the shadow re-anchor the deltas in the shadow's own coordinates.
                    initialClick = e.getPoint();
                }
            });

            shadowWindow.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    if (!dragging || initialClick == null || shadow == null) {
                        return;
                    }

                    int dx = e.getX() - initialClick.x;
                    int dy = e.getY() - initialClick.y;

                    Rectangle b = shadow.getBounds();
                    int type = activeResizeCursor.getType();

                    switch (type) {
                        case Cursor.N_RESIZE_CURSOR -> {
                            b.y += dy;
                            b.height -= dy;
                        }
                        case Cursor.S_RESIZE_CURSOR ->
                            b.height += dy;
                        case Cursor.W_RESIZE_CURSOR -> {
                            b.x += dx;
                            b.width -= dx;
                        }
                        case Cursor.E_RESIZE_CURSOR ->
                            b.width += dx;
                        case Cursor.NW_RESIZE_CURSOR -> {
                            b.y += dy;
                            b.height -= dy;
                            b.x += dx;
                            b.width -= dx;
                        }
                        case Cursor.NE_RESIZE_CURSOR -> {
                            b.y += dy;
                            b.height -= dy;
                            b.width += dx;
                        }
                        case Cursor.SW_RESIZE_CURSOR -> {
                            b.x += dx;
                            b.width -= dx;
                            b.height += dy;
                        }
                        case Cursor.SE_RESIZE_CURSOR -> {
                            b.width += dx;
                            b.height += dy;
                        }
                    }

                    shadow.setBounds(b);
                    resizeEndTimer.restart();
                    initialClick = e.getPoint();
                }
            });
        }
    }

    @Override
    public boolean hasFocus() {
        // False until initialise creates the title bar. After that, focus is whatever the title
        // bar reports.
        return (titleBar != null) && titleBar.windowHasFocus();
    }
}
