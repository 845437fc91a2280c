/*
 * Command-line entry point for ZPE. main records the arguments, finds the executable directory and
 * loads settings. It then either runs an application bundled into a native executable, or
 * dispatches on the first argument (the ZAC) to a mode such as compile, run, debug, analyse,
 * network server or client, process manager, plugin listing, property editing, install or update.
 * Arguments are parsed once into a flag-to-value map, and the global flags (--experimental,
 * --error, --silent, --color, -level, --disable_file_cache) are applied to the shared static
 * ZPEInstance state before any mode runs. One ZPERuntimeEnvironment, built after the permission
 * level is settled, is shared by most of the modes that interpret code. The static helpers above
 * main print the banner, logo, help and usage text, and run a bundled app package.
 */
package solnotra.zpe.core;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.generic.JBPair;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.NoEntryPointException;
import solnotra.zpe.core.exceptions.NonExecutableFileException;
import solnotra.zpe.core.exceptions.PasswordException;
import solnotra.zpe.core.exceptions.TranspilerNotFoundException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.executables.ZPEBundledAppLoader;
import solnotra.zpe.core.executables.ZPEBundledAppPackage;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPELibrary;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.CommandWindow;
import solnotra.zpe.gui.editor.ZPEEditor;
import solnotra.zpe.zen.YASSExecutablePage;
import solnotra.zpe.zen.ZENClient;
import solnotra.zpe.zen.ZENServer;
import solnotra.zpe.zen.ZENWebParser;
import solnotra.zpe.zpe_pm.ZPEPMClient;
import solnotra.zpe.zpe_pm.ZPEPMServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.fusesource.jansi.AnsiConsole;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * All members are static and the class is never instantiated here. The state that the modes read
 * and change lives in static fields of ZPEInstance, ZPECore and YASSPredefinedFunctions, which
 * main sets as it reads flags.
 */
class ZPE {


    /** Gets the ZPE copyright information
     * Gets the ZPE copyright information
     * @return value
     */
    public static String getCopyrightInfo() {

        try {
            return HelperFunctions.getResource("/files/zpe_copyright.txt");
        } catch (Exception e) {
            return "";
        }

    }

    /** Gets the ZPE changelog
     * Gets the ZPE changelog
     * @return value
     */
    public static String getChangeLog() {
        try {
            // Same fallback as getCopyrightInfo: a failed read gives an empty string, which the
            // "-h changes" option prints as an empty line.
            return HelperFunctions.getResource("/files/zpe_changelog.txt");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns all of the files within a directory.
     *
     * @param dir The directory to use as a source for the file search.
     * @return The list of files within the directory.
     */
    static Collection<File> listFileTree(File dir) {
        // A HashSet collects the results, so a file reached twice appears once. Iteration order
        // over the returned set is unspecified, and the -c directory compile concatenates sources
        // in that order.
        Set<File> fileTree = new HashSet<>();
        // listFiles returns null for a path that is not a directory or cannot be read. That case,
        // and a null argument, give an empty set instead of an exception, which also ends the
        // recursion for non-directory entries.
        if (dir == null || dir.listFiles() == null) {
            return fileTree;
        }
        for (File entry : Objects.requireNonNull(dir.listFiles())) {
            // Anything that is not a plain file is recursed into. A directory contributes its
            // whole subtree, and a special or vanished entry reaches the null check above and adds
            // nothing.
            if (entry.isFile()) {
                fileTree.add(entry);
            } else {
                fileTree.addAll(listFileTree(entry));
            }
        }
        return fileTree;
    }

    /**
     * Prints the ZPE Logo
     *
     */
    static void PrintZPELogo() {
        try {
            // The standard logo is loaded first and replaced by logox.txt under a native image, so
            // the native build shows its own banner.
            String logo = HelperFunctions.getResource("/files/logo.txt");

            if (ZPEHelperFunctions.isNativeImage()) {
                logo = HelperFunctions.getResource("/files/logox.txt");
            }

            // The logo is coloured yellow. If either resource read throws, the catch below prints
            // the plain word ZPE instead.
            System.out.println(ZPEHelperFunctions.setConsoleEffectToYellow(logo));
        } catch (Exception e) {
            System.out.println("ZPE");
        }
    }

    /**
     * Prints the main help documentation
     *
     */
    static void printHelpInformation() {
        // Lists the -h options handled by the switch in main. The switch also accepts keywords and
        // functions, which are not listed here, and any unknown word prints this list again.
        System.out.println("\"-h bytes\"      : command to list all byte codes in this version of ZPE.");
        System.out.println("\"-h changes\"    : command list all changes in the current ZPE version.");
        System.out.println("\"-h commands\"   : command to get all commands in this version of ZPE.");
        System.out.println("\"-h config\"     : command to get a list of all properties set.");
        System.out.println("\"-h doc\"        : command to get documentation on the contents of a file.");
        System.out.println("\"-h log\"        : command to view the ZPE Log.");
    }

    /**
     * Prints the introduction information
     *
     * @param args The arguments passed to the CLI application
     */
    static void printIntroduction(String[] args) {

        // Decides whether the banner prints. The loop stops at once when args[0] does not start
        // with a dash, so a script path such as app.yex as the first word suppresses the banner.
        // Otherwise a -clear anywhere suppresses it. An empty array skips the loop and the banner
        // prints, which printStartupInformation and the update path rely on.
        boolean printIntro = true;

        for (String arg : args) {
            if (arg.equals("-clear")) {
                printIntro = false;
                break;
            }
            if (!args[0].startsWith("-")) {
                printIntro = false;
                break;
            }
        }


        if (printIntro) {

            // maxMemory is the JVM's heap ceiling in bytes, which is shown below in MB or GB.
            long heap = Runtime.getRuntime().maxMemory();

            String output = "";
            // Native images add an X to the short name and a "(Native)" label, and the build
            // number comes from ZPECore.getBuildVersion.
            output += "ZPE Programming Environment (ZPE" + (ZPEHelperFunctions.isNativeImage() ? "X" : "") + ")" + (ZPEHelperFunctions.isNativeImage() ? " (Native) " : " ") + "1.14.6" + " build " + ZPECore.getBuildVersion() + " (" + "June" + " " + "2026" + ")";

            System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta(output));

            System.out.println("ZPE CLI version 1.8.1, YASS 26.4, ZEN 20, LAME " + LAMEX3.VERSION + ", ZPE-PM 1.0, Zenith Parsing Engine 1.5");


            // The closing year of the range is the third dash-separated field of
            // ZPEBuildInformation.date. For example, a value shaped "a-b-c" yields "c". A value
            // with fewer than two dashes would make the index throw ArrayIndexOutOfBoundsException
            // here.
            System.out.println("Copyright (c) Sam Example 2011, 2015 - " + ZPEBuildInformation.date.split("-")[2] + ".");
            System.out.println();

            // Bytes are divided by 2^30 and 2^20. A 2147483648-byte heap gives heapMB 2048, which
            // is above 1024, so the display is "2.00GB". A 536870912-byte heap gives heapMB 512
            // and the display is "512.00MB".
            double heapGB = heap / 1073741824.0;
            double heapMB = heap / 1048576.0;

            String heapDisplay;

            if (heapMB > 1024) {
                heapDisplay = String.format("%.2f", heapGB) + "GB";
            } else {
                heapDisplay = String.format("%.2f", heapMB) + "MB";
            }

            // The terminal type is appended only when the TERM environment variable is set;
            // otherwise the line ends after the memory sentence.
            System.out.println("Current maximum memory allocated to ZPE is " + heapDisplay + ". " + ((System.getenv("TERM") != null) ? ("Terminal type " + System.getenv("TERM") + ".") : ""));
            System.out.println();
            System.out.println("Executable path: " + ZPEInstance.EXECUTABLE_PATH);
            System.out.println();
            System.out.println("Information and contributions can be found at:");
            System.out.println("https://www.zpe.example/projects/zpe/");


            // On the ZAC path main sets EXPERIMENTAL from --experimental before calling
            // printIntroduction, so this notice reflects that flag.
            if (ZPEInstance.EXPERIMENTAL) {
                System.out.println("Running in experimental mode!");
            }
            System.out.println();
        }

        // The update notice sits outside the printIntro block, so it appears even when the banner
        // is suppressed by -clear or a script path. Only SILENT hides it. It depends on a
        // zpe.update file existing in INSTALL_PATH.
        if (new File(ZPEInstance.INSTALL_PATH + "/zpe.update").exists() && !ZPEInstance.SILENT) {
            System.out.println(ZPEHelperFunctions.setConsoleEffectToYellow("A new version of ZPE is available. Please run the --update command to install it."));
        }

    }

    /**
     * Prints a title in green, e.g. a ZAC title
     *
     * @param t The title to print.
     */
    private static void printTitle(String t) {
        // Green colouring comes from setConsoleEffectToGreen. Whether the escape codes render
        // depends on the console and on the Jansi setup done in main.
        System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen(t));
    }


    /**
     * Prints a line indented
     *
     * @param m The line to print.
     */
    private static void printBelow(String m) {
        System.out.println("    " + m);
    }

    /**
     * Gets the text used to indent a line
     *
     * @return The indentation text.
     */
    private static String indentText() {
        // Used by the -h config listing to indent each path line with a single tab.
        return "\t";
    }

    /**
     * Prints the startup information
     *
     */
    static void printStartupInformation() {

        // An empty array makes printIntroduction print its banner regardless of the real
        // arguments, because its suppression loop never runs.
        ZPE.printIntroduction(new String[]{});


        PrintZPELogo();

        System.out.println();

        // This screen is reached only from the no-argument start in a console-only environment,
        // and main exits 0 straight after it.
        System.out.println(ZPEHelperFunctions.setConsoleEffectToRed("You must specify a run command."));
        System.out.println();
        System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta("The following ZPE Argument Commands (ZACs) are currently supported:"));
        System.out.println();

        // The ZAC list below is display text only. Dispatch is the chain of ZAC.equals checks in
        // main, so a new mode needs an entry in both places to be usable and documented.
        printTitle("-a $filepath");
        printBelow("Analyses code. Checks if the code is well-formed and valid.");

        printTitle("-b $filepath [-v $verbose]");
        printBelow("Byte code view. Prints a byte code tokenisation of the program.");

        printTitle("-c $filepath [-o $outfile] [-k $key] [-optimise $optimise] [--library] [--native]");
        printBelow("Compile code. Compiles the code to a file for distribution.");


        printTitle("-d $filepath [-args $args]");
        printBelow("Debug mode. Allows you to debug the code to a breakpoint in the code.");

        printTitle("-e $filepath -o $outfile -t [$language] [-n $class_name]");
        printBelow("Export code. Exports code to another language.");

        // The -g and -q entries are hidden on native images. This matches main, which returns
        // without any action for those two ZACs when running natively.
        if (!ZPEHelperFunctions.isNativeImage()) {
            printTitle("-g [$filepath]");
            printBelow("GUI mode. This mode features a basic GUI for editing and running code.");
        }

        printTitle("-h [$opt]");
        printBelow("Help mode. A bunch of help and information commands for ZPE.");

        printTitle("-i [$code]");
        printBelow("Interactive mode. Interactive interpreter for commands from the command line or execute $code.");

        printTitle("-l $filename [-p $port] [-h $host]");
        printBelow("Lite mode. ZPE talks to a ZPE-PM instance. If no port is stated, it will use the default 8940 port.");

        printTitle("-n $port [-h $host [-k $key] [-level $permission]]");
        printBelow("Network mode. Opens a ZENServer or ZENClient. If -h is provided it runs as a ZENClient.");

        printTitle("-o [$hash]");
        printBelow("Online download. Lists all public downloads or downloads a public ZPE Online file.");

        printTitle("-p [$port] [-v $verbosity]");
        printBelow("Process Manager mode. Starts a new instance of ZPE-PM - the ZPE daemon for running scripts over sockets.");

