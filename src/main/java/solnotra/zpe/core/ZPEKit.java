package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.codeeditor.CodeEditorView;
import solnotra.generic.JBPair;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.SimpleAttributeSet;

/**
 * A special singleton class which acts as a set of call backs for ZPE. Useful
 * for embedding components or plugins.
 *
 *
 */
public class ZPEKit {

    /**
     * The compiler and runtime are created on first use and then shared by every static method
     * here. Settings made by one call, such as the permission level or registered globals, sit on
     * the object the next call also uses.
     */
    private static YASSCompiler cachedCompiler;
    private static ZPERuntimeEnvironment cachedRuntime;

    /**
     * Compiles a string of code into a native AST.
     *
     * @param code The code to compile.
     * @return The result of the compilation in the form of a native abstract
     * syntax tree.
     * @throws CompileException
     */
    public static IAST compile(String code) throws CompileException {
        if (cachedCompiler == null) {
            cachedCompiler = new YASSCompiler();
        }
        return cachedCompiler.compile(code);
    }

    /**
     * Compiles a string of code into a native AST. Optionally, a set of
     * variables can be supplied. These variables are registered as global
     * variables with the compiler.
     *
     * @param code The code to compile.
     * @param variables The array of variables to register.
     * @return The result of the compilation in the form of a native abstract
     * syntax tree.
     * @throws CompileException
     */
    public static IAST compile(String code, String[] variables) throws CompileException {
        if (cachedCompiler == null) {
            cachedCompiler = new YASSCompiler();
        }

        for (String i : variables) {
            // Globals are registered on the shared compiler, not a per-call one. A null array
            // throws NullPointerException from the for-each.
            cachedCompiler.addGlobalVariable(i);
        }

        return cachedCompiler.compile(code);
    }

    /**
     * Creates a ZPE bundle from a string of code.
     *
     * @param code The code to use to generate the bundle
     * @param file The location to save the bundle to
     * @param name The name of the application
     * @param author The author of the application
     * @param includeMainFunction Specify whether to automatically run the file
     * with the ZPE Interpreter
     * @return The result of the compilation
     * @throws IOException
     * @throws CompileException
     */
    public static JBPair compile(String code, String file, String name, String author, boolean includeMainFunction) throws IOException, CompileException {
        // Delegates with case-sensitive mode, no passcode and no extra files.
        return compile(code, file, name, author, false, includeMainFunction, null, null);
    }

    /**
     * Creates a ZPE bundle from a string of code.
     *
     * @param code The code to use to generate the bundle
     * @param file The location to save the bundle to
     * @param name The name of the application
     * @param author The author of the application
     * @param includeMainFunction Specify whether to automatically run the file
     * with the ZPE Interpreter
     * @param passcode The passcode to use to protect the bundle
     * @return The result of the compilation
     * @throws IOException
     * @throws CompileException
     */
    public static JBPair compile(String code, String file, String name, String author, boolean includeMainFunction, String passcode) throws IOException, CompileException {
        // Same as above but with a passcode, still case-sensitive and with no extra files.
        return compile(code, file, name, author, false, includeMainFunction, passcode, null);
    }

    /**
     * Compiles a code string to a ZPE bundle
     *
     * @param code The code to be compiled
     * @param file The location to save the bundle to
     * @param name The name of the application to be embedded into the bundle
     * @param author The author of the application
     * @param caseInsensitive Whether to build in case insensitive mode or not
     * @param includeMainFunction Specify whether the file will run as a
     * standalone or a library
     * @param passcode The passcode to protect the bundle
     * @param filesToInclude Any additional files to include in an extras
     * directory
     * @return The result of the compilation
     * @throws IOException
     * @throws CompileException
     */
    public static JBPair compile(String code, String file, String name, String author, boolean caseInsensitive, boolean includeMainFunction, String passcode, String[] filesToInclude) throws IOException, CompileException {
        if (cachedCompiler == null) {
            cachedCompiler = new YASSCompiler();
        }
        // Name and author are packaged as compile details for embedding in the bundle.
        YASSCompiler.CompileDetails details = new YASSCompiler.CompileDetails(name, author);

        return cachedCompiler.compile(code, file, details, caseInsensitive, includeMainFunction, passcode, filesToInclude);
    }

