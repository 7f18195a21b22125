/*
 * Adds customer discount operations to the generic IPersistenceDelegate contract for
 * DiscountListPerCustomer. There is a ratification read, a confirm and a delete that all use the
 * DTOPriceRatification list type, plus a filtered collection query.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of discount list per customer rows.
 */
public interface IPDDiscountListPerCustomer extends IPersistenceDelegate<DiscountListPerCustomer> {

	/**
	 * Returns DTOs of the same type that confirmRatification and deleteForRatification accept, so
	 * this list can be passed back to them.
	 */
	public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException;

	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so callers cast the elements; the element type is not fixed by this
	 * signature.
	 */
	public ArrayList getCollection(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException;
}
