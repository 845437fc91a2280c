/*
 * Builds a dialog where the user fills in the arguments of a library function and then inserts the
 * resulting call into the editor. The constructor splits the signature string at its first space
 * into the function name and a parameter part. getParams turns the parameter part into param
 * records, and each record becomes a labelled text field inside unitPanel. The Insert code button
 * walks unitPanel's panels in the same order to rebuild the call and hands it to the owner's
 * doReplacement. A second button opens a documentation page whose path comes from the group and
 * function names.
 */
package solnotra.zpe.gui.editor;

import solnotra.HelperFunctions;
import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ZPEFunctionGenerator extends JDialog{

	private static final long serialVersionUID = -1057101846395915703L;
	/**
	 * Holds one two-row panel per parameter; the submit handler reads values from it in component
	 * order.
	 */
	JPanel unitPanel;
	JLabel lblFunctionNameLabel;


	/**
	 * One parsed parameter: its name, the type text found between braces, and whether it sat
	 * inside square brackets.
	 */
	private static class param{
		private String paramName;
		private String dataType;
		private boolean optional;

		public String getParam() {
			return paramName;
		}

		public void setParam(String v) {
			paramName = v;
		}

		public String getDataType() {
			return dataType;
		}

		public void setDataType(String v) {
			dataType = v;
		}

		public boolean getOptional() {
			return optional;
		}

		public void setOptional(boolean v) {
			optional = v;
		}

	}

	/**
	 * Refers to this dialog from inside the listeners, where it is the parent of the
	 * required-parameter message.
	 */
	ZPEFunctionGenerator dialog = this;

	ZPEFunctionGenerator(String name, String group, String function, ZPEEditorMain owner){

		setTitle("ZPE Function Machine");

		Font paramFont = new Font("Courier New", Font.PLAIN, 13);

		getContentPane().setLayout(new BorderLayout(0, 0));

		lblFunctionNameLabel = new JLabel("New label");
		lblFunctionNameLabel.setFont(new Font("Courier New", Font.PLAIN, 18));
		getContentPane().add(lblFunctionNameLabel, BorderLayout.NORTH);

		JScrollPane scrollPane = new JScrollPane();
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JPanel bottom = new JPanel();
		getContentPane().add(bottom, BorderLayout.SOUTH);

		BalfButton readDocumentation = new BalfButton("Read documentation", -1);
		readDocumentation.disableDarkMode();

		// The page path is the group and name, lowercased, with spaces turned into underscores.
		// For example, group "String Functions" and name "Get Length" give
		// "string_functions/get_length".
		String path = (group.toLowerCase() + "/" + name.toLowerCase()).replace(" ", "_");

		readDocumentation.addActionListener(e -> {
						try {
							HelperFunctions.openWebsite("https://www.zpe-docs.example/projects/zpe/documentation/functions/"+path);
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(getContentPane(), "Could not open the ZPE website", "Failure", JOptionPane.ERROR_MESSAGE);
						}
					});

		BalfButton submit = new BalfButton("Insert code", -1);
		submit.disableDarkMode();
		// Field values are joined in panel order with ", " inside name(...); "1" and "2" give
		// "f(1, 2)". An empty optional field before a filled one keeps its place as null, and
		// trailing empty ones are left out. An empty required field stops the insertion.
		submit.addActionListener(e -> {
						StringBuilder output = new StringBuilder(lblFunctionNameLabel.getText() + "(");
						ArrayList<String> values = new ArrayList<>();
						for (Component c : unitPanel.getComponents()) {
							if (c instanceof JPanel) {
								JLabel currentLabel = null;
								JPanel p1 = (JPanel) c;
								for (Component ele : p1.getComponents()) {


                                    // In each panel the label comes before its field, so
                                    // currentLabel belongs to the next field read.
                                    if(ele instanceof JLabel){
                                        currentLabel = (JLabel) ele;
                                    }

                                    if (ele instanceof JTextField) {
										String current = ((JTextField) ele).getText();
										// Required fields have a trailing '*' in their label, and
										// the message strips it off.
										if (current.isEmpty() && Objects.requireNonNull(currentLabel).getText().endsWith("*")) {
											JOptionPane.showMessageDialog(dialog, "Required parameter " + currentLabel.getText().substring(0, currentLabel.getText().length() - 1) + " is empty.");
											return;
										} else {
											values.add(current.isEmpty() ? null : current);
										}
									}

								}
							}
						}

						while (!values.isEmpty() && values.get(values.size() - 1) == null) {
							values.remove(values.size() - 1);
						}
						int index = 0;

						for (String current : values) {
							output.append(current);
							if (index < values.size() - 1) {
								output.append(", ");
							}
							index++;
						}

						output.append(")");

						// The dialog is hidden before the replacement is made.
						Window w = SwingUtilities.getWindowAncestor(submit);
						if (w != null) {
							w.setVisible(false);
						}

						owner.doReplacement(output.toString());
					});

		bottom.add(readDocumentation);
		bottom.add(submit);

		unitPanel = new JPanel();
		scrollPane.setViewportView(unitPanel);
		scrollPane.setPreferredSize(new Dimension(300, 300));
		// One column; the row count is raised for each parameter so the panels stack vertically.
		GridLayout g = new GridLayout(1, 0, 0, 0);
		unitPanel.setLayout(g);

		StringBuilder functionName = new StringBuilder();

		int i;
		// The function name is everything before the first space; the rest, from that space on, is
		// the parameter part.
		for (i = 0; i < function.length(); i++) {
			if (function.charAt(i) == ' ') {
				break;
			}
			functionName.append(function.charAt(i));
		}

		ArrayList<param> params = getParams(function.substring(i));
		lblFunctionNameLabel.setText(functionName.toString());

		for (param p : params) {

			JPanel paramPanel = new JPanel();
			paramPanel.setLayout(new GridLayout(2, 0, 0, 0));

			JLabel paramName = new JLabel();
			paramName.setFont(paramFont);
			String opt = "";

			// Required parameters get a '*', which the submit handler checks in order to refuse
			// empty values.
			if (!p.getOptional()) {
				opt = "*";
			}

			paramName.setText("{" + p.getDataType() + "} " + p.getParam() + opt);
			paramPanel.add(paramName);

			JTextField paramValue = new JTextField();
			paramValue.setPreferredSize(new Dimension(200, 30));

			// String fields start with an empty pair of quotes, so text typed between them is
			// inserted as a string literal.
			if(p.dataType.equals("string")){
				paramValue.setText("\"\"");

			}

			paramPanel.add(paramValue);

			g.setRows(g.getRows() + 1);

			unitPanel.add(paramPanel);
		}

	}

	/**
	 * Uses the same scan as the parser in ZPEEditor, but each param also keeps the optional flag.
	 * For "({string} s, [{number} n, {number} m])", both n and m are optional, because the flag
	 * set by '[' lasts until ']'.
	 */
	private ArrayList<param> getParams(String function) {
		ArrayList<param> params = new ArrayList<>();
		int i;
		for (i = 0; i < function.length(); i++) {
			if (function.charAt(i) == '(') {
				i++;
				break;
			}
		}
		boolean optional = false;
		for (; i < function.length(); i++) {
			if (function.charAt(i) == ')') {
				break;
			}
			if (function.charAt(i) == '[') {
				optional = true;
				i++;
			}
			if (function.charAt(i) == '{') {
				StringBuilder dataType = new StringBuilder();
				StringBuilder name = new StringBuilder();

				i++;
				for (; i < function.length(); i++) {
					if (function.charAt(i) == '}') {
						break;
					}
					dataType.append(function.charAt(i));
				}
				i++;
				for (; i < function.length(); i++) {
					if (function.charAt(i) != ' ') {
						break;
					}
				}
				for (; i < function.length(); i++) {
					if (function.charAt(i) == ',' || function.charAt(i) == ')' || function.charAt(i) == '['
							|| function.charAt(i) == ']' || function.charAt(i) == '.') {
						break;
					}
					name.append(function.charAt(i));
				}
				for (; i < function.length(); i++) {
					if (function.charAt(i) != '.') {
						break;
					}
				}

				// Stepping back one lets the outer increment land on a '[' that directly follows a
				// name, so the next parameter is marked optional.
				if (function.charAt(i) == '[') {
					i = i - 1;
				}

				param p = new param();
				p.setParam(name.toString());
				p.setDataType(dataType.toString());
				p.setOptional(optional);

				params.add(p);

				if (function.charAt(i) == ']') {
					optional = false;
					i++;
				}
			}


		}
		return params;
	}
}
