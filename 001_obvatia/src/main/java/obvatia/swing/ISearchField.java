package obvatia.swing;

/**
 * A field that opens a search dialog to pick an object.
 */
public interface ISearchField {

    /** Closes the search dialog of the field when it is open. */
    void closeDialog();

    /** Releases listeners and the search dialog when the window closes. */
    void actionDestroy();
}