    /**
     * Compiles a source code string to a native binary executable.
     *
     * @param code A piece of ZPE source code to compile
     * @param name The name of the application
     * @param output The location to save the binary executable to
     * @param wait Specify whether to wait for the result of the compilation
     * task
     * @return The result reported by the compiler
     */
    public static boolean compileNativeBinary(String code, String name, String output, boolean wait) {
        // Static call on the compiler class, so it neither needs nor creates the shared compiler.
        return YASSCompiler.compileNativeBinary(code, name, output, wait);
    }
    
    
    
    /**
     * Verifies a valid ZPE code
     * 
     * @param code The fragment of code to verify
     * 
     * @return True if the code is valid
     * 
     * @throws CompileException
     */
    public static boolean validateCode(String code) throws CompileException
    {
        if (cachedCompiler == null) {
            cachedCompiler = new YASSCompiler();
        }
        return cachedCompiler.validateCode(code);
    }
    
    
    /**
     * Generates the document outline from a piece of code
     * 
     * @param code The fragment of code to outline
     * 
     * @return The document outline
     * 
     * @throws CompileException
     */
    public static ArrayList<String> generateCodeOutline(String code)throws CompileException
    {
        if (cachedCompiler == null) {
            cachedCompiler = new YASSCompiler();
        }
        return cachedCompiler.generateCodeOutline(code);
    }
    
    
    
    public static ArrayList<String> getModuleNames(String code) throws CompileException
    {
       if (cachedCompiler == null) {
            cachedCompiler = new YASSCompiler();
        }
        return cachedCompiler.getModuleNames(code);
    }
    
    public static ArrayList<String> getFunctionNames(String code) throws CompileException
    {
        if (cachedCompiler == null) {
            cachedCompiler = new YASSCompiler();
        }
        return cachedCompiler.getFunctionNames(code);
    }

    /**
     * Runs a ZPE application. Uses the global runtime environment
     *
     * @param file The file to run as an application
     * @param arguments Any arguments to be sent to the application
     * @param passcode Any passcode required by the application
     * @param permissionLevel The permission level to set for this application
     * @return
     * @throws Exception
     */
    public static ZPEType runApplication(String file, ZPEString[] arguments, String passcode, int permissionLevel) throws Exception {
        if (cachedRuntime == null) {
            cachedRuntime = new ZPERuntimeEnvironment();
        }
        // The level is set on the shared runtime before every run, so each call supplies its own
        // rather than inheriting the previous caller's.
        cachedRuntime.setPermissionLevel(permissionLevel);
        return cachedRuntime.runApplication(file, arguments, passcode);
    }

    /**
     * Runs a ZPE application on the given runtime environment
     *
     * @param runtime The runtime environment to use
     * @param file The file to run as an application
     * @param arguments Any arguments to be sent to the application
     * @param passcode Any passcode required by the application
     * @param permissionLevel The permission level to set for this application
     * @return
     * @throws Exception
     */
    public static ZPEType runApplication(ZPERuntimeEnvironment runtime, String file, ZPEString[] arguments, String passcode, int permissionLevel) throws Exception {
        // The level is set on the caller's runtime and remains there after the run.
        runtime.setPermissionLevel(permissionLevel);
        return runtime.runApplication(file, arguments, passcode);
    }

    /**
     * Gets the header for a specified function name
     *
     * @param func the function name to request
     * @return The manual header of the function
     */
    public static String getFunctionManualHeader(String func) {
        ZPEPredefinedFunction f = YASSPredefinedFunctions.getInternalFunctionInstance(func);
        // Assertions are usually off at run time. In that case an unknown name gives a
        // NullPointerException on the next line instead of an AssertionError.
        assert f != null;
        return f.manualHeader();
    }

    /**
     * Gets the manual entry for a given function name
     *
     * @param func the function name to request
     * @return A string containing the documentation comment for the function
     */
    public static String getFunctionManualEntry(String func) {
        ZPEPredefinedFunction f = YASSPredefinedFunctions.getInternalFunctionInstance(func);
        assert f != null;
        return f.manualEntry();
    }

    public static String getFunctionManualEntryAsHtml(String func) {
        // A fresh runtime is built for every lookup, so the shared runtime's state does not affect
        // manual entries.
        HashMap<String, String> result = Manual.getManualEntry(new ZPERuntimeEnvironment(), func);
        if(result == null) {
            // An unknown function gives a readable message here, while the styled variant returns
            // null instead.
            return "Manual entry not found for function: " + func + ".";
        }
        return ZPEHelperFunctions.processDescriptionToHtml(result.getOrDefault("entry", ""));
    }
    
