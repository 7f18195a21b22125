package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.DTONumber2;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.ga.GACustomerDTO;
import obvatia.dto.la.LACustomerDTO;
import obvatia.dto.ra.CustomerDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Persistence delegate for Customer records and their child rows; the IPD fields hold the delegates that handle each related table.
 */
public interface IPDCustomer extends IPersistenceDelegate<Customer> {

	/**
	 * Takes the customer's ID.
	 */
	public boolean isCustDebtor(long cust_id) throws ServerArchipelException;

	/**
	 * Uses the current transaction's connection and the session's system user, so the link row is
	 * written in the same transaction as the customer.
	 */
	public void createLink(Customer customer) throws ServerArchipelException;

	/**
	 * The customer row must already exist: the language code is read from it, and a missing row
	 * ends in ExhaustedResultSetException. Errors of any kind go to ExceptionHandlerServer instead
	 * of propagating as SQLException.
	 */
	public void createLink(Connection con, Customer customer, long sysUserID) throws ServerArchipelException;

	/**
	 * The link row reuses the customer ID as its own key, so placeholders 1 and 2 both get
	 * customer.getID(). At most one link per customer can be created this way. The statement is
	 * executed and closed here, so the caller must not execute it again.
	 */
	public void createLink(PreparedStatement stmt, Customer customer, long sysUserID, String languageCode) throws SQLException;

	/**
	 * Writes one XML file per call describing the customer, its debtor and pay-by data, and at most
	 * one contact. Nothing is written when the AXAPTADK module is absent or the customer has no
	 * billing info.
	 */
	public void export_AxaptaDK(Customer customer, Contact contact) throws ServerArchipelException;

	/**
	 * Loads only the internet-ordering and locker-management parts needed by the web side. A
	 * missing row for either is logged and the customer is left without that part.
	 */
	public void loadDetailForWeb(Customer c) throws ServerArchipelException;

	/**
	 * Fills in every related object of the customer. Order matters where later steps read earlier
	 * results: the debtor is settled before its ID is compared again below. Optional parts whose
	 * rows are missing are skipped or set to null, while a missing row for a mandatory part
	 * propagates as an exception.
	 */
	public void loadCustomerDetails(PersistentObject obj, boolean withDeliverySchemes) throws ServerArchipelException;

	/**
	 * Residential settings are replaced with null when no row exists, so stale settings are not
	 * kept.
	 */
	public void loadCustomerResidentialSettings(Customer customer) throws ServerArchipelException;

	/**
	 * These are shorter forms of the search documented below, where the form with every parameter
	 * carries the description. Several overloads take runs of adjacent booleans, so arguments must
	 * follow the declared order exactly.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean alsoNotExisting) throws ServerArchipelException;

	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting) throws ServerArchipelException;

	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, String visibleColumns) throws ServerArchipelException;

	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, String visibleColumns, ArrayList allowedGarmentInsurances) throws ServerArchipelException;

	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, boolean haveSoilWCateg, boolean haveCleanWCateg) throws ServerArchipelException;

	/**
	 * Runs a customer search for the given criteria and returns the matching rows, or a
	 * single-element list holding the count for count selects. When nothing matches and the
	 * criteria filter on CUSTOMER.CUSTOMERNUMBER = ?, it re-reads that customer without the other
	 * filters. It then rechecks every condition and throws a WarningException listing each one
	 * that failed, or a "not found" message if the number itself does not exist. A
	 * ProcessCancelledException returns whatever was collected so far. Any other exception goes to
	 * ExceptionHandlerServer, and the method then falls through to return null.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, boolean haveSoilWCateg, boolean haveCleanWCateg, String visibleColumnsSpecification, ArrayList allowedGarmentInsurances) throws ServerArchipelException;

	/**
	 * Method loadCustForSearchField
	 *
	 * @param customerNumber
	 *            long
	 * @param searchForNotExisting
	 *            boolean
	 * @return Customer
	 * @throws ServerArchipelException
	 */
	public Customer loadCustForSearchField(long customerNumber, boolean searchForNotExisting) throws ServerArchipelException;

	/**
	 * Although this method name says that it loads only basic information (what is displayed on a combo box
	 * for example), it loads all columns of the customer, not only those shown in a search field.
	 */
	public Customer loadCustForSearchField(long customerNumber, boolean searchForNotExisting, ArrayList allowedGarmentInsurances) throws ServerArchipelException;

