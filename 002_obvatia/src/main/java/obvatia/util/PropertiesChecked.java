package obvatia.util;

import org.apache.log4j.Logger;

/**
 * Server settings whose values are checked when read: an empty value counts as missing, and
 * every fall-back to the default is logged once per key, so a wrong settings file shows in the
 * log.
 */
public class PropertiesChecked extends ABSProperties {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(PropertiesChecked.class);

    /**
     * add is true only for the first miss of a key, so each missing key is logged once even when
     * several threads read it.
     */
    private final java.util.Set<String> reportedKeys = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    public PropertiesChecked() {
        super();
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        // This is the one-argument lookup, not this override, so a missing key is not logged
        // twice.
        String value = getProperty(key);
        if (value == null || value.length() == 0) {
            if (reportedKeys.add(key)) {
                logger.info("Setting " + key + " not defined" + (getFileName() == null ? "" : " in " + getFileName())
                        + ", using default value '" + defaultValue + "'");
            }
            return defaultValue;
        }
        return value;
    }

    /**
     * The value as int; the default when missing or not a number (which is logged).
     */
    public int getIntProperty(String key, int defaultValue) {
        // The default is passed as text, so a missing key parses back to defaultValue, and only
        // the miss is logged.
        String value = getProperty(key, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            logger.warn("Setting " + key + " = '" + value + "' is not a number, using " + defaultValue);
            return defaultValue;
        }
    }

    /** The value as boolean ("true", "yes", "y" or "1"); the default when missing. */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        // With a null default, a missing or empty value returns defaultValue. Any other text, for
        // example "no" or "2", gives false.
        String value = getProperty(key, null);
        if (value == null) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value)
                || "1".equals(value);
    }
}
