/*
 * Acts as the program entry point and holds the version data. main makes sure the install
 * directory exists and parses the arguments into a map, then picks a mode from the first argument.
 * -r opens the report builder, -z calls ZPEEditor.StartEditor(true), --version prints version
 * details and exits, and any other first argument does nothing further. With no arguments a splash
 * screen runs before the report builder opens. checkForUpdate compares the constants here and the
 * build values in eTraxionBuildInformation against JSON fetched from an update address.
 */
package solnotra.etraxion;

import solnotra.HelperFunctions;
import solnotra.etraxion.reporting.ReportBuilderMain;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.windows.BalfSplashScreen;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.editor.ZPEEditor;

import java.awt.Color;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.io.File;
import java.util.HashMap;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * eTraxion system.
 */
public class eTraxion {

    /**
     * The version number for the major branch
     */
    public static final String VERSION_NUMBER_MAJOR = "1.1";

    /**
     * The version number for the minor branch
     */
    public static final String VERSION_NUMBER_MINOR = "3";

    /**
     * The name of the version
     */
    public static final String VERSION_NAME = "Cotton";
    
    /**
     * The date of the version
     */
    public static final String VERSION_DATE = "July 2025";
    
    /**
     * Loaded at class initialization; requireNonNull turns a missing resource into a
     * NullPointerException there, so the class fails to initialize rather than holding a null
     * icon.
     */
    public static ImageIcon standardIcon = new ImageIcon(Objects.requireNonNull(eTraxion.class.getResource("/files/etraxion_mini_shadow.png")));
    public static ImageIcon macIcon = new ImageIcon(Objects.requireNonNull(eTraxion.class.getResource("/files/etraxion_logo_macos.png")));
    
    /**
     * The output directory.
     */
    public final static String INSTALL_PATH = HelperFunctions.getAppDataDirectory("alexmorgan/etraxion", System.getProperty("user.home") + "/jb/etraxion/").getAbsolutePath() + "/";
    
    
    /**
     * The path to the URL for updates; the UPDATE_PATH key of gui.properties overrides it.
     */
    static String UPDATE_PATH = "https://www.alexmorgan.example/projects/education/etraxion/version.php?verbose=true";
	
