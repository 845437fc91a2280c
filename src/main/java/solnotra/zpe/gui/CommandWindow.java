/*
 * A borderless, always-on-top window for one-line script expressions. Pressing Enter wraps the
 * typed text in a main function, runs it through ZPEKit, and writes the result or the error
 * message into the console area below. The window then moves up and grows to fit that output.
 * Releasing any other key shrinks it back to the compact size and position. The sizes, locations
 * and border colour are static, so every instance shares them, and each constructor call or resize
 * rewrites them.
 */
package solnotra.zpe.gui;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class CommandWindow extends JFrame {
  private static final long serialVersionUID = 1L;

  /**
   * Both widths are replaced at construction with the screen width minus 200, so a 1920-pixel
   * screen gives 1720. Only the heights of 104 and 400 are kept from these literals.
   */
  private static final Dimension defaultDimension = new Dimension(500, 104);
  private static final Dimension resizeDimension = new Dimension(500, 400);

  /**
   * Both locations are set in the constructor. The expanded location sits 52 pixels above the
   * compact one.
   */
  private static Point defaultLocation;
  private static Point resizeLocation;

  private static final Color foregroundColor = Color.black;
  private static final Color backgroundColor = new Color(0xee, 0xee, 0xee);
  private static final Color altBackgroundColor = new Color(0xdd, 0xdd, 0xdd);
  private static Color borderColor;
  private final JTextField txtCommand;

  private final JTextArea console;

  final JFrame me = this;

  public CommandWindow() {
    super();
    setLayout(new BorderLayout(0, 0));
    setUndecorated(true);

    // The alpha of zero, together with the undecorated frame, lets only the rounded panel painted
    // below be seen.
    setBackground(new Color(0, 0, 0, 0));

    // Color.decode parses the setting as a numeric colour string such as "#RRGGBB" and throws
    // NumberFormatException if it cannot.
    borderColor = Color.decode(ZPEInstance.getQuickComamndColor());

    JPanel container = new JPanel() {
      @Override
      protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        //Cast to a 2D format

        //Antialiasing
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
            RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        int arc = 104;

        //Background
        g2.setColor(new Color(31, 31, 31, 255));
        // Three nested rounded rectangles, each inset 2 more pixels with an arc 4 smaller, draw a
        // dark outline, a band in borderColor and a white fill. A 500-pixel width gives 498, 494
        // and 490.
        g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, arc, arc);

        g2.setColor(borderColor);
        g2.fillRoundRect(3, 3, getWidth() - 6, getHeight() - 6, arc - 4, arc - 4);

        g2.setColor(Color.white);
        g2.fillRoundRect(5, 5, getWidth() - 10, getHeight() - 10, arc - 8, arc - 8);
      }
    };

    container.setLayout(new BorderLayout(0, 0));

    this.getContentPane().add(container, BorderLayout.CENTER);

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    double width = screenSize.getWidth();

    int newWidth = (int) (width - 200);

    defaultDimension.width = newWidth;
    resizeDimension.width = newWidth;

    setAlwaysOnTop(true);

    setSize(defaultDimension);

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout(0, 0));
    panel.setBorder(new EmptyBorder(15, 35, 25, 35));
    panel.setOpaque(false);
    container.add(panel, BorderLayout.NORTH);

    txtCommand = new JTextField();
    txtCommand.setForeground(foregroundColor);
    txtCommand.setBackground(new Color(0, 0, 0, 0));
    txtCommand.setOpaque(false);
    txtCommand.setBorder(null);
    txtCommand.setCaretColor(Color.BLACK);

    // Enter runs the typed line. Any other key collapses the output, so editing the input hides
    // the previous result.
    txtCommand.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          collect();
          e.consume();
        } else {
          hideContent();
        }
      }
    });

    setLocationRelativeTo(null);
    panel.add(txtCommand, BorderLayout.CENTER);
    txtCommand.setToolTipText("Insert a command in here.");
    txtCommand.setFont(new Font("Monospaced", Font.PLAIN, 61));
    txtCommand.setColumns(10);

    JPanel outputPanel = new JPanel();
    outputPanel.setBorder(new EmptyBorder(10, 2, 0, 2));
    outputPanel.setLayout(new BorderLayout(0, 0));
    outputPanel.setOpaque(false);

    console = new JTextArea();
    console.setForeground(foregroundColor);
    console.setBackground(new Color(255, 255, 255, 0));
    console.setFont(new Font("Monospaced", Font.PLAIN, 22));
    console.setEditable(false);
    console.setOpaque(false);
    console.setMargin(new Insets(0, 25, 25, 0));
    outputPanel.add(console, BorderLayout.CENTER);
    container.add(outputPanel, BorderLayout.CENTER);

    this.setForeground(foregroundColor);

    Point loc = new Point(getLocation().x, getLocation().y - 100);
    defaultLocation = loc;
    setLocation(defaultLocation);
    resizeLocation = new Point(loc.x, loc.y - 52);

    HelperFunctions.redirectSystemOutput(console);

    // The shape clips the window to the same 104 arc as the painted outline. A shape does not
    // follow later size changes, so the listener below sets it again on every resize.
    setShape(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 104, 104));

    this.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        setShape(
            new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 104,
                104));

        // The recomputed widths only take effect at the next setSize call from showContent or
        // hideContent.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        double width = screenSize.getWidth();

        int newWidth = (int) (width - 200);

        defaultDimension.width = newWidth;
        resizeDimension.width = newWidth;
      }
    });

    txtCommand.requestFocusInWindow();
  }

  /**
   * For input "2 + 3" the script is "function main() {return 2 + 3}". It is run with no arguments
   * at the user-defined permission level.
   */
  private void collect() {
    console.setText("");

    String currentLine = txtCommand.getText();

    String code = "function main() {return " + currentLine + "}";

    try {
      ZPEType returnValue = ZPEKit
          .interpret(code, new ZPEType[0],
              ZPEInstance.getUserDefinedPermissionLevelProperty());

      // A null result leaves the console blank. A failing script shows its message, and the
      // input is kept.
      if (returnValue != null) {
        console.setText(returnValue.toString());
      }
      txtCommand.setText("");
    } catch (Exception ex) {
      console.setText(ex.getMessage());
    }

    // Runs whether the script succeeded or failed, so error messages are sized and shown the same
    // way as results.
    showContent();
  }

  boolean toShow = false;

  private void showContent() {
    setLocation(resizeLocation);

    // For 3 console lines with a line height of 26, the height is 104 + 78 + 60 = 242.
    int newHeight = 0;
    int lineHeight = console.getFontMetrics(console.getFont()).getHeight();
    for (int i = 0; i < console.getLineCount(); i++) {
      newHeight += lineHeight;
    }

    // Each console line adds the line height of the 22-point font. The result is already shown,
    // so every line of it is counted.
    resizeDimension.height = defaultDimension.height + newHeight + 60;

    setSize(resizeDimension);
    toShow = true;
  }

  /**
   * Restores the compact size and position set in the constructor. It does this even when no
   * output is showing.
   */
  private void hideContent() {
    if (toShow) {
      toShow = false;
    }

    this.setLocation(defaultLocation);
    this.setSize(defaultDimension);
  }
}
