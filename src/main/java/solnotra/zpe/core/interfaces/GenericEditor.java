/*
 * Declares what an editor must offer: property access, saving GUI settings into a Properties
 * object, font lookup and console teardown.
 */
package solnotra.zpe.core.interfaces;

import java.awt.Font;
import java.util.Properties;

/**
 * Generic text editor interface
 */
public interface GenericEditor {

    public void setProperty(String key, String value);

    public Properties getProperties();

    public void saveGUISettings(Properties props);

    public Font getFont();

    public void destroyConsole();
}