	/**
	 * 
	 * Entry point for eTraxion.
	 */
	public static void main(String[] args){

		// INSTALL_PATH already ends with a slash, so file names are appended to it directly.
		// mkdirs creates any missing parents, and a false result prints nothing.
		File f = new File(INSTALL_PATH);
		
		if(!f.exists()){
			boolean r = f.mkdirs();
			if(r){
				System.out.println("Created " + INSTALL_PATH);
			}
		}
		
		HashMap<String, String> argv;
		
		// A flag given without a value aborts startup here as an unchecked exception, before any
		// mode is chosen.
		try {
			argv =  HelperFunctions.generateArgumentMap(args);
		} catch (HelperFunctions.NoArgumentValueProvided e) {
			throw new RuntimeException(e.getMessage());
		}
		
		if(args.length > 0){
			if(args[0].equals("-r")){
				System.out.println("Welcome to Alex Morgan's eTraxion application.");
				
				// The text antialiasing properties are set before any Swing component is created
				// on the event thread.
				System.setProperty("awt.useSystemAAFontSettings","lcd");
				System.setProperty("swing.aatext", "true");
				
				// The window is built on the event dispatch thread, and the About menu name
				// property is set inside the task, before the frame exists.
				javax.swing.SwingUtilities.invokeLater(() -> {
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "eTraxion Tracking & Reporting");
            int rounding = 20;
            if (!HelperFunctions.isMac()) {
                rounding = 20;
            }
            ReportBuilderMain app = new ReportBuilderMain(rounding);
            setToolbar(app);
            app.setVisible(true);
        });
			} else if(args[0].equals("-z")){
				SwingUtilities.invokeLater(() -> ZPEEditor.StartEditor(true));
			} else if(args[0].equals("--version")){

                // With --json, the same fields go out as one JSON object, with the build as a
                // number and the rest as strings. The process exits before the plain text line is
                // printed.
                if(argv.containsKey("--json")){
                    ZenithJSONParser parser = new ZenithJSONParser();
                    ZPEMap props = new ZPEMap();
                    props.put(new ZPEString("name"), new ZPEString(eTraxion.getVersionName()));
                    props.put(new ZPEString("version"), new ZPEString(eTraxion.getVersionNumber()));
                    props.put(new ZPEString("date"), new ZPEString(eTraxion.VERSION_DATE));
                    props.put(new ZPEString("major_version"), new ZPEString(eTraxion.VERSION_NUMBER_MAJOR));
                    props.put(new ZPEString("minor_version"), new ZPEString(eTraxion.VERSION_NUMBER_MINOR));
                    props.put(new ZPEString("build"), new ZPENumber(eTraxion.getBuildVersion()));
                    props.put(new ZPEString("build_date"), new ZPEString(eTraxion.getBuildDate()));
                    props.put(new ZPEString("build_time"), new ZPEString(eTraxion.getBuildTime()));
                    System.out.println(parser.jsonEncode(props));
                    System.exit(0);
                }

                // Printed without a trailing newline. The version number is major, minor and build
                // joined by dots: for example, 1.1, 3 and 2266 give 1.1.3.2266.
                System.out.print("eTraxion version " + ZPEHelperFunctions.setConsoleEffectToCyan(eTraxion.getVersionNumber())
                        + " \"" + ZPEHelperFunctions.setConsoleEffectToItalic(eTraxion.getVersionName()) + "\" " + eTraxion.getVersionDate() + " " + "[" + eTraxion.getBuildDate() + " @ " + eTraxion.getBuildTime() + "]");
                // --verbose appends a breakdown of each version part after two blank lines.
                if(argv.containsKey("--verbose")){
                    HelperFunctions.printBlankLines(2);
                    System.out.println("Package version major                  : " + eTraxion.VERSION_NUMBER_MAJOR);
                    System.out.println("Package version minor                  : " + eTraxion.VERSION_NUMBER_MINOR);
                    System.out.println("Package build version                  : " + eTraxion.getBuildVersion());
                    System.out.println("Package build date/time                : " + eTraxion.getBuildDate() + " @ " + getBuildTime());
                    System.out.println("Runtime version name                   : " + eTraxion.VERSION_NAME);
                    System.out.println("Runtime date                           : " + eTraxion.VERSION_DATE);
                    System.out.println("Zenith Parsing Engine version          : 1.5");
                }
                System.exit(0);
            }
		} else{
			System.setProperty("awt.useSystemAAFontSettings","lcd");
			System.setProperty("swing.aatext", "true");
			ImageIcon logo;
			
			if(HelperFunctions.isMac()){
				System.setProperty("com.apple.mrj.application.apple.menu.about.name", "eTraxion");
				logo = macIcon;
			} else {
				logo = standardIcon;
			}

            // A splash failure is only printed; startup still goes on to queue the report builder.
            try {
                BalfSplashScreen splashScreen = new BalfSplashScreen(
                        "eTraxion",
                        "eTraxion",
                        "Copyright Alex Morgan 2025",
                        "Loading eTraxion",
                        new ImageIcon(Objects.requireNonNull(eTraxion.class.getResource("/files/etraxion_logo_white.png"))),
                        new Color(40, 75, 99),
                        logo
                );

                splashScreen.showFor(1000);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            SwingUtilities.invokeLater(() -> {
                ReportBuilderMain app = new ReportBuilderMain(20);
                setToolbar(app);
                app.setVisible(true);
            });
		}
	}
	
	/**
	 * Generate a concatenated version information string from major, minor and build version numbers.
	 * @return The full version string.
	 */
	public static String getVersionNumber(){
		return VERSION_NUMBER_MAJOR + "." + VERSION_NUMBER_MINOR + "." + getBuildVersion();
	}

	public static int getBuildVersion(){
		// Parses the build string from eTraxionBuildInformation; for example, "2266" becomes 2266.
		return HelperFunctions.stringToInteger(eTraxionBuildInformation.build);
	}

	public static String getBuildDate(){
		return eTraxionBuildInformation.date;
	}

