/*
 * Starts the editor GUI and provides static helpers around it. These are a splash-then-window
 * launcher, a console factory, a recent-files list kept in a text file under the install path, a
 * parser that turns a signature string into name and type pairs, and the logo icon. StartEditor
 * loads one logo and uses it for the splash and, scaled down, for the main window. getRecentFiles
 * and storeRecentFiles both build the file name from the install path, the caller's path and
 * "recent-files.lst", so a caller must pass the same path to both.
 */
package solnotra.zpe.gui.editor;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.ui.windows.BalfSplashScreen;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.interfaces.GenericEditor;
import solnotra.zpe.gui.ZPEConsole;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * Entry points for starting the ZPE Editor, plus helpers for its recent files
 * and function parameter parsing.
 */
public class ZPEEditor {

    /**
     * Opens the editor with no file; the null is passed on to the main window as its file
     * argument.
     */
    public static void StartEditor(boolean basicUI) {
        StartEditor(null, basicUI);
    }

    public static void StartEditor(String f, boolean basicUI) {
        try {

            URL imagePath;
            // The macOS build gets its own logo image; every other platform uses the lighter one,
            // which getIcon also returns.
            if (HelperFunctions.isMac()) {
                imagePath = ZPEEditorMain.class.getResource("/files/ZPELogomacOS.png");
            } else {
                imagePath = ZPEEditorMain.class.getResource("/files/ZPELogoLighter.png");
            }

            final ImageIcon lighterLogo = new ImageIcon(imagePath);
            // The main window is only constructed once the splash call has returned.
            new BalfSplashScreen("ZPE Editor", "ZPE Editor", "Copyright Alex Mercer 2015 - 2026", "Loading ZPE Editor", lighterLogo, new Color(69, 22, 110), lighterLogo).showFor(1000);
            // The window icon is the same logo, scaled to 20 by 20 pixels with smooth scaling.
            new ZPEEditorMain("ZPE Editor", f, 20, new ImageIcon(lighterLogo.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH)), basicUI);
        } catch (UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
            System.err.println("The editor could not be started. This is possibly due to being in a headless (non-GUI supporting) environment.");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Other type of error occurred.");
        }
    }

    public static ZPEConsole createConsole(GenericEditor editor, String title, Font f, int permission_level) {
        return new ZPEConsole(editor, title, f, permission_level);
    }

    /**
     * Returns at most the last seven distinct lines of the list file, in file order. A repeated
     * line keeps only its first position, so lines a, b, a, c give a, b, c. With ten distinct
     * lines, start is 10 - 7 = 3 and indices 3 to 9 are returned. Any failure, including a missing
     * file, gives an empty list.
     */
    public static ArrayList<String> getRecentFiles(String path) {
        try {
            BufferedReader in;
            in = new BufferedReader(new FileReader(ZPEInstance.getInstallPath() + path + "recent-files.lst"));

            ArrayList<String> lines = new ArrayList<>();

            String str;
            while ((str = in.readLine()) != null) {
                if (!lines.contains(str)) {
                    lines.add(str);
                }

            }
            ArrayList<String> list = new ArrayList<>();

            if (lines.size() <= 7) {
                return lines;
            }
            int start = lines.size() - 7;

            for (int i = start; i < lines.size(); i++) {
                list.add(lines.get(i));
            }

            return list;
        } catch (Exception e) {
            // No readable recent files list yet
        }

        return new ArrayList<>();
    }

    /**
     * Writes one entry per line, each ending in a newline, to the file getRecentFiles reads. The
     * list is written as given; the de-duplication and seven-entry limit only happen on reading.
     */
    public static void storeRecentFiles(ArrayList<String> files, String path) throws IOException {
        StringBuilder output = new StringBuilder();
        for (String s : files) {
            output.append(s).append('\n');

        }

        FileHelperFunctions.writeFile(ZPEInstance.getInstallPath() + path + "recent-files.lst", output.toString(), false);
    }

    /**
     * Parses the parameter part of a signature into entries whose key is the parameter name and
     * whose value is the type inside braces. For "({string} s, [{number} n])" it gives s to string
     * and n to number. Brackets set an optional flag while parsing, but the entries do not keep
     * it.
     */
    static ArrayList<AbstractMap.SimpleEntry<String, String>> getParams(String function) {
        ArrayList<AbstractMap.SimpleEntry<String, String>> array = new ArrayList<>();
        int i;
        // Moves i to just past the first '('. With no '(', i ends at the length and the result is
        // empty.
        for (i = 0; i < function.length(); i++) {
            if (function.charAt(i) == '(') {
                i++;
                break;
            }
        }
        boolean optional = false;
        for (; i < function.length(); i++) {
            if (function.charAt(i) == ')') {
                break;
            }
            // A '[' opens an optional group, and the flag stays set for each parameter until the
            // matching ']'.
            if (function.charAt(i) == '[') {
                optional = true;
                i++;
            }
            if (function.charAt(i) == '{') {
                StringBuilder dataType = new StringBuilder();
                StringBuilder name = new StringBuilder();

                i++;
                for (; i < function.length(); i++) {
                    if (function.charAt(i) == '}') {
                        break;
                    }
                    dataType.append(function.charAt(i));
                }
                i++;
                for (; i < function.length(); i++) {
                    if (function.charAt(i) != ' ') {
                        break;
                    }
                }
                // The name ends at a comma, a bracket, ')' or '.', so a trailing "..." is kept out
                // of the name and skipped by the next loop.
                for (; i < function.length(); i++) {
                    if (function.charAt(i) == ',' || function.charAt(i) == ')' || function.charAt(i) == '['
                            || function.charAt(i) == ']' || function.charAt(i) == '.') {
                        break;
                    }
                    name.append(function.charAt(i));
                }
                for (; i < function.length(); i++) {
                    if (function.charAt(i) != '.') {
                        break;
                    }
                }

                // When '[' directly follows a name, i steps back one so that the outer loop's
                // increment lands on the '[' and marks the next parameter optional.
                if (function.charAt(i) == '[') {
                    i = i - 1;
                }

                AbstractMap.SimpleEntry<String, String> entry = new AbstractMap.SimpleEntry<>(name.toString(), dataType.toString());

                array.add(entry);

                // A ']' ends the optional group, and i moves past it before the outer increment.
                if (function.charAt(i) == ']') {
                    optional = false;
                    i++;
                }
            }
        }
        return array;
    }

    /**
     * Always the lighter logo, whatever the platform.
     */
    public static ImageIcon getIcon() {
        return new ImageIcon(ZPEEditorMain.class.getResource("/files/ZPELogoLighter.png"));
    }
}
