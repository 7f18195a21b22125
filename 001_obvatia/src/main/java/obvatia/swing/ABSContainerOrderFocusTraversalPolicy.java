package obvatia.swing;

import java.awt.Component;
import java.awt.ContainerOrderFocusTraversalPolicy;

import javax.swing.JLabel;

/**
 * Focus order of the forms: the order in which the components were added to their container,
 * skipping labels and components that are hidden, disabled or not focusable.
 */
public class ABSContainerOrderFocusTraversalPolicy extends ContainerOrderFocusTraversalPolicy {

    private static final long serialVersionUID = 1L;

    /**
     * True when the component is shown, enabled and focusable, and is not a label.
     */
    public static boolean componentIsAbleToReceiveFocus(Component comp) {
        // Labels never take focus, even when they are focusable.
        if (comp == null || comp instanceof JLabel) {
            return false;
        }
        return comp.isVisible() && comp.isEnabled() && comp.isFocusable();
    }

    @Override
    protected boolean accept(Component comp) {
        // The policy's own tests are added on top of those of the container order policy; both
        // must pass.
        return componentIsAbleToReceiveFocus(comp) && super.accept(comp);
    }
}
