package obvatia.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Panel laid out on a grid: components are placed by row and column (both counted from 1), with
 * the standard field sizes of the forms.
 */
public class ABSGridBagPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Preferred field sizes. All are 22 pixels high, so fields in one row have the same height.
     */
    public static final Dimension SPIN_FIELD = new Dimension(50, 22);
    public static final Dimension SHORT_2_FIELD = new Dimension(60, 22);
    public static final Dimension SHORT_3_FIELD = new Dimension(80, 22);
    public static final Dimension SHORT_4_FIELD = new Dimension(100, 22);
    public static final Dimension MEDIUM_FIELD = new Dimension(150, 22);
    public static final Dimension LONG_FIELD = new Dimension(300, 22);

    /**
     * 2 pixels above and below each cell, 4 pixels left and right.
     */
    private static final Insets INSETS = new Insets(2, 4, 2, 4);

    public ABSGridBagPanel() {
        super(new GridBagLayout());
    }

    /**
     * One cell, anchored west, not stretched.
     */
    public void addComponent(Component comp, int row, int column) {
        addComponent(comp, row, column, 1, 1);
    }

    /**
     * Spanning width columns and height rows, anchored west, not stretched.
     */
    public void addComponent(Component comp, int row, int column, int width, int height) {
        addComponent(comp, row, column, width, height, GridBagConstraints.WEST, GridBagConstraints.NONE, 0.0, 0.0);
    }

    /**
     * Spanning width columns and height rows, stretched as fill says (a GridBagConstraints fill).
     */
    public void addFilledComponent(Component comp, int row, int column, int width, int height, int fill) {
        // A weight of 1.0 in the direction of the fill lets the cell take the spare space. Without
        // it, fill only stretches the component within the cell's own size. For example,
        // HORIZONTAL gives weightx 1.0 and weighty 0.0.
        double weightx = (fill == GridBagConstraints.HORIZONTAL || fill == GridBagConstraints.BOTH) ? 1.0 : 0.0;
        double weighty = (fill == GridBagConstraints.VERTICAL || fill == GridBagConstraints.BOTH) ? 1.0 : 0.0;
        addComponent(comp, row, column, width, height, GridBagConstraints.WEST, fill, weightx, weighty);
    }

    /**
     * Full placement: anchor and fill are GridBagConstraints values.
     */
    public void addComponent(Component comp, int row, int column, int width, int height, int anchor, int fill,
            double weightx, double weighty) {
        GridBagConstraints gbc = new GridBagConstraints();
        // Rows and columns count from 1 here, but GridBagConstraints counts from 0: row 1, column
        // 3 becomes gridy 0, gridx 2. A 0 passed here becomes -1, which GridBagConstraints reads
        // as RELATIVE.
        gbc.gridx = column - 1;
        gbc.gridy = row - 1;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.anchor = anchor;
        gbc.fill = fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.insets = INSETS;
        add(comp, gbc);
    }
}
