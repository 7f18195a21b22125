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

@Repository
public final class PDContract extends PersistenceDelegate<Contract> implements IPDContract {
	private final DescriptionObjectPDHelper pdDescriptionObject;
	private IPDContractProduct pdContractProduct;
	private IPDCustomer pdCustomer;
	private IPDDialogFlexFields pdDialogFlexFields;

	private IPDGeneralPriceList pdGeneralPriceList;

	@Autowired
	public PDContract(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		// The table name must be set before the SQL builders run, because those builders depend on
		// TABLENAME.
		TABLENAME = "CONTRACT";
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("STATUS_DESC");
	}

	@Override
	public ArrayList<Contract> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Contract> al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			if (sc.getConditionForField("masterAgreementFilterForAddContractToCustomer") != null) {
				SelectionCriteria.ConditionObject co2 = sc
						.getConditionForField("masterAgreementFilterForAddContractToCustomer");
				// This filter is added as raw SQL and its condition is then removed from the
				// criteria, so getSQLWhere and doBindVariables never see it. The customer id is
				// concatenated into the text rather than bound, and the clause refers to an alias
				// C that must come from the select built by getSQLSelectAll.
				sqlStatement += "   AND (CONTRACT.CURRENCY_ID IS NULL OR"
						+ "        CONTRACT.CURRENCY_ID = (SELECT CUST.CURRENCY_ID"
						+ "                            FROM CUSTOMER CUST"
						+ "                           WHERE CUST.CUSTOMER_ID = " + ((Long) co2.value).longValue() + ")) "
						+ "   AND CONTRACT.STATUS_ID IN " + "       (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN ("
						+ "20" + ", " + "30" + "))" + "\t\tAND (((CONTRACT.CUSTOMER_LINK_ID IS NOT NULL) AND "
						+ "       ((CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID) OR "
						+ "       (CONTRACT.CUSTOMER_LINK_ID = C.DEBTOR_ID) OR "
						+ "       (CONTRACT.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID))) OR "
						+ "       (CONTRACT.CUSTOMER_LINK_ID IS NULL))";

				// Removing the condition here changes the caller's SelectionCriteria object, so
				// after this call it no longer holds the master agreement filter.
				sc.removeCondition(co2);
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);

			// Variables are bound only when a where clause was generated; a criteria object that
			// produces no clause leaves the statement with no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size is only a hint about rows per round trip and is used solely as the
			// initial capacity; the list still grows as rows are added.
			al = new ArrayList<Contract>(rs.getFetchSize());