        if (!ZPEHelperFunctions.isNativeImage()) {
            printTitle("-q [-level $permission]");
            printBelow("Quickfire mode. A GUI single-line-read mode.");
        }

        printTitle("-r $filepath [-level $permission] [-args $args...]");
        printBelow("Runtime mode. Compiles and runs code using the compiler and runtime.");

        printTitle("-s $filepath [-c $clean_up]");
        printBelow("String view. Prints a string tokenisation of the program.");

        printTitle("-t $filepath");
        printBelow("Tree view. Prints the code tree of the code from a file.");

        printTitle("-u $filepath [--html]");
        printBelow("YASS Unfold. Explains the code entered into the program.");

        printTitle("-w $filepath [-o $output_file]");
        printBelow("Web parser mode. Executes a HTML page with YASS code.");

        printTitle("$filepath [$args...]");
        printBelow("Runs a compiled YASS script.");

        System.out.println();

        printTitle("--configure");
        printBelow("Configure mode. Reinstall the default ZPE settings files.");

        printTitle("--copyright");
        printBelow("Copyright information. Displays the full copyright information for ZPE");

        printTitle("--install");
        printBelow("Install mode. Provides instructions and installs ZPE to the ~/zpe folder.");

        printTitle("--man $command_name [--html]");
        printBelow("Manual mode. Searches internal documentation for an internal function, similar to Unix man pages.");

        printTitle("--plugins [--info] [--json]");
        printBelow("Plugins mode. Lists all plugins. Add the --info argument see information about plugins.");

        printTitle("--properties [-k $key [-v $value]]");
        printBelow("Properties mode. Lists all properties. Add the -k argument to set a specific property.");

        printTitle("--tools $tool_name");
        printBelow("Tools. These are different tools that can be used with ZPE.");

        printTitle("--update [--force] [--nightly]");
        printBelow("Download the latest version of the ZPE and install it.");

        printTitle("--version [--verbose] [--json]");
        printBelow("Version information. Prints the current version information to the console.");

        printTitle("--zpec list | purge");
        printBelow("ZPE Performance Enhanced Cache. Allows you to list or purge the cache.");

        printTitle("--zule list | install [--plugins] | install $plugin_name");
        printBelow("ZULE download. Downloads a file from the ZPE Uploaded Library Extensions (ZULE) repository.");

