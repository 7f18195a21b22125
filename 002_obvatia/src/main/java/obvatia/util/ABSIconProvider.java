package obvatia.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Loads the icons and images of the windows from the class path (paths like
 * "/obvatia/icons/abslogo.png") and keeps them. A missing resource gives an empty (transparent)
 * image, so a window still opens without its pictures.
 */
public class ABSIconProvider {

    private static final Logger log = Logger.getLogger(ABSIconProvider.class);

    private static ABSIconProvider instance;

    /**
     * Keyed by the path as given and never cleared: one entry per distinct path, missing ones
     * included.
     */
    private final Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

    private ABSIconProvider() {
    }

    public static synchronized ABSIconProvider getInstance() {
        if (instance == null) {
            instance = new ABSIconProvider();
        }
        return instance;
    }

    /**
     * Synchronized because the HashMap is not thread-safe and windows may ask from several
     * threads.
     */
    public synchronized ImageIcon getImageIcon(String path) {
        ImageIcon icon = icons.get(path);
        if (icon == null) {
            // A path starting with "/" is looked up from the class path root. Without it, the path
            // is relative to the package of this class.
            URL url = ABSIconProvider.class.getResource(path);
            if (url != null) {
                icon = new ImageIcon(url);
            } else {
                log.warn("Icon not found on the class path: " + path);
                // The 1x1 transparent image is cached as well, so each missing icon is warned
                // about only once.
                icon = new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
            }
            icons.put(path, icon);
        }
        return icon;
    }

    public Image getImage(String path) {
        return getImageIcon(path).getImage();
    }
}
