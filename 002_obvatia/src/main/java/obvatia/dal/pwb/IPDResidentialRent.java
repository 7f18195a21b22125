package obvatia.dal.pwb;

import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for the rent of residential items per customer and product.
 */
public interface IPDResidentialRent extends IPersistenceDelegate<ResidentialRent> {

	/**
	 * Whether the customer has a rent entry for the product, size and finishing method.
	 */
	public boolean hasResidentialRent(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, boolean onlyActive) throws ServerArchipelException;

	/**
	 * Whether the customer has a rent price for the product, size and finishing method.
	 */
	public boolean hasResidentialRentPrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Moves the rent of a client to another customer (client moved), with the reason code and move type.
	 */
	public void moveRentForCustomer(long toCustomerID, long fromClientID, long toClientID, long reasonCodeID, int moveType) throws ServerArchipelException;

	/**
	 * Moves the residential rents of a customer from one business unit to another.
	 */
	public void updateResidentialRentBU(long customerID, long fromBusinessUnitID, long toBusinessUnitID) throws ServerArchipelException;
}
