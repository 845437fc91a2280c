/*
 * Converts CSV text to a ZPEList of rows and back. Reading normalises line endings, tokenises the
 * text with ZenithParsingEngine and the CSV tokeniser, and walks the symbols once. Each row
 * becomes a ZPEList of ZPEString fields, and the fieldExpected flag decides where empty fields
 * belong. Writing quotes every field, doubles its inner quotes and joins the fields with commas
 * and line separators. The parser field is replaced on every read.
 */
package solnotra.parsers.csv;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

public class ZenithCSVParser {
    ZenithParsingEngine parser;

    public ZPEType CSV_String_To_ZPEList(String data){
        // Replacing "\r\n" before a lone "\r" keeps a Windows line end from becoming two newlines.
        data = data.replace("\r\n", "\n");
        data = data.replace("\r", "\n");
        ZenithCSVParserByteCodes bytecodes = new ZenithCSVParserByteCodes();
        parser = new ZenithParsingEngine(data, false, bytecodes);

        ZPEList out = new ZPEList();
        ZPEList current = new ZPEList();
        // True at the start of a row and after each comma, so a row that ends while it is true
        // gets an empty last field. For "a,\n": "a" is added and the flag becomes false, the comma
        // sets it true, and the newline adds "" to give [a, ""].
        boolean fieldExpected = true;

        while (true) {
            parser.getNextSymbol();
            //-2 marks the end of the input
            if(parser.getCurrentSymbol() == -2){
                break;
            }

            if(parser.getCurrentSymbol() == ZenithCSVParserByteCodes.NEWLINE){
                //Blank lines produce no row
                if(!current.isEmpty()){
                    if(fieldExpected){
                        current.add(new ZPEString(""));
                    }
                    out.add(current);
                    current = new ZPEList();
                }
                fieldExpected = true;
            }
            else if(parser.getCurrentSymbol() != ZenithCSVParserByteCodes.COMMA){
                //A doubled quote inside quotes ends one string and starts the next; they are joined by one quote
                if(!fieldExpected && parser.getCurrentSymbol() == ZenithCSVParserByteCodes.STRING && parser.getPreviousSymbol() == ZenithCSVParserByteCodes.STRING){
                    // The earlier field is replaced in place by the joined text, so the row keeps
                    // one field for the quoted value.
                    current.set(current.size() - 1, new ZPEString(current.get(current.size() - 1) + "\"" + parser.getCurrentWord()));
                }
                else{
                    // Any symbol that is not a comma or a newline is taken as field text,
                    // including unquoted words the tokeniser classifies as -1.
                    current.add(new ZPEString(parser.getCurrentWord()));
                }
                fieldExpected = false;
            }
            else{
                //An empty field sits before this comma
                if(fieldExpected){
                    current.add(new ZPEString(""));
                }
                fieldExpected = true;
            }
        }

        // Input without a final newline still yields its last row, with the same empty-last-field
        // rule.
        if(!current.isEmpty()){
            if(fieldExpected){
                current.add(new ZPEString(""));
            }
            out.add(current);
        }

        return out;
    }

    public String ZPEList_To_CSV(ZPEList l) {
        StringBuilder out = new StringBuilder();
        if(!l.isEmpty()){
            // The first element alone chooses the mode: when it is a ZPEList, each element is cast
            // to ZPEList, and a non-list later on throws ClassCastException.
            if(l.get(0) instanceof ZPEList) {
                for (Object c : l) {
                    ZPEList current = (ZPEList) c;
                    for (Object s : current) {
                        // A field such as he said "hi" is written as "he said ""hi""",.
                        out.append("\"").append(s.toString().replace("\"", "\"\"")).append("\",");
                    }
                    //Drop the trailing comma of the row
                    if(!current.isEmpty()){
                        // An empty row skips this step and is written as just a line separator.
                        out = new StringBuilder(out.substring(0, out.length() - 1));
                    }
                    out.append(System.lineSeparator());
                }
            }
            else{
                // A flat list gives one line, without the trailing comma.
                for (Object c : l) {
                    out.append("\"").append(c.toString().replace("\"", "\"\"")).append("\",");
                }
                // The list is known to be non-empty here, so at least one comma exists to remove.
                // A flat list gets no line separator at the end.
                out.setLength(out.length() - 1);
            }
        }
        return out.toString();
    }
}
