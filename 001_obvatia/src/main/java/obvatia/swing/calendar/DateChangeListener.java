package obvatia.swing.calendar;

import java.util.EventListener;

/**
 * Told when the date of a date field changes.
 */
public interface DateChangeListener extends EventListener {

    /**
     * Called with the field as source and the dates before and after the change.
     */
    void dateChanged(DateChangeEvent e);
}
