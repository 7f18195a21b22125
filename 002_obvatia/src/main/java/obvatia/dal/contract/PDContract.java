/*
 * Maps contract rows to Contract objects and back over the JDBC connection that Transaction
 * supplies. The select, insert and update texts set in the constructor, loadInfo and createOrStore
 * all share one fixed order of 66 columns. Searches add a where clause generated from
 * SelectionCriteria to a base select, sometimes after a raw master agreement fragment whose
 * customer placeholder is bound first. Two scheduled jobs raise price-list prices by index
 * percentages and extend contract end dates, logging each row. The other methods are single
 * queries or updates, and each closes its own statement and result set but leaves the shared
 * connection open.
 */
package obvatia.dal.contract;

import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.CompliancyTemplate;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.AppServer;
import java.sql.Timestamp;
import java.util.Locale;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.WarningException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Types;
import obvatia.dto.ra.RSCPerCustomerDTO;
import obvatia.dto.ra.RSContractsDTO;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import obvatia.bl.contract.ContractDTO;
import obvatia.dto.plant.DTOEmployee;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.contract.ContractComponentGrmCharges;
import java.util.Iterator;

@Repository
public final class PDContract extends PersistenceDelegate<Contract> implements IPDContract {
	/**
	 * Loads the translated descriptions of a status. It is prepared for STATUS_DESC in initialize
	 * and used when getCollectionForMasterAgreement fills the status of each row, so initialize
	 * must have run before that method is called.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Supplies the product list that getAllRSContractsForRA and getRSContractsFromPlantForRA
	 * attach to each route-service contract DTO, one call per row.
	 */
	private IPDContractProduct pdContractProduct;
	/**
	 * Used only by loadDetails, which swaps the bare customer reference for a fully loaded
	 * customer and then sets that customer's currency.
	 */
	private IPDCustomer pdCustomer;
	/**
	 * Reads and removes the flex field values kept per contract under the dialog code Contract.
	 * populateFlexFields reads them and storeDialogFlexFields removes and rewrites them, both only
	 * when the FLEXFIELDS module is present.
	 */
	private IPDDialogFlexFields pdDialogFlexFields;

	/**
	 * Returns both general price lists of a contract. loadDetails stores them on the contract by
	 * its id, passing null as the first argument.
	 */
	private IPDGeneralPriceList pdGeneralPriceList;

	/**
	 * Fills the inherited statement texts once per instance. CREATE and STORE must list columns
	 * and placeholders in the order createOrStore binds them, and LOAD must list columns in the
	 * order loadInfo reads them. The texts and those two methods therefore change together: a
	 * column added to one must be added, at the same position, to all of them.
	 */
	@Autowired
	public PDContract(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		TABLENAME = "CONTRACT";
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Runs after construction and injection, before any lookup that reads status descriptions
	 * through pdDescriptionObject, which is told here which description table it serves.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("STATUS_DESC");
	}