    public static String getFunctionManualEntryAsStyledHtml(String func, boolean dark) {
        HashMap<String, String> result = Manual.getManualEntry(new ZPERuntimeEnvironment(), func);
        if(result == null) {
            return null;
        }
        String html = ZPEHelperFunctions.processDescriptionToHtml(result.getOrDefault("entry", ""));
       
        // Class-based spans are rewritten to inline colours so the HTML shows styling without a
        // stylesheet. Only the exact single-quoted attribute forms are matched.
        html = html.replace("<span class='string'>", "<span style='color:#0a0;'>");
        
        html = html.replace("<span class='function'>", "<span style='color:#0af;'>");
        
        // Only the <code> background differs between dark and light output.
        if(dark){
            html = html.replace("<code>", "<code style='background:#555;border-radius:5px;padding:0 4px;'>");
        }else{
           html = html.replace("<code>", "<code style='background:#f0f0f0;border-radius:5px;padding 0 4px;'>"); 
        }
        
        return html;
    }

    /**
     * Gets the category for a given function
     *
     * @param func the function name to request
     * @return The category of the function
     */
    public static String getFunctionCategory(String func) {
        ZPEPredefinedFunction f = YASSPredefinedFunctions.getInternalFunctionInstance(func);
        assert f != null;
        return f.category();
    }

    /**
     * Gets the return type for a given function
     *
     * @param func the function name to request
     * @return A type specifier for a given function
     */
    public static byte getFunctionReturnType(String func) {
        ZPEPredefinedFunction f = YASSPredefinedFunctions.getInternalFunctionInstance(func);
        assert f != null;
        return f.returnType();
    }

    /**
     * Gets the version for a given function
     *
     * @param func the function name to request
     * @return The version of the function as a number
     */
    public static double getFunctionVersion(String func) {
        ZPEPredefinedFunction f = YASSPredefinedFunctions.getInternalFunctionInstance(func);
        assert f != null;
        // The version is stored as a string and converted to a number here.
        return HelperFunctions.stringToDouble(f.version());
    }

    /**
     * Gets the permission level needed for a given function
     *
     * @param func the function name to request
     * @return The minimum permission level of the function
     */
    public static int getFunctionMinimumPermissionLevels(String func) {
        ZPEPredefinedFunction f = YASSPredefinedFunctions.getInternalFunctionInstance(func);
        assert f != null;
        return f.permissionLevel();
    }

    /**
     * Parses a ZPE string into a byte code array.
     *
     * @param code
     * @return
     */
    public static byte[] parseToBytes(String code) {
        if (cachedRuntime == null) {
            cachedRuntime = new ZPERuntimeEnvironment();
        }
        return cachedRuntime.parseToBytes(code);
    }

    /**
     * Runs a piece of ZPE code.
     *
     * @param code
     * @param permissionLevel
     * @return
     * @throws CompileException
     * @throws ZPERuntimeException
     * @throws ExitHalt
     * @throws BreakPointHalt
     */
    public static ZPEType interpret(String code, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        if (cachedRuntime == null) {
            cachedRuntime = new ZPERuntimeEnvironment();
        }
        cachedRuntime.setPermissionLevel(permissionLevel);
        return cachedRuntime.interpret(code);
    }

