package zendetia.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class PrefManager {

    //keeps preferences in the Preferences API, or in a properties file when portable

    static boolean portable = StartupUtils.portable;
    static Preferences node = null;
    Properties prop = new Properties();
    /**
     * Static and set by every constructor, so all instances share the last computed path.
     */
    static String propertiesFile = null;

    /**
     * The file name carries the user and OS names, so each pair keeps its own file.
     */
    public PrefManager() {
        // Read here, not when the class loads: StartupUtils.check loads this class through UI
        // before it finds the portable folder.
        portable = StartupUtils.portable;
        //path of the properties file used in portable mode
        propertiesFile = UI.programFolder + "zendetia_" + System.getProperty("user.name") + "_" + UI.osName + ".properties";
        //not portable: use preferences node, portable: load preferences from .properties
        if (!portable) {
            node = Preferences.userRoot().node("/com/WhitesSoft/ZendeTia");
        } else {
            load();
        }
    }

    public void put(String key, String value) {
        if (!portable) {
            node.put(key, value);
        } else {
            prop.put(key, value);
            // Every portable write rewrites the whole file.
            store();
        }
    }

    public String get(String key, String value) {
        String v = "";
        if (!portable) {
            v = (node.get(key, value));
        } else {
            v = prop.getProperty(key, value);
        }
        return v;
    }

    public void putBoolean(String key, boolean value) {
        if (!portable) {
            node.putBoolean(key, value);
        } else {
            prop.put(key, String.valueOf(value));
            store();
        }
    }

    public boolean getBoolean(String key, boolean value) {
        boolean v = false;
        if (!portable) {
            v = (node.getBoolean(key, value));
        } else {
            // Any stored text other than "true", ignoring case, reads as false.
            v = Boolean.valueOf(prop.getProperty(key, String.valueOf(value)));
        }
        return v;
    }

    public void putInt(String key, int value) {
        if (!portable) {
            node.putInt(key, value);
        } else {
            prop.put(key, String.valueOf(value));
            store();
        }
    }

    public int getInt(String key, int value) {
        int v = 0;
        if (!portable) {
            v = (node.getInt(key, value));
        } else {
            // A stored value that isn't an integer throws NumberFormatException here, whereas the
            // node returns the default.
            v = Integer.parseInt(prop.getProperty(key, String.valueOf(value)));
        }
        return v;
    }

    public void clear() throws Exception {
        if (!portable) {
            node.clear();
        } else {
            prop.clear();
            store();
        }
    }

    public void exportNode(OutputStream os) throws Exception {
        //export preferences to file
        if (!portable) {
            node.exportNode(os);
        } else {
            prop.storeToXML(os, "ZendeTia Preferences");
        }
        // Closes the caller's stream in both modes.
        os.close();
    }

    /**
     * Failures are only printed, so callers never learn that a write was lost.
     */
    public void store() {
        try (FileOutputStream fos = new FileOutputStream(propertiesFile)) {
            prop.storeToXML(fos, "ZendeTia Preferences");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or malformed file is only printed; prop stays as it was, so getters fall back to
     * their defaults.
     */
    public void load() {
        try (FileInputStream fis = new FileInputStream(propertiesFile)) {
            prop.loadFromXML(fis);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void importPref(File f) {
        try {
            if (!portable) {
                try (InputStream in = new FileInputStream(f)) {
                    // The old entries are kept aside and put back when the file can't be imported.
                    ByteArrayOutputStream old = new ByteArrayOutputStream();
                    node.exportNode(old);
                    // UI.node is cleared before the import, so keys absent from the file are dropped.
                    UI.node.clear();  //delete old entries
                    try {
                        Preferences.importPreferences(in); //write new entries
                    } catch (Exception e) {
                        Preferences.importPreferences(new ByteArrayInputStream(old.toByteArray()));
                        throw e;
                    }
                }
            } else {
                //portable: replace the properties file
                // A file that isn't a properties file throws here, before the old one is deleted.
                new Properties().loadFromXML(new FileInputStream(f));
                File dest = new File(propertiesFile);
                if (dest.exists())
                    dest.delete();
                FileUtils.copyFile(f, dest);
                // The next put would otherwise write the old values back over the import.
                UI.node.prop.clear();
                UI.node.load();
            }

        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }
    }

}