        System.out.println();
        System.out.println("There is more at https://www.zpe.example/projects/zpe/documentation/getting-started/running-zpe/");
        System.out.println();
        System.out.println("All ZACs can be run with the --silent argument to run silently and hide this message.");
    }

    /**
     * Runs a bundled application.
     *
     * @param appPackage The application
     * @param args       The arguments to pass on to the {@code args} parameter
     */
    private static void runBundledApplication(ZPEBundledAppPackage appPackage, String[] args) throws Exception {

        // astBytes holds the serialized program tree carried in the package. It is rebuilt into an
        // IAST only after the manifest has been examined.
        byte[] astBytes = appPackage.getAstBytes();
        boolean wait = false;

        // The manifest is optional. When present, it is decoded as JSON and cast to ZPEMap, so a
        // manifest whose top level is not an object throws ClassCastException. main's catch
        // reports that as a failed bundled run and exits 1.
        String json = appPackage.getManifestJson();
        if (json != null) {
            ZenithJSONParser parser = new ZenithJSONParser();
            ZPEMap data = (ZPEMap) parser.jsonDecode(json, false);

            // wait is turned on only when the manifest has a wait entry whose string form is
            // exactly "true". A string such as "True" leaves it off, and the run then returns
            // normally instead of pausing and exiting.
            if (data.containsKey("wait")) {
                if (data.get("wait").toString().equals("true")) {
                    wait = true;
                }
            }
        }

        IAST ast = IAST.fromBytes(astBytes);

        // The script sees its command line through a single $args list. Every word in args is
        // passed, flags included, because the bundled path does no ZAC parsing.
        HashMap<String, ZPEType> params = new HashMap<>();

        ZPEList argv = new ZPEList();
        argv.addAll(Arrays.asList(args));
        params.put("$args", argv);

        try {
            // runCode executes the rebuilt tree with the parameter map. Exceptions other than
            // ExitHalt propagate out of this method to main's catch, which prints the message,
            // logs it and exits with status 1.
            ZPEKit.runCode(ast, params, 5);

            // After a normal run with wait set, ZPE sleeps 3000 ms and then exits 0. Without wait
            // it returns. An ExitHalt exits with its code.
            if (wait) {
                Thread.sleep(3000);
                System.exit(0);
            }

        } catch (ExitHalt e) {
            System.exit(HelperFunctions.stringToInteger(e.getMessage()));
        }

    }

    /**
     * Throws a breakpoint exception
     *
     * @param rt The runtime environment that caused the breakage
     */
    public static void ThrowBreakPointException(ZPERuntimeEnvironment rt) {
        // Prints a red heading between printBlankLines calls, then one line per variable from
        // listAllVariables in the form name [func name] -> value. For example, a variable x held
        // by a function named main with value 5 prints "x [main] -> 5".
        HelperFunctions.printBlankLines(2);
        System.out.println(ZPEHelperFunctions.setConsoleEffectToRed("YASS Program Breakpoint: "));
        HelperFunctions.printBlankLines(2);

        Map<String, ZPEHelperFunctions.VariableInformation> vars = ZPEHelperFunctions.listAllVariables(rt);
        for (String s : vars.keySet()) {
            System.out.println(s + " [" + vars.get(s).func.name + "] -> " + vars.get(s).value);
        }
    }

    /**
     * Runs ZPE from one of the entry points.
     *
     * @param args A list of arguments to pass to ZPE.
     */
    public static void main(String[] args) throws IOException, ExitHalt {
        // The raw argument array is published on ZPECore first, so that later code can read it.
        // For example, the --install step checks programArguments.length before prompting.
        ZPECore.programArguments = args;

        try {
            // EXECUTABLE_PATH starts as the working directory and is then replaced by the location
            // ZPECore was loaded from. If that second lookup throws, the working-directory value
            // stays and the error is only logged.
            ZPEInstance.EXECUTABLE_PATH = new File("").getAbsolutePath();
            ZPEInstance.EXECUTABLE_PATH = new File(ZPECore.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (Exception e) {
            ZPECore.log(e.getMessage());
        }

        // Settings are loaded after the code-source location is known but before it is reduced to
        // its parent directory below, so loadSettings sees the full location.
        ZPEStartup.loadSettings();

        try {
            // Keeps everything before the last separator, so "/opt/zpe/zpe.jar" becomes
            // "/opt/zpe". A path with no separator makes lastIndexOf return -1, substring throws,
            // and the value is left unchanged with the error logged.
            ZPEInstance.EXECUTABLE_PATH = ZPEInstance.EXECUTABLE_PATH.substring(0, ZPEInstance.EXECUTABLE_PATH.lastIndexOf(File.separator));
        } catch (Exception e) {
            ZPECore.log(e.getMessage());
        }


        /* Extract the program arguments */
        ArrayList<String> program_arguments = new ArrayList<>();
        // Every word after the first -args is collected as a script argument, later flags
        // included. For "-r app.yass -args a b" the list is [a, b]. Only the -d and -r modes use
        // this list.
        boolean found = false;
        for (String arg : args) {
            if (found) {
                program_arguments.add(arg);
            }
            if (arg.equals("-args")) {
                found = true;
            }
        }


        /* Generate the arguments */
        HashMap<String, String> argv;
        try {
            // generateArgumentMap turns the raw array into a flag-to-value map used by every mode
            // below. Its NoArgumentValueProvided failure is rethrown as a RuntimeException
            // carrying the same message, which ends main.
            argv = HelperFunctions.generateArgumentMap(args);
        } catch (HelperFunctions.NoArgumentValueProvided e) {
            throw new RuntimeException(e.getMessage());
        }

        // A native executable may carry an app payload, which is read from the running binary. The
        // binary is located through ProcessHandle, and an empty command string is used when the
        // platform reports no command.
        if (ZPEHelperFunctions.isNativeImage()) {
            Path executable = Paths.get(ProcessHandle.current().info().command().orElse("")).toAbsolutePath().normalize();

            // Read the bundled payload from the executable
            byte[] payload = ZPEBundledAppLoader.loadBundledPayload(executable);
            // With a payload present, main never reaches the ZAC dispatch. It either prints build
            // information or runs the bundled program and then returns. Any exception prints
            // "Failed to run bundled application", logs it and exits 1.
            if (payload != null) {
                ZPEBundledAppPackage appPackage = ZPEBundledAppPackage.fromZipBytes(payload);
                try {
                    // --build-info prints the manifest JSON. With a second word, --json also
                    // prints it raw, and any other word is used as a manifest key: "--build-info
                    // name" prints the value stored under name.
                    if (args.length >= 1 && args[0].equals("--build-info")) {
                        String json = appPackage.getManifestJson();
                        if (args.length >= 2) {

                            if (args[1].equals("--json")) {
                                System.out.println(json);
                            } else {
                                ZenithJSONParser parser = new ZenithJSONParser();
                                ZPEMap map = (ZPEMap) parser.jsonDecode(json, false);
                                System.out.println(map.get(args[1]));
                            }

                        } else {
                            System.out.println(json);
                        }
                    } else
                        runBundledApplication(appPackage, args);
                } catch (Exception e) {
                    System.err.println("Failed to run bundled application: " + e.getMessage());
                    ZPECore.log(e.getMessage());
                    System.exit(1);
                }
                return;
            }
        }

        /* Check for updates */
        ZPEUpdater.checkForUpdateInBackground(false);

        /* Print an introduction if not committed with an argument */
        if (args.length == 0) {

            if (ZPEHelperFunctions.isHeadless() || ZPEHelperFunctions.isTrulyCommandLine()) {
                ZPE.printStartupInformation();
                System.exit(0);
            } else {
                // System.err is captured first so the catch can put it back before printing the
                // display error, in case the failed start replaced it.
                PrintStream err = System.err;
                try {
                    if (ZPEInstance.GUI_START == 0) {
                        ZPEEditor.StartEditor(false);
                    } else {
                        if (ZPEInstance.GUI_START == 1) {
                            CommandWindow c = new CommandWindow();
                            c.setVisible(true);
                        }
                    }
                    return;
                } catch (Exception e) {
                    ZPECore.log(e.getMessage());
                    System.setErr(err);
                    System.err.println("Cannot initialise graphics device. Check that you have a display output and not just a command line.");
                    System.exit(1);
                }
            }
        }


        // From here args has at least one element, because the zero-argument branch above either
        // returns or exits. ZAC is the first word, and ZAC_value is the map value stored under it,
        // or null when the map has no such key.
        String ZAC = args[0];
        Object ZAC_value = null;
        if (argv.containsKey(ZAC)) {
            ZAC_value = argv.get(ZAC);
        }


        /* Set the experimental state without printing anything */
        if (argv.containsKey("--experimental")) {
            // --experimental and --error are applied before the banner decision and removed from
            // argv. Setting EXPERIMENTAL here means printIntroduction can show its experimental
            // notice. ERROR_LEVEL later decides whether -d and -r print full stack frames, at
            // level 3 or higher.
            ZPEInstance.EXPERIMENTAL = true;
            argv.remove("--experimental");
        }

        /* Set the error level without printing anything */
        if (argv.containsKey("--error")) {
            ZPEInstance.ERROR_LEVEL = HelperFunctions.stringToInteger(argv.get("--error"));
            argv.remove("--error");
        }


        /* Should the introduction be printed or not */
        if (argv.containsKey("--silent") || ZAC.equals("--version") || ZAC.equals("-l")) {

            // --version and -l force silence so their output is not preceded by the banner. SILENT
            // also skips the name and author prompts of -c and hides the zpe.update notice.
            ZPEInstance.SILENT = true;
            argv.remove("--silent");


        } else {
            // The raw args array is passed, so a first word without a leading dash, or a -clear
            // anywhere, suppresses the banner even here.
            ZPE.printIntroduction(args);
        }


        // Allows all commands even the commands that are disabled
        if (argv.containsKey("--enable_all_commands")) {
            // --enable_all_commands clears YASSPredefinedFunctions.DISABLE_COMMANDS, and the flag
            // is left in argv.
            YASSPredefinedFunctions.DISABLE_COMMANDS = false;
        }

        // Allows an ANSI color CMD or terminal (via Jansi)
        if (argv.containsKey("--color")) {
            // The check below reads USE_COLOR itself, so Jansi's systemInstall runs whenever the
            // flag is already true, not only after --color on this command line.
            ZPEInstance.USE_COLOR = true;
            argv.remove("--color");
        }

        // If we are going to use color, configure Ansi
        if (ZPEInstance.USE_COLOR) {
            AnsiConsole.systemInstall();
        }


        // A custom permission level
        if (argv.containsKey("-level")) {

            // A locked level ignores -level and keeps the current USER_DEFINED_PERMISSION_LEVEL.
            // Otherwise a numeric value is floored to an int, so "2.9" becomes 2. Non-numeric text
            // prints a notice and leaves the level unchanged.
            if (ZPEInstance.PERMISSION_LEVEL_LOCKED) {
                System.err.println("The permission level is locked.");
            } else {
                String t = argv.get("-level");
                if (HelperFunctions.isNumeric(t)) {
                    ZPEInstance.USER_DEFINED_PERMISSION_LEVEL = (int) Math.floor(HelperFunctions.stringToDouble(t));
                } else {
                    System.out.println("The $permission_level argument must be numeric.");
                }
            }

        }

        // DISABLE_FILE_CACHE is set while the flag itself stays in argv.
        if (argv.containsKey("--disable_file_cache")) {
            ZPEInstance.DISABLE_FILE_CACHE = true;
        }


        // Built after -level is applied, so its permission level reflects the command line. This
        // environment serves -b, -h doc, -i, --man, -d, -r and the script-file path. -n and -w
        // build their own.
        ZPERuntimeEnvironment z = new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);


        // GUI modes are not available on native images
        if (ZPEHelperFunctions.isNativeImage() && (ZAC.equals("-g") || ZAC.equals("-q")))
            return;


        // Outputs analysis for YASS
        if (ZAC.equals("-a")) {
            // -a reads the path through argv.get("-a"), which is the same entry that ZAC_value
            // came from. A missing file or a directory exits -1.
            if (ZAC_value != null) {
                File q = new File(argv.get("-a"));
                if (!q.exists() || q.isDirectory()) {
                    System.err.println("File not found.");
                    System.exit(-1);
                }

                // Timing covers reading the file and the analysis. nanoTime is converted to
                // milliseconds by integer division, so 2_700_000 ns prints as 2ms.
                long start = System.nanoTime();
                String code = FileHelperFunctions.readFileAsString(argv.get("-a"), "utf-8");

                if (argv.containsKey("--diagnose")) {
                    // --diagnose prints each YASSDiagnostic as severity, line and message and
                    // never calls validateCode. An empty result prints the timing and then "No
                    // errors found.".
                    List<YASSDiagnostic> result = ZPEKit.analyseCode(code);
                    for (YASSDiagnostic d : result) {
                        System.out.println(d.getSeverity() + " at line " + d.getLine() + ": " + d.getMessage());
                    }
                    long end = System.nanoTime();
                    System.out.println("Time: " + (end - start) / 1_000_000 + "ms");

                    if (result.isEmpty())
                        System.out.println("No errors found.");

                    return;
                }


                boolean result;

                try {
                    // validateCode reports invalid code either by returning false or by throwing
                    // CompileException. Both lead to the same "has errors" message.
                    result = ZPEKit.validateCode(code);
                } catch (CompileException e) {
                    result = false;
                }

                if (result) {
                    System.out.println("The provided code is valid code and would compile using the YASS Compiler.");
                } else {
                    System.out.println("The provided code has errors and is not valid code.");
                }
                return;
            }
            System.out.println("The -a ZAC has the following syntax:");
            System.out.println("-a $filepath");
            return;
        }

        /* Outputs the code as bytes to exec */
        if (ZAC.equals("-b")) {
            if (ZAC_value != null) {
                File q = new File(ZAC_value.toString());
                if (!q.exists() || q.isDirectory()) {
                    System.err.println("File not found.");
                    System.exit(-1);
                }
                boolean verbose = argv.containsKey("-v");
                String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                YASSByteCodes b = new YASSByteCodes();
                // Each byte from parseToBytes is printed as hex followed by a space. If the hex
                // conversion throws, the signed decimal value is printed instead. symbolToString
                // is evaluated for every byte, but the name in parentheses appears only with -v.
                for (byte symb : z.parseToBytes(code)) {
                    byte[] str = new byte[]{symb};
                    try {
                        System.out.print(HelperFunctions.getHexString(str) + " ");
                    } catch (Exception e) {
                        System.out.print(symb + " ");
                    }
                    String symbol = b.symbolToString(symb);
                    if (verbose) {
                        System.out.print("(" + symbol + ") ");
                    }
                }
                return;
            }
            System.out.println("The -b ZAC has the following syntax:");
            System.out.println("-b $filepath [-v $verbose]");
            return;
        }


        /* Compiles the YASS code in a file to a YASS executable */
        if (ZAC.equals("-c")) {

            StringBuilder code = new StringBuilder();
            if (ZAC_value != null) {


                // --native reads ZAC_value directly and takes its output path from -o. It does not
                // check that the source file exists. A failed compile exits 1.
                if (argv.containsKey("--native")) {

                    // --native prompts for the application name on the console even when SILENT is
                    // set, unlike the regular compile below. On success it exits 0 before any .yex
                    // naming happens.
                    String program = FileHelperFunctions.readFileAsString(ZAC_value.toString());
                    String applicationName = ZPECore.readLine("Please insert the script name for the compiled file.");

                    boolean wait = false;
                    if (argv.containsKey("--wait")) { wait = true; }

                    // compileNativeBinary gets the source text, the entered name, the -o value and
                    // the --wait flag. A false result prints status 0x01 and exits 1.
                    if (!ZPEKit.compileNativeBinary(program, applicationName, argv.get("-o"), wait)) {
                        ZPECore.print("Status code: 0x01. Unsuccessful compile.");
                        System.exit(1);
                    }

                    ZPECore.print("Status code: 0x00. Successful compile.");
                    ZPECore.print("Compile output located at " + new File(argv.get("-o")).getAbsolutePath() + ".");
                    System.exit(0);
                }


                // Output defaults to out.yex, and .yex is appended when the name lacks it: "-o
                // build" writes build.yex, while "-o app.yex" is kept as is.
                String filename = "out.yex";
                if (argv.containsKey("-o")) {
                    filename = argv.get("-o");
                }


                // For any file we do not yet have a .yex extension on
                if (!filename.endsWith(".yex")) {
                    filename = filename + ".yex";
                }

                // A missing source exits -1. A directory is compiled by joining every file that
                // listFileTree finds, each followed by a line separator, in the HashSet's
                // unspecified order.
                File q = new File(argv.get("-c"));
                if (!q.exists()) {
                    System.err.println("File not found.");
                    System.exit(-1);
                }
                if (!q.isDirectory()) {
                    code = new StringBuilder(FileHelperFunctions.readFileAsString(argv.get("-c"), "utf-8"));
                } else {
                    System.out.println("Compiling directory");
                    Collection<File> x = listFileTree(q);
                    for (File f : x) {
                        code.append(FileHelperFunctions.readFileAsString(f.getAbsolutePath(), "utf-8")).append(System.lineSeparator());
                    }
                }

                // If the compiled file is a library then it is applied.
                boolean lib = argv.containsKey("--library");

                //If a key is given
                String passcode = null;
                // --library is passed inverted as the fourth compile argument. The -k value, or
                // null when -k is absent, becomes the passcode.
                if (argv.containsKey("-k")) {
                    passcode = argv.get("-k");
                }

                ArrayList<String> file_list = new ArrayList<>();
                // -f names a directory whose direct entries, not searched recursively, are passed
                // to compile as absolute paths. A path that cannot be listed makes requireNonNull
                // throw NullPointerException.
                if (argv.containsKey("-f")) {
                    File dir = new File(argv.get("-f"));
                    for (File f : Objects.requireNonNull(dir.listFiles())) {
                        file_list.add(f.getAbsolutePath());
                    }
                }
                if (argv.containsKey("-optimise")) {
                    // -optimise sets the global OPTIMISE_COMPILES from the value's boolean reading
                    // before the compiler runs, so it also stays set for anything later in this
                    // process.
                    ZPEInstance.OPTIMISE_COMPILES = ZPEHelperFunctions.ToBoolean(argv.get("-optimise"));
                }

                // Start the compile process
                YASSCompiler c = new YASSCompiler();
                YASSCompiler.CompileDetails details = new YASSCompiler.CompileDetails();
                String name = "";

                // The defaults are the login user as author and an empty name. The prompts below
                // replace them only when SILENT is off, so a silent compile writes an empty name
                // and the system user as author.
                String author = System.getProperty("user.name");

                if (!ZPEInstance.SILENT) {
                    name = ZPECore.readLine("Please insert the script name for the compiled file.");

                    ZPECore.print("Would you like to add the author as " + System.getProperty("user.name") + "? Type n to change it.");
                    // Any answer other than n, in either case, keeps the login user as author.
                    if (ZPECore.readLine().equalsIgnoreCase("n")) {
                        author = ZPECore.readLine("Please insert the name of the author for the compiled file.");
                    }
                }


                details.name = name;
                details.author = author;


                // Compile success is measured in compile status codes.
                // 0x00 - success
                // 0x01 - compile error
                // 0x02 - no functions
                // 0x03 - stack overflow

                long startTime = java.time.Instant.now().toEpochMilli();

                ZPECore.print("Compiling code from " + argv.get("-c") + " using Zenith Parsing Engine 1.5 to " + filename + ".");

                // file_list is copied into an array in list order for compile's String[]
                // parameter.
                String[] fList = new String[file_list.size()];
                int i = 0;
                for (String s : file_list) {
                    fList[i] = s;
                    i++;
                }


                try {
                    // compile returns a pair whose name holds the status digit. The three checks
                    // below print messages for 0, 1 and 2. Any other value prints only the timing
                    // and alias-count lines.
                    JBPair result = c.compile(code.toString(), filename, details, !lib, passcode, fList);

                    if (result.getName().toString().equals("0")) {
                        ZPECore.print("Status code: 0x00. Successful compile.");
                        ZPECore.print("Compile output located at " + filename + ".");
                        ZPECore.print();
                    }

                    if (result.getName().toString().equals("1")) {
                        ZPECore.print("Status code: 0x01. Unsuccessful compile.");
                        ZPECore.print("Please check syntax.");
                    }

                    if (result.getName().toString().equals("2")) {
                        ZPECore.print("Status code: 0x02. Unsuccessful compile.");
                        ZPECore.print("There are no functions within this code. Although ZPE can interpret this code using the -i ZAC, it cannot compile it to be run later.");
                    }

                    ZPECore.print("Compiled in " + (java.time.Instant.now().toEpochMilli() - startTime) + "ms");
                    ZPECore.print("Replaced " + c.replacedAliasesCount + " aliases.");

                } catch (StackOverflowError e) {
                    ZPECore.print("Status code: 0x03. Stack overflow. ZPE out of memory.");
                } catch (CompileException ex) {
                    ZPECore.print("Status code: 0x01. Unsuccessful compile.");
                    ZPECore.print(ex.getMessage());
                }

                return;

            }
            System.out.println("The -c ZAC has the syntax:");
            System.out.println("-c $filepath [-o $outfile] [-k $key] [-optimise $optimise] [--library] [--native]");
            return;

        }


        if (ZAC.equals("--copyright")) {
            System.out.println(ZPE.getCopyrightInfo());
            return;
        }

        if (ZAC.equals("-e")) {

            // -e needs both a source path and -t. -o and -n are optional even though the usage
            // text shows them.
            if (ZAC_value == null || !argv.containsKey("-t")) {
                System.out.println("The -e ZAC has the following syntax:");
                System.out.println("-e $filepath -o $outfile -n $class_name -t $language");
                return;
            }

            // A missing source or a directory exits -1 before the transpiler is looked up.
            File q = new File(argv.get("-e"));
            if (!q.exists() || q.isDirectory()) {
                System.err.println("File not found.");
                System.exit(-1);
            }
            // The class name defaults to "output". With -n, only the file name up to its first dot
            // is kept: "-n gen/My.App.java" gives getName "My.App.java" and then "My".
            String className = "output";
            if (argv.containsKey("-n")) {
                File temp = new File(argv.get("-n"));
                className = temp.getName();
                className = className.replaceAll("\\..*", "");
            }
            String code = FileHelperFunctions.readFileAsString(argv.get("-e"), "utf-8");
            ZPESyntaxTranspiler c = ZPEPluginManager.getTranspiler(argv.get("-t"));

            // Compile failures and TranspilerNotFoundException exit -1. Other ZPEException
            // failures print their message and continue with s still empty. A ZPERuntimeException
            // is rethrown unchecked, which none of the catches here handle, so it ends main.
            String s = "";
            try {
                try {
                    s = ZPEKit.convertCode(code, className, c);
                } catch (ZPERuntimeException e) {
                    throw new RuntimeException(e);
                }
            } catch (CompileException e) {
                System.out.println("Compile failed. It is possible the code is not valid.");
                System.exit(-1);
            } catch (TranspilerNotFoundException e) {
                System.out.println("The specified transpiler was not found or did not start correctly.");
                System.exit(-1);
            } catch (ZPEException e) {
                System.out.println(e.getMessage());
            }
            // The result is echoed to the console. With -o it is also written, replacing any
            // existing file because append is false. A write failure only prints "Write
            // failed...".
            System.out.println(s);
            if (argv.containsKey("-o")) {
                try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(argv.get("-o"), false)))) {
                    out.print(s);
                } catch (Exception e) {
                    System.out.println("Write failed...");
                }
            }
            return;
        }


        if (ZAC.equals("-g")) {
            PrintStream err = System.err;

            // In a headless environment -g exits 1. The message mentions native images when
            // running as one.
            if (ZPEHelperFunctions.isHeadless()) {
                if (ZPEHelperFunctions.isNativeImage())
                    System.err.println("This application cannot be run because graphical interfaces are not supported on ZPE Native.");
                else
                    System.err.println("This application cannot be run because it is being run in a headless (non-GUI supporting) environment.");
                System.exit(1);
            }

            boolean basicUI = false;
            // --simple selects the editor's basic UI for both StartEditor calls below.
            if (argv.containsKey("--simple")) { basicUI = true; }

            try {
                // When argv holds a -g entry, --console starts ZPECore's console instead of the
                // editor. Otherwise any second word in args is opened as a file, so "-g
                // notes.yass" opens notes.yass, and a lone -g starts an empty editor.
                if (argv.containsKey("-g")) {
                    if (argv.containsKey("--console")) {
                        ZPECore.startConsole(args);
                        return;
                    }
                    System.out.println("Starting Editor...");

                    if (args.length > 1) {
                        ZPEEditor.StartEditor(args[1], basicUI);
                    } else {
                        ZPEEditor.StartEditor(basicUI);
                    }
                } else {
                    System.out.println("Starting Editor...");
                    ZPEEditor.StartEditor(basicUI);
                }
            } catch (Exception e) {
                // System.err is reset to the stream captured before the start attempt, then the
                // display error is printed and the process exits 1.
                System.setErr(err);
                System.err.println("Cannot initialise graphics device. Check that you have a display output and not just a command line.");
                System.exit(1);
            }

            return;
        }


        if (ZAC.equals("-h")) {

            // A value after -h selects one of the cases below. With no value, the help list is
            // printed.
            if (ZAC_value != null) {
                switch (ZAC_value.toString()) {
                    case "bytes" -> {
                        // Byte code numbers are right-aligned to three characters: 7 prints as "
                        // 7", 42 as " 42" and 120 as "120". Each name is looked up again through
                        // getByteCodes.
                        for (int b : ZPEKit.getByteCodes().keySet()) {
                            StringBuilder bx = new StringBuilder("" + b);
                            while (bx.length() < 3) {
                                bx.insert(0, " ");
                            }
                            ZPECore.print(bx + " : " + ZPEKit.getByteCodes().get(b));
                        }
                    }
                    case "commands" -> {
                        // Prints Manual's command list, then each name in DISABLED_FUNCTIONS
                        // indented by four spaces.
                        Manual.printCommands();

                        System.out.println("Disabled commands:");

                        for (String c : ZPEInstance.DISABLED_FUNCTIONS) {
                            System.out.println("    " + c);
                        }

                        System.out.println();
                        System.out.println("You can find more information on all of the built-in commands at:");
                        System.out.println("https://www.zpe.example/projects/zpe/");
                    }
                    case "functions" -> {
                        // For each instantiated predefined function, its manual header is printed.
                        // The function is then invoked with null arguments, and any exception from
                        // that call is discarded.
                        for (String s : YASSPredefinedFunctions.instantiatedCommands.keySet()) {
                            ZPEPredefinedFunction f = YASSPredefinedFunctions.getInternalFunctionInstance(s);
                            System.out.println(f.manualHeader());
                            try {
                                f.call(null, null);
                            } catch (Exception ignored) {

                            }
                        }
                    }
                    case "keywords" -> {
                        // Keywords are joined with ", " and no trailing separator: [a, b, c]
                        // prints "a, b, c".
                        String[] keywords = ZPEKit.getKeywords();
                        StringBuilder output = new StringBuilder();
                        for (int i = 0; i < keywords.length; i++) {
                            output.append(keywords[i]);
                            if (i + 1 < keywords.length) {
                                output.append(", ");
                            }
                        }
                        System.out.println(output);
                    }
                    case "config" -> {
                        /* Show the current settings for ZPE */

                        System.out.println();
                        System.out.println("The configuration file contains the following properties:");
                        System.out.println();


                        // A missing properties file is treated as an empty set, so that section
                        // prints only its heading and the constants and path sections still
                        // follow.
                        Properties p = ZPEStartup.loadProperties();
                        if (p == null) {
                            p = new Properties();
                        }
                        // Keys are padded to the longest key's length, measured on the plain text
                        // before the colour codes are added, so the colons line up. With keys A
                        // and ABCD, longest is 4 and A gets three spaces.
                        int longest = -1;
                        for (Object prop : p.keySet()) {
                            if (prop.toString().length() > longest) {
                                longest = prop.toString().length();
                            }
                        }
                        for (Object prop : p.keySet()) {
                            StringBuilder output = new StringBuilder("  " + ZPEHelperFunctions.setConsoleEffectToGreen(prop.toString()));

                            for (int i = prop.toString().length(); i < longest; i++) {
                                output.append(" ");
                            }
                            output.append(" : ").append(p.get(prop));
                            System.out.println(output);
                        }

                        System.out.println();
                        System.out.println("The constants file contains the following constants:");
                        System.out.println();

                        // The same padding rule is applied to CONSTANTS, printing each constant's
                        // value field.
                        longest = -1;
                        for (String constant : ZPEInstance.CONSTANTS.keySet()) {
                            if (constant.length() > longest) {
                                longest = constant.length();
                            }
                        }
                        for (String constant : ZPEInstance.CONSTANTS.keySet()) {
                            StringBuilder output = new StringBuilder("  " + ZPEHelperFunctions.setConsoleEffectToGreen(constant));

                            for (int i = constant.length(); i < longest; i++) {
                                output.append(" ");
                            }
                            output.append(" : ").append(ZPEInstance.CONSTANTS.get(constant).value);
                            System.out.println(output);
                        }

                        System.out.println();

                        // These paths are the values held in ZPEInstance after startup.
                        // EXECUTABLE_PATH was reduced to its parent directory in main, so this
                        // line shows a directory.
                        File exe = new File(ZPEInstance.EXECUTABLE_PATH);

                        System.out.println("The executable location for the application can be found at:");
                        System.out.println(indentText() + exe.getAbsolutePath());

                        File config = new File(ZPEInstance.CONFIGURATION_PATH);

                        System.out.println("The configuration file for the application can be found at:");
                        System.out.println(indentText() + config.getAbsolutePath());

                        File lib = new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY);

                        System.out.println("The library directory for the application can be found at:");
                        System.out.println(indentText() + lib.getAbsolutePath());

                        File plugin = new File(ZPEInstance.PLUGIN_DIRECTORY);

                        System.out.println("The plugin directory for the application can be found at:");
                        System.out.println(indentText() + plugin.getAbsolutePath());


                        System.out.println("The executable file for the application can be found at:");
                        System.out.println(indentText() + ZPEInstance.getJarExecPath());

                    }
                    case "doc" -> {
                        // doc loads the compiled file named by -f into the shared environment z
                        // and then reads z.globalFunction.functionMap. A file that cannot be
                        // opened exits 1. Without -f, the usage text prints.
                        if (argv.containsKey("-f")) {
                            String file = argv.get("-f");
                            try {
                                z.openCompiledFile(file, null);
                            } catch (Exception e) {
                                System.err.println("File could not be opened.");
                                System.exit(1);
                            }
                            System.out.println("All available function names for " + argv.get("-f") + ": ");
                            System.out.println();
                            for (String s : z.globalFunction.functionMap.keySet()) {
                                // Only PUBLIC functions are listed with their documentation.
                                if (z.globalFunction.functionMap.get(s).scope == PUBLIC) {
                                    System.out.println("[+] " + s + ":");
                                    // Each public function prints as "[+] name:", followed by the
                                    // lines that getFunctionDocumentation returns and an empty
                                    // line.
                                    for (String doc : ZPEKit.getFunctionDocumentation(z.globalFunction.functionMap.get(s))) {
                                        System.out.println(doc);
                                    }
                                    System.out.println();
                                }
                            }
                            return;
                        }
                        System.out.println("The -h doc command has the syntax:");
                        System.out.println("-h doc -f $filepath");
                    }
                    case "changes" -> System.out.println(ZPE.getChangeLog());
                    case "log" -> {
                        // The log is read from log.txt under INSTALL_PATH. When the file is
                        // absent, a notice is printed instead.
                        String path = ZPEInstance.INSTALL_PATH + "/log.txt";
                        if (new File(path).exists()) {
                            ZPECore.print(FileHelperFunctions.readFileAsString(path));
                        } else {
                            ZPECore.print("Log file not found. Ensure the log exists before trying to access it.");
                        }
                    }
                    default -> ZPE.printHelpInformation();
                }
                return;
            }
            ZPE.printHelpInformation();
            return;
        }

        /* Launches the ZPE interactive console */
        if (ZAC.equals("-i")) {
            // No value, or an empty string, starts the interactive interpreter. Any other value is
            // run as YASS source in z with no parameters.
            if (ZAC_value == null || ZAC_value.equals("")) {
                System.out.println("ZPE interactive shell");
                System.out.println();
                if (ZPEInstance.USE_SANDBOX) {
                    System.out.println("Running in file sandbox mode");
                }
                System.out.println("For help, type 'help()'");
                System.out.println("Type 'exit()' to leave the interactive mode YASS interpreter. Permission level " + ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);

                new YASSInteractiveInterpreter();
            } else {

                if (!ZPEInstance.SILENT) {
                    System.out.println("Running code: " + ZAC_value);
                }

                // CompileException exits -1 with its message. ExitHalt exits with the code in its
                // message. BreakPointHalt prints z's variables through ThrowBreakPointException. A
                // ZPERuntimeException is rethrown unchecked and ends main.
                try {
                    ZPEKit.runCode(z, ZAC_value.toString(), null);
                } catch (CompileException e) {
                    System.err.println(e.getMessage());
                    System.exit(-1);
                } catch (ZPERuntimeException e) {
                    throw new RuntimeException(e);
                } catch (ExitHalt e) {
                    System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                } catch (BreakPointHalt e) {
                    ZPE.ThrowBreakPointException(z);
                }
            }
            return;
        }

        /* Runs a file on a ZPE-PM instance */
        if (ZAC.equals("-l")) {
            // -l sends a file to a ZPE-PM server, by default at localhost:8940. Here -h is the
            // host, not help. -p changes the port, and Integer.parseInt throws
            // NumberFormatException on non-numeric text.
            if (ZAC_value != null && !ZAC_value.equals("")) {
                ZPEPMClient client = new ZPEPMClient();
                String host = "localhost";
                int port = 8940;
                boolean verbose = false;

                if (argv.containsKey("-p")) {
                    port = Integer.parseInt(argv.get("-p"));
                }
                if (argv.containsKey("-h")) {
                    host = argv.get("-h");
                }
                if (argv.containsKey("--verbose")) {
                    verbose = true;
                }

                // -t switches to the overload with a 60000 ms (60 s) timeout, and each stdout
                // chunk is printed followed by a space and the local time.
                if (argv.containsKey("-t")) {
                    int timeoutMs = 60000;
                    try {
                        client.streamFile(host, port, ZAC_value.toString(), timeoutMs, new ZPEPMClient.ZPEPMStreamListener() {
                            @Override
                            public void onStdout(String text) {
                                System.out.print(text + " " + LocalTime.now());
                                System.out.flush();
                            }

                            @Override
                            public void onStderr(String text) {
                                System.err.print(text);
                                System.err.flush();
                            }

                            @Override
                            public void onEnd(boolean ok, String error, long execMs) {
                                System.out.println();
                                if (ok) {
                                    System.exit(0);
                                }
                                System.err.println(error);
                            }
                        });
                    } catch (ConnectException e) {
                        // ConnectException is reported as a server that is probably not running on
                        // the port, and NoRouteToHostException as unreachable. Any other failure
                        // is rethrown unchecked.
                        System.out.println("Connection to " + host + ":" + port + " timed out. It is possible ZPE-PM is not running on this port.");
                    } catch (NoRouteToHostException e) {
                        System.out.println("Connection to " + host + ":" + port + " is not possible. It may not be enabled or accessible.");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    try {
                        // Without -t, the overload without a timeout is used and stdout text is
                        // passed through unchanged.
                        client.streamFile(host, port, ZAC_value.toString(), new ZPEPMClient.ZPEPMStreamListener() {
                            @Override
                            public void onStdout(String text) {
                                System.out.print(text);
                                System.out.flush();
                            }

                            @Override
                            public void onStderr(String text) {
                                System.err.print(text);
                                System.err.flush();
                            }

                            @Override
                            public void onEnd(boolean ok, String error, long execMs) {
                                System.out.println();
                                if (ok) {
                                    System.exit(0);
                                }
                                System.err.println(error);
                            }
                        });
                    } catch (ConnectException e) {
                        System.out.println("Connection to " + host + ":" + port + " timed out. It is possible ZPE-PM is not running on this port.");
                    } catch (NoRouteToHostException e) {
                        System.out.println("Connection to " + host + ":" + port + " is not possible. It may not be enabled or accessible.");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            } else {
                System.out.println("-l usage:");
                System.out.println("-l filename [-h host] [-p port]");
            }
            // A successful stream exits 0 from onEnd; everything else ends here with -1.
            System.exit(-1);
            return;
        }

        if (ZAC.equals("--man")) {
            if (ZAC_value != null) {


                // --html takes precedence over --json, and both look up the entry by the ZAC
                // value. With --json, a missing entry prints nothing. The plain form prints "No
                // manual entry found.".
                if (argv.containsKey("--html")) {
                    System.out.println(ZPEKit.getFunctionManualEntryAsHtml(ZAC_value.toString()));
                } else {
                    if (argv.containsKey("--json")) {
                        HashMap<String, String> r = Manual.getManualEntry(z, ZAC_value.toString());

                        if (r != null) {
                            ZenithJSONParser parser = new ZenithJSONParser();
                            System.out.println(parser.jsonEncode(r));
                        }
                    } else {

                        HashMap<String, String> r = Manual.getManualEntry(z, ZAC_value.toString());

                        if (r == null) {
                            ZPECore.print("No manual entry found.");
                            return;
                        }

                        // A return_type entry is appended to the header as " -> type": a header
                        // "f(x)" with return_type "number" prints "f(x) -> number".
                        String returnType = r.containsKey("return_type") ? " -> " + r.get("return_type") : "";
                        Manual.manualPrint(r.get("header") + returnType, r.get("entry"), r.get("permission_level"));
                    }
                }
                return;
            }
            System.out.println("The --man ZAC has the following syntax:");
            System.out.println("--man $command_name");
        }

        /* Launches a ZENServer or a ZENClient on a port, with an optional host */
        if (ZAC.equals("-n")) {
            // The port is the -n value, or "6001" when the map stores null for it. Without -h this
            // process becomes a ZENServer, and with -h a ZENClient connecting to that host.
            if (argv.containsKey("-n")) {
                String port = argv.get("-n");
                String file = null;
                if (port == null) {
                    port = "6001";
                }
                boolean server = !argv.containsKey("-h");
                String host;
                if (server) {
                    String password = null;
                    int p = ZPEInstance.USER_DEFINED_PERMISSION_LEVEL;

                    // -level is read again here so the server gets it, unless
                    // PERMISSION_LEVEL_LOCKED blocks it as it does the global setting.
                    if (argv.containsKey("-level") && !ZPEInstance.PERMISSION_LEVEL_LOCKED) {
                        String t = argv.get("-level");
                        if (HelperFunctions.isNumeric(t)) {
                            p = (int) Math.floor(HelperFunctions.stringToDouble(t));
                        } else {
                            System.out.println("The $permission_level argument must be numeric.");
                        }
                    }


                    // -k sets the password passed to Start. Without it, null is passed after
                    // printWarning shows the plain-text warning.
                    if (argv.containsKey("-k")) {
                        password = argv.get("-k");
                    } else {
                        try {
                            ZPECore.printWarning("You are opening a new ZENServer instance without a password. Any communication between ZENClients will be in plain text.");
                        } catch (ZPERuntimeException e) {
                            System.out.println("The server will not start as a result of this.");
                        }
                    }

                    // -f names a file that Start receives for prepending to requests. It is used
                    // only when the file exists, and a missing file is passed as null without a
                    // message.
                    if (argv.containsKey("-f") && new File(argv.get("-f")).exists()) {
                        file = argv.get("-f");
                        System.out.println("Prepending file " + file + " to server requests.");
                    }

                    // With SERVER_AUTO_UPDATE on and an update available, runUpdate runs before
                    // the server opens. An exception from the update is ignored and startup
                    // continues.
                    if (ZPEInstance.SERVER_AUTO_UPDATE) {
                        if (ZPEUpdater.getInstance().isUpdateAvailable()) {
                            try {
                                ZPEUpdater.getInstance().runUpdate(false);
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    System.out.println("Opening ZENServer on port " + port + " on " + InetAddress.getLocalHost());
                    ZENServer s = new ZENServer();
                    // stringToInteger converts the port text, and Start receives the level p, the
                    // password or null, and the prepend file or null.
                    s.Start(HelperFunctions.stringToInteger(port), p, password, file);
                } else {
                    host = argv.get("-h");
                    ZENClient client;
                    // The client gets a fresh ZPERuntimeEnvironment at the user-defined level
                    // rather than the shared z. -k selects the constructor that also takes a key.
                    if (argv.containsKey("-k")) {
                        client = new ZENClient(host, argv.get("-k"), HelperFunctions.stringToInteger(port), new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL));
                    } else {
                        client = new ZENClient(host, HelperFunctions.stringToInteger(port), new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL));
                    }
                    // -r sends one command. A non-null result is printed and exits 0, a null
                    // result prints "Failure." and exits 1, and any exception prints its message
                    // and exits 1. Without -r the client opens a persistent connection.
                    if (argv.containsKey("-r")) {
                        try {
                            String cmd = argv.get("-r");
                            client.openConnection();
                            Object result = client.sendZPECommand(cmd);
                            if (result != null) {
                                System.out.println(result);
                                System.exit(0);
                            } else {
                                System.out.println("Failure.");
                                System.exit(1);
                            }
                        } catch (Exception e) {
                            System.err.println(e.getMessage());
                            System.exit(1);
                        }
                    } else {
                        client.openPersistentConnection();
                    }
                }
            } else {
                System.err.println("No port number specified.");
                System.out.println("The -n ZAC has the following syntax:");
                System.out.println("-n $port [-level $permissions] [-k $key]");
                System.out.println("-n $port -h $host [-k $k]");
            }
            return;
        }

        if (ZAC.equals("-o")) {
            // With no hash, -o lists the online files as "name => hash" lines; with one, it
            // downloads that file. With -f, downloading still happens but the code is not printed.
            if (ZAC_value == null) {
                try {
                    // Each listed item is cast to ZPEMap and printed as "name => hash". Any
                    // failure, including a cast failure, prints one connection error.
                    ZPEList list = ZPEOnline.listAllFiles();
                    StringBuilder output = new StringBuilder();
                    for (Object item : list) {
                        ZPEMap map = (ZPEMap) item;
                        output.append(map.get(new ZPEString("name"))).append(" => ").append(map.get(new ZPEString("hash"))).append(System.lineSeparator());
                    }
                    System.out.println(output);
                } catch (Exception e) {
                    System.err.println("There was an error connecting to ZPE Online.");
                }
            } else {
                String hash = argv.get("-o");
                try {
                    Map<String, String> output = ZPEOnline.downloadAndCompileLibraryFile(hash);
                    if (!argv.containsKey("-f")) {
                        System.out.println(output.get("code"));
                    }
                } catch (Exception e) {
                    System.err.println("There was an error connecting to ZPE Online.");
                }
            }
            return;
        }

        if (ZAC.equals("-p")) {

            // port stays -1 when no value is given, so the BindException handler can tell a start
            // on the default port apart and report 8940. -v sets an integer verbosity, parsed with
            // Integer.parseInt.
            int port = -1;
            int verbosity = 0;

            if (argv.containsKey("-v")) {
                verbosity = Integer.parseInt(argv.get("-v"));
            }


            try {
                if (ZAC_value != null) {
                    // A non-numeric port makes parseInt throw NumberFormatException. The general
                    // handler below catches it, prints the failure and exits 1.
                    port = Integer.parseInt(ZAC_value.toString());
                    ZPEPMServer.start(port, verbosity);
                } else {
                    ZPEPMServer.start(verbosity);
                }
            } catch (BindException e) {
                if (port == -1) {
                    port = 8940;
                }
                System.err.println("Failed to start the ZPE-PM Server. The port " + port + " is already in use.");
                System.exit(1);
            } catch (Exception e) {
                System.err.println("Failed to start the ZPE-PM Server.");
                System.err.println(e.getMessage());
                System.exit(1);
            }
            return;
        }

        if (ZAC.equals("-q")) {
            // -q uses the same headless check and messages as -g, exiting 1, before it opens the
            // CommandWindow.
            if (ZPEHelperFunctions.isHeadless()) {
                if (ZPEHelperFunctions.isNativeImage())
                    System.err.println("This application cannot be run because graphical interfaces are not supported on ZPE Native.");
                else
                    System.err.println("This application cannot be run because it is being run in a headless (non-GUI supporting) environment.");
                System.exit(1);
            }

            CommandWindow c = new CommandWindow();
            c.setVisible(true);
            return;
        }

        // -d and -r share this path. -d runs z.debug on a port, and -r interprets the code
        // directly or goes through the ZPEC cache.
        if (ZAC.equals("-d") || ZAC.equals("-r")) {
            if (ZAC_value != null) {

                // --use_zpe_events sets the global USE_ZPE_EVENTS flag, which z.debug also
                // receives as an argument.
                if (argv.containsKey("--use_zpe_events")) {
                    ZPEInstance.USE_ZPE_EVENTS = true;
                }

                String code = "";
                String sha1 = "";
                boolean useCache = false;
                boolean debugging = ZAC.equals("-d");

                String filepath = ZAC_value.toString();


                // URLs skip the file checks and are read into code, which then runs in place of a
                // file.
                boolean url = filepath.startsWith("http://") || filepath.startsWith("https://");
                if (!url) {
                    File q = new File(ZAC_value.toString());

                    // Only local scripts set SCRIPT_PATH and SCRIPT_DIRECTORY, and they are set
                    // before the existence check. getParent returns null for a bare name such as
                    // app.yass.
                    ZPEInstance.SCRIPT_PATH = q;
                    ZPEInstance.SCRIPT_DIRECTORY = q.getParent();

                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File " + q + "  not found.");
                        System.exit(-1);
                    }
                } else {
                    // For URLs, readString fetches the whole body into code before anything runs.
                    code = HelperFunctions.readString(ZAC_value.toString());
                }
                // The -args words become ZPEString parameters in the same order.
                ZPEString[] params = new ZPEString[program_arguments.size()];
                for (int i = 0; i < program_arguments.size(); i++) {
                    params[i] = new ZPEString(program_arguments.get(i));
                }

                try {
                    ZPEType out;
                    if (debugging) {
                        // The debugger uses port 45678 unless -port gives another, and the
                        // override is logged. Local debug sources are read as UTF-8.
                        int debugPort = 45678;
                        if (argv.containsKey("-port")) {
                            debugPort = HelperFunctions.stringToInteger(argv.get("-port"));
                            ZPECore.log("Starting debug with " + debugPort);
                        }
                        if (!url) {
                            code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                        }
                        out = z.debug(code, params, ZPEInstance.USE_ZPE_EVENTS, debugPort);
                    } else {
                        // Outside debugging, with USE_ZPEC set, local files go through
                        // runOrCacheFile, which receives the path rather than the source. URLs are
                        // interpreted from the fetched text.
                        if (ZPEInstance.USE_ZPEC && !url) {
                            out = z.runOrCacheFile(filepath, params);
                        } else {
                            if (!url) {
                                code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                            }
                            out = z.interpret(code, params);
                        }
                    }

                    // A non-null result whose text is not empty is printed as "Returned: value".
                    if (out != null && !out.toString().isEmpty()) {
                        System.out.println("Returned: " + out);
                    }
                } catch (ExitHalt e) {
                    // ExitHalt ends the process with its code. A BreakPointHalt is reported only
                    // under -d, through ZPEHelperFunctions.throwBreakPointException. Runtime
                    // errors print their message. Other exceptions print their message, preceded
                    // by the stack frames when ERROR_LEVEL is 3 or more.
                    System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                } catch (BreakPointHalt e) {
                    if (debugging) {
                        ZPEHelperFunctions.throwBreakPointException(z);
                    }
                } catch (ZPERuntimeException e) {
                    ZPECore.printError(e.getMessage());
                } catch (Exception e) {
                    if (ZPEInstance.ERROR_LEVEL >= 3) {
                        StringBuilder s = new StringBuilder();
                        for (StackTraceElement stackO : e.getStackTrace()) {
                            s.append(stackO.toString()).append("\n");
                        }
                        ZPECore.printError(s.toString());
                    }
                    ZPECore.printError(e.getMessage());
                }
                return;
            }
            System.out.println("The " + ZAC + " ZAC has the following syntax:");
            System.out.println(ZAC + " $filepath [-args $args]");
            return;
        }

        /* View code as a string */
        if (ZAC.equals("-s")) {
            if (ZAC_value != null) {
                File q = new File(ZAC_value.toString());
                if (!q.exists() || q.isDirectory()) {
                    System.err.println("File not found.");
                    System.exit(-1);
                }
                String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                // With -c the source is printed after cleanUpString. Otherwise each token from
                // parseToString is printed followed by a space, all on one line.
                if (argv.containsKey("-c")) {
                    System.out.println(ZPEKit.cleanUpString(code));
                } else {

                    for (String s : ZPEKit.parseToString(code)) {
                        System.out.print(s + " ");
                    }

                }
                return;
            }
            System.out.println("The -s ZAC has the following syntax:");
            System.out.println("-s $filepath [-c $clean_up]");
            return;
        }

        if (ZAC.equals("-t")) {
            if (ZAC_value != null) {
                File q = new File(ZAC_value.toString());
                if (!q.exists() || q.isDirectory()) {
                    System.err.println("File " + args[1] + " not found.");
                    System.exit(-1);
                }
                // The source is read as UTF-8 and getCodeTree's result is printed under a heading
                // naming the file. A compile or runtime error during tree building prints a single
                // error line instead.
                String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                try {
                    System.out.println("Parse tree for " + q.getName() + ":");
                    System.out.println(ZPEKit.getCodeTree(code));
                } catch (CompileException | ZPERuntimeException e) {
                    System.err.println("Compilation error when trying to compile the code. Tree could not be generated.");
                }
                return;
            }
            System.out.println("The -t ZAC has the following syntax:");
            System.out.println("-t $filepath");
            return;
        }

        /* Open a file in YASS Unfold */
        if (ZAC.equals("-u")) {
            if (ZAC_value != null) {

                try {
                    // --html makes unfold return HTML rather than console text. Any exception is
                    // logged and reported as a YASS Unfold failure.
                    boolean asHtml = argv.containsKey("--html");

                    if (!new File(ZAC_value.toString()).exists()) {
                        System.err.println("File does not exist.");
                    }

                    String file = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                    ZPECore.print(ZPEKit.unfold(file, asHtml));

                } catch (Exception e) {
                    ZPECore.log(e.getMessage());
                    System.err.println("YASS Unfold failure. Check that the file exists.");
                }
                return;
            }
            System.out.println("The -u ZAC has the following syntax:");
            System.out.println("-u $filepath [--html]");
            return;
        }

        if (ZAC.equals("--version")) {
            // --json emits one object of version fields and returns. The build field parses
            // getBuildVersion with Integer.valueOf, so a non-numeric build string would throw
            // NumberFormatException here.
            if (argv.containsKey("--json")) {

                ZenithJSONParser parser = new ZenithJSONParser();
                ZPEMap props = new ZPEMap();
                props.put(new ZPEString("name"), new ZPEString(ZPECore.getVersionName()));
                props.put(new ZPEString("version"), new ZPEString(ZPECore.getVersionNumber()));
                props.put(new ZPEString("date"), new ZPEString("June 2026"));
                props.put(new ZPEString("major_version"), new ZPEString("1.14"));
                props.put(new ZPEString("minor_version"), new ZPEString("6"));
                props.put(new ZPEString("build"), new ZPENumber(Integer.valueOf(ZPECore.getBuildVersion())));
                props.put(new ZPEString("build_date"), new ZPEString(ZPECore.getBuildDate()));
                props.put(new ZPEString("build_time"), new ZPEString(ZPECore.getBuildTime()));
                props.put(new ZPEString("parser_version"), new ZPEString("1.5"));
                props.put(new ZPEString("zpe-pm_version"), new ZPEString("1.0"));
                props.put(new ZPEString("zpe_cli_version"), new ZPEString("1.8.1"));
                props.put(new ZPEString("yass_version"), new ZPEString("YASS 26.4"));
                props.put(new ZPEString("zen_version"), new ZPEString("20"));
                System.out.println(parser.jsonEncode(props));

                return;
            } else if (argv.containsKey("--major")) {
                System.out.println("1.14");
            } else if (argv.containsKey("--minor")) {
                System.out.println("6");
            } else {
                String nativeInfo = "";

                if (ZPEHelperFunctions.isNativeImage()) {
                    nativeInfo = " Extreme (Native Image)";
                }

                System.out.print("ZPE Programming Environment" + nativeInfo + " version " + ZPEHelperFunctions.setConsoleEffectToCyan(ZPECore.getVersionNumber()) + " \"" + ZPEHelperFunctions.setConsoleEffectToItalic(ZPECore.getVersionName()) + "\" " + ZPECore.getVersionDate() + " [" + ZPECore.getBuildDate() + " @ " + ZPECore.getBuildTime() + "]");


                if (argv.containsKey("--verbose")) {
                    HelperFunctions.printBlankLines(2);

                    System.out.println("ZPE CLI version                        : 1.8.1");
                    System.out.println("YASS syntax version                    : YASS 26.4 (2026)");
                    System.out.println("LAME                                   : " + LAMEX3.VERSION);
                    System.out.println("ZPE-PM                                 : 1.0");
                    System.out.println("Package version major                  : 1.14");
                    System.out.println("Package version minor                  : 6");
                    System.out.println("Package build version                  : " + ZPECore.getBuildVersion());
                    System.out.println("Package build date/time                : " + ZPECore.getBuildDate() + " @ " + ZPECore.getBuildTime());
                    System.out.println("Runtime version name                   : St Andrewgate");
                    System.out.println("Runtime date                           : " + "June 2026");
                    System.out.println("ZEN version                            : 20");
                    System.out.println("ZPE-PM version                         : 1.0");
                    System.out.println("Zenith Parsing Engine version          : 1.5");
                    System.out.println(System.getProperty("java.version"));
                    System.out.println(System.getProperty("java.vendor"));
                    System.out.println(System.getProperty("java.home"));

                }

                HelperFunctions.printBlankLines(2);
            }

            // Every --version form except --json ends here with status 0. --json returns from main
            // instead.
            System.exit(0);
            return;
        }

        if (ZAC.equals("-w")) {
            if (ZAC_value != null) {
                File q = new File(ZAC_value.toString());

                // -w records the page as the current script before checking that it exists. A
                // missing file or a directory exits -1.
                ZPEInstance.SCRIPT_PATH = q;
                ZPEInstance.SCRIPT_DIRECTORY = q.getParent();

                if (!q.exists() || q.isDirectory()) {
                    System.err.println("File not found.");
                    System.exit(-1);
                }

                ZENWebParser webParser = new ZENWebParser(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);


                // With -o, the page is parsed to an IAST, wrapped as a YASSExecutablePage and
                // saved to the -o path. --execute loads a saved page from the given path and runs
                // its structure. Otherwise the page source is parsed and rendered directly.
                // Failures in the first two forms are rethrown unchecked.
                if (argv.containsKey("-o")) {

                    try {
                        String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                        IAST res = webParser.parseToIAST(code);

                        YASSExecutablePage page = new YASSExecutablePage(res);

                        YASSExecutablePage.save(page, argv.get("-o"));

                        System.out.println("YASS Web Page compiled to YASS Executable Page and saved to " + argv.get("-o") + " successfully.");

                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                } else {

                    if (argv.containsKey("--execute")) {

                        try {
                            YASSExecutablePage f = YASSExecutablePage.load(ZAC_value.toString());
                            System.out.println(webParser.runCompiledWebpage(f.getStructure(), new HashMap<>()));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                    } else {
                        String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                        System.out.println(webParser.parse(code, new HashMap<>()));
                    }

                }

            } else {
                System.out.println("The -w ZAC has the following syntax:");
                System.out.println("-w $filepath [-o $output_file] [--execute]");
            }
            // Every -w path that gets here, including the usage text, ends with status 0.
            System.exit(0);
            return;
        }


        if (ZAC.equals("--plugins")) {

            // --vet exits before the listing. A file that fails to load as a ZPELibrary exits 0
            // with a message, and only plugins reach the vetter. An untrusted file's Plugin class
            // is looked up but neither initialised nor constructed, so none of its code runs.
            if (ZAC_value != null && argv.containsKey("--vet")) {

                Path path = Path.of(ZAC_value.toString());
                boolean trustedPlugin = ZPEPluginManager.isTrustedPluginJar(path.toFile());

                try {
                    boolean valid = trustedPlugin
                            ? ZPEPluginManager.loadPlugin(path.toFile(), trustedPlugin) instanceof ZPELibrary
                            : ZPELibrary.class.isAssignableFrom(Class.forName("Plugin", false,
                                    URLClassLoader.newInstance(new URL[]{path.toUri().toURL()})));
                    if (!valid) {
                        System.out.println("The plugin " + path.getFileName() + " is not a valid plugin.");
                        System.out.println();
                        System.exit(0);
                    }
                } catch (Exception e) {
                    System.out.println("The plugin " + path.getFileName() + " is not a valid plugin.");
                    System.out.println();
                    System.exit(0);
                }


                ZPEPluginVetter vetter = new ZPEPluginVetter();
                ZPEPluginVetter.VetReport report = vetter.vet(path);


                System.out.println();
                System.out.println();
                System.out.println("Plugin Vet Report");
                System.out.println("File: " + report.getJarPath());
                System.out.println("SHA-256: " + report.getSha256());

                if (trustedPlugin) {
                    System.out.println("Result: This plugin is signed and trusted.");

                } else {
                    System.out.println("Result: " + report.getResult());
                }

                System.out.println();
                System.out.println("Display full results [y/n]?");
                String res = ZPECore.readLine();

                if (res.equalsIgnoreCase("y")) {
                    System.out.println();
                    for (ZPEPluginVetter.VetFinding finding : report.getFindings()) {
                        System.out.println("[" + finding.getSeverity() + "] " + finding.getOwner() + " in " + finding.getClassName() + "::" + finding.getMethodName() + " - " + finding.getMessage());
                    }
                    System.out.println();
                }
                System.out.println();
                System.exit(0);
            }


            // Outside --vet there are three outputs: a plain list with a green marker for names in
            // getTrustedPlugins, a text block per plugin with --info, or, with --info and --json,
            // a map filled here and printed once after the count.
            boolean info = argv.containsKey("--info");
            boolean json = argv.containsKey("--json");

            ZPEMap outerMap = new ZPEMap();

            if (!info) {
                System.out.println();
                System.out.println("All plugins are listed below:");
                System.out.println();
            }

            // traverseDirectory runs over PLUGIN_DIRECTORY before IMPORTED_PLUGINS is read, and
            // the keys of that map are the names listed below.
            ZPEPluginManager.traverseDirectory(ZPEInstance.PLUGIN_DIRECTORY);

            // Plugins are matched against getTrustedPlugins by their key in IMPORTED_PLUGINS.
            List<String> trustedPlugins = Arrays.asList(ZPEPluginManager.getTrustedPlugins());

            for (String plugin : ZPEPluginManager.IMPORTED_PLUGINS.keySet()) {

                if (!info) {
                    if (trustedPlugins.contains(plugin)) {
                        System.out.println(plugin + ZPEHelperFunctions.setConsoleEffectToGreen(" (Trusted Plugin)"));
                    } else {
                        System.out.println(plugin);
                    }
                } else {

                    if (json) {
                        ZPEMap pluginInfo = new ZPEMap();

                        ZPELibrary l = ZPEPluginManager.IMPORTED_PLUGINS.get(plugin);
                        boolean trusted = trustedPlugins.contains(plugin);

                        // Each JSON entry holds the trust flag, name, version, three platform
                        // flags and the function and object names. A plugin that reports null maps
                        // gets empty lists.
                        pluginInfo.put("trusted", trusted);
                        pluginInfo.put("name", l.getName());
                        pluginInfo.put("version", l.getVersionInfo());

                        pluginInfo.put("supports_linux", l.supportsLinux());
                        pluginInfo.put("supports_macos", l.supportsMacOs());
                        pluginInfo.put("supports_windows", l.supportsWindows());

                        ZPEList functions = new ZPEList();
                        if (l.getFunctions() != null) {
                            functions.addAll(l.getFunctions().keySet());
                        }

                        ZPEList objects = new ZPEList();
                        if (l.getObjects() != null) {
                            objects.addAll(l.getObjects().keySet());
                        }

                        pluginInfo.put("functions", functions);
                        pluginInfo.put("objects", objects);

                        outerMap.put(plugin, pluginInfo);

                    } else {
                        ZPELibrary l = ZPEPluginManager.IMPORTED_PLUGINS.get(plugin);
                        boolean trusted = trustedPlugins.contains(plugin);

                        System.out.println();
                        System.out.println(plugin);
                        if (trusted) {
                            System.out.println("Trusted Plugin");
                        } else {
                            System.out.println("Standard Plugin");
                        }
                        System.out.println("Version: " + l.getVersionInfo());
                        System.out.println("Supports Linux: " + l.supportsLinux());
                        System.out.println("Supports MacOS: " + l.supportsMacOs());
                        System.out.println("Supports Windows: " + l.supportsWindows());

                        ZPEList functions = new ZPEList();

                        // The Functions and Objects headings are printed only when the plugin
                        // reports at least one entry, so null or empty maps print nothing.
                        if (l.getFunctions() != null && !l.getFunctions().isEmpty()) {
                            System.out.println("Functions:");
                            for (String function : l.getFunctions().keySet()) {
                                System.out.println("  " + function);
                            }
                        }

                        ZPEList objects = new ZPEList();

                        if (l.getObjects() != null && !l.getObjects().isEmpty()) {
                            System.out.println("Objects:");
                            for (String object : l.getObjects().keySet()) {
                                System.out.println("  " + object);
                            }
                        }
                    }

                }

            }

            // With no plugins the process exits 0 here, so --info --json prints no JSON in that
            // case.
            if (ZPEPluginManager.IMPORTED_PLUGINS.isEmpty()) {
                System.out.println("0 plugins have been imported.");
                System.out.println();
                System.exit(0);
            }

            System.out.println();
            System.out.println(ZPEPluginManager.IMPORTED_PLUGINS.size() + " plugins have been imported.");
            System.out.println();

            if (info && json) {
                ZenithJSONParser parser = new ZenithJSONParser();
                String s = parser.jsonEncode(outerMap);

                try {
                    // beautify formats the encoded JSON with indent level 0. If it throws
                    // BreakPointHalt, the unformatted string is printed instead.
                    System.out.println(ZPEHelperFunctions.beautify(new ZPEString(s), 0));
                } catch (BreakPointHalt e) {
                    System.out.println(s);
                }
            }

        } else if (ZAC.equals("--properties")) {

            // A missing properties file ends with status 1. Otherwise the loaded Properties is
            // read and, when a value is set, written back whole.
            Properties p = ZPEStartup.loadProperties();


            if (p == null) {
                System.err.println("Properties file does not exist. Please run ZPE configuration to create it.");
                System.exit(1);
            }

            String key = "";

            // -k alone, -v alone or both select single-property mode. -v without -k exits 1, and
            // -k without -v prompts for a value. An empty value means read: "--properties -k X"
            // with an empty answer prints X's current value, shown as "null" when X is unset.
            if (argv.containsKey("-k") || argv.containsKey("-v")) {
                if (argv.containsKey("-k")) {
                    key = argv.get("-k");
                } else {
                    System.err.println("No -k argument given.");
                    System.exit(1);
                }

                String value;

                if (argv.containsKey("-v")) {
                    value = argv.get("-v");
                } else {
                    value = ZPECore.readLine("Please insert a value for the property " + key + ".");
                }

                if (!value.isEmpty()) {
                    // A non-empty value is set and the whole property set is stored to
                    // CONFIGURATION_PATH, replacing the file's contents. A write failure exits 1.
                    p.setProperty(key, value);
                    try {
                        OutputStream output = new FileOutputStream(ZPEInstance.CONFIGURATION_PATH);
                        p.store(output, null);
                        System.out.println("Value for " + key + " is set to " + value);
                    } catch (Exception e) {
                        System.err.println("Failed to write the properties file. Please ensure that " + ZPEInstance.CONFIGURATION_PATH + " is writeable by ZPE.");
                        System.exit(1);
                    }
                } else {
                    System.out.println("The value for the property \"" + key + "\" is \"" + p.getProperty(key) + "\"");
                }

            } else {

                // Without -k or -v, the configuration path is printed, followed by each key and
                // value.
                System.out.println(ZPEInstance.CONFIGURATION_PATH);
                System.out.println("All set properties:");
                System.out.println();
                for (Object prop : p.keySet()) {
                    System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen(prop.toString()) + " : " + p.get(prop));
                }
                System.out.println();

            }
            System.exit(0);
            return;
        }

        if (ZAC.equals("--install")) {

            Properties main_properties = ZPEStartup.loadProperties();
            // A first install has no settings yet, so the defaults are written first.
            if (main_properties == null) {
                ZPEStartup.writeDefaultProperties();
                main_properties = ZPEStartup.loadProperties();
            }

            // The library step runs only when HAS_INSTALLED_LIBRARY is absent or "false" and
            // stdLib.yex is not in LIBRARY_IMPORT_DIRECTORY. The flag is set to true before the
            // prompts and again on failure, and the properties are saved whether or not prompting
            // happened, so a later --install skips this step.
            if (main_properties.getProperty("HAS_INSTALLED_LIBRARY", "false").equals("false") && !new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY + "stdLib.yex").exists()) {
                if (ZPECore.programArguments.length != 0 || ZPECore.IGNORE_STARTUP) {
                    try {
                        main_properties.setProperty("HAS_INSTALLED_LIBRARY", "true");

                        // Only an exact "y" accepts. "Y" or "yes" skip the step, for both the
                        // library and the plugin questions.
                        if (ZPECore.readLine("Would you like to add the standard library to the install?").equals("y")) {
                            ZPEInstaller.installStandardLibrary();
                        }

                        if (ZPECore.readLine("Would you like to add the trusted plugins to the install?").equals("y")) {
                            ZULEPackageManager.installDefaultPlugins(true);
                        }


                    } catch (Exception e) {
                        main_properties.setProperty("HAS_INSTALLED_LIBRARY", "true");
                        System.err.println("Standard Library could not be compiled.");
                    }


                }
                try {
                    HelperFunctions.saveProperties(main_properties, ZPEInstance.CONFIGURATION_PATH, "This is a list of ZPE properties and can be modified to change ZPE settings.");
                } catch (Exception e) {
                    ZPECore.printError("Startup properties could not be saved correctly.");
                }

            }

            // installZPE runs on every --install, whether or not the library step ran.
            ZPEInstaller.installZPE();
            return;
        }

        if (ZAC.equals("--tools")) {
            // --tools without a name prints usage and exits 0. A name other than plugin_validator
            // falls through the switch and returns with no output.
            if (ZAC_value == null) {
                System.out.println("The --tools ZAC has the following syntax:");
                System.out.println("--tools plugin_validator");
                System.exit(0);
            }

            switch (ZAC_value.toString()) {
                case "plugin_validator" -> {


                    System.out.println("Welcome to the ZPE Plugin Validator");
                    System.out.println("This tool will validate a plugin for ZPE and determine if it is a trusted plugin or not.");
                    System.out.println("Please enter the path to the plugin you would like to validate.");
                    System.out.println("The path should be relative to the current directory.");
                    // The entered path is resolved against the working directory. A missing path
                    // prints an error, and getLibrary is still called on it.
                    String path = new File(ZPECore.readLine()).getAbsolutePath();

                    if (!new File(path).exists()) {
                        System.err.println("The specified path does not exist.");
                    }

                    System.out.println("Validating plugin at " + path);

                    // getLibrary's code selects the message: 2 prints the trusted-plugin line, 1
                    // loaded but not trusted, 0 a load failure, and any other value an unknown
                    // error. All four outcomes exit 0.
                    int result = ZPEPluginManager.getLibrary(new File(path));

                    if (result == 1) {
                        System.out.println("The plugin is plugin loaded correctly but is not a trusted plugin.");
                    } else if (result == 2) {
                        System.out.println("The plugin is trusted plugin.");
                    } else if (result == 0) {
                        System.out.println("The plugin was not loaded correctly.");
                    } else {
                        System.out.println("An unknown error occurred.");
                    }

                    System.exit(0);

                }
            }

            return;
        }

        if (ZAC.equals("--zule")) {

            if (ZAC_value == null) {
                System.out.println("The --zule ZAC has the following syntax:");
                System.out.println("--zule list");
                System.out.println("--zule install $file [-d $zpe_directory]");
                System.out.println("--zule install --plugins");
                System.exit(0);
            }

            String n = ZAC_value.toString();

            // install reads its target by position from args[2], not from argv: "--zule install
            // foo" installs foo, and "--zule install --plugins" installs the default plugins. With
            // no third word, the index error is caught, "Error within vector install" is printed
            // and the status is 1.
            if (n.equals("install")) {
                try {
                    n = args[2];
                    if (n.equals("--plugins")) {
                        System.out.println("Searching the main repository...");
                        ZULEPackageManager.installDefaultPlugins(true);
                    } else {
                        System.out.println("Searching the main repository...");
                        ZULEPackageManager.install(n);
                    }
                    System.exit(0);
                } catch (Exception e) {
                    System.err.println("Error within vector " + n);
                    System.exit(1);
                }
            } else if (n.equals("list")) {
                // list prints the repository listing, and runtime or JSON errors print one failure
                // line. A word other than install or list returns with no output.
                try {
                    ZULEPackageManager.list();
                } catch (ZPERuntimeException | MalformedJSONException e) {
                    System.err.println("ZULE Packages could not be listed.");
                }
                System.out.println();
            }

            return;
        }

        if (ZAC.equals("--configure")) {
            // --configure writes the default properties through ZPEStartup and returns.
            ZPEStartup.writeDefaultProperties();
            return;
        }

        if (ZAC.equals("--update")) {
            boolean force = argv.containsKey("--force");
            boolean nightly = argv.containsKey("--nightly");

            // checkForUpdate receives the --nightly flag. Without --force and with no update, the
            // latest and current versions are printed and the process exits 0.
            ZPEUpdater.getInstance().checkForUpdate(nightly);
            if (!force && !ZPEUpdater.getInstance().isUpdateAvailable()) {
                System.out.println("No updates are available at this time.");
                System.out.println("The latest release version is " + ZPEUpdater.getInstance().getUpdateVersionNumber() + " (" + ZPEUpdater.getInstance().getUpdateVersionName() + ") and you are running " + ZPECore.getVersionNumber() + " (" + ZPECore.getVersionName() + ").");
                System.exit(0);
            } else {
                // --force prompts even when no newer version was found, showing what the updater
                // reports. A non-empty name is wrapped in quotes, so name X gives ' ("X")' after
                // the number.
                if (force) {
                    String name = ZPEUpdater.getInstance().getUpdateVersionName();
                    String number = ZPEUpdater.getInstance().getUpdateVersionNumber();
                    if (!name.isEmpty()) {
                        name = " (\"" + name + "\")";
                    }
                    System.out.println("Version " + number + name + " is available to download.");
                    System.out.println("Would you like to download this version of ZPE? Type y to update or anything else to quit.");
                } else {
                    if (ZPEUpdater.getInstance().isUpdateAvailable()) {
                        String name = ZPEUpdater.getInstance().getUpdateVersionName();
                        String number = ZPEUpdater.getInstance().getUpdateVersionNumber();
                        if (!name.isEmpty()) {
                            name = " (\"" + name + "\")";
                        }
                        System.out.println("There is an update available for ZPE. Version " + number + name + " is now available to download.");
                        System.out.println("You are currently running version 1.14.6." + ZPECore.getBuildVersion() + " (St Andrewgate).");
                        System.out.println("Would you like to update? Type y to update or anything else to quit.");
                    }
                }

            }

            InputStreamReader converter = new InputStreamReader(System.in);
            BufferedReader in = new BufferedReader(converter);
            // The answer is read directly from System.in. Only an exact "y" runs the update, which
            // prints the banner again and exits 0, or prints the error and exits 1. Any other
            // answer returns without updating.
            String answer = in.readLine();

            if (answer.equals("y")) {
                try {
                    ZPEUpdater.getInstance().runUpdate(nightly);
                    System.out.println("ZPE has been updated successfully.");

                    ZPE.printIntroduction(new String[]{});
                    System.exit(0);
                } catch (Exception e) {
                    System.err.println("An error occurrences while trying to update. Please check https://www.zpe.example/system-status/to see if the ZPE Updater service is running and then try again later.");
                    System.out.println(e.getMessage());
                    System.exit(1);
                }
            }
            return;
        }

        if (ZAC.equals("--log")) {
            // --log prints log.txt from getInstallPath, read as UTF-8, and prints nothing when the
            // file is absent.
            String fileName = ZPEInstance.getInstallPath() + "/log.txt";
            if (new File(fileName).exists()) {
                String log = FileHelperFunctions.readFileAsString(fileName, "utf-8");
                System.out.println(log);
            }
            return;
        }

        if (ZAC.equals("--zpec")) {
            System.out.println("ZPE Performance Enhanced Cache tools");
            System.out.println();
            // --zpec without a subcommand prints usage and exits 0. list prints each name from
            // listCaches, or a notice when there are none, and purge clears them. Both exit 0, and
            // any other word returns.
            if (ZAC_value == null) {
                System.out.println("The --zpec ZAC has the following syntax:");
                System.out.println("--zpec list");
                System.out.println("--zpec purge");
                System.out.println();
                System.exit(0);
            }
            if (ZAC_value.toString().equals("list")) {
                System.out.println("ZPEC Caches:");
                System.out.println();
                int count = 0;
                for (String cache : ZPEPerformanceEnhancedCache.listCaches()) {
                    System.out.println(cache);
                    count++;
                }
                if (count == 0) {
                    System.out.println("No ZPEC caches are currently installed.");
                }
                System.out.println();
                System.exit(0);
            } else if (ZAC_value.toString().equals("purge")) {
                ZPEPerformanceEnhancedCache.purge();
                System.out.println("ZPEC caches have been purged.");
                System.out.println();
                System.exit(0);
            }
            return;
        }

        /* Runs a ZPE/YASS (*.yex) file */
        if (!ZAC.startsWith("-")) {

            // A first word without a leading dash is a script path. A first word with a dash that
            // matches no mode above reaches the end of main with no output. SCRIPT_PATH and
            // SCRIPT_DIRECTORY are set before the existence check, and a missing path or a
            // directory exits -1.
            File f = new File(ZAC);
            ZPEInstance.SCRIPT_PATH = f;
            ZPEInstance.SCRIPT_DIRECTORY = f.getParent();

            if (!f.exists() || f.isDirectory()) {
                System.err.println("File could not be found");
                System.exit(-1);
            }

            // Script arguments are the words after the file name that are neither flags nor the
            // value of -k, -level or --error (the next word, as generateArgumentMap reads it; --error
            // is no longer in argv here), wherever they stand. For example,
            // "app.yex a b -k secret --silent" gives params ["a", "b"].
            String passcode = null;

            // The -k value, or null, is the first passcode that runApplication is given.
            if (argv.containsKey("-k")) {
                passcode = argv.get("-k");
            }

            // --info reads the compiled header without running the program. It prints path, name,
            // author, compiler version and compile time, with the stored long turned into a Date
            // as epoch milliseconds, then exits 0. A null result prints a notice instead.
            if (argv.containsKey("--info")) {
                YASSCompiler.YASSCompiledExecutable exe = z.readCompiledApplication(ZAC);
                if (exe != null) {
                    ZPECore.print();
                    ZPECore.print("File path            : " + f.getAbsolutePath());
                    ZPECore.print("File name            : " + exe.name);
                    ZPECore.print("Author               : " + exe.getAuthor());
                    ZPECore.print("Compiler version     : " + exe.getCompilerVersion());
                    ZPECore.print("Compiled timestamp   : " + new Date(exe.getCompiledTime()));
                    ZPECore.print();
                } else {
                    ZPECore.print("Version could not be ascertained from the file.");
                }
                System.exit(0);
            }

            ArrayList<ZPEString> keys = new ArrayList<>();
            for (int i = 1; i < args.length; i++) {
                if (!args[i].startsWith("-")) {
                    keys.add(new ZPEString(args[i]));
                } else if (List.of("-k", "-level", "--error").contains(args[i]) && i + 1 < args.length && !args[i + 1].startsWith("-")) {
                    i++;
                }
            }
            ZPEString[] params = keys.toArray(new ZPEString[0]);


            try {
                // Exit statuses are 0 after a normal run or a BreakPointHalt, the script's own
                // code on ExitHalt, 1 for I/O or password failures, 7 for a missing entry point
                // and 9 for runtime errors.
                Object out = z.runApplication(ZAC, params, passcode);
                if (out != null && !out.toString().isEmpty()) {
                    System.out.println(out);
                }
                System.exit(0);
            } catch (IOException e) {
                ZPECore.print("File does not exist!");
                System.exit(1);
            } catch (PasswordException e) {
                // A password prompt appears only when no -k was given. A supplied passcode that is
                // rejected ends with status 1.
                if (passcode == null) {
                    ZPECore.print("Please insert the password for the compiled ZPE/YASS file " + ZAC + ".");
                    // Without an interactive console, for example under a pipe, the password is
                    // read as a plain line.
                    passcode = System.console() == null ? ZPECore.readLine() : String.valueOf(System.console().readPassword());
                    try {
                        // The retry prints any result and exits 0. The listed exceptions print
                        // their message, and anything else prints a hint to pass the password with
                        // -k. Both then fall through to the exit with status 1 below.
                        Object out = z.runApplication(ZAC, params, passcode);
                        if (out != null && !out.toString().isEmpty()) {
                            System.out.println(out);
                        }
                        System.exit(0);
                    } catch (NonExecutableFileException | IOException | NoEntryPointException | PasswordException e1) {
                        System.err.println(e1.getMessage());
                    } catch (Exception e1) {
                        System.err.print("Could not open file. Check that password is correct and provided with the -k argument.");
                    }
                } else {
                    System.err.println(e.getMessage());
                }
                System.exit(1);
            } catch (NoEntryPointException e) {
                System.err.println(e.getMessage());
                System.exit(7);
            } catch (ExitHalt e) {
                System.exit(HelperFunctions.stringToInteger(e.getMessage()));
            } catch (BreakPointHalt ex) {
                System.err.println(ex.getMessage());
                System.exit(0);
            } catch (NonExecutableFileException e) {
                // A file that runApplication reports as non-executable is treated as source and
                // run through runOrCacheFile with the same parameters. Compile errors exit 8 and
                // runtime errors 9. A normal run prints "Returned: value" and lets main return
                // without System.exit.
                try {
                    Object out = z.runOrCacheFile(ZAC, params);
                    if (out != null && !out.toString().isEmpty()) {
                        System.out.println("Returned: " + out);
                    }
                } catch (CompileException ex) {
                    System.err.println(ex.getMessage());
                    System.exit(8);
                } catch (ZPERuntimeException ex) {
                    System.err.println(ex.getMessage());
                    System.exit(9);
                } catch (BreakPointHalt ex) {
                    System.err.println(ex.getMessage());
                    System.exit(0);
                }

            } catch (ZPERuntimeException e) {
                System.err.println(e.getMessage());
                System.exit(9);
            }
        }
    }
}