    /**
     * Runs a piece of ZPE code.
     *
     * @param file
     * @param permissionLevel
     * @return
     * @throws CompileException
     * @throws ZPERuntimeException
     * @throws ExitHalt
     * @throws BreakPointHalt
     */
    public static ZPEType runOrCacheFile(String file, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt, IOException {
        // An empty array means the program receives no parameters.
        return runOrCacheFile(file, new String[]{}, permissionLevel);
    }

    /**
     * Runs a piece of ZPE code.
     *
     * @param file
     * @param parameters
     * @param permissionLevel
     * @return
     * @throws CompileException
     * @throws ZPERuntimeException
     * @throws ExitHalt
     * @throws BreakPointHalt
     */
    public static ZPEType runOrCacheFile(String file, String[] parameters, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt, IOException {
        if (cachedRuntime == null) {
            cachedRuntime = new ZPERuntimeEnvironment();
        }
        return runOrCacheFile(cachedRuntime, file, parameters, permissionLevel);
    }

    /**
     * Runs a piece of ZPE code.
     *
     * @param runtime
     * @param file
     * @param parameters
     * @param permissionLevel
     * @return
     * @throws CompileException
     * @throws ZPERuntimeException
     * @throws ExitHalt
     * @throws BreakPointHalt
     * @throws java.io.IOException
     */
    public static ZPEType runOrCacheFile(ZPERuntimeEnvironment runtime, String file, String[] parameters, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt, IOException {
        // Each string parameter is wrapped as a ZPEString in the same order. A null array throws
        // NullPointerException here.
        ZPEString[] params = new ZPEString[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            params[i] = new ZPEString(parameters[i]);
        }
        runtime.setPermissionLevel(permissionLevel);

        return runtime.runOrCacheFile(file, params);
    }

    /**
     * Runs a piece of ZPE code for a given set of parameters.
     *
     * @param code
     * @param parameters
     * @param permissionLevel
     * @return
     * @throws CompileException
     * @throws ZPERuntimeException
     * @throws ExitHalt
     * @throws BreakPointHalt
     */
    public static ZPEType interpret(String code, ZPEType[] parameters, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        if (cachedRuntime == null) {
            cachedRuntime = new ZPERuntimeEnvironment();
        }
        cachedRuntime.setPermissionLevel(permissionLevel);
        return cachedRuntime.interpret(code, parameters);
    }

    /**
     * Runs a piece of ZPE code for a given set of parameters with a
     * case-sensitivity.
     *
     * @param code
     * @param parameters
     * @param caseInsensitive
     * @param permissionLevel
     * @return
     * @throws CompileException
     * @throws ZPERuntimeException
     * @throws ExitHalt
     * @throws BreakPointHalt
     */
    public static ZPEType interpret(String code, ZPEType[] parameters, boolean caseInsensitive, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        if (cachedRuntime == null) {
            cachedRuntime = new ZPERuntimeEnvironment();
        }
        cachedRuntime.setPermissionLevel(permissionLevel);
        return cachedRuntime.interpret(code, parameters, caseInsensitive);
    }

    /**
     * Runs a piece of ZPE code.
     *
     * @param runtime The runtime to use
     * @param code
     * @param parameters
     * @param caseInsensitive
     * @return
     * @throws CompileException
     * @throws ZPERuntimeException
     * @throws ExitHalt
     * @throws BreakPointHalt
     */
    public static ZPEType interpret(ZPERuntimeEnvironment runtime, String code, ZPEType[] parameters, boolean caseInsensitive) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        // Runs at whatever permission level the given runtime already has, since none is set here.
        return runtime.interpret(code, parameters, caseInsensitive);
    }

    /**
     * Runs a piece of ZPE code. Automatically compiles
     *
     * @param runtime The runtime to use
     * @param code
     * @param parameters
     * @param caseInsensitive
     * @param globalVariables A pairs of global variables to contain on the base
     * stack
     * @param retainVariableState Determine whether to save this current state
     * of variables
     * @return
     * @throws CompileException
     * @throws ZPERuntimeException
     * @throws ExitHalt
     * @throws BreakPointHalt
     */
    public static ZPEType interpret(ZPERuntimeEnvironment runtime, String code, ZPEType[] parameters, boolean caseInsensitive, Map<String, ZPEType> globalVariables, boolean retainVariableState) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        // The caller's map is stored by reference on the runtime, and both fields stay set on that
        // runtime after this call returns.
        runtime.globalVariables = globalVariables;
        runtime.retainVariableState = retainVariableState;
        return runtime.interpret(code, parameters, caseInsensitive);
    }

    /**
     * Cleans a given piece of ZPE code
     *
     * @param code The code to be cleaned
     * @return A whitespace-independent dump of the source code string
     */
    public static String cleanUpString(String code) {
        // Both lexing helpers use the CASE_INSENSITIVE setting from ZPEInstance, not a per-call
        // choice.
        ZenithParsingEngine parser = new ZenithParsingEngine(code, ZPEInstance.CASE_INSENSITIVE, new YASSByteCodes());

        StringBuilder out = new StringBuilder();
        parser.getNextSymbol();

        // The loop stops when the parser reports symbol -2. Each word before that is prefixed with
        // one space, so non-empty output starts with a space.
        while (parser.getCurrentSymbol() != -2) {// We are reprinting the string
            out.append(" ").append(parser.getCurrentWord());

            parser.getNextSymbol();
        }

        return out.toString();
    }

    /**
     * Lexes a string into Zenith symbols
     *
     * @param code The code to lex
     * @return An array of symbol names
     */
    public static String[] parseToString(String code) {
        ZenithParsingEngine parser = new ZenithParsingEngine(code, ZPEInstance.CASE_INSENSITIVE, new YASSByteCodes());

        ArrayList<String> out = new ArrayList<>();
        parser.getNextSymbol();

        int pos = 0;
        // Each symbol value is turned into its name. The output order matches the order the
        // symbols appear in the source.
        while (parser.getCurrentSymbol() != -2) {
            YASSByteCodes b = new YASSByteCodes();

            out.add(b.symbolToString(parser.getCurrentSymbol()));

            parser.getNextSymbol();
        }

        // The list is copied into an array in order, using pos as the write index.
        String[] arr = new String[out.size()];
        for (String s : out) {
            arr[pos++] = s;
        }
        return arr;
    }

    /**
     * Gets a list of built in commands
     *
     * @return an array list of commands
     */
    public static ArrayList<String> getAllCommands() {
        return YASSPredefinedFunctions.getCommands();
    }

    /**
     * Checks to see if a function exists as an internal method
     *
     * @param func The function name to check
     * @return True if the function is defined as an internal method
     */
    public static boolean internalFunctionExists(String func) {
        return YASSPredefinedFunctions.hasInternalMethod(func);
    }

    /**
     * Converts some ZPE code from one language to another.
     *
     * @param code The code to convert
     * @param label The label to include in the translation (where appropriate)
     * @param translator The code translation to use
     * @return Some specified language code
     * @throws ZPEException
     * @throws InternalException
     */
    public static String convertCode(String code, String label, ZPESyntaxTranspiler translator) throws ZPEException, InternalException {
        if (cachedRuntime == null) {
            cachedRuntime = new ZPERuntimeEnvironment();
        }
        // Conversion always runs at permission level 5, replacing whatever level an earlier call
        // set on the shared runtime.
        cachedRuntime.setPermissionLevel(5);
        return cachedRuntime.convertCode(code, label, translator);
    }

    /**
     * Unfolds a piece of code back into English
     *
     * @param code The code to unfold
     * @param includeStyling Specifies whether to create an HTML string
     * @return A human readable version of the input code
     * @throws CompileException
     */
    public static String unfold(String code, boolean includeStyling) throws CompileException {
        YASSUnfold y = new YASSUnfold();
        java.lang.StringBuilder description = new StringBuilder();
        ArrayList<String> sentences = y.explain(code, includeStyling);

        for (int i = 0; i < sentences.size(); i++) {
            String current = HelperFunctions.capitalize(sentences.get(i));

            // This branch catches the second-to-last sentence and appends it with no ". "
            // separator. With ["a","b","c"] the result is "A. " + newline + "B Finally, c". With
            // two sentences it is "A Finally, b". A single sentence gives just "A".
            if ((i + 1) == sentences.size() - 1) {
                description.append(current);
            } else if (i == sentences.size() - 1 && sentences.size() != 1) {
                // Adds one space before "Finally, " unless the text already ends with a space.
                if (!description.toString().endsWith(" ")) {
                    description.append(" ");
                }

                // The last sentence is appended as returned by explain, not the capitalised copy,
                // because it follows "Finally, ".
                description.append("Finally, ");
                description.append(sentences.get(i));
            } else if (sentences.size() > 1) {
                description.append(current);
                description.append(". ").append(System.lineSeparator());
            } else {
                description.append(current);
            }

        }

        String output = description.toString();

        if (includeStyling) {
            // In HTML mode each line separator becomes <br>. The separator is "\n" or "\r\n" and
            // holds no regex metacharacters, so replaceAll matches it literally.
            return output.replaceAll(System.lineSeparator(), "<br>");
        } else {
            return output;
        }
    }

    /**
     * Get the install path for ZPE
     *
     * @return A string representing the install path
     */
    public static String getInstallPath() {
        return ZPEInstance.INSTALL_PATH;
    }

    /**
     * Lists all the transpiler names
     *
     * @return An array list of transpiler names for each available transpiler
     */
    public static ArrayList<String> listTranspilerNames() {
        return ZPEPluginManager.listTranspilerNames();
    }

    /**
     * Gets a transpiler by its identifier
     *
     * @param name The name of the transpiler
     * @return
     */
    public static ZPESyntaxTranspiler getTranspilerByName(String name) {
        return ZPEPluginManager.getTranspiler(name);
    }

    /**
     * Gets all the in-built functions for the YASS compiler
     *
     * @return An array of built in functions in the compiler
     */
    public static String[] getBuiltInFunctions() {
        // getCommands is called twice, once for the contents and once for the array size.
        return YASSPredefinedFunctions.getCommands().toArray(new String[YASSPredefinedFunctions.getCommands().size()]);
    }

    /**
     * Gets all the keywords for the YASS compiler. Does not include functions
     *
     * @return An array of compiler keywords
     */
    public static String[] getKeywords() {
        // The trailing comma is allowed in Java array initialisers and adds no element.
        return new String[]{"module", "if", "else", "elseif", "for", "while", "loop", "do", "until",
        "match", "function", "structure", "define", "declare", "var", "let", "each",
        "when", "is", "switch", "case", "end", "default", "class", "new", "as", "in"
        , "to", "and", "or", "assert", "then", "not", "return", "import", "includes", 
        "try", "catch", "public", "private", "protected", "break", "inherits", "be", "by",
        "static", "record", "create", "global", "cast", "count", "is_set", "unset",
            "empty", "online", "namespace", "label", "goto", "#breakpoint#",};
    }

    /**
     * Gets all the types for the YASS compiler
     *
     * @return An array of YASS types
     */
    public static String[] getTypeKeywords() {
        return new String[]{"string", "number", "boolean", "object", "record", "list", "map", "fn",
            "mixed",};
    }

    /**
     * Gets all the describive tag predefined keywords for the YASS compiler.
     * These are used in comments.
     *
     * @return An array of YASS directive keywords
     */
    public static String[] getDirectiveKeywords() {
        return new String[]{"@doc", "@author", "@date", "@directive"};
    }

    /**
     * Gets all the symbols included in the YASS language for indicating
     * operations. (e.g. +, -, ==, ?, :, etc)
     *
     * @return An array of non-alphanumeric operator symbols
     */
    public static String[] getKeySymbols() {
        return new String[]{"+", "-", "*", "/", "^", "=", "==", "!=", "!", "<", ">", "<=", ">=",
            "+=", "-=", "*=", "/=", "^=", "&", "|", "?", ":",};
    }

    /**
     * Gets a mapping of all the binary codes, with their corresponding bytes
     *
     * @return A map in the structure [BYTE_CODE, KEYWORD]
     */
    public static HashMap<Integer, String> getByteCodes() {
        HashMap<Integer, String> output = new HashMap<>();
        YASSByteCodes b = new YASSByteCodes();
        // Scans symbol values -127 through 127 inclusive and keeps only those whose name is not
        // "UNUSED". Keys are the ints, values the names.
        for (int i = -127; i < 128; i++) {
            if (!b.symbolToString(i).equals("UNUSED")) {
                output.put(i, b.symbolToString(i));
            }
        }
        return output;
    }

    /**
     * Gets a global variable by its name if it is defined
     *
     * @param environment The runtime environment to check
     * @param name The name of the variable
     * @return A ZPE variable stored in that runtime
     */
    public static ZPEType getGlobalVariable(ZPERuntimeEnvironment environment, String name) {
        return environment.getGlobalVariable(name);
    }

    /**
     * Runs a predefined internal function
     *
     * @param runtime The runtime to be used to run the function (will be the
     * caller)
     * @param name The name of the internal function
     * @param parameters An AST for the parameters of the function
     * @return The result of the function
     * @throws ZPEException
     * @throws ExitHalt
     * @throws BreakPointHalt
     * @throws InternalException
     * @throws java.io.IOException
     */
    public static ZPEType runPredefinedInternalFunction(ZPERuntimeEnvironment runtime, String name, IAST parameters) throws ZPEException, ExitHalt, BreakPointHalt, InternalException, IOException {
        return runtime.runInternalFunction(name, parameters);
    }

    /**
     * Runs an AST against a dictionary of parameters
     *
     * @param code The Abstract Syntax Tree to run
     * @param params The parameters as a map or pairs, they must be ZPETypes
     * @param permissionLevel The permission level to set for the run
     * @return The result of the runtime of the Abstract Syntax Tree
     * @throws ZPEException
     * @throws ExitHalt
     * @throws BreakPointHalt
     * @throws InternalException
     * @throws java.io.IOException
     */
    public static ZPEType runCode(IAST code, HashMap<String, ZPEType> params, int permissionLevel) throws ZPEException, ExitHalt, BreakPointHalt, InternalException, IOException {
        if (cachedRuntime == null) {
            cachedRuntime = new ZPERuntimeEnvironment();
        }
        cachedRuntime.setPermissionLevel(permissionLevel);
        return cachedRuntime.runCode(code, params);
    }

    /**
     * Runs a string of through the compiler. Useful for runtime compilation.
     * <b>Please caution should be used when running this as a means to ensure
     * no ability is exposed for a security threat.</b>
     *
     * @param code The code to embed at the current stage
     * @param params The parameters as a map or pairs, they must be ZPETypes
     * @param environment The runtime to use when embedding the string
     * generated
     * @return The result of the runtime of the generated Abstract Syntax Tree
     * @throws CompileException
     * @throws ZPERuntimeException
     * @throws ExitHalt
     * @throws BreakPointHalt
     */
    public static ZPEType runCode(ZPERuntimeEnvironment environment, String code, HashMap<String, ZPEType> params) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        if (cachedCompiler == null) {
            cachedCompiler = new YASSCompiler();
        }
        // Compiled with the shared compiler but run on the supplied environment, not the shared
        // runtime.
        IAST root = cachedCompiler.compile(code);

        return environment.runCode(root, params);
    }

