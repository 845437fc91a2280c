/*
 * Builds the borderless, rounded launcher window: a header with the scaled logo and title, a
 * button that opens the report builder and closes this window, an exit button that ends the
 * process, and a footer showing the build number. Every later add call lands in the rounded panel,
 * because that panel is installed as the content pane first.
 */
package solnotra.etraxion;

import solnotra.HelperFunctions;
import solnotra.etraxion.reporting.ReportBuilderMain;
import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfFooter;
import solnotra.ui.components.BalfHeader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Taskbar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class StartScreen extends JFrame {
	
	
	public StartScreen() {
		
		// A translucent background is only allowed on an undecorated frame, so this call must come
		// before the clear background below; the clear background lets the rounded corners of the
		// root panel show through.
		setUndecorated(true);
		setBackground(new Color(0,0,0,0));
		
		setSize(500, 360);
		
		// Centering uses the frame's current size, so this call has to follow setSize.
		setLocationRelativeTo(null);
		
		JPanel rootPanel = UIUtils.roundFrame(this, 30, new Color(240,240,240));
		rootPanel.setLayout(new BorderLayout(10,0));
		// Installed before any add call, since JFrame.add forwards to the content pane; the layout
		// puts a 10 pixel horizontal gap between regions.
		setContentPane(rootPanel);
		
		if(HelperFunctions.isMac()) {
			setIconImage(eTraxion.macIcon.getImage());
		} else {
			setIconImage(eTraxion.standardIcon.getImage());
		}
			// Taskbar access can throw on platforms that lack the feature, and the exception is
			// swallowed so the window still opens with only the frame icon set.
			try {
				if (Taskbar.isTaskbarSupported()) {
					Taskbar taskbar = Taskbar.getTaskbar();
					if(HelperFunctions.isMac()) {
						taskbar.setIconImage(eTraxion.macIcon.getImage());
					} else {
						taskbar.setIconImage(eTraxion.standardIcon.getImage());
					}
				}
			} catch (Exception e) {
				//Doesn't matter if the icon can't be set, it's just not right.
			}
			
		JPanel topPanel = new BalfHeader(Color.white, 20);

		ImageIcon logoIcon = new ImageIcon(getClass().getResource("/files/etraxion_logo.png"));
		Image scaledImage = logoIcon.getImage().getScaledInstance(64, 64, Image.SCALE_SMOOTH);
		JLabel logoLabel = new JLabel(new ImageIcon(scaledImage));
		logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
topPanel.add(logoLabel, BorderLayout.NORTH);

JLabel title = new JLabel("eTraxion – Tracking & Reporting", SwingConstants.CENTER);

try {
	title.setFont(HelperFunctions.getSystemDisplayFont(22));
} catch (Exception ex) {
	title.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 22));
}

title.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
topPanel.add(title, BorderLayout.SOUTH);

rootPanel.add(topPanel, BorderLayout.NORTH);
		
		JPanel centerPanel = new JPanel(new GridLayout(1,2,20,0));
		centerPanel.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
		
		JButton reportButton = new BalfButton("<html><center>Use Report Writer</center></html>", 9);
		reportButton.setFont(new Font(reportButton.getFont().getName(), Font.PLAIN, 16));
		
		reportButton.addActionListener(evt -> {
            try {
                int rounding = 20;
                if (!HelperFunctions.isMac()) {
                    rounding = 20;
                }
                ReportBuilderMain m = new ReportBuilderMain(rounding);
                m.setVisible(true);
                // The launcher is disposed only after the report window is shown, so if
                // construction throws, the launcher stays open behind the error dialog.
                StartScreen.this.dispose();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(StartScreen.this, "Error: " + ex.getMessage() + ". Read the error_log.txt file to see the stack trace.");
            }
        });
		
		reportButton.setBackground(Color.WHITE);
		
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(30, 20, 30, 20));
		bottomPanel.setOpaque(true);

		BalfButton exitButton = new BalfButton("Exit", -1);
		exitButton.setFont(new Font("Segoe UI", Font.PLAIN, 14));
		exitButton.setFocusPainted(false);

		exitButton.setBackground(new Color(200, 60, 60));
		exitButton.setForeground(Color.BLACK);
		exitButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		exitButton.setPreferredSize(new Dimension(100, 30));
		exitButton.addActionListener(e -> System.exit(0));

		// The wrapper's default flow layout keeps the button at its 100 by 30 preferred size
		// instead of letting the SOUTH region stretch it across the width. It is transparent so
		// the panel background shows through.
		JPanel exitWrapper = new JPanel();
		exitWrapper.setOpaque(false);
		exitWrapper.add(exitButton);

		// The report button takes the CENTER region, so it fills whatever height the header,
		// footer and padding leave.
		bottomPanel.add(reportButton, BorderLayout.CENTER);
		bottomPanel.add(exitWrapper, BorderLayout.SOUTH);
		
bottomPanel.setBackground(new Color(240,240,240,255));

BalfFooter footerLabel = new BalfFooter(
        "<html>&copy; A Morgan 2025 - 2026 version 1.1.3 (<em>Cotton</em>) build " + eTraxion.getBuildVersion() + "</html>",
        new Color(240, 240, 240, 255),
        Color.black,
        20,
        this
);



		add(bottomPanel, BorderLayout.CENTER);

		add(footerLabel, BorderLayout.SOUTH);
	}

}
