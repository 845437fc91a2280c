/*
 * Maps source-text words to byte codes for a parser, and describes through the Tokeniser methods
 * how text is split into words in the first place. stringToByteCode tries an exact switch of
 * keywords and symbols first, then falls back to precompiled regular expressions for literals and
 * identifiers, and returns RESERVED when nothing matches. symbolToString turns a code back into a
 * readable name. The remaining methods return the delimiter characters, multi-character operators,
 * quote characters, whitespace, bound words and comment markers. The only state is the compiled
 * patterns, which are final and built once per instance, so the methods can be called in any
 * order.
 */
package solnotra.zpe.core;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * This class is used by the parser to convert strings into bytecodes. Each bytecode represents basic commands or concepts. 
 * 
 * It also stores regular expressions in an object state so that the matching can be done quickly.
 * This also represents a "tokeniser".
 */
public class YASSByteCodes implements Tokeniser {

	
	// Compile these regexes for more performant lookups
    final static String INTEGER_REGEX = "[+-]?\\d+";
    /**
     * Needs a dot with at least one digit on each side; the whole part is 0 or starts with 1-9,
     * and an exponent is optional. "31.32", "-0.5" and "1.5e3" match, while "05.1", "3." and "1e3"
     * do not, because the whole part cannot start with 0 followed by more digits and a fraction is
     * required.
     */
    final static String DOUBLE_REGEX = "[+-]?(0|[1-9]\\d*)\\.\\d+([eE][+-]?\\d+)?";
    /**
     * Matches a whole word that opens and closes with the same kind of quote, double or single.
     * The (.|\s) alternative lets the body span line breaks, which a bare dot would not match. For
     * example "'a'" matches, but a backtick-quoted word does not.
     */
    final static String STRING_REGEX = "(\"(.|\\s)*\")|('(.|\\s)*')";
    /**
     * Only the all-lowercase or all-uppercase spellings match; "Null" fails here and is later
     * accepted by the identifier pattern.
     */
    final static String NULL_REGEX = "null|NULL";
    final static String UNDEFINED_REGEX = "undefined|UNDEFINED";
    /**
     * Lowercase only, so "TRUE" is not a boolean and ends up as IDENTIFIER.
     */
    final static String BOOLEAN_REGEX = "(true|false)";
    /**
     * One optional leading underscore, then a letter, then letters, digits, underscores or tildes.
     * "_x1" and "a~b" match; "__x" fails because after the one optional underscore a letter is
     * required, and "1a" fails because it starts with a digit.
     */
    final static String IDENTIFIER_REGEX = "_?([A-Za-z][A-Za-z0-9_~]*)";
    /**
     * A single 0 or 1 digit, a lowercase x, then one or more characters from the class; "0x1F"
     * matches, but "10x1" does not because only one leading digit is allowed.
     */
    final static String HEXADECIMAL_REGEX = "([01])x[0-9A-f]+";
    /**
     * Same shape as the hexadecimal pattern with a lowercase o and digits 0-7, so "0o17" matches
     * and "0o18" does not.
     */
    final static String OCTAL_REGEX = "([01])o[0-7]+";
    /**
     * A 0 or 1 digit, a lowercase b, then only 0s and 1s; "0b101" matches and "0b102" does not.
     */
    final static String BINARY_REGEX = "([01])b[01]+";
 
    /**
     * Prints true: "31" fills the whole-number part with no leading zero and "32" fills the
     * required fraction.
     */
    public static void main(String args[]) {
    	System.out.println("31.32".matches(DOUBLE_REGEX));
    }
	
    // META
    public static final byte EXECUTION_FAILED = -2;

