package obvatia.swing;

import java.text.DateFormat;

/**
 * Read-only field that shows a date in the short date format of the user's locale.
 */
public class JABSRedisplayDate extends JABSRedisplayField {

    private static final long serialVersionUID = 1L;

    public JABSRedisplayDate() {
        // The default is left-aligned text.
        this(LEFT);
    }

    /**
     * @param alignment horizontal alignment of the text (SwingConstants)
     */
    public JABSRedisplayDate(int alignment) {
        setHorizontalAlignment(alignment);
    }

    public void setDate(java.util.Date date) {
        // The format is taken from the default locale on each call; null clears the field.
        setText((date == null) ? "" : DateFormat.getDateInstance(DateFormat.SHORT).format(date));
    }

    /**
     * A date already formatted (e.g. by the server); null clears the field.
     */
    public void setDate(String date) {
        setText((date == null) ? "" : date);
    }
}
