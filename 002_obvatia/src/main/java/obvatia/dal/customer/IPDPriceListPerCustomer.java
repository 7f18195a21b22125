package obvatia.dal.customer;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence delegate for price lists assigned to customers. Each assignment is keyed by
 * customer, price type and priority, and is tied to master agreement and contract price lists.
 */
public interface IPDPriceListPerCustomer extends IPersistenceDelegate<PriceListPerCustomer> {
    /**
     * @param sc
     * @param isActive
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getCollection(SelectionCriteria sc, boolean isActive) throws ServerArchipelException;

    /**
     * This method checks if a customer has a customer specific price list for
     * eratype garment or linen
     *
     * @param customerId
     * @param seraType
     * @return
     */
    public boolean existsCustomerSpecificPrice(long customerId, int seraType) throws ServerArchipelException;

    /**
     * This method adds a price list of a MA to a customer.
     *
     * @param ressources
     * @param plst
     * @throws ServerArchipelException
     */
    public void addPriceListOfMA(ABSResourceBundle ressources, ScheduledProcessLogFile plst,
                                 ProxyCallbackProgressListener fcurs, PriceListPerCustomer priceListPerCustomer)
            throws ServerArchipelException;

    /**
     * This method deletes for a customer the price list of the MA of the
     * customer.
     *
     * @param ressources
     * @param plst
     * @param fcurs
     * @throws ServerArchipelException
     */
    public void deletePriceListOfMA(ABSResourceBundle ressources, ScheduledProcessLogFile plst,
                                    ProxyCallbackProgressListener fcurs, PriceListPerCustomer priceListPerCustomer)
            throws ServerArchipelException;

    /**
     * this method updates all the price list of the MA with the current the
     * price list of the MA of the customer.
     *
     * @param ressources
     * @param plst
     * @param fcurs
     * @param oldPriceListPerCustomer
     * @param newPriceListPerCustomer
     * @throws ServerArchipelException
     */
    public void updatePriceListOfMA(ABSResourceBundle ressources, ScheduledProcessLogFile plst,
                                    ProxyCallbackProgressListener fcurs, PriceListPerCustomer oldPriceListPerCustomer,
                                    PriceListPerCustomer newPriceListPerCustomer) throws ServerArchipelException;

    /**
     * @param customerId
     * @param productId
     * @param size
     * @param color
     * @return
     * @throws ServerArchipelException
     */
    public boolean isProductDefinedInPriceListPerCustomer(long customerId, long productId, long size, long color)
            throws ServerArchipelException;

    /**
     * Realigns the customer's price list assignments with a new contract price list start date.
     */
    public void updatePriceListPerCustomerForContractPriceListStartDate(long customerId, Date startDate)
            throws ServerArchipelException;

    /**
     * @param sc
     * @return
     */
    public ArrayList getPriceListsPerContractCustomer(SelectionCriteria sc)
            throws ServerArchipelException;

    /**
     * Check if a price list per customer record exists for the combination of:
     * status, customer, price type and priority
     *
     * @param customerId
     * @param priceType
     * @param priority
     * @return
     * @throws ServerArchipelException
     */
    public boolean existsCustAndPriceTypeAndPriorityCombination(long customerId, int priceType,
                                                                int priority) throws ServerArchipelException;

    /**
     * Check if a price list per customer record exists for the combination of:
     * status, customer, price type and price list code
     *
     * @param customerId
     * @param priceType
     * @param priceListId
     * @return
     * @throws ServerArchipelException
     */
    public boolean existsCustAndPriceTypeAndPriceListCodeCombination(long customerId, int priceType,
                                                                     long priceListId) throws ServerArchipelException;

    /**
     * Returns the lowest priority still free for this customer and price type. The active flag
     * selects which records count as using a priority.
     */
    public int getFirstPriorityNotUsed(long customerId, int priceType, boolean isActive)
            throws ServerArchipelException;

    /**
     * The date picks the assignment valid at that moment, because one customer, type and code can
     * hold several dated records.
     */
    public PriceListPerCustomer getPriceListPerCustomer(long customerId, int priceTypeId, long priceListCode,
                                                        Date date) throws ServerArchipelException;

    /**
     * @param priceListId
     * @param OldPriceListName
     * @param newDueDate
     */
    public void updatePriceListPerCustomer(long priceListId, String OldPriceListName,
                                           Date newDueDate) throws ServerArchipelException;

    /**
     * <p>
     * Description: Disconnect a price list from a Contract
     * </p>
     *
     * @param contractPriceListId
     * @param priceTypeId
     * @throws ServerArchipelException
     */
    public void disconnectPriceListFromContract(long contractPriceListId, int priceTypeId)
            throws ServerArchipelException;

    /**
     * <p>
     * Description: If a price list is assigned to one or more customers
     * </p>
     *
     * @param priceListId
     * @param priceTypeId
     * @return true - if the price list is assigned to one or more customers
     * @throws ServerArchipelException
     */
    public boolean isPriceListInUseByCustomers(long priceListId, int priceTypeId)
            throws ServerArchipelException;