    // OTHER
    public static final byte DOUBLE_FAT_ARROW = -21;
    /**
     * Of the codes below zero, stringToByteCode returns BLOCK, LABEL, GOTO, MODULE, TEMPLATE,
     * TYPE, BREAKPOINT, DIRECTIVE, CAST, DOUBLE_FAT_ARROW, NULL, UNDEFINED and RESERVED. It never
     * returns TYPED_PARAMETER, NAMED_ARGUMENT, EXPRESSION, LOGICAL_EXPRESSION,
     * INFINITE_PARAMETERS, ARGUMENTS, PARAMETERS or EXECUTION_FAILED, because no word maps to
     * them.
     */
    public static final byte BLOCK = -20;
    public static final byte LABEL = -19;
    public static final byte GOTO = -18;
    public static final byte MODULE = -17;
    public static final byte TEMPLATE = -16;
    public static final byte TYPE = -15;
    public static final byte BREAKPOINT = -14;
    public static final byte TYPED_PARAMETER = -13;
    public static final byte DIRECTIVE = -12;
    public static final byte CAST = -11;
    public static final byte NAMED_ARGUMENT = -10;
    public static final byte EXPRESSION = -9;
    public static final byte LOGICAL_EXPRESSION = -8;
    public static final byte INFINITE_PARAMETERS = -7;
    public static final byte ARGUMENTS = -6;
    public static final byte PARAMETERS = -5;
    public static final byte NULL = -4;
    public static final byte UNDEFINED = -3;
    /**
     * Fallback result of stringToByteCode when no fixed word and no pattern accepts the input, for
     * example "__x" or "1e3".
     */
    public static final byte RESERVED = -1;

    // GLOBAL VISIBILITY
    public static final byte PROTECTED = 0;
    public static final byte PRIVATE = 1;
    public static final byte PUBLIC = 2;

    // TYPING
    public static final byte IDENTIFIER = 3;
    /**
     * Produced only by the word "$"; the word "var" maps to LET instead.
     */
    public static final byte VAR = 4;
    public static final byte INT = 5;
    public static final byte DOUBLE = 6;
    public static final byte BOOL = 7;
    public static final byte STRING = 8;
    public static final byte OBJECT = 9;
    public static final byte LIST = 10;
    public static final byte ASSOCIATION = 11;
    /**
     * Has the same value as ASSOCIATION. As a result, the code for "=>" cannot be told apart from
     * ASSOCIATION by value, and symbolToString reports 11 as "ASSOCIATION".
     */
    public static final byte DOUBLE_ARROW = 11;
    public static final byte FUNCTION = 12;
    public static final byte EMPTY = 13;
    public static final byte IS_SET = 14;
    public static final byte UNSET = 15;

    // BASIC SYMBOLS
    public static final byte ASSIGN = 16;
    public static final byte END = 17;
    public static final byte LBRA = 18;
    public static final byte RBRA = 19;
    public static final byte COMMA = 20;

    // CONDITIONAL STATEMENTS
    public static final byte IF = 21;
    public static final byte ELSE = 22;
    public static final byte ELSEIF = 23;
    public static final byte WHEN = 24;
    public static final byte IS = 25;
    public static final byte SWITCH = 26;
    public static final byte CASE = 27;
    public static final byte DEFAULT = 28;
    public static final byte OTHERWISE = 29;

    // LOOP STATEMENTS
    public static final byte WHILE = 30;
    public static final byte UNTIL = 31;
    public static final byte FOR = 32;
    public static final byte FOR_TO = 33;

    // COMPARISON
    public static final byte EQUAL = 34;
    public static final byte NEQUAL = 35;

    public static final byte GT = 36;
    public static final byte LT = 37;
    public static final byte GTE = 38;
    public static final byte LTE = 39;

    public static final byte EXACTLY_EQUAL = 40;
    public static final byte EXACTLY_NEQUAL = 41;

    public static final byte LAND = 42;
    public static final byte LOR = 43;

    /**
     * stringToByteCode never returns these four codes; "++" and "--" come back as the plain
     * INCREMENT and DECREMENT codes further down.
     */
    public static final byte POST_INCREMENT = 44;
    public static final byte PRE_INCREMENT = 45;
    public static final byte POST_DECREMENT = 46;
    public static final byte PRE_DECREMENT = 47;

    public static final byte INCREMENT = 48;
    public static final byte DECREMENT = 49;

    public static final byte LSQBR = 50;
    public static final byte RSQBR = 51;

    // ITERATION
    public static final byte DO = 52;

    // BLOCK/CODE
    public static final byte LBRACE = 53;
    public static final byte RBRACE = 54;

    // ARITHMETIC/MATHEMATICS
    public static final byte PLUS = 55;
    public static final byte MULT = 56;
    public static final byte MINUS = 57;
    public static final byte DIVIDE = 58;
    public static final byte MODULO = 59;
    public static final byte CIRCUMFLEX = 60;

    // META ITERATION
    public static final byte EACH = 61;
    public static final byte AS = 62;
    public static final byte IN = 63;

    // DEFINITIONS
    public static final byte STRUCTURE = 64;
    public static final byte NEW = 65;
    public static final byte ARROW_OPERATOR = 66;

