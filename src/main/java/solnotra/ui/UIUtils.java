package solnotra.ui;

import solnotra.HelperFunctions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Helpers for Balf frames.
 */
public class UIUtils {

    /**
     * Whether Java2D could draw through OpenGL here: never without a display, always on macOS and
     * Windows, and on other systems when an OpenGL library is installed.
     */
    public static boolean isOpenGLPipelineAvailable() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        if (HelperFunctions.isMac() || HelperFunctions.isWindows()) {
            return true;
        }
        for (String dir : new String[]{"/usr/lib", "/usr/lib64", "/usr/lib/x86_64-linux-gnu", "/usr/lib/aarch64-linux-gnu"}) {
            if (new File(dir, "libGL.so.1").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a frame that is not yet displayable into an undecorated one with rounded corners and
     * returns the panel that paints its rounded body; the caller lays the frame's content out on
     * that panel. Where the screen cannot show translucent windows, the frame is cut to a rounded
     * shape instead, and where it cannot do that either it stays square.
     *
     * @param frame    the frame
     * @param rounding the corner arc in pixels
     * @param bg       the body colour; dark mode and a theme take its place while they are on
     * @return the rounded panel
     */
    public static JPanel roundFrame(JFrame frame, int rounding, Color bg) {
        if (!frame.isDisplayable()) {
            frame.setUndecorated(true);
            GraphicsDevice device = frame.getGraphicsConfiguration().getDevice();
            if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
                frame.setBackground(new Color(0, 0, 0, 0));
                ((JComponent) frame.getContentPane()).setOpaque(false);
            } else if (rounding > 0 && device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
                frame.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        frame.setShape(new RoundRectangle2D.Double(0, 0, frame.getWidth(), frame.getHeight(), rounding, rounding));
                    }
                });
            }
        }

        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                BalfLafManager laf = BalfLafManager.getInstance();
                Color c = getBackground();
                if (laf.isDarkModeEnabled()) {
                    c = laf.getDarkColorBackground();
                } else if (laf.getTheme() != null) {
                    c = laf.getTheme().getBackground();
                }
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(c);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), rounding, rounding);
                g2.dispose();
            }
        };
        panel.setBackground(bg);
        panel.setOpaque(false);
        return panel;
    }
}
