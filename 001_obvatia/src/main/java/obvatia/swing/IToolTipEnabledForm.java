package obvatia.swing;

import java.util.ArrayList;

/**
 * A form whose controls get their tool tips (field help) from the help context file of the form.
 */
public interface IToolTipEnabledForm {

    /** The controls of the form that may carry a tool tip. */
    ArrayList getControls();

    /**
     * Whether the field help tool tips are shown on the controls.
     */
    void setHelpFieldActivated(boolean helpFieldActivated);

    boolean isHelpFieldActivated();
}