    public static final byte DOT = 67;
    public static final byte THEN = 68;
    public static final byte SEMI_COLON = 69;
    public static final byte THIS = 70;
    public static final byte LAMBDA_CALL = 71;

    public static final byte AT = 72;
    public static final byte TERNARY = 73;
    public static final byte COLON = 74;

    // ERROR HANDLING
    public static final byte TRY = 75;
    public static final byte CATCH = 76;

    public static final byte CONCAT = 77;

    public static final byte HEXADECIMAL = 78;
    public static final byte OCTAL = 79;
    public static final byte BINARY = 80;

    public static final byte INCLUDES = 81;
    public static final byte IMPORT = 82;

    public static final byte ARROW_EXPRESSION = 83;

    public static final byte RETURN = 84;
    public static final byte BREAK = 85;
    public static final byte NEGATION = 86;

    public static final byte VAR_BY_REF = 87;
    public static final byte INDEX_ACCESSOR = 88;

    public static final byte DECONSTRUCTING_ASSIGNMENT = 89;
    public static final byte TUPLE = 90;

    public static final byte NEGATIVE = 91;

    public static final byte DEFINE = 92;
    public static final byte ASSERT = 93;
    public static final byte INHERITS = 94;

    public static final byte COUNT = 95;

    public static final byte ALT_VALUE = 96;
    public static final byte TO = 97;

    public static final byte LOOP = 98;
    public static final byte OPEN_HEREDOC = 99;
    public static final byte CLOSE_HEREDOC = 100;
    public static final byte MATCH = 101;
    public static final byte MULTI_ASSIGN = 102;
    public static final byte DIVIDE_ASSIGN = 103;
    public static final byte POWER_ASSIGN = 104;
    public static final byte LET = 105;
    public static final byte CONST = 106;
    public static final byte NAMESPACE = 107;
    public static final byte BE = 108;
    public static final byte DECLARE = 109;
    public static final byte RECORD = 110;
    public static final byte FIELD = 111;
    public static final byte STATIC = 112;
    public static final byte SCOPE_RESOLUTION = 113;

    public static final byte GLOBAL = 114;
    public static final byte FROM = 115;

    public static final byte PIPE = 116;
    /**
     * Shared by several different words, so the code alone does not say which word was read.
     */
    public static final byte SPECIAL_KEYWORD = 117;

    /**
     * Each of the codes from 118 to 125 pairs with a lowercase word in both directions.
     * stringToByteCode maps "mixed" to MIXED_TYPE, and symbolToString maps MIXED_TYPE back to
     * "mixed"; the other type names work the same way.
     */
    public static final byte MIXED_TYPE = 118;
    public static final byte STRING_TYPE = 119;
    public static final byte NUMBER_TYPE = 120;
    public static final byte BOOLEAN_TYPE = 121;
    public static final byte LIST_TYPE = 122;
    public static final byte MAP_TYPE = 123;
    public static final byte FUNCTION_TYPE = 124;
    public static final byte OBJECT_TYPE = 125;
    /**
     * Has the same value as PIPE, so symbolToString reports 116 as "PIPE", and a type code and the
     * "|" symbol compare equal.
     */
    public static final byte UNION_TYPE = 116;
    public static final byte RETURN_TYPE = 126;

    /**
     * Each pattern is compiled once, when the instance is created, and is reused by every call to
     * stringToByteCode, which builds only a new Matcher per test.
     */
    private final Pattern compiledInteger = Pattern.compile(INTEGER_REGEX);
    private final Pattern compiledDouble = Pattern.compile(DOUBLE_REGEX);
    private final Pattern compiledString = Pattern.compile(STRING_REGEX);
    private final Pattern compiledNull = Pattern.compile(NULL_REGEX);
    private final Pattern compiledUndefined = Pattern.compile(UNDEFINED_REGEX);
    private final Pattern compiledBoolean = Pattern.compile(BOOLEAN_REGEX);
    private final Pattern compiledIdentifier = Pattern.compile(IDENTIFIER_REGEX);
    private final Pattern compiledHexadecimal = Pattern.compile(HEXADECIMAL_REGEX);
    private final Pattern compiledOctal = Pattern.compile(OCTAL_REGEX);
    private final Pattern compiledBinary = Pattern.compile(BINARY_REGEX);

