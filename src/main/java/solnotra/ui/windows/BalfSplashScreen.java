package solnotra.ui.windows;

import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * A rounded start-up window: the program's image and name, a loading line and the copyright.
 */
public class BalfSplashScreen extends JFrame {

    /**
     * @param title       the window title, shown in the task bar
     * @param appName     the name shown under the image
     * @param copyright   the line along the bottom
     * @param loadingText the line under the name
     * @param image       the program's image, scaled to fit 128 pixels
     * @param background  the window colour; the text is white
     * @param windowIcon  the window's icon
     */
    public BalfSplashScreen(String title, String appName, String copyright, String loadingText, ImageIcon image, Color background, ImageIcon windowIcon) {
        super(title);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        if (windowIcon != null) {
            setIconImage(windowIcon.getImage());
        }
        // The panel from roundFrame becomes the content pane and takes the layout and padding set
        // here.
        JPanel body = UIUtils.roundFrame(this, 30, background);
        body.setLayout(new BorderLayout(0, 8));
        body.setBorder(BorderFactory.createEmptyBorder(30, 40, 16, 40));
        setContentPane(body);

        Font font = BalfLafManager.getBalfLafFont();
        JLabel imageLabel = new JLabel();
        if (image != null) {
            int w = image.getIconWidth();
            int h = image.getIconHeight();
            if (w > 128 || h > 128) {
                // The longer side is scaled to 128, and -1 keeps the aspect ratio, so 512 by 256
                // becomes 128 by 64. Images that fit within 128 are shown as they are.
                imageLabel.setIcon(new ImageIcon(image.getImage().getScaledInstance(w >= h ? 128 : -1, w >= h ? -1 : 128, Image.SCALE_SMOOTH)));
            } else {
                imageLabel.setIcon(image);
            }
        }
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        body.add(imageLabel, BorderLayout.NORTH);

        // appName and loadingText go into the HTML unchanged, so any markup in them is rendered as
        // markup.
        JLabel name = new JLabel("<html><center><span style='font-size:22pt'>" + appName + "</span><br>" + loadingText + "</center></html>", SwingConstants.CENTER);
        name.setFont(font.deriveFont(14f));
        name.setForeground(Color.WHITE);
        body.add(name, BorderLayout.CENTER);

        JLabel copyrightLabel = new JLabel(copyright, SwingConstants.CENTER);
        copyrightLabel.setFont(font.deriveFont(11f));
        copyrightLabel.setForeground(new Color(255, 255, 255, 190));
        body.add(copyrightLabel, BorderLayout.SOUTH);

        setSize(420, 320);
        setLocationRelativeTo(null);
    }

    /**
     * Shows the splash, waits, then closes it. It blocks the calling thread, so call it before the
     * main window is built, not on the event thread.
     *
     * @param millis how long to show it for
     * @throws InterruptedException if the wait is interrupted; the splash is closed all the same
     */
    public void showFor(int millis) throws InterruptedException {
        setVisible(true);
        try {
            // A negative millis makes sleep throw IllegalArgumentException, and the finally still
            // disposes the window.
            Thread.sleep(millis);
        } finally {
            // This runs whatever the outcome, so the window never outlasts the call.
            dispose();
        }
    }
}
