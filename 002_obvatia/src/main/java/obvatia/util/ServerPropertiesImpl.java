package obvatia.util;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The settings of the server process, read once from server.properties in the config folder.
 * Creating the instance (first getInstance call, at start-up) also sets up log4j: with
 * log4j.properties from the config folder when present, with the console otherwise.
 */
public class ServerPropertiesImpl {

    /**
     * The settings file is looked for in the config folder. The folder path is joined to this name
     * without a separator, so getConfigFolder() must end with one.
     */
    public static final String FILE_NAME = "server.properties";
    public static final String LOG4J_FILE_NAME = "log4j.properties";

    private static ServerPropertiesImpl instance = null;

    private final PropertiesChecked properties = new PropertiesChecked();

    private ServerPropertiesImpl() {
        // Logging is set up before reload() so that an error while reading server.properties
        // already has an appender to go to.
        configureLogging();
        reload();
    }

    public static synchronized ServerPropertiesImpl getInstance() {
        if (instance == null) {
            instance = new ServerPropertiesImpl();
        }
        return instance;
    }

    /** Reads server.properties again; a missing file leaves the settings empty. */
    public synchronized void reload() {
        // The settings are cleared first, so keys removed from the file since the last read do not
        // survive a reload.
        properties.clear();
        String fileName = ABSFolders.getInstance().getConfigFolder() + FILE_NAME;
        if (new File(fileName).isFile()) {
            try {
                properties.load(fileName);
            } catch (Exception ex) {
                Logger.getLogger(ServerPropertiesImpl.class).error("Cannot read " + fileName + ": " + ex.getMessage());
            }
        }
    }

    public PropertiesChecked getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    private static void configureLogging() {
        // If the root logger already has an appender, logging was set up elsewhere.
        // BasicConfigurator would add another console appender and print every line twice.
        if (Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            return;
        }
        String log4jFile = ABSFolders.getInstance().getConfigFolder() + LOG4J_FILE_NAME;
        if (new File(log4jFile).isFile()) {
            PropertyConfigurator.configure(log4jFile);
        } else {
            BasicConfigurator.configure();
        }
    }
}
