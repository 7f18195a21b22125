/*
 * Extends IPDPOChild for GeneralBgProtectionPrice with contract-and-product price lookups returned
 * as GenericPrice, plus collections filtered by selection criteria.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of general bg protection price rows.
 */
public interface IPDGeneralBgProtectionPrice extends IPDPOChild<GeneralBgProtectionPrice> {

	/**
	 * Returns every matching price for the contract, plpc and price component. The find method
	 * below returns a single GenericPrice for a given date.
	 */
	public ArrayList<GenericPrice> getAllGeneralBgProtectionPricesForContractProduct(long contractID, ProductListPerCustomer plpc, int priceComponent) throws ServerArchipelException;

	/**
	 * Narrows the selection criteria further to one general price list ID.
	 */
	public List<GeneralBgProtectionPrice> getInfoCollection(SelectionCriteria sc, long generalPriceListID) throws ServerArchipelException;

	public GenericPrice findContractGeneralBudgetProtectionPrice(long contractID, ProductListPerCustomer plpc, int priceComponent, Date date) throws ServerArchipelException;

	public ArrayList getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException;
}
