/*
 * Exposes one JDBC connection to a SQLite file as a script object. open sets the shared connection
 * field. query and execute both go through prepare, which turns script values into
 * PreparedStatement parameters via bind, and close releases the connection and clears the field.
 * Column values come back through toZPEType, and each failure path prints a warning and gives
 * false instead of throwing into the script. open must run before query or execute; otherwise
 * prepare throws, and the caller reports that as a failed call.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.Serial;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The SQLite object: opens a SQLite database file, runs queries and updates on it with the values
 * bound as parameters, and closes it.
 */
public class SQLite extends ZPEStructure {

  @Serial private static final long serialVersionUID = -3316742466960129371L;

  /**
   * Because the field is transient it is not serialised and reads back as null. Null means no
   * database is open, and both prepare and close check for it.
   */
  transient Connection connection = null;

  public SQLite(ZPERuntimeEnvironment rt, ZPEPropertyWrapper parent) throws ZPERuntimeException {
    super(rt, parent, "SQLite");
    addNativeMethod("open", new open_Command());
    addNativeMethod("query", new query_Command());
    addNativeMethod("execute", new execute_Command());
    addNativeMethod("close", new close_Command());
  }

  /**
   * Prepares sql and binds params: each item of a list in turn, or a single value as the only one.
   */
  private PreparedStatement prepare(String sql, ZPEType params) throws SQLException {
    // Throwing SQLException here lets query and execute report a missing database through the same
    // catch they use for driver errors.
    if (connection == null) {
      throw new SQLException("no database is open");
    }
    PreparedStatement statement = connection.prepareStatement(sql);
    if (params != null) {
      // A list binds its items to placeholders 1, 2, 3 in order, since JDBC counts from 1. For
      // example, params [7, "bob"] with "WHERE id = ? AND name = ?" binds 7 first and then "bob".
      if (params instanceof ZPEList) {
        int i = 1;
        for (ZPEType value : (ZPEList) params) {
          bind(statement, i++, value);
        }
      } else {
        // Any other single value fills placeholder 1, so a statement with one ? can take a bare
        // value instead of a one-item list.
        bind(statement, 1, params);
      }
    }
    return statement;
  }

  private static void bind(PreparedStatement statement, int index, ZPEType value) throws SQLException {
    // Java null and Undefined both become SQL NULL. Numbers go in as their currentValue object and
    // booleans as booleans. Every other value, maps and lists included, goes in as its text.
    if (value == null || value instanceof Undefined) {
      statement.setNull(index, Types.NULL);
    } else if (value instanceof ZPENumber) {
      statement.setObject(index, ((ZPENumber) value).currentValue());
    } else if (value instanceof ZPEBoolean) {
      statement.setBoolean(index, ((ZPEBoolean) value).getValue());
    } else {
      statement.setString(index, value.toString());
    }
  }

  private static ZPEType toZPEType(Object value) {
    // Maps a column value back to a script value. SQL NULL gives the Undefined singleton, any
    // Number gives a ZPENumber, and a byte array gives its bytes decoded with the platform default
    // charset. Anything else becomes its text.
    if (value == null) {
      return Undefined.getInstance();
    }
    if (value instanceof Number) {
      return new ZPENumber((Number) value);
    }
    if (value instanceof byte[]) {
      return new ZPEString(new String((byte[]) value));
    }
    return new ZPEString(value.toString());
  }

  class open_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"file"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    /**
     * Opens the database file, creating it if it does not exist. A database already open is
     * closed first.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      String file = parameters.get("file").toString();
      try {
        // The old connection is closed first so that only one stays open. If that close throws,
        // the catch below drops the reference and the call gives false without opening the new
        // file.
        if (connection != null) {
          connection.close();
        }
        // The file name is appended to the jdbc:sqlite: URL, which makes DriverManager choose a
        // SQLite driver; that driver has to be on the class path.
        connection = DriverManager.getConnection("jdbc:sqlite:" + file);
        return new ZPEBoolean(true);
      } catch (SQLException e) {
        // Reset so that later calls see no database, rather than the connection that was closed
        // above.
        connection = null;
        ZPECore.printWarning("SQLite database " + file + " could not be opened: " + e.getMessage());
        return new ZPEBoolean(false);
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      // open asks for permission level 4, while the other commands in this class ask for 0.
      return 4;
    }

    @Override
    public String getName() {
      return "open";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  class query_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"sql", "params"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string", "list"};
    }

    /**
     * Runs a query and gives a list with a map of column name to value for each row. An error
     * gives a warning and false.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // Both resources close when the block ends, the result set before the statement, and this
      // also happens when an exception leaves the block early.
      try (PreparedStatement statement = prepare(parameters.get("sql").toString(), parameters.get("params"));
           ResultSet results = statement.executeQuery()) {
        ZPEList rows = new ZPEList();
        ResultSetMetaData meta = results.getMetaData();
        // Each row becomes a new map keyed by column label, so "SELECT id AS n" gives the key "n".
        // Columns are counted from 1. A query that matches no rows gives an empty list, not false.
        while (results.next()) {
          ZPEMap row = new ZPEMap();
          for (int i = 1; i <= meta.getColumnCount(); i++) {
            row.put(new ZPEString(meta.getColumnLabel(i)), toZPEType(results.getObject(i)));
          }
          rows.add(row);
        }
        return rows;
      } catch (SQLException e) {
        ZPECore.printWarning("SQLite query failed: " + e.getMessage());
        return new ZPEBoolean(false);
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "query";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{LIST_TYPE};
    }
  }

  class execute_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"sql", "params"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string", "list"};
    }

    /**
     * Runs a statement that changes the database and gives the number of rows it changed. An
     * error gives a warning and false.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      try (PreparedStatement statement = prepare(parameters.get("sql").toString(), parameters.get("params"))) {
        // executeUpdate gives the number of changed rows, for example 3 for an UPDATE that touches
        // three rows, and 0 for a statement such as CREATE TABLE.
        return new ZPENumber(statement.executeUpdate());
      } catch (SQLException e) {
        ZPECore.printWarning("SQLite statement failed: " + e.getMessage());
        return new ZPEBoolean(false);
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "execute";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }
  }

  class close_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    /**
     * Closes the database; false if none was open or it could not be closed.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // Calling close a second time, or before any open, gives false without calling the driver.
      if (connection == null) {
        return new ZPEBoolean(false);
      }
      try {
        connection.close();
        return new ZPEBoolean(true);
      } catch (SQLException e) {
        ZPECore.printWarning("SQLite database could not be closed: " + e.getMessage());
        return new ZPEBoolean(false);
      } finally {
        // Cleared in finally, so even a failed close leaves the object with no database, and a
        // later open starts fresh.
        connection = null;
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "close";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }
}
