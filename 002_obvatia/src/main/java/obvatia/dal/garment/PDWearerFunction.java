/*
 * Maps rows of the WEARERFUNCTION table to WearerFunction objects and back, through SQL strings
 * set in the constructor plus several hand-written queries. createOrStore binds one shared field
 * order for both insert and update: the new id goes first on insert, and the existing id goes last
 * on update. Loading happens in layers. loadInfo fills the row's own columns, and loadDetails adds
 * customer, currency, standard inventories and prices through the two delegate fields; the
 * collection reader can do the same per row. After a create or store, hook methods save child
 * inventories and prices and, for customers using a garment dispenser, create dispenser
 * transactions.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.WearerFunctionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerFunction extends PersistenceDelegate<WearerFunction> implements IPDWearerFunction {

	/**
	 * Used to load a function's standard inventories and to create the dispenser transactions in
	 * the after-create and after-store hooks.
	 */
	private IPDStandardInventory pdStandardInventory;

	/**
	 * Supplies the actual price for a function id, used by the full collection read, loadDetails
	 * and loadInventoriesAndPrices.
	 */
	private IPDDefaultWearerPrice pdDefaultWearerPrice;

	public PDWearerFunction() {

		// Twenty columns with wearerfunction_id first; createOrStore must bind values in exactly
		// this column order, starting with the generated id.
		CREATE = new StringBuilder(
				"insert into WEARERFUNCTION (wearerfunction_id, customer_id, code, description, defaultdispensecredit, specialminimumgrade_id ").append(
				"\t, specialmaximumgrade_id, codelabellayout_id, namelabellayout_id, systemuser_id, timestamp, exportgdcode ").append(
				"\t, eannumber, dummyforpoolwearer_id, initialWearerBudget, annualWearerBudget, addAnnualBudget, keepWearerBudget, alloworderingviaweb, alloworderingviawebmode) values (").append(
				getParams(20)).append(
				") ").
				toString();

		// Lists the same 19 value columns in the same order as CREATE without the id, then takes
		// the id as the 20th parameter in the where clause, which is why createOrStore binds the
		// id last for updates.
		STORE = "update WEARERFUNCTION set customer_id = ?, code = ?, description = ?, defaultdispensecredit = ?, " +
				"\tspecialminimumgrade_id = ?, specialmaximumgrade_id = ?, codelabellayout_id = ?, namelabellayout_id = ?, systemuser_id = ?, timestamp = ?, " +
				"\texportgdcode = ?, eannumber = ?, dummyforpoolwearer_id = ?, initialWearerBudget = ?, annualWearerBudget = ?, addAnnualBudget = ?, keepWearerBudget = ?, alloworderingviaweb = ?, alloworderingviawebmode = ?" +
				"where wearerfunction_id = ? ";

		// The id is the first selected column, so loadInfo starts reading at column 2 because the
		// id is already known.
		LOAD = "select wearerfunction_id, customer_id, code, description, defaultdispensecredit," +
				"specialminimumgrade_id " +
				"\t, specialmaximumgrade_id, codelabellayout_id, namelabellayout_id, systemuser_id, timestamp, exportgdcode " +
				"\t, eannumber , dummyforpoolwearer_id, initialWearerBudget, annualWearerBudget, addAnnualBudget, keepWearerBudget, alloworderingviaweb, alloworderingviawebmode from WEARERFUNCTION where wearerfunction_id = ? ";

		REMOVE = "delete from WEARERFUNCTION where wearerfunction_id = ? ";
	}

	/**
	 * Full variant: each row also loads its grades, label layouts, wearer prices and actual price,
	 * which costs extra lookups per row.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, true);
	}

	/**
	 * Short variant: same columns and joins, but it skips every per-row extra load, leaving grades
	 * and layouts as id-only objects.
	 */
	@Override
	public ArrayList getShortCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, false);
	}

	/**
	 * Reads rows strictly by column position, so the select list, the optional contract columns
	 * and the index increments in the loop must stay in step whenever a column is added or moved.
	 */
	public ArrayList getCollection(SelectionCriteria sc, boolean bGetAdditionalInfo) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		boolean hasContractManagement = false;
		// Any failure while resolving the session, business unit or plant counts as the module
		// being absent, so the query then has neither the contract columns nor the contract joins.
		try {
			hasContractManagement = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "CONTRACTMANAGEMENT");
		}
		catch (Exception ex) {
			hasContractManagement = false;
		}

		try {
			// The four contract columns are appended only when the module is present, and the loop
			// reads them only under the same flag.
			String sqlStatement = new StringBuilder(
					"SELECT WF.WEARERFUNCTION_ID, WF.CUSTOMER_ID, WF.CODE, WF.DESCRIPTION, ").
					append("WF.DEFAULTDISPENSECREDIT, WF.SPECIALMINIMUMGRADE_ID, WF.SPECIALMAXIMUMGRADE_ID, WF.CODELABELLAYOUT_ID, WF.NAMELABELLAYOUT_ID, ").
					append("WF.SYSTEMUSER_ID, WF.TIMESTAMP, WF.EXPORTGDCODE, WF.EANNUMBER, WF.DUMMYFORPOOLWEARER_ID, W.WEARERNUMBER , W.FULLNAME, " +
							"WF.INITIALWEARERBUDGET, WF.ANNUALWEARERBUDGET, WF.ADDANNUALBUDGET, WF.KEEPWEARERBUDGET,WF.ALLOWORDERINGVIAWEB, WF.ALLOWORDERINGVIAWEBMODE ").
					append(hasContractManagement ? ", C.CODE, C.DESCRIPTION, C.CONTRACT_ID, CWF.COMPLIANCYRULE \n " : " ").
					append("FROM WEARERFUNCTION WF ").
					append("left outer join WEARER W on W.WEARER_ID = WF.DUMMYFORPOOLWEARER_ID").toString();

			// Outer joins keep functions that have no contract; a function linked through several
			// contract rows comes back once per match.
			if (hasContractManagement) {
				sqlStatement += new StringBuilder(
						" left outer join CONTRACTWEARERFUNCCUST CWFC on CWFC.WEARERFUNCTION_ID  = WF.WEARERFUNCTION_ID " +
								"           left outer join CONTRACTWEARERFUNCTION CWF on CWF.CONTRACTWEARERFUNCTION_ID = CWFC.CONTRACTWEARERFUNCTION_ID " +
								"           left outer join CONTRACT C on C.CONTRACT_ID = CWF.CONTRACT_ID ").toString();
			}

			// A null where clause means no filter, and then binding is skipped because the
			// statement has no parameters.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(new StringBuilder(" WHERE ").append(sqlWhere).toString());

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			WearerFunction wearerfunction = null;
			// The fetch size only sets the starting capacity; the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				// Every read advances index, so any column that is not read must still be stepped
				// over to keep later reads aligned.
				int index = 1;
				long id = rs.getLong(index++);
				wearerfunction = new WearerFunction(id);
				wearerfunction.setCustomer(new Customer(rs.getLong(index++)));
				wearerfunction.setCode(rs.getString(index++));
				wearerfunction.setDescription(rs.getString(index++));
				wearerfunction.setDefaultDispenseCredit(rs.getInt(index++));

				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing grade apart
				// from id 0.
				long specialMinimumGradeID = rs.getLong(index++);
				if (rs.wasNull()) {
					wearerfunction.setSpecialMinimumGrade(null);
				} else {
					wearerfunction.setSpecialMinimumGrade(new QualityGrade(specialMinimumGradeID));
					if (bGetAdditionalInfo) {
						genericLoad(wearerfunction.getSpecialMinimumGrade());
					}
				}

				long specialMaximumGradeID = rs.getLong(index++);
				if (rs.wasNull()) {
					wearerfunction.setSpecialMaximumGrade(null);
				} else {
					wearerfunction.setSpecialMaximumGrade(new QualityGrade(specialMaximumGradeID));
					if (bGetAdditionalInfo) {
						genericLoad(wearerfunction.getSpecialMaximumGrade());
					}
				}

				// Label layouts are loaded with genericLoadInfo, while grades above use
				// genericLoad.
				long codeLabelLayoutID = rs.getLong(index++);
				if (rs.wasNull()) {
					wearerfunction.setCodeLabelLayout(null);
				} else {
					wearerfunction.setCodeLabelLayout(new LabelLayout(codeLabelLayoutID));
					if (bGetAdditionalInfo) {
						genericLoadInfo(wearerfunction.getCodeLabelLayout());
					}
				}

				long nameLabelLayoutID = rs.getLong(index++);
				if (rs.wasNull()) {
					wearerfunction.setNameLabelLayout(null);
				} else {
					wearerfunction.setNameLabelLayout(new LabelLayout(nameLabelLayoutID));
					if (bGetAdditionalInfo) {
						genericLoadInfo(wearerfunction.getNameLabelLayout());
					}
				}


				wearerfunction.setSystemUserID(rs.getLong(index++));
				wearerfunction.setTimestamp(rs.getTimestamp(index++));
				wearerfunction.setExportGDCode(rs.getString(index++));
				// A NULL EAN becomes -999 in the object; createOrStore turns -999 back into NULL,
				// so a missing EAN survives a load and save unchanged.
				wearerfunction.setEANNumber(rs.getLong(index++));
				if (rs.wasNull()) {
					wearerfunction.setEANNumber(-999);
				}

				if (bGetAdditionalInfo) {
					wearerfunction.setWearerPrices(genericLoadAll(wearerfunction.getID(), DefaultWearerPrice.class));
				}

				if (bGetAdditionalInfo) {
					wearerfunction.setActualPrice(pdDefaultWearerPrice.getActualPrice(wearerfunction.getID()));
				}

				// Columns 15 and 16 (wearer number and full name) are read only when a pool wearer
				// is linked. With a NULL dummy id, index goes from 15 to 17, so the budget reads
				// still start at column 17.
				long dummyForPoolWearerID = rs.getLong(index++);
				if (!rs.wasNull()) {
					Wearer w = new Wearer(dummyForPoolWearerID);
					w.setWearerNumber(rs.getLong(index++));
					w.setFullName(rs.getString(index++));
					wearerfunction.setDummyForPoolWearer(w);
				} else {
					// skip the pool wearer number and name columns
					index += 2;
				}


				wearerfunction.setInitialWearerBudget(rs.getInt(index++));
				wearerfunction.setAnnualWearerBudget(rs.getInt(index++));
				wearerfunction.setAddAnnualBudget(rs.getInt(index++));
				// Only "Y" becomes true, matching the Y/N that createOrStore writes.
				wearerfunction.setKeepWearerBudget(rs.getString(index++).equals("Y"));
				wearerfunction.setAllowOrderingViaWeb(rs.getInt(index++));
				wearerfunction.setAllowOrderingViaWebMode(rs.getInt(index++));

				// When no contract is joined, the code is NULL, the remaining three contract
				// columns are left unread, and the rule gets 999. Index needs no adjustment
				// because these are the last columns.
				if (hasContractManagement) {
					final String contractCode = rs.getString(index++);
					if (!rs.wasNull()) {
						wearerfunction.setContractCode(contractCode);
						wearerfunction.setContractDescription(rs.getString(index++));
						wearerfunction.setContractConnectedID(rs.getLong(index++));
						int contractCompliancyRule = rs.getInt(index++);
						wearerfunction.setContractCompliancyRule(contractCompliancyRule);
					} else {
						wearerfunction.setContractCompliancyRule(999);
					}
				}

				al.add(wearerfunction);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// If the exception handler returns instead of throwing, this is the list of rows read so
		// far, or null if the failure came before the list was created.
		return al;
	}

	@Override
	public ArrayList<WearerFunction> getCollectionForWeb(ArrayList<Long> customerIds) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerFunction> al = null;

		try {
			// One placeholder is generated per customer id; the loop below binds them in list
			// order starting at position 1.
			String sqlStatement = new StringBuilder(
					"SELECT WF.WEARERFUNCTION_ID, WF.CUSTOMER_ID, WF.CODE, WF.DESCRIPTION \n").
					append("FROM WEARERFUNCTION WF \n").
					append("WHERE WF.CUSTOMER_ID in ( ").append(getParams(customerIds.size())).append(") \n").
					append("ORDER BY WF.CODE ").toString();

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			for (Long id : customerIds) {
				stmt.setLong(idx++, id);
			}

			rs = stmt.executeQuery();

			WearerFunction wearerfunction = null;
			al = new ArrayList<WearerFunction>(rs.getFetchSize());

			while (rs.next()) {
				idx = 1;
				wearerfunction = new WearerFunction(rs.getLong(idx++));
				wearerfunction.setCustomer(new Customer(rs.getLong(idx++)));
				wearerfunction.setCode(rs.getString(idx++));
				wearerfunction.setDescription(rs.getString(idx++));

				al.add(wearerfunction);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerFunction po) throws Exception {
		WearerFunction wearerfunction = po;
		stmt.setLong(1, wearerfunction.getID());

		ResultSet rs = null;

		try {

			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 2;
				wearerfunction.setCustomer(new Customer(rs.getLong(index++)));
				wearerfunction.setCode(rs.getString(index++));
				wearerfunction.setDescription(rs.getString(index++));

				// The loaded description is kept as the previous one, and actionsAfterStorePO
				// compares against it to decide whether dispenser transactions are needed.
				wearerfunction.setPrevDescription(wearerfunction.getDescription());

				wearerfunction.setDefaultDispenseCredit(rs.getInt(index++));

				long specialMinimumGradeID = rs.getLong(index++);
				if (rs.wasNull()) {
					wearerfunction.setSpecialMinimumGrade(null);
				} else {
					wearerfunction.setSpecialMinimumGrade(new QualityGrade(specialMinimumGradeID));
				}

				long specialMaximumGradeID = rs.getLong(index++);
				if (rs.wasNull()) {
					wearerfunction.setSpecialMaximumGrade(null);
				} else {
					wearerfunction.setSpecialMaximumGrade(new QualityGrade(specialMaximumGradeID));
				}

				long codeLabelLayoutID = rs.getLong(index++);
				if (rs.wasNull()) {
					wearerfunction.setCodeLabelLayout(null);
				} else {
					wearerfunction.setCodeLabelLayout(new LabelLayout(codeLabelLayoutID));
				}

				long nameLabelLayoutID = rs.getLong(index++);
				if (rs.wasNull()) {
					wearerfunction.setNameLabelLayout(null);
				} else {
					wearerfunction.setNameLabelLayout(new LabelLayout(nameLabelLayoutID));
				}

				wearerfunction.setSystemUserID(rs.getLong(index++));
				wearerfunction.setTimestamp(rs.getTimestamp(index++));
				wearerfunction.setExportGDCode(rs.getString(index++));
				wearerfunction.setEANNumber(rs.getLong(index++));

				if (rs.wasNull()) {
					wearerfunction.setEANNumber(-999);
				}

				// Unlike the collection read, only the id of the pool wearer is set, because LOAD
				// does not select the wearer number or name.
				long dummyForPoolWearerID = rs.getLong(index++);

				if (rs.wasNull()) {
					wearerfunction.setDummyForPoolWearer(null);
				} else {
					wearerfunction.setDummyForPoolWearer(new Wearer(dummyForPoolWearerID));
				}

				wearerfunction.setInitialWearerBudget(rs.getInt(index++));
				wearerfunction.setAnnualWearerBudget(rs.getInt(index++));
				wearerfunction.setAddAnnualBudget(rs.getInt(index++));
				wearerfunction.setKeepWearerBudget(rs.getString(index++).equals("Y"));
				wearerfunction.setAllowOrderingViaWeb(rs.getInt(index++));
				wearerfunction.setAllowOrderingViaWebMode(rs.getInt(index++));
				// Contract data comes from a separate query here, not from joins, and only when
				// the module is present.
				boolean hasContractManagement = AppServer.getInstance().hasModule("CONTRACTMANAGEMENT");
				if (hasContractManagement) {
					setContractForWearerFunction(wearerfunction);
				}
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Copies the first linked contract's code, description, id and compliance rule onto the
	 * function. With no linked contract, the contract fields are left unchanged; a NULL rule
	 * becomes 999, the same value the collection read uses when no contract is present.
	 */
	private void setContractForWearerFunction(WearerFunction wearerfunction) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select C.CODE, C.DESCRIPTION, C.CONTRACT_ID, CWF.COMPLIANCYRULE\n" +
					"          from CONTRACT C, CONTRACTWEARERFUNCTION CWF, CONTRACTWEARERFUNCCUST CWFC\n" +
					"          where C.CONTRACT_ID = CWF.CONTRACT_ID\n" +
					"          and CWF.CONTRACTWEARERFUNCTION_ID = CWFC.CONTRACTWEARERFUNCTION_ID\n" +
					"          and CWFC.WEARERFUNCTION_ID = ?";


			stmt = con.prepareStatement(sql);
			stmt.setLong(1, wearerfunction.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				wearerfunction.setContractCode(rs.getString(index++));
				wearerfunction.setContractDescription(rs.getString(index++));
				wearerfunction.setContractConnectedID(rs.getLong(index++));
				int contractCompliancyRule = rs.getInt(index++);
				if (!rs.wasNull()) {
					wearerfunction.setContractCompliancyRule(contractCompliancyRule);
				} else {
					wearerfunction.setContractCompliancyRule(999);
				}
			}
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadDetails(WearerFunction po) throws ServerArchipelException {
		this.loadDetails(po, false);
	}

	/**
	 * Expects the customer to be set already, as loadInfo does, because it loads the customer and
	 * then that customer's currency. The flag is passed through to the standard inventory load.
	 */
	public void loadDetails(WearerFunction po, boolean minimalInfoStandardInventory) throws ServerArchipelException {
		WearerFunction wearerfunction = po;

		this.genericLoadInfo(wearerfunction.getCustomer());
		this.genericLoadInfo(wearerfunction.getCustomer().getCurrency());

		wearerfunction.setDefaultInventories(pdStandardInventory.loadAll(wearerfunction.getID(), minimalInfoStandardInventory));
		wearerfunction.setWearerPrices(genericLoadAll(wearerfunction.getID(), DefaultWearerPrice.class));
		wearerfunction.setActualPrice(pdDefaultWearerPrice.getActualPrice(wearerfunction.getID()));
	}

	@Override
	public PersistentObject loadInventoriesAndPrices(PersistentObject po) throws ServerArchipelException {
		WearerFunction wearerfunction = (WearerFunction) po;
		wearerfunction.setDefaultInventories(pdStandardInventory.getStdInventories(wearerfunction.getID()));
		wearerfunction.setWearerPrices(genericLoadAll(wearerfunction.getID(), DefaultWearerPrice.class));
		wearerfunction.setActualPrice(pdDefaultWearerPrice.getActualPrice(wearerfunction.getID()));
		return wearerfunction;
	}

	/**
	 * Shared binder for CREATE and STORE. On create it generates the id, binds it first and
	 * returns it; on store it binds the existing id last and returns 0. An update that changes no
	 * row throws NO_DATA_FOUND.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;

		int index = 1;
		WearerFunction wearerfunction = (WearerFunction) po;

		if (createOperation) {
			// The new id is written back to the object before execution, so the after-create hook
			// stores the children under this id.
			id = getTableNextID(Transaction.getConnection(), "WEARERFUNCTION");
			stmt.setLong(index++, id);
			po.setID(id);
		}

		stmt.setLong(index++, wearerfunction.getCustomer().getID());
		stmt.setString(index++, wearerfunction.getCode());
		stmt.setString(index++, wearerfunction.getDescription());
		stmt.setInt(index++, wearerfunction.getDefaultDispenseCredit());

		// A missing grade, layout or pool wearer is bound as a NUMERIC NULL, matching the NULL
		// checks on load.
		if (wearerfunction.getSpecialMinimumGrade() != null) {
			stmt.setLong(index++, wearerfunction.getSpecialMinimumGrade().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (wearerfunction.getSpecialMaximumGrade() != null) {
			stmt.setLong(index++, wearerfunction.getSpecialMaximumGrade().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (wearerfunction.getCodeLabelLayout() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, wearerfunction.getCodeLabelLayout().getID());
		}

		if (wearerfunction.getNameLabelLayout() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, wearerfunction.getNameLabelLayout().getID());
		}

		stmt.setLong(index++, sysUserID);
		// The timestamp is always the current time at save, never the value held by the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, wearerfunction.getExportGDCode());

		// -999 is the in-memory value for "no EAN" and is written as NULL.
		if (wearerfunction.getEANNumber() == -999) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, wearerfunction.getEANNumber());
		}


		if (wearerfunction.getDummyForPoolWearer() != null) {
			stmt.setLong(index++, wearerfunction.getDummyForPoolWearer().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, wearerfunction.getInitialWearerBudget());
		stmt.setInt(index++, wearerfunction.getAnnualWearerBudget());
		stmt.setInt(index++, wearerfunction.getAddAnnualBudget());
		stmt.setString(index++, wearerfunction.isKeepWearerBudget() ? "Y" : "N");

		stmt.setInt(index++, wearerfunction.getAllowOrderingViaWeb());
		stmt.setInt(index++, wearerfunction.getAllowOrderingViaWebMode());

		// For an update, this is the 20th parameter, the id in the where clause.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		// Only updates check the row count; an insert's count is not inspected.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return id;
	}

	@Override
	protected void actionsAfterCreatePO(WearerFunction obj) throws ServerArchipelException {
		// Trace for a dispenser customer with no default inventories, a pool wearer and interface
		// 3: prices are stored, one pool-wearer transaction with value 40 is created, and the
		// method returns before the final stores. A customer without a dispenser goes straight to
		// the two stores at the end.
		WearerFunction wf = obj;
		// Customers with a garment dispenser get dispenser transactions for the new function;
		// dispenser interfaces 3 and 4 use the UNIMAT variant with the dummy pool wearer
		if (wf.getCustomer().isUsesGarmentDispenser()) {
			CustomerGarmentDispenser cgd;
			final ArrayList inventories = wf.getDefaultInventories();
			// With no default inventories the wearer prices are stored, a single transaction of
			// type 40 is created and the method returns.
			if (inventories == null || inventories.size() == 0) {
				// Prices are stored inside this branch because both returns below skip the stores
				// at the end of the method.
				genericStoreAll(wf.getID(), wf.getWearerPrices(), DefaultWearerPrice.class);
				if (wf.getDummyForPoolWearer() != null) {
					cgd = new CustomerGarmentDispenser(wf.getCustomer().getID());
					genericLoad(cgd);
					if (cgd.getInterfaceI() == 3 || cgd.getInterfaceI() == 4) {
						pdStandardInventory.createGDTransactionsForWearerFunctionUNIMAT(wf.getCustomer().getID(), wf.getCode(), wf.getDummyForPoolWearer().getID(), 40, new StandardInventory());
						return;
					}
				}
				// Reached when there is no pool wearer, or when the dispenser interface is neither
				// 3 nor 4; it creates one transaction with an empty StandardInventory.
				pdStandardInventory.createGDTransactionsForWearerFunction(new StandardInventory(), wf.getCustomer().getID(), wf.getCode(), 40);
				return;
			}

			// With inventories present, the dispenser is loaded only to check its interface; for
			// other interfaces no transaction is created here, and execution continues to the
			// stores.
			cgd = new CustomerGarmentDispenser(wf.getCustomer().getID());
			genericLoad(cgd);

			if ((cgd.getInterfaceI() == 3 || cgd.getInterfaceI() == 4) && wf.getDummyForPoolWearer() != null) {
				// This path has inventories; without a dummy pool wearer no UNIMAT transaction
				// is created.
				pdStandardInventory.createGDTransactionsForWearerFunctionUNIMAT(wf.getCustomer().getID(), wf.getCode(), wf.getDummyForPoolWearer().getID(), 40, new StandardInventory());
			}
		}


		// These stores run for customers without a dispenser and for dispenser customers that have
		// default inventories.
		genericStoreAll(wf.getID(), wf.getDefaultInventories(), StandardInventory.class);
		genericStoreAll(wf.getID(), wf.getWearerPrices(), DefaultWearerPrice.class);
	}

	@Override
	protected void actionsAfterStorePO(WearerFunction obj) throws ServerArchipelException {
		WearerFunction wf = obj;
		genericStoreAll(wf.getID(), wf.getDefaultInventories());

		genericStoreAll(wf.getID(), wf.getWearerPrices());
		if (wf.getCustomer().isUsesGarmentDispenser()) {
			if (!wf.getPrevDescription().equals(wf.getDescription())) {
				// Inventories are read back after the store, so the transactions reflect the rows
				// now in the database rather than the in-memory list.
				final ArrayList inventories = genericLoadAll(wf.getID(), StandardInventory.class);
				if (inventories != null && inventories.size() > 0) {
					final Iterator it = inventories.iterator();
					while (it.hasNext()) {
						StandardInventory si = (StandardInventory) it.next();
						pdStandardInventory.createGDTransactionsForWearerFunction(si, wf.getCustomer().getID(), wf.getCode(), 41);
					}
					return;
				}
				pdStandardInventory.createGDTransactionsForWearerFunction(new StandardInventory(), wf.getCustomer().getID(), wf.getCode(), 41);
			}
		}
	}

	@Override
	public long create(PreparedStatement stmt, WearerFunction po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WearerFunction po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("customer_id") || property.equals("customer"))
			return "WF.CUSTOMER_ID";
		if (property.equals("code"))
			return "WF.CODE";

		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public long getWearerFunctionIDForCode(long customerID, String code) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// the export code match takes precedence over the function code match
			String sqlStatement = "select coalesce(\n" +
					"(select wf.wearerfunction_id\n" +
					"from wearerfunction wf\n" +
					"where wf.customer_id = ?\n" +
					"and wf.exportgdcode = ?),\n" +
					"(select wf.wearerfunction_id\n" +
					"from wearerfunction wf\n" +
					"where wf.customer_id = ?\n" +
					"and wf.code = ?))\n" +
					"from dual";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setString(2, code);
			stmt.setLong(3, customerID);
			stmt.setString(4, code);

			rs = stmt.executeQuery();
			if (rs.next()) {
				final long functionID = rs.getLong(1);
				// NULL here means neither subquery matched, and control falls through to return
				// -1.
				if (!rs.wasNull()) {
					return functionID;
				}
			} else
				return -1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return -1;
	}


	@Override
	public String getWearerFunctionDescriptionForCustomer(long customerID, String wfDode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select wf.description\n" +
					"  from wearerfunction wf\n" +
					" where wf.code = ?\n" +
					"   and wf.customer_id = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, wfDode);
			stmt.setLong(2, customerID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			} else
				return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	@Override
	public ArrayList<WearerFunction> getWearerFunctionsForWNCInitialExport(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerFunction> wFunctions = null;

		try {
			String sqlStatement = "select wf.wearerfunction_id, wf.code, wf.description, p.code, si.dispensecredit\n" +
					"  from wearerfunction wf, standardinventory si, product p\n" +
					" where wf.customer_id = ?\n" +
					"   and si.wearerfunction_id = wf.wearerfunction_id\n" +
					"   and p.product_id = si.product_id\n" +
					" order by wf.code, p.code";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			WearerFunction wf;
			while (rs.next()) {
				int idx = 1;
				wf = new WearerFunction(rs.getLong(idx++));
				// A NULL id stops reading and returns whatever was collected so far.
				if (rs.wasNull()) {
					return wFunctions;
				} else {
					if (wFunctions == null)
						wFunctions = new ArrayList<WearerFunction>();
					wf.setCode(rs.getString(idx++));
					wf.setDescription(rs.getString(idx++));
					// product code and dispense credit of the standard inventory line
					wf.setExportGDCode(rs.getString(idx++));
					wf.setDefaultDispenseCredit(rs.getInt(idx++));
					wFunctions.add(wf);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return wFunctions;
	}

	@Override
	public List<WearerFunctionDTO> getAllWearerFunctionsForRA(List<Long> customerIDList) throws ServerArchipelException {

		if (customerIDList != null && !customerIDList.isEmpty()) {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList<WearerFunctionDTO> list = null;
			String sqlStatement = null;

			try {
				// The customer condition comes from ABSUtil and nothing is bound afterwards, so
				// the condition must carry the id values itself.
				sqlStatement = new StringBuilder(
						"select F.WEARERFUNCTION_ID,\r\n" +
								"       F.CUSTOMER_ID,\r\n" +
								"       F.CODE,\r\n" +
								"       F.DESCRIPTION,\r\n" +
								"       F.SPECIALMINIMUMGRADE_ID,\r\n" +
								"       F.SPECIALMAXIMUMGRADE_ID\r\n" +
								"  from WEARERFUNCTION F\r\n" +
								"where ").
						append(ABSUtil.prepareConditionsForSqlInSplitted("F.CUSTOMER_ID", customerIDList, customerIDList.size())).
						toString();

				stmt = con.prepareStatement(sqlStatement);

				rs = stmt.executeQuery();

				WearerFunctionDTO wfDTO;
				list = new ArrayList<WearerFunctionDTO>(rs.getFetchSize());

				while (rs.next()) {
					wfDTO = new WearerFunctionDTO();
					wfDTO.setId(rs.getLong(1));
					wfDTO.setCustomer_id(rs.getLong(2));
					wfDTO.setFunctionCode(rs.getString(3));
					wfDTO.setFunctionDescription(rs.getString(4));
					// NULL grade ids come out as 0, because wasNull is not checked here.
					wfDTO.setSpecialMinGradeId(rs.getLong(5));
					wfDTO.setSpecialMaxGradeId(rs.getLong(6));
					list.add(wfDTO);
				}
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return list;
		}
		return null;
	}

	@Override
	public void loadForDisplay(PersistentObject persistentObject) throws ServerArchipelException {
		this.loadInfo((WearerFunction) persistentObject);
		this.loadDetails((WearerFunction) persistentObject, true);
	}

	@Override
	public long getUnique(WearerFunction po) throws ServerArchipelException {
		WearerFunction wf = po;

		if (wf == null || wf.getCustomer() == null || wf.getCode() == null) {
			return -1;
		} else {
			long wearerFunctionID = -1;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				Connection con = Transaction.getConnection();

				String sqlStatement = "select WF.WEARERFUNCTION_ID" +
						"   from WEARERFUNCTION WF" +

						"  where WF.CUSTOMER_ID = ?" +
						"    and WF.CODE = ?";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, wf.getCustomer().getID());
				stmt.setString(2, wf.getCode());

				rs = stmt.executeQuery();
				if (rs.next()) {
					wearerFunctionID = rs.getLong(1);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return wearerFunctionID;
		}
	}
}
