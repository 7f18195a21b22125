package obvatia.dal.product;

import obvatia.bl.product.Product;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
final public class PDProduct extends PersistenceDelegate<Product> implements IPDProduct
{

	/**
	 * Overloaded method that wraps the onlyActive flag and passes no billing methods.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, boolean onlyActive,
			boolean checkInvoiceBU, ArrayList allowedMerchandizeTypes)
			throws ServerArchipelException {
		// Boxing onlyActive makes this call pick the Boolean overload that takes billing methods
		// and checkInvoiceBU. A primitive argument would not match it. The null fills the
		// billing-method slot, so no billing filter is passed.
		return getProductListPerCustomer(customerID, businessUnitID, Boolean
				.valueOf(onlyActive), allowedMerchandizeTypes, null,
				checkInvoiceBU);
	}

	/**
	 * Overloaded method for basic product relationship retrieval
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			boolean activeProducts) throws ServerArchipelException {
		// The nine arguments, with a boxed activeProducts, select the protected overload that
		// takes unique-pool products. -1L fills the invoice business unit slot, and checkInvoiceBU
		// is always false here.
		return getProductListPerCustomer(customerID, businessUnitID, -1L,
				onlyActive, allowedMerchandizeTypes, null, null, Boolean
						.valueOf(activeProducts), false);
	}

	/**
	 * Overloaded method that also passes the ORS caller flag and the processing and internal BU IDs.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			boolean activeProducts, boolean isCalledFromORS,
			long processingBuID, long internalBuID)
			throws ServerArchipelException {
		// Argument order must match the fifteen-argument overload exactly. In that list the ORS
		// flag comes after two false flags, followed by the processing and internal BU IDs, a
		// false clean-count flag and no delivery date.
		return getProductListPerCustomer(customerID, businessUnitID, -1L,
				onlyActive, allowedMerchandizeTypes, null, null, Boolean
						.valueOf(activeProducts), false, false,
				isCalledFromORS, processingBuID, internalBuID, false, null);
	}

	/**
	 * Looks products up by invoice business unit instead of business unit.
	 */
	@SuppressWarnings({ "rawtypes" })
	public ArrayList getProductListPerCustomerInvBU(long customerID,
			long invoiceBusinessUnitID, Boolean onlyActive,
			ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods,
			Boolean onlyActiveProducts) throws ServerArchipelException {
		// -1L goes in the business unit slot and the invoice BU ID in the third slot. All three
		// filter flags are false and no delivery date is passed.
		return getProductListPerCustomer(customerID, -1L,
				invoiceBusinessUnitID, onlyActive, allowedMerchandizeTypes,
				allowedBillingMethods, null, onlyActiveProducts, false, false,
				false, null);
	}

    /**
     * Invoice business unit lookup that exposes the internal-processing, invoice-BU and
     * clean-count filters and a delivery date.
     */
    @SuppressWarnings({ "rawtypes" })
	public ArrayList getProductListPerCustomerInvBU(long customerID,
			long invoiceBusinessUnitID, Boolean onlyActive,
			ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods,
			Boolean onlyActiveProducts, boolean filterInternalProcessingCurrentBU,
			boolean checkInvoiceBU, boolean checkCleanCount, Date deliveryDate)
			throws ServerArchipelException {
		// -1L fills the business unit slot, and the invoice BU ID is passed third, as in the
		// shorter form.
		return getProductListPerCustomer(customerID, -1L,
				invoiceBusinessUnitID, onlyActive, allowedMerchandizeTypes,
				allowedBillingMethods, null, onlyActiveProducts, filterInternalProcessingCurrentBU, checkInvoiceBU, checkCleanCount, deliveryDate);
	}

	/**
	 * Overloaded method that restricts the list by billing methods.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			ArrayList allowedBillingMethods, boolean checkInvoiceBU)
			throws ServerArchipelException {

		// The trailing boolean resolves this to the seven-argument protected overload. -1L fills
		// its invoice BU slot.
		return getProductListPerCustomer(customerID, businessUnitID, -1L,
				onlyActive, allowedMerchandizeTypes, allowedBillingMethods,
				checkInvoiceBU);
	}

	/**
	 * Overloaded method that also takes the unique-pool products argument.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			ArrayList allowedBillingMethods, String uniquePoolProducts)
			throws ServerArchipelException {
		// A null onlyActiveProducts and a false checkInvoiceBU go to the nine-argument overload
		// together with the pool string.
		return getProductListPerCustomer(customerID, businessUnitID, -1L,
				onlyActive, allowedMerchandizeTypes, allowedBillingMethods,
				uniquePoolProducts, null, false);
	}

	@SuppressWarnings("rawtypes")
	protected ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			long invoiceBusinessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			ArrayList allowedBillingMethods, boolean checkInvoiceBU)
			throws ServerArchipelException {
		return getProductListPerCustomer(customerID, businessUnitID, -1L,
				onlyActive, allowedMerchandizeTypes, allowedBillingMethods,
				null, null, checkInvoiceBU);
	}

	@SuppressWarnings({ "rawtypes" })
	protected ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			long invoiceBusinessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			ArrayList allowedBillingMethods, String uniquePoolProducts,
			Boolean onlyActiveProducts, boolean checkInvoiceBU)
			throws ServerArchipelException {
		return getProductListPerCustomer(customerID, businessUnitID, -1L,
				onlyActive, allowedMerchandizeTypes, allowedBillingMethods,
				null, null, false, checkInvoiceBU, false, null);
	}

	/**
	 * Overloaded method that passes no ORS caller flag and no processing or internal BU IDs.
	 */
	@SuppressWarnings("rawtypes")
	protected ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
			long invoiceBusinessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes,
			ArrayList allowedBillingMethods, String uniquePoolProducts,
			Boolean onlyActiveProducts, boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBU,boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException {
		// The ORS flag is fixed to false, and -1L is passed for both the processing and internal
		// BU IDs.
		return getProductListPerCustomer(customerID, businessUnitID,
				invoiceBusinessUnitID, onlyActive, allowedMerchandizeTypes,
				allowedBillingMethods, uniquePoolProducts, onlyActiveProducts, filterInternalProcessingCurrentBU, checkInvoiceBU, false, -1l, -1l,
				checkCleanCount, deliveryDate);
	}


}
