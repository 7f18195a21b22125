/*
 * Keeps the field's text a whole number while it is typed or pasted. The document filter builds
 * the text each insert or replace would produce and lets the edit through only when that whole
 * text is an optional leading minus followed by digits. So partial input such as "" or "-" stays
 * allowed, and getLongValue reads those as 0.
 */
package obvatia.swing;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field that accepts only digits (and a leading minus sign).
 */
public class JABSNumberTextField extends JTextField implements ABSDataEntryField {

    private static final long serialVersionUID = 1L;

    private boolean notNull = false;

    public JABSNumberTextField() {
        setHorizontalAlignment(RIGHT);
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                // Offset and zero length describe a pure insertion at the caret, checked against
                // the text it would produce.
                if (isNumeric(fb, offset, 0, text)) {
                    super.insertString(fb, offset, text, attr);
                }
            }

            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                if (isNumeric(fb, offset, length, text)) {
                    super.replace(fb, offset, length, text, attrs);
                }
            }
        });
    }

    private static boolean isNumeric(DocumentFilter.FilterBypass fb, int offset, int length, String text)
            throws BadLocationException {
        // A null replacement inserts nothing, so the edit passes unchecked.
        if (text == null) {
            return true;
        }
        String current = fb.getDocument().getText(0, fb.getDocument().getLength());
        // Example: text "12" with "-" inserted at offset 1 gives "1-2", which is rejected, so a
        // minus is only accepted at the start.
        String result = current.substring(0, offset) + text + current.substring(offset + length);
        return result.matches("-?[0-9]*");
    }

    /**
     * The value of the field; an empty field gives 0.
     */
    public long getLongValue() {
        String text = getText();
        if (text == null || text.length() == 0 || "-".equals(text)) {
            return 0;
        }
        // Digits are never limited in number, so a text such as twenty nines is beyond long and
        // parseLong throws NumberFormatException.
        return Long.parseLong(text);
    }

    public void clearField() {
        setText("");
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean isNotNull() {
        return notNull;
    }
}
