package obvatia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Message bundle of the server. The messages of a bundle name are read from the class path
 * resources obvatia/res/&lt;name&gt;.properties (UTF-8), overlaid by
 * &lt;name&gt;_&lt;language&gt;.properties and &lt;name&gt;_&lt;language&gt;_&lt;COUNTRY&gt;.properties when
 * present. Loaded bundles are cached per name and locale.
 * <p>
 * The bundles handed out are {@link java.util.ResourceBundle}s as well, so they can be used where
 * a standard resource bundle is expected. A key that is not in the bundle gives the key itself,
 * so a missing message shows up in the text instead of breaking the process that writes it.
 */
public interface ABSResourceBundle {

    /** Class path folder of the message files. */
    String RESOURCE_PATH = "obvatia/res/";

    /** The message of the key (the key itself when the bundle does not hold it). */
    String getString(String key);

    /** True when the bundle holds the key. */
    boolean containsKey(String key);

    /** Locale the bundle was loaded for. */
    Locale getLocale();

    /** Name of the bundle, e.g. "ServerMessages_Res". */
    String getBundleName();

    /** The bundle of the given name for the default locale. */
    static Bundle getBundle(String bundleName) {
        return getBundle(bundleName, Locale.getDefault());
    }

    /** The bundle of the given name for the locale. */
    static Bundle getBundle(String bundleName, Locale locale) {
        // A null locale becomes the default locale, which then also forms part of the cache key.
        return Bundle.get(bundleName, locale == null ? Locale.getDefault() : locale);
    }

    /**
     * The loaded message bundle: a standard resource bundle backed by the message properties.
     */
    final class Bundle extends ResourceBundle implements ABSResourceBundle {

        private static final Logger logger = Logger.getLogger(ABSResourceBundle.class);
        private static final Map<String, Bundle> cache = new ConcurrentHashMap<String, Bundle>();

        private final String bundleName;
        private final Locale bundleLocale;
        private final Properties messages;

        private Bundle(String bundleName, Locale locale, Properties messages) {
            this.bundleName = bundleName;
            this.bundleLocale = locale;
            this.messages = messages;
        }

        static Bundle get(String bundleName, Locale locale) {
            // A key such as "ServerMessages_Res|nl_BE"; the same name with another locale is a
            // separate entry.
            String cacheKey = bundleName + "|" + locale;
            Bundle bundle = cache.get(cacheKey);
            if (bundle == null) {
                bundle = load(bundleName, locale);
                cache.put(cacheKey, bundle);
            }
            return bundle;
        }

        private static Bundle load(String bundleName, Locale locale) {
            Properties props = new Properties();
            boolean found = readInto(props, bundleName);
            if (locale.getLanguage().length() > 0) {
                // Later files overwrite the keys of earlier ones, so the most specific file wins:
                // for nl_BE the order is the base file, then _nl, then _nl_BE.
                found |= readInto(props, bundleName + "_" + locale.getLanguage());
                if (locale.getCountry().length() > 0) {
                    found |= readInto(props, bundleName + "_" + locale.getLanguage() + "_" + locale.getCountry());
                }
            }
            // A bundle without any file is still created and cached, so every key returns itself
            // and the warning is logged once per name and locale.
            if (!found) {
                logger.warn("Message bundle " + bundleName + " not found under " + RESOURCE_PATH);
            }
            return new Bundle(bundleName, locale, props);
        }

        private static boolean readInto(Properties props, String resourceName) {
            InputStream in = ABSResourceBundle.class.getClassLoader().getResourceAsStream(RESOURCE_PATH + resourceName + ".properties");
            if (in == null) {
                return false;
            }
            try {
                // Each file is read into its own Properties first, so a file that fails halfway
                // adds none of its keys.
                Properties p = new Properties();
                // Read as UTF-8 through a reader; Properties.load(InputStream) would take the
                // bytes as ISO-8859-1.
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                props.putAll(p);
                return true;
            } catch (IOException e) {
                logger.error("Cannot read message bundle " + resourceName + ": " + e.getMessage());
                return false;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.debug("Closing " + resourceName, e);
                }
            }
        }

        public String getBundleName() {
            return bundleName;
        }

        @Override
        public Locale getLocale() {
            return bundleLocale;
        }

        @Override
        public boolean containsKey(String key) {
            // Looks only at this bundle's own messages; a null key gives false instead of an
            // exception.
            return key != null && messages.containsKey(key);
        }

        @Override
        protected Object handleGetObject(String key) {
            String value = messages.getProperty(key);
            if (value == null) {
                logger.debug("Missing message " + key + " in bundle " + bundleName);
                // Returning the key instead of null keeps ResourceBundle.getObject from throwing
                // MissingResourceException, so getString never fails on an unknown key.
                return key;
            }
            return value;
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.enumeration(handleKeySet());
        }

        @Override
        protected Set<String> handleKeySet() {
            return messages.stringPropertyNames();
        }
    }
}
