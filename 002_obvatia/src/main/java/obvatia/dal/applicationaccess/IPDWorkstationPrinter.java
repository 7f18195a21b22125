package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkstationPrinter;
import obvatia.dal.IPDPOChild;

/**
 * Child persistence delegate of the label printers of a workstation; PDWorkstation loads and
 * stores them with the workstation (found by name from WorkstationPrinter).
 */
public interface IPDWorkstationPrinter extends IPDPOChild<WorkstationPrinter> {
}