    /**
     * Links a customer to a price list of the given type. The contract price list id records which
     * contract the link comes from.
     */
    public void addPriceListPerCustomer(Customer customer, long priceListTypeId, long priceListId,
                                        long contractPriceListId) throws ServerArchipelException;

    /**
     * <p>
     * Description: Inactivate all PRICE_LIST_PER_CUSTOMER running for EasyCare
     * </p>
     *
     * @param customerId
     * @throws ServerArchipelException
     */
    public void inactivateAllPlcsEasyCare(long customerId) throws ServerArchipelException;

    /**
     * <p>
     * Description: Change the default general price list for the customer and
     * inactivate all existing price lists
     * </p>
     *
     * @param customerId
     * @param countryId
     * @throws ServerArchipelException
     */
    public void changeDefaultGeneralPriceList(long customerId, long countryId)
            throws ServerArchipelException;

    /**
     * Takes the whole customer object, not just an id, plus the price list type to check.
     */
    public boolean customerHasPriceList(Customer customer, long priceListTypeId)
            throws ServerArchipelException;

    /**
     * Date-driven update of the customer's assignments for one price list type. The customer
     * object is passed, not its id.
     */
    public void updatePriceListPerCustomerWithDates(Customer parent, long priceListTypeId)
            throws ServerArchipelException;

    /**
     * Loads customer prices pending ratification for one price type and price list code, to show
     * in the ratification dialog.
     */
    public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerId, int priceType,
                                                       long priceListCode) throws ServerArchipelException;

    /**
     * Confirms the given ratification lines. It is paired with the delete method below, which
     * receives the rejected lines.
     */
    public void confirmRatification(List<DTOPriceRatification> premisesForConfirmRatification)
            throws ServerArchipelException;

    /**
     * Removes the given lines instead of confirming them.
     */
    public void deleteForRatification(List<DTOPriceRatification> premisesForDeleteRatification)
            throws ServerArchipelException;

    /**
     * Overload without the database-date flag. It selects the assignments affected when the
     * contract is extended or terminated.
     */
    public ArrayList<PriceListPerCustomer> getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(
            Contract contract, ContractPriceList contractPriceList, ContractCustomer contractCustomer)
            throws ServerArchipelException;

    /**
     * The flag chooses whether the selection uses the database date.
     */
    public ArrayList<PriceListPerCustomer> getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(
            Contract contract, ContractPriceList contractPriceList, ContractCustomer contractCustomer, boolean useDBDate)
            throws ServerArchipelException;

    /**
     * Moves an assignment onto the contract id that replaces it after an extension.
     */
    public void updatePriceListsPerCustomersForExtendedContract(PriceListPerCustomer priceListPerCustomer,
                                                                long updateContractId) throws ServerArchipelException;

    /**
     * Termination counterpart of the extension update above, with the same arguments.
     */
    public void updatePriceListsPerCustomersForTerminatedContract(
            PriceListPerCustomer priceListPerCustomer, long updateContractId) throws ServerArchipelException;

    /**
     * The priority argument is used together with customer and price type when searching for the
     * minimum.
     */
    public short getMinPriorityForCustomerAndPriceType(long customerId, short priceTypeId, short priority)
            throws ServerArchipelException;

    /**
     * Remove and update below address the same assignment, identified by contract price list,
     * customer and price list code.
     */
    public void removePriceListPerCustomerForCPLAndCustomer(ContractPriceList contractPriceList, long customerId,
                                                            long codePriceList) throws ServerArchipelException;

    public void updatePriceListPerCustomerForCPLAndCustomer(ContractPriceList contractPriceList, long customerId,
                                                            long codePriceList) throws ServerArchipelException;

    /**
     * Lists every price type that is available, with no filter applied.
     */
    public ArrayList<Integer> getAllPriceTypeAvailable(
    ) throws ServerArchipelException;

    /**
     * Builds the rows for the per-contract table of one customer and one contract price list.
     */
    public ArrayList<PriceListPerCustomer> populatePriceListsPerContractTable(long customerId, long contractPriceListId)
            throws ServerArchipelException;

    /**
     * Sets the end dates of the customer's assignments for the given contract.
     */
    public void updatePriceListsPerCustomersEndDate(long updateContractId, long customerId)
            throws ServerArchipelException;

    /**
     * The general price list id narrows which of the customer's assignments are returned.
     */
    public ArrayList<PriceListPerCustomer> getPriceListPerCustomerForProcessing(long generalPriceListId, long customerId)
            throws ServerArchipelException;

    /**
     * Simpler form of the combination checks above. It matches on customer and price type only.
     */
    public boolean existsCustAndPriceType(long customerId, int priceType) throws ServerArchipelException;

    /**
     * Differs from the minimum-priority lookup above only in the extra status filter.
     */
    public short getAvailablePriorityForCustomerAndPriceType(long customerId, short priceTypeId, short priority,
                                                             int priceListPerCustomerStatus) throws ServerArchipelException;

    /**
     * Checks access for a department and item function. It is independent of price list data.
     */
    public boolean hasAccessForUserGroup(long departmentId, long itemFunctionId)
            throws ServerArchipelException;

}