    /**
     * Returns the byte code for one already-split word. A String switch throws
     * NullPointerException on null, so callers must not pass null. An exact match in the switch
     * wins before any pattern is tried, so keywords such as "if" never reach the identifier test.
     */
    @Override
    public byte stringToByteCode(String word) {
        // These are fixed strings which are checked first for performance.
        switch (word) {
            // Type-name words map to the *_TYPE codes rather than to the INT, DOUBLE and STRING
            // value codes that the patterns below assign to literals.
            case "string": return STRING_TYPE;
            case "number": return NUMBER_TYPE;
            case "boolean": return BOOLEAN_TYPE;
            case "list": return LIST_TYPE;
            case "map": return MAP_TYPE;
            case "object": return OBJECT_TYPE;
            case "fn": return FUNCTION_TYPE;
            case "mixed": return MIXED_TYPE;
            case "includes": return INCLUDES;
            // Several spellings share one code, so later stages see only the code. For example,
            // "require" behaves exactly like "import", and "let" and "var" both give LET.
            case "import":
            case "require": return IMPORT;
            case "define": return DEFINE;
            case "label": return LABEL;
            case "block": return BLOCK;
            case "goto": return GOTO;
            case "assert": return ASSERT;
            case "$": return VAR;
            case "let":
            case "var": return LET;
            case "const": return CONST;
            case "be": return BE;
            case "declare": return DECLARE;
            case "static": return STATIC;
            case "global": return GLOBAL;
            case "type": return TYPE;
            // "==>", "==" and "===" are separate cases. This only works if the tokeniser delivers
            // the longer symbol as one word, which listOfSubsequentCharacters lists.
            case "==>": return DOUBLE_FAT_ARROW;
            case "&$": return VAR_BY_REF;
            case "return": return RETURN;
            case "break": return BREAK;
            case "=": return ASSIGN;
            case "cast": return CAST;
            case "function": return FUNCTION;
            case "end": return END;
            case "(": return LBRA;
            case ")": return RBRA;
            case "module": return MODULE;
            case ",": return COMMA;
            case "try": return TRY;
            case "catch":
            case "on_error": return CATCH;
            case "if": return IF;
            case "then": return THEN;
            case "else": return ELSE;
            case "elseif": return ELSEIF;
            case "when": return WHEN; 
            case "match": return MATCH;
            case "switch": return SWITCH;
            case "is": return IS;
            case "case": return CASE;
            case "otherwise": return OTHERWISE;
            case "default": return DEFAULT;
            case "while": return WHILE;
            case "until": return UNTIL;
            case "for": return FOR;
            // "inherits" and "extends" give the same code; likewise "count" and "length" both give
            // COUNT below.
            case "inherits":
            case "extends": return INHERITS;
            case "count":
            case "length": return COUNT;
            case "is_set": return IS_SET;
            case "unset": return UNSET;
            case "empty": return EMPTY;
            // "increase", "by" and "online" all collapse to SPECIAL_KEYWORD, so the word text is
            // needed to tell them apart.
            case "increase":
            case "by":
            case "online": return SPECIAL_KEYWORD;
            case "to": return TO;
            case "from": return FROM;
            case "==": return EQUAL;
            case "===": return EXACTLY_EQUAL;
            // ">>" and "<<" are heredoc markers, not shift operators, and they are matched before
            // the single ">" and "<" cases.
            case ">>": return CLOSE_HEREDOC;
            case "<<": return OPEN_HEREDOC;
            case ">": return GT;
            case "<": return LT;
            // The Unicode symbols ≥, ≤, ∧ and ∨ are accepted as alternatives to their ASCII forms
            // and give the same codes.
            case ">=":
            case "≥": return GTE;
            case "<=":
            case "≤": return LTE;
            case "!=": return NEQUAL;
            case "and":
            case "&&":
            case "∧": return LAND;
            case "or":
            case "||":
            case "∨": return LOR;
            // "not" and "!" both give NEGATION, while "!=" has its own case above and gives
            // NEQUAL.
            case "not":
            case "!": return NEGATION;
            // A single "&" means string concatenation (CONCAT), "&&" is logical and, and "&$" is
            // VAR_BY_REF.
            case "&": return CONCAT;
            case "|": return PIPE;
            case "loop": return LOOP;
            case "[": return LSQBR;
            case "]": return RSQBR;
            case "do": return DO;
            case "{": return LBRACE;
            case "}": return RBRACE;
            case "each": return EACH;
            case "as": return AS;
            case "in": return IN;
            case "++": return INCREMENT;
            case "--": return DECREMENT;
            case "+": return PLUS;
            case "-": return MINUS;
            case "*": return MULT;
            case "`": return TEMPLATE;
            case "/": return DIVIDE;
            case "%": return MODULO;
            case "^": return CIRCUMFLEX;
            // "structure", "struct" and "class" are interchangeable spellings of STRUCTURE.
            case "structure":
            case "struct":
            case "class": return STRUCTURE;
            case "namespace": return NAMESPACE;
            case "record": return RECORD;
            case "new": return NEW;
            case "#breakpoint#": return BREAKPOINT;
            case "->": return ARROW_OPERATOR;
            // Returns DOUBLE_ARROW, whose value is also ASSOCIATION's value of 11.
            case "=>": return DOUBLE_ARROW;
            case ".": return DOT;
            // "this" and "self" are interchangeable.
            case "this":
            case "self": return THIS;
            case ";": return SEMI_COLON;
            case "@": return AT;
            case "directive": return DIRECTIVE;
            case "private": return PRIVATE;
            case "public": return PUBLIC;
            case "protected": return PROTECTED;
            // "??" and "?" are distinct cases, as are "::" and ":" below, and each pair relies on
            // the longer form arriving as one word.
            case "??": return ALT_VALUE;
            case "?": return TERNARY;
            case "::": return SCOPE_RESOLUTION;
            case ":": return COLON;
            default:
                // there was no exact match, so check for a regular expression match
                if(compiledInteger.matcher(word).matches()) {
                    return INT;
                }
                // The integer and double patterns cannot both match one word, since a double
                // always contains a dot and an integer never does.
                if(compiledDouble.matcher(word).matches()) {  //NUMBER LITERAL
                    return DOUBLE;
                }
                if(compiledString.matcher(word).matches()) {  //STRING LITERAL
                    return STRING;
                }
                if(compiledNull.matcher(word).matches()) { //NULL LITERAL
                    return NULL;
                }

                if(compiledUndefined.matcher(word).matches()) { //UNDEFINED LITERAL
                    return UNDEFINED;
                }
                if(compiledBoolean.matcher(word).matches()) {  //BOOLEAN LITERAL
                    return BOOL;
                }
                // The hexadecimal, octal and binary tests must come after the integer test. "0x1F"
                // fails the integer pattern at the x and is then accepted here.
                if(compiledHexadecimal.matcher(word).matches()) {
                    return HEXADECIMAL;
                }
                if(compiledOctal.matcher(word).matches()) {
                    return OCTAL;
                }
                if(compiledBinary.matcher(word).matches()) {
                    return BINARY;
                }
                // Runs last of the patterns. Any word that starts with a letter or one underscore
                // and was not claimed above, such as "_count" or "Null", ends here as IDENTIFIER.
                if(compiledIdentifier.matcher(word).matches()) {
                    return IDENTIFIER;
                }
                // Reached by words such as "05.1", "3.", "__x" or "#", which no case or pattern
                // accepts.
                return RESERVED;
        }
    }

