package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Declares child-object persistence for ContractPriceList through IPDPOChild. It adds loaders,
 * bulk updates driven by a Contract, and many checks that compare a customer's price and discount
 * lists with a contract. Most checks take a contract ID and a customer ID in that order, and
 * several take a List of Integer price or item types. Results range from single booleans to lists
 * of Strings and maps keyed by Long. Every method declares ServerArchipelException.
 */
public interface IPDContractPriceList extends IPDPOChild<ContractPriceList> {
                                                                
	/**
	 * Returns a raw ArrayList, so elements need casting.
	 */
	public ArrayList getAllContractPriceLists(long ecidContract) throws  ServerArchipelException; 
	
	public boolean isProductDefinedInCustomerContract(long ecidProduct, long ecidMasterCustomer) throws  ServerArchipelException;
	
	/**
	 * Returns void; results land in the ContractPriceList passed in, and the boolean controls
	 * whether its contract is loaded as well.
	 */
	public void loadContractPriceList(ContractPriceList oPO, boolean loadContract) throws  ServerArchipelException;
	
	/**
	 * Returns ContractPriceList objects despite the method name.
	 */
	public ArrayList<ContractPriceList> getActiveContractCustomerForContractID(long contractID, long producttypeID)throws  ServerArchipelException ;
	
	public void updateContractPriceListsForExtendedContract(Contract oOldContractDef, long ecidProduct, long ecidGarnmentSizeGrp )throws  ServerArchipelException ; 
	
	/**
	 * Takes the Contract plus a separate contract ID and type ID; the boolean is positional.
	 */
	public void updateContractPriceListsForTerminatedContract(Contract oContractDef, long contractID, long contractTypeID, boolean isInvestmentContract)throws  ServerArchipelException;
	
	/**
	 * The two java.sql.Date bounds are valid-from first and valid-to second, and swapping them
	 * compiles.
	 */
	public ArrayList<ContractPriceList> getAvailableContractPriceLists (long refCustomerProductID, Date dtValidFrom, Date dtValidTo) throws  ServerArchipelException;
	
	public ContractPriceList getGeneralPriceListForContract (int itemTypeID, Contract oPO, boolean bJustContractValues) throws ServerArchipelException;
	/**
	 * Takes an ArrayList of GeneralBgProtectionPrice and a List of GeneralPriceList after the int
	 * item type and Contract, and returns the resulting list.
	 */
	public ContractPriceList createOrUpdateGeneralBgProtectionPriceListForContract
										(int itemTypeID, Contract oPO, ArrayList<GeneralBgProtectionPrice> arrRecords, List<GeneralPriceList> arrRecordsPriceList) throws ServerArchipelException;

	/**
	 * The price-list and discount-list checks share one signature, so only the name selects the
	 * kind of list.
	 */
	public boolean hasCustomerAllPriceListsFromContract(List<Integer> priceTypeList, long contractID, long customerID) throws ServerArchipelException;

	public boolean hasCustomerAllDiscountListsFromContract(List<Integer> priceTypeList, long contractID, long customerID) throws ServerArchipelException;

	/**
	 * Takes and returns Integer lists, so the result can feed back into the List<Integer>
	 * parameters of the checks above.
	 */
	public List<Integer> getPriceTypeForCustomerPriceListAttached(List<Integer> arrPriceLists, long customerID) throws ServerArchipelException;

	public List<Integer> getPriceTypeForCustomerDiscountListAttached(List<Integer> arrDiscountLists, long customerID) throws ServerArchipelException;

	/**
	 * The four price-kind checks take identical (contractID, customerID) parameters.
	 */
	public boolean hasCustomerPriceForRent(long contractID, long customerID) throws ServerArchipelException;

	public boolean hasCustomerPriceForWash(long contractID, long customerID) throws ServerArchipelException;

	public boolean hasCustomerPriceForSales(long contractID, long customerID) throws ServerArchipelException;

	public boolean hasCustomerPriceForReplacement(long contractID, long customerID) throws ServerArchipelException;

	/**
	 * Each Map<Long, Boolean> result can lack a key; get then returns null, and unboxing it to
	 * boolean throws NullPointerException.
	 */
	public Map<Long, Boolean> getContractProductWashPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;

	public Map<Long, Boolean> getContractProductRentPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;

	public Map<Long, Boolean> getContractProductReplacementPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;

	public Map<Long, Boolean> getContractProductSalesPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException;

	/**
	 * Same two IDs plus a trailing producttypeID, returning String lists.
	 */
	public List<String> getContractProductWashPriceLists(long contractID, long customerID, long producttypeID) throws ServerArchipelException;

	public List<String> getContractProductRentPriceLists(long contractID, long customerID, long producttypeID) throws ServerArchipelException;

	public List<String> getContractProductReplacementPriceLists(long contractID, long customerID, long producttypeID) throws ServerArchipelException;

	public List<String> getContractProductSalesPriceLists(long contractID, long customerID, long producttypeID) throws ServerArchipelException;

	/**
	 * Three longs in order contract, customer, contract product, shared by all four per-product
	 * checks.
	 */
	public boolean hasCustomerPriceForRentForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException;

	public boolean hasCustomerPriceForWashForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException;

	public boolean hasCustomerPriceForSalesForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException;

	public boolean hasCustomerPriceForReplacementForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException;

	/**
	 * Unlike the contract-wide check above, this one takes a product and a size definition ID as well.
	 */
	public boolean hasCustomerAllPriceListsFromContractForProduct(List<Integer> priceTypeList, long contractID, 
			long customerID, long productID, long sizeDefinitionID)
			throws ServerArchipelException;

	/**
	 * The nested map needs two get calls to reach a Boolean, and either call can return null; the
	 * itemtypes list is the last argument.
	 */
	public Map<Long, Map<Integer, Boolean>> getProductBgProtectionPricingCompliancyStatus(long contractID, long customerID,
			List<Integer> itemtypes) throws ServerArchipelException;

}
