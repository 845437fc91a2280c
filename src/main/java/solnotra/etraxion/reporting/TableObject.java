/*
 * Exposes a DataTable to the ZPE scripting runtime as an object with the id table. Its native
 * methods read, write, clear and remove cells and rows, export CSV, look up and search columns,
 * chart a column, and highlight or unhighlight rows and columns. The constructor registers one
 * inner command object for each script-visible name. Each command declares its parameter names and
 * types, a permission level of 0 and its return type codes, and its run method works directly on
 * the shared table field. Numeric arguments arrive as ZPE values and become ints by converting
 * them to text and passing that to HelperFunctions.stringToInteger.
 */
package solnotra.etraxion.reporting;

import solnotra.ColourUtils;
import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.table.DefaultTableModel;

import static solnotra.zpe.core.YASSByteCodes.*;

public class TableObject extends ZPEStructure{
    
    
    /**
     * Shared by every command object below, since they are inner classes reading this field;
     * commands change the table in place, so each script call sees the edits made by earlier ones.
     */
    DataTable table;
    
    
    /**
     * Both the name given to the superclass and the id are table; each addNativeMethod call binds
     * a script-visible name to the command instance whose run method handles it.
     */
    protected TableObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, DataTable table) {
        super(z, parent, "table");
        
        // Kept by reference, so edits made by commands appear in the DataTable object the caller
        // passed in.
        this.table = table;
        setId("table");
        
        
        //Basic functions
        addNativeMethod("row_count", new row_count_Command());
        addNativeMethod("column_count", new column_count_Command());
        
        addNativeMethod("read_cell", new read_cell_Command());
        addNativeMethod("write_cell", new write_cell_Command());
        addNativeMethod("empty_cell", new empty_cell_Command());
        
        addNativeMethod("remove_row", new remove_row_Command());
        
        addNativeMethod("to_csv",new to_csv_Command());
        
        
        //Functions to support the table
        
        addNativeMethod("get_column_number_by_name", new get_column_number_by_name_Command());
        addNativeMethod("generate_chart_by_column", new generate_chart_by_column_Command());
        
        //Highlighting functions
        addNativeMethod("highlight_row", new highlight_row_Command());
        addNativeMethod("unhighlight_row", new unhighlight_row_Command());
        
        addNativeMethod("highlight_column", new highlight_column_Command());
        addNativeMethod("unhighlight_column", new unhighlight_column_Command());
        
        addNativeMethod("search_by_column", new search_by_column_Command());
    
    }




    /**
     * Takes no arguments, so both declaration arrays are empty.
     */
    class row_count_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            // Read at call time, so the count reflects rows removed by remove_row since this
            // object was built.
            return new ZPENumber(table.getRowCount());

        }

        /**
         * Every command in this class returns level 0.
         */
        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "row_count";
        }

        /**
         * NUMBER_TYPE and the other type codes come from the static import of YASSByteCodes.
         */
        @Override
        public byte[] returnTypes() {
            return new byte[]{NUMBER_TYPE};
        }
    }

    /**
     * Returns the table's current column count, with no arguments.
     */
    class column_count_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            return new ZPENumber(table.getColumnCount());

        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "column_count";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{NUMBER_TYPE};
        }
    }

    /**
     * Returns the cell at row and column as text; a null cell gives an empty string, so a script
     * cannot tell an emptied cell from one holding an empty string.
     */
    class read_cell_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"row", "column"};
        }

        @Override
        public String[] getParameterTypes() {
            // Both arguments are declared as numbers, but run reads them back through toString
            // before parsing.
            return new String[]{"number", "number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            // The parsed indices go straight to getValueAt with no range check in this method.
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            
            Object value = table.getValueAt(r, c);
            if(value != null) {
                return new ZPEString(value.toString());
            }
            else {
                return new ZPEString("");
            }

        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "read_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{STRING_TYPE};
        }
    }
    
    /**
     * Stores the value argument in the cell as the ZPEType object itself, not as converted text,
     * so read_cell later returns its toString form; returns true once setValueAt returns.
     */
    class write_cell_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"row", "column", "value"};
        }

        @Override
        public String[] getParameterTypes() {
            // mixed lets a value of any ZPE type be written.
            return new String[]{"number", "number", "mixed"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            
            Object value = params.get("value");
            table.setValueAt(value, r, c);
            return new ZPEBoolean(true);

        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "write_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Sets the cell to null; afterwards read_cell returns an empty string for it and
     * search_by_column skips it.
     */
    class empty_cell_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"row", "column"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            
            table.setValueAt(null, r, c);
            return new ZPEBoolean(true);

        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "empty_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }


    /**
     * Deletes one row through the model, which must be a DefaultTableModel or the cast throws
     * ClassCastException. Rows after it move up one index, so to delete rows 2 and 3 a script
     * removes 3 first, or removes 2 twice.
     */
    class remove_row_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"row"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            ((DefaultTableModel)table.getModel()).removeRow(r);
            return new ZPEBoolean(true);

        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "remove_row";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Builds the whole table as CSV text with eTraxionHelperFunctions.toCSV first, then writes
     * that text to the given file name.
     */
    class to_csv_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"filename"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            String output = eTraxionHelperFunctions.toCSV(table);
            
            try {
                FileHelperFunctions.writeFile(params.get("filename").toString(), output, false);
            } 
            catch (IOException e) {
                // A failed write surfaces only as false; the exception details go no further, so
                // scripts must check the result.
                return new ZPEBoolean(false);
            }
            
            return new ZPEBoolean(true);

        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "to_csv";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }



    /**
     * Scans the column metadata in order and returns the zero-based position of the first column
     * whose name equals the argument exactly, case included. With columns Id, Name and Name, the
     * argument Name gives 1, while name gives false; that is why both NUMBER_TYPE and BOOLEAN_TYPE
     * are declared.
     */
    class get_column_number_by_name_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"name"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            String name = params.get("name").toString();
            
            // The for-each loop gives no index, so i counts positions by hand.
            int i = 0;
            
            for(DataTable.DataColumn c : table.getColumnData()) {
                
                if(c.getName().equals(name)) {
                    return new ZPENumber(i);
                }
                
                i++;
                
            }
            
            // A missing column is reported as false rather than a number, so callers must check
            // the type before using the result as an index.
            return new ZPEBoolean(false);

        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get_column_number_by_name";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{NUMBER_TYPE, BOOLEAN_TYPE};
        }
    }


    /**
     * Opens a new ColumnChartView window for the given column index with the given title and
     * returns true.
     */
    class generate_chart_by_column_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{"column_number", "title"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());
            
            // Each call creates and shows a separate window directly inside run.
            ColumnChartView c = new ColumnChartView(table, number, params.get("title").toString());
            c.setVisible(true);
            
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "generate_chart_on_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    class generate_chart_by_row_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{"row_number", "title"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            int number = HelperFunctions.stringToInteger(params.get("row_number").toString());
            
            ColumnChartView c = new ColumnChartView(table, number, params.get("title").toString());
            c.setVisible(true);
            
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "generate_chart_on_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Chooses colours by which keys are present in params: with neither key, it passes Color.BLACK
     * and Color.GREEN; with only background, Color.BLACK and the parsed background; otherwise it
     * parses both foreground and background. Colour text goes through ColourUtils.parseColor.
     */
    class highlight_row_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"row_number", "background", "foreground"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string", "string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            int number = HelperFunctions.stringToInteger(params.get("row_number").toString());
            
            // Presence is tested on the map keys, not on the values, so a key that is present
            // counts as given whatever its value.
            if(!params.containsKey("foreground") && !params.containsKey("background")) {
                table.highlightRow(number, Color.BLACK, Color.GREEN);
            }else if(!params.containsKey("foreground")){
                Color background = ColourUtils.parseColor(params.get("background").toString());
                table.highlightRow(number, Color.BLACK, background);
            }else{
                Color foreground = ColourUtils.parseColor(params.get("foreground").toString());
                Color background = ColourUtils.parseColor(params.get("background").toString());
                table.highlightRow(number, foreground, background);
            }
            
            return new ZPEBoolean(true);
        }



        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "highlight_row";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Passes the parsed row index to table.unhighlightRow and returns true.
     */
    class unhighlight_row_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"row_number"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            int number = HelperFunctions.stringToInteger(params.get("row_number").toString());
            table.unhighlightRow(number);
            
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "unhighlight_row";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Uses the same colour choice as highlight_row, applied to a column: no colours gives black
     * and green, only background gives black with that background, and the last branch parses
     * both.
     */
    class highlight_column_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"column_number", "background", "foreground"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string", "string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());
            
            
            if(!params.containsKey("foreground") && !params.containsKey("background")) {
                table.highlightColumn(number, Color.BLACK, Color.GREEN);
            }else if(!params.containsKey("foreground")){
                Color background = ColourUtils.parseColor(params.get("background").toString());
                table.highlightColumn(number, Color.BLACK, background);
            }else{
                Color foreground = ColourUtils.parseColor(params.get("foreground").toString());
                Color background = ColourUtils.parseColor(params.get("background").toString());
                table.highlightColumn(number, foreground, background);
            }
            
            
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "highlight_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Passes the parsed column index to table.unhighlightColumn and returns true.
     */
    class unhighlight_column_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"column_number"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());
            table.unhighlightColumn(number);
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "unhighlight_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Returns, in ascending order, the indices of every row whose cell in the given column is
     * non-null and whose text contains the search term. With column values abc, null and xbc and
     * the term bc, the result is [0, 2]. No match gives an empty list rather than false.
     */
    class search_by_column_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"column_number", "search_term"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());
            
            ZPEList result = new ZPEList();
            
            String searchTerm = params.get("search_term").toString();
            
            for(int i = 0; i < table.getRowCount(); i++) {
                Object value = table.getValueAt(i, number);
                // String.contains matches substrings and is case-sensitive, so the term 10 also
                // finds 110 and 1000, and an empty term matches every non-null cell.
                if(value != null && value.toString().contains(searchTerm)) {
                    result.add(new ZPENumber(i));
                }
            }
            
            return result;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "search_by_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{LIST_TYPE};
        }
    }
    
}