    /**
     * Turns a code into a name for display. The int parameter accepts the byte constants by
     * widening. Most cases return the constant's own name, but ARROW_OPERATOR gives
     * "OBJECT_POINTER", SCOPE_RESOLUTION gives "STATIC_CALL" and ASSERT gives "ASSERTS". The type
     * codes give their lowercase source words. Codes with no case, such as GOTO, TYPE, BE's
     * neighbours outside the list or any value outside the constants, fall to the default and give
     * "UNUSED".
     */
    @Override
    public String symbolToString(int code) {
        switch (code) {
            case DOUBLE_FAT_ARROW:
                return "DOUBLE_FAT_ARROW";
            case BLOCK:
                return "BLOCK";
            case LABEL:
                return "LABEL";
            case MODULE:
                return "MODULE";
            case TEMPLATE:
                return "TEMPLATE";
            case BREAKPOINT:
                return "BREAKPOINT";
            case TYPED_PARAMETER:
                return "TYPED_PARAMETER";
            case DIRECTIVE:
                return "DIRECTIVE";
            case CAST:
                return "CAST";
            case NAMED_ARGUMENT:
                return "NAMED_ARGUMENT";
            case EXPRESSION:
                return "EXPRESSION";
            case LOGICAL_EXPRESSION:
                return "LOGICAL_EXPRESSION";
            case INFINITE_PARAMETERS:
                return "INFINITE_PARAMETERS";
            case ARGUMENTS:
                return "ARGUMENTS";
            case PARAMETERS:
                return "PARAMETERS";
            case NULL:
                return "NULL";
            case UNDEFINED:
                return "UNDEFINED";
            case EXECUTION_FAILED:
                return "EXECUTION_FAILED";
            case RESERVED:
                return "RESERVED";
            case PROTECTED:
                return "PROTECTED";
            case PRIVATE:
                return "PRIVATE";
            case PUBLIC:
                return "PUBLIC";
            case IDENTIFIER:
                return "IDENTIFIER";
            case VAR:
                return "VAR";
            case INT:
                return "INT";
            case DOUBLE:
                return "DOUBLE";
            case BOOL:
                return "BOOL";
            case STRING:
                return "STRING";
            case OBJECT:
                return "OBJECT";
            case LIST:
                return "LIST";
            case ASSOCIATION:
                return "ASSOCIATION";
            case FUNCTION:
                return "FUNCTION";
            case EMPTY:
                return "EMPTY";
            case IS_SET:
                return "IS_SET";
            case UNSET:
                return "UNSET";
            case ASSIGN:
                return "ASSIGN";
            case END:
                return "END";
            case LBRA:
                return "LBRA";
            case RBRA:
                return "RBRA";
            case COMMA:
                return "COMMA";
            case IF:
                return "IF";
            case ELSE:
                return "ELSE";
            case ELSEIF:
                return "ELSEIF";
            case WHEN:
                return "WHEN";
            case IS:
                return "IS";
            case SWITCH:
                return "SWITCH";
            case CASE:
                return "CASE";
            case DEFAULT:
                return "DEFAULT";
            case OTHERWISE:
                return "OTHERWISE";
            case WHILE:
                return "WHILE";
            case UNTIL:
                return "UNTIL";
            case FOR:
                return "FOR";
            case FOR_TO:
                return "FOR_TO";
            case EQUAL:
                return "EQUAL";
            case NEQUAL:
                return "NEQUAL";
            case GT:
                return "GT";
            case LT:
                return "LT";
            case GTE:
                return "GTE";
            case LTE:
                return "LTE";
            case EXACTLY_EQUAL:
                return "EXACTLY_EQUAL";
            case EXACTLY_NEQUAL:
                return "EXACTLY_NEQUAL";
            case LAND:
                return "LAND";
            case LOR:
                return "LOR";
            case POST_INCREMENT:
                return "POST_INCREMENT";
            case PRE_INCREMENT:
                return "PRE_INCREMENT";
            case POST_DECREMENT:
                return "POST_DECREMENT";
            case PRE_DECREMENT:
                return "PRE_DECREMENT";
            case INCREMENT:
                return "INCREMENT";
            case DECREMENT:
                return "DECREMENT";
            case LSQBR:
                return "LSQBR";
            case RSQBR:
                return "RSQBR";
            case DO:
                return "DO";
            case LBRACE:
                return "LBRACE";
            case RBRACE:
                return "RBRACE";
            case PLUS:
                return "PLUS";
            case MULT:
                return "MULT";
            case MINUS:
                return "MINUS";
            case DIVIDE:
                return "DIVIDE";
            case MODULO:
                return "MODULO";
            case CIRCUMFLEX:
                return "CIRCUMFLEX";
            case EACH:
                return "EACH";
            case AS:
                return "AS";
            case IN:
                return "IN";
            case STRUCTURE:
                return "STRUCTURE";
            case NEW:
                return "NEW";
            case ARROW_OPERATOR:
                return "OBJECT_POINTER";
            case DOT:
                return "DOT";
            case THEN:
                return "THEN";
            case SEMI_COLON:
                return "SEMI_COLON";
            case THIS:
                return "THIS";
            case LAMBDA_CALL:
                return "LAMBDA_CALL";
            case AT:
                return "AT";
            case TERNARY:
                return "TERNARY";
            case COLON:
                return "COLON";
            case TRY:
                return "TRY";
            case CATCH:
                return "CATCH";
            case CONCAT:
                return "CONCAT";
            case HEXADECIMAL:
                return "HEXADECIMAL";
            case OCTAL:
                return "OCTAL";
            case BINARY:
                return "BINARY";
            case INCLUDES:
                return "INCLUDES";
            case IMPORT:
                return "IMPORT";
            case ARROW_EXPRESSION:
                return "ARROW_EXPRESSION";
            case RETURN:
                return "RETURN";
            case BREAK:
                return "BREAK";
            case NEGATION:
                return "NEGATION";
            case VAR_BY_REF:
                return "VAR_BY_REF";
            case INDEX_ACCESSOR:
                return "INDEX_ACCESSOR";
            case DECONSTRUCTING_ASSIGNMENT:
                return "DECONSTRUCTING_ASSIGNMENT";
            case TUPLE:
                return "TUPLE";
            case NEGATIVE:
                return "NEGATIVE";
            case DEFINE:
                return "DEFINE";
            case ASSERT:
                return "ASSERTS";
            case INHERITS:
                return "INHERITS";
            case COUNT:
                return "COUNT";
            case ALT_VALUE:
                return "ALT_VALUE";
            case TO:
                return "TO";
            case LOOP:
                return "LOOP";
            case OPEN_HEREDOC:
                return "OPEN_HEREDOC";
            case CLOSE_HEREDOC:
                return "CLOSE_HEREDOC";
            case MATCH:
                return "MATCH";
            case MULTI_ASSIGN:
                return "MULTI_ASSIGN";
            case DIVIDE_ASSIGN:
                return "DIVIDE_ASSIGN";
            case POWER_ASSIGN:
                return "POWER_ASSIGN";
            case LET:
                return "LET";
            case CONST:
                return "CONST";
            case NAMESPACE:
                return "NAMESPACE";
            case BE:
                return "BE";
            case DECLARE:
                return "DECLARE";
            case RECORD:
                return "RECORD";
            case FIELD:
                return "FIELD";
            case STATIC:
                return "STATIC";
            case SCOPE_RESOLUTION:
                return "STATIC_CALL";
            case GLOBAL:
                return "GLOBAL";
            case FROM:
                return "FROM";
            case PIPE:
                return "PIPE";
            case SPECIAL_KEYWORD:
                return "SPECIAL_KEYWORD";
            case MIXED_TYPE:
                return "mixed";
            case STRING_TYPE:
                return "string";
            case NUMBER_TYPE:
                return "number";
            case BOOLEAN_TYPE:
                return "boolean";
            case LIST_TYPE:
                return "list";
            case MAP_TYPE:
                return "map";
            case FUNCTION_TYPE:
                return "fn";
            case OBJECT_TYPE:
                return "object";
            case RETURN_TYPE:
                return "RETURN_TYPE";
            default:
                return "UNUSED";
        }
    }

