/*
 * Declares the persistence contract for ContractProduct records on top of the generic
 * IPersistenceDelegate operations. It adds lookups and bulk updates keyed by contract, product,
 * order, line and PLPC IDs. Results come back as domain objects, DTO lists, bare long IDs or
 * flags, and every method can raise ServerArchipelException. Dates arrive either as long values or
 * as java.sql.Date, so callers must supply the form each signature asks for.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.contract.DTOContractForContractProduct;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.dto.ra.RSContractProdChngDTO;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.dto.ra.RSContractProdDelFDTO;
import obvatia.dto.ra.RSContractProdInsPDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IPDContractProduct extends IPersistenceDelegate<ContractProduct> {

	/**
	 * Both the previous and the new end date are passed as long values, together with the Contract
	 * whose products are affected.
	 */
	public void updateContractProductsForExtendedContract(Contract contract, long oldendDate, long newendDate)
			throws ServerArchipelException;

	/**
	 * Adjusts the contract products of a contract being terminated on the given termination
	 * date.
	 */
	public void updateContractProductsForTerminatedContract(Contract contract, long newTerminationDateLong)
			throws ServerArchipelException;

	public DTOContractForContractProduct getAllContractInfoForContractProduct(long contractProdID)
			throws ServerArchipelException;

	public ArrayList<ContractProduct> getAvailableContractProducts(long contractID) throws ServerArchipelException;

	/**
	 * Returns each matching ContractProduct mapped to a list of ContractProducts. The qualified
	 * java.sql.Date here is the same type as the imported Date.
	 */
	public Map<ContractProduct, List<ContractProduct>> getContractProductsForCopyPLPC(long productID, java.sql.Date startDate, java.sql.Date endDate,
			List<Long> excludedPctIDs, boolean notLinked, long excludedProductID) throws ServerArchipelException;

	/**
	 * Unlike the two RA queries after it, this one also takes an order ID and a contract product
	 * ID besides the contract and rental start date.
	 */
	public List<RSContractProdDTO> getAllRSContractProductsForRA(long orderID, long contractID, Date rentalStartDate,
			long contractProdID) throws ServerArchipelException;

	public List<RSContractProdChngDTO> getAllRSContractProdChngForRA(long contractID, Date rentalStartDate)
			throws ServerArchipelException;

	public List<RSContractProdDelFDTO> getAllRSContractProdDelForRA(long contractID, Date rentalStartDate)
			throws ServerArchipelException;

	/**
	 * Takes an RSContractProdDTO, the element type returned by getAllRSContractProductsForRA, so a
	 * row from that query can be passed straight in.
	 */
	public List<RSContractProdInsPDTO> getRSContractProdInsuranceForBudgetProtection(RSContractProdDTO rsContractProd,
			Date startDate, boolean includeBudgetProtection, boolean forMonthly) throws ServerArchipelException;

	/**
	 * The compliancy-status queries all return DTOProductCompliancyStatus lists for one contract
	 * and differ in the second key: a product ID here, an order ID for logistics and all products,
	 * and a line ID for miscellaneous, budget protection and image care.
	 */
	public List<DTOProductCompliancyStatus> getProductBillingCompliancyStatus(long contractID, long productID)
			throws ServerArchipelException;

	/**
	 * Customer compliancy rows are keyed here by a contract product ID, but by a product ID in
	 * getCustomersUsingContractProduct.
	 */
	public List<DTOCustomerContractCompliancy> getAllCustomersWithContractProducts(long contractProductID)
			throws ServerArchipelException;

	public List<DTOProductCompliancyStatus> getProductLogisticsCompliancyStatus(long contractID, long orderID)
			throws ServerArchipelException;

	public List<DTOProductCompliancyStatus> getProductMiscellaneousCompliancyStatus(long contractID, long lineID)
			throws ServerArchipelException;

	public long getContractIDForContractProduct(long contractProdID) throws ServerArchipelException;

	public List<DTOProductCompliancyStatus> getAllContractProductsForCompliancyStatus(long contractID, long orderID)
			throws ServerArchipelException;

	public int getContractCategory(long contractID) throws ServerArchipelException;

	public List<DTOCustomerContractCompliancy> getCustomersUsingContractProduct(long productID)
			throws ServerArchipelException;

	public List<DTOProductCompliancyStatus> getProductBgProtectionComponentCompliancyStatus(long contractID, long lineID)
			throws ServerArchipelException;

	public List<DTOProductCompliancyStatus> getProductImageCareCompliancyStatus(long contractID, long lineID)
			throws ServerArchipelException;

	/**
	 * Returns a contract product ID as a long rather than a loaded ContractProduct, as
	 * getContractProductForContractAndPLPC does with extra invoice contract and customer keys.
	 */
	public long getContractProductForPLPC(long contractID, long plcID, long complianceRequest, long exchangeDept)
			throws ServerArchipelException;

	public ContractPriceList getContractPriceListForContractAndPriceType(ContractProduct contractProd, Date startDate,
			long priceTypeID) throws ServerArchipelException;

	public GeneralSalesPrice getGeneralSalesPriceForContractProduct(ContractProduct contractProduct, Date startDate)
			throws ServerArchipelException;

	public void updateRelease(long contractProdID) throws ServerArchipelException;

	public boolean isProductNotDefinedForAllCustomers(ContractProduct contractProd) throws ServerArchipelException;

	public ContractProduct getActiveContractForPLPC(long plpcID) throws ServerArchipelException;

	public boolean isReleased(long contractProductID) throws ServerArchipelException;

	public void updateEndDate(long contractProductID) throws ServerArchipelException;

	public long getContractProductForContractAndPLPC(long contractID, long plpcID, long invoiceContractID,
			long customerID) throws ServerArchipelException;

	public boolean isContractProductNotUsed(ContractProduct stdProdId) throws ServerArchipelException;

	public void updateContractProductsEndDates(ContractDTO contractDTO, long endDate, boolean forTerminate) throws ServerArchipelException;
}
