package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Extra product-list-per-customer queries. This interface does not extend the generic persistence
 * delegate.
 */
public interface IPDProductListPerCustomerAdditional {
	/**
	 * @param customerId
	 * @param activityId
	 * @param linkActivitiesByCustomDescription
	 * @param ignoreCustomerType
	 * @param customerTypeList
	 * @param setDescription
	 * @param customerTypes
	 * @return
	 */
	public ArrayList getAllActivePLPCforCopy(long customerId,
			long activityId, boolean linkActivitiesByCustomDescription, boolean ignoreCustomerType,
			String customerTypeList, String setDescription, ArrayList customerTypes) throws ServerArchipelException;

	/**
	 * The boolean flags switch on the filters paired with them: customer type, description linking
	 * and activity.
	 */
	public ArrayList getAllCustomersForCopyPLPC(long item, long business, long priceCode,
			boolean ignoreCustomerType, long customType, boolean linkActiToCustomDescr, long copyCustomer,
			boolean filterByActivity, long activityId)
				throws ServerArchipelException;

	/**
	 * @param customerId
	 * @param productListPerCustomerId
	 * @return
	 */
	public boolean existsCustomerDeliveryScheme(long customerId, long productListPerCustomerId) throws ServerArchipelException;

	/**
	 * @param productListPerCustomerId
	 * @param newId
	 * @param length
	 * @param selectedDay
	 */
	public void createProductDeliveryDay(long productListPerCustomerId,
			long newId, long length, int selectedDay) throws ServerArchipelException;

	/**
	 * Prepares a statement to be reused by createCustomerSpecificPriceAndDiscount. Pair it with
	 * the close method below once the batch is done.
	 */
	public void prepareStatementCustomerSpecificPriceAndDiscount() throws ServerArchipelException;

	/**
	 * Releases the statement opened by prepareStatementCustomerSpecificPriceAndDiscount.
	 */
	public void closeStatementCustomerSpecificPriceAndDiscount() throws ServerArchipelException;

	/**
	 * @param newId
	 * @param customerId
	 * @param productListPerCustomerId
	 * @param length
	 * @param retailPriceListId
	 * @param margin
	 * @param retailPriceDate
	 */
	public void createCustomerSpecificPriceAndDiscount(long newId, long customerId,
			long productListPerCustomerId, long length, long retailPriceListId, long margin,
			Date retailPriceDate) throws ServerArchipelException;

	/**
	 * Returns a scheme id chosen by customer and price type.
	 */
	public long getDEEDeliverySchemeID(long customerId, int priceType) throws ServerArchipelException;
}