    /**
     * Runs an AST against a dictionary of parameters, using a current runtime
     * environment
     *
     * @param environment The runtime to use
     * @param code The Abstract Syntax Tree to run
     * @param params The parameters as a map or pairs, they must be ZPETypes
     * @return The result of the runtime of the Abstract Syntax Tree
     * @throws ZPERuntimeException
     * @throws ExitHalt
     * @throws BreakPointHalt
     */
    public static ZPEType runCode(ZPERuntimeEnvironment environment, IAST code, HashMap<String, ZPEType> params) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
        // Runs at the environment's current permission level. None is set here.
        return environment.runCode(code, params);
    }

    public static ZPEType jsonDecode(String json, boolean engineTypes) throws MalformedJSONException {
        ZenithJSONParser parser = new ZenithJSONParser();
        return parser.jsonDecode(json, engineTypes);
    }

    /**
     * Gets the configuration path of ZPE
     *
     * @return A string file path to the configurations location
     */
    public static String getConfigurationPath() {
        return ZPEInstance.CONFIGURATION_PATH;
    }

    /**
     * Gets the base settings path of ZPE
     *
     * @return A string file path to the base settings location
     */
    public static String getBaseSettingsPath() {
        return ZPEInstance.BASE_SETTINGS_PATH;
    }

    /**
     * Runs a function for a given set of arguments on a new runtime
     * environment
     *
     * @param f The function to be run
     * @param arguments The arguments to feed through to the function
     * @return The result of running the function
     * @throws ZPERuntimeException
     * @throws ExitHalt
     * @throws BreakPointHalt
     * @throws InternalException
     */
    public static ZPEType runFunction(ZPEFunction f, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt, InternalException {
        // Every call runs on a new runtime, so the function sees none of the shared runtime's
        // state.
        return new ZPERuntimeEnvironment().runFunction(f, arguments);
    }

    public static ZPEFunction getGlobalFunction(ZPERuntimeEnvironment z) {
        return z.globalFunction;
    }

    /**
     * Gets the set of keywords available in ZPE and their type indicator
     * attribute for rendering
     *
     * @param codeEdit The CodeEditor instance to use
     * @return A map of keywords with their type as a referenced instance of a
     * SimpleAttributeSet
     */
    public static HashMap<String, SimpleAttributeSet> getKeywordSet(CodeEditorView codeEdit) {
        // 16 is only the initial capacity. The map grows as entries are added.
        HashMap<String, SimpleAttributeSet> YASSKeywords = new HashMap<>(16);

        for (String type : ZPEKit.getTypeKeywords()) {
            YASSKeywords.put(type, codeEdit.DEFAULT_TYPE);
        }

        // Keywords are put after types, so a word in both lists, such as "record", ends up with
        // DEFAULT_KEYWORD. Later puts override earlier ones: "#breakpoint#" is a keyword here but
        // line 896 changes it to DEFAULT_SPECIAL.
        for (String keyword : ZPEKit.getKeywords()) {
            YASSKeywords.put(keyword, codeEdit.DEFAULT_KEYWORD);
        }

        // Both lower- and upper-case null are highlighted, since the lookup is an exact string
        // match.
        YASSKeywords.put("null", codeEdit.DEFAULT_NULL);
        YASSKeywords.put("NULL", codeEdit.DEFAULT_NULL);
        YASSKeywords.put("#breakpoint#", codeEdit.DEFAULT_SPECIAL);
        YASSKeywords.put("true", codeEdit.DEFAULT_BOOLEAN);
        YASSKeywords.put("false", codeEdit.DEFAULT_BOOLEAN);
        YASSKeywords.put("this", codeEdit.DEFAULT_VAR);

        for (String directive : ZPEKit.getDirectiveKeywords()) {
            YASSKeywords.put(directive, codeEdit.DEFAULT_DOC);
        }

        // Command names go in after the fixed words, so a command sharing a name with a keyword or
        // type takes the predefined-function style. Structure names go in last and override
        // everything before them.
        for (String cmd : ZPEKit.getAllCommands()) {
            YASSKeywords.put(cmd, codeEdit.DEFAULT_PREDEFINED_FUNCTION);
        }

        for (String s : ZPEInstance.getBuiltInStructuresNames()) {
            YASSKeywords.put(s, codeEdit.DEFAULT_SPECIAL);
        }

        return YASSKeywords;
    }

    /**
     * Gets the name of all the virtualized structure classes in ZPE.
     *
     * @return An array of Strings containing the class names
     */
    public static String[] getBuiltInStructuresNames() {
        return ZPEInstance.getBuiltInStructuresNames();
    }

    /**
     * Gets the documentation for a give function if it is a custom defined ZPE
     * function (author, date, comment).
     *
     * @param f The function to retrieve data for
     * @return An array list of strings containing the data from the
     * documentation blocks
     */
    public static ArrayList<String> getFunctionDocumentation(ZPEFunction f) {
        ArrayList<String> output = new ArrayList<>();

        if (f.documentation != null) {
            // The cast checks only the raw HashMap class, so a different map type throws
            // ClassCastException. Keys other than author, date and doc are ignored, and output
            // order follows HashMap iteration, not insertion.
            HashMap<String, String> docs = (HashMap<String, String>) f.documentation;

            for (String doc : docs.keySet()) {
                if (doc.equals("author")) {
                    output.add("Author: " + docs.get(doc));
                }

                if (doc.equals("date")) {
                    output.add("Date: " + docs.get(doc));
                }

                if (doc.equals("doc")) {
                    output.add("Documentation: " + docs.get(doc));
                }

            }
        }
        return output;
    }

    /**
     * Generates an instance of an anonymous object
     * @param environment The runtime environment to tie the object to
     * @param label A label (not necessary the name) to give to the object.
     * Useful for debugging or tracing
     * @return
     */
    public static ZPEObject generateAnonymousObject(ZPERuntimeEnvironment environment, String label)
    {
        ZPEObject obj;
        if(environment == null)
        {
            // With no environment, the object has no owning function. Otherwise it is tied to the
            // function currently running in that environment.
            obj = new ZPEObject(environment, null, label);
        }else{
            obj = new ZPEObject(environment, environment.getCurrentFunction(), label);
        }
        
        // Marked anonymous after construction, since the constructor does not take that flag.
        obj.anonymous = true;
        return obj;
    }
    
    
    /**
     * Generates a string formatted version of an AST
     * @param code The program code
     * @return A string formatted version of the AST
     * @throws solnotra.zpe.core.exceptions.CompileException
     * @throws solnotra.zpe.core.exceptions.ZPERuntimeException
     */
    public static String getCodeTree(String code) throws CompileException, ZPERuntimeException
    {
        // Uses a new compiler instead of the shared one, so globals registered through
        // compile(code, variables) are not visible here.
        YASSCompiler c = new YASSCompiler();
        IAST rootNode = c.compile(code);
        
        // Printing starts at the node after the root, so the root node itself is left out of the
        // string.
        return ZPECore.ASTtoString(rootNode.next);
    }
    
    
    
    public static List<YASSDiagnostic> analyseCode(String code)
    {
        YASSAnalyser.AnalysisResult result = YASSAnalyser.analyse(code);
        
        return result.getDiagnostics();
    }
    
    public static String beautifyCode(String code)
    {
        return ZPEHelperFunctions.beautifyCode(code);
    }
    
    
}
