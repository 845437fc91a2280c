/*
 * Parses INI text into a ZPEMap. Keys that come before any group header go straight into the
 * result. Each header switches the target to a nested map stored under the trimmed group name.
 * Every other line must be a key, then "=", then a value that runs to the end of the line. Keys
 * and values are trimmed and stored as ZPEString.
 */
package solnotra.parsers.ini;

import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.util.Objects;

public class ZenithINIParser {

    ZenithParsingEngine parser;

    public ZPEMap parseINIToMap(String s) throws MalformedINIException {
        ZPEMap output = new ZPEMap();
        ZPEMap group = null;
        ZenithINIParserByteCodes codes = new ZenithINIParserByteCodes();
        parser = new ZenithParsingEngine(s, false, codes);
        // Loads the first symbol, because the loop tests the current symbol before reading on.
        parser.getNextSymbol();

        //-2 marks the end of the input
        while (parser.getCurrentSymbol() != -2) {

            //Skip new lines
            while(parser.getCurrentSymbol() == ZenithINIParserByteCodes.NEWLINE){
                parser.getNextSymbol();
            }

            if(parser.getCurrentSymbol() == -2){
                break;
            }

            // GROUP_OPEN opens a group header whose name runs up to GROUP_CLOSE.
            if (parser.getCurrentSymbol() == ZenithINIParserByteCodes.GROUP_OPEN) {
                // Trimming makes a name padded with spaces inside the delimiters the same group as
                // the unpadded name.
                String newGroup = parser.parseTo(ZenithINIParserByteCodes.GROUP_CLOSE).trim();

                //Each group is a map in the overall map; a repeated header adds to the group's existing map
                group = output.get(new ZPEString(newGroup)) instanceof ZPEMap m ? m : new ZPEMap();
                output.put(new ZPEString(newGroup), group);

                parser.getNextSymbol();
                continue;
            }

            if(parser.getCurrentSymbol() == ZenithINIParserByteCodes.NEWLINE){
                continue;
            }

            String key = parser.getCurrentWord().trim();

            parser.getNextSymbol();
            // A key with no "=" straight after it aborts the whole parse with the offending word.
            if (!parser.getCurrentWord().equals("=")) {
                throw new MalformedINIException("ZenithINIParser: Unexpected value " + parser.getCurrentWord());
            }

            String value = parser.parseTo(ZenithINIParserByteCodes.NEWLINE).trim();
            // group stays null until the first header, so earlier keys go into output itself.
            Objects.requireNonNullElse(group, output).put(new ZPEString(key), new ZPEString(value));
        }

        return output;
    }
}
