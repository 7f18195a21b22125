package obvatia.bl.pwb;

import obvatia.bl.IGenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Remote interface of the residential items (PWB) manager: labels, client delivery notes and
 * the scans of residential items.
 */
public interface IPWBMgr extends IGenericManager {

	/**
	 * The business unit whose printer queue receives the residential labels of the customer
	 * (for the product, when given).
	 */
	public BusinessUnit calculateBusinessUnitForPrintingLabels(Customer customer, Product product) throws ServerArchipelException;

	/**
	 * Codes of the workstations where the items of the client delivery note were scanned out.
	 */
	public ArrayList<String> getOutscanWorkstationsCodes(long clientDeliveryNoteID) throws ServerArchipelException;
}
