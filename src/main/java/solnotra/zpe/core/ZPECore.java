package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.ZPEConsole;
import solnotra.zpe.gui.editor.ZPEEditorMain;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.jline.reader.LineReader;

/**
 * The core class of ZPE.
 */
public class ZPECore {

  public static final String VERSION_NUMBER_MAJOR = "1.14";
  public static final String VERSION_NUMBER_MINOR = "6";
  public static final String CLI_VERSION_NUMBER = "1.8.1";
  public static final String YASS_VERSION_NAME = "YASS 26.4";
  public static final String YASS_VERSION_YEAR = "2026";

  public static final String VERSION_NAME = "St Andrewgate";
  public static final String VERSION_DATE = "June 2026";

  public static final int ERROR_WARNING_LEVEL = 1;
  public static final int ERROR_EXCEPTION_LEVEL = 2;

  public static final int ERROR_JAVA_LEVEL = 3;
  public static final Undefined UNDEFINED = Undefined.getInstance();
  public static final UndefinedPath UNDEFINED_PATH = UndefinedPath.getInstance();

  public static boolean IGNORE_STARTUP = false;

  /**
   * Gets the version number
   * @return  the version number
   */
  public static String getVersionNumber(){
    // The build part is parsed from the build information as an integer, so the result has three
    // dot-separated parts, for example "1.14.6." followed by the build number.
    return VERSION_NUMBER_MAJOR + '.' + VERSION_NUMBER_MINOR + '.' + ZPECore.getBuildVersion();
  }

  /**
   * Gets the version number for the command line interface.
   *
   * @return the version number
   */
  public static String getCLIVersionNumber() {
    return CLI_VERSION_NUMBER;
  }

  /**
   * Gets the date the version was released
   * @return  the version data
   */
  public static String getVersionDate(){
    return VERSION_DATE;
  }

  /**
   * Gets the name for the version
   * @return  the version name
   */
  public static String getVersionName(){
    return VERSION_NAME;
  }

  /**
   * Prints a blank line to the console
   */
  public static void print(){
    print(System.lineSeparator());
  }

  /**
   * Prints a string to the console
   * @param text    the text to print
   */
  public static void print(String text)
  {
    // Every call appends the platform line separator, so print() with no text ends up writing two
    // line breaks.
    System.out.print(text + System.lineSeparator());
  }

  /**
   * Sends a message to the console, optionally without ending the line.
   * @param s   the string to print
   * @param same_line  whether to stay on the same line
   */
  public static void print(String s, boolean same_line){

    // With same_line set the text is written with no line separator, leaving the cursor where the
    // next output continues.
    if(same_line) {
      System.out.print(s);
    }
    else
    {
      print(s);
    }
  }

  /**
   * Gets a line of input from the user via the console.
   * No prompt is printed.
   * @return  a given line of input
   */
  public static String readLine(){
    return readLine("");
  }

  public static String[] programArguments = new String[0];

  private static java.io.InputStream inSource;
  private static BufferedReader in;

  /**
   * Gets a line of input from the user via the console.
   * The prompt is printed first if it is not empty.
   * @param  out  the prompt to print
   * @return  a given line of input
   */
  public static String readLine(String out)
  {
    // An empty prompt is never printed. A non-empty prompt is printed with a line ending, so the
    // user types on the line below it.
    if(!out.isEmpty())
    {
      print(out, false);
    }

    // One reader is kept for as long as System.in stays the same stream, so input it buffered
    // beyond one line is seen by later calls.
    if (in == null || inSource != System.in) {
      inSource = System.in;
      in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }
    String line;

    try
    {
      line = in.readLine();
    }
    catch (IOException e)
    {
      System.err.println(e.getMessage());
      // A read failure is reported on stderr and turned into an empty line. At end of input
      // readLine returns null instead, so callers must handle both.
      line = "";
    }
    return line;
  }

  /**
   * Prints a warning to the console.
   * If the error level is high enough then it throws an exception.
   * @param s   the warning message
   */
  public static void printWarning(String s) {
    printWarning(s, null);
  }

  /**
   * Prints a warning to the console.
   * If the error level is high enough then it throws an exception,
   * using the given exception message if there is one.
   *
   * @param s the warning message
   * @param eMessage the exception message
   *
   * @throws ZPERuntimeException
   */
  public static void printWarning(String s, String eMessage) throws ZPERuntimeException {
    // Levels stack: at ERROR_WARNING_LEVEL or above the warning is printed, and at
    // ERROR_EXCEPTION_LEVEL or above it is also thrown after printing.
    if (ZPEInstance.getErrorLevelProperty() >= ZPECore.ERROR_WARNING_LEVEL) {
      System.err.println("ZPE WARNING : " + s);
    }

    if (ZPEInstance.getErrorLevelProperty() >= ZPECore.ERROR_EXCEPTION_LEVEL) {
      // The separate exception message, when given, replaces the warning text only in the thrown
      // exception. The printed warning always uses s.
      if (eMessage == null) {
        throw new ZPERuntimeException("ZPE EXCEPTION : " + s);
      } else {
        throw new ZPERuntimeException("ZPE EXCEPTION : " + eMessage);
      }
    }
  }

  /**
   * Prints an error to the console.
   * If errors are not suppressed then it throws an exception.
   *
   * @param err the message to send to the output
   *
   * @throws ZPERuntimeException
   */
  public static void printError(String err) throws ZPERuntimeException{
    printError(err, null);
  }

