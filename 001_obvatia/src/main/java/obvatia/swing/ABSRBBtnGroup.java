package obvatia.swing;

import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Panel holding a group of radio buttons of which one is selected.
 */
public class ABSRBBtnGroup extends JPanel {

    private static final long serialVersionUID = 1L;

    private final ButtonGroup group = new ButtonGroup();
    private final ArrayList<JABSRadioButton> buttons = new ArrayList<JABSRadioButton>();

    public ABSRBBtnGroup() {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0));
    }

    /**
     * Buttons are indexed in the order they are added here.
     */
    public void addRadioButton(JABSRadioButton button) {
        group.add(button);
        buttons.add(button);
        button.setParentRadioGroup(this);
        add(button);
    }

    /**
     * Index of the selected button, -1 when none is selected.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Any index out of range, including -1, clears the selection.
     */
    public void setSelectedIndex(int index) {
        if (index >= 0 && index < buttons.size()) {
            buttons.get(index).setSelected(true);
        } else {
            group.clearSelection();
        }
    }

    /**
     * Releases the listeners of all buttons and empties the group.
     */
    public void actionDestroy() {
        // Each button is taken out of the group and loses its parent link before the list and the
        // panel are emptied.
        for (JABSRadioButton button : buttons) {
            button.actionDestroy();
            group.remove(button);
            button.setParentRadioGroup(null);
        }
        buttons.clear();
        removeAll();
    }
}
