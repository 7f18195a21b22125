package obvatia.util;

import java.awt.Color;

/**
 * Colours of the program's windows (state labels, highlighted rows).
 */
public final class ABSStyleProperties {

    /** started / ok */
    public static final Color NEW_GREEN_COLOR = new Color(0, 153, 51);

    /** failed / stopped with error */
    public static final Color NEW_RED_COLOR = new Color(204, 0, 0);

    /** waiting / warning */
    public static final Color NEW_YELLOW_COLOR = new Color(255, 204, 0);

    /** selection and heading blue */
    public static final Color freshBlue = new Color(51, 153, 255);

    /**
     * Constants only; the private constructor prevents instances. Colour components run from 0 to
     * 255.
     */
    private ABSStyleProperties() {
    }
}
