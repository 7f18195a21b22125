package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.dal.IPDPOChild;

/**
 * Persistence of the printer per workstation records.
 */
public interface IPDPrinterPerWorkstation extends IPDPOChild<PrinterPerWorkstation> {


}
