package obvatia.swing;

/**
 * A field of a data entry form that can be cleared and made mandatory.
 */
public interface ABSDataEntryField {

    /** Empties the field. */
    void clearField();

    /** A mandatory field must be filled before the form is accepted. */
    void setNotNull(boolean notNull);

    /**
     * Whether the field is mandatory, as last set by setNotNull.
     */
    boolean isNotNull();
}