			while (rs.next()) {
				// Columns are read strictly by position, so the order of reads below must match
				// the column order of the select exactly. Inserting or removing a column there
				// shifts every later read.
				int index = 1;

				Contract contract = new Contract(rs.getLong(index++));
				contract.setCode(rs.getString(index++));
				contract.setDescription(rs.getString(index++));
				// getLong returns 0 for SQL NULL, so wasNull is checked right after each id read
				// to tell a missing reference apart from id 0.
				long id1 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setContractType(null);
				else
					contract.setContractType(new ContractType(id1));
				long id2 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setUserGroup(null);
				else
					contract.setUserGroup(new UserGroup(id2));
				contract.setContractDocument(rs.getString(index++));
				long id3 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setSalesEmployee(null);
				else
					contract.setSalesEmployee(new Employee(id3));
				// Flag columns are stored as text; only "Y" maps to true, and "N", null or any
				// other value gives false.
				contract.setCommisionPayableSales("Y".equals(rs.getString(index++)));
				long id4 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setAccountManager(null);
				else
					contract.setAccountManager(new Employee(id4));
				contract.setCommisionPayableAccMgr("Y".equals(rs.getString(index++)));
				long id5 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setCustomer(null);
				else
					contract.setCustomer(new Customer(id5));
				contract.setOwner(rs.getString(index++));
				long id6 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setAddress(null);
				else
					contract.setAddress(new Address(id6));
				long id7 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setCountry(null);
				else
					contract.setCountry(new Country(id7));
				contract.setCvrNumber(rs.getString(index++));
				contract.setPhoneNumber(rs.getString(index++));
				contract.setSignDate(rs.getDate(index++));
				contract.setStartDate(rs.getDate(index++));
				contract.setEndDate(rs.getDate(index++));
				// getShort and getInt return 0 for NULL, so for these numeric fields a missing
				// value and zero end up the same.
				contract.setDuration(rs.getShort(index++));
				contract.setTermOfNotice(rs.getShort(index++));
				contract.setTerminationDate(rs.getDate(index++));
				contract.setRenegotiationDate(rs.getDate(index++));
				contract.setWarnPriceIncrease("Y".equals(rs.getString(index++)));
				contract.setWarnPriceIncreaseDays(rs.getShort(index++));
				contract.setAutExtensionPeriod(rs.getShort(index++));
				long id8 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setContactPerson(null);
				else
					contract.setContactPerson(new ContactPerson(id8));
				contract.setContactPersonName(rs.getString(index++));
				long id9 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setGainReason(null);
				else
					contract.setGainReason(new GainLostReason(id9));
				long id10 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setGainCompetitor(null);
				else
					contract.setGainCompetitor(new Competitor(id10));
				long id11 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setLostReason(null);
				else
					contract.setLostReason(new GainLostReason(id11));
				long id12 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setLostCompetitor(null);
				else
					contract.setLostCompetitor(new Competitor(id12));
				contract.setStartDatePriceIncrease(rs.getDate(index++));
				contract.setUpdateEvery(rs.getShort(index++));
				contract.setPreviousPriceIncrease(rs.getDate(index++));
				contract.setNextSchedulePriceIncrease(rs.getDate(index++));
				long id13 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setAgreedPriceIndex(null);
				else
					contract.setAgreedPriceIndex(new PriceIndex(id13));
				long id14 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setNotAgreedPriceIndex(null);
				else
					contract.setNotAgreedPriceIndex(new PriceIndex(id14));
				contract.setAllowNotAgreedPriceLists("Y".equals(rs.getString(index++)));
				contract.setPurchaseOrder(rs.getString(index++));
				contract.setPurchaseOrderValue(rs.getInt(index++));
				contract.setPurchaseOrderExpirationDate(rs.getDate(index++));
				contract.setEstimatedweeklysales(rs.getShort(index++));
				contract.setRemark(rs.getString(index++));
				contract.setSystemUserID(rs.getLong(index++));
				contract.setTimestamp(rs.getTimestamp(index++));
				// id29 is reused for each nullable reference from here on. Each wasNull check must
				// follow directly after its own getLong, because wasNull reports only the most
				// recent read.
				long id29 = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setStatus(null);
				} else {
					contract.setStatus(new Status(id29));
				}
				contract.setCategory(rs.getInt(index++));
				id29 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setMasterAgreement(null);
				else
					contract.setMasterAgreement(new MasterAgreement(id29));
				id29 = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setCurrency(null);
				} else {
					contract.setCurrency(new Currency(id29));
				}
				contract.setEmail(rs.getString(index++));
				id29 = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setTransactionType(null);
				} else {
					contract.setTransactionType(new TransactionType(id29));
				}
				id29 = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setCompliancyTemplate(null);
				} else {
					contract.setCompliancyTemplate(new CompliancyTemplate(id29));
				}
				contract.setGarmentsContract(rs.getInt(index++));
				contract.setAllowNonContractProducts("Y".equals(rs.getString(index++)));
				contract.setUseProdSizeSurchargePricing("Y".equals(rs.getString(index++)));
				id29 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setSalesLeadEmployee(null);
				else
					contract.setSalesLeadEmployee(new Employee(id29));
				long id30 = rs.getLong(index++);
				if (rs.wasNull())
					contract.setSalesEmployee2(null);
				else
					contract.setSalesEmployee2(new Employee(id30));

				contract.setSalesEmployee1Percentage(rs.getDouble(index++));
				contract.setSalesEmployee2Percentage(rs.getDouble(index++));
				contract.setPurchaseOrderType(rs.getInt(index++));
				contract.setAllowNonContractEmbTemp("Y".equals(rs.getString(index++)));
				contract.setAllowNonContractWearerFunc("Y".equals(rs.getString(index++)));
				contract.setBranded("Y".equals(rs.getString(index++)));
				contract.setQuantityManagement("Y".equals(rs.getString(index++)));
				contract.setContractDocumentURL(rs.getString(index++));

				// Flex fields are filled per contract after all columns have been read, which
				// costs one extra lookup per row.
				populateFlexFields(contract);
				al.add(contract);
			}
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<Contract> getCollectionForMasterAgreement(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Contract> al = null;

		try {
			// WHERE 0 = 0 lets an optional generated clause always be appended with " AND ".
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
				// The ContractType code and description columns are read only when the id is
				// present; on a null id both are skipped by advancing the index twice, so later
				// columns keep their positions.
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
				// When the status id is present, the status also gets all of its descriptions
				// loaded through the description helper, which was initialised for STATUS_DESC.
				// This is one extra lookup per row that has a status.
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setStatus(null);
					index++;
					index++;
				} else {
					contract.setStatus(new Status(id));
					contract.getStatus().setCode(rs.getString(index++));
					contract.getStatus().setDescription(rs.getString(index++));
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
				// The user group and compliancy template are only id references here, with no
				// joined columns, so no index skipping is needed when they are null.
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
}