  /**
   * Prints an error to the console.
   * If errors are not suppressed then it throws an exception.
   * @param err   the message to send to the output
   * @throws ZPERuntimeException
   */
  public static void printError(String err, LineReader reader) throws ZPERuntimeException{
    // Suppressing errors means printing instead of throwing. With a line reader the message is
    // drawn in red above the current input line so it does not break the prompt.
    if(ZPEInstance.getSuppressErrorsProperty()){
      if(reader != null)
        reader.printAbove(ZPEHelperFunctions.setConsoleEffectToRed(err));
      else
        System.err.println(err);
    }
    else{
      throw new ZPERuntimeException(err);
    }
  }

  /**
   * Prints a compile warning to the console.
   * If the error level is high enough then it throws an exception.
   * @param s   the message to send
   * @throws CompileException
   */
  public static void printCompileWarning(String s) throws CompileException {
    // This mirrors printWarning, but the warning goes to stdout instead of stderr and a
    // CompileException is thrown instead.
    if(ZPEInstance.getErrorLevelProperty() >= ZPECore.ERROR_WARNING_LEVEL){
      ZPECore.print("ZPE WARNING : " + s);
    }

    if(ZPEInstance.getErrorLevelProperty() >= ZPECore.ERROR_EXCEPTION_LEVEL){
      throw new CompileException(null, "ZPE EXCEPTION : " + s);
    }
  }

  /**
   * Prints an error to the console.
   * If errors are not suppressed then it throws an exception.
   * @param err   the message to send
   * @throws CompileException
   */
  public static void printCompileError(String err) throws CompileException {
    if(ZPEInstance.getSuppressErrorsProperty()){
      System.err.println(err);
    }
    else{
      throw new CompileException(null, err);
    }
  }

  /**
   * Converts the parsed AST to a string.
   * The code is formatted for readability.
   * @param a   the top level IAST node
   * @return  the AST as a string
   */
  public static String ASTtoString(IAST a) {
    return ASTtoString(a, 0);
  }

  /**
   * Children are indented one level deeper than their parent, while the next sibling in the chain
   * stays at the same depth. A node with an empty id prints nothing itself, but its children are
   * still visited.
   */
  private static String ASTtoString(IAST ast, int depth) {
    YASSByteCodes byteCodes = new YASSByteCodes();
    String symbol = byteCodes.symbolToString(ast.type);

    String out = "";
    if (!ast.id.isEmpty()) {
      out += tabulate(depth) + symbol + " : {ID:" + ast.id + "}\n";
    }

    if (ast.left != null) {
      out += ASTtoString(ast.left, depth + 1);
    }

    if (ast.middle != null) {
      out += ASTtoString(ast.middle, depth + 1);
    }

    // A node's value field is only walked when it holds a subtree. Plain values are left out of
    // the output.
    if (ast.value instanceof IAST) {
      out += ASTtoString((IAST) ast.value, depth + 1);
    }

    if (ast.next != null) {
      out += ASTtoString(ast.next, depth);
    }

    return out;
  }

  /**
   * Each level adds two spaces, so depth 3 gives six spaces.
   */
  static String tabulate(int depth) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < depth; i++) {
      out.append("  ");
    }
    return out.toString();
  }

  /**
   * Gets the version number of the current build.
   * @return  the version number
   */
  public static int getBuildVersion(){
    return HelperFunctions.stringToInteger(ZPEBuildInformation.build);
  }

  /**
   * Gets the date the version was build.
   * @return  the build date
   */
  public static String getBuildDate(){
    return ZPEBuildInformation.date;
  }

  /**
   * Gets the time the version was built.
   * @return  the build time
   */
  public static String getBuildTime(){
    return ZPEBuildInformation.time;
  }

  /**
   * Internal logger for ZPE.
   * @param s the string to log
   */
  public static void log(String s){
    String file_path = ZPEInstance.getInstallPath() + "/log.txt";
    File f = new File(file_path);
    // Once the log grows past about 2 MB it is moved into the log directory under a
    // nanosecond-stamped name. If the rename fails, the log is deleted so it cannot keep growing.
    if(f.length() > 2000000){
      try{
        boolean res = new File(file_path).renameTo(new File(ZPEInstance.getLogPath() + "/log-" + System.nanoTime() + ".txt"));
        if(!res) new File(file_path).delete();
      }catch (Exception e){}
    }
    File d = new File(ZPEInstance.getLogPath());
    File [] filesToDeleteCandidates = d.listFiles();
    // Only one file is removed per call: the oldest by modification time, and only when the
    // directory holds more than three entries.
    if (filesToDeleteCandidates != null && filesToDeleteCandidates.length > 3) {
      try {
        Arrays.sort(filesToDeleteCandidates, Comparator.comparingLong(File::lastModified));
        filesToDeleteCandidates[0].delete();
      }catch (Exception e){}
    }
    // The entry is appended, and every failure here is silently ignored, so logging never
    // interrupts the caller.
    try {
      FileWriter fw = new FileWriter(file_path, true);
      BufferedWriter bw = new BufferedWriter(fw);
      bw.write(s);
      bw.newLine();
      bw.close();
    }catch (Exception e){}
  }

  public static void startConsole(String[] args){

    HashMap<String, String> argv;
    try {
      argv = HelperFunctions.generateArgumentMap(args);
    } catch (HelperFunctions.NoArgumentValueProvided e) {
      // A flag given without its value stops console start-up with an unchecked exception.
      throw new RuntimeException(e);
    }

    if(argv.containsKey("--debugging")){
      // Each breakpoint is shown in the variable watch window, as in the editor.
      ZPEEditorMain.listenForBreakpoints();
    }

    ZPEConsole zpe = new ZPEConsole(5);
    zpe.setAlwaysOnTop(true);

    // "-g FILE --console" runs FILE in the console, in debug mode with --debugging.
    if (argv.get("-g") != null) {
      zpe.runCode(Path.of(argv.get("-g")), argv.containsKey("--debugging"), new ZPEString[0], false);
    }

  }

}