    /**
     * Each character of the returned string is a single delimiter, including space, brackets,
     * operators, the ∧ character, carriage return, line feed and backtick. The platform line
     * separator is appended, so on a system that uses "\r\n" those two characters appear twice.
     */
    @Override
    public String delimiterCharacters() {
        return " (),[]=<>!&|{}+-/*%@.;?:$^" + '\u2227' + "\r\n`" + System.lineSeparator();
    }

    /**
     * Each entry is built only from characters that also appear as delimiters. "==>" and "==="
     * come before their prefix "==" in the array. A new array is built on each call.
     */
    @Override
    public String[] listOfSubsequentCharacters() {
        return new String[]{"==>", "++", "--", "=>", "->", "&$", "===", "==", ">=", "<=", "!=", "&&", "||", "**", "??", "<<", ">>", "::" };
    }

    /**
     * Double quote, single quote and backtick. The backtick is also a delimiter and maps to
     * TEMPLATE in stringToByteCode.
     */
    @Override
    public String quoteTypes() {
        return "\"'`";
    }

    @Override
    public String[] listOfWhitespaces() {
        return new String[]{" ", "\n", "\r", "\r\n", "\t", "\u00A0", System.lineSeparator()};
    }

    /**
     * Holds only "$", which is also a delimiter character and which stringToByteCode maps to VAR.
     */
    @Override
    public String[] listOfBoundWords() {
        return new String[]{"$"};
    }

    @Override
    public ArrayList<ZPEComment> listOfComments() {
        ArrayList<ZPEComment> comments = new ArrayList<>();
        comments.add(new ZPEComment("/*", "*/"));
        comments.add(new ZPEComment("//", "\n"));

        return comments;
    }
}
