package obvatia.swing;

/**
 * A button of the program's windows; its listeners are released when the window closes.
 */
public interface IABSButton {

    /**
     * Removes the button's listeners, so handlers of the closed window are no longer held by it.
     */
    void actionDestroy();
}