	/**
	 * Loads all possible customers for a paybylist. Returns a list of DTOPayByCustomer objects, or a list with
	 * a single Customer when only the first record is requested.
	 *
	 * @see obvatia.dto.customer.DTOPayByCustomer
	 */
	public ArrayList getAllPayByCustomersForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Method getDetailsCollection. Same as getDetailsCollection(sc, false, false).
	 */
	public ArrayList getDetailsCollection(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The one-argument form is the same as this one with both flags false.
	 */
	public ArrayList getDetailsCollection(SelectionCriteria sc, boolean haveSoilWCateg, boolean haveCleanWCateg) throws ServerArchipelException;

	public ArrayList getInUseByCustomerCollection(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Both IDs are long, with the customer first, so swapping them still compiles.
	 */
	public boolean isCustomerProcessedByBusinessUnit(long customerID, long businessUnitID) throws ServerArchipelException;

	/**
	 * The two flags follow the IDs in the order processed, invoiced.
	 */
	public boolean isCustomerProcessedOrInvoicedByBU(long customerID, long businessUnitID, boolean processed, boolean invoiced) throws ServerArchipelException;

	public Language getCustomerLanguage(long customerNumber) throws ServerArchipelException;

	public boolean isCustomerProcessedOrInvoicedByBUPerUserGroup(long customerID, long businessUnitID) throws ServerArchipelException;

	/**
	 * The min and max lookups come in pairs with matching parameter lists; change a pair together.
	 */
	public Customer getMinInvCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException;

	public Customer getMaxInvCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException;

	public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException;

	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException;

	public Customer getMinInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException;

	public Customer getMaxInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException;

	public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException;

	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException;

	/**
	 * Takes thirteen parameters, mostly adjacent booleans that the compiler cannot tell apart, so
	 * callers must follow this order exactly.
	 */
	public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc, boolean filterInvBUOrNotCA) throws ServerArchipelException;

	/**
	 * The min and max overloads mirror each other: with SelectionCriteria, with allowed garment
	 * insurances added, or with onlyActive.
	 */
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException;

	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances) throws ServerArchipelException;

	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException;

	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException;

	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances) throws ServerArchipelException;

	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException;

	/**
	 * Takes the login name and password as plain strings.
	 */
	public Customer findByInternetLoginInfo(String userName, String password) throws ServerArchipelException;

	/**
	 * Two-argument form of the check documented below, without closeStatus.
	 */
	public boolean isCustomerDeliveredOnDate(long customerID, java.sql.Date date) throws ServerArchipelException;

	/**
	 * This method checks if in a certain date, the customer can be delivered an
	 * order
	 *
	 * @param customerID  ID of the customer
	 * @param date        Date to be checked
	 * @param closeStatus closestatus of the checked order <br>
	 *                    4 checks only non business days with closestatus 4,
	 *                    any other value checks closestatus 1 or 2
	 * @return TRUE if the customer can receive orders in that date<br>
	 *         FALSE if the customer can't receive orders in that date<br>
	 */
	public boolean isCustomerDeliveredOnDate(long customerID, java.sql.Date date, int closeStatus) throws ServerArchipelException;

	/** checks if there are other customers with the same login name and password */
	public boolean isAnotherCustomerWithSameLoginName(String loginName, String password, long customerID) throws ServerArchipelException;

	/**
	 * Method which returns the number of customers that use the Garment Dispenser,
	 * and belong to the current BU or have the current BU in the List of Process BU
	 *
	 * @return long value
	 */
	public long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException;

	/**
	 * Returns one DeliveryDay per stored row for this customer and merchandise type. If the error
	 * handler returns instead of throwing, the result is null.
	 */
	public ArrayList loadDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException;

	/**
	 * Takes only the customer ID and no merchandise type, unlike loadDeliveryDays.
	 */
	public ArrayList getSchemeDeliveryDaysOnCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Replaces all delivery days for the customer and merchandise type. The old rows are deleted
	 * first, so a null or empty list leaves none stored.
	 */
	public void storeDeliveryDays(long customerID, int typeOfMerchandise, ArrayList deliveryDays) throws ServerArchipelException;

	/**
	 * Takes the same parameters as loadDeliveryDays and storeDeliveryDays.
	 */
	public ArrayList getAllDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException;

	/**
	 * Returns active customers in the inclusive customer number range that are processed by the
	 * business unit. They must also either have a delivery day on the weekday of deliveryDate or a
	 * stop on that date at the plant. In that stop test, statuses 1 and 2 do not count.
	 */
	public ArrayList<Customer> getAllActiveCustomersProcessedByBU(Date deliveryDate, long businessUnitID, long minCustomerNumber, long maxCustomerNumber, long plantID) throws ServerArchipelException;

	/**
	 * Both IDs are long, with the process business unit first and the invoicing one second.
	 */
	public ArrayList getAllCustomersProcessedAndInvoicedByBU(long processBUID,long invoiceBUID) throws ServerArchipelException;

	/**
	 * Builds four UNION ALL branches. The first two select customers who are their own debtor,
	 * either without or with a route stop. The last two select customers billed through another
	 * debtor whose billing info has statementpercustomer = 'Y', again without and with a route
	 * stop. Route branches fill stop, route and driving day; the others put -1 in those three
	 * columns.
	 */
	public ArrayList getSelectedCustomersForStatement(int sortOn,long minCustNo,long maxCustNo, long frequencyID, String minChainCode, String maxChainCode, long formLayoutID, long defaultBUId) throws ServerArchipelException;

	/**
	 * Returns PersistentObject rather than Customer, like the min and max lookups.
	 */
	public PersistentObject getCustomerForStatement(long customerID) throws ServerArchipelException;

	/**
	 * Debtor counterparts of getMinCustomer and getMaxCustomer, with the same three parameters.
	 */
	public PersistentObject getMinDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id) throws ServerArchipelException;

	public PersistentObject getMaxDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id) throws ServerArchipelException;

	/**
	 * Declares SQLException instead of ServerArchipelException, so callers must handle it
	 * directly.
	 */
	public void setCustomerInactive(Customer customer, java.sql.Date inactiveDate) throws SQLException;

	/**
	 * Like the loaders below it, fills the given object in place and returns nothing.
	 */
	public void loadInfoLink(PersistentObject po) throws ServerArchipelException;

	public void loadCustomerShortInfo(PersistentObject po) throws ServerArchipelException;

	public void loadInfoForPrintQueue(Customer customer) throws ServerArchipelException;

	public PersistentObject getInfoCustomerForWorkOrder(Customer customer) throws ServerArchipelException;

	/**
	 * Same as the two-argument form, but without loadMinimalInfo.
	 */
	public Customer getCustomerRelatedInfo(final long id) throws ServerArchipelException;

	public Customer getCustomerRelatedInfo(final long id, final boolean loadMinimalInfo) throws ServerArchipelException;

	public Customer getCustomerMinimalInfo(long id) throws ServerArchipelException;

	public Customer getCustomerVariableServices(long id) throws ServerArchipelException;

	public Customer getCustomerMinimalInfoForPDA(long id) throws ServerArchipelException;

	public long getLastDistibutionOfLastDepartment(final long customerID) throws ServerArchipelException;

	/**
	 * Takes three keys in the order customer, department, merchandise type.
	 */
	public ArrayList getVisitDaysOfCustomer(final long customerID, final long departmentID, final int typeOfMerchandise) throws ServerArchipelException;

	/**
	 * Searches all active customer from a cluster to invoice
	 * @param clusterID long
	 * @throws ServerArchipelException
	 * @return ArrayList
	 */
	public ArrayList getCustomersToInvoice(long clusterID, boolean onlyConsolidated) throws ServerArchipelException;

	/**
	 * Searches all active customer from a cluster to invoice
	 * @param clusterID long
	 * @throws ServerArchipelException
	 * @return ArrayList
	 */
	public ArrayList getCustomersToInvoice(long clusterID, boolean onlyConsolidated, ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv) throws ServerArchipelException;

	/**
	 * Searches all active customers from a cluster to invoice
	 * @param clusterID long
	 * @param onlyConsolidated boolean - if the customer should be billed on the consolidated invoice or not - true or false
	 * @param allowedCustomerRentPeriods ArrayList - a collection of CustomerRentPeriod objects that contains a list of selected customers and their hireperiods
	 * @param invoicedBU BusinessUnit
	 * @param onlyGenerateCorectionInv boolean
	 * @param filterOnDefaultOrProcessedBU boolean
	 * @throws ServerArchipelException
	 * @return ArrayList
	 */
	public ArrayList getCustomersToInvoice(long clusterID, boolean onlyConsolidated, ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU) throws ServerArchipelException;

	/**
	 * Searches all active customer from a cluster to invoice
	 * @param clusterID long
	 * @param onlyConsolidated boolean - if the customer should be billed on the consolidated invoice or not - true or false
	 * @param allowedCustomerRentPeriods ArrayList - a collection of CustomerRentPeriod objects that contains a list of selected customers and their hireperiods
	 * @param invoicedBU BusinessUnit
	 * @param onlyGenerateCorectionInv boolean
	 * @param filterOnDefaultOrProcessedBU boolean - should the resulting query include customers that have a default BU the same as the <i>invoicedBU</i> or must <i>invoicedBU</i> be one of the BUs that needs to be processed
	 * @param onlyPWBCustomers is set to true if we want to get only PWB Customers
	 * @throws ServerArchipelException
	 * @return ArrayList
	 */
	public ArrayList getCustomersToInvoice(long clusterID, boolean onlyConsolidated, ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU, boolean onlyPWBCustomers, boolean corectionsOnly, boolean fromConsolidatedInvoice, boolean finalizeRevenueInvoices) throws ServerArchipelException;

	/**
	 * Searches all active customer
	 * @param minCustomerNo long
	 * @param maxCustomerNo long
	 * @throws ServerArchipelException
	 * @return ArrayList
	 */
	public ArrayList getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo, long maxCustomerNo, boolean onlyConsolidated, boolean excludeCustomersInCluster) throws ServerArchipelException;

	/**
	 * Searches all active customer
	 * @param minCustomerNo long
	 * @param maxCustomerNo long
	 * @throws ServerArchipelException
	 * @return ArrayList
	 */
	public ArrayList getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo, long maxCustomerNo, boolean onlyConsolidated, boolean excludeCustomersInCluster,ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv) throws ServerArchipelException;

	/**
	 * Searches all active customer
	 * @param minCustomerNo long
	 * @param maxCustomerNo long
	 * @throws ServerArchipelException
	 * @return ArrayList
	 */
	public ArrayList getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo, long maxCustomerNo, boolean onlyConsolidated, boolean excludeCustomersInCluster,ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU) throws ServerArchipelException;

	/**
	 * Returns customers eligible for invoicing, ordered by customer number. On an SQL or
	 * application error, the error is passed to ExceptionHandlerServer and null is returned.
	 */
	public ArrayList getCustomersToInvoice(long invoiceFrequencyID, long minCustomerNo, long maxCustomerNo, boolean onlyConsolidated, boolean excludeCustomersInCluster, ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU, boolean onlyPWBCustomers, boolean corectionsOnly, boolean fromConsolidatedInvoice, boolean finalizeRevenueInvoices) throws ServerArchipelException;

	/**
	 * Returns the earliest cut-off date of the customer picked first by the query, or null when no
	 * customer matches or an exception is handled.
	 */
	public Date getLastCustomerCutOffDate(Cluster cluster, InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo, boolean onlyConsolidated, boolean excludeCustomersInCluster, ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU, boolean onlyPWBCustomers) throws ServerArchipelException;

	/**
	 * The invoice loaders fill the given customer or debtor in place.
	 */
	public void loadCustomerInfoForInvoice(Customer cust) throws ServerArchipelException;

	public void loadDebtorInfoForInvoice(Debtor debtor) throws ServerArchipelException;

	/**
	 * Returns a Currency, while the wearer employment variant below returns a long.
	 */
	public Currency getCustomerCurrency(long customer_id) throws ServerArchipelException;

	public long getCustomerCurrencyByWearerEmployment(long wearerEmploymentID) throws ServerArchipelException;

	public boolean isCurrentBUAnInternalProcessingBUForCustomer(long customer_id, long bu_id) throws ServerArchipelException;

	public boolean existsCustomersForDebtor(long debtor_id, boolean onlyActiveDeliveryCust, Date dateInactive) throws ServerArchipelException;

	public void updateCustomerRelated(long customer_id, int value) throws ServerArchipelException;

	public int getCustomerRelatedValue(long id) throws ServerArchipelException;

	public int getCustomerContractType(long id) throws ServerArchipelException;

	public ArrayList getAllDebtors() throws ServerArchipelException;

	/**
	 * The plant and document type come first, then the two flags directInvoice and sendEmail.
	 */
	public ArrayList<Customer> getAllPayByCustomers(long plantID, int documentType, boolean directInvoice, boolean sendEmail) throws ServerArchipelException;

	public Address getVisitAddress(long customerID) throws ServerArchipelException;

	/**
	 * This form takes a RouteControl; the other form further down takes the selection fields one
	 * by one.
	 */
	public ArrayList getCustomersToPrintOrderForm(RouteControl rc) throws ServerArchipelException;

	/**
	 * Takes a list of customer IDs rather than a single one.
	 */
	public boolean isCustomerCommMethodOrder(ArrayList customerIDs) throws ServerArchipelException;

	public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException;

	public int getNrActiveDepartments(long customerID) throws ServerArchipelException;

	public void updateUsesBundles(long customerID, boolean value) throws ServerArchipelException;

	/**
	 * Copies the customer's deliveryDays of one day to another day. A deliveryDay is only copied when the target day has none for the same
	 * type of merchandise. A 'B' on the from day turns the target's deliveryType into 'B', a 'D' on the from day turns a target 'P' into 'D'.
	 * The department deliveryDays are copied along.
	 *
	 * @param customerID
	 * @param fromDayID
	 * @param toDayID
	 * @throws ServerArchipelException
	 */
	public void copyDeliveryDay(final long customerID, final long fromDayID, final long toDayID) throws ServerArchipelException;

	/**
	 * Deletes the customer's deliveryDays and the department deliveryDays of the given day.
	 *
	 * @param customerID
	 * @param fromDayID
	 * @throws ServerArchipelException
	 */
	public void deleteDeliveryDay(final long customerID, final long fromDayID) throws ServerArchipelException;

	/**
	 * Selects the customers for which an order form is to be printed. Selection type 1 selects on driving day and communication method,
	 * type 2 also on depot, route number and plant, type 3 on customer number and communication method of the active customers.
	 *
	 * @param deliveryDate
	 * @param selectionType
	 * @param minDepotCode
	 * @param maxDepotCode
	 * @param minRouteNr
	 * @param maxRouteNr
	 * @param minCustomerNr
	 * @param maxCustomerNr
	 * @param minCommMeth
	 * @param maxCommMeth
	 * @param languageID
	 * @param plantID
	 * @return the selected customers
	 * @throws ServerArchipelException
	 */
	public ArrayList getCustomersToPrintOrderForm(final Date deliveryDate, final int selectionType, final String minDepotCode, final String maxDepotCode, final long minRouteNr, final long maxRouteNr, final long minCustomerNr, final long maxCustomerNr, final String minCommMeth, final String maxCommMeth, final long languageID, final long plantID) throws ServerArchipelException;

	/**
	 * Returns a long for the customer.
	 */
	public long getBulkDeliveryDepartment(final long customerID) throws ServerArchipelException;

	/**
	 * The date is a java.sql.Date, as everywhere in this interface.
	 */
	public boolean isCustomerActive(long customerID, Date date) throws ServerArchipelException;

	/**
	 * @param customerID long
	 * @return Customer
	 * @throws ServerArchipelException
	 */
	public Customer getCustomerInfoForActive(long customerID) throws ServerArchipelException;

	public long getMaxCustomerNumber() throws ServerArchipelException;

	public long getFirstFreeCustomerNumber() throws ServerArchipelException;

	/**
	 * bij opgave van minnr en maxnr wordt alleen binnen dat bereik gezocht
	 * @param custMin long
	 * @param custMax long
	 * @return long
	 * @throws ServerArchipelException
	 */
	public long getFirstFreeCustomerNumber(long custMin, long custMax) throws ServerArchipelException;

	/**
	 * Bij DEFAULTCUSTOMERNR = 2 wordt vanaf het hoogste klantnummer + 1 gezocht naar een nummer
	 * dat niet in de customerinterface voorkomt.
	 *
	 * @return long
	 * @throws ServerArchipelException
	 */
	public long getFirstFreeCustomerNumberCRM() throws ServerArchipelException;

	/**
	 * verkrijg ID van alle klanten die een masteraccount hebben opgegeven die hebben id masteraccountID
	 * @param masterAccountID long
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList existsCustomersForMasterAccount(long masterAccountID) throws ServerArchipelException;

	/**
	 * Geeft aan of deze klant als 'payBy'-klant is opgegeven voor andere, actieve klanten.
	 * @param customerID long
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean isPayByCustomerForOthers(long customerID) throws ServerArchipelException;

	/**
	 * vullen laatste surveydatum.
	 */
	public void updateLastSurveyDate(long customerID, Date date) throws ServerArchipelException;

	public boolean isCustomerInscanBasedForecast(long customerID) throws ServerArchipelException;

	public long getFirstDeliverToCustomerNumber(long debtorID) throws ServerArchipelException;

	public boolean isCustomerDefaultOrProcessedBusinessUnit(long customerID, long businessUnitID) throws ServerArchipelException;

	public boolean isCustomerChargeRestockingFee(long customerID) throws ServerArchipelException;

	public void exportOracleAccountReceivableCustomerInfo(ABSResourceBundle res, PlantProcess plantprocess, String TAB) throws ServerArchipelException;

	public boolean importPaymentConditionsFromFromAxapta(ArrayList updateInfo, ScheduledProcessLogFile logFailed, ABSResourceBundle res) throws ServerArchipelException;

	public boolean importPaymentConditionsFromFromAxapta(ArrayList updateInfo, ScheduledProcessLogFile logFailed, ABSResourceBundle res, PlantProcess plantprocess) throws ServerArchipelException;

	/**
	 * Returns an int for the customer.
	 */
	public int getCustomerSplitInvoices(long customerID) throws ServerArchipelException;

	public boolean isCustomerAcceptAllProducts(long customerID) throws ServerArchipelException;

	public long getMaxLegacyCustomerNumber() throws ServerArchipelException;

	public boolean isMasterAccountInheritPriceList(long customerID) throws ServerArchipelException;

	public void updateCustomerForRecordLost(Customer customer) throws ServerArchipelException;

	/**
	 * Returns a long rather than an object.
	 */
	public long getCustomerContainerOwner(long customerID) throws ServerArchipelException;

	public void createCogPriceListPerCustomer(long customerID) throws ServerArchipelException;

	public ArrayList getCustomerForCobraExport(String minClusterCode, String maxClusterCode, Language lang) throws ServerArchipelException;

	public ArrayList getAllCustomersForAverageCalcDelStd(long plantID) throws ServerArchipelException;

	/**
	 * Returns an int for the customer.
	 */
	public int getScansOnDeliveryNoteForCustomer(long customerID) throws ServerArchipelException;

	public boolean isGarmentCust(long customerID) throws ServerArchipelException;

	/**
	 * Writes an int value, like updateCustomerRelated.
	 */
	public void updateCustomerEdiMethod(long customer_id, int value) throws ServerArchipelException;

	public ArrayList getAllCustomersForPosExport(java.sql.Date cDate, Language lang) throws ServerArchipelException;

	public void updateCustomerForPosExport(long custID) throws ServerArchipelException;

	public int getCustForEDIFAKTOIO(long id, int type) throws ServerArchipelException;

	/**
	 * Looks up by customer number, not by ID.
	 */
	public Customer getCustomerAndCurrencyByCustomerNumber(long customerNumber) throws ServerArchipelException;

	/**
	 * Two flags follow the customer ID: searchForMasterAccount, then allBu.
	 */
	public ArrayList getDeltoCustomersForDebtorMasterAccount(long customerID, boolean searchForMasterAccount, boolean allBu) throws ServerArchipelException;

	/**
	 * Counts billing-info rows that name this customer as their pay-by customer; 0 is returned
	 * both when none exist and when the query fails after handling.
	 */
	public int getNumberOfCustomersConnectedToPayBy(long customerID) throws ServerArchipelException;

	/**
	 * Returns null when no customer has this id. Debtor and MasterAccount are built from getLong,
	 * so a NULL column yields an object with id 0 rather than no object.
	 */
	public Customer getCustomerInfoMasterAcc(long custID) throws ServerArchipelException;

	/**
	 * Only the id is read here; the remaining fields come from loadInfo. If several customers
	 * share a number, only the first row returned is used.
	 */
	public Customer getCustomerInfoByNumber(long customerNumber) throws ServerArchipelException;

	/**
	 * The name match ignores case on both sides. With several matches the row chosen is whichever
	 * the database returns first, since there is no ordering.
	 */
	public Customer getFirstCustomerByName(String customerName) throws ServerArchipelException;

	/**
	 * Only active customers joined to a market segment and sales area are returned. With isMer the
	 * customercluster table is added to the from list and the extra where conditions join it, so
	 * both appends must change together.
	 */
	public ArrayList getCustomersForRoutePlanningExport(boolean isMer) throws ServerArchipelException;

	/**
	 * Exports customers of the session's current business unit, ordered by customer number,
	 * optionally limited to a customer-number range and filtered by export state; valueSelected
	 * picks that state.
	 */
	public ArrayList exportCustomerToProteus(long custMin, long custMax, int valueSelected) throws ServerArchipelException;

	/**
	 * True only when the SUPPRESSPRINTDELNOTE value of this customer's row reads "Y"; any other
	 * value gives false.
	 */
	public boolean isCustomerSuppressPrintDelNote(long customerID) throws ServerArchipelException;

	/**
	 * Same rule as the single-note flag, read from SUPPRESSPRINTDELNOTEBATCH.
	 */
	public boolean isCustomerSuppressPrintDelNoteBatch(long customerID) throws ServerArchipelException;

	/**
	 * True when the user group is linked to the customer's default business unit, and optionally
	 * to any business unit that invoices or processes the customer's activities.
	 */
	public boolean isCustomerAccesibleForUserGroup(long customerID, long userGroupID, boolean checkInvoiced, boolean checkProcessed) throws ServerArchipelException;

	/**
	 * Counts the customer's product-list entries with automatic sales on whose product has
	 * typeofmerchandise 2; at least one gives true.
	 */
	public boolean existsPLPCForCustWithAutomaticSalesON(long customerID) throws ServerArchipelException;

	public ArrayList getCustomersForExportToIndaut(long plantId) throws ServerArchipelException;

	/**
	 * Returns PersistentObject for the given id.
	 */
	public PersistentObject getCustomerForDistributionPoint(long id) throws ServerArchipelException;

	/**
	 * The range is on customer numbers, not IDs.
	 */
	public ArrayList<Customer> getCollectionByCustomerNumberRange(long minNumber, long maxNumber) throws ServerArchipelException;

	/**
	 * These three lookups each take a single customer ID.
	 */
	public InvoiceFrequency getCustomerDefaultFrequency(long custID) throws ServerArchipelException;

	public long getCustomerDefaultBusinessUnitID(long custID) throws ServerArchipelException;

	public long getCustomerPlantID(long custID) throws ServerArchipelException;

	/**
	 * Takes the same arguments as the list form below, but the result is a map keyed by customer.
	 */
	public HashMap<Customer, ArrayList<Customer>> getDebtorsForFinanceChargeGenerationMap(long businessUnitID, boolean onlyActive) throws ServerArchipelException;

	public ArrayList getDebtorsForFinanceChargeGeneration(long businessUnitID, boolean onlyActive) throws ServerArchipelException;

	/**
	 * Returns a long, not a boolean. This form has no merchandise type.
	 */
	public long isDeliveryDay(long customerID, int dayNumber) throws ServerArchipelException;

	public long isDeliveryDay(long customerID, int dayNumber, int typeOfMerchandise) throws ServerArchipelException;

	public boolean existsCommonCustomer(long customerID) throws ServerArchipelException;

	public boolean existsNonActiveSDLPerCustomer(long customerID) throws ServerArchipelException;

	/**
	 * customersIDs is a raw ArrayList, so its element type is unchecked.
	 */
	public ArrayList getCustomerInACluster(ProxyCallbackProgressListener proxyPL, ArrayList customersIDs, long clusterID, Date invoiceDate, long currentBU_ID) throws ServerArchipelException;

	public String getExtraname1ByCustomerId(long customerId) throws ServerArchipelException;

	/**
	 * Takes seven parameters, alternating selectors, IDs and names, so callers must keep this
	 * order.
	 */
	public ArrayList updateSalesPerson(int selectZIPCode, String zipCode, int selectReplace, long currentSalesPersonID, String currentPerson, long newSalesPersonID, String newPerson) throws ServerArchipelException;

	public ArrayList getCustomersForProductConversion(long customerID, int selectionType) throws ServerArchipelException;

	public boolean isRestrictOnMAProducts(long customerID) throws ServerArchipelException;

	/**
	 *	Checks whether the customer, with consolidated invoicing, has invoice business units
	 *	that the debtor has neither as activity nor as default business unit
	 */
	public boolean existsInvBUForCustButNotDebtor(long customerID, long debtorID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList for one customer ID.
	 */
	public ArrayList getCustomerInfoForCFD(long id) throws ServerArchipelException;

	/**
	 *
	 * returns the occurrences of the customer cost specification in the tables productlistpercustomer and weighingcategpercustomer
	 */
	public int getCountCustomerCostSpecificationForPLPC(long customerID, long customerCostSpecificationID) throws ServerArchipelException;

	/**
	 *
	 * Counts the other active customer cost specifications of the customer
	 */
	public int getCountCustomerCostSpecificationForActive(long customerID, long customerCostSpecificationID) throws ServerArchipelException;

	/**
	 * Looks up by customer number, not by ID.
	 */
	public String getCsvFileSeparatorByCustomerNo(long customernumber) throws ServerArchipelException;

	/**
	 *	Is the customer set to export the delivery notes to CSV?
	 */
	public boolean isExportDeliveryNotesToCSV(long ID) throws ServerArchipelException;

	/**
	 *
	 *load the customer with the given search name for LC transactions
	 */
	public Customer getCustomerForLCTTransaction(String customerName, ABSResourceBundle res1) throws ServerArchipelException;

	/**
	 * Adds forIssueBagContents to the form above.
	 */
	public Customer getCustomerForLCTTransaction(String customerName, ABSResourceBundle res1, boolean forIssueBagContents) throws ServerArchipelException;

	/**
	 * Returns the customer dto for the passed CRM Number
	 *
	 * @param exceptThisID - except this customer ID
	 * @param crmNo
	 * @return the customer id, number and name, or null if none is found
	 * @throws ServerArchipelException
	 */
	public DTONumber getCustomerForCrmNumber(long exceptThisID, String crmNo) throws ServerArchipelException;

	/**
	 * Returns the highest customer number of the internal business unit, apart from the given one,
	 * or -1 if there is none.
	 */
	public long getHighstCustNoForInternalBU(long internalBUID, long exceptCustNo) throws ServerArchipelException;

	/**
	 * Returns PersistentObject for the given id.
	 */
	public PersistentObject getCustomerInfoForCostCenter(long id) throws ServerArchipelException;

	/**
	 * Checks whether unique items are related to the customer, its debtor and, when given,
	 * its master account, common customer or other customer
	 * @return true if at least one such item exists
	 * @throws ServerArchipelException
	 */
	public boolean existCOGItemsInCirculation(long customerID, long debtorID, long masterAccountID, long commonCustomerID, long otherCustomerID) throws ServerArchipelException;

	/**
	 *	return customer number, name and profile number
	 */
	public Customer loadCustInfoForCCT(long customerID) throws ServerArchipelException;

	public ArrayList getCustomersForNewSortSession(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Fills the given header in place.
	 */
	public void loadCustomerInfoForInvoiceHeader(InvoiceHeader invoiceheader) throws ServerArchipelException;

	/**
	 * Takes a Customer and returns a Customer.
	 */
	public Customer loadCustomerGarmentDispenserAndLockerManagement(Customer cu) throws ServerArchipelException;

	/**
	 * Returns an int for the customer.
	 */
	public int getOutstandingWOTypePerCustomer(long customerId) throws ServerArchipelException;

	/**
	 * Retrieves only the invoice frequency and the direct inventory deliveries flag of the customer.
	 */
	public void loadCustomerInfoForPackingNote(Customer cust) throws ServerArchipelException;

	/**
	 * Fills cust in place.
	 */
	public void loadCustomerNumberAndName(Customer cust) throws ServerArchipelException;

	/**
	 * customers is a raw ArrayList, as in the map form below.
	 */
	public ArrayList getCustomersForClientExcessAmountInvoice(ArrayList customers) throws ServerArchipelException;

	/**
	 * Same rows as above, but the customer table is joined on the header's bill-to customer, and
	 * the result is grouped per customer.
	 */
	public HashMap getInvoicesPerCustomerForClientExcessAmount(ArrayList customers) throws ServerArchipelException;

	/**
	 * Returns the customer named as debtor_id of the given customer, with only id, number and name
	 * set.
	 */
	public Customer getDebtorForCustomer(long custID) throws ServerArchipelException;

	/**
	 * Returns the default business unit of the customer with code and description, or null when
	 * there is no such customer or no default set.
	 */
	public BusinessUnit getCustomerDefalutBU(long custID) throws ServerArchipelException;

	public Customer getCustomerMinimalInfoForWO(long id) throws ServerArchipelException;

	public boolean isCustomerRelatedSetUpForWorkorder(long workorderID) throws ServerArchipelException;

	/**
	 * Returns a boolean despite the get prefix.
	 */
	public boolean getCleanReturnFreeOfCharge(long customerID) throws ServerArchipelException;

	/**
	 * Returns an int for the customer.
	 */
	public int getCustomerSortingPriority(long customerID) throws ServerArchipelException;

	public ArrayList getCustomersPerSicCode(long sicCodeID) throws ServerArchipelException;

	public boolean isWearerGarmentBudget(long customerID) throws ServerArchipelException;

	public void addCustomerSpecialPriceList(long customerID) throws ServerArchipelException;

	/**
	 * Three lookups by batch; the last one adds a client ID and a presort number.
	 */
	public ArrayList getCustomersWithSpecialScan(long batchID) throws ServerArchipelException;

	public ArrayList getCustomersWithSpecialScanInfo(long batchID) throws ServerArchipelException;

	public ArrayList getCustomersWithSpecialScanInfo(long batchID, long clientID, int presortNumber) throws ServerArchipelException;

	/**
	 * Keyed by web user, not by customer.
	 */
	public ArrayList<Customer> getAllCustomersWithWebPlannedData(long webUserID) throws ServerArchipelException;

	public ArrayList getCustomerInfoForAspect4(long customerID) throws ServerArchipelException;

	public Customer getCustomerInfo(long id) throws ServerArchipelException;

	/**
	 * Returns <code>true</code> if a parent customer has child customers, <code>
	 * false</code> otherwise.
	 *
	 * @param customerID
	 * @return boolean
	 */
	public boolean existsCustomersForLockerMainCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Returns <code>true</code> if a parent customer has the selected child customers, <code>false
	 * </code> otherwise.
	 *
	 * @param mainCustomerID
	 * @param subCustomerID
	 * @return boolean
	 */
	public boolean existsCustomersForLockerSubCustomer(long mainCustomerID, long subCustomerID) throws ServerArchipelException;

	/**
	 * Returns the routes of the child customer's linked delivery points that its parent customer
	 * does not have.
	 *
	 * @param subCustomerID
	 * @return list of DTORoute
	 */
	public ArrayList existsRoutesForLockerSubCustomer(long subCustomerID) throws ServerArchipelException;

	/**
	 * Returns the routes of the child customer's linked delivery points that its parent customer
	 * does not have, limited to the given route when <code>routeID</code> is positive.
	 *
	 * @param subCustomerID
	 * @param routeID
	 * @return list of DTORoute
	 */
	public ArrayList existsRoutesForLockerSubCustomer(long subCustomerID, long routeID) throws ServerArchipelException;

	/**
	 * Returns the given route if the parent customer of the child customer has it, at the given
	 * delivery point when <code>deliveryPointID</code> is positive, or <code>null</code> otherwise.
	 *
	 * @return DTORoute
	 */
	public DTORoute findRouteAtMainCustomer(long subCustomerID, long routeID, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Returns the routes of the parent customer's linked delivery points that its child customers
	 * do not have.
	 *
	 * @return list of DTORoute
	 */
	public ArrayList existsRoutesForLockerMainCustomer(long mainCustomerID) throws ServerArchipelException;

	/**
	 * Returns the routes of the parent customer's linked delivery points that its child customers
	 * do not have, limited to the given route when <code>routeID</code> is positive.
	 *
	 * @return list of DTORoute
	 */
	public ArrayList existsRoutesForLockerMainCustomer(long mainCustomerID, long routeID) throws ServerArchipelException;

	/**
	 * Checks if any locker is linked to a child customer and returns <code>true</code> if they are,
	 * <code>
	 * false</code> otherwise.
	 *
	 * @return boolean
	 */
	public boolean areLockersLinkedToSubCustomer(long subCustomerID) throws ServerArchipelException;

	/**
	 * Unlinks locker for a customer, from a CUSTOMER/WEARER/WEARERREMPLOYMENT/DELIVERYPOINT table and
	 * updates the LOCKERSTATUS FIELD of type <code>long</code> to '1'. It also sets the
	 * SORTCUSTOMER_ID of the customer to null.
	 *
	 * @param subCustomerID ID of the customer to be updated.
	 * @param customerType type the customer is given.
	 */
	public void unlinkLockersForSubCustomer(long subCustomerID, int customerType) throws ServerArchipelException;

	/**
	 * Returns the parent customer's delivery point, the linked delivery point of the child customer
	 * and the parent customer, in that order, or an empty list if there is no link.
	 *
	 * @param subCustomerID
	 * @return list of DTOCodeDesc
	 */
	public ArrayList<DTOCodeDesc> existsConnectedDeliveryPointsForSubCustomer(long subCustomerID) throws ServerArchipelException;

	/**
	 * Checks if a customer with the given id exists in the customer list visible
	 * by the current user group, i.e. the customer's activities or default
	 * business units belong to one of the business units of that group.
	 */
	public boolean existsCustomersForBUPerUserGroup(long customer_id) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList for one customer ID.
	 */
	public ArrayList loadTimestampAndSysuser(long customerID) throws ServerArchipelException;

	/**
	 * Takes the main customer ID, while findRouteAtMainCustomer takes the sub customer ID.
	 */
	public DTORoute findRouteAtSubCustomer(long mainCustomerID, long routeID) throws ServerArchipelException;

	public String getPathToOpenFile(long customerID) throws ServerArchipelException;

	/**
	 * Applies to all customers of the plant at once.
	 */
	public void updateAllCustomersForCurrentPlant(long plantID, boolean customerExcludeScrutiny) throws ServerArchipelException;

	/**
	 * Keyed by plpcID rather than a customer ID.
	 */
	public boolean isCustomerReturnCleanPerPLPC(long plpcID) throws ServerArchipelException;

	/**
	 * Depot codes are strings and route numbers are ints; the plant ID comes before the business
	 * unit ID.
	 */
	public ArrayList<Customer> getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(Date deliveryDate, long plantID, long businessUnitID, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber) throws ServerArchipelException;

	public Customer getCustomerDetailsForUniqueItem(long id) throws ServerArchipelException;

	/**
	 * Adds fromContract to the form above.
	 */
	public Customer getCustomerDetailsForUniqueItem(long id, boolean fromContract) throws ServerArchipelException;

	/**
	 * Fills the given customer in place.
	 */
	public void loadCustomerGrades(Customer customer) throws ServerArchipelException;

	/**
	 * Used by LA to load a LACustomerDTO object.
	 *
	 * @param customer
	 * @param hasShipmentCheckScanModule
	 * @return LACustomerDTO, or null if the customer is not found
	 * @throws ServerArchipelException
	 */
	public LACustomerDTO loadLACustomer(LACustomerDTO customer, boolean hasShipmentCheckScanModule) throws ServerArchipelException;

	/**
	 * Fills the given DTO in place from the customer, its visit address, country and internet
	 * options, and returns that same object, or null when nothing matched or loading failed.
	 */
	public GACustomerDTO loadGACustomer(GACustomerDTO customer) throws ServerArchipelException;

	/**
	 * Returns the plant's time zone offset in hours for the customer's default business unit; 0
	 * when the customer is unknown, the plant has no offset, or the query fails.
	 */
	public long getTimeZoneHrsDiff(long customerID) throws ServerArchipelException;

	/**
	 * Lists other customers the web user is linked to that have delivery days for merchandise type
	 * 2 and the garments web portal enabled, excluding the current customer. Returns null on
	 * failure, not an empty list.
	 */
	public ArrayList<Customer> loadCustomersForMoveWearerEmployment(long customerID, long webUserID) throws ServerArchipelException;

	/**
	 * The department clause limits the count to the user's assigned departments when any exist,
	 * and counts all active departments when the user has none. Each subquery repeats the customer
	 * and web user, hence six bindings in pairs.
	 */
	public int countMoveToCostCentersForCustomerWebUserCount(long customerID, long webUserID) throws ServerArchipelException;

	/**
	 * True only when a customer with this ID exists and has CUSTOMERRELATED = 1. Only SQLException
	 * is caught here, so other runtime failures propagate to the caller.
	 */
	public boolean isRelatedCommonCustomer(long commonCustomerID) throws ServerArchipelException;

	/**
	 * Returns [bonuspaidto, debtor_id, masteraccount_id, bonuscustomer_id] in that fixed order, or
	 * an empty list when the customer is missing or the query fails. A NULL ID column comes back
	 * as 0 from getLong, not as the -1 default.
	 */
	public ArrayList getDebtorMAAndBonusCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Builds the SET clause only from the selected flags, for example ident2 and ident4 give " set
	 * c.edivalue2 = ? , c.edivalue4 = ? ". The bind loop below must follow the same flag order,
	 * with the ediinfo_id as the last parameter.
	 */
	public void updateCustomerEdiValues(long ediinfo_id, boolean ident1, boolean ident2, boolean ident3, boolean ident4) throws ServerArchipelException;

	/**
	 * Repoints the consignment, EDI and survey type contact references from one person to the
	 * replacement. Each statement is closed before the variable is reused, so the finally block
	 * closes only the last one.
	 */
	public void updateCustomerForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException;

	/**
	 * Returns -1 when no customer has this ID or the lookup fails.
	 */
	public long getCustomerNumberById(long customerID) throws ServerArchipelException;

	/**
	 * Only customers whose default and default invoice business units both belong to the plant are
	 * updated; the timestamp and system user are stamped on each changed row.
	 */
	public void updateCustomerSubContractor(int subcontractorValue, long plantID) throws ServerArchipelException;

	/**
	 * Returns null when the delivery point does not exist or the query fails.
	 */
	public Customer getCustomerForDeliveryPoint(long deliveryPointID) throws ServerArchipelException;

	/**
	 * Finds customers the web user is linked to with CUSTOMERCLIENTS = 0 and delivery days for
	 * merchandise type 5, excluding the given customer. Returns an empty list when none match or
	 * the query fails.
	 */
	public List<Customer> getCustomersForMoveClientOnWeb(long excludedCustomerId, long webUserId) throws ServerArchipelException;

	/**
	 * Lists each customer linked to a unique-item buffer entry of the plant, once only. The name
	 * reads as name plus number, for example "Smith (1042)".
	 */
	public List<DTONumber> findAllCustomersForProcessBuffer(long plantID) throws ServerArchipelException;

	/**
	 * Same result shape as findAllCustomersForProcessBuffer, narrowed to buffer entries whose
	 * product is in the given product group.
	 */
	public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductGroup(long plantID, long productGroupID) throws ServerArchipelException;

	/**
	 * Same result shape as findAllCustomersForProcessBuffer, narrowed to buffer entries for a
	 * single product.
	 */
	public List<DTONumber> findCustomersForProcessBufferWithFilterOnProduct(long plantID, long productID) throws ServerArchipelException;

	/**
	 * Narrowed to buffer entries for both the given product and the given size definition.
	 * Placeholders bind in the order plant, product, size.
	 */
	public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductAndSize(long plantID, long productID, long sizeID) throws ServerArchipelException;

	/**
	 * Returns the latest invoice date of invoices delivered to this customer.
	 */
	public Date getLastInvoiceDate(long customerID) throws ServerArchipelException;

	/**
	 * routeControlIDList is a single String, not a list.
	 */
	public List<CustomerDTO> getAllCustomersForRa(String routeControlIDList,MobileDevice mobileDevice, Date minRouteDate) throws ServerArchipelException;

	public boolean isCustomerFullPaymentOnDelivery(long customerID) throws ServerArchipelException;

	public List<Day> getDeliveryDaysForCustomerAndDepartment(long customerID, long departmentID, int typeOfMerchandise) throws ServerArchipelException;

	/**
	 * Returns a DTONumber2 for one customer ID.
	 */
	public DTONumber2 getChargeRepairsAndRepairsCOG(long custId) throws ServerArchipelException;

	/**
	 * Returns a boolean despite the get prefix.
	 */
	public boolean getUseProdSizeSurchargePricing(long customerID) throws ServerArchipelException;

	public boolean isCustomerChargeWashFirstIssue(long customerID) throws ServerArchipelException;

	public int getCustomerGarmentInsurance(long customerID) throws ServerArchipelException;

	/**
	 * Takes the whole Customer rather than an ID.
	 */
	public int getSendInvoiceTo(Customer cust) throws ServerArchipelException;

	public void loadCustomerMUAInfo(Customer customer) throws ServerArchipelException;

	/**
	 * Keyed by distribution point, not by customer.
	 */
	public boolean isAutoLoadPacking(long distributionPointID) throws ServerArchipelException;

	public Customer loadCustInfoForEbizWeb(long customerID) throws ServerArchipelException;

	public int getCustomerGarmentRentSpecification(long customerId) throws ServerArchipelException;

	public ArrayList<Customer> getCustomersForTemporaryAssignmentComboBox(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Takes a search name, a date and the pendingNotes flag.
	 */
	public List<DTOCustomerInfo> getCustomersForSearch(String customerSearchName, Date date, boolean pendingNotes) throws ServerArchipelException;

	/**
	 * Takes no parameters.
	 */
	public List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException;
}