	/**
	 * Returns every contract row that matches the criteria. Each row holds plain column values and
	 * id-only references whose other fields stay unloaded, which loadDetails can fill later. When
	 * getSQLWhere returns null nothing is appended, and the base select still works because it
	 * ends in where 0=0.
	 */
	@Override
	public ArrayList<Contract> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The connection belongs to the current transaction and is shared with the caller. Only
		// the statement and result set are closed in the finally block, so commit and release stay
		// with whoever opened the transaction.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Contract> al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			Long customerLinkID = null;
			if (sc.getConditionForField("masterAgreementFilterForAddContractToCustomer") != null) {
				SelectionCriteria.ConditionObject co2 = sc
						.getConditionForField("masterAgreementFilterForAddContractToCustomer");
				// The condition value must be a Long customer id. Any other type fails this cast
				// with a ClassCastException, which the RuntimeException branch below rethrows
				// unchanged instead of passing it to the handler.
				customerLinkID = (Long) co2.value;
				// This filter is added as raw SQL and its condition is then removed from the
				// criteria, so getSQLWhere and doBindVariables never see it. The customer id is
				// concatenated into the currency part; the alias C names that customer in its own
				// subquery, whose id is bound first.
				sqlStatement += "   AND (CONTRACT.CURRENCY_ID IS NULL OR"
						+ "        CONTRACT.CURRENCY_ID = (SELECT CUST.CURRENCY_ID"
						+ "                            FROM CUSTOMER CUST"
						+ "                           WHERE CUST.CUSTOMER_ID = " + ((Long) co2.value).longValue() + ")) "
						+ "   AND CONTRACT.STATUS_ID IN " + "       (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN ("
						+ "20" + ", " + "30" + "))" + "\t\tAND (((CONTRACT.CUSTOMER_LINK_ID IS NOT NULL) AND EXISTS (SELECT 1 FROM CUSTOMER C"
						+ "                           WHERE C.CUSTOMER_ID = ? AND "
						+ "       ((CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID) OR "
						+ "       (CONTRACT.CUSTOMER_LINK_ID = C.DEBTOR_ID) OR "
						+ "       (CONTRACT.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID)))) OR "
						+ "       (CONTRACT.CUSTOMER_LINK_ID IS NULL))";

				sc.removeCondition(co2);
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			// Prepared only after every fragment has been appended, because the position of each
			// placeholder depends on the final text: the master agreement fragment comes first and
			// the generated clause follows it.
			stmt = con.prepareStatement(sqlStatement);

			// The customer of the master agreement filter is bound first. Variables are bound only
			// when a where clause was generated; a criteria object that produces no clause leaves
			// the statement with no other placeholders.
			int bindFrom = 1;
			if (customerLinkID != null) {
				// Example: with the master agreement filter and two generated conditions, the
				// customer id goes to position 1 and doBindVariables starts at 2, filling
				// positions 2 and 3. Without the filter, bindFrom stays 1 and the generated values
				// start at the first placeholder.
				stmt.setLong(bindFrom++, customerLinkID.longValue());
			}
			if (sqlWhere != null) {
				doBindVariables(bindFrom, stmt, sc);
			}

			rs = stmt.executeQuery();
			// getFetchSize is the driver's fetch hint, not a row count. It is used only as the
			// initial capacity, and the list still grows to hold every row the query returns.
			al = new ArrayList<Contract>(rs.getFetchSize());

			while (rs.next()) {
				// Columns are read by position in the exact order of getSQLSelectAll, and index is
				// reset to 1 for every row. Adding or moving a column in that select means moving
				// the matching read here, in loadInfo and in createOrStore, or every later field
				// shifts by one.
				int index = 1;

				Contract contract = new Contract(rs.getLong(index++));
				contract.setCode(rs.getString(index++));
				contract.setDescription(rs.getString(index++));
				// For each nullable foreign key, getLong returns 0 on SQL NULL, so the wasNull
				// check right after it decides between a null reference and an id-only object.
				// Checking the value for 0 instead would misread a real key of 0 and hide missing
				// references.
				long contractTypeID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setContractType(null);
				else
					contract.setContractType(new ContractType(contractTypeID));
				long userGroupID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setUserGroup(null);
				else
					contract.setUserGroup(new UserGroup(userGroupID));
				contract.setContractDocument(rs.getString(index++));
				long salesEmployeeID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setSalesEmployee(null);
				else
					contract.setSalesEmployee(new Employee(salesEmployeeID));
				// Flag columns hold Y or N. Only an exact Y gives true; N, NULL, lower case or any
				// other text reads as false, matching the Y or N that createOrStore writes.
				contract.setCommisionPayableSales("Y".equals(rs.getString(index++)));
				long accountManagerID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setAccountManager(null);
				else
					contract.setAccountManager(new Employee(accountManagerID));
				contract.setCommisionPayableAccMgr("Y".equals(rs.getString(index++)));
				long customerID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setCustomer(null);
				else
					contract.setCustomer(new Customer(customerID));
				contract.setOwner(rs.getString(index++));
				long addressID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setAddress(null);
				else
					contract.setAddress(new Address(addressID));
				long countryID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setCountry(null);
				else
					contract.setCountry(new Country(countryID));
				contract.setCvrNumber(rs.getString(index++));
				contract.setPhoneNumber(rs.getString(index++));
				contract.setSignDate(rs.getDate(index++));
				contract.setStartDate(rs.getDate(index++));
				contract.setEndDate(rs.getDate(index++));
				// Numeric columns are read without a wasNull check, so a NULL duration, notice
				// period or similar short value arrives as 0, as JDBC getShort does.
				contract.setDuration(rs.getShort(index++));
				contract.setTermOfNotice(rs.getShort(index++));
				contract.setTerminationDate(rs.getDate(index++));
				contract.setRenegotiationDate(rs.getDate(index++));
				contract.setWarnPriceIncrease("Y".equals(rs.getString(index++)));
				contract.setWarnPriceIncreaseDays(rs.getShort(index++));
				contract.setAutExtensionPeriod(rs.getShort(index++));
				long contactPersonID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setContactPerson(null);
				else
					contract.setContactPerson(new ContactPerson(contactPersonID));
				contract.setContactPersonName(rs.getString(index++));
				long gainReasonID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setGainReason(null);
				else
					contract.setGainReason(new GainLostReason(gainReasonID));
				long gainCompetitorID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setGainCompetitor(null);
				else
					contract.setGainCompetitor(new Competitor(gainCompetitorID));
				long lostReasonID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setLostReason(null);
				else
					contract.setLostReason(new GainLostReason(lostReasonID));
				long lostCompetitorID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setLostCompetitor(null);
				else
					contract.setLostCompetitor(new Competitor(lostCompetitorID));
				contract.setStartDatePriceIncrease(rs.getDate(index++));
				contract.setUpdateEvery(rs.getShort(index++));
				contract.setPreviousPriceIncrease(rs.getDate(index++));
				contract.setNextSchedulePriceIncrease(rs.getDate(index++));
				long agreedPriceIndexID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setAgreedPriceIndex(null);
				else
					contract.setAgreedPriceIndex(new PriceIndex(agreedPriceIndexID));
				long notAgreedPriceIndexID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setNotAgreedPriceIndex(null);
				else
					contract.setNotAgreedPriceIndex(new PriceIndex(notAgreedPriceIndexID));
				contract.setAllowNotAgreedPriceLists("Y".equals(rs.getString(index++)));
				contract.setPurchaseOrder(rs.getString(index++));
				contract.setPurchaseOrderValue(rs.getInt(index++));
				contract.setPurchaseOrderExpirationDate(rs.getDate(index++));
				contract.setEstimatedweeklysales(rs.getShort(index++));
				contract.setRemark(rs.getString(index++));
				contract.setSystemUserID(rs.getLong(index++));
				contract.setTimestamp(rs.getTimestamp(index++));
				// referenceID is reused for each nullable reference from here on. Each wasNull check must
				// follow directly after its own getLong, because wasNull reports only the most
				// recent read.
				long referenceID = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setStatus(null);
				} else {
					contract.setStatus(new Status(referenceID));
				}
				contract.setCategory(rs.getInt(index++));
				referenceID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setMasterAgreement(null);
				else
					contract.setMasterAgreement(new MasterAgreement(referenceID));
				referenceID = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setCurrency(null);
				} else {
					contract.setCurrency(new Currency(referenceID));
				}
				contract.setEmail(rs.getString(index++));
				referenceID = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setTransactionType(null);
				} else {
					contract.setTransactionType(new TransactionType(referenceID));
				}
				referenceID = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setCompliancyTemplate(null);
				} else {
					contract.setCompliancyTemplate(new CompliancyTemplate(referenceID));
				}
				contract.setGarmentsContract(rs.getInt(index++));
				contract.setAllowNonContractProducts("Y".equals(rs.getString(index++)));
				contract.setUseProdSizeSurchargePricing("Y".equals(rs.getString(index++)));
				referenceID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setSalesLeadEmployee(null);
				else
					contract.setSalesLeadEmployee(new Employee(referenceID));
				long salesEmployee2ID = rs.getLong(index++);
				if (rs.wasNull())
					contract.setSalesEmployee2(null);
				else
					contract.setSalesEmployee2(new Employee(salesEmployee2ID));

				contract.setSalesEmployee1Percentage(rs.getDouble(index++));
				contract.setSalesEmployee2Percentage(rs.getDouble(index++));
				contract.setPurchaseOrderType(rs.getInt(index++));
				contract.setAllowNonContractEmbTemp("Y".equals(rs.getString(index++)));
				contract.setAllowNonContractWearerFunc("Y".equals(rs.getString(index++)));
				contract.setBranded("Y".equals(rs.getString(index++)));
				contract.setQuantityManagement("Y".equals(rs.getString(index++)));
				contract.setContractDocumentURL(rs.getString(index++));

				// Adds flex fields only when the FLEXFIELDS module is present, with one
				// pdDialogFlexFields.loadAll call per contract row, so large result sets cost one
				// extra lookup each.
				populateFlexFields(contract);
				al.add(contract);
			}
		} catch (RuntimeException re) {
			// Runtime exceptions pass through untouched. Only checked exceptions, such as
			// SQLException or the failure of a cast-free step, go to
			// ExceptionHandlerServer.handle.
			throw re;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null when a failure happens before the list is created and the handler returns instead
		// of throwing; otherwise the list holds every row read so far.
		return al;
	}

	/**
	 * Reads a shorter list of 21 columns per contract. Status, currency and contract type are
	 * joined so that their code and description come back in the same row, and every status
	 * description is loaded per row. There is no raw fragment here, so doBindVariables starts at
	 * the first placeholder.
	 */
	@Override
	public ArrayList<Contract> getCollectionForMasterAgreement(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Contract> al = null;

		try {
			// All three joins are outer, so a contract with no status, currency or type still
			// returns a row, with NULL in the joined columns. WHERE 0 = 0 lets the generated
			// clause follow with a plain AND.
			String sqlStatement = " SELECT " + "	CONTRACT.CONTRACT_ID, CONTRACT.CODE, CONTRACT.DESCRIPTION, CONTRACT.CONTRACTTYPE_ID, "
					+ " 				CONTRACTTYPE.CODE, CONTRACTTYPE.DESCRIPTION, CONTRACT.STARTDATE, CONTRACT.ENDDATE, "
					+ " 				CONTRACT.STATUS_ID, STATUS.CODE, STATUS.FACTORYDESCRIPTION, CONTRACT.SIGNDATE, "
					+ " 				CONTRACT.TERMINATIONDATE, CONTRACT.CURRENCY_ID, CURRENCY.CODE, CURRENCY.DESCRIPTION, CONTRACT.USERGROUP_ID, "
					+ " 				CONTRACT.COMPLIANCYTEMPLATE_ID, CONTRACT.GARMENTSCONTRACT, CONTRACT.SYSTEMUSER_ID, CONTRACT.TIMESTAMP "
					+ " FROM		CONTRACT CONTRACT " + " LEFT OUTER JOIN STATUS STATUS "
					+ " 	ON CONTRACT.STATUS_ID = STATUS.STATUS_ID " + " LEFT OUTER JOIN CURRENCY CURRENCY "
					+ " 	ON CONTRACT.CURRENCY_ID = CURRENCY.CURRENCY_ID " + " LEFT OUTER JOIN CONTRACTTYPE CONTRACTTYPE "
					+ " 	ON CONTRACTTYPE.CONTRACTTYPE_ID = CONTRACT.CONTRACTTYPE_ID " + " WHERE 0 = 0 ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<Contract>(rs.getFetchSize());
			int index;
			while (rs.next()) {
				index = 1;
				Contract contract = new Contract(rs.getLong(index++));
				contract.setCode(rs.getString(index++));
				contract.setDescription(rs.getString(index++));
				// When the type id is NULL, the outer join also yields NULL code and description,
				// so those two columns are skipped by advancing index twice. The same step follows
				// for status and currency, and it keeps every later read aligned with the select
				// list.
				long id = rs.getLong((index++));
				if (rs.wasNull()) {
					contract.setContractType(null);
					index++;
					index++;
				} else {
					contract.setContractType(new ContractType(id));
					contract.getContractType().setCode(rs.getString(index++));
					contract.getContractType().setDescription(rs.getString(index++));
				}
				contract.setStartDate(rs.getDate(index++));
				contract.setEndDate(rs.getDate(index++));
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setStatus(null);
					index++;
					index++;
				} else {
					contract.setStatus(new Status(id));
					contract.getStatus().setCode(rs.getString(index++));
					contract.getStatus().setDescription(rs.getString(index++));
					// Loads every translated description of the status through the helper prepared
					// for STATUS_DESC, one lookup per contract row.
					contract.getStatus()
							.setAllDescriptions(pdDescriptionObject.loadDescriptions(contract.getStatus().getID()));
				}
				contract.setSignDate(rs.getDate(index++));
				contract.setTerminationDate(rs.getDate(index++));
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setCurrency(null);
					index++;
					index++;
				} else {
					contract.setCurrency(new Currency(id));
					contract.getCurrency().setCode(rs.getString(index++));
					contract.getCurrency().setDescription(rs.getString(index++));
				}
				// User group and compliancy template are not joined, so they have no extra columns
				// to skip, only the id and its wasNull check.
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setUserGroup(null);
				} else {
					contract.setUserGroup(new UserGroup(id));
				}

				id = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setCompliancyTemplate(null);
				} else {
					contract.setCompliancyTemplate(new CompliancyTemplate(id));
				}
				contract.setGarmentsContract(rs.getInt(index++));
				contract.setSystemUserID(rs.getLong(index++));
				contract.setTimestamp(rs.getTimestamp(index++));
				populateFlexFields(contract);
				al.add(contract);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * Fills an existing Contract from the LOAD statement, which the caller has already prepared,
     * binding only the key placeholder. A missing row raises SQLException with the NO_DATA_FOUND
     * code so callers can tell a deleted contract from other failures. Only the result set is
     * closed here, and the statement stays with the caller. Flex fields and referenced objects are
     * not loaded.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Contract po) throws Exception {
        ResultSet rs = null;
        int index = 1;
        try {
            Contract contract = po;
            long id;
            //  id, CODE, description, contractType, userGroup, contractDocument, salesEmployee, commisionPayableSales, accountManager, 
            //  commisionPayableAccMgr, customer, owner, address, country, cvrNumber, phoneNumber, signDate, startDate, endDate, 
            //  duration, termOfNotice, terminationDate, renegotiationDate, warnPriceIncrease, warnPriceIncreaseDays, autExtensionPeriod, 
            //  contactPerson, gainReason, gainCompetitor, lostReason, lostCompetitor, startDatePriceIncrease, updateEvery, 
            //  previousPriceIncrease, nextSchedulePriceIncrease, agreedPriceIndex, notAgreedPriceIndex, allowNotAgreedPriceLists, 
            //  purchaseOrder, purchaseOrderValue, purchaseOrderExpirationDate, estimatedweeklysales, remarks, 
            //  systemUserID, timestamp, status, category, masterAgreement
            //
            stmt.setLong(index, contract.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Reading starts at column 2 because column 1 is CONTRACT_ID, which the object
                // already holds and which was just used as the key.
                index = 2;
                contract.setCode(rs.getString(index++));
                contract.setDescription(rs.getString(index++));
                
                // Each nullable reference follows the same three steps: getLong returns 0 for
                // NULL, the wasNull check directly after it chooses null or a new id-only object,
                // and the setter stores the choice.
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    ContractType contractType = null;
                    contract.setContractType(contractType);
                }
                else {
                    ContractType contractType = new ContractType(id);
                    contract.setContractType(contractType);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    UserGroup userGroup = null;
                    contract.setUserGroup(userGroup);
                }
                else {
                    UserGroup userGroup = new UserGroup(id);
                    contract.setUserGroup(userGroup);
                }
                
                contract.setContractDocument(rs.getString(index++));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Employee salesEmployee = null;
                    contract.setSalesEmployee(salesEmployee);
                }
                else {
                    Employee salesEmployee = new Employee(id);
                    contract.setSalesEmployee(salesEmployee);
                }
                
                // Y gives true; N, NULL or any other text gives false, matching the Y or N strings
                // createOrStore binds.
                contract.setCommisionPayableSales("Y".equals(rs.getString(index++)));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Employee accountManager = null;
                    contract.setAccountManager(accountManager);
                }
                else {
                    Employee accountManager = new Employee(id);
                    contract.setAccountManager(accountManager);
                }
                
                contract.setCommisionPayableAccMgr("Y".equals(rs.getString(index++)));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Customer customer = null;
                    contract.setCustomer(customer);
                }
                else {
                    Customer customer = new Customer(id);
                    contract.setCustomer(customer);
                }
                
                contract.setOwner(rs.getString(index++));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Address address = null;
                    contract.setAddress(address);
                }
                else {
                    Address address = new Address(id);
                    contract.setAddress(address);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Country country = null;
                    contract.setCountry(country);
                }
                else {
                    Country country = new Country(id);
                    contract.setCountry(country);
                }
                
                contract.setCvrNumber(rs.getString(index++));
                
                contract.setPhoneNumber(rs.getString(index++));
                
                contract.setSignDate(rs.getDate(index++));
                
                contract.setStartDate(rs.getDate(index++));
                
                contract.setEndDate(rs.getDate(index++));
                
                contract.setDuration(rs.getShort(index++));

                contract.setTermOfNotice(rs.getShort(index++));
                
                contract.setTerminationDate(rs.getDate(index++));
                
                contract.setRenegotiationDate(rs.getDate(index++));
                
                contract.setWarnPriceIncrease("Y".equals(rs.getString(index++)));
                
                contract.setWarnPriceIncreaseDays(rs.getShort(index++));

                contract.setAutExtensionPeriod(rs.getShort(index++));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    ContactPerson contactPerson = null;
                    contract.setContactPerson(contactPerson);
                }
                else {
                    ContactPerson contactPerson = new ContactPerson(id);
                    contract.setContactPerson(contactPerson);
                }
                
                contract.setContactPersonName(rs.getString(index++));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    GainLostReason gainReason = null;
                    contract.setGainReason(gainReason);
                }
                else {
                    GainLostReason gainReason = new GainLostReason(id);
                    contract.setGainReason(gainReason);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Competitor gainCompetitor = null;
                    contract.setGainCompetitor(gainCompetitor);
                }
                else {
                    Competitor gainCompetitor = new Competitor(id);
                    contract.setGainCompetitor(gainCompetitor);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    GainLostReason lostReason = null;
                    contract.setLostReason(lostReason);
                }
                else {
                    GainLostReason lostReason = new GainLostReason(id);
                    contract.setLostReason(lostReason);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Competitor lostCompetitor = null;
                    contract.setLostCompetitor(lostCompetitor);
                }
                else {
                    Competitor lostCompetitor = new Competitor(id);
                    contract.setLostCompetitor(lostCompetitor);
                }
            
                contract.setStartDatePriceIncrease(rs.getDate(index++));

                contract.setUpdateEvery(rs.getShort(index++));
        
                contract.setPreviousPriceIncrease(rs.getDate(index++));

                contract.setNextSchedulePriceIncrease(rs.getDate(index++));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    PriceIndex agreedPriceIndex = null;
                    contract.setAgreedPriceIndex(agreedPriceIndex);
                }
                else {
                    PriceIndex agreedPriceIndex = new PriceIndex(id);
                    contract.setAgreedPriceIndex(agreedPriceIndex);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    PriceIndex notAgreedPriceIndex = null;
                    contract.setNotAgreedPriceIndex(notAgreedPriceIndex);
                }
                else {
                    PriceIndex notAgreedPriceIndex = new PriceIndex(id);
                    contract.setNotAgreedPriceIndex(notAgreedPriceIndex);
                }
                
                contract.setAllowNotAgreedPriceLists("Y".equals(rs.getString(index++)));
                
                contract.setPurchaseOrder(rs.getString(index++));
                
                contract.setPurchaseOrderValue(rs.getInt(index++));

                contract.setPurchaseOrderExpirationDate(rs.getDate(index++));
                
                contract.setEstimatedweeklysales(rs.getShort(index++));
                
                contract.setRemark(rs.getString(index++));
                
                // System user and timestamp record the last writer. createOrStore overwrites both
                // on every save with the caller's sysUserID and the current time, so the values
                // read here are those of the last save.
                contract.setSystemUserID(rs.getLong(index++));
                contract.setTimestamp(rs.getTimestamp(index++));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Status status = null;
                    contract.setStatus(status);
                }
                else {
                    Status status = new Status(id);
                    contract.setStatus(status);
                }
                
                contract.setCategory(rs.getInt(index++));
                
                id = rs.getLong(index++);
                if(rs.wasNull()) {
                    MasterAgreement masterAgreement = null;
                    contract.setMasterAgreement(masterAgreement);
                } else {
                    MasterAgreement masterAgreement = new MasterAgreement(id);
                    contract.setMasterAgreement(masterAgreement);
                }
                
                id = rs.getLong(index++);
                if(rs.wasNull()) {
                    Currency currency = null;
                    contract.setCurrency(currency);
                } else {
                    Currency currency = new Currency(id);
                    contract.setCurrency(currency);
                }
                
                contract.setEmail(rs.getString(index++));
                
                id = rs.getLong(index++);
                if(rs.wasNull()) {
                    TransactionType txType = null;
                    contract.setTransactionType(txType);
                } else {
                    TransactionType txType = new TransactionType(id);
                    contract.setTransactionType(txType);
                }
                
                id = rs.getLong(index++);
                if(rs.wasNull()) {
                    CompliancyTemplate compliancyTemplate = null;
                    contract.setCompliancyTemplate(compliancyTemplate);
                } else {
                    CompliancyTemplate compliancyTemplate = new CompliancyTemplate(id);
                    contract.setCompliancyTemplate(compliancyTemplate);
                }
                
                contract.setGarmentsContract(rs.getInt(index++));
                
                contract.setAllowNonContractProducts("Y".equals(rs.getString(index++)));
                                
                contract.setUseProdSizeSurchargePricing(("Y".equals(rs.getString(index++))));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Employee salesEmployee = null;
                    contract.setSalesLeadEmployee(salesEmployee);
                }
                else {
                    Employee salesEmployee = new Employee(id);
                    contract.setSalesLeadEmployee(salesEmployee);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Employee salesEmployee2 = null;
                    contract.setSalesEmployee2(salesEmployee2);
                } else {
                    Employee salesEmployee2 = new Employee(id);
                    contract.setSalesEmployee2(salesEmployee2);
                }
                
                contract.setSalesEmployee1Percentage(rs.getDouble(index++));
                
                contract.setSalesEmployee2Percentage(rs.getDouble(index++));
                
                contract.setPurchaseOrderType(rs.getInt(index++));
                
                contract.setAllowNonContractEmbTemp("Y".equals(rs.getString(index++)));
                
                contract.setAllowNonContractWearerFunc("Y".equals(rs.getString(index++)));
                
                contract.setBranded("Y".equals(rs.getString(index++)));
                
                contract.setQuantityManagement("Y".equals(rs.getString(index++)));
                contract.setContractDocumentURL(rs.getString(index++));
            }
            else {
                // Empty SQLState and reason text. Only the vendor code NO_DATA_FOUND carries
                // meaning for callers and ExceptionHandlerServer.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Fills, in place, each of the four employee references that is set: sales employee, account
     * manager, sales lead and second sales employee. It uses one genericLoadInfo call each, and
     * null references are left as they are.
     */
    @Override
    public void loadEmployeeData(PersistentObject po) throws ServerArchipelException {
        Contract contract = (Contract)po;
        if(contract.getSalesEmployee() != null) {
            genericLoadInfo(contract.getSalesEmployee());
        }
        if(contract.getAccountManager() != null) {
            genericLoadInfo(contract.getAccountManager());
        }
        if(contract.getSalesLeadEmployee() != null) {
            genericLoadInfo(contract.getSalesLeadEmployee());
        }
        if(contract.getSalesEmployee2() != null) {
            genericLoadInfo(contract.getSalesEmployee2());
        }
    }

    /**
     * Turns the id-only references left by loadInfo or getCollection into loaded objects. The
     * customer is replaced by a new instance. Status, currency, transaction type, compliancy
     * template, master agreement, contact person and employees are passed to the generic loaders
     * without reassignment, so those loaders work on the objects the contract already holds.
     */
    @Override
    public void loadDetails(Contract contract) throws ServerArchipelException {
        // load the contract's general pricelists
        contract.setContractGeneralPricelist(pdGeneralPriceList.loadBothPricelists(null, contract.getID()));
        
        // The settings delegate is fetched from Main on each call rather than kept in a field like
        // the other delegates.
        IPDContractComponentGrmSettings pdContractComponentGrmSettings = Main.getBean(IPDContractComponentGrmSettings.class);
        long nameLabelID = pdContractComponentGrmSettings.existsNameLabelLayout(contract.getID());
        // A positive id means a name label layout exists for this contract; zero or a negative
        // value reads as absent.
        contract.setNameLabelLayoutPresent(nameLabelID > 0);
        
        // load employee related data
        loadEmployeeData(contract);
        
        // load the contact person
        if(contract.getContactPerson() != null) {
            genericLoadInfo(contract.getContactPerson());
        }
        
        // load the customer
        if(contract.getCustomer() != null) {
            Customer customer = pdCustomer.getCustomerDetailsForUniqueItem(contract.getCustomer().getID(), true);
            
            // The currency is read before the swap and set on the new customer after it, so it
            // ends up on the object the contract keeps rather than on the discarded id-only
            // instance.
            Currency currency = pdCustomer.getCustomerCurrency(contract.getCustomer().getID());    
            
            contract.setCustomer(customer);
            
            contract.getCustomer().setCurrency(currency);
        }
        
        // load the status
        if (contract.getStatus() != null){
            // Status, currency and transaction type are loaded only when set; a null reference
            // stays null and no lookup runs.
            genericLoad(contract.getStatus());
        }
        
        // load the currency
        if(contract.getCurrency() != null) {
            genericLoad(contract.getCurrency());
        }
        // load the transaction type
        if(contract.getTransactionType() != null) {
            genericLoad(contract.getTransactionType());
        }
      
        if (contract.getMasterAgreement() != null) {
            genericLoadInfo(contract.getMasterAgreement());
        }
        
        if(contract.getCompliancyTemplate() != null){
            genericLoad(contract.getCompliancyTemplate());
        }
        
        // Flex fields are loaded here as well, so a contract read by loadInfo, which does not load
        // them, has them once its details are loaded.
        populateFlexFields(contract);
        
    }

    /**
     * Binds every column for both the insert and the update, which is why the SET order of
     * getSQLUpdate matches the column order of getSQLInsert apart from the leading key. On create
     * the key comes first and is taken from getTableNextID for CONTRACT. On store the key is bound
     * last, for the WHERE clause. Both paths bind 66 values. Returns the new id on create and 0 on
     * store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int rows = 0;
        int index = 1;
        Contract contract = (Contract)po;
        if (createOperation) {
            // get the next ID
            try {
                // The new id is set on the contract before the insert runs, so a failed insert
                // still leaves that id on the object passed in.
                id = this.getTableNextID(Transaction.getConnection(), "CONTRACT");
            }
            catch (Exception e) {
                // The cause is dropped here; only the localized message from the resource bundle
                // reaches the caller.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            
            contract.setID(id);
            stmt.setLong(index, contract.getID()); index++;
        }
       //  id, CODE, description, contractType, userGroup, contractDocument, salesEmployee, commisionPayableSales, accountManager, 
        //  commisionPayableAccMgr, customer, owner, address, country, cvrNumber, phoneNumber, signDate, startDate, endDate, 
        //  duration, termOfNotice, terminationDate, renegotiationDate, warnPriceIncrease, warnPriceIncreaseDays, autExtensionPeriod, 
        //  contactPerson, gainReason, gainCompetitor, lostReason, lostCompetitor, startDatePriceIncrease, updateEvery, 
        //  previousPriceIncrease, nextSchedulePriceIncrease, agreedPriceIndex, notAgreedPriceIndex, allowNotAgreedPriceLists,
        //  purchaseOrder, purchaseOrderValue, purchaseOrderExpirationDate, estimatedweeklysales, remarks, 
        //  systemUserID, timestamp, Status, category, masterAgreement, Currency, email, transactionType,
        stmt.setString(index, contract.getCode()); index++;
        stmt.setString(index, contract.getDescription()); index++;
        // Contract type must be set: a null type fails on getID with a NullPointerException before
        // the statement runs. The agreed price index further down has the same requirement, while
        // most other references accept null.
        stmt.setLong(index, contract.getContractType().getID()); index++;
        
        if(contract.getUserGroup() == null) {
            // Nullable references are bound as SQL NULL of type NUMERIC and text fields as
            // VARCHAR, so the driver knows the column type even though no value is given.
            stmt.setNull(index, java.sql.Types.NUMERIC); 
        } else {
            stmt.setLong(index, contract.getUserGroup().getID() );
        }
        ++index;
        
        if (contract.getContractDocument() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR); index++;
        }
        else {
            stmt.setString(index, contract.getContractDocument()); index++;
        }
  
        if (contract.getSalesEmployee() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC); 
        }
        else {
            stmt.setLong(index, contract.getSalesEmployee().getID()); 
        }
        index++;
 
        stmt.setString(index, contract.isCommisionPayableSales() ? "Y" : "N"); index++;
        
        if (contract.getAccountManager() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC); 
        } else {
            stmt.setLong(index, contract.getAccountManager().getID()); 
        }
        index++;
        
        stmt.setString(index, contract.isCommisionPayableAccMgr() ? "Y" : "N"); index++;
        
        if (contract.getCustomer() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        }  else { 
            stmt.setLong(index, contract.getCustomer().getID());
        }
        index++;
        
        if (contract.getOwner() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR); index++;
        }
        else {
            stmt.setString(index, contract.getOwner()); index++;
        }
        
       if (contract.getAddress() == null) {
           stmt.setNull(index, java.sql.Types.NUMERIC);
       }
       else {
           stmt.setLong(index, contract.getAddress().getID());
       }
       index++; 
       
       if (contract.getCountry() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
       }
       else {
            stmt.setLong(index, contract.getCountry().getID());
       }
       index++;
       
       if (contract.getCvrNumber() == null) {
           stmt.setNull(index, java.sql.Types.VARCHAR); index++;
       }
       else {
           stmt.setString(index, contract.getCvrNumber()); index++;
       }
       
       if (contract.getPhoneNumber() == null) {
           stmt.setNull(index, java.sql.Types.VARCHAR); index++;
       }
       else {
           stmt.setString(index, contract.getPhoneNumber()); index++;
       }
       
       // From here to the remark, dates, shorts, ints and strings go straight to their setters
       // without a null branch, in the column order of the insert.
       stmt.setDate(index, contract.getSignDate()); index++;
       stmt.setDate(index, contract.getStartDate()); index++;
       stmt.setDate(index, contract.getEndDate()); index++;
       stmt.setShort(index, contract.getDuration()); index++;
       stmt.setShort(index, contract.getTermOfNotice()); index++;
       stmt.setDate(index, contract.getTerminationDate()); index++;
       stmt.setDate(index, contract.getRenegotiationDate()); index++;
       
       stmt.setString(index, contract.isWarnPriceIncrease() ? "Y" : "N"); index++;
       
       stmt.setShort(index, contract.getWarnPriceIncreaseDays()); index++;
       stmt.setShort(index, contract.getAutExtensionPeriod()); index++;
       
       if(contract.getContactPerson()== null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
          
       } else {
           stmt.setLong(index, contract.getContactPerson().getID());
       }
       index++;
             
       if(contract.getContactPersonName() == null) {
           stmt.setNull(index, java.sql.Types.VARCHAR); index++;
       }
       else {
           stmt.setString(index, contract.getContactPersonName()); index++;
       }
       
       if (contract.getGainReason() == null) {
               stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
               stmt.setLong(index, contract.getGainReason().getID());
        }
        index++;

       if (contract.getGainCompetitor() == null) {
                stmt.setNull(index, java.sql.Types.NUMERIC);       
        }
        else {
            stmt.setLong(index, contract.getGainCompetitor().getID());
       }
       index++;
       
       if (contract.getLostReason() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
       } else {
           stmt.setLong(index, contract.getLostReason().getID());
       }
       index++;

        if (contract.getLostCompetitor() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        }
        else {
            stmt.setLong(index, contract.getLostCompetitor().getID());
        }
        index++;
       
        stmt.setDate(index, contract.getStartDatePriceIncrease());
        index++;

        stmt.setShort(index, contract.getUpdateEvery());
        index++;
        
        stmt.setDate(index, contract.getPreviousPriceIncrease());
        index++;
        
        stmt.setDate(index, contract.getNextSchedulePriceIncrease());
        index++;
        
        stmt.setLong(index, contract.getAgreedPriceIndex().getID());
        index++;
        
        if (contract.getNotAgreedPriceIndex() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getNotAgreedPriceIndex().getID());
        }
        index++;

        stmt.setString(index, contract.isAllowNotAgreedPriceLists()?"Y":"N");
        index++;
        
        stmt.setString(index, contract.getPurchaseOrder()); index++;
        stmt.setInt(index, contract.getPurchaseOrderValue()); index++;
        stmt.setDate(index, contract.getPurchaseOrderExpirationDate()); index++;
        stmt.setShort(index, contract.getEstimatedweeklysales()); index++;
        stmt.setString(index, contract.getRemark()); index++;
        
        // system user ID
        stmt.setLong(index, sysUserID); index++;
        // The stored timestamp is always the server's current time at save, never the value loaded
        // earlier, and the caller's sysUserID is stored beside it.
        stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis())); index++;
        
        if(contract.getStatus() == null) {
            // A contract saved without a status gets the status with code 20 in the CO group,
            // looked up in the default locale. That is one of the two codes, with 30, that the
            // master agreement filter accepts.
            long approvedStatusID = AppServer.getInstance().getStatusID("CO", "20", Locale.getDefault()); 
            stmt.setLong(index, approvedStatusID);
        } else {
            stmt.setLong(index, contract.getStatus().getID());
        }
        
        ++index;
        stmt.setInt(index, contract.getCategory()); 
        ++index;
        
        // From here the index advances inside each call, with index++, instead of on a separate
        // line. Either style must move it by exactly one per placeholder.
        if (contract.getMasterAgreement() == null){
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }else{
            stmt.setLong(index++, contract.getMasterAgreement().getID());
        }
        
        if (contract.getCurrency() == null){
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }else{
            stmt.setLong(index++, contract.getCurrency().getID());
        }
        
        stmt.setString(index++, contract.getEmail());
        
        if (contract.getTransactionType()== null){
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contract.getTransactionType().getID());
        }
        
        if(contract.getCompliancyTemplate() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contract.getCompliancyTemplate().getID());
        }
        
        stmt.setInt(index++, contract.getGarmentsContract());       
        stmt.setString(index++, contract.isAllowNonContractProducts()?"Y":"N");
        stmt.setString(index++, contract.isUseProdSizeSurchargePricing()?"Y":"N");
        
        if (contract.getSalesLeadEmployee() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC); 
        } else {
            stmt.setLong(index++, contract.getSalesLeadEmployee().getID()); 
        }
        
        if (contract.getSalesEmployee2() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC); 
        } else {
            stmt.setLong(index++, contract.getSalesEmployee2().getID()); 
        }
        stmt.setDouble(index++, contract.getSalesEmployee1Percentage());
        stmt.setDouble(index++, contract.getSalesEmployee2Percentage());
        stmt.setInt(index++, contract.getPurchaseOrderType());
        stmt.setString(index++, contract.isAllowNonContractEmbTemp()?"Y":"N");
        stmt.setString(index++, contract.isAllowNonContractWearerFunc()?"Y":"N");
        stmt.setString(index++, contract.isBranded()?"Y":"N");
        stmt.setString(index++, contract.isQuantityManagement()?"Y":"N");
        if(contract.getContractDocumentURL() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR); index++;
        }
        else {
            stmt.setString(index, contract.getContractDocumentURL()); index++;
        }
        //
        // WHERE clause
        //
        if (!createOperation) {
            // The key is the last placeholder of the update, after the 65 SET values, giving 66 in
            // all, the same count as the insert.
            stmt.setLong(index, po.getID());
            index++;
        }
        rows = stmt.executeUpdate();
        // An update that touches no row means the contract is gone, and it is reported with the
        // NO_DATA_FOUND code. An insert is not checked this way.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;        
    }    
    
    /**
     * Runs createOrStore in create mode and returns the id it took from the sequence helper.
     */
    @Override
    public long create(PreparedStatement stmt, Contract po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Runs createOrStore in update mode; its return value is always 0 there and is dropped.
     */
    @Override
    public void store(PreparedStatement stmt, Contract po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

  /**
   * Create the statement to assemble all contracts.
   * 
   * @return the statement text
   */
  private static String getSQLSelectAll() {
    
    // Column order here is the read order of getCollection and must stay aligned with it. The
    // trailing where 0=0 lets callers add AND conditions without checking for a first clause.
    return 
  
        "select CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, USERGROUP_ID, CONTRACTDOCUMENT," +
          " SALESEMPLOYEE_ID, COMMISIONPAYABLESALES, ACCOUNTMANAGER_ID, COMMISIONPAYABLEACCMGR," +
          " CUSTOMER_LINK_ID, OWNER, ADDRESS_ID, COUNTRY_ID, CVRNUMBER, PHONENUMBER, SIGNDATE," +
          " STARTDATE, ENDDATE, DURATION, TERMOFNOTICE, TERMINATIONDATE, RENEGOTIATIONDATE," +
          " WARNPRICEINCREASE, WARNDAYSPRICEINCREASE, AUTEXTENSIONPERIOD, CONTACTPERSON_ID," +
          " CONTACTPERSONNAME, GAINREASON_ID, GAINCOMPETITOR_ID, LOSTREASON_ID, LOSTCOMPETITOR_ID," +
          " STARTDATEPRICEINCREASE, UPDATEEVERY, PREVIOUSPRICEINCREASE, NEXTSCHEDULEPRICEINCREASE," +
          " AGREEDPRICEINDEX_ID, NOTAGREEDPRICEINDEX_ID, ALLOWNOTAGREEDPRICELISTS, PURCHASEORDER," +
          " PURCHASEORDERVALUE, PURCHASEORDEREXPIRATIONDATE, ESTIMATEDWEEKLYSALES, REMARK," +
          " SYSTEMUSER_ID, TIMESTAMP, STATUS_ID, CATEGORY, MASTERAGREEMENT_ID, CURRENCY_ID," +
          " EMAIL, TRANSACTIONTYPE_ID, " +
          " COMPLIANCYTEMPLATE_ID, GARMENTSCONTRACT, ALLOWNONCONTRACTPRODUCTS," +
          " USEPRODSIZESURCHARGEPRICING, SALESLEADEMPLOYEE_ID, " +
          " SALESEMPLOYEE2_ID, SALESEMPLOYEE1PERCENTAGE, SALESEMPLOYEE2PERCENTAGE," +
          " PURCHASEORDERTYPE, ALLOWNONCONTRACTEMBTEMP, ALLOWNONCONTRACTWEARERFUNC, " +
          " BRANDED, QUANTITYMANAGEMENT, CONTRACTDOCUMENTURL" +
        " from CONTRACT " +
        " where 0=0";
    
  }
  
  /**
   * Fetches a single contract by its key, which is bound as the only parameter. The column list
   * is the same as in getSQLSelectAll, and any code reading
   * rows must match the query that produced them.
   */
  private static String getSQLSelectOneRecord() {
    
    return 
    
        "select CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, USERGROUP_ID, CONTRACTDOCUMENT," +
          " SALESEMPLOYEE_ID, COMMISIONPAYABLESALES, ACCOUNTMANAGER_ID, COMMISIONPAYABLEACCMGR," +
          " CUSTOMER_LINK_ID, OWNER, ADDRESS_ID, COUNTRY_ID, CVRNUMBER, PHONENUMBER, SIGNDATE," +
          " STARTDATE, ENDDATE, DURATION, TERMOFNOTICE, TERMINATIONDATE, RENEGOTIATIONDATE," +
          " WARNPRICEINCREASE, WARNDAYSPRICEINCREASE, AUTEXTENSIONPERIOD, CONTACTPERSON_ID," +
          " CONTACTPERSONNAME, GAINREASON_ID, GAINCOMPETITOR_ID, LOSTREASON_ID, LOSTCOMPETITOR_ID," +
          " STARTDATEPRICEINCREASE, UPDATEEVERY, PREVIOUSPRICEINCREASE, NEXTSCHEDULEPRICEINCREASE," +
          " AGREEDPRICEINDEX_ID, NOTAGREEDPRICEINDEX_ID, ALLOWNOTAGREEDPRICELISTS, PURCHASEORDER," +
          " PURCHASEORDERVALUE, PURCHASEORDEREXPIRATIONDATE, ESTIMATEDWEEKLYSALES, REMARK," +
          " SYSTEMUSER_ID, TIMESTAMP, STATUS_ID, CATEGORY, MASTERAGREEMENT_ID, CURRENCY_ID," +
          " EMAIL, TRANSACTIONTYPE_ID, " +
          " COMPLIANCYTEMPLATE_ID, GARMENTSCONTRACT, ALLOWNONCONTRACTPRODUCTS," +
          " USEPRODSIZESURCHARGEPRICING, SALESLEADEMPLOYEE_ID, " +
          " SALESEMPLOYEE2_ID, SALESEMPLOYEE1PERCENTAGE, SALESEMPLOYEE2PERCENTAGE," +
          " PURCHASEORDERTYPE, ALLOWNONCONTRACTEMBTEMP, ALLOWNONCONTRACTWEARERFUNC, " +
          " BRANDED, QUANTITYMANAGEMENT, CONTRACTDOCUMENTURL" +
        " from CONTRACT " +
        " where CONTRACT_ID = ?";
  }
  
  private static String getSQLInsert() {
    
    // Lists the 66 columns in the order createOrStore binds them, with CONTRACT_ID first;
    // getParams(66) supplies one placeholder per column.
    return
        
        "insert into CONTRACT" +
        " (CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, USERGROUP_ID, CONTRACTDOCUMENT," +
          " SALESEMPLOYEE_ID, COMMISIONPAYABLESALES, ACCOUNTMANAGER_ID, COMMISIONPAYABLEACCMGR," +
          " CUSTOMER_LINK_ID, OWNER, ADDRESS_ID, COUNTRY_ID, CVRNUMBER, PHONENUMBER, SIGNDATE," +
          " STARTDATE, ENDDATE, DURATION, TERMOFNOTICE, TERMINATIONDATE, RENEGOTIATIONDATE," +
          " WARNPRICEINCREASE, WARNDAYSPRICEINCREASE, AUTEXTENSIONPERIOD, CONTACTPERSON_ID," +
          " CONTACTPERSONNAME, GAINREASON_ID, GAINCOMPETITOR_ID, LOSTREASON_ID, LOSTCOMPETITOR_ID," +
          " STARTDATEPRICEINCREASE, UPDATEEVERY, PREVIOUSPRICEINCREASE, NEXTSCHEDULEPRICEINCREASE," +
          " AGREEDPRICEINDEX_ID, NOTAGREEDPRICEINDEX_ID, ALLOWNOTAGREEDPRICELISTS, PURCHASEORDER," +
          " PURCHASEORDERVALUE, PURCHASEORDEREXPIRATIONDATE, ESTIMATEDWEEKLYSALES, REMARK," +
          " SYSTEMUSER_ID, TIMESTAMP, STATUS_ID, CATEGORY, MASTERAGREEMENT_ID, " +
          " CURRENCY_ID, EMAIL, TRANSACTIONTYPE_ID," +
          " COMPLIANCYTEMPLATE_ID, GARMENTSCONTRACT, " +
          " ALLOWNONCONTRACTPRODUCTS, USEPRODSIZESURCHARGEPRICING, SALESLEADEMPLOYEE_ID," +
          " SALESEMPLOYEE2_ID, SALESEMPLOYEE1PERCENTAGE, SALESEMPLOYEE2PERCENTAGE, " +
          " PURCHASEORDERTYPE, ALLOWNONCONTRACTEMBTEMP, ALLOWNONCONTRACTWEARERFUNC," +
          " BRANDED, QUANTITYMANAGEMENT, CONTRACTDOCUMENTURL) " +
        " values ( " + getParams(66) + " )";
    
  }
  
  /**
   * Create a statement fraction to look for at least one component connected to a Contract.
   * 
   * @return the statement fraction
   */
  public static String getSQLContractHasComponents() {
    
    // Look for any component definitions connected to the contract:
    return
    
        "and (exists\n" +
        "        (select 1\n" +
        "           from contractcomponentgrmcharges g\n" +
        "          where g.contract_id = CONTRACT.CONTRACT_ID) or exists\n" +
        "        (select 1\n" +
        "           from contractcomponentgrmsettings gs\n" +
        "          where gs.contract_id = CONTRACT.CONTRACT_ID) or exists\n" +
        "        (select 1\n" +
        "           from contractcomponentbilling b\n" +
        "          where b.contract_id = CONTRACT.CONTRACT_ID) or exists\n" +
        "        (select 1\n" +
        "           from contractcomponentpayment p\n" +
        "          where p.contract_id = CONTRACT.CONTRACT_ID) or exists\n" +
        "        (select 1\n" +
        "           from contractcomponentmisc m\n" +
        "          where m.contract_id = CONTRACT.CONTRACT_ID) or exists\n" +
        "        (select 1\n" +
        "           from contractcomponentbgprotection bg\n" +
        "          where bg.contract_id = CONTRACT.CONTRACT_ID) or exists\n" +
        "        (select 1\n" +
        "           from contractbillingcomments bc\n" +
        "          where bc.contract_id = CONTRACT.CONTRACT_ID)) ";
  }
    
  private static String getSQLUpdate() {
    
    // 65 SET placeholders in the insert's order minus the key, then the key in the WHERE clause,
    // matching the bind sequence of createOrStore in store mode.
    return
    
        "update CONTRACT set" +
          " CODE = ?, DESCRIPTION = ?," +
          " CONTRACTTYPE_ID = ? ," +
          " USERGROUP_ID = ?, CONTRACTDOCUMENT = ?, SALESEMPLOYEE_ID = ?," +
          " COMMISIONPAYABLESALES = ?, ACCOUNTMANAGER_ID = ?, COMMISIONPAYABLEACCMGR = ?," +
          " CUSTOMER_LINK_ID = ?, OWNER = ?, ADDRESS_ID = ?," +
          " COUNTRY_ID = ?, CVRNUMBER = ?, PHONENUMBER = ?," +
          " SIGNDATE = ?, STARTDATE = ?, ENDDATE = ?," +
          " DURATION = ?, TERMOFNOTICE = ?, TERMINATIONDATE = ?," +
          " RENEGOTIATIONDATE = ?, WARNPRICEINCREASE = ?, WARNDAYSPRICEINCREASE = ?," +
          " AUTEXTENSIONPERIOD = ?, CONTACTPERSON_ID = ?, CONTACTPERSONNAME = ?," +
          " GAINREASON_ID = ?, GAINCOMPETITOR_ID = ?, LOSTREASON_ID = ?," +
          " LOSTCOMPETITOR_ID = ?, STARTDATEPRICEINCREASE = ?, UPDATEEVERY = ?," +
          " PREVIOUSPRICEINCREASE = ?, NEXTSCHEDULEPRICEINCREASE = ?, AGREEDPRICEINDEX_ID = ?," +
          " NOTAGREEDPRICEINDEX_ID = ?, ALLOWNOTAGREEDPRICELISTS = ?, PURCHASEORDER = ?," +
          " PURCHASEORDERVALUE = ?, PURCHASEORDEREXPIRATIONDATE = ?, ESTIMATEDWEEKLYSALES = ?," +
          " REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?," +
          " STATUS_ID = ?, CATEGORY = ?, MASTERAGREEMENT_ID = ?," +
          " CURRENCY_ID = ?, EMAIL = ?, TRANSACTIONTYPE_ID = ?, " +
          " COMPLIANCYTEMPLATE_ID = ?, GARMENTSCONTRACT = ?," +
          " ALLOWNONCONTRACTPRODUCTS = ?, USEPRODSIZESURCHARGEPRICING = ?," +
          " SALESLEADEMPLOYEE_ID = ?, SALESEMPLOYEE2_ID = ? ," +
          " SALESEMPLOYEE1PERCENTAGE = ?, SALESEMPLOYEE2PERCENTAGE = ?," +
          " PURCHASEORDERTYPE = ?, ALLOWNONCONTRACTEMBTEMP = ?, " +
          " ALLOWNONCONTRACTWEARERFUNC = ?, BRANDED = ?, QUANTITYMANAGEMENT = ?," +
          " CONTRACTDOCUMENTURL = ? " +
        " where CONTRACT_ID = ? ";
  }
  
  private static String getSQLDelete() {
    
    // Deletes by key only; rows in other tables that refer to the contract are not touched by this
    // statement.
    return
        
        "delete from CONTRACT" +
        " where CONTRACT_ID = ? ";
    
  }
  private static String getLockAndGetUpdateInfo() {
    
    // FOR UPDATE locks the contract row until the transaction ends, so the last writer and
    // timestamp read here cannot change before the caller writes.
    return
        
        "select SYSTEMUSER_ID, TIMESTAMP" +
        " from CONTRACT" +
        " where CONTRACT_ID = ?" +
        " for update ";
    
  }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList getCollectionForSearchField(CallbackObject pl,
            SelectionCriteria sc) throws ServerArchipelException {
        // Searches contracts from the criteria after removing several pseudo-conditions that steer
        // the SQL or the loop and must not reach getSQLWhere: justFirstRecord, contractComponents,
        // orderByColumnName with orderType, and the master agreement filter. Each row also carries
        // contract type, account manager name, customer number and name, last user name, master
        // agreement and compliancy template codes. When a search by code finds nothing, a second
        // query explains which condition failed and a warning is raised.
        ProxyCallbackProgressListener proxyPL = null;
        ArrayList dataArray = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SelectionCriteria.ConditionObject co = null;
        String orderByColumn = null;
        boolean justFirstRecord = false;
        try {
            if (pl != null) {
                // The progress proxy starts with 100 units and is resized to the real row count
                // once the query has run.
                proxyPL = new ProxyCallbackProgressListener(pl);
                proxyPL.setNoOfUnitsBar(100);
                proxyPL.startProcess();
                proxyPL.setMessage(""); //$NON-NLS-1$
            }

            // get the just first record info
            co = sc.getConditionForField("justFirstRecord"); //$NON-NLS-1$
            if (co != null) {
                // When true, only the first row is turned into a contract and the loop stops; the
                // query itself still runs in full.
                justFirstRecord = ((Boolean) co.value).booleanValue();
                sc.removeCondition(co);
            }

            boolean existsComponents = false;
            // getAndRemoveCondition takes the flag out in one step; a missing or false flag leaves
            // the component fragment out of the statement.
            co = sc.getAndRemoveCondition("contractComponents");
            if(co != null && ((Boolean)co.value).booleanValue()) {
            	existsComponents = true;
            }

            // get the order by column 
            co = sc.getConditionForField("orderByColumnName"); //$NON-NLS-1$
            if (co != null) {
                // Example: orderByColumnName CONTRACT.ENDDATE with orderType DESC gives
                // CONTRACT.ENDDATE DESC, which the ORDER BY check below accepts because
                // CONTRACT.ENDDATE is among the selected columns.
                orderByColumn = (String) co.value;
                sc.removeCondition(co);
                // get the order type (ASC or DESC)
                co = sc.getConditionForField("orderType"); //$NON-NLS-1$
                if (co != null) {
                    // The order type is appended to orderByColumn, which leads the ORDER BY of
                    // the statement below when it is a selected column.
                    orderByColumn += " " + ((String) co.value); //$NON-NLS-1$
                    sc.removeCondition(co);
                }
            }

            // Rendering the master agreement filter
            boolean isMasterAgreementFilter = false;
            String sqlStatementSC = "";
            long customerLinkID = 0;
            if(sc.getConditionForField("masterAgreementFilterForAddContractToCustomer") != null) {
                
                SelectionCriteria.ConditionObject masterAgreementCondition = sc
                    .getConditionForField("masterAgreementFilterForAddContractToCustomer");

                // The customer id is concatenated into the currency part; the customer, debtor and
                // master account part binds it first, before the placeholders from getSQLWhere.
                sqlStatementSC += "   AND (CONTRACT.CURRENCY_ID IS NULL OR"
                    + "        CONTRACT.CURRENCY_ID = (SELECT CUST.CURRENCY_ID"
                    + "                            FROM CUSTOMER CUST"
                    + "                           WHERE CUST.CUSTOMER_ID = "
                    + ((Long) masterAgreementCondition.value).longValue()
                    + ")) " +
                    "   AND CONTRACT.STATUS_ID IN "
                    + "       (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN ("
                    + "20"
                    + ", "
                    + "30"
                    + "))"
                    + "\t\tAND (((CONTRACT.CUSTOMER_LINK_ID IS NOT NULL) AND EXISTS (SELECT 1 FROM CUSTOMER CU"
                    + "                           WHERE CU.CUSTOMER_ID = ? AND "
                    + "       ((CONTRACT.CUSTOMER_LINK_ID = CU.CUSTOMER_ID) OR "
                    + "       (CONTRACT.CUSTOMER_LINK_ID = CU.DEBTOR_ID) OR "
                    + "       (CONTRACT.CUSTOMER_LINK_ID = CU.MASTERACCOUNT_ID)))) OR "
                    + "       (CONTRACT.CUSTOMER_LINK_ID IS NULL))";
                // Kept as a primitive for binding; its 0 default is never bound, because
                // isMasterAgreementFilter stays false unless this branch runs.
                customerLinkID = ((Long) masterAgreementCondition.value).longValue();
                sc.removeCondition(masterAgreementCondition);

                isMasterAgreementFilter = true;
            }
            
            String sqlcomp = "";
            if(existsComponents) {
            	// The fragment starts with and and refers to the alias CONTRACT, which the FROM
            	// clause below uses as the table name.
            	sqlcomp = getSQLContractHasComponents();
            }
            
            String sqlWhere = getSQLWhere(sc);
            // Contract type is an inner join through the comma list, so a contract without a
            // matching CONTRACTTYPE row is never returned; every other join is outer. Fragments
            // follow in a fixed order: components, master agreement, then the generated clause,
            // and the placeholders bound below depend on that order.
            String sqlStatement =
                "SELECT CONTRACT.CONTRACT_ID, CONTRACT.CODE, CONTRACT.DESCRIPTION,\n"
                    + "\t\t\t\tCONTRACT.CONTRACTTYPE_ID, CONTRACT.OWNER, CONTRACT.CUSTOMER_LINK_ID,\n"
                    + "\t\t\t\tCONTRACT.STARTDATE, CONTRACT.ENDDATE, CONTRACT.SIGNDATE,\n"
                    + "\t\t\t\tCONTRACT.ACCOUNTMANAGER_ID, CONTRACT.DURATION, CONTRACT.TERMOFNOTICE,\n"
                    + "\t\t\t\tCONTRACT.TERMINATIONDATE, CONTRACT.AUTEXTENSIONPERIOD, CONTRACT.PURCHASEORDER,\n"
                    + "\t\t\t\tCONTRACT.SYSTEMUSER_ID, CONTRACT.TIMESTAMP, "
                    + "\t\t\t\tCT.CODE, CT.DESCRIPTION,\n"
                    + "\t\t\t\tEMPLOYEE.NAME\n"
                    + ",\t\t\t\tC.CUSTOMERNUMBER, C.NAME, "
                    + "\t\t\t\tSU.USERNAME, CONTRACT.RENEGOTIATIONDATE, "
                    + "\t\t\t\tCONTRACT.WARNPRICEINCREASE, CONTRACT.WARNDAYSPRICEINCREASE, "
                    + "CONTRACT.CATEGORY, CONTRACT.MASTERAGREEMENT_ID, "
                    + "\t\t\t\tMA.CODE, MA.DESCRIPTION, CTP.COMPLIANCYTEMPLATE_ID, CTP.CODE, CTP.DESCRIPTION, "
                    + "CONTRACT.GARMENTSCONTRACT, CONTRACT.CURRENCY_ID,"
                    + "        CONTRACT.SALESEMPLOYEE2_ID, CONTRACT.SALESEMPLOYEE1PERCENTAGE, CONTRACT.SALESEMPLOYEE2PERCENTAGE "
                    + "  FROM CONTRACT LEFT OUTER JOIN CUSTOMER C ON CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n"
                    + "               LEFT OUTER JOIN EMPLOYEE ON CONTRACT.ACCOUNTMANAGER_ID  = EMPLOYEE.EMPLOYEE_ID \n"
                    + "               LEFT OUTER JOIN SYSTEMUSER SU ON CONTRACT.SYSTEMUSER_ID = SU.SYSTEMUSER_ID \t\t\t\t\t\t\t\t"
                    + "LEFT OUTER JOIN MASTERAGREEMENT MA ON CONTRACT.MASTERAGREEMENT_ID = MA.MASTERAGREEMENT_ID\t\t\t\t\t\t\t\t"
                    + "LEFT OUTER JOIN COMPLIANCYTEMPLATE CTP ON CTP.COMPLIANCYTEMPLATE_ID = CONTRACT.COMPLIANCYTEMPLATE_ID,       "
                    + "CONTRACTTYPE CT\n" + " WHERE CONTRACT.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID \n"
                    + sqlcomp;

            sqlStatement += sqlStatementSC;
            if (sqlWhere != null) {
                sqlStatement += "AND " + sqlWhere; //$NON-NLS-1$
            }

            // results are ordered by the requested column, when it is one of the selected columns, then by the contract code
            String selectedColumns = sqlStatement.substring(0, sqlStatement.indexOf(" FROM ")).toUpperCase().replaceAll("[\\s,]+", " ") + " "; //$NON-NLS-1$
            // selectedColumns holds the upper-cased select list with commas and whitespace
            // collapsed to single spaces. A column is accepted only if it matches the name pattern
            // and appears there as a whole token. Example: CONTRACT.STARTDATE asc passes and gives
            // ORDER BY CONTRACT.STARTDATE asc, CONTRACT.CODE. A bare STARTDATE fails because only
            // CONTRACT.STARTDATE is listed, so results sort by CONTRACT.CODE alone.
            sqlStatement += " ORDER BY " + (orderByColumn != null && orderByColumn.matches("[\\w.]+( (?i:ASC|DESC))?") //$NON-NLS-1$
                    && selectedColumns.contains(" " + orderByColumn.split(" ")[0].toUpperCase() + " ") ? orderByColumn + ", " : "") + "CONTRACT.CODE "; //$NON-NLS-1$

            // Scroll-insensitive is needed so rs.last and rs.beforeFirst can count the rows for
            // the progress bar before reading them; a forward-only result set would not allow the
            // jump back.
            stmt =
                    con
                            .prepareStatement(sqlStatement,
                                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                                    ResultSet.CONCUR_READ_ONLY);
            // The customer of the master agreement fragment is bound first, then the variables of
            // the clause getSQLWhere produced.
            int bindFrom = 1;
            if (isMasterAgreementFilter) {
                stmt.setLong(bindFrom++, customerLinkID);
            }
            if (sqlWhere != null) {
                doBindVariables(bindFrom, stmt, sc);
            }
            rs = stmt.executeQuery();
            dataArray = new ArrayList(rs.getFetchSize());
            // create an object for each returned tuple
            boolean oneRecordFound = false;
            if (proxyPL != null) {
                // Jumps to the last row to learn the count, then rewinds. With no rows, last
                // returns false and the bar keeps its 100 units.
                if (rs.last()) {
                    int unitsBar = rs.getRow();
                    if (unitsBar > 0) {
                        proxyPL.setNoOfUnitsBar(unitsBar);
                    }
                    rs.beforeFirst();
                }
            }
            while (rs.next()) {
                int index = 1;
                oneRecordFound = true;
                Contract contract = new Contract(rs.getLong(index++));
                contract.setCode(rs.getString(index++));
                contract.setDescription(rs.getString(index++));
                // Contract type always gets an object here, because the inner join guarantees a
                // type id, so no wasNull check is made.
                contract.setContractType(new ContractType(rs.getLong(index++)));
                contract.setOwner(rs.getString(index++));
                long idCust = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setCustomer(null);
                }
                else {
                    contract.setCustomer(new Customer(idCust));
                }
                contract.setStartDate(rs.getDate(index++));
                contract.setEndDate(rs.getDate(index++));
                contract.setSignDate(rs.getDate(index++));
                long idAccMgr = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setAccountManager(null);
                }
                else {
                    contract.setAccountManager(new Employee(idAccMgr));
                }
                contract.setDuration(rs.getShort(index++));
                contract.setTermOfNotice(rs.getShort(index++));
                contract.setTerminationDate(rs.getDate(index++));
                contract.setAutExtensionPeriod(rs.getShort(index++));
                contract.setPurchaseOrder(rs.getString(index++));
                contract.setSystemUserID(rs.getLong(index++));
                contract.setTimestamp(rs.getTimestamp(index++));
                contract.getContractType().setCode(rs.getString(index++));
                contract.getContractType().setDescription(rs.getString(index++));
                // Employee name and customer columns come from outer joins. When the reference is
                // null their columns are skipped, so index stays aligned with the select list.
                if (contract.getAccountManager() != null) {
                    contract.getAccountManager().setName(rs.getString(index++));
                }
                else {
                    index++;
                }
                if (contract.getCustomer() != null) {
                    contract.getCustomer().setNumber(rs.getLong(index++));
                    contract.getCustomer().setName(rs.getString(index++));
                }
                else {
                    index++;
                    index++;
                }
                contract.setSystemUserName(rs.getString(index++));
                contract.setRenegotiationDate(rs.getDate(index++));
                contract.setWarnPriceIncrease("Y".equals(rs.getString(index++)));
                contract.setWarnPriceIncreaseDays(rs.getShort(index++));
                
                contract.setCategory(rs.getInt(index++));

                
                // Master agreement and compliancy template ids are read with getInt into a long,
                // and their two code and description columns are skipped together when the id is
                // NULL.
                long masterAgreementID = rs.getInt(index++);
                if(!rs.wasNull()) {
                    contract.setMasterAgreement(new MasterAgreement(masterAgreementID));
                    contract.getMasterAgreement().setCode(rs.getString(index++));
                    contract.getMasterAgreement().setDescription(rs.getString(index++));
                } else {
                    index++;
                    index++;
                }

                long compliancyTemplateID = rs.getInt(index++);
                if(!rs.wasNull()) {
                    contract.setCompliancyTemplate(new CompliancyTemplate(compliancyTemplateID));
                    contract.getCompliancyTemplate().setCode(rs.getString(index++));
                    contract.getCompliancyTemplate().setDescription(rs.getString(index++));
                } else {
                    index++;
                    index++;
                }
                contract.setGarmentsContract(rs.getInt(index++));
                
                contract.setCurrency(new Currency(rs.getLong(index++)));
                
                long salesEmployee2Id = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setSalesEmployee2(null);
                }
                else {
                    contract.setSalesEmployee2(new Employee(salesEmployee2Id));
                }
                contract.setSalesEmployee1Percentage(rs.getDouble(index++));
                contract.setSalesEmployee2Percentage(rs.getDouble(index++));

                // One flex field load per row when the FLEXFIELDS module is present.
                populateFlexFields(contract);
                
                dataArray.add(contract);
                // Advances the bar once per row, matching the unit count taken from the row total.
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                    proxyPL.setMessage("");
                }
                if (justFirstRecord) {
                    break;
                }
            }
            
            // nothing found for a given contract code: explain which of the other conditions failed
            if(!oneRecordFound && sqlWhere != null && sqlWhere.indexOf("CONTRACT.CODE = ?") >= 0) {
                String errorMsg = "";            
               String newSql = "SELECT distinct CONTRACT.CONTRACT_ID ";
               int noOfCond = sc.getNoConditions();
               int saveIndexContractCode = 0;
               StringBuilder newSqlSB = new StringBuilder();
               for(int i = 0; i < noOfCond; i++) {
                if(sc.getField(i).equals("code")) {
                  saveIndexContractCode = i;
                } else {
                  // getDBColumnByProperty throws for a property it does not know, and that
                  // exception ends the diagnosis in the catch below.
                  newSqlSB.append(", " + getDBColumnByProperty(sc.getField(i)));
                }
              }
                newSql += newSqlSB.toString() + " FROM CONTRACT LEFT OUTER JOIN CUSTOMER C ON CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
                     " WHERE CONTRACT.CODE = ? ";
                   
                // The first statement is closed before the variable is reused; closing a statement
                // also closes its result set under JDBC, so the first rs needs no separate close.
                stmt.close();
                stmt = con.prepareStatement(newSql);
                
                // Only the code value is bound; no customer filter, master agreement fragment or
                // component test applies to this query.
                stmt.setObject(1, sc.getValue(saveIndexContractCode));
                rs = stmt.executeQuery();
                int posToTakeObject = 0;
                if(rs.next()) {
                  for(int i = 0; i < noOfCond; i++) {
                    posToTakeObject = i + 2;
                    if(!sc.getField(i).equals("code")) {
                      Object dbObj = rs.getObject(posToTakeObject);
                      Object wantedObg = sc.getValue(i);
                      if(sc.getField(i).equals("description")) {
                        if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject))) {
                          errorMsg += "\n - " + getResourceBundle().getString("msgPDContract1") + rs.getString(posToTakeObject);  
                        }
                      }  else if(sc.getField(i).equals("customernumber")) {
                          long customerNr = rs.getLong(posToTakeObject);
                          Long customerNrLong = customerNr; 
                          if(rs.wasNull()) {
                              customerNrLong = null;
                          }
                          if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, customerNrLong)) {
                            errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract3");                
                          } else {
                            errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract2") + customerNr;
                          }
                      } else if(sc.getField(i).equals("customername")) {
                            String customerName = rs.getString(posToTakeObject);
                            if(rs.wasNull()) {
                                customerName = null;
                            }
                            if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, customerName)) {
                              errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract3");                
                            } else {
                              errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract2") + customerName;
                            }
                             
                      } else {
                        // Numeric conditions compare the column as a Long, with NULL read as 0,
                        // and the message shows the actual value, the column and the wanted value
                        // with its operator.
                        boolean noMatching = false;
                        if(wantedObg instanceof Long || wantedObg instanceof Integer) {
                          long dbObjAsLong = rs.getLong(posToTakeObject);
                          if(rs.wasNull()) {
                            dbObjAsLong = 0;
                          }
                          if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, Long.valueOf(dbObjAsLong))) {
                              errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " " + 
                              getDBColumnByProperty(sc.getField(i)) + ". " + getResourceBundle().getString("msgPDCustomer37") +
                              " " + dbObjAsLong + ", " + getResourceBundle().getString("msgPDCustomer38") + " " + 
                              getMsgShouldBe(sc.getRelOperator(i)) + " " + wantedObg;
                              noMatching = true;
                            } 
                        } else {
                          if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj)) {
                            errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " " + 
                            getDBColumnByProperty(sc.getField(i)) + ". " + getResourceBundle().getString("msgPDCustomer37") +
                            " " + dbObj + ", " + getResourceBundle().getString("msgPDCustomer38") + " " + 
                            getMsgShouldBe(sc.getRelOperator(i)) + " ";
                            // Boolean wanted values are shown as Y or N, the form the flag columns
                            // hold.
                            if(wantedObg instanceof Boolean) {
                              errorMsg += (((Boolean)wantedObg).booleanValue() ? "Y" : "N");  
                            } else {
                              errorMsg += wantedObg; 
                            }
                            noMatching = true;
                          }
                        }  
                        // When the component filter was on and this condition matched, the missing
                        // components are named as a possible reason.
                        if(existsComponents && !noMatching) {
                            errorMsg += "\n -  " + getResourceBundle().getString("msgNoComponents");
                        }
                      }
                    }
                  } 
                  // The master agreement filter is not part of the second query, so its own
                  // message is added whenever it was used.
                  if(isMasterAgreementFilter) {
                    errorMsg += "\n -  " + getResourceBundle().getString("msgMasterAgreementFilter");
                  }
                } else {
                  // No contract with that code exists at all, so the message replaces anything
                  // gathered so far.
                  errorMsg = "\n - " + getResourceBundle().getString("msgPDContract4");
                }
                // The warning carries the assembled lines. Raised inside the try, it is handled by
                // the catch blocks below like any other failure.
                throw new WarningException(errorMsg, "");                 
            }  
            
        } catch (ProcessCancelledException pce) {
            // user canceled
        } 
        catch (Exception e) {
            // Any failure returns null rather than a partial list, after the handler has seen the
            // cause.
            dataArray = null;
            ExceptionHandlerServer.handle(e);
        }
        finally {
        	try {
        		// endProcess closes the progress display even after a failure. Errors while
        		// closing are handled on their own so they do not replace the earlier outcome.
        		DbUtils.close(rs, stmt);
        		if (proxyPL != null) {
        			proxyPL.endProcess(getSession());
        		}
        	}
        	catch (Exception e) {
        		ExceptionHandlerServer.handle(e);
        	}
        }
        return dataArray;
    }

  private void populateFlexFields(Contract contract) throws ServerArchipelException {
    // The module check runs on every call. Without FLEXFIELDS the contract's flex fields are left
    // as they were.
    if ( this.hasFlexFields() ) {
      contract.setAllDialogFlexFields(pdDialogFlexFields.loadAll(contract.getID(), "Contract"));
    }
  }

  @Override
  public String getDBColumnByProperty(String propertyName) {
    // Maps search property names to qualified columns. The C. columns only resolve in queries that
    // join CUSTOMER as C, as the search and diagnostic queries do. Names are compared exactly, so
    // customerNumber would fall through to the exception.
    if (propertyName.equals("code")) {
      return "CONTRACT.CODE";
    } else if (propertyName.equals("description")) {
      return "CONTRACT.DESCRIPTION";
    } else if (propertyName.equals("customernumber")) {
      return "C.CUSTOMERNUMBER";
    } else if (propertyName.equals("customername")) {
      return "C.NAME";
    } else if (propertyName.equals("startDate")) {
      return "CONTRACT.STARTDATE";
    } else if (propertyName.equals("endDate")) {
      return "CONTRACT.ENDDATE";
    } else if (propertyName.equals("terminationDate")) {
      return "CONTRACT.TERMINATIONDATE";
    } else if (propertyName.equals("renegotiationDate")) {
      return "CONTRACT.RENEGOTIATIONDATE";
    } else if (propertyName.equals("warnpriceincrease")) {
      return "CONTRACT.WARNPRICEINCREASE";
    } else if (propertyName.equals("warndayspriceincrease")) {
      return "CONTRACT.WARNDAYSPRICEINCREASE";
    } else if (propertyName.equals("contractType")) {
      return "CONTRACT.CONTRACTTYPE_ID";
    } else if (propertyName.equals("contractCategory")) {
      return "CONTRACT.CATEGORY";
    } else if (propertyName.equals("masteragreement_id")) {
      return "CONTRACT.MASTERAGREEMENT_ID";
    } else if (propertyName.equals("customer_link_id")) {
      return "CONTRACT.CUSTOMER_LINK_ID";
    } else if (propertyName.equals("compliancytemplate_id")) {
      return "CONTRACT.COMPLIANCYTEMPLATE_ID";
    } else {
        throw new IllegalArgumentException("Wrong column property name : " + propertyName);
    }
  }

  /**
   * Scheduled job that raises the prices of every active general price list used by a contract
   * whose next increase is due. One query returns a row per contract and price list through the
   * agreed or the not agreed price index. For each row the contract's increase dates are moved
   * once, then new price rows are inserted from the latest old ones, scaled by the index
   * percentage for the list's price type. Each insert is logged; duplicate-key failures are logged
   * and skipped, and any other SQL failure ends the run.
   */
  @Override
  public void updateContractPrices(PlantProcess plantprocess) throws ServerArchipelException {
    ABSResourceBundle resP = ABSResourceBundle.getBundle("Prices_Res");
    ABSResourceBundle res = ABSResourceBundle.getBundle("Contract_Res");

    final Connection con = Transaction.getConnection();
    ScheduledProcessLogFile logOk = null;

    PreparedStatement stmt = null;
    PreparedStatement stmtUpd = null;
    PreparedStatement st = null;

    PreparedStatement stmtWash = null;
    PreparedStatement stmtRent = null;
    PreparedStatement stmtRepl = null;
    PreparedStatement stmtSales = null;
    PreparedStatement stmtWeight = null;
    PreparedStatement stmtRepair = null;
    PreparedStatement stmtEmblem = null;
    PreparedStatement stmtInsurance = null;
    PreparedStatement stmtSpecial = null;

    ResultSet rs = null;
    // Only changes the log label of price type 9; a failed module check keeps the INSURANCE label.
    boolean hasEasyCare = false;
    try {
      hasEasyCare = AppServer.getInstance().hasModule("EASYCARE");
    } catch (Exception e) {
      // Do nothing
    }

    // today serves as the due-date cutoff, the start date of the new prices and the bound before
    // which the latest old price is taken.
    Date today = new Date(System.currentTimeMillis());
    long gplID;
    String msg;
    // -1 never equals a contract key, so the first row always updates its contract.
    long prevContractID = -1;
    long contractID;
    // One user id for the whole run, written on the contract updates and on every inserted price
    // row.
    long sysUserID = getSession().getSysUserProfile().getID();
    int rowsUpd = 0;
    int contractUpd = 0;
    int priceListUpd = 0;
    int contractSkipped = 0;
    int priceType;
    int decimals;
    int roundFactor;
    double[] percentage = { 0.0, 0.0, 0.0 }; // Up to 3 percentage can have to
                                              // be changed
    int[] washCOGorLOG = { 1, 4, 2 }; // Codes for Wash Log,
                                      // split price and
                                      // Wash COG
    String[] washTypeMsg = { "", "", "" };
    // Log settings of the job: without one, the log id stays -1 and the destination 1; with one,
    // the destination is 2 when it also writes to a file, else 0.
    AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
    long absLogProcessJobID = -1L;
    int systemSettingLogDestination = 1;
    try {
      if (absLogProcessJob != null) {
        absLogProcessJobID = absLogProcessJob.getID();
        systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile()?2:0;
      }
      logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), null, 3, absLogProcessJobID, systemSettingLogDestination);
      logOk.addMessageLine("");
      logOk.addMessageLine(getHeaderUpdateContractPrices(res));
      logOk.addMessageLine(getLineUpdateContractPrices());

      // Moves the contract's previous increase to today and its next increase to today plus its
      // update interval, with the current user and time.
      stmtUpd = con.prepareStatement(
        "update contract\n" +
        "set previouspriceincrease = ?, nextschedulepriceincrease = ?, systemuser_id = ?, timestamp = ?\n" +
        "where contract_id = ?");

      // All nine insert statements are prepared once and reused for every row; the switch below
      // picks one by price type.
      stmtWash = prepareWashUpdateContractPrices(con);
      stmtRent = prepareRentUpdateContractPrices(con);
      stmtRepl = prepareReplacementUpdateContractPrices(con);
      stmtSales = prepareSalesUpdateContractPrices(con);
      stmtWeight = prepareWeightUpdateContractPrices(con);
      stmtRepair = prepareRepairUpdateContractPrices(con);
      stmtEmblem = prepareEmblemUpdateContractPrices(con);
      stmtInsurance = prepareInsuranceUpdateContractPrices(con);
      stmtSpecial = prepareSpecialUpdateContractPrices(con);

      // Result columns: 1 contract id, 2 code, 3 update interval in months, 4 agreed flag, 5 to 8
      // price list id, code, price type and currency decimals, 9 price index id, 10 to 20 the
      // index percentages, with column 18 a fixed 0. The two halves differ only in which index
      // they join and in the agreed flag of the contract price list. Ordering by contract code
      // keeps all rows of one contract together.
      stmt = con.prepareStatement(
          "select c.contract_id, c.code, c.updateevery, cpl.agreed, \n" +
          "       gpl.generalpricelist_id, gpl.code, gpl.pricetype, currency.decimals,\n" +
          "       pih.priceindex_id, pih.percwashlog, pih.percwashcog, pih.percrent, pih.percreplace, \n" +
          "       pih.percsales, pih.percweight, pih.percrepair, pih.percemblem, 0, pih.percinsurance, \n" +
          "       pih.percspecialcharge\n" +
          "from contract c left outer join priceindexhistory pih on c.agreedpriceindex_id = pih.priceindex_id, \n" +
          "       contractpricelist cpl, generalpricelist gpl, currency\n" +
          "where c.nextschedulepriceincrease <= ? and\n" +
          "      c.updateevery != 0 and \n" +
          "      ((c.terminationdate = ?) or\n" +
          "       (c.terminationdate != ? and c.enddate > ?)) and\n" +
          "      pih.startdate = (select max(startdate) from priceindexhistory pih2 \n" +
          "                       where pih.priceindex_id = pih2.priceindex_id and pih2.startdate <= ?) and\n" +
          "      c.contract_id = cpl.contract_id and\n" +
          "      cpl.generalpricelist_id = gpl.generalpricelist_id and\n" +
          "      gpl.currency_id = currency.currency_id and \n" +
          "      gpl.usage = 1 and\n" +
          "      gpl.active = 'Y' and\n" +
          "      ? between cpl.startdate and cpl.enddate and\n" +
          "      cpl.agreed = 'Y' \n" +
          "union all \n" +
          "select c.contract_id, c.code, c.updateevery, cpl.agreed, \n" +
          "       gpl.generalpricelist_id, gpl.code, gpl.pricetype, currency.decimals,\n" +
          "       pih.priceindex_id, pih.percwashlog, pih.percwashcog, pih.percrent, pih.percreplace, \n" +
          "       pih.percsales, pih.percweight, pih.percrepair, pih.percemblem, 0, pih.percinsurance,\n" +
          "       pih.percspecialcharge\n" +
          "from contract c left outer join priceindexhistory pih on c.notagreedpriceindex_id = pih.priceindex_id, \n" +
          "       contractpricelist cpl, generalpricelist gpl, currency\n" +
          "where c.nextschedulepriceincrease <= ? and\n" +
          "      c.updateevery != 0 and \n" +
          "      ((c.terminationdate = ?) or\n" +
          "       (c.terminationdate != ? and c.enddate > ?)) and\n" +
          "      pih.startdate = (select max(startdate) from priceindexhistory pih2 \n" +
          "                       where pih.priceindex_id = pih2.priceindex_id and pih2.startdate <= ?) and\n" +
          "      c.contract_id = cpl.contract_id and\n" +
          "      cpl.generalpricelist_id = gpl.generalpricelist_id and\n" +
          "      gpl.currency_id = currency.currency_id and \n" +
          "      gpl.usage = 1 and\n" +
          "      gpl.active = 'Y' and\n" +
          "      ? between cpl.startdate and cpl.enddate and\n" +
          "      cpl.agreed = 'N' \n" +
          "order by 2, 6, 7 ");
      // Parameters repeat per half: next increase due by today, the open termination date twice,
      // end date after today, index start on or before today, and today inside the contract price
      // list period. Positions 7 to 12 repeat 1 to 6.
      stmt.setDate(1, today);
      stmt.setDate(2, ABSUtil.getABSMaxDate());
      stmt.setDate(3, ABSUtil.getABSMaxDate());
      stmt.setDate(4, today);
      stmt.setDate(5, today);
      stmt.setDate(6, today);
      stmt.setDate(7, today);
      stmt.setDate(8, ABSUtil.getABSMaxDate());
      stmt.setDate(9, ABSUtil.getABSMaxDate());
      stmt.setDate(10, today);
      stmt.setDate(11, today);
      stmt.setDate(12, today);
      rs = stmt.executeQuery();

      while (rs.next()) {

        String msgPriceType = "";
        // Only the null test matters; the price index id itself is not used further.
        rs.getLong( 9 );
        if ( rs.wasNull() ) {
          // Contract has no price index (agreed and not agreed) specified
          msg = getMessageUpdateContractPrices(rs.getString(2), null, null, 0.0, 0, null, "", res);
          logOk.addMessageLine(msg);
          contractSkipped++;
        }
        else {
          contractID = rs.getLong( 1 );
          // Example: an update interval of 12 puts the next increase twelve months after today,
          // through ABSUtil.getDatePlusMonths.
          Date nextScheduledDate = ABSUtil.getDatePlusMonths(today, rs.getInt(3));
          gplID = rs.getLong( 5 );
          priceType = rs.getInt( 7 );
          decimals = rs.getInt( 8 );
          // Example: a currency with 2 decimals gives 100, so the insert computes
          // round(price*(100+p)*100/100)/100. With price 12.345 and p 3 this is 1271.535, rounded
          // to 1272, giving 12.72.
          roundFactor = getRoundFactor( decimals );

          // This date can be used for multiple pricelists. Only update the
          // contract, not all the pricelists!!!
          if (contractID != prevContractID) {
            // Runs once per contract, on its first price list row, using the interval from that
            // row.
            stmtUpd.setDate(1, today);
            stmtUpd.setDate(2, nextScheduledDate);
            stmtUpd.setLong(3, sysUserID);
            stmtUpd.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
            stmtUpd.setLong(5, contractID);
            stmtUpd.executeUpdate();
            contractUpd++;
          }
          prevContractID = contractID;

          // maxIndex is 1 for most types and 3 for wash. With delta 10 the percentage column is
          // delta + priceType, so type 2 reads column 12 and type 10 reads column 20.
          int maxIndex = 1;
          int delta = 10;
          switch ( priceType ) {

            case 1:
              // For wash, delta - 1 + 1 is column 10, read for both wash log and split price, and
              // delta + 1 is column 11, wash COG; each pass keeps its label from washTypeMsg.
              st = stmtWash;
              // For wash, there are 3 percentages to change, Wash Log + split
              // price and Wash COG
              percentage[0] = rs.getDouble( delta - 1 + priceType ); // Wash
                                                                     // Log
              percentage[1] = rs.getDouble( delta - 1 + priceType ); // Split
                                                                     // price
              percentage[2] = rs.getDouble( delta + priceType ); // Wash COG
              washTypeMsg[0] = resP.getString( "WASH_LOG" );
              washTypeMsg[1] = resP.getString( "SPLIT_PRICE" );
              washTypeMsg[2] = resP.getString( "WASH_COG" );
              maxIndex = 3;
            break;

            case 2:
              st = stmtRent;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "RENT" );
            break;

            case 3:
              st = stmtRepl;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "REPLACEMENT" );
            break;

            case 4:
              st = stmtSales;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "SALES" );
            break;

            case 5:
              st = stmtWeight;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "WEIGHT" );
            break;

            case 6:
              st = stmtRepair;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "REPAIR" );
            break;

            case 7:
              st = stmtEmblem;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "EMBLEM" );
            break;

            case 8:
              // This price list percentage is never set, do nothing
              percentage[0] = rs.getDouble( delta + priceType );
              // Column 18 is the constant 0 of the select, so percentage[0] is 0.0 and the loop
              // below runs no insert for this type.
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              break;

            case 9:
              st = stmtInsurance;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              // Price type 9 is labelled EasyCare when that module is present, else INSURANCE.
              msgPriceType = hasEasyCare?resP.getString("EasyCare"):resP.getString("INSURANCE");
            break;

            case 10:
              st = stmtSpecial;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "SPECIALCHARGE" );
            break;
          }

          // A zero percentage skips its insert, so a price list whose index percentage is 0 keeps
          // its prices and is not counted.
          for (int i=0; i < maxIndex; i++) {
            if (percentage[i] != 0.0) {
              rowsUpd = 0;
              // Clearing matters because wash and repair bind extra values on statements that are
              // reused across rows.
              st.clearParameters();
              try {
                // Bind order: percentage and round factor twice for the new price, today as the
                // new start date, then for repair the same three for price per minute, for wash
                // the target price type, then user, timestamp, today as the bound for the latest
                // old price, and the price list id.
                int idx = 1;
                st.setDouble( idx++, percentage[i] );
                st.setInt( idx++, roundFactor );
                st.setInt( idx++, roundFactor );
                st.setDate( idx++, today );

                if (priceType == 6) {
                  st.setDouble( idx++, percentage[i] );
                  st.setInt( idx++, roundFactor );
                  st.setInt( idx++, roundFactor );
                }
                if (priceType == 1) {
                  st.setInt( idx++, washCOGorLOG[i] );
                  msgPriceType = washTypeMsg[i];
                }

                st.setLong( idx++, sysUserID );
                st.setTimestamp( idx++, new java.sql.Timestamp( System.currentTimeMillis() ) );
                st.setDate( idx++, today );
                st.setLong( idx++, gplID );

                if (priceType == 1) {
                  // For wash the tenth placeholder is the source type in w.pricetype = ?, so each
                  // pass copies rows of one type code, 1, 4 or 2, and writes new rows with that
                  // same code.
                  st.setInt( 10, washCOGorLOG[i] );
                }

                // rowsUpd counts inserted price rows; it is 0 when the list has no price starting
                // before today.
                rowsUpd = st.executeUpdate();

                // Counts inserts run, so one wash price list can add up to three.
                priceListUpd++;
                msg = getMessageUpdateContractPrices(rs.getString(2), rs.getString(6), msgPriceType, percentage[i], rowsUpd,  nextScheduledDate, rs.getString(4), res);
                logOk.addMessageLine(msg);
              }
              catch (SQLException sqle) {
                // A duplicate-key failure is logged with contract, price list and type, and the
                // loop continues with the next percentage.
                if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
                  msg = getMessageDuplicateIndex(rs.getString(2), rs.getString(6), msgPriceType, res);
                  logOk.addMessageLine(msg);
                }
                else {
                  // Other SQL errors close every statement and rethrow. The outer catch hands the
                  // error to ExceptionHandlerServer.handle, and the finally block runs its closes
                  // again.
                  DbUtils.close(rs);
                  if(st!=null)st.close();
                  DbUtils.close(stmt);
                  if (stmtUpd != null)
                    stmtUpd.close();

                  if (stmtWash != null) {
                    stmtWash.close();
                  }
                  if (stmtRent != null) {
                    stmtRent.close();
                  }
                  if (stmtRepl != null) {
                    stmtRepl.close();
                  }
                  if (stmtSales != null) {
                    stmtSales.close();
                  }
                  if (stmtWeight != null) {
                    stmtWeight.close();
                  }
                  if (stmtRepair != null) {
                    stmtRepair.close();
                  }
                  if (stmtEmblem != null) {
                    stmtEmblem.close();
                  }
                  if (stmtInsurance != null) {
                    stmtInsurance.close();
                  }
                  if (stmtSpecial != null) {
                    stmtSpecial.close();
                  }
                  throw sqle;
                }
              }
            }
          }
        }
      }
      // Summary lines pad each label to 35 characters before the count, so the three counts line
      // up.
      logOk.addMessageLine(getLineUpdateContractPrices());
      logOk.addMessageLine( ABSUtil.rightPad(getResourceBundle().getString("msgNumber_of_contracts_updated") + ":", 35, ' ') + contractUpd );
      logOk.addMessageLine( ABSUtil.rightPad(getResourceBundle().getString("msgNumber_of_price_lists_updated") + ":", 35, ' ') + priceListUpd );
      logOk.addMessageLine( ABSUtil.rightPad(getResourceBundle().getString("msgNumber_of_contracts_skipped") + ":", 35, ' ') + contractSkipped );

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        // logOk.end runs first in the finally, so the log is finished even after a failure.
        logOk.end();

        DbUtils.close(rs);
        if(st!=null)st.close();
        DbUtils.close(stmt);
        if (stmtUpd != null)
          stmtUpd.close();

        if (stmtWash != null) {
          stmtWash.close();
        }
        if (stmtRent != null) {
          stmtRent.close();
        }
        if (stmtRepl != null) {
          stmtRepl.close();
        }
        if (stmtSales != null) {
          stmtSales.close();
        }
        if (stmtWeight != null) {
          stmtWeight.close();
        }
        if (stmtRepair != null) {
          stmtRepair.close();
        }
        if (stmtEmblem != null) {
          stmtEmblem.close();
        }
        if (stmtInsurance != null) {
          stmtInsurance.close();
        }
        if (stmtSpecial != null) {
          stmtSpecial.close();
        }
      }
      catch (Exception e2) {
        ExceptionHandlerServer.handle(e2);
      }
    }
  }

	private String getMessageUpdateContractPrices(String contractCode,String priceListCode,String priceType,double perc,int nbRows,Date nextScheduledDate,String difference,ABSResourceBundle absResourceBundle){
		if (priceListCode==null) {
			return contractCode + " " + this.getResourceBundle().getString("msgNo_percentages");	
		}else  {
			// Builds one log row in columns 15, 10, 6, 12, 12, 6 and 20 wide, separated by single
			// spaces: 81 characters plus 6 spaces gives 87, the length of the dashed line. The
			// difference column shows the agreed flag after two spaces.
			return ABSUtil.rightPad(contractCode, 15, ' ')+" "+
			ABSUtil.rightPad(priceListCode,10,' ')+" "+
			ABSUtil.rightPad("  "+difference,6,' ')+" "+
			ABSUtil.rightPad(priceType,12,' ')+" "+
			ABSUtil.LeftPad(ABSUtil.formatDoubleValue(perc,2,4)+"%",12,' ')+" "+
			ABSUtil.LeftPad(nbRows+"",6,' ')+" "+
			ABSUtil.LeftPad(nextScheduledDate+"",20,' ');
		}
		
	}	

	private String getMessageDuplicateIndex(String contractCode,String priceListCode,String priceType,ABSResourceBundle absResourceBundle){
			// Log line for a skipped duplicate: the localized prefix, then contract code, price
			// list code and price type joined by slashes.
			return this.getResourceBundle().getString("msgDuplicatePrice")+" "+contractCode +
								"/" + priceListCode + "/"+ priceType;
	}
	
	private String getMessageSkipContractPrices(String contractCode,String priceListCode,String priceType,String difference){
	return ABSUtil.rightPad(contractCode, 15, ' ')+" "+
	ABSUtil.rightPad(priceListCode,10,' ')+" "+
	ABSUtil.rightPad("  "+difference,6,' ')+" "+
	ABSUtil.rightPad(priceType,12,' ')+" "+
	"===== skipped ===== ";
}
	
	private String getHeaderUpdateContractPrices(ABSResourceBundle absResourceBundle){
		// Header with the same widths as getMessageUpdateContractPrices, so labels sit above their
		// columns in the log.
		return ABSUtil.rightPad(this.getResourceBundle().getString("msgContract"),15,' ')+" "+
		ABSUtil.rightPad(this.getResourceBundle().getString("msgPrice_List"),10,' ')+" "+
		ABSUtil.rightPad(this.getResourceBundle().getString("colAgreed"),6,' ')+" "+
		ABSUtil.rightPad(this.getResourceBundle().getString("msgPrice_Type"),12,' ')+" "+
		ABSUtil.LeftPad(this.getResourceBundle().getString("msgPercentage"),12,' ')+" "+
		ABSUtil.LeftPad(this.getResourceBundle().getString("msgNo_rows"),6,' ')+" "+
		ABSUtil.rightPad(this.getResourceBundle().getString("msgNext_Scheduled_Date"),20,' ');		
	}
	
	private String getLineUpdateContractPrices(){
		// 87 dashes, the full width of a log row.
		return ABSUtil.rightPad("-",87,'-');
	}
	
	// 10 raised to the number of decimals, 1 when decimals is below 1
	private int getRoundFactor(int decimals){
		int val=1;
		if (decimals<1) return val;
		// Example: 3 decimals gives 10 * 10 * 10 = 1000; 0 or a negative count returns 1 before
		// the loop.
		for(int i=1;i<=decimals;i++){
			val=val*10;
		}
		return val;
	}
	
	private PreparedStatement prepareWashUpdateContractPrices(Connection con) throws Exception{
		// Copies each wash price whose start date is the latest before the cutoff, per product,
		// size, finishing method and price type, into a new row with the raised price, new start
		// date and bound price type, taking ids from the sequence. Placeholders: 1 percentage, 2
		// and 3 round factor, 4 start date, 5 price type, 6 user, 7 timestamp, 8 cutoff, 9 price
		// list, 10 source price type.
		return con.prepareStatement(	
		"insert into generalwashprice (generalwashprice_id, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n"+ 
		"                              price, startdate, pricetype, systemuser_id, timestamp)\n"+
		"select seq_generalwashprice.nextval, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, ?, ?, ? \n" +
		"from generalwashprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalwashprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.product_id = w.product_id and\n"+
		"                            ww.sizedefinition_id = w.sizedefinition_id and\n"+
		"                            ww.finishingmethod_id = w.finishingmethod_id and\n"+
		"                            ww.pricetype = w.pricetype)\n"+
		"and w.generalpricelist_id = ? and w.pricetype = ? ");		
	}
	
	private PreparedStatement prepareRentUpdateContractPrices(Connection con) throws Exception{
		
		// Same copy scheme for rent prices, grouped also by changes per week, type of rent and
		// invoice frequency, which are copied unchanged. Eight placeholders: percentage, round
		// factor twice, start date, user, timestamp, cutoff, price list.
		return con.prepareStatement(	
		"insert into generalrentprice (generalrentprice_id, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n"+ 
		"                              price, startdate, changesperweek, typeofrent, systemuser_id, timestamp, INVOICEFREQUENCYNUMBER)\n"+
		"select seq_generalrentprice.nextval, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, changesperweek, typeofrent, ?, ?, INVOICEFREQUENCYNUMBER\n" +
		"from generalrentprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalrentprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.product_id = w.product_id and\n"+
		"                            ww.sizedefinition_id = w.sizedefinition_id and\n"+
		"                            ww.finishingmethod_id = w.finishingmethod_id and\n"+
		"                            ww.changesperweek = w.changesperweek and\n"+
		"                            ww.typeofrent = w.typeofrent and "+
		"                            ww.INVOICEFREQUENCYNUMBER = w.INVOICEFREQUENCYNUMBER)\n"+
		"and w.generalpricelist_id = ?");
	}
	
	private PreparedStatement prepareReplacementUpdateContractPrices(Connection con) throws Exception{
		// Copies replacement prices per product and size with the same eight placeholders as rent.
		return con.prepareStatement(	
		"insert into generalreplacementprice (generalreplacementprice_id, generalpricelist_id, product_id, sizedefinition_id,\n"+ 
		"                              price, startdate, systemuser_id, timestamp)\n"+
		"select seq_generalreplacementprice.nextval, generalpricelist_id, product_id, sizedefinition_id, \n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, ?, ?\n" +
		"from generalreplacementprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalreplacementprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.product_id = w.product_id and\n"+
		"                            ww.sizedefinition_id = w.sizedefinition_id)\n"+
		"and w.generalpricelist_id = ?");
	}
	
	private PreparedStatement prepareSalesUpdateContractPrices(Connection con) throws Exception{
		// Copies sales prices per product and size with the same eight placeholders as rent.
		return con.prepareStatement(	
		"insert into generalsalesprice (generalsalesprice_id, generalpricelist_id, product_id, sizedefinition_id,\n"+ 
		"                              price, startdate, systemuser_id, timestamp)\n"+
		"select seq_generalsalesprice.nextval, generalpricelist_id, product_id, sizedefinition_id, \n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, ?, ?\n" +
		"from generalsalesprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalsalesprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.product_id = w.product_id and\n"+
		"                            ww.sizedefinition_id = w.sizedefinition_id)\n"+
		"and w.generalpricelist_id = ?");
	}
	
	private PreparedStatement prepareWeightUpdateContractPrices(Connection con) throws Exception{
		// Copies weight prices per weighing category and soil, keeping soil unchanged, with the
		// same eight placeholders.
		return con.prepareStatement(	
		"insert into generalweightprice (generalweightprice_id, generalpricelist_id, weighingcategory_id, \n"+ 
		"                              price, startdate, soil, systemuser_id, timestamp)\n"+
		"select seq_generalweightprice.nextval, generalpricelist_id, weighingcategory_id, \n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, soil, ?, ?\n" +
		"from generalweightprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalweightprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.weighingcategory_id = w.weighingcategory_id and\n"+
		"                            ww.soil = w.soil)\n"+
		"and w.generalpricelist_id = ?");		
	}
	
	private PreparedStatement prepareRepairUpdateContractPrices(Connection con) throws Exception{
		// Raises both price and price per minute by the same percentage, so the three rounding
		// values appear twice: eleven placeholders in all, in the order the price job binds for
		// type 6.
		return con.prepareStatement(	
		"insert into generalrepairprice (generalrepairprice_id, generalpricelist_id, repairtype_id, \n"+ 
		"                              price, startdate, priceperminute, systemuser_id, timestamp)\n"+
		"select seq_generalrepairprice.nextval, generalpricelist_id, repairtype_id, \n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, round(priceperminute*(100 + ?)*?/100)/?, ?, ?\n" +
		"from generalrepairprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalrepairprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.repairtype_id = w.repairtype_id)\n"+
		"and w.generalpricelist_id = ?");	
	}
	
	private PreparedStatement prepareEmblemUpdateContractPrices(Connection con) throws Exception{
		// Copies emblem prices per product and size with the same eight placeholders as rent.
		return con.prepareStatement(	
		"insert into generalemblemprice (generalemblemprice_id, generalpricelist_id, product_id, sizedefinition_id,\n"+ 
		"                              price, startdate, systemuser_id, timestamp)\n"+
		"select seq_generalemblemprice.nextval, generalpricelist_id, product_id, sizedefinition_id, \n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, ?, ?\n" +
		"from generalemblemprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalemblemprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.product_id = w.product_id and\n"+
		"                            ww.sizedefinition_id = w.sizedefinition_id)\n"+
		"and w.generalpricelist_id = ?");		
	}
	
	private PreparedStatement prepareInsuranceUpdateContractPrices(Connection con) throws Exception{
		// Copies insurance prices per product, size and finishing method with the same eight
		// placeholders.
		return con.prepareStatement(	
		"insert into generalinsuranceprice (generalinsuranceprice_id, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n"+ 
		"                              price, startdate, systemuser_id, timestamp)\n"+
		"select seq_generalinsuranceprice.nextval, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, ?, ?\n" +	
		"from generalinsuranceprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalinsuranceprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.product_id = w.product_id and\n"+
		"                            ww.sizedefinition_id = w.sizedefinition_id and\n"+
		"                            ww.finishingmethod_id = w.finishingmethod_id)\n"+
		"and w.generalpricelist_id = ?");				
	}
	
	private PreparedStatement prepareSpecialUpdateContractPrices(Connection con) throws Exception{
		// Raises the special charge price and copies percentage, minimum and maximum amounts
		// unchanged, per special charge, with the same eight placeholders.
		return con.prepareStatement(	
		"insert into generalspecialchargeprice (generalspecialchargeprice_id, generalpricelist_id, specialcharge_id,\n"+
		"                              price, percentage, startdate, minimumamount, maximumamount, systemuser_id, timestamp)\n"+
		"select seq_generalspecialchargeprice.nextval, generalpricelist_id, specialcharge_id,\n"+
		"        round(price*(100 + ?)*?/100)/?, percentage, ?, minimumamount, maximumamount, ?, ?\n"+
		"from generalspecialchargeprice gs\n"+
		"where gs.startdate = (select max(ms.startdate) from generalspecialchargeprice ms\n"+
		"                      where ms.startdate < ? and\n"+
		"                            ms.generalpricelist_id = gs.generalpricelist_id and\n"+
		"                            ms.specialcharge_id = gs.specialcharge_id)\n"+
		"and gs.generalpricelist_id = ?");		
	}
	
	/**
	 * Scheduled job that moves the end date of each open contract forward once its notice period
	 * has started. The query selects contracts whose termination date is the open maximum date and
	 * whose end date minus the notice months lies before today, and computes the new end date in
	 * SQL. Each row is then written with the job's user and the current time and logged.
	 */
	@Override
	public void automaticExtendContracts(PlantProcess plantProcess)throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("Contract_Res");
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		ScheduledProcessLogFile logOk=null;
		
		Date today = new Date(System.currentTimeMillis());
		long sysUserID=getSession().getSysUserProfile().getID();
		String msg="";
		int contractsUpd=0;
		AbsLogProcessJob absLogProcessJob=plantProcess.getAbsLogProcessJob();
		long absLogProcessJobID=-1;
		int systemSettingLogDestination=1;
		try{
			if(absLogProcessJob!=null){
				absLogProcessJobID=absLogProcessJob.getID();
				systemSettingLogDestination=(absLogProcessJob.isWriteAlsoInFile())?2:0;
			}
			
			logOk=new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName()
					,ABSUtil.getTimestampToString(plantProcess.getLastRun())
					,null
					,3
					,absLogProcessJobID
					,systemSettingLogDestination);
			logOk.addMessageLine("");
			logOk.addMessageLine(getHeaderAutomaticExtendContracts(res));
			logOk.addMessageLine(getLineAutomaticExtendContracts());
						
			stmtUpd = con.prepareStatement("update contract set enddate = ?, "
					+ "systemuser_id = ?, "
					+ "timestamp = ? "
					+ "where contract_id = ?");
			
			// Open contracts whose notice period has begun; the new end date adds whole extension periods
			stmt = con.prepareStatement("select c.contract_id, c.code, c.startdate, c.duration, \n"+
								"       c.termofnotice, c.autextensionperiod, c.enddate, \n"+
								"       last_day(add_months(c.enddate,  \n"+
								"                           (case c.autextensionperiod when 0 then 1 else c.autextensionperiod end)*  \n"+
								"                            trunc(1 +months_between(add_months(?, c.termofnotice) , c.enddate)/ \n"+
								"                                     (case c.autextensionperiod when 0 then 1 else c.autextensionperiod end)))) newEndDate \n"+
								"from contract c\n"+
								"where c.terminationdate = ? and\n"+
								"      add_months(c.enddate, -c.termofnotice) < ? \n"+
								"order by c.code, c.startdate");
			
			// The end date moves by ext times trunc(1 + months_between(today plus notice, end
			// date) / ext) months, with ext the extension period and 0 counted as 1, then to the
			// last day of that month. Example: today plus notice lying 4.5 months past the end
			// date with ext 3 gives trunc(2.5) = 2, so six months. Parameters: today for the
			// notice, the maximum date for open contracts, today as cutoff.
			stmt.setDate(1, today);
			stmt.setDate(2, ABSUtil.getABSMaxDate());
			stmt.setDate(3, today);
			rs=stmt.executeQuery();
			
			while(rs.next()){
				// Column 8 is the computed new end date; the row's own end date in column 7 is not
				// used here.
				stmtUpd.setDate(1, rs.getDate(8));
				stmtUpd.setLong(2, sysUserID);
				stmtUpd.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
				stmtUpd.setLong(4, rs.getLong(1));
				stmtUpd.executeUpdate();
				contractsUpd++;
				// Log values: code, start date, duration, notice months, extension months and the
				// new end date.
				msg =getMessageAutomaticExtendContracts(rs.getString(2),rs.getDate(3),rs.getInt(4),rs.getInt(5),rs.getInt(6),rs.getDate(8),res);
				logOk.addMessageLine(msg);
			}
			
			logOk.addMessageLine(getLineAutomaticExtendContracts());
			logOk.addMessageLine(
					ABSUtil.rightPad(getResourceBundle().getString("msgNumber_of_contracts_updated")+":",35,' ')+
					contractsUpd+"");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				logOk.end();
				DbUtils.close(rs,stmt);
				if (stmtUpd!=null) stmtUpd.close();
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
	}

	private String getMessageAutomaticExtendContracts(String contractCode,Date startDate,int duration,int terms,int extension,Date newEndDate,ABSResourceBundle res) {
		// Widths 15, 10 and four times 15, separated by five spaces, make 90 characters, the
		// length of the dashed line.
		return ABSUtil.rightPad(contractCode, 15, ' ')+" "+
		       ABSUtil.rightPad(startDate+"",10,' ')+" "+
		       ABSUtil.LeftPad(duration+" "+this.getResourceBundle().getString("lblMonths"),15,' ')+" "+
		       ABSUtil.LeftPad(terms+" "+this.getResourceBundle().getString("lblMonths"),15,' ')+" "+
		       ABSUtil.LeftPad(extension+" "+this.getResourceBundle().getString("lblMonths"),15,' ')+" "+
		       ABSUtil.LeftPad(newEndDate+"",15,' ');   
		
	}

	private String getHeaderAutomaticExtendContracts(ABSResourceBundle res) {
		// Header with the same widths as the log rows.
		return ABSUtil.rightPad(this.getResourceBundle().getString("msgContract"),15,' ')+" "+
		ABSUtil.rightPad(this.getResourceBundle().getString("lblStartDate"),10,' ')+" "+
		ABSUtil.LeftPad(this.getResourceBundle().getString("lblDuration"),15,' ')+" "+
		ABSUtil.LeftPad(this.getResourceBundle().getString("lblTermOfNotice"),15,' ')+" "+
		ABSUtil.LeftPad(this.getResourceBundle().getString("msgAutomatic_ext"),15,' ')+" "+
		ABSUtil.LeftPad(this.getResourceBundle().getString("msgNew_End_Date"),15,' ')+"";	
	}

	private String getLineAutomaticExtendContracts() {
		// 90 dashes, the width of one log row.
		return ABSUtil.rightPad("-",90,'-');
	}
	
	/**
	 * Cuts each contract price list of the contract that ends after the termination date back to
	 * that date; lists already ending on or before it keep their date. The termination date must
	 * be set on the contract, since it is bound twice.
	 */
	@Override
	public void endContractPriceList(Contract contract) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try{
			stmt = conn.prepareStatement("update CONTRACTPRICELIST set ENDDATE = ?, "
					+ "SYSTEMUSER_ID = ?, "
					+ "TIMESTAMP = ? "
					+ "where CONTRACT_ID = ? and ENDDATE > ?");
			stmt.setDate(1, contract.getTerminationDate());
			stmt.setLong(2,sysUserID);
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contract.getID());
			stmt.setDate(5, contract.getTerminationDate());
			stmt.executeUpdate();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
		
	}

	/**
	 * Touches only user and timestamp of general price lists with usage 1 that have a contract
	 * price list of this contract ending after the termination date. Run it before
	 * endContractPriceList: once that has set every later end date to the termination date, the
	 * EXISTS here matches no row.
	 */
	public void updateGeneralPriceListWhenContractPriceListEnded(Contract contract) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement("update GENERALPRICELIST " +
						     		 "set SYSTEMUSER_ID = ?, " +
						     		 "TIMESTAMP = ? " +
							     	 "where USAGE = ? and " +
							     	 "      exists (select 1 " +
							     	 "from CONTRACTPRICELIST CP " +
							     	 "              where CP.CONTRACT_ID = ? and " +
							     	 "                    CP.ENDDATE > ? and " +
							     	 "                    CP.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID)");
			stmt.setLong(1, sysUserID);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setInt(3, 1);
			stmt.setLong(4, contract.getID());
			stmt.setDate(5, contract.getTerminationDate());
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sets the end date of each customer link of the contract that ends after the termination date
	 * to that date, with the current user and time.
	 */
	public void endContractCustomers(Contract contract) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement("update CONTRACTCUSTOMER " +
										 "set ENDDATE = ?, " +
										 "SYSTEMUSER_ID = ?, " +
										 "TIMESTAMP = ? " +
										 "where CONTRACT_ID = ? and " +
										 "ENDDATE > ?");
			stmt.setDate(1, contract.getTerminationDate());
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contract.getID());
			stmt.setDate(5, contract.getTerminationDate());
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets DATEINACTIVE of each amendment of the contract that is inactive only after the
	 * termination date to that date.
	 */
	public void endContractAmendments(Contract contract) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement("update CONTRACTAMENDMENT " +
										 "set DATEINACTIVE = ?, " +
										 "SYSTEMUSER_ID = ?, " +
										 "TIMESTAMP = ? " +
										 "where CONTRACT_ID = ? and " +
										 "DATEINACTIVE > ?");
			stmt.setDate(1, contract.getTerminationDate());
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contract.getID());
			stmt.setDate(5, contract.getTerminationDate());
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Ends customer price lists whose customer is linked to this contract and whose price list is
	 * one of its contract price lists. The test is >=, so a row already inactive on the
	 * termination date is rewritten to the same date with new user and timestamp. It does not read
	 * contract price list end dates, so it can run before or after endContractPriceList.
	 */
	public void endPriceListPerCustomers(Contract contract) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement("update PRICELISTPERCUSTOMER " +
										 "set DATEINACTIVE = ?, " +
										 "SYSTEMUSER_ID = ?, " +
										 "TIMESTAMP = ? " +
										 "where DATEINACTIVE >= ? and " +
										 "      exists (select 1 " +
										 "from CONTRACTPRICELIST CP, CONTRACTCUSTOMER CC " +
										 "              where CP.CONTRACT_ID = ? and " +
										 "                    CP.GENERALPRICELIST_ID = PRICELISTPERCUSTOMER.GENERALPRICELIST_ID and " +
										 "                    CP.CONTRACT_ID = CC.CONTRACT_ID and " +
										 "                    CC.CUSTOMER_LINK_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID)");
			stmt.setDate(1, contract.getTerminationDate());
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setDate(4, contract.getTerminationDate());
			stmt.setLong(5, contract.getID());
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Reads the contract with the given code, or null when none exists. If several share the code,
	 * the first row returned is used, in no defined order. Fills the fields of a search-field row
	 * up to currency, but not master agreement, compliancy template or second sales employee.
	 */
	public Contract loadContractForSearchField(String contractCode) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
			
		boolean oneRecordFound = false;
		try {
			String sqlStatement =
				"SELECT CONTRACT.CONTRACT_ID, CONTRACT.CODE, CONTRACT.DESCRIPTION, \n" +
				"      CONTRACT.CONTRACTTYPE_ID, CONTRACT.OWNER, CONTRACT.CUSTOMER_LINK_ID, \n" +
				"      CONTRACT.STARTDATE, CONTRACT.ENDDATE, CONTRACT.SIGNDATE,  \n" +
				"      CONTRACT.ACCOUNTMANAGER_ID, CONTRACT.DURATION, CONTRACT.TERMOFNOTICE,\n" +
				"      CONTRACT.TERMINATIONDATE, CONTRACT.AUTEXTENSIONPERIOD, CONTRACT.PURCHASEORDER, \n" +
				"      CONTRACT.SYSTEMUSER_ID, CONTRACT.TIMESTAMP, \n" +
				"      CT.CODE, CT.DESCRIPTION, \n" +				
				"      EMPLOYEE.NAME, \n" +			 
				"      C.CUSTOMERNUMBER, C.NAME, \n" +
				"      SU.USERNAME, CONTRACT.RENEGOTIATIONDATE,  \n" +
				"      CONTRACT.WARNPRICEINCREASE, CONTRACT.WARNDAYSPRICEINCREASE, CONTRACT.CURRENCY_ID \n" +
				"       FROM CONTRACT LEFT OUTER JOIN CUSTOMER C ON CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n" +
				"                     LEFT OUTER JOIN EMPLOYEE ON CONTRACT.ACCOUNTMANAGER_ID  = EMPLOYEE.EMPLOYEE_ID \n" +
				"                     LEFT OUTER JOIN SYSTEMUSER SU ON CONTRACT.SYSTEMUSER_ID = SU.SYSTEMUSER_ID, \n" +
				"            CONTRACTTYPE CT\n" +
				"            \n" +		
				"       WHERE CONTRACT.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID \n" +					
				"       and CONTRACT.CODE = ? ";	
	
			stmt = con.prepareStatement(sqlStatement);

			stmt.setString(1, contractCode);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				oneRecordFound = true;
				Contract contract = new Contract(rs.getLong(idx++));
				contract.setCode(rs.getString(idx++));
				contract.setDescription(rs.getString(idx++));
				contract.setContractType(new ContractType(rs.getLong(idx++)));
				contract.setOwner(rs.getString(idx++));
				long idCust = rs.getLong(idx++);
				if (rs.wasNull()) {
					contract.setCustomer(null);
				} else {
					contract.setCustomer(new Customer(idCust));
				}
				contract.setStartDate(rs.getDate(idx++));
				contract.setEndDate(rs.getDate(idx++));
				contract.setSignDate(rs.getDate(idx++));
				long idAccMgr = rs.getLong(idx++);
				if (rs.wasNull()) {
					contract.setAccountManager(null);
				} else {
					contract.setAccountManager(new Employee(idAccMgr));
				}
				contract.setDuration(rs.getShort(idx++));
				contract.setTermOfNotice(rs.getShort(idx++));
				contract.setTerminationDate(rs.getDate(idx++));
				contract.setAutExtensionPeriod(rs.getShort(idx++));
				contract.setPurchaseOrder(rs.getString(idx++));
				contract.setSystemUserID(rs.getLong(idx++));
				contract.setTimestamp(rs.getTimestamp(idx++));
				contract.getContractType().setCode(rs.getString(idx++));
				contract.getContractType().setDescription(rs.getString(idx++));				
				if (contract.getAccountManager() != null) {
					contract.getAccountManager().setName(rs.getString(idx++));
				} else {
					idx++;
				}
				if (contract.getCustomer() != null) {
					contract.getCustomer().setNumber(rs.getLong(idx++));
					contract.getCustomer().setName(rs.getString(idx++));
				} else {
					idx++;
					idx++;
				}
				contract.setSystemUserName(rs.getString(idx++));
				contract.setRenegotiationDate(rs.getDate(idx++));
				contract.setWarnPriceIncrease("Y".equals(rs.getString(idx++)));
				contract.setWarnPriceIncreaseDays(rs.getShort(idx++));				
				contract.setCurrency(new Currency(rs.getLong(idx++)));
				this.populateFlexFields(contract);
				return contract;
			} else {
				return null;
			}
		} catch (ProcessCancelledException pce) {
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}	
		return null;
	}
	
	/**
	 * Contracts with commission payable on sales that the customer is linked to on artDate,
	 * meaning the link starts on or before it and ends after it. Each is fully loaded with load,
	 * one extra round trip per contract. A contract linked twice in that window appears twice. On
	 * failure the rows gathered so far are returned after the handler runs.
	 */
	public ArrayList getContractsForCommissionExtension(long customerID, Date artDate) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
			
		ArrayList contractsList = new ArrayList();
		try {
			String sqlStatement =
				"select con.contract_id\n" +
				"  from contract con, contractcustomer cc\n" +
				" where cc.customer_link_id = ?\n" +
				"   and cc.contract_id = con.contract_id\n" +
				"   and cc.startdate <= ?\n" +
				"   and cc.enddate > ?\n" +
				"   and con.commisionpayablesales = 'Y'";	
				
	
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setDate(2, artDate);
			stmt.setDate(3, artDate);
									
			rs = stmt.executeQuery();			 
			while (rs.next()) {
				Contract contract = new Contract(rs.getLong(1));
				this.load(contract);
				
				contractsList.add(contract);
			} 
			return contractsList;
		} catch (ProcessCancelledException pce) {
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}	
		return contractsList;
	}

	/**
	 * Moves every contract from one contact person to another and copies the new person's name
	 * from contactperson in the same statement; if no row has the new id, the name becomes NULL.
	 * User and timestamp are not changed.
	 */
	public void updateContractForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
	
		try {			
			sqlStatement =
				"update contract c\n"                                                      +
				"   set c.contactperson_id  = ?,\n"                                        +
				"       c.contactpersonname = (select cp.name\n"                           +
				"                                from contactperson cp\n"                  +
				"                               where cp.contactperson_ID = ?)\n"          +
				" where c.contactperson_id = ?"                                            ;
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, replaceContactPersonID);
			stmt.setLong(3, contactPersonID);			
			stmt.executeUpdate();	
		}
		catch (SQLException sqle) {			
			ExceptionHandlerServer.handle(sqle);	
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * True when at least one contract of the master agreement ends exactly on the date converted
	 * from the long by ABSUtil.fromLongToDate; false when none exists or after a handled failure.
	 */
	public boolean existsContractsWithOldScheduledEndDate(long masterAgreementID, long oldScheduledEndDateLong) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
			
		String sqlStatement = null;
		
		try {						
			sqlStatement =
				" select 1 "                                        +
				" from contract c "                                  +				
				" where c.masteragreement_id = ? "                  +
				" and c.enddate = ? "; 
				
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, masterAgreementID);
			stmt.setDate(2, ABSUtil.fromLongToDate(oldScheduledEndDateLong));
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}	

		return false;
	}
	
	/**
	 * Same test as existsContractsWithOldScheduledEndDate, but for end dates strictly after the
	 * given date.
	 */
	public boolean existsActiveContractsWithOldScheduledEndDate(long masterAgreementID, long oldScheduledEndDateLong) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
			
		String sqlStatement = null;
		
		try {
			sqlStatement =
				" select 1 "                                        +
				" from contract c "                                  +				
				" where c.masteragreement_id = ? "                  +
				" and c.enddate > ? "; 
				
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, masterAgreementID);
			stmt.setDate(2, ABSUtil.fromLongToDate(oldScheduledEndDateLong));
			rs = stmt.executeQuery();
									
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}			
		return false;
	}

	/**
	 * Moves only contracts whose end date still equals the old date, so contracts already given
	 * another end date keep theirs. User and timestamp are left as they were.
	 */
	public void updateContractsWithNewScheduledEndDate(long masterAgreementID, Date oldScheduledEndDate, Date scheduledEndDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
	
		try {			
			sqlStatement =
				" update contract c "                                                      +
				" set c.enddate = ? "                                                      +
				" where c.masteragreement_id = ? "                                         +
				" and c.enddate = ? "                                                     ;
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, scheduledEndDate);
			stmt.setLong(2, masterAgreementID);
			stmt.setDate(3, oldScheduledEndDate);
			stmt.executeUpdate();	
		}
		catch (SQLException sqle) {			
			ExceptionHandlerServer.handle(sqle);	
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	

	/**
	 * Writes an extension: new end date, duration, the status with code 30 in the CO group,
	 * transaction type 705, renegotiation date, user and current time. The three long date
	 * parameters are converted by ABSUtil.fromLongToDate before binding.
	 */
	public void updateExtendedContract(long contractID, long contractStartDateLong, int newDuration, long newEndDateLong, long renegotiatedDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
	
		try {
			int index = 1;
			Date newEndDate = ABSUtil.fromLongToDate(newEndDateLong);
			Date startDate = ABSUtil.fromLongToDate(contractStartDateLong);
			Date renegotiatedDate = ABSUtil.fromLongToDate(renegotiatedDateLong);			
			long extendedStatusID = AppServer.getInstance().getStatusID("CO", "30", Locale.getDefault());
			long transactionTypeExtensionID = 705L;

			sqlStatement =
				"\tupdate contract c  "                                  +
				"\tset c.enddate = ?, c.duration = ?, c.status_id = ?, c.transactiontype_id = ?, c.systemuser_id = ?, c.timestamp = ?, c.renegotiationdate = ?  "   +
				"where c.contract_id = ? ";																						
										
			stmt = con.prepareStatement(sqlStatement);
			// the new end date never lies before the contract start date
			stmt.setDate(index++, (ABSUtil.compareSQLDates(newEndDate, startDate) >= 0 ? newEndDate : startDate));
			stmt.setInt(index++, newDuration);
			stmt.setLong(index++, extendedStatusID);
			stmt.setLong(index++, transactionTypeExtensionID);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setDate(index++, renegotiatedDate );
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();	
		}
		catch (SQLException sqle) {			
			ExceptionHandlerServer.handle(sqle);	
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
				
	/**
	 * Writes a termination: termination date, an end date no earlier than the start date, the
	 * status with code 50, transaction type 704, lost reason and competitor, user and time. A lost
	 * reason or competitor id of 0 or below is stored as NULL.
	 */
	public void updateTerminatedContract(long contractID, long contractStartDateLong, long lostReasonCodeID, long lostCompetitorID, long newTerminationDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
	
		try {
			int index = 1;
			Date newTerminationDate = ABSUtil.fromLongToDate(newTerminationDateLong);
			Date startDate = ABSUtil.fromLongToDate(contractStartDateLong);
			long terminatedStatusID = AppServer.getInstance().getStatusID("CO", "50", Locale.getDefault());
			long transactionTypeTerminationID = 704L;

			sqlStatement =
				"\tupdate contract c  "                                  +
				"\tset c.terminationdate = ?, c.enddate = ?, c.status_id = ?, c.transactiontype_id = ?, "   +
				"c.lostreason_id = ?, c.lostcompetitor_id = ?, "   +
				"c.systemuser_id = ?, c.timestamp = ?  "   +
				"where c.contract_id = ? ";																						
										
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, newTerminationDate);
			// the end date never lies before the contract start date
			stmt.setDate(index++, (ABSUtil.compareSQLDates(newTerminationDate, startDate) >= 0 ? newTerminationDate : startDate));
			stmt.setLong(index++, terminatedStatusID);
			stmt.setLong(index++, transactionTypeTerminationID);
			if (lostReasonCodeID > 0) {
				stmt.setLong(index++, lostReasonCodeID);
			}
			else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			if (lostCompetitorID > 0) {
				stmt.setLong(index++, lostCompetitorID);
			}
			else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();	
		}
		catch (SQLException sqle) {			
			ExceptionHandlerServer.handle(sqle);	
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Sets only the allow-non-contract-products flag, as Y or N, with the current user and time.
	 */
	@Override
	public void updateContractForComponentsProducts(long contractID, boolean allowNonContractProducts) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			int index = 1;
			sqlStatement = "\tupdate contract c " +
						" \tset c.allownoncontractproducts = ?, c.systemuser_id = ?, c.timestamp = ? " +
						" where c.contract_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(index++, allowNonContractProducts ? "Y" : "N");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();
		}catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(stmt);
			} catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Sets only the allow-non-contract-emblem-template flag, as Y or N, with the current user and
	 * time.
	 */
	@Override
	public void updateContractForEmblemTemplate(long contractID, boolean allowNonContractEmbTemp) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			sqlStatement = 
					"update CONTRACT C " +
					"   set C.ALLOWNONCONTRACTEMBTEMP = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ? " +
					" where C.CONTRACT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, allowNonContractEmbTemp ? "Y" : "N");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(stmt);
			} catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	
	/**
	 * True when the user belongs to the contract's user group, or when the contract has no group
	 * at all. False for an unknown contract and after a handled failure.
	 */
	@Override
	public boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			final String sqlStatement = " select 1 " + 
					"  from contract c, systemuser su " +
					" where c.usergroup_id = su.usergroup_id " +
					"   and su.systemuser_id = ? " +
					"   and c.contract_id = ? " +
					"union " +
					"select 1 " +
					"  from contract c " +
					" where c.usergroup_id is null " +
					"   and c.contract_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, systemUserID);
			stmt.setLong(2, contractID);
			stmt.setLong(3, contractID);
			rs = stmt.executeQuery();
			if(!rs.next()){
				return false;
			}
			return true;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	

	/**
	 * Returns id, code and description of one contract linked to the customer now: the link must
	 * end after sysdate and start no later than the later of sysdate and the customer's active
	 * date. With several matches the first row is used, in no defined order; none gives null.
	 */
	@Override
	public Contract getActiveBillingOrAllInclusiveContractIDForCustomer(long customerID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = 
					"select c.contract_id, c.code, c.description " +
							"  from contract c, contractcustomer cc " +
							" where cc.customer_link_id = ? " +
							"   and cc.startdate <= (select greatest(sysdate, c2.dateactive) " +
							"                          from customer c2 " +
							"                         where c2.customer_id = ?) " +
							"   and cc.enddate > sysdate " +
							"   and cc.contract_id = c.contract_id ";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();

			if (rs.next()){
				Contract contract = new Contract(rs.getLong(1));
				
				contract.setCode(rs.getString(2));
				contract.setDescription(rs.getString(3));
				
				return contract;
			} else {
				return null;
			}
			
		} catch (ProcessCancelledException pce){
			return null;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Collects route-service contract data for the given customers on the route date in two parts.
	 * First come contracts linked through CONTRACTCUSTOMER to one of the customers, not of
	 * category 4, active with status 20 or 30, that have a contract product missing from the
	 * contract customer's product list. Then come the plant contracts from
	 * getRSContractsFromPlantForRA. Each row also gets its products.
	 */
	@Override
	public List<RSContractsDTO> getAllRSContractsForRA(List<Long> customerIDList, Date routeDate, long plantID) throws ServerArchipelException{
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		List<RSContractsDTO> rsContractsDTOs=new ArrayList<RSContractsDTO>();
		List<RSContractsDTO> rsAllContractsList  = new ArrayList<>();
		
		try{
			// Both the CASE and the filter bind 4; the filter excludes category 4, so
			// ROUTESERVICECONTRACT is always N in this part. The three editable flags are Y unless
			// a compliancy row with rule 2 exists for the listed attributes. The customer
			// condition from ABSUtil.prepareConditionsForSqlInSplitted closes the bracket opened
			// at CT.CATEGORY.
			String sqlStatement1=new StringBuilder(
					 "select unique CT.CONTRACT_ID,\n" +
							"       CT.CODE,\n" +
							"       CT.DESCRIPTION,\n" +
							"       (case\n" +
							"         when CT.CATEGORY = ? then\n" +
							"          'Y'\n" +
							"         else\n" +
							"          'N'\n" +
							"       end) as ROUTESERVICECONTRACT,\n" +
							
							"       (case\n" + 
							"         when not exists (select 1\n" + 
							"                 from CONTRACTCOMPLIANCY CPL\n" + 
							"                where CPL.CONTRACT_ID = CT.CONTRACT_ID\n" + 
							"                  and CPL.CONTRACTATTRIBUTE_ID = 101\n" + 
							"                  and CPL.COMPLIANCYRULE = '2') then\n" + 
							"          'Y'\n" + 
							"         else\n" + 
							"          'N'\n" + 
							"       end) as BILLINGCANBEEDITED,\n" +
							
							"       (case\n" + 
							"         when not exists (select 1\n" + 
							"                 from CONTRACTCOMPLIANCY CPL\n" + 
							"                where CPL.CONTRACT_ID = CT.CONTRACT_ID\n" + 
							"                  and CPL.CONTRACTATTRIBUTE_ID = 102\n" + 
							"                  and CPL.COMPLIANCYRULE = '2') then\n" + 
							"          'Y'\n" + 
							"         else\n" + 
							"          'N'\n" + 
							"       end) as LOGISTICSCANBEEDITED,\n" +
							
							"       (case " +
							"         when not exists (select 1 " +
							"                 from CONTRACTCOMPLIANCY CPL " +
							"                where CPL.CONTRACT_ID = CT.CONTRACT_ID " +
							"                  and (CPL.CONTRACTATTRIBUTE_ID = 101 or " +
							"                      CPL.CONTRACTATTRIBUTE_ID = 106 or " +
							"                      CPL.CONTRACTATTRIBUTE_ID = 174) " +
							"                  and CPL.COMPLIANCYRULE = '2') then " +
							"          'Y' " +
							"         else " +
     						"\t\t\t\t\t 'N' " +
							"       end) as INSURANCECANBEEDITED, " + 
        					"\t\t\t\tCC.CUSTOMER_LINK_ID\n"+ 
							"  from CONTRACT CT, STATUS S, CONTRACTCUSTOMER CC\n" +
							" where CT.STARTDATE <= ?\n" + 
							"   and CT.ENDDATE >= ?\n" +
							"   and CT.STATUS_ID = S.STATUS_ID\n" + 
							"   and CC.CONTRACT_ID = CT.CONTRACT_ID\n" + 
							
							"   and (CT.CATEGORY <> ? and exists\n" + 
							"        (select 1\n" + 
							"           from CONTRACTPRODUCT CP\n" + 
							"          where CP.CONTRACT_ID = CT.CONTRACT_ID\n" + 
							"            and CP.PRODUCT_ID not in\n" + 
							"                (select CP2.PRODUCT_ID\n" + 
							"                   from CONTRACTPRODUCT CP2, PRODUCTLISTPERCUSTOMER PLPC\n" + 
							"                  where CP2.CONTRACT_ID = CT.CONTRACT_ID\n" + 
							"                    and PLPC.CUSTOMER_ID = CT.CUSTOMER_LINK_ID\n" + 
							"                    and CP2.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
							"                    and CP2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" + 
							"                    and (CP2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\n" + 
							"                        PLPC.SIZEDEFINITION_ID =\n" + 
							"                        (select SIZEDEFINITION_ID\n" + 
							"                            from SIZEDEFINITION\n" + 
							"                           where CODE = '*')))) and\n"
				).append(ABSUtil.prepareConditionsForSqlInSplitted("CC.CUSTOMER_LINK_ID", customerIDList,customerIDList.size())).append(") \n")
				.append("   and S.CODE in (20, 30)\n") .toString();
			stmt=con.prepareStatement(sqlStatement1);
			int index=1;
			// Positions: 1 category in the CASE, 2 and 3 the route date for start and end, 4
			// category in the filter.
			stmt.setInt(index++, 4);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setInt(index++, 4);
			rs=stmt.executeQuery();
			while(rs.next()){
				index=1;
				RSContractsDTO rsContract=new RSContractsDTO();
				rsContract.setContract_id(rs.getLong(index++));
				rsContract.setCode(rs.getString(index++));
				rsContract.setDescription(rs.getString(index++));
				rsContract.setRouteServiceContract("Y".equals(rs.getString(index++)));
				
				rsContract.setBillingCanBeEdited("Y".equals(rs.getString(index++)));
				rsContract.setLogisticsCanBeEdited("Y".equals(rs.getString(index++)));
				rsContract.setInsuranceCanBeEdited("Y".equals(rs.getString(index++)));
				rsContract.setCustomerID(rs.getLong(index++));
				// One product query per contract row, so a long customer list means many round
				// trips.
				rsContract.setRsContractProducList(pdContractProduct.getAllRSContractProductsForRA(rsContract.getCustomerID(), rsContract.getContract_id(), routeDate, plantID));
				List<RSCPerCustomerDTO> rscPerCustomer=new ArrayList<>();
				// Each customer-linked row gets exactly one per-customer entry pairing the
				// contract with that row's customer.
				RSCPerCustomerDTO rscPerCustomerDTO=new RSCPerCustomerDTO();
				rscPerCustomerDTO.setRsContractsDto_id(rsContract.getContract_id());
				rscPerCustomerDTO.setCustomer_id(rsContract.getCustomerID());
				rscPerCustomer.add(rscPerCustomerDTO);
				rsContract.setRscPerCustomerList(rscPerCustomer);
				rsContractsDTOs.add(rsContract);
			}
			// Customer-linked rows come first, then the plant rows; rows present in both parts are
			// kept twice.
			rsAllContractsList=Stream.concat(rsContractsDTOs.stream(), 
					getRSContractsFromPlantForRA(customerIDList, routeDate,plantID).stream()).collect(Collectors.toList());   
			return  rsAllContractsList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return rsAllContractsList;
	}
	
	/**
	 * Route-service contracts of category 4, active on the route date with status 20 or 30, that
	 * list the plant in PLANTSPERRSCONTRACT and have a contract product in a product group whose
	 * activity is invoiced by a business unit of the plant. The customer of each row is the
	 * contract's own CUSTOMER_LINK_ID, and no per-customer list is set.
	 */
	@Override
	public List<RSContractsDTO> getRSContractsFromPlantForRA(List<Long> customerIDList, Date routeDate, long plantID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractsDTO> rsContractsDTOs = new ArrayList<>();
		try{
			String sqlStatement =
					"select CT.CONTRACT_ID, "+
							"       CT.CODE, "+
							"       CT.DESCRIPTION, "+
							" \t\t\tCT.CUSTOMER_LINK_ID, "+
							"       (case "+
							"         when CT.CATEGORY = ? then "+
							"          'Y' "+
							"         else "+
							"          'N' "+
							"       end) as ROUTESERVICECONTRACT, "+
							"       (case "+
							"         when not exists (select 1 "+
							"                 from CONTRACTCOMPLIANCY CPL "+
							"                where CPL.CONTRACT_ID = CT.CONTRACT_ID "+
							"                  and CPL.CONTRACTATTRIBUTE_ID = 101 "+
							"                  and CPL.COMPLIANCYRULE = '2') then "+
							"          'Y' "+
							"         else "+
							"          'N' "+
							"       end) as BILLINGCANBEEDITED, "+
							"       (case "+
							"         when not exists (select 1 "+
							"                 from CONTRACTCOMPLIANCY CPL "+
							"                where CPL.CONTRACT_ID = CT.CONTRACT_ID "+
							"                  and CPL.CONTRACTATTRIBUTE_ID = 102 "+
							"                  and CPL.COMPLIANCYRULE = '2') then "+
							"          'Y' "+
							"         else "+
							"          'N' "+
							"       end) as LOGISTICSCANBEEDITED, "+
							"       (case "+
							"         when not exists (select 1 "+
							"                 from CONTRACTCOMPLIANCY CPL "+
							"                where CPL.CONTRACT_ID = CT.CONTRACT_ID "+
							"                  and (CPL.CONTRACTATTRIBUTE_ID = 101 or "+
							"                      CPL.CONTRACTATTRIBUTE_ID = 106 or "+
							"                      CPL.CONTRACTATTRIBUTE_ID = 174) "+
							"                  and CPL.COMPLIANCYRULE = '2') then "+
							"          'Y' "+
							"         else "+
							"\t\t\t\t\t 'N' "+
							"       end) as INSURANCECANBEEDITED "+
							"   from CONTRACT CT, STATUS S "+
							"  where CT.STARTDATE <= ? "+
							"    and CT.ENDDATE >= ? "+
							"    and CT.STATUS_ID = S.STATUS_ID "+
							"    and (CT.CATEGORY = ? and exists "+
							"         (select 1 "+
							"            from PLANTSPERRSCONTRACT PRS "+
							"           where PRS.CONTRACT_ID = CT.CONTRACT_ID " +
							"             and PRS.PLANT_ID = ?) and exists "+ 
							"         (select 1 "+
							"            from PRODUCT P "+
							"            left outer join PLANTPRODUCT PP "+
							"              on P.PRODUCT_ID = PP.PRODUCT_ID "+ 
							"           where (P.PRODUCT_ID is not null or not exists " +
							"                  (select 1 from PLANTPRODUCT PP2 where PP2.PLANT_ID = ?)) "+ //PlantId
							"             and exists "+
							"           (select 1 "+
							"                    from PRODUCTGROUP PG "+
							"                   where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "+
							"                     and PG.ACTIVITY_ID in "+
							"                         (select CA.ACTIVITY_ID "+
							"                            from CUSTOMERACTIVITIES CA, BUSINESSUNIT BU "+
							"                           where CA.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "+
							"                             and BU.PLANT_ID = ?)) "+ //PlantId
							"             and P.PRODUCT_ID in "+
							"                 (select CP3.PRODUCT_ID "+
							"                    from CONTRACTPRODUCT CP3 "+
							"                   where CP3.CONTRACT_ID = CT.CONTRACT_ID))) "+
							"    and S.CODE in (20, 30) ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Positions: 1 category in the CASE, 2 and 3 the route date, 4 category in the filter,
			// 5 to 7 the plant id for the plant link, the plant product test and the business
			// unit.
			stmt.setInt(index++, 4);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setInt(index++, 4);

			stmt.setLong(index++, plantID);
			stmt.setLong(index++, plantID);
			stmt.setLong(index++, plantID);

			rs = stmt.executeQuery();
			while (rs.next()){
				index = 1; 
				RSContractsDTO rsContract = new RSContractsDTO();
				
				rsContract.setContract_id(rs.getLong(index++));
				rsContract.setCode(rs.getString(index++));
				rsContract.setDescription(rs.getString(index++));
				rsContract.setCustomerID(rs.getLong(index++));
				rsContract.setRouteServiceContract("Y".equals(rs.getString(index++)));
				rsContract.setBillingCanBeEdited("Y".equals(rs.getString(index++)));
				rsContract.setLogisticsCanBeEdited("Y".equals(rs.getString(index++)));
				rsContract.setInsuranceCanBeEdited("Y".equals(rs.getString(index++)));

				rsContract.setRsContractProducList(pdContractProduct.getAllRSContractProductsForRA(rsContract.getCustomerID(), rsContract.getContract_id(), routeDate, plantID));
				
				rsContractsDTOs.add(rsContract);
			}
			return rsContractsDTOs;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return rsContractsDTOs;
	}

	/**
	 * Empty string when the contract product is unknown, and also after a handled failure.
	 */
	@Override
	public String getContractDescriptionFromProductContractID(long contractProductID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select c.description from contractproduct cp, contract c where cp.contract_id = c.contract_id and cp.contractproduct_id = ?";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			if(!rs.next()){
				return "";
			}
			return rs.getString(1);
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return "";
		
	}
	
	/**
	 * Finds the contract through the contract product linked to the product list entry; empty
	 * string when there is none or after a handled failure.
	 */
	@Override
	public String getContractDescriptionFromProductPLPC_ID(long plpcID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT c.description\n" + 
					"  FROM contractproductplpc cpplpc, contractproduct cp, contract c\n" + 
					" WHERE cpplpc.contractproduct_id = cp.contractproduct_id\n" + 
					"   AND cp.contract_id = c.contract_id\n" + 
					"   AND cpplpc.productlistpercustomer_id = ?\n";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			if(!rs.next()){
				return "";
			}
			return rs.getString(1);
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return "";
		
	}

	/**
	 * Returns three flags, pricing, order delivery and insurance, each true unless its compliancy
	 * rule is 2. Selecting from dual gives exactly one row even when no joined row exists; a
	 * missing value reads as 0 and so counts as editable. The parameter is bound to all four
	 * contractproduct_id joins.
	 */
	@Override
	public ArrayList<Boolean> getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(long contract_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Boolean> al = new ArrayList<Boolean>();
		
		try {
			String sql = "SELECT cpb.compliancyrulepricing, \n" + 
					"                 cpd.compliancyrule, \n" + 
					"                 cpp.compliancyrule, \n" + 
					"                 cpi.compliancyrule \n" + 
					"            FROM dual \n" + 
					"            LEFT OUTER JOIN contractproductbilling cpb \n" + 
					"              on cpb.contractproduct_id = ? \n" + 
					"            LEFT OUTER JOIN contractproductorderdelivery cpd \n" + 
					"              on cpd.contractproduct_id = ? \n" + 
					"            LEFT OUTER JOIN contractproductimagecare cpi \n" + 
					"              on cpi.contractproduct_id = ?\n" +
					"            LEFT OUTER JOIN Contractproductbgprotection cpp \n" + 
					"              on cpp.contractproduct_id = ? ";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, contract_ID);
			stmt.setLong(2, contract_ID);
			stmt.setLong(3, contract_ID);
			stmt.setLong(4, contract_ID);
			rs = stmt.executeQuery();
			if(rs.next()){
				al.add(rs.getInt(1) != 2);
				al.add(rs.getInt(2) != 2);
				al.add(getInsuranceEditableValueFromResultSet(rs));
			}
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * Same three flags found through the contract product linked to the product list entry. No row
     * gives an empty list, and with several rows only the first is used.
     */
    @Override
    public ArrayList<Boolean> getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(long plpc_id) throws ServerArchipelException {
    	Connection con = Transaction.getConnection ();
    	PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Boolean> al = new ArrayList<Boolean>();
        try {
	        String sql =  
	                "SELECT cpb.compliancyrulepricing,\n" + 
	                "       cpd.compliancyrule,\n" + 
	                "       cpp.compliancyrule,\n" + 
	                "       cpi.compliancyrule\n" + 
	                "  FROM contractproductplpc        cp\n" + 
	                "  LEFT OUTER JOIN contractproductbilling cpb\n" + 
	                "    ON cpb.contractproduct_id = cp.contractproduct_id\n" + 
	                "  LEFT OUTER JOIN contractproductorderdelivery cpd\n" + 
	                "    ON cpd.contractproduct_id = cp.contractproduct_id\n" + 
	                "  LEFT OUTER JOIN Contractproductimagecare cpi\n" + 
	                "    ON cpi.contractproduct_id = cp.contractproduct_id\n" + 
	                "  LEFT OUTER JOIN Contractproductbgprotection cpp\n" + 
	                "    ON cpp.contractproduct_id = cp.contractproduct_id\n" + 
	                "WHERE cp.productlistpercustomer_id = ?\n";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plpc_id);
            rs = stmt.executeQuery();
            if (rs.next()) {  
            	al.add(rs.getInt(1) != 2);
            	al.add(rs.getInt(2) != 2);
            	al.add(this.getInsuranceEditableValueFromResultSet(rs));
            }
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle (sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /**
     * Same three flags through a distribution point entry, matched to the product list row of its
     * department's customer with the same product, size and finishing method.
     */
    @Override
    public ArrayList<Boolean> getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(long pldp_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection ();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Boolean> al = new ArrayList<Boolean>();
        try {
        	String sql =  
	                "SELECT cpb.compliancyrulepricing,\n" + 
	                "       cpd.compliancyrule,\n" + 
	                "       cpp.compliancyrule,\n" + 
	                "       cpi.compliancyrule\n" + 
	                "  FROM productlistpercustomer     plpc,\n" + 
	                "       distributionpoint          dp,\n" + 
	                "       department                 d,\n" + 
	                "       productlistperdistribpoint pldp,\n" + 
	                "       contractproductplpc        cp\n" + 
	                "  LEFT OUTER JOIN contractproductbilling cpb\n" + 
	                "    ON cpb.contractproduct_id = cp.contractproduct_id\n" + 
	                "  LEFT OUTER JOIN contractproductorderdelivery cpd\n" + 
	                "    ON cpd.contractproduct_id = cp.contractproduct_id\n" + 
	                "  LEFT OUTER JOIN Contractproductimagecare cpi\n" + 
	                "    ON cpi.contractproduct_id = cp.contractproduct_id\n" + 
	                "  LEFT OUTER JOIN Contractproductbgprotection cpp\n" + 
	                "    ON cpp.contractproduct_id = cp.contractproduct_id\n" + 
	                " WHERE pldp.distributionpoint_id = dp.distributionpoint_id\n" + 
	                "   AND dp.department_id = d.department_id\n" + 
	                "   AND d.customer_id = plpc.customer_id\n" + 
	                "   AND plpc.product_id = pldp.product_id\n" + 
	                "   AND plpc.sizedefinition_id = pldp.sizedefinition_id\n" + 
	                "   AND plpc.finishingmethod_id = pldp.finishingmethod_id\n" + 
	                "   AND cp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" + 
	                "   AND pldp.productlistperdistribpoint_id = ?\n";
        	
            stmt = con.prepareStatement(sql);
            stmt.setLong (1, pldp_id);
            rs = stmt.executeQuery();
            if (rs.next()) {  
            	al.add(rs.getInt(1) != 2);
            	al.add(rs.getInt(2) != 2);
            	al.add(this.getInsuranceEditableValueFromResultSet(rs));
            }
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle (sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /**
     * Picks which result-set column decides the third (insurance) flag: column 4 when the
     * IMAGECARE module is present, else column 3 when BUDGETPROTECTION is, else column 1. The
     * caller's select list must keep that column order.
     */
    private Boolean getInsuranceEditableValueFromResultSet(ResultSet rs) throws SQLException{
    	// Both module lookups run on every call; a failed lookup is only logged and counts as
    	// module absent.
    	boolean hasIMAGECARE = false;
		boolean hasBUDGETPROTECTION = false;
		try
		{
			hasIMAGECARE = AppServer.getInstance().hasModule("IMAGECARE");
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
				
		try
		{
			hasBUDGETPROTECTION = AppServer.getInstance().hasModule("BUDGETPROTECTION");
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}   
		// IMAGECARE is tested first, so when both modules are present only column 4 is used. The
		// final else branch, which combines columns 3 and 4, is never reached, because the first
		// three conditions cover every combination of the two flags.
		if(hasIMAGECARE){
			return rs.getInt(4) != 2 ? true : false;
		} else if(hasBUDGETPROTECTION){
			return rs.getInt(3) != 2 ? true : false; 
		} else if(!hasIMAGECARE && !hasBUDGETPROTECTION){
			return rs.getInt(1) != 2 ? true : false; 
		} else {
			return (rs.getInt(3) != 2 && rs.getInt(4) != 2) ? true : false;
		}
    }

	/**
	 * True when the customer is linked to a contract with the flag Y that is active now: both link
	 * and contract period contain sysdate, termination lies ahead, and status code is 20 or 30.
	 * Only existence is tested.
	 */
	@Override
	public boolean isContractAllowNotContractProductsForPLPC(long customerID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean allow = false;
        try { 
            String sql = "select 1 " +  
            		"   from CONTRACT CO " + 
            		"\t\tjoin CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID " +
            		" where CO.ALLOWNONCONTRACTPRODUCTS = ? " + 
            		" \t and SYSDATE between CC.STARTDATE and CC.ENDDATE " + 
            		"    and SYSDATE between CO.STARTDATE and CO.ENDDATE " + 
            		"    and SYSDATE < CO.TERMINATIONDATE " + 
            		"    and CO.STATUS_ID in " + 
					"\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) " +
            		"    and CC.CUSTOMER_LINK_ID = ? ";           

            stmt = con.prepareStatement(sql);
            stmt.setString(1, "Y");
            stmt.setString(2, "20");
            stmt.setString(3, "30");
            stmt.setLong(4, customerID);
            rs = stmt.executeQuery();
            allow = rs.next();
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle (sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allow;
	}
	
	/**
	 * Same test as isContractAllowNotContractProductsForPLPC, but for the BRANDED flag.
	 */
	@Override
	public boolean customerHasBrandedContract(long customerID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try { 
            String sql = "select 1 " +  
            		"   from CONTRACT CO " + 
            		"\t\tjoin CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID " +
            		" where CO.BRANDED = ? " + 
            		" \t and SYSDATE between CC.STARTDATE and CC.ENDDATE " + 
            		"    and SYSDATE between CO.STARTDATE and CO.ENDDATE " + 
            		"    and SYSDATE < CO.TERMINATIONDATE " + 
            		"    and CO.STATUS_ID in " + 
					"\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) " +
            		"    and CC.CUSTOMER_LINK_ID = ? ";           

            stmt = con.prepareStatement(sql);
            stmt.setString(1, "Y");
            stmt.setString(2, "20");
            stmt.setString(3, "30");
            stmt.setLong(4, customerID);
            rs = stmt.executeQuery();
            result = rs.next();
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle (sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
	}
	
	/**
	 * Returns -1 both for an unknown contract and after a handled failure, so -1 cannot mark a
	 * real category.
	 */
	@Override
	public int getContractCategory(long contractID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try { 
            String sql = "select C.CATEGORY from CONTRACT C where C.CONTRACT_ID = ?";           

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getInt(1) : -1;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle (sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#getContractMinimalInfo(long)
	 */
	@Override
	public ContractDTO getContractMinimalInfo(long id) throws ServerArchipelException {
		// Returns a ContractDTO with code, description, dates, duration, renegotiation date, user
		// and timestamp; null when no row exists or after a handled failure. The id comes from the
		// argument, not from the row.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try { 
            String sql =  " select CONTRACT.CODE,\n" + 
            		"          CONTRACT.DESCRIPTION,\n" + 
            		"          CONTRACT.STARTDATE,\n" + 
            		"          CONTRACT.ENDDATE,\n" + 
            		"          CONTRACT.DURATION,\n" + 
            		"          CONTRACT.RENEGOTIATIONDATE,\n" + 
            		"          CONTRACT.SYSTEMUSER_ID,\n" + 
            		"          CONTRACT.TIMESTAMP\n" + 
            		"     from CONTRACT\n" + 
            		"    where CONTRACT.CONTRACT_ID = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (!rs.next()) return null;
            int index = 1;
            ContractDTO c = new ContractDTO();
            c.setID(id);
            c.setCode(rs.getString(index++));
            c.setDescription(rs.getString(index++));
            c.setStartDate(rs.getDate(index++));
            c.setEndDate(rs.getDate(index++));
            c.setDuration(rs.getShort(index++));
            c.setRenegotiationDate(rs.getDate(index++));
            c.setSystemUserID(rs.getLong(index++));
            c.setTimestamp(rs.getTimestamp(index++));
            return c;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle (sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#getSalesLeadsForContract(long)
	 */
	@Override
	public ArrayList<DTOEmployee> getSalesLeadsForContract(long contractID) throws ServerArchipelException {
	
		// Each sales lead of the contract with number, name, function description and plant name.
		// The last two come from scalar subqueries and are null when the employee has no function
		// or plant.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOEmployee> result = new ArrayList<DTOEmployee>();
        try { 
            String sqlStatement = "select E.EMPLOYEE_ID, " + 
            		"       E.EMPLOYEENUMBER, " + 
            		"       E.NAME, " + 
            		"       (select EF.DESCRIPTION " + 
            		"          from EMPLOYEEFUNCTION EF " + 
            		"         where EF.EMPLOYEEFUNCTION_ID = E.EMPLOYEEFUNCTION_ID), " + 
            		"       (select P.NAME from PLANT P where P.PLANT_ID = E.PLANT_ID) " + 
            		"  from EMPLOYEE E " + 
            		"  join CONTRACTSALESLEADS CSL " + 
            		"    on CSL.EMPLOYEE_ID = E.EMPLOYEE_ID " + 
            		" where CSL.CONTRACT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();
            while (rs.next()) {
            	int index = 1;
            	DTOEmployee employee = new DTOEmployee(rs.getLong(index++));
            	employee.setNumber(rs.getLong(index++));
            	employee.setName(rs.getString(index++));
            	employee.setFunctionDesc(rs.getString(index++));
            	employee.setPlantName(rs.getString(index++));
            	result.add(employee);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#deleteSalesLeads(long)
	 */
	@Override
	public void deleteSalesLeads(long contractID) throws ServerArchipelException {
		
		// Removes all sales leads of the contract in one statement.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try { 
            String sqlStatement = "delete from CONTRACTSALESLEADS CSL " + 
            		" where CSL.CONTRACT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(stmt);
        }
		
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#addSalesLeads(long, java.util.List)
	 */
	@Override
	public void addSalesLeads(long contractID, List<DTOEmployee> employeeList) throws ServerArchipelException {

		// Returns before using the connection when ABSUtil.isEmpty reports the list empty.
		if (ABSUtil.isEmpty(employeeList)) return;
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try { 
            String sqlStatement = new StringBuilder (" insert into CONTRACTSALESLEADS ")
            							.append(" (CONTRACT_ID, EMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP) ")
            							.append(" values ( ").append(getParams(4)).append(" )").toString();
            
            int index = 1;
            for (DTOEmployee employee : employeeList) {
	            // The same insert text is prepared and closed again for each employee; the close
	            // in the finally block covers a failure midway through the list.
	            stmt = con.prepareStatement(sqlStatement);
	        	index = 1;
	            stmt.setLong(index++, contractID);
	            stmt.setLong(index++, employee.getID());
	            stmt.setLong(index++, getSysUserID());
	            stmt.setTimestamp(index++ , new Timestamp (System.currentTimeMillis()));
	            stmt.executeUpdate();            
	            DbUtils.close(stmt);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(stmt);
        }	
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#getPurchaseOrderTypeForCustomer(long)
	 */
	@Override
	public int getPurchaseOrderTypeForCustomer(long customerID) throws ServerArchipelException {
		
		// Highest purchase order type among the customer's contract links active today. MAX over
		// no rows still returns one NULL row, which getInt reads as 0, the same value returned
		// after a failure.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        try { 
            String sqlStatement = "select max(C.PURCHASEORDERTYPE) " + 
            		"  from CONTRACTCUSTOMER CC " + 
            		"  join CONTRACT C " + 
            		"    on CC.CONTRACT_ID = C.CONTRACT_ID " + 
            		" where CC.CUSTOMER_LINK_ID = ? " + 
            		"   and ? between CC.STARTDATE and CC.ENDDATE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, new Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            if (rs.next()) result = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
	}
	
	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#isContractUsingSurchargePricing(long)
	 */
	@Override
	public boolean isContractUsingSurchargePricing(long customerID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = "";
        try { 
            // The contract is the one owned by the customer's link. rownum <= 1 keeps only the
            // first joined row, in no defined order.
            String sqlStatement = "select CON.USEPRODSIZESURCHARGEPRICING\n" + 
            		"from CUSTOMER C,\n" + 
            		"CUSTOMER_LINK CL,\n" + 
            		"CONTRACT CON,\n" + 
            		"PRODUCTLISTPERCUSTOMER PLPC\n" + 
            		"where CON.OWNER = CL.NAME\n" + 
            		"and CL.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
            		"and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
            		"and C.CUSTOMER_ID = ?\n" + 
            		"and rownum <= 1";
            
            // The PRODUCTLISTPERCUSTOMER join adds no column; it only requires the customer to
            // have at least one product list row, or the result is false.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) result = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        // Any value other than Y, including no row, NULL or a failure, gives false.
        if ("Y".equals(result)) return true;
        return false;
	}
	
	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#isContractAllowNonContractProducts(long)
	 */
	@Override
	public boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException {
		
		// Checks only the link period against sysdate, not contract dates, termination or status,
		// unlike isContractAllowNotContractProductsForPLPC.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = "";
        try { 
            String sqlStatement = "    select c.allownoncontractproducts\n" + 
            		"                      from CONTRACTCUSTOMER CC   \n" + 
            		"                              join CONTRACT C   \n" + 
            		"                                on CC.CONTRACT_ID = C.CONTRACT_ID   \n" + 
            		"                             where CC.CUSTOMER_LINK_ID = ? \n" + 
            		"                               and c.allownoncontractproducts = 'Y'  \n" + 
            		"                               and sysdate between CC.STARTDATE and CC.ENDDATE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) result = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        if ("Y".equals(result)) return true;
        return false;
	}
	
	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#isContractNotAllowNonContractEmbTemp(long)
	 */
	@Override
	public boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException {
		
		// True when at least one contract linked to the customer is active by link and contract
		// period, termination and status 20 or 30, and has the flag N.
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    int result = 0;
	    try { 
	        String sqlStatement = "    select count(1) \n" + 
	        		"                      from CONTRACTCUSTOMER CC   \n" + 
	        		"                              join CONTRACT C   \n" + 
	        		"                                on CC.CONTRACT_ID = C.CONTRACT_ID   \n" + 
	        		"                             where CC.CUSTOMER_LINK_ID = ? \n" + 
	        		"                               and C.ALLOWNONCONTRACTEMBTEMP = 'N'  \n " + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand SYSDATE between CC.STARTDATE and CC.ENDDATE\n" + 
					"                               and SYSDATE between C.STARTDATE and C.ENDDATE\n" + 
					"                               and SYSDATE < C.TERMINATIONDATE\n" + 
					"                               and C.STATUS_ID in \n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (20, 30))";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, customerID);
	        rs = stmt.executeQuery();
	        if (rs.next()) result = rs.getInt(1);
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle (e);
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
	    
	    if (result > 0) return true;
	    return false;
	}
	
	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#getCompliancyAttributeRuleForContractEmblemTemplate(long)
	 */
	@Override
	public int getCompliancyAttributeRuleForContractEmblemTemplate(long id) throws ServerArchipelException {
		
		// Rule of attribute 180 in the contract's compliancy template; 0 when the contract has no
		// template, the template has no line for it, or the query fails.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        try { 
            String sqlStatement = "    select CTL.COMPLIANCYRULE\n" + 
            		"from COMPLIANCYTEMPLATELINE CTL, COMPLIANCYTEMPLATE CT, CONTRACT C\n" + 
            		"where CTL.CONTRACTATTRIBUTE_ID = ? \n" + 
            		"and CTL.COMPLIANCYTEMPLATE_ID = CT.COMPLIANCYTEMPLATE_ID\n" + 
            		"and CT.COMPLIANCYTEMPLATE_ID = C.COMPLIANCYTEMPLATE_ID\n" + 
            		"and C.CONTRACT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // contract attribute of the emblem template
            stmt.setInt(1, 180);
            stmt.setLong(2, id);
            rs = stmt.executeQuery();
            if (rs.next()) result = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
	}

	@Override
	public boolean isContractNotAllowNonContractWearerFunc(long customerID)
			throws ServerArchipelException {
		// Same count as isContractNotAllowNonContractEmbTemp, but for the wearer-function flag N.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		ResultSet rs = null;
		int result = 0;

		try {
			String sqlStatement = ("    select count(1) \n"
					+ "                      from CONTRACTCUSTOMER CC   \n"
					+ "                              join CONTRACT C   \n"
					+ "                                on CC.CONTRACT_ID = C.CONTRACT_ID   \n"
					+ "                             where CC.CUSTOMER_LINK_ID = ? \n"
					+ "                               and C.ALLOWNONCONTRACTWEARERFUNC = 'N'  \n"
					+ " \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and SYSDATE between CC.STARTDATE and CC.ENDDATE\n"
					+ "                               and SYSDATE between C.STARTDATE and C.ENDDATE\n"
					+ "                               and SYSDATE < C.TERMINATIONDATE\n"
					+ "                               and C.STATUS_ID in \n"
					+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (20, 30))");

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		if (result > 0) {
			return true;
		}

		return false;
	}

	@Override
	public int getCompliancyAttributeRuleForContractWearerFunction(long id)
			throws ServerArchipelException {
		
		// Rule of attribute 181 in the contract's compliancy template; 0 when no line exists or
		// after a failure.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		ResultSet rs = null;
		int result = 0;
		
		try{
		String sqlStatement = 
				"    select CTL.COMPLIANCYRULE\n"
				+ "from COMPLIANCYTEMPLATELINE CTL, COMPLIANCYTEMPLATE CT, CONTRACT C\n"
				+ "where CTL.CONTRACTATTRIBUTE_ID = ? \n" //181
				+ "and CTL.COMPLIANCYTEMPLATE_ID = CT.COMPLIANCYTEMPLATE_ID\n"
				+ "and CT.COMPLIANCYTEMPLATE_ID = C.COMPLIANCYTEMPLATE_ID\n"
				+ "and C.CONTRACT_ID = ? ";
		
		stmt = con.prepareStatement(sqlStatement);
		stmt.setInt(1, 181);
		stmt.setLong(2, id);
		
		rs = stmt.executeQuery();
		if(rs.next()){
			result = rs.getInt(1);
		}

		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}

	@Override
	public void updateContractForWearerFunctions(long contractID, boolean allowNonContractWearerFunction) throws ServerArchipelException {
		
		// Sets only the allow-non-contract-wearer-function flag, as Y or N, with the current user
		// and time.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		
		try {
			sqlStatement = "update CONTRACT C " +
		   "   set C.ALLOWNONCONTRACTWEARERFUNC = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ? " +
		   " where C.CONTRACT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setString(index++, allowNonContractWearerFunction ? "Y" : "N");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractID);
			
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e1) {
            	ExceptionHandlerServer.handle(e1);
            }
        }
	}
	

	/**
	 * controleer of een customer onder een contract zit en
	 * als dat zo is: controleer of de invoicecomment een compliance heeft dat deze moet worden opgeleverd
	 * Als je weer een ander contractgegeven wil afdwingen: kopieer deze functie en update op de plekken waar nodig
	 */
	@Override
	public boolean isInvoiceCommentFromContractAndIsEnforced(long customerId)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean result = false;
		
		try
		{
			// The query ignores contract dates, link dates and status, so an ended contract still
			// counts. Attribute 77 with rule 2 and a billing comment of type 2 must all be
			// present.
			String query =  "select 1" + "\n" +
			  			"  from CONTRACT               C," + "\n" +
			  			"       CONTRACTCOMPLIANCY     CC," + "\n" +
			  			"       CUSTOMERBILLINGCOMMENT CBG," + "\n" +
			  			"       CUSTOMER               CUST," + "\n" +
			  			"       CONTRACTCUSTOMER       CCUST" + "\n" +
			  			" where CC.CONTRACT_ID = C.CONTRACT_ID" + "\n" +
			  			"   and CBG.CUSTOMER_ID = CUST.CUSTOMER_ID" + "\n" +
			  			"   and C.CONTRACT_ID = CCUST.CONTRACT_ID" + "\n" +
			  			"   and CCUST.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID" + "\n" +
			  			"   and CC.CONTRACTATTRIBUTE_ID = 77" + "\n" +
			  			"   and CC.COMPLIANCYRULE = 2" + "\n" +
			  			"   and CBG.TYPE = 2" + "\n" +
			  			"   and CUST.CUSTOMER_ID = ?";
			
			ps = con.prepareStatement(query);
			ps.setLong(1, customerId);
			
			rs = ps.executeQuery();
			
			result = rs.next();
			
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally {
            DbUtils.close(rs, ps);
        }
		
		
		return result;
	}
	
	@Override
	//zelfde methode als hierboven, ander data item compliance
	public boolean isStatementCommentFromContractAndIsEnforced(long customerId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean result = false;
		
		try
		{
			// Same query as the invoice comment check, with attribute 79 instead of 77.
			String query =  "select 1" + "\n" +
			  			"  from CONTRACT               C," + "\n" +
			  			"       CONTRACTCOMPLIANCY     CC," + "\n" +
			  			"       CUSTOMERBILLINGCOMMENT CBG," + "\n" +
			  			"       CUSTOMER               CUST," + "\n" +
			  			"       CONTRACTCUSTOMER       CCUST" + "\n" +
			  			" where CC.CONTRACT_ID = C.CONTRACT_ID" + "\n" +
			  			"   and CBG.CUSTOMER_ID = CUST.CUSTOMER_ID" + "\n" +
			  			"   and C.CONTRACT_ID = CCUST.CONTRACT_ID" + "\n" +
			  			"   and CCUST.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID" + "\n" +
			  			"   and CC.CONTRACTATTRIBUTE_ID = 79" + "\n" +
			  			"   and CC.COMPLIANCYRULE = 2" + "\n" +
			  			"   and CBG.TYPE = 2" + "\n" +
			  			"   and CUST.CUSTOMER_ID = ?";
			
			ps = con.prepareStatement(query);
			ps.setLong(1, customerId);
			
			rs = ps.executeQuery();
			
			result = rs.next();
			
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally {
            DbUtils.close(rs, ps);
        }
		
		
		return result;
	}
	
	@Override
	public boolean hasOtherCustomersWithInstallDate(long contractCustomerID, long contractID) throws ServerArchipelException {
		// Counts the contract's customer links other than the given one that have an install date;
		// any count from one upward gives true.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		ResultSet rs = null;
		int result = 0;
		
		try{
		String sqlStatement = 
				  "select count(CC.CONTRACTCUSTOMER_ID)\n"
				+ "     from CONTRACT CO" + "\n"
				+ "     join CONTRACTCUSTOMER CC" + "\n"
				+ "       on CC.CONTRACT_ID = CO.CONTRACT_ID" + "\n"
				+ "    where CC.CONTRACTCUSTOMER_ID <> ?" + "\n"
				+ "      and CO.CONTRACT_ID = ?" + "\n"
				+ "      and CC.INSTALLDATE is not null" + "\n";
		
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, contractCustomerID);
		stmt.setLong(2, contractID);
		
		rs = stmt.executeQuery();
		if(rs.next()){
			result = rs.getInt(1);
		}

		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		if (result > 0){
			return true;
		}
		
		return false;
	}
	
	@Override
	public void updateContractDates(ContractDTO contract,long firstInvoiceDateLong, boolean updateStartDate, boolean updateEndRenegotiationDates) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		
		try {
			// At least one flag must be true. Example with both: set STARTDATE = ?, then ENDDATE =
			// ?, RENEGOTIATIONDATE = ?, then user and timestamp, then the key. With only one flag,
			// its part stands alone before the user columns.
			sqlStatement = new StringBuilder( " update CONTRACT CO" +
		   " set " +"\n")
		   
			.append(
				(updateStartDate) ? " CO.STARTDATE = ?" + "\n" : "")
				
			.append(
				(updateStartDate && updateEndRenegotiationDates) ? ",\n" : "")
				
			.append(
				(updateEndRenegotiationDates) ? " CO.ENDDATE = ?, CO.RENEGOTIATIONDATE = ?" + "\n" : "") 
				
			.append(", CO.SYSTEMUSER_ID = ?, CO.TIMESTAMP = ? " + "\n") 
				
			.append("where CO.CONTRACT_ID = ?").toString();

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			if (updateStartDate)
			{
				stmt.setDate(index++,  ABSUtil.fromLongToDate(firstInvoiceDateLong));
			}
			
			if (updateEndRenegotiationDates)
			{
				// The new end date is the first invoice date plus the duration in months. The
				// renegotiation date is placed from it by the negated ABSUtil.getDaysBetween of
				// the contract's current end and renegotiation dates.
				java.sql.Date newEndDate = ABSUtil.getDatePlusMonths(ABSUtil.fromLongToDate(firstInvoiceDateLong), contract.getDuration());
				stmt.setDate(index++, newEndDate);
				java.sql.Date date = ABSUtil.getDatePlusDays(newEndDate, -ABSUtil.getDaysBetween(contract.getEndDate(), contract.getRenegotiationDate()));
				stmt.setDate(index++, date);
			}
			
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contract.getID());
			
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e1) {
            	ExceptionHandlerServer.handle(e1);
            }
        }
	}

	@Override
	protected void actionsAfterCreatePO(Contract contract) throws ServerArchipelException {
		// For category 3 with module BKLBASIS, a charges row keyed by the new contract id is
		// created. Its specification is 1 when SETTLEMENTACTIVE is on, else 4, and three module
		// checks set its other flags. Flex fields are stored afterwards in every case.
		if (AppServer.getInstance().hasModule("BKLBASIS") && contract.getCategory() == 3) {
			ContractComponentGrmCharges cgc = new ContractComponentGrmCharges(contract.getID());
			
			if (AppServer.getBooleanSettingValue("SETTLEMENTACTIVE")) {
				cgc.setGarmentRentSpecification(1);
			}
			else {
				cgc.setGarmentRentSpecification(4);
			}
			
			if (AppServer.getInstance().hasModule("ONEOFFSPECIALSIZECHARGE")) {
				cgc.setSpecialSizeCharge(true);
			}
			else {
				cgc.setSpecialSizeCharge(false);
			}
			
			if (AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE")) {
				cgc.setMerchandiseBuyoutCharge(true);
			}
			else {
				cgc.setMerchandiseBuyoutCharge(false);
			}
			
			if (AppServer.getInstance().hasModule("CHARGESPECIALSIZE")) {
				cgc.setUseProdSizeSurchargePricing(true);
			}
			else {
				cgc.setUseProdSizeSurchargePricing(false);
			}
			genericCreate(cgc);
		}
		
		storeDialogFlexFields(contract);
	}
	
	@Override
	protected void actionsAfterStorePO(Contract contract) throws ServerArchipelException {
		// Each store rewrites the flex fields through storeDialogFlexFields.
		storeDialogFlexFields(contract);
	}
	
	private void storeDialogFlexFields(Contract contract) throws ServerArchipelException {
		// Null flex fields mean they were not loaded, so the stored ones are kept. A list, even an
		// empty one, replaces them: all rows for this contract and the Contract dialog are
		// removed. Then each entry is tagged with the dialog, the contract id and flag I, and
		// stored by genericStoreAll.
		if (hasFlexFields() && contract.getAllDialogFlexFields() != null){
			long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Contract");
			pdDialogFlexFields.removeAllDialogFlexFields(contract.getID(), dialogID);
			for (Iterator<DialogFlexFields> it = contract.getAllDialogFlexFields().iterator(); it.hasNext();){
				DialogFlexFields dff = it.next();
				dff.setDialog(new Dialogs(dialogID));
				dff.setEntityID(contract.getID());
				dff.setDbFlag('I');
			}
			genericStoreAll(contract.getID(), contract.getAllDialogFlexFields());
		}
	}
	
	private boolean hasFlexFields(){
		// A failed module lookup counts as FLEXFIELDS absent, so flex fields are then neither
		// loaded nor stored.
		boolean result = true;
		try{
			result = AppServer.getInstance().hasModule("FLEXFIELDS");
		}catch (Exception ex){
			result = false;
		}
		return result;
	}
}
