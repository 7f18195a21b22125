package obvatia.dal.billing;

import obvatia.bl.billing.PLPCInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Delegate for insurance prices per customer product list.
 */
public interface IPDPLPCInsurancePrice extends IPersistenceDelegate<PLPCInsurancePrice> 
{
	public ArrayList<PLPCInsurancePrice>getAllPLPCInsurancePrices(ProductListPerCustomer aPLPC) throws ServerArchipelException;

	/**
	 * searchPriorTo and searchAny change which price record is accepted when several may match
	 * the date.
	 */
	public GenericPrice findPLPCInsurancePrice(long customerID, long productID, long sizeDefinitionID, java.sql.Date date, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException;

	/**
	 * Variant that also matches the finishing method, for invoice line pricing.
	 */
	public GenericPrice findPLPCInsurancePriceForInvoiceLines(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, java.sql.Date date) throws ServerArchipelException;
}
