package solnotra.parsers.jbml;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.Objects;

public class ZenithJBMLParser {

    /**
     * Keys from every group are collected and never cleared, so they persist across calls on the
     * same instance.
     */
    ArrayList<String> keys = new ArrayList<>();

    ZenithParsingEngine parser;

    ZPEMap group = null;

    private static void eatNewLines(ZenithParsingEngine parser){
        //Eat the new lines
        while(parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.NEWLINE){
            parser.getNextSymbol();
        }
    }

    /**
     * Reads one value starting at the current symbol and leaves the parser on its last symbol;
     * callers advance past it. Returns null for an unhandled symbol, including an unresolved
     * reference.
     */
    private static ZPEType produceOne(ZenithJBMLParser jbml) throws MalformedJBMLException {
        // A reference resolves only if the key was both seen and defined in the current group (the
        // top level before any header); otherwise it falls through to null.
        if (jbml.parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.IDENTIFIER) {
            //A reference to a key already defined in the current group
            if (jbml.keys.contains(jbml.parser.getCurrentWord()) && jbml.group != null && jbml.group.containsKey(new ZPEString(jbml.parser.getCurrentWord()))) {
                ZPEType output = jbml.group.get(new ZPEString(jbml.parser.getCurrentWord()));
                // CONCAT joins values: it and the operand are stepped over and the right side
                // is parsed recursively, so a whole chain is consumed in one call and always
                // yields a string.
                if(jbml.parser.peekAhead() == ZenithJBMLParserByteCodes.CONCAT){
                    jbml.parser.getNextSymbol();
                    jbml.parser.getNextSymbol();
                    return new ZPEString(output.toString() + produceOne(jbml));
                }
                else{
                    return output;
                }
            }
        } else if (jbml.parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.STRING) {
            String output = jbml.parser.getCurrentWord();
            if(jbml.parser.peekAhead() == ZenithJBMLParserByteCodes.CONCAT){
                jbml.parser.getNextSymbol();
                jbml.parser.getNextSymbol();
                output += produceOne(jbml);
            }
            return new ZPEString(output);
        } else if (jbml.parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.DOUBLE) {
            return new ZPENumber(HelperFunctions.stringToDouble(jbml.parser.getCurrentWord()));
        } else if (jbml.parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.INT) {
            return new ZPENumber(HelperFunctions.stringToLong(jbml.parser.getCurrentWord()));
        } else if (jbml.parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.BOOL) {
            return new ZPEBoolean(ZPEHelperFunctions.ToBoolean(jbml.parser.getCurrentWord()));
        } else if (jbml.parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.OPEN_BRACKET) {
            ZPEList list = new ZPEList();

            // Steps past the opening symbol; a list closed right away is empty.
            jbml.parser.getNextSymbol();
            eatNewLines(jbml.parser);

            while (jbml.parser.getCurrentSymbol() != ZenithJBMLParserByteCodes.CLOSE_BRACKET) {
                eatNewLines(jbml.parser);
                ZPEType item = produceOne(jbml);
                list.add(item);

                jbml.parser.getNextSymbol();

                //Eat the new lines
                eatNewLines(jbml.parser);
                if(jbml.parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.CLOSE_BRACKET){
                    break;
                }

                //Eat the new lines
                eatNewLines(jbml.parser);

                // Items must be separated by COMMA; one after the last item is accepted, since
                // the loop rechecks for CLOSE_BRACKET.
                if(jbml.parser.getCurrentSymbol() != ZenithJBMLParserByteCodes.COMMA){
                    throw new MalformedJBMLException("ZenithJBMLParser: Expected comma.");
                }
                jbml.parser.getNextSymbol();

                 //Eat the new lines
                eatNewLines(jbml.parser);

            }

            return list;
        } else if (jbml.parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.OPEN_BRACE) {
            ZPEMap map = new ZPEMap();

            jbml.parser.getNextSymbol();
            eatNewLines(jbml.parser);

            // A key may be any value produceOne returns; COLON must follow it, and entries are
            // split by COMMA as in lists.
            while (jbml.parser.getCurrentSymbol() != ZenithJBMLParserByteCodes.CLOSE_BRACE) {
                //Eat the new lines
                eatNewLines(jbml.parser);

                //Parse the key
                ZPEType key = produceOne(jbml);
                jbml.parser.getNextSymbol();

                //Eat the new lines
                eatNewLines(jbml.parser);

                //Check for a colon
                if(jbml.parser.getCurrentSymbol() != ZenithJBMLParserByteCodes.COLON){
                    throw new MalformedJBMLException("ZenithJBMLParser: Expected colon.");
                }

                //Get onto the next symbol
                jbml.parser.getNextSymbol();

                //Eat the new lines
                eatNewLines(jbml.parser);

                //Then parse the value
                ZPEType value = produceOne(jbml);
                jbml.parser.getNextSymbol();

                //Eat the new lines
                eatNewLines(jbml.parser);

                map.put(key, value);
                if(jbml.parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.CLOSE_BRACE){
                    break;
                }

                //Eat the new lines
                eatNewLines(jbml.parser);

                if(jbml.parser.getCurrentSymbol() != ZenithJBMLParserByteCodes.COMMA){
                    throw new MalformedJBMLException("ZenithJBMLParser: Expected comma.");
                }
                jbml.parser.getNextSymbol();

                 //Eat the new lines
                eatNewLines(jbml.parser);

            }

            return map;
        }
        return null;
    }

    public ZPEMap parseJBMLToMap(String s) throws MalformedJBMLException {
        ZPEMap output = new ZPEMap();

        // Keys before any group header go into the result itself, where references also find them.
        group = output;

        ZenithJBMLParserByteCodes codes = new ZenithJBMLParserByteCodes();
        parser = new ZenithParsingEngine(s, false, codes);
        parser.getNextSymbol();

        //-2 marks the end of the input
        while (parser.getCurrentSymbol() != -2) {

            //Eat the new lines
            while(parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.NEWLINE){
                parser.getNextSymbol();
            }

            if(parser.getCurrentSymbol() == -2){
                break;
            }

            if(parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.OPEN_BRACKET){
                String newGroup = parser.parseTo(ZenithJBMLParserByteCodes.CLOSE_BRACKET).trim();

                //Each group is a map in the overall map; a repeated header adds to the group's existing map
                group = output.get(new ZPEString(newGroup)) instanceof ZPEMap m ? m : new ZPEMap();
                output.put(new ZPEString(newGroup), group);

                parser.getNextSymbol();
                continue;
            }

            if(parser.getCurrentSymbol() == ZenithJBMLParserByteCodes.NEWLINE){
                continue;
            }


            // Unlike the INI parser, the key is not trimmed.
            String key = parser.getCurrentWord();
            keys.add(key);

            parser.getNextSymbol();
            if (!parser.getCurrentWord().equals("=")) {
                throw new MalformedJBMLException("ZenithJBMLParser: Unexpected value " + parser.getCurrentWord());
            }
            // Moves past "=" so produceOne starts on the value.
            parser.getNextSymbol();

            ZPEType value = produceOne(this);
            // Steps off the value's last symbol, where produceOne leaves the parser.
            parser.getNextSymbol();
            Objects.requireNonNullElse(group, output).put(new ZPEString(key), value);
        }

        return output;
    }
}
