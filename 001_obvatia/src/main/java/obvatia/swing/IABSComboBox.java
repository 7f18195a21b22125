package obvatia.swing;

/**
 * A combo box of the program's windows; its listeners and model are released when the window
 * closes.
 */
public interface IABSComboBox {

    /**
     * Releases the combo box's listeners and model when the window closes.
     */
    void actionDestroy();
}
