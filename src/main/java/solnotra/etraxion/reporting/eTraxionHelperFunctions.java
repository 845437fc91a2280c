/*
 * Static helpers that keep a report grid in a SQLite file and move it between that database, a
 * DataTable's Swing model, CSV text and the system clipboard. Loading reads column definitions
 * from column_info, then settings, then report_data rows into the model, with change tracking
 * switched off. The incremental save writes changed column definitions first, then settings, then
 * changed rows, and drops removed columns last. It checks per-column and per-row version numbers
 * that the table remembers from the load, and refuses with an SQLException when the stored version
 * has moved on. The full-rebuild save instead drops and recreates every table and writes
 * everything again.
 */
package solnotra.etraxion.reporting;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Holds no state; every method works only on the Connection, table model or DataTable passed in.
 */
class eTraxionHelperFunctions {


	/**
	 * JDBC prefix for the SQLite driver; the database argument to getConnection is appended as the
	 * file path.
	 */
	private static final String DB_URL = "jdbc:sqlite:";

	public static Connection getConnection(String database) throws SQLException {
		Connection conn = DriverManager.getConnection(DB_URL + database);

		try (Statement stmt = conn.createStatement()) {
			// Makes a locked database wait up to 10000 ms before failing with a busy error,
			// instead of failing at once when another connection is writing.
			stmt.execute("PRAGMA busy_timeout = 10000;");
			// Write-ahead logging lets readers keep working while one connection writes. With
			// synchronous NORMAL, fewer disk syncs are made in that mode.
			stmt.execute("PRAGMA journal_mode = WAL;");
			stmt.execute("PRAGMA synchronous = NORMAL;");
		}

		return conn;
	}

	/* helper save and load */

	public static void initialiseDatabase(Connection conn) throws SQLException {
		try (Statement stmt = conn.createStatement()) {
			// report_data starts with only the row key; each data column is added later by ALTER
			// TABLE when a column definition is first saved, and row_version is added just below.
			stmt.execute("CREATE TABLE IF NOT EXISTS report_data (pupilNumber INTEGER PRIMARY KEY);");
			stmt.execute(
					"CREATE TABLE IF NOT EXISTS column_info (column_id TEXT PRIMARY KEY, column_name TEXT, column_type TEXT, column_data TEXT, column_formatting TEXT, sheet_id TEXT, display_order INTEGER, column_version INTEGER DEFAULT 0);");
			stmt.execute(
					"CREATE TABLE IF NOT EXISTS settings (setting_id TEXT PRIMARY KEY, setting_value TEXT, setting_version INTEGER DEFAULT 0);");
			stmt.execute("CREATE TABLE IF NOT EXISTS macros (macro_id TEXT PRIMARY KEY, code TEXT);");
		}

		// Migrate existing databases that predate the version columns
		addColumnIfMissing(conn, "report_data", "row_version", "INTEGER DEFAULT 0");
		// For a newly created column_info this finds column_version already present and does
		// nothing; it only alters older files.
		addColumnIfMissing(conn, "column_info", "column_version", "INTEGER DEFAULT 0");
		addColumnIfMissing(conn, "settings", "setting_version", "INTEGER DEFAULT 0");
	}