	public static String getBuildTime(){
		return eTraxionBuildInformation.time;
	}

	public static String getVersionName(){
		return VERSION_NAME;
	}

	public static String getVersionDate(){
		return VERSION_DATE;
	}
	
	/**
	 * Sets the taskbar icon to the macOS or standard image, but only when the taskbar and its icon
	 * feature are supported. Any exception is ignored, so a missing icon does not stop startup.
	 */
	public static void setToolbar(ReportBuilderMain app) {
		try {
			if(Taskbar.isTaskbarSupported()) {
				Toolkit.getDefaultToolkit();
				Taskbar taskbar = Taskbar.getTaskbar();
				if(taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
					if(HelperFunctions.isMac()) {
						Image image = macIcon.getImage();
						taskbar.setIconImage(image);
					} else {
						Image image = standardIcon.getImage();
						taskbar.setIconImage(image);
					}
				}
			}
		} catch(Exception e) {
			//Doesn't matter if the icon can't be set, it's just not right.
		}
	}
	
	//variables for updates
	
	private static String updateVersionNumber = "";
	/**
	 * These hold values from the last update response that contained a number key. They start
	 * empty and keep their earlier values when a later response lacks that key.
	 */
	private static String updateVersionNumberMajor = "";
	private static String updateVersionNumberMinor = "";
	private static String updateVersionNumberBuild = "";
	private static String updateVersionName = "";

	/**
	 * Checks for an update
	 * @return True if there is an update, false if not or if there was an error
	 */
	public static boolean checkForUpdate(){
		try {
			// The address is the UPDATE_PATH property from gui.properties in the install directory
			// when that file exists, and the built-in default otherwise. Any exception while
			// fetching, reading or parsing falls through to the catch and yields false.
			ZPEType out = ZPEHelperFunctions.urlToJson(new File(INSTALL_PATH + "gui.properties").exists() ? HelperFunctions.readProperties(INSTALL_PATH + "gui.properties").getProperty("UPDATE_PATH", UPDATE_PATH) : UPDATE_PATH);
			
			// A response that is not a JSON object cannot hold version fields, so it counts as no
			// update.
			if(!(out instanceof ZPEMap)){
				return false;
			}
			
			if(((ZPEMap)out).containsKey(new ZPEString("number"))) {
				
				ZPEMap results = (ZPEMap)out;
				
				updateVersionNumber = results.get(new ZPEString("number")).toString();
				updateVersionNumberMajor = results.get(new ZPEString("major_version")).toString();
				updateVersionNumberMinor = results.get(new ZPEString("minor_version")).toString();
				updateVersionNumberBuild = results.get(new ZPEString("build_version")).toString();
				updateVersionName = results.get(new ZPEString("name")).toString();
			}
			
			// Major is parsed as a decimal, and minor and build as integers. The check is ordered:
			// major first, then minor only when major is equal, then build only when minor is
			// equal.
			double newMajorVersion = HelperFunctions.stringToDouble(updateVersionNumberMajor);
			int newMinorVersion = HelperFunctions.stringToInteger(updateVersionNumberMinor);
			int newBuildVersion = HelperFunctions.stringToInteger(updateVersionNumberBuild);
			
			double currentMajorVersion = HelperFunctions.stringToDouble(VERSION_NUMBER_MAJOR);
			int currentMinorVersion = HelperFunctions.stringToInteger(VERSION_NUMBER_MINOR);
			int currentBuildVersion = getBuildVersion();
			
			// For example, with the current version at 1.1, 3 and 2266, a response of 1.1, 4 and 0
			// returns true. A response of 1.1, 3 and 2266 returns false, because equal is not
			// newer, and 1.2 returns true whatever its minor and build.
			if(newMajorVersion > currentMajorVersion){
				return true;
			} else if(newMajorVersion == currentMajorVersion){
				if(newMinorVersion > currentMinorVersion){
					return true;
				} else if(newMinorVersion == currentMinorVersion){
					if(newBuildVersion > currentBuildVersion){
						return true;
					}
				}
			}
			return false;
		} catch(Exception e) {
			return false;
		}
	}
	
}
