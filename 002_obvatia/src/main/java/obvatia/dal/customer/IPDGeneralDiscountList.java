/*
 * Extends IPersistenceDelegate for GeneralDiscountList with the same ratification read, confirm
 * and delete trio as the customer discount list. It adds a load against a contract and a void hook
 * that takes the stored object.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralDiscountList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of general discount list rows.
 */
public interface IPDGeneralDiscountList extends IPersistenceDelegate<GeneralDiscountList> {

	/**
	 * Keyed by price type and general price list ID rather than by customer.
	 */
	public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalPriceListID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList for the criteria and contract ID, so callers cast the elements.
	 */
	public ArrayList loadBothDiscountlists(SelectionCriteria selectionCriteria, long contractID) throws ServerArchipelException;

	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void actionsAfterStorePO(GeneralDiscountList generalDiscountList) throws ServerArchipelException;
}