	public static void addColumnIfMissing(Connection conn, String table, String column, String definition) throws SQLException {
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + table + ")")) {
			while (rs.next()) {
				if (column.equalsIgnoreCase(rs.getString("name"))) {
					return;
				}
			}
		}
		try (Statement stmt = conn.createStatement()) {
			stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
		}
	}

	/**
	 * Splits CSV text into rows of cell strings. A double quote toggles quoted mode, and a doubled
	 * quote inside quotes yields one literal quote. Commas and line breaks inside quotes are kept
	 * as text. Example: a,"b,""c""" then CRLF then x gives two rows, [a, b,"c"] and [x]. Empty
	 * input gives an empty list.
	 */
	public static List<List<String>> parseCSV(String csv) {
		List<List<String>> rows = new ArrayList<>();
		boolean inQuotes = false;
		StringBuilder current = new StringBuilder();
		List<String> row = new ArrayList<>();

		for (int i = 0; i < csv.length(); i++) {
			char c = csv.charAt(i);

			if (c == '"') {
				// A quote followed by another quote while inside quotes is an escaped quote: one
				// quote is kept and the second is skipped by advancing i.
				if (inQuotes && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
					current.append('"');
					i++;
				} else {
					inQuotes = !inQuotes;
				}
			} else if (c == ',' && !inQuotes) {
				row.add(current.toString());
				current.setLength(0);
			} else if ((c == '\n' || c == '\r') && !inQuotes) {
				// A line break seen with no pending cell and an empty row adds nothing, so blank
				// lines are dropped. A line holding only "" is dropped as well, because its cell
				// text is empty.
				if (current.length() > 0 || !row.isEmpty()) {
					row.add(current.toString());
					current.setLength(0);
				}
				if (!row.isEmpty()) {
					rows.add(new ArrayList<>(row));
					row.clear();
				}
				// A CRLF pair is consumed as one break, so Windows line endings do not produce an
				// extra empty row.
				if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') {
					i++;
				}
			} else {
				current.append(c);
			}
		}

		// Flushes the last row when the text does not end with a line break; without this the
		// final line would be lost.
		if (current.length() > 0 || !row.isEmpty()) {
			row.add(current.toString());
			rows.add(row);
		}

		return rows;
	}

	/**
	 * Replaces all table rows with the file's contents and then appends one blank row. It returns
	 * false for a missing file, which leaves the table untouched, or a file that could not be
	 * read into the table. The model must be a DefaultTableModel.
	 */
	public static boolean importFromCsv(String filename, DataTable table) {
		TableModel tableModel = table.getModel();
		if (new File(filename).exists()) {
			try {

				String content = FileHelperFunctions.readFileAsString(filename);

				List<List<String>> parsedRows = parseCSV(content);

				DefaultTableModel model = (DefaultTableModel) tableModel;
				model.setRowCount(0); // clear existing

				int i = 0;
				for (List<String> csvRow : parsedRows) {
					// Each row is first added empty at the full column width, so cells past the
					// model's column count are not supported. setValueAt on such a cell throws,
					// which is caught below and reported as false after the table has already been
					// cleared.
					model.addRow(new Object[model.getColumnCount()]); // add empty row
					int j = 0;
					for (String cell : csvRow) {
						tableModel.setValueAt(cell, i, j);
						j++;
					}
					i++;
				}

				// The calculated columns are worked out for the imported rows.
				table.reload();
				// The blank row is appended after reload, so it follows all the imported rows.
				model.addRow(new Object[model.getColumnCount()]); // restore blank row
			} catch (IOException | RuntimeException e) {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Checks the columns of a query result, which lets getColumns read optional columns only when
	 * the open file has them.
	 */
	private static boolean columnExists(ResultSetMetaData meta, String targetColumn) throws SQLException {
		int columnCount = meta.getColumnCount();
		for (int i = 1; i <= columnCount; i++) {
			if (meta.getColumnName(i).equalsIgnoreCase(targetColumn)) {
				return true;
			}
		}
		return false;
	}

	private static boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + tableName + ")")) {
			while (rs.next()) {
				if (columnName.equalsIgnoreCase(rs.getString("name"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when column_info already has a definition with this id; the save helpers use it to
	 * choose between insert and update, and to tell a conflict apart from a column that was never
	 * stored.
	 */
	private static boolean columnExistsInColumnInfo(Connection conn, String columnId) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM column_info WHERE column_id = ?")) {
			stmt.setString(1, columnId);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next();
			}
		}
	}

	/**
	 * Turns a display name into the id used both as the report_data column name and as
	 * column_info.column_id. It removes spaces, lowercases, then strips anything outside letters,
	 * digits and underscore, so "Target Grade (KS3)" becomes "targetgradeks3". Null gives "".
	 * Names that differ only in case, spaces or punctuation map to the same id.
	 */
	private static String safeSqlIdentifier(String input) {
		if (input == null) {
			return "";
		}
		return input.replace(" ", "").toLowerCase().replaceAll("[^a-zA-Z0-9_]", "");
	}

	/**
	 * Wraps an identifier in double quotes and doubles any quote inside, so a"b becomes "a""b";
	 * this is SQL's quoted-identifier form.
	 */
	private static String quoteIdentifier(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Builds the column list in display_order from column_info. Each column is marked clean with
	 * its stored version as its original version, which the later saves compare against. Any SQL
	 * error is rethrown unchecked.
	 */
	public static ArrayList<DataTable.DataColumn> getColumns(Connection conn) {
		ArrayList<DataTable.DataColumn> columns = new ArrayList<>();
		try (Statement stmt = conn.createStatement();
				ResultSet rsCols = stmt.executeQuery("SELECT * FROM column_info ORDER BY display_order")) {
			ResultSetMetaData meta = rsCols.getMetaData();
			while (rsCols.next()) {
				DataTable.DataColumn col = new DataTable.DataColumn(rsCols.getString("column_id"));
				col.setName(rsCols.getString("column_name"));
				col.setTypeFromString(rsCols.getString("column_type"));
				// Each optional column is read only when present in the result, so a file whose
				// column_info lacks sheet_id, formatting or version still loads; a missing version
				// leaves the column's own default.
				if (columnExists(meta, "sheet_id")) {
					col.setSheetId(rsCols.getString("sheet_id"));
				}
				col.setData(rsCols.getString("column_data"));
				col.setDisplayOrder(HelperFunctions.stringToInteger(rsCols.getString("display_order")));
				if (columnExists(meta, "column_formatting")) {
					col.setFormattingRules(rsCols.getString("column_formatting"));
				}
				if (columnExists(meta, "column_version")) {
					col.setOriginalVersion(rsCols.getInt("column_version"));
				}
				col.markClean();
				columns.add(col);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return columns;
	}

	/**
	 * Rebuilds the model with the new column names while keeping the current cell values.
	 * DefaultTableModel.setDataVector pads or truncates every row to the new column count, so
	 * added columns start empty and trailing values are cut off when the list is shorter. It also
	 * fires a structure change that rebuilds the table's columns, which is why renderers and
	 * editors are set only afterwards.
	 */
	public static void updateColumns(DefaultTableModel tableModel, DataTable table, ArrayList<DataTable.DataColumn> columnData) {
		int rowCount = tableModel.getRowCount();
		Object[][] data = new Object[rowCount][tableModel.getColumnCount()];
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < tableModel.getColumnCount(); j++) {
				data[i][j] = table.getValueAt(i, j);
			}
		}

		String[] columnNames = new String[columnData.size()];
		for (int i = 0; i < columnNames.length; i++) {
			columnNames[i] = columnData.get(i).getName();
		}

		tableModel.setDataVector(data, columnNames);

		ZenithJSONParser jsonParser = new ZenithJSONParser();

		DataTable.CellRenderer borderRenderer = new DataTable.CellRenderer(table);

		for (int i = 0; i < columnData.size(); i++) {
			table.getColumnModel().getColumn(i).setCellRenderer(borderRenderer);

			// A MAP column's data is decoded as a JSON object and its keys become the dropdown
			// entries; for example {"A":"Excellent","B":"Good"} offers A and B. A decode failure
			// or a non-object value is swallowed, leaving the column with its default editor.
			if (columnData.get(i).getType() == DataTable.ColumnType.MAP) {
				try {
					ZPEMap zpeMap = (ZPEMap) jsonParser.jsonDecode(columnData.get(i).getData(), false);
					String[] dropdownOptions = new String[zpeMap.size()];
					int j = 0;
					for (ZPEType key : zpeMap.keySet()) {
						dropdownOptions[j++] = key.toString();
					}
					table.getColumnModel().getColumn(i).setCellEditor(
							new DefaultCellEditor(new DataTable.MapComboBox(dropdownOptions, null, table, zpeMap)));
				} catch (Exception ignored) {
				}
			} else if (columnData.get(i).getType() == DataTable.ColumnType.LIST) {
				try {
					ZPEList zpeList = (ZPEList) jsonParser.jsonDecode(columnData.get(i).getData(), false);
					String[] dropdownOptions = new String[zpeList.size()];
					int j = 0;
					for (ZPEType item : zpeList) {
						dropdownOptions[j++] = item.toString();
					}
					table.getColumnModel().getColumn(i).setCellEditor(
							new DefaultCellEditor(new DataTable.ListComboBox(dropdownOptions, null, table, zpeList)));
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Loads a whole file into the table and returns its stored name, or "" when no name is stored.
	 * Calls initialiseDatabase first, so opening an older file also adds any missing version
	 * columns. Row values are looked up by column id. A column id that is absent from report_data
	 * makes the whole row read fail; that error is shown in a dialog and the rows already read are
	 * still loaded.
	 */
	public static String loadGenericTableData(Connection conn, ReportBuilderMain reportBuilder, DefaultTableModel tableModel, DataTable table) throws SQLException {
		// suspend change tracking so the bulk load doesn't generate change events
		// or dirty the table model.
		table.setTrackingChanges(false);
		table.clearUpdatedRows();
		table.clearOriginalRowVersions();

		initialiseDatabase(conn);

		ArrayList<DataTable.DataColumn> columnData = getColumns(conn);

		String name = getSetting(conn, "name");

		if (reportBuilder.getTitleBar() != null) {
			reportBuilder.getTitleBar().setLabelText(name);
		}

		// Read straight into the report builder; a missing template setting gives "".
		reportBuilder.template = getSetting(conn, "template");

		ArrayList<String> primaryKeys = new ArrayList<>();
		try {
			// The primary setting is a comma-separated list of column names; for example "Surname,
			// Forename" splits and trims to [Surname, Forename], and blank entries are skipped.
			String pk = getSetting(conn, "primary");
			for (String k : pk.split(",")) {
				if (!k.trim().isEmpty()) {
					primaryKeys.add(k.trim());
				}
			}
		} catch (Exception e) {
			if (!columnData.isEmpty()) {
				primaryKeys.add(columnData.get(0).getName());
			}
		}

		table.setPrimaryKeyColumns(primaryKeys, true);

		List<Object[]> rowDataList = new ArrayList<>();
		List<Object[]> rawRowDataList = new ArrayList<>();

		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM report_data")) {
			while (rs.next()) {
				Object[] row = new Object[columnData.size()];
				Object[] rawRow = new Object[columnData.size()];
				for (int i = 0; i < columnData.size(); i++) {
					String id = columnData.get(i).getId();
					if (id != null && !id.isEmpty()) {
						Object value = rs.getObject(id);
						rawRow[i] = value;
						// For a comment-bank column the model shows only the parsed band. The full
						// stored value is kept in rawRow, so the accepted comment can be restored
						// once the model exists.
						if (columnData.get(i).getType() == DataTable.ColumnType.COMMENT_BANK && value != null) {
							Object parsed = DataTable.parseCommentBankCell(value.toString());
							if (parsed instanceof DataTable.CommentBankValue) {
								row[i] = ((DataTable.CommentBankValue) parsed).band;
							} else {
								row[i] = value;
							}
						} else {
							row[i] = value;
						}
					}
				}
				rowDataList.add(row);
				rawRowDataList.add(rawRow);
				// Remembers each row's stored version under its pupilNumber; a later
				// updateRowWithVersionCheck only succeeds while the database row still has this
				// version.
				table.setOriginalRowVersion(rs.getInt("pupilNumber"), rs.getInt("row_version"));
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Error loading data from database: " + e.getMessage());
		}

		String[] columnNames = new String[columnData.size()];
		for (int i = 0; i < columnNames.length; i++) {
			columnNames[i] = columnData.get(i).getName();
		}

		Object[][] data = rowDataList.toArray(new Object[0][]);

		// rowDataList is converted to an array and passed in together with the column names, in
		// column_info order.
		tableModel.setDataVector(data, columnNames);

		// Accepted comments are keyed by model row and column. They must be set after
		// setDataVector and cleared first so comments from a previous file are dropped.
		table.clearAcceptedCommentBankComments();
		for (int row = 0; row < rawRowDataList.size(); row++) {
			for (int col = 0; col < columnData.size(); col++) {
				if (columnData.get(col).getType() == DataTable.ColumnType.COMMENT_BANK) {
					Object raw = rawRowDataList.get(row)[col];
					if (raw != null) {
						Object parsed = DataTable.parseCommentBankCell(raw.toString());
						if (parsed instanceof DataTable.CommentBankValue) {
							DataTable.CommentBankValue cb = (DataTable.CommentBankValue) parsed;
							table.setAcceptedCommentBankComment(row, columnData.get(col), cb.comment);
						}
					}
				}
			}
		}

		for (int row = 0; row < rowDataList.size(); row++) {
			for (int col = 0; col < columnData.size(); col++) {
				if (columnData.get(col).getType() == DataTable.ColumnType.COMMENT_BANK) {
					Object raw = rowDataList.get(row)[col];
					if (raw != null) {
						Object parsed = DataTable.parseCommentBankCell(raw.toString());
						if (parsed instanceof DataTable.CommentBankValue) {
							DataTable.CommentBankValue cb = (DataTable.CommentBankValue) parsed;
							table.setAcceptedCommentBankComment(row, columnData.get(col), cb.comment);
						}
					}
				}
			}
		}

		DataTable.CellRenderer borderRenderer = new DataTable.CellRenderer(table);

		for (int i = 0; i < columnData.size(); i++) {
			table.getColumnModel().getColumn(i).setCellRenderer(borderRenderer);
		}

		table.updateColumns(columnData);
		// Cleared again after the column update and once more after the blank row is added, so the
		// load ends with no rows marked as updated when tracking resumes.
		table.clearUpdatedRows();
		table.removeToLastRow();

		((DefaultTableModel) table.getModel()).addRow(new Object[table.getModel().getColumnCount()]);

		table.clearUpdatedRows();
		table.setTrackingChanges(true);

		return name;
	}

	/**
	 * INSERT OR REPLACE in SQLite deletes any existing row with the same setting_id and inserts a
	 * new one. A column not named here, such as setting_version, goes back to its default of 0.
	 */
	public static void saveSetting(Connection conn, String setting, String value) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(
				"INSERT OR REPLACE INTO settings (setting_id, setting_value) VALUES (?, ?)")) {
			stmt.setString(1, setting);
			stmt.setString(2, value);
			stmt.executeUpdate();
		}
	}

	/**
	 * Replaces the whole macro set: every stored macro is deleted first, so the map must hold all
	 * macros that are to survive. An empty map leaves the table empty.
	 */
	public static void saveMacros(Connection conn, Map<String, String> macros) throws SQLException {

		try (Statement delete = conn.createStatement()) {
			delete.execute("DELETE FROM macros");
		}

		try (PreparedStatement stmt = conn.prepareStatement(
				"INSERT OR REPLACE INTO macros (macro_id, code) VALUES (?, ?)")) {
			for (Map.Entry<String, String> entry : macros.entrySet()) {
				stmt.setString(1, entry.getKey());
				stmt.setString(2, entry.getValue());
				stmt.executeUpdate();
			}
		}
	}

	/**
	 * Returns the stored value, or "" both when the setting is absent and when the query fails, so
	 * callers cannot tell those cases apart.
	 */
	public static String getSetting(Connection conn, String setting) {
		try (PreparedStatement stmt = conn.prepareStatement(
				"SELECT setting_value FROM settings WHERE setting_id = ?")) {
			stmt.setString(1, setting);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return rs.getString("setting_value");
				}
			}
		} catch (SQLException e) {
			// return empty string
		}
		return "";
	}
	
	

	
	/**
	 * Renames a report_data column by sanitised ids. Does nothing when the old id is not in the
	 * table, for example when the column's data column was never created.
	 */
	static void renameColumn(Connection conn, String oldName, String newName) throws SQLException {
	    oldName = safeSqlIdentifier(oldName);
	    newName = safeSqlIdentifier(newName);

	    if (!columnExists(conn, "report_data", oldName)) {
	        return;
	    }

	    try (Statement stmt = conn.createStatement()) {
	        stmt.execute(
	            "ALTER TABLE report_data RENAME COLUMN "
	            + quoteIdentifier(oldName)
	            + " TO "
	            + quoteIdentifier(newName)
	        );
	    }
	}
	


	/**
	 * Writes column definitions that are changed, newly created or removed; unchanged ones are
	 * skipped. Removed columns are skipped here and dealt with by removeDeletedColumns after the
	 * rows are saved. A version mismatch throws and stops the loop, leaving earlier columns
	 * already written.
	 */
	public static void saveColumnData(Connection conn, ArrayList<DataTable.DataColumn> columnData, DataTable table) throws SQLException {
		for (DataTable.DataColumn column : columnData) {
			if ((!column.isChanged()) && (!column.isRemoved()) && (!column.isNewlyCreated())) {
				continue;
			}
			String columnId = safeSqlIdentifier(column.getName());
			String oldColumnId = safeSqlIdentifier(column.getOldName());

			if (column.isRemoved()) {
				continue;
			}

			// A rename renames the data column and the definition together and bumps the version.
			// The other column properties are saved in the same update.
			if ((!column.getOldName().isEmpty()) && (!column.getName().equals(column.getOldName()))) {
				renameColumn(conn, oldColumnId, columnId);
				try (PreparedStatement stmt = conn.prepareStatement(
						"UPDATE column_info SET column_id = ?, column_name = ?, column_type = ?, column_data = ?, column_formatting = ?, sheet_id = ?, display_order = ?, column_version = column_version + 1 WHERE column_id = ? AND column_version = ?")) {
					stmt.setString(1, columnId);
					stmt.setString(2, column.getName());
					stmt.setString(3, column.getTypeAsString());
					stmt.setString(4, column.getData());
					stmt.setString(5, column.getFormattingRules());
					stmt.setString(6, column.getSheetId());
					stmt.setInt(7, column.getDisplayOrder());
					stmt.setString(8, oldColumnId);
					stmt.setInt(9, column.getOriginalVersion());
					if (stmt.executeUpdate() == 0) {
						throw new SQLException("Save conflict: column '" + column.getOldName()
								+ "' was changed by another user.");
					}
				}
				// Clearing the old name makes later saves treat the column as unrenamed, so the
				// rename is not applied twice.
				column.setOldName("");
				column.updateOriginalVersion();
				column.markClean();
				continue;
			}

			// A column id that is not yet in column_info is treated as new, which also covers a
			// name change whose old name is empty. Its definition is stored at version 0.
			if (!columnExistsInColumnInfo(conn, columnId)) {
				try (PreparedStatement stmt = conn.prepareStatement(
						"INSERT INTO column_info (column_id, column_name, column_type, column_data, column_formatting, sheet_id, display_order, column_version) VALUES (?, ?, ?, ?, ?, ?, ?, 0)")) {
					int index = 1;
					stmt.setString(index++, columnId);
					stmt.setString(index++, column.getName());
					stmt.setString(index++, column.getTypeAsString());
					stmt.setString(index++, column.getData());
					stmt.setString(index++, column.getFormattingRules());
					stmt.setString(index++, column.getSheetId() != null ? column.getSheetId() : "");
					stmt.setInt(index++, column.getDisplayOrder());
					stmt.executeUpdate();
				}

				// The data column is added only when absent, because a report_data column with
				// this id can remain from earlier data.
				if (!columnExists(conn, "report_data", columnId)) {
					try (Statement alter = conn.createStatement()) {
						alter.execute("ALTER TABLE report_data ADD COLUMN " + quoteIdentifier(columnId) + " TEXT");
					}
				}
				column.setOriginalVersion(0);
				column.markClean();
				continue;
			}

			// An ordinary edit keeps the id and name and updates the other properties, guarded by
			// the loaded version in the same way as a rename.
			try (PreparedStatement stmt = conn.prepareStatement(
					"UPDATE column_info SET column_type = ?, column_data = ?, column_formatting = ?, sheet_id = ?, display_order = ?, column_version = column_version + 1 WHERE column_id = ? AND column_version = ?")) {
				int index = 1;
				stmt.setString(index++, column.getTypeAsString());
				stmt.setString(index++, column.getData());
				stmt.setString(index++, column.getFormattingRules());
				stmt.setString(index++, column.getSheetId());
				stmt.setInt(index++, column.getDisplayOrder());
				stmt.setString(index++, columnId);
				stmt.setInt(index++, column.getOriginalVersion());
				if (stmt.executeUpdate() == 0) {
					throw new SQLException("Save conflict: column '" + column.getName()
							+ "' was changed by another user.");
				}
			}
			column.updateOriginalVersion();
			column.markClean();
		}
	}

	/**
	 * Saves changes without rebuilding. Column definitions go first, so new data columns exist
	 * before rows write to them. Removed data columns are dropped last, after the row writes,
	 * which skip removed columns anyway. Always returns true; every failure is raised as
	 * SQLException.
	 */
	public static boolean saveCellsTableWithDynamicColumns(String name, DataTable table, Connection conn, ArrayList<DataTable.DataColumn> columnData, boolean newFile) throws SQLException {
		table.removeToLastRow();

		saveColumnData(conn, columnData, table);

		saveSetting(conn, "name", name);

		// Joins the key names with ", ", for example [Surname, Forename] gives "Surname,
		// Forename", which loadGenericTableData splits and trims back. The last two characters are
		// the trailing separator and are cut off; an empty list gives "".
		StringBuilder primaryKeyJson = new StringBuilder();
		for (String k : table.getPrimaryKeyColumns()) {
			primaryKeyJson.append(k).append(", ");
		}
		if (primaryKeyJson.length() >= 2) {
			primaryKeyJson.delete(primaryKeyJson.length() - 2, primaryKeyJson.length());
		}

		saveSetting(conn, "primary", primaryKeyJson.toString());

		ArrayList<Integer> rows = new ArrayList<>();
		// A new file writes every non-blank row. Otherwise only rows the table reports as updated
		// are written.
		if (newFile) {
			for (int i = 0; i < table.getRowCount(); i++) {
				if (!table.rowIsBlank(i)) {
					rows.add(i);
				}
			}
		} else {
			rows = table.returnUpdatedRows();
		}

		for (int rowIndex : rows) {
			// An updated-row index can be at or beyond the current row count, so it is
			// range-checked before use; blank rows are never written.
			if (rowIndex < table.getRowCount() && !table.rowIsBlank(rowIndex)) {
				int rowId = table.getRowId(rowIndex);
				// An existing pupilNumber is updated under the version check; a row not yet in the
				// database, or any row in a new file, is inserted.
				if (!newFile && rowExists(conn, rowId)) {
					updateRowWithVersionCheck(conn, table, columnData, rowIndex, rowId);
				} else {
					insertRow(conn, table, columnData, rowIndex, rowId);
				}
			}
		}

		removeDeletedColumns(conn, columnData);

		return true;
	}

	/**
	 * True when report_data already has a row with this pupilNumber.
	 */
	private static boolean rowExists(Connection conn, int rowId) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM report_data WHERE pupilNumber = ?")) {
			stmt.setInt(1, rowId);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next();
			}
		}
	}
	
	/**
	 * Hidden and removed columns are kept out of report_data writes. Callers read each cell
	 * through the model column of the savable column.
	 */
	private static ArrayList<DataTable.DataColumn> getSavableColumns(ArrayList<DataTable.DataColumn> columnData) {
	    ArrayList<DataTable.DataColumn> cols = new ArrayList<>();
	    for (DataTable.DataColumn col : columnData) {
	        if (!col.isRemoved() && !col.isHidden()) {
	            cols.add(col);
	        }
	    }
	    return cols;
	}

	/**
	 * Builds one insert per row over the savable columns. For columns Name and Grade it gives
	 * INSERT INTO report_data (pupilNumber, "name", "grade", row_version) VALUES (?, ?, ?, 0).
	 * Each value goes through the table's serialiseCellValue. The new row's version 0 is recorded
	 * so the next save can update it.
	 */
	private static void insertRow(Connection conn, DataTable table, ArrayList<DataTable.DataColumn> columnData, int rowIndex, int rowId) throws SQLException {
	    ArrayList<DataTable.DataColumn> cols = getSavableColumns(columnData);
	    StringBuilder sql = new StringBuilder("INSERT INTO report_data (pupilNumber");
	    StringBuilder placeholders = new StringBuilder(" VALUES (?");
	    for (DataTable.DataColumn col : cols) {
	        sql.append(", ").append(quoteIdentifier(safeSqlIdentifier(col.getName())));
	        placeholders.append(", ?");
	    }
	    sql.append(", row_version)");
	    placeholders.append(", 0)");

	    try (PreparedStatement stmt = conn.prepareStatement(sql + placeholders.toString())) {
	        int index = 1;
	        stmt.setInt(index++, rowId);
	        for (int c = 0; c < cols.size(); c++) {
	            // The cell is read at the model column of savable column c.
	            Object cellValue = table.getModel().getValueAt(rowIndex, table.getModelColumn(cols.get(c)));
	            stmt.setString(index++, table.serialiseCellValue(rowIndex, cols.get(c), cellValue));
	        }
	        stmt.executeUpdate();
	        
	        table.setOriginalRowVersion(rowId, 0);
	        
	    }
	}

	/**
	 * Overwrites every savable column of the row and bumps row_version, but only where both
	 * pupilNumber and the version loaded or last saved still match. Example: the table remembers 2
	 * and the database holds 3, so nothing matches and a conflict SQLException is thrown, leaving
	 * the row unchanged.
	 */
	private static void updateRowWithVersionCheck(Connection conn, DataTable table, ArrayList<DataTable.DataColumn> columnData, int rowIndex, int rowId) throws SQLException {
	    ArrayList<DataTable.DataColumn> cols = getSavableColumns(columnData);
	    StringBuilder sql = new StringBuilder("UPDATE report_data SET ");
	    
	    for (int i = 0; i < cols.size(); i++) {
	        if (i > 0) {
	        	sql.append(", ");
	        }
	        sql.append(quoteIdentifier(safeSqlIdentifier(cols.get(i).getName())))
	           .append(" = ?");
	    }
	    sql.append(", row_version = row_version + 1 WHERE pupilNumber = ? AND row_version = ?");

	    int originalVersion = table.getOriginalRowVersion(rowId);

	    try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
	        int index = 1;
	        
	        for (int c = 0; c < cols.size(); c++) {
	            Object cellValue = table.getModel().getValueAt(rowIndex, table.getModelColumn(cols.get(c)));
	            stmt.setString(index++, table.serialiseCellValue(rowIndex, cols.get(c), cellValue));
	        }

	        stmt.setInt(index++, rowId);
	        stmt.setInt(index++, originalVersion);

	        if (stmt.executeUpdate() == 0) {
	            throw new SQLException("Save conflict: row " + rowId + " was changed by another user.");
	        }
	        table.updateOriginalRowVersion(rowId);
	    }
	}

	/**
	 * Deletes the definition and the data column of every removed column. The id comes from the
	 * old name when a rename is pending, since that is the id still stored.
	 */
	private static void removeDeletedColumns(Connection conn, ArrayList<DataTable.DataColumn> columnData) throws SQLException {
		for (DataTable.DataColumn column : columnData) {
			if (!column.isRemoved()) {
				continue;
			}
			String col = safeSqlIdentifier(column.getOldName().isEmpty() ? column.getName() : column.getOldName());
			try (PreparedStatement stmt = conn.prepareStatement(
					"DELETE FROM column_info WHERE column_id = ? AND column_version = ?")) {
				stmt.setString(1, col);
				stmt.setInt(2, column.getOriginalVersion());
				// Deleting nothing is a conflict only when the definition still exists under
				// another version. When it is absent, because it was never saved or was already
				// removed, the data column is still dropped if present.
				if (stmt.executeUpdate() == 0 && columnExistsInColumnInfo(conn, col)) {
					throw new SQLException("Save conflict: column '" + column.getName()
							+ "' was changed by another user.");
				}
			}
			if (columnExists(conn, "report_data", col)) {
				try (Statement stmt = conn.createStatement()) {
					stmt.execute("ALTER TABLE report_data DROP COLUMN " + quoteIdentifier(col));
				}
			}
			column.markClean();
		}
	}

	/**
	 * Blank rows, such as the blank entry row, are not written. Values are joined with commas, a
	 * value holding a comma, quote or line break is quoted as parseCSV reads it, and null cells are
	 * left empty.
	 */
	public static String toCSV(DataTable table) {
		// Reads through the table's view methods getValueAt and getColumnCount rather than the
		// model. Each row is built first and then kept only when rowIsBlank is false.
		table.removeToLastRow();
		StringBuilder output = new StringBuilder();
		for (int i = 0; i < table.getRowCount(); i++) {
			StringBuilder row = new StringBuilder();

			for (int j = 0; j < table.getColumnCount(); j++) {
				Object v = table.getValueAt(i, j);
				String cell = v == null ? "" : v.toString();
				if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
					// Quoting matches parseCSV: He said "hi" is written as "He said ""hi""".
					cell = "\"" + cell.replace("\"", "\"\"") + "\"";
				}
				row.append(cell);

				if (j < table.getColumnCount() - 1) {
					row.append(",");
				}
			}

			if (!table.rowIsBlank(i)) {
				output.append(row).append("\n");
			}

		}
		return output.toString();
	}
	
	/**
	 * Pastes tab-separated clipboard text starting at the selected cell; with no selected row or
	 * column it does nothing. Example: 1 tab 2, newline, 3 tab 4 pasted at row 5, column 2 fills
	 * rows 5 and 6 in columns 2 and 3. Cells that would fall past the last row or column are
	 * dropped.
	 */
	static void pasteClipboardIntoTable(DataTable table) {
	    int startRow = table.getSelectedRow();
	    int startCol = table.getSelectedColumn();

	    if (startRow < 0 || startCol < 0) {
	        return;
	    }

	    try {
	        String clipboardData = (String) Toolkit.getDefaultToolkit()
	                .getSystemClipboard()
	                .getData(DataFlavor.stringFlavor);
	        // String.split drops trailing empty strings, so a trailing line break adds no row, and
	        // trailing empty tab cells on a line are not pasted over existing values.
	        String[] rows = clipboardData.split("\\R"); // split by any line break

	        for (int i = 0; i < rows.length; i++) {
	            String[] cells = rows[i].split("\t");
	            for (int j = 0; j < cells.length; j++) {
	                int row = startRow + i;
	                int col = startCol + j;
	                if (row < table.getRowCount() && col < table.getColumnCount()) {
	                    table.setValueAt(cells[j], row, col);
	                }
	            }
	        }
	    } catch (UnsupportedFlavorException | IOException ex) {
	        // Clipboard content that is not text ends up here as an error dialog.
	        JOptionPane.showMessageDialog(table, "Failed to paste", "Error", JOptionPane.ERROR_MESSAGE);
	    }
	}

	/**
	 * Full-rebuild save that drops and recreates all tables before writing the
	 * settings, column info and row data.
	 */
	public static boolean saveCellsTableFullRebuild(String name, DataTable table, Connection conn, ArrayList<DataTable.DataColumn> columnData) throws SQLException {
		// The recreated tables have no version columns, and the macros table is left empty. A
		// later initialiseDatabase adds the version columns back, defaulting to 0. After this call
		// the settings hold only name and primary.
		table.removeToLastRow();

		try (Statement stmt = conn.createStatement()) {
			stmt.execute("DROP TABLE IF EXISTS report_data");
			stmt.execute("DROP TABLE IF EXISTS column_info");
			stmt.execute("DROP TABLE IF EXISTS settings");
			stmt.execute("DROP TABLE IF EXISTS macros");

			stmt.execute("CREATE TABLE settings (setting_id TEXT PRIMARY KEY, setting_value TEXT)");
			stmt.execute("CREATE TABLE macros (macro_id TEXT PRIMARY KEY, code TEXT)");
			stmt.execute(
					"CREATE TABLE column_info (column_id TEXT PRIMARY KEY, column_name TEXT, column_type TEXT, column_data TEXT, column_formatting TEXT, sheet_id TEXT, display_order INTEGER)");

			StringBuilder createReportData = new StringBuilder(
					"CREATE TABLE report_data (pupilNumber INTEGER PRIMARY KEY");
			// Every non-removed column gets a TEXT data column here, hidden columns included,
			// unlike the incremental save.
			for (DataTable.DataColumn column : columnData) {
				if (column.isRemoved()) {
					continue;
				}
				createReportData.append(", ")
						.append(quoteIdentifier(safeSqlIdentifier(column.getName())))
						.append(" TEXT");
			}
			createReportData.append(")");
			stmt.execute(createReportData.toString());
		}

		saveSetting(conn, "name", name);

		StringBuilder primaryKeyJson = new StringBuilder();
		for (String k : table.getPrimaryKeyColumns()) {
			primaryKeyJson.append(k).append(", ");
		}
		if (primaryKeyJson.length() >= 2) {
			primaryKeyJson.delete(primaryKeyJson.length() - 2, primaryKeyJson.length());
		}
		saveSetting(conn, "primary", primaryKeyJson.toString());

		// Definitions are batched and sent together by executeBatch; the column id is the
		// sanitised name, as in the incremental save.
		try (PreparedStatement stmt = conn.prepareStatement(
				"INSERT INTO column_info (column_id, column_name, column_type, column_data, column_formatting, sheet_id, display_order) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			for (DataTable.DataColumn column : columnData) {
				if (column.isRemoved()) {
					continue;
				}
				int i = 1;
				stmt.setString(i++, safeSqlIdentifier(column.getName()));
				stmt.setString(i++, column.getName());
				stmt.setString(i++, column.getTypeAsString());
				stmt.setString(i++, column.getData());
				stmt.setString(i++, column.getFormattingRules());
				stmt.setString(i++, column.getSheetId() != null ? column.getSheetId() : "");
				stmt.setInt(i++, column.getDisplayOrder());
				stmt.addBatch();
				column.markClean();
			}
			stmt.executeBatch();
		}

		ArrayList<DataTable.DataColumn> savableColumns = new ArrayList<>();
		for (DataTable.DataColumn column : columnData) {
			if (!column.isRemoved()) {
				savableColumns.add(column);
			}
		}

		StringBuilder insertSql = new StringBuilder("INSERT INTO report_data (pupilNumber");
		StringBuilder placeholders = new StringBuilder(" VALUES (?");
		for (DataTable.DataColumn column : savableColumns) {
			insertSql.append(", ").append(quoteIdentifier(safeSqlIdentifier(column.getName())));
			placeholders.append(", ?");
		}
		insertSql.append(")");
		placeholders.append(")");

		try (PreparedStatement stmt = conn.prepareStatement(insertSql + placeholders.toString())) {
			for (int row = 0; row < table.getModel().getRowCount(); row++) {
				if (!table.rowIsBlank(row)) {
					int i = 1;
					// Row ids are renumbered from model position plus one, so gaps follow blank
					// rows: filled rows 0, 1 and 3 with row 2 blank are stored as 1, 2 and 4.
					stmt.setInt(i++, row + 1);
					for (int c = 0; c < savableColumns.size(); c++) {
						// Cells are read by model row and model column, so hidden columns and rows
						// out of the search or filter are saved too.
						Object cellValue = table.getModel().getValueAt(row, table.getModelColumn(savableColumns.get(c)));
						stmt.setString(i++, table.serialiseCellValue(row, savableColumns.get(c), cellValue));
					}
					stmt.addBatch();
				}
			}
			stmt.executeBatch();
		}

		return true;
	}

}
