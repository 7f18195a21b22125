/*
 * Keeps the text of a date field and a java.sql.Date value in step. Typed text is parsed on Enter
 * or when the field loses focus, and setDate is the one path that stores the value, redraws the
 * text and tells date change listeners. Listeners are called only when the value really differs.
 * Empty text and clearField both go through setDate(null), and actionDestroy detaches the
 * constructor's two listeners and every registered date listener.
 */
package obvatia.swing;

import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

/**
 * Date entry field in the short date format of the user's locale. The date is taken over when
 * Enter is pressed or the field loses focus; date change listeners are told of every change.
 */
public class JABSDateField extends JTextField implements ABSDataEntryField {

    private static final long serialVersionUID = 1L;

    private final EventListenerList dateListeners = new EventListenerList();
    private final DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
    private java.sql.Date date;
    private boolean notNull = false;
    private final ActionListener commitOnEnter = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            commitText();
        }
    };
    private final FocusListener commitOnFocusLost = new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            commitText();
        }
    };

    public JABSDateField() {
        super(10);
        // Strict parsing makes impossible dates such as a 31st of February fail with
        // ParseException instead of rolling over into the next month.
        format.setLenient(false);
        addActionListener(commitOnEnter);
        addFocusListener(commitOnFocusLost);
    }

    /**
     * Parses the text; text that is not a date restores the shown date.
     */
    private void commitText() {
        String text = getText().trim();
        if (text.length() == 0) {
            // Blank or whitespace-only text clears the date, and listeners are told of this like
            // any other change.
            setDate(null);
            return;
        }
        try {
            setDate(new java.sql.Date(format.parse(text).getTime()));
        } catch (ParseException ex) {
            // Unparsable text is replaced by the last valid date, and no listener is called.
            showDate();
        }
    }

    private void showDate() {
        // After a successful parse the text is written out again in the format, so the field
        // always shows what is stored.
        super.setText((date == null) ? "" : format.format(date));
    }

    public java.sql.Date getSQLDate() {
        return date;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date newDate) {
        java.sql.Date old = date;
        // The value is copied into a new object, so changing the caller's Date later does not
        // change the field; the time part is kept as given.
        date = (newDate == null) ? null : new java.sql.Date(newDate.getTime());
        showDate();
        // Objects.equals covers null on either side. Committing an unchanged date, as happens on
        // every focus loss, only redraws the text and fires nothing.
        if (!Objects.equals(old, date)) {
            DateChangeEvent event = new DateChangeEvent(this, old, date);
            for (DateChangeListener listener : dateListeners.getListeners(DateChangeListener.class)) {
                listener.dateChanged(event);
            }
        }
    }

    public void addDateChangeListener(DateChangeListener listener) {
        dateListeners.add(DateChangeListener.class, listener);
    }

    public void removeDateChangeListener(DateChangeListener listener) {
        dateListeners.remove(DateChangeListener.class, listener);
    }

    public void clearField() {
        setDate(null);
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean isNotNull() {
        return notNull;
    }

    /**
     * Releases all listeners when the window closes.
     */
    public void actionDestroy() {
        for (DateChangeListener listener : dateListeners.getListeners(DateChangeListener.class)) {
            dateListeners.remove(DateChangeListener.class, listener);
        }
        removeActionListener(commitOnEnter);
        removeFocusListener(commitOnFocusLost);
    }
}
