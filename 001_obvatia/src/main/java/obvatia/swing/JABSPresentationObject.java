package obvatia.swing;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Field help of the forms: the help context file of a form (a properties resource, component name
 * = help text) gives each named control its tool tip, shown while field help is switched on.
 */
public final class JABSPresentationObject {

    private static final Logger log = Logger.getLogger(JABSPresentationObject.class);

    /** Client property of a control that keeps its help text. */
    public static final String HELP_TEXT_PROPERTY = "ABSHelpText";

    private JABSPresentationObject() {
    }

    /**
     * The named class a presentation class belongs to: anonymous and inner subclasses (names
     * with '$') give the first superclass without '$' in its name.
     */
    public static Class getClassNoDollar(Class cls) {
        Class result = cls;
        // Walks up until a name has no '$': an anonymous Form$1 extending Form gives Form.
        while (result != null && result.getName().indexOf('$') >= 0) {
            result = result.getSuperclass();
        }
        // The loop ends at null only when the chain has no named class (an interface, or a null
        // argument); then the argument itself is returned.
        return (result == null) ? cls : result;
    }

    /**
     * Reads the help texts of the form from the help context file (a class path resource) and
     * attaches them to the named controls of the form. A null file name throws
     * NullPointerException; a file that is not there leaves the form without help.
     */
    public static void createToolTips(String helpContextFile, IToolTipEnabledForm form) {
        if (helpContextFile == null) {
            throw new NullPointerException("No help context file");
        }
        Properties helpTexts = new Properties();
        // A name without a leading '/' is looked up relative to this class's package,
        // obvatia/swing.
        InputStream in = JABSPresentationObject.class.getResourceAsStream(helpContextFile);
        if (in == null) {
            log.debug("No help context file " + helpContextFile);
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            helpTexts.load(reader);
        } catch (IOException ex) {
            log.warn("Cannot read help context file " + helpContextFile, ex);
            return;
        }
        ArrayList controls = form.getControls();
        if (controls == null) {
            return;
        }
        Iterator it = controls.iterator();
        while (it.hasNext()) {
            Object control = it.next();
            if (control instanceof JComponent) {
                JComponent comp = (JComponent) control;
                // Unnamed controls are skipped, since Properties does not accept a null key.
                String text = (comp.getName() == null) ? null : helpTexts.getProperty(comp.getName());
                if (text != null) {
                    // The text is kept on the control so setHelpFieldActivated can put it back
                    // after the tool tip was cleared.
                    comp.putClientProperty(HELP_TEXT_PROPERTY, text);
                    comp.setToolTipText(form.isHelpFieldActivated() ? text : null);
                }
            }
        }
    }

    /**
     * Switches the field help of the form on or off: the tool tips of its controls show their
     * help texts or nothing.
     */
    public static void setHelpFieldActivated(boolean activated, IToolTipEnabledForm form) {
        // Controls without a stored help text keep whatever tool tip they have.
        form.setHelpFieldActivated(activated);
        ArrayList controls = form.getControls();
        if (controls == null) {
            return;
        }
        Iterator it = controls.iterator();
        while (it.hasNext()) {
            Object control = it.next();
            if (control instanceof JComponent) {
                JComponent comp = (JComponent) control;
                Object text = comp.getClientProperty(HELP_TEXT_PROPERTY);
                if (text != null) {
                    // A null tool tip removes the control's tool tip altogether.
                    comp.setToolTipText(activated ? text.toString() : null);
                }
            }
        }
    }
}
