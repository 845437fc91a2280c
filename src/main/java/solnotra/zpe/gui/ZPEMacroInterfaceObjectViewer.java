/*
 * Opens a window listing the property names of one object; selecting a name shows it and, for
 * native methods, each parameter's type and name. The list sits on the left and a three-row detail
 * panel on the right of a grid-bag layout. The list is filled once in the constructor from the
 * object's property names, and the selection listener looks up the selected property on the same
 * object.
 */
package solnotra.zpe.gui;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;


/**
 * A window that lists the properties of a ZPE object and shows the parameters
 * of its native methods.
 */
public class ZPEMacroInterfaceObjectViewer extends JFrame {

	private final JList<String> functionList;
	private final DefaultListModel<String> listModel;
	private final JLabel functionNameLabel;
	private final JLabel parameterLabel;
	private final JTextArea descriptionArea;

	public ZPEMacroInterfaceObjectViewer(ZPEObject o) {
		super("Object Method Browser");

		// Closing disposes only this window and leaves the rest of the program running.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setSize(500, 400);
		this.setLocationRelativeTo(null); // Center the window

		// Initialize components
		listModel = new DefaultListModel<>();

		
		functionList = new JList<>(listModel);
		// List cells are 150 wide so the list's height follows its contents; the list's maximum and
		// minimum sizes and all of the scroll pane's sizes are pinned to 150x400.
		functionList.setFixedCellWidth(150);
		functionList.setMaximumSize(new Dimension(150,400));
		functionList.setMinimumSize(new Dimension(150,400));
		functionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Uses the system display font at 14 points, falling back to the best available font if
		// that call throws.
		try {
			functionList.setFont(HelperFunctions.getSystemDisplayFont(14));
		} catch (Exception e) {
			functionList.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 14));
		}

		
		// Scroll pane for the function list
		JScrollPane listScrollPane = new JScrollPane(functionList);
		listScrollPane.setPreferredSize(new Dimension(150,400));
		listScrollPane.setMaximumSize(new Dimension(150,400));
		listScrollPane.setMinimumSize(new Dimension(150,400));
		
		// Details panel on the right
		JPanel detailPanel = new JPanel(new GridLayout(3, 1));
		functionNameLabel = new JLabel("Function:");
		functionNameLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));

		parameterLabel = new JLabel("Parameters:");
		parameterLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));

		// Read-only, transparent and word-wrapped; nothing here sets its text after creation.
		descriptionArea = new JTextArea("");
		descriptionArea.setFont(new Font("Segoe UI", Font.ITALIC, 12));
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		descriptionArea.setEditable(false);
		descriptionArea.setOpaque(false);

		detailPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		detailPanel.add(functionNameLabel);
		detailPanel.add(parameterLabel);
		detailPanel.add(descriptionArea);
		
		detailPanel.setPreferredSize(new Dimension(250,400));
		detailPanel.setMaximumSize(new Dimension(250,400));
		detailPanel.setMinimumSize(new Dimension(250,400));

		// Populate list model
		for (String m : o.getProperties()) {
			listModel.addElement(m);
		}

		// Selection listener to update detail panel
		functionList.addListSelectionListener(e -> {
			// Skips events while the selection is still changing, so the panel updates once per
			// selection; a cleared selection (null) leaves the panel as it was.
			if (!e.getValueIsAdjusting()) {
				String selected = functionList.getSelectedValue();
				if (selected != null) {
					functionNameLabel.setText("<html><body><h2>Function</h2><div> " + selected + "</div></body></html>");
					// For properties that are not native methods, the parameter label is reset.
					if(o.getProperty(selected) instanceof ZPEObjectNativeMethod) {
						// Types and names are paired by index with the loop bounded by the names
						// array, so the types array needs at least as many entries.
						ZPEObjectNativeMethod method = (ZPEObjectNativeMethod) o.getProperty(selected);
						StringBuilder params = new StringBuilder();

						for(int i = 0; i < method.getParameterNames().length; i++) {
							params.append("<i style=\"color:#f60;\">").append(method.getParameterTypes()[i]).append("</i> ").append(method.getParameterNames()[i]).append(", ");
						}

						if(params.length() > 0) {
							// Drops the final ", " separator: names x and y with types int and
							// string give "int x, string y", with the types in italic orange. With
							// no parameters, the builder stays empty and only the heading is
							// shown.
							params.delete(params.length() - 2, params.length());
						}
						parameterLabel.setText("<html><body><h2>Parameters</h2><div>" + params + "</div></body></html>");
					} else {
						parameterLabel.setText("Parameters:");
					}
				}
			}
		});

		// Layout
		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		// The list column gets 0.3 of the extra width and the detail column 0.7, and both fill
		// their cells.
		gbc.weightx = 0.3;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		mainPanel.add(listScrollPane, gbc);

		gbc.gridx = 1;
		gbc.weightx = 0.7;
		gbc.fill = GridBagConstraints.BOTH;
		mainPanel.add(detailPanel, gbc);

		this.add(mainPanel);
	}

}
