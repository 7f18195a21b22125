/*
 * Extends IPersistenceDelegate for GeneralPriceList with grid and combo queries and contract price
 * list lookup and inactivation. It also covers ratification of general prices and external price
 * import and update jobs identified by a process job part ID. Most methods throw
 * ServerArchipelException, but the three external price methods throw SQLException and
 * getPersistenceDelegate declares no checked exception, so callers of those need different
 * handling. Dates are java.sql.Date, written fully qualified in the signatures.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of general price list rows, implemented by PDGeneralPriceList.
 */
public interface IPDGeneralPriceList extends IPersistenceDelegate<GeneralPriceList> {

	public void actionsAfterStorePO(GeneralPriceList obj) throws ServerArchipelException;

	public void actionsAfterCreatePO(GeneralPriceList obj) throws ServerArchipelException;

	public ArrayList getCollectionForGrid(String visibleColumnsSpecification, SelectionCriteria c) throws ServerArchipelException;

	public ArrayList getCollectionForCombo_MAManagement(SelectionCriteria sc) throws ServerArchipelException;

	public ContractPriceList getContractPriceList(long generalPriceListID, long contractID) throws ServerArchipelException;

	public ArrayList loadBothPricelists(SelectionCriteria sc, long contractID) throws ServerArchipelException;

	/**
	 * Takes the base PersistentObject type rather than GeneralPriceList, so the signature does not
	 * narrow the argument; loadCPL is a flag passed alongside it.
	 */
	public void loadDetails(PersistentObject po, boolean loadCPL) throws ServerArchipelException;

	public ArrayList getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID) throws ServerArchipelException;

	/**
	 * Needs all three IDs together with the end date, plus a flag that names the customer price
	 * list.
	 */
	public void inactivateContractPriceList(long contractPriceListID, long contractID, long generalPriceListID, java.sql.Date endDate, boolean putEndDateOnCustomerPriceList) throws ServerArchipelException;

	/**
	 * Returns the value as a String, so a caller needing a number must parse it.
	 */
	public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException;

	public void fillGenericPriceForMasterAccManagement(GeneralPriceList gpl, long customerID) throws ServerArchipelException;

	/**
	 * Returns a boxed Boolean, unlike the primitive boolean checks elsewhere in this type, so the
	 * type admits null.
	 */
	public Boolean existsCodeAndPriceTypeCombination(String priceListCode, int priceType) throws ServerArchipelException;

	public boolean isLineLinkedToGeneralPriceList(long generalPriceListID, long currencyID) throws ServerArchipelException;

	/**
	 * The one-argument form sits beside an overload that adds isForCurrentCustomerOnly.
	 */
	public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc, boolean isForCurrentCustomerOnly) throws ServerArchipelException;

	public void updatePerChain(long generalPriceListID, String newPriceIndexCode, java.sql.Date newLockDate) throws ServerArchipelException;

	/**
	 * Returns an ID as a long, not a loaded GeneralPriceList.
	 */
	public long getDefaultGeneralPriceList() throws ServerArchipelException;

	public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType) throws ServerArchipelException;

	public boolean hasGeneralPriceListWithVolumePricing(long cust_id, long prod_id, long size_id) throws ServerArchipelException;

	/**
	 * Unlike the discount list versions, this ratification read also takes a currency ID.
	 */
	public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID) throws ServerArchipelException;

	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public ArrayList<GeneralPriceList> getAllGeneralPriceListForCombo(long contractID, int priceType) throws ServerArchipelException;

	/**
	 * Takes one general price list ID per price kind (wash, rent, replacement, sales, weights,
	 * repair) plus the job part ID. The overload below takes a customer ID instead.
	 */
	public void externalUpdatePrices(long generalWashPriceListID, long generalRentPriceListID, long generalReplacementPriceListID, long generalSalesPriceListID, long generalWeightsPriceListID, long generalRepairPriceListID, long absLogProcessJobPartID) throws SQLException;

	public void externalUpdatePrices(long customerID, long absLogProcessJobPartID) throws SQLException;

	public void importExternalPrices(long absLogProcessJobPartID) throws SQLException;

	public void activateGPL(long generalPriceListID) throws ServerArchipelException;

	public PersistenceDelegateHelper getPersistenceDelegate();

	public boolean hasDefaultPriceForSelectedCurrency(int priceType, long currencyID) throws ServerArchipelException;
}
