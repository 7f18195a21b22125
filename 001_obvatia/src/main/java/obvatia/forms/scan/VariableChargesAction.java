package obvatia.forms.scan;

import obvatia.scan.JGenericScanPanel;

/**
 * Variable charges button of the scan panels: a repair of the scanned item that is charged to
 * the customer (module VARIABLESERVICES).
 */
public class VariableChargesAction extends RepairAction {

    private static final long serialVersionUID = 1L;

    public VariableChargesAction(JGenericScanPanel panel) {
        // Same flow as RepairAction. charged = true registers the repair as charged and uses the
        // variable charges title.
        super(panel, true);
    }
}
