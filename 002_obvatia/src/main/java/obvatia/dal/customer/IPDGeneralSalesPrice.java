package obvatia.dal.customer;

import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.dal.IPDPOChild;
import obvatia.util.SelectionCriteria;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of general sales price rows.
 */
public interface IPDGeneralSalesPrice extends IPDPOChild<GeneralSalesPrice> {

	/**
	 * mode is an int passed through, and all four IDs are needed.
	 */
	public boolean isPriceForVolume1(long prod_id, long size_id, long gpl_id, long gsp_id, int mode) throws ServerArchipelException;

	/**
	 * Same argument shape as the replacement price lookup.
	 */
	public ArrayList getGeneralSalesPrice(long gplID, long productID, long idSizeCode) throws ServerArchipelException;

	public ArrayList getSizeSpecialSalesPricesForToolTip(GeneralSalesPrice parentPrice) throws ServerArchipelException;

	/**
	 * The price rows of the general price list, restricted by the selection criteria.
	 */
	public ArrayList<GeneralSalesPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
