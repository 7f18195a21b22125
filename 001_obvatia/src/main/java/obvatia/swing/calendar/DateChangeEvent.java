package obvatia.swing.calendar;

import java.util.Date;
import java.util.EventObject;

/**
 * The date of a date field changed; the source is the field.
 */
public class DateChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Both dates are kept as passed, neither copied nor checked for null, so a later change to a
     * Date shows here.
     */
    private final Date oldDate;
    private final Date newDate;

    public DateChangeEvent(Object source, Date oldDate, Date newDate) {
        super(source);
        this.oldDate = oldDate;
        this.newDate = newDate;
    }

    public Date getOldDate() {
        return oldDate;
    }

    public Date getNewDate() {
        return newDate;
    }
}
