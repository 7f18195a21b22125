package obvatia.dal.pwb;

import obvatia.bl.garment.LabelLayout;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for the residential-services settings of customers.
 */
public interface IPDCustomerResidentialSettings extends IPersistenceDelegate<CustomerResidentialSettings> {

	/**
	 * Client filter setting used when products are assigned to clients of the customer.
	 */
	public int getClientFilterAssignProductForCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Rent-for-clients setting of the customer (1 when clients pay rent for their items).
	 */
	public int getRentForClients(long customerID) throws ServerArchipelException;

	/**
	 * Whether the customer of the client works with presorting.
	 */
	public boolean clientHasPresortCustomer(long clientID) throws ServerArchipelException;

	/**
	 * Code label layout configured for the customer of the residential item.
	 */
	public LabelLayout getCodeLabelLayoutForResidentialItem(long uniqueResidentialItemID, boolean ragged) throws ServerArchipelException;

	/**
	 * Whether stickers are printed at the packing station for the customer.
	 */
	public boolean getCustomerPrintStickerAtPackingStation(long customerID) throws ServerArchipelException;

	/**
	 * Whether the customer has residential settings, that is takes residential services.
	 */
	public boolean isResidentialCustomer(long customerID) throws ServerArchipelException;
}
