package obvatia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties read from a settings file given by name. Values are returned without leading or
 * trailing blanks (settings files are edited by hand).
 */
public class ABSProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private String fileName = null;

    public ABSProperties() {
        super();
    }

    /**
     * Adds the settings of the file to this set.
     *
     * @throws IOException when the file cannot be read
     */
    public synchronized void load(String fileName) throws IOException {
        InputStream in = new FileInputStream(fileName);
        try {
            load(in);
            // Set only after a successful read; when reading fails the name of the previous file
            // stays.
            this.fileName = fileName;
        } finally {
            in.close();
        }
    }

    /** The file last loaded, or null. */
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getProperty(String key) {
        String value = super.getProperty(key);
        // Only values are trimmed, not keys; a value of only blanks gives "", not null.
        return value == null ? null : value.trim();
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        // Because of the trimming getProperty, a blank value returns "" and not the default.
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }
}
