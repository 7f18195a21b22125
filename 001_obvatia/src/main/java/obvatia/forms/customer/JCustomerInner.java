package obvatia.forms.customer;

import obvatia.util.ABSResourceBundle;

import javax.swing.DefaultComboBoxModel;

/**
 * Parts of the customer form shared with other forms.
 */
public final class JCustomerInner {

    private JCustomerInner() {
    }

    /**
     * The garment insurance options of a customer (values 0 to 7, 0 = none), as combo box model
     * and as text.
     */
    public static class GarmentInsuranceComboModel extends DefaultComboBoxModel {

        private static final long serialVersionUID = 1L;

        /** Highest garment insurance value. */
        public static final int MAX_OPTION = 7;

        private final ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentInsurance_Res");

        public GarmentInsuranceComboModel() {
            // Entry index equals the option value, 0 to 7, for eight entries. getSelectedOption
            // and setSelectedOption rely on this.
            for (int option = 0; option <= MAX_OPTION; option++) {
                addElement(getOptionText(option));
            }
        }

        /**
         * Text of the insurance value; an unknown value gives the value itself.
         */
        public String getOptionText(int option) {
            // Values out of range are not looked up in the bundle.
            if (option < 0 || option > MAX_OPTION) {
                return String.valueOf(option);
            }
            return res.getString("GarmentInsurance" + option);
        }

        /**
         * The insurance value of the selected entry, -1 when none is selected.
         */
        public int getSelectedOption() {
            // Gives -1 when nothing is selected or the item is not in the list. If two texts are
            // equal, the first index is returned.
            return getIndexOf(getSelectedItem());
        }

        public void setSelectedOption(int option) {
            // A value out of range clears the selection.
            setSelectedItem((option < 0 || option > MAX_OPTION) ? null : getElementAt(option));
        }
    }
}
