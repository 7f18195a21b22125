package obvatia.swing;

import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.log4j.Logger;

/**
 * Settings of the client session shared by all windows: fonts, the business unit and language
 * the user works in, the form that is open and whether field help is shown.
 */
public final class ABSSettings {

    /** Logger of the user actions in the windows (debug level). */
    public static final Logger SWING_LOGGER = Logger.getLogger("obvatia.swing");

    private static final String DEFAULT_FONT_NAME = "Dialog";
    private static final int DEFAULT_FONT_SIZE = 12;

    private static String absFontName = DEFAULT_FONT_NAME;
    /**
     * Null until a setter is called.
     */
    private static BusinessUnit currentBusinessUnit;
    private static Language currentLanguage;
    private static boolean showFieldHelp = false;
    private static String currentOpenedForm = "";
    private static String openedFormForReportEngine = "";

    private ABSSettings() {
    }

    public static String getABSFontName() {
        return absFontName;
    }

    public static void setABSFontName(String fontName) {
        // Null or empty falls back to "Dialog", a logical font that Java always provides.
        absFontName = (fontName == null || fontName.length() == 0) ? DEFAULT_FONT_NAME : fontName;
    }

    /**
     * Sets the plain font of the program as the font of all Swing components.
     */
    public static void setDefaultFont() {
        // Plain, 12 points.
        setFont(new Font(absFontName, Font.PLAIN, DEFAULT_FONT_SIZE));
    }

    /**
     * Sets the font of all Swing component types in the look and feel defaults; null is ignored.
     */
    public static void setFont(Font font) {
        if (font == null) {
            return;
        }
        // Wrapping the font in FontUIResource marks it as a look and feel default. Fonts set
        // directly on a component are not replaced when the component's UI is updated.
        FontUIResource fontResource = new FontUIResource(font);
        Enumeration<Object> keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // Only keys that already hold a font resource are replaced; colours, borders and other
            // values keep theirs. Components created afterwards get the new font; existing ones
            // get it only once their UI is updated.
            if (UIManager.get(key) instanceof FontUIResource) {
                UIManager.put(key, fontResource);
            }
        }
    }

    public static BusinessUnit getCurrentBusinessUnit() {
        return currentBusinessUnit;
    }

    public static void setCurrentBusinessUnit(BusinessUnit businessUnit) {
        currentBusinessUnit = businessUnit;
    }

    public static Language getCurrentLanguage() {
        return currentLanguage;
    }

    public static void setCurrentLanguage(Language language) {
        currentLanguage = language;
    }

    public static boolean isShowFieldHelp() {
        return showFieldHelp;
    }

    public static void setShowFieldHelp(boolean show) {
        showFieldHelp = show;
    }

    /**
     * Name of the form the user opened last (registered on the server while it is open).
     */
    public static String getCurrentOpenedForm() {
        return currentOpenedForm;
    }

    public static void setCurrentOpenedForm(String formName) {
        // Null is stored as an empty string, so the getter never returns null.
        currentOpenedForm = (formName == null) ? "" : formName;
    }

    /**
     * Name of the opened form under which the report engine files its reports.
     */
    public static String getOpenedFormForReportEngine() {
        return openedFormForReportEngine;
    }

    public static void setOpenedFormForReportEngine(String formName) {
        // Null is stored as an empty string, the same as for the current form.
        openedFormForReportEngine = (formName == null) ? "" : formName;
    }
}
