/*
 * Persists user groups in the USERGROUP table and answers several lookups about them over JDBC.
 * The constructor fills the inherited CREATE, LOAD, STORE and REMOVE SQL templates, and create,
 * store and loadInfo bind or read the statement they are given by position, so each position must
 * match the column order of its template. actionsAfterCreatePO, which actionsAfterStorePO also
 * runs, writes the group's business units, dialog access and access rights lists after the group
 * row itself. The lookup methods take the current connection from Transaction, pass any exception
 * to ExceptionHandlerServer, and close their result set and statement in finally.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserGroupAccessRightsList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring repository that maps UserGroup objects to USERGROUP rows, their child tables and related
 * systemuser rows. Yes/no flags use two encodings: most are stored as 'Y'/'N' strings, but
 * passwordrequired, multipleloginallowed, passwordchangeallowed and invoicedtilldate are stored as
 * 1/0 integers. Any new flag must be written and read with the same encoding in every method.
 */
@Repository
public class PDUserGroup extends PersistenceDelegate<UserGroup> implements IPDUserGroup {
	/**
	 * Loads the group's dialog access entries in loadDetails.
	 */
	private IPDUserGroupDialogAccess pdUserGroupDialogAccess;
	/**
	 * Mirrors group access rights changes into user access rights in actionsAfterCreatePO.
	 */
	private IPDUserAccessRightsList pdUserAccessRightsList;

	/**
	 * Columns appear in the same order in CREATE, LOAD and STORE. Adding a column means updating
	 * all three templates, the 29 passed to getParams, and every positional index in create,
	 * store, loadInfo and getCollection.
	 */
	public PDUserGroup() {
		CREATE = new StringBuilder("insert into USERGROUP (usergroup_id, groupname, description, active, remark, contactmanageractive ")

				.append("\t, systemuser_id, timestamp, singletask, enableleasebuyback,allowchngcustpaymentterm, dashboard, authrightscontract, authrightspricelist, passwordrequired, multipleloginallowed, passwordchangeallowed, passwordcomplexity, minpasswordlength, invoicedtilldate, switchboardwearers, switchboardclients")
				.append(", switchboarddepartments, disableprinttable, disableexporttable, settlementadjustments, fullaccesssterilizationruns, allowinvoiceperiodclosedate, allowcontractcoefficient) values (").append(
						getParams(29)).append(")").toString();
		// usergroup_id comes first in the select list, so loadInfo starts reading at column 2 and
		// the last flag sits at column 29.
		LOAD = "select usergroup_id, groupname, description, active, remark, contactmanageractive " + "\t, systemuser_id, timestamp, singletask, enableleasebuyback,allowchngcustpaymentterm, dashboard, authrightscontract, "
				+ "authrightspricelist, passwordrequired, multipleloginallowed, passwordchangeallowed, passwordcomplexity, minpasswordlength, invoicedtilldate "
				+ ", switchboardwearers, switchboardclients, switchboarddepartments, disableprinttable, disableexporttable, settlementadjustments " + ", fullaccesssterilizationruns, allowinvoiceperiodclosedate, allowcontractcoefficient " + "from USERGROUP where usergroup_id = ? ";
		// The 28 SET columns take parameters 1 to 28, and the WHERE id is parameter 29, bound last
		// by store.
		STORE = "update USERGROUP set groupname = ?, description = ?, active = ?, remark = ?, " + " \tcontactmanageractive = ?, systemuser_id = ?, "
				+ "timestamp = ?, singletask = ?, enableleasebuyback = ?,allowchngcustpaymentterm = ?, dashboard=?, authrightscontract = ?, authrightspricelist =?, "
				+ "passwordrequired = ?, multipleloginallowed = ?, passwordchangeallowed = ?, passwordcomplexity = ?, minpasswordlength =? , invoicedtilldate = ?, "
				+ "switchboardwearers = ?, switchboardclients = ?, switchboarddepartments = ?, disableprinttable = ?, disableexporttable = ?,"
				+ "settlementadjustments = ?, fullaccesssterilizationruns = ?, allowinvoiceperiodclosedate = ?, allowcontractcoefficient = ? " + " where usergroup_id = ?";
		// Removes only the USERGROUP row; child rows in other tables are not touched by this
		// statement.
		REMOVE = "delete from USERGROUP where usergroup_id = ?";
	}

	/**
	 * Binds all 29 CREATE parameters in column order and executes the insert. It returns the new
	 * key, which it has also written back to the object.
	 */
	@Override
	public long create(PreparedStatement stmt, UserGroup oUserGroup, long sysUserID) throws Exception {
		long id = 0;
		// The key comes from getTableNextID on the current transaction's connection before the
		// insert runs, so the row and the object share the same id.
		id = getTableNextID(obvatia.dal.Transaction.getConnection(), "USERGROUP");

		stmt.setLong(1, id);
		// setOID
		oUserGroup.setID(id);

		stmt.setString(2, oUserGroup.getGroupName());
		stmt.setString(3, oUserGroup.getDescription());
		// Example: an active group binds "Y" here, while passwordrequired at parameter 15 binds
		// the integer 1 for true, following the two encodings above.
		stmt.setString(4, (oUserGroup.isActive()) ? "Y" : "N");

		stmt.setString(5, oUserGroup.getRemark());

		stmt.setString(6, (oUserGroup.isContactManagerActive()) ? "Y" : "N");
		stmt.setLong(7, sysUserID);
		// Both create and store stamp the row with the current server time and the acting
		// sysUserID, not with values held on the object.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(8, ts);

		stmt.setString(9, (oUserGroup.isSingleTask()) ? "Y" : "N");
		stmt.setString(10, (oUserGroup.isEnableLeaseBuyBack()) ? "Y" : "N");
		stmt.setString(11, (oUserGroup.isAllowChngCustPaymentTerm()) ? "Y" : "N");
		stmt.setByte(12, oUserGroup.getDashboard());
		stmt.setString(13, (oUserGroup.isAuthRightsContract()) ? "Y" : "N");
		stmt.setString(14, (oUserGroup.isAuthRightsPricelist()) ? "Y" : "N");
		stmt.setInt(15, (oUserGroup.isPasswordRequired()) ? 1 : 0);
		stmt.setInt(16, (oUserGroup.isMultipleLoginAllowed()) ? 1 : 0);
		stmt.setInt(17, (oUserGroup.isPasswordChangeAllowed()) ? 1 : 0);
		stmt.setInt(18, oUserGroup.getPasswordComplexity());
		stmt.setInt(19, oUserGroup.getMinPasswordLength());
		stmt.setInt(20, (oUserGroup.isInvoicedTillDate()) ? 1 : 0);
		stmt.setByte(21, oUserGroup.getDashboardWearer());
		stmt.setByte(22, oUserGroup.getDashboardClient());
		stmt.setByte(23, oUserGroup.getDashboardDepartment());
		stmt.setString(24, (oUserGroup.isDisablePrintTable()) ? "Y" : "N");
		stmt.setString(25, (oUserGroup.isDisableExportTable()) ? "Y" : "N");
		stmt.setString(26, (oUserGroup.isSettlementAdjustments()) ? "Y" : "N");
		stmt.setString(27, (oUserGroup.isFullAccessSterilizationRuns()) ? "Y" : "N");
		stmt.setString(28, (oUserGroup.isAllowInvoicePeriodCloseDate()) ? "Y" : "N");
		stmt.setString(29, (oUserGroup.isAllowContractCoefficient()) ? "Y" : "N");
		stmt.execute();

		return id;
	}

	/**
	 * Writes the child collections keyed by the group's ID. Business units and dialog access are
	 * always stored; access rights are synced only when the group carries a non-null list.
	 */
	@Override
	protected void actionsAfterCreatePO(UserGroup po) throws ServerArchipelException {
		UserGroup oUserGroup = po;
		// store BusinessUnitsPerUserGroup's
		genericStoreAll(oUserGroup.getID(), oUserGroup.getAllBusinessUnits());
		// store UserGroupDialogAccess's
		genericStoreAll(oUserGroup.getID(), oUserGroup.getAllUserGroupDialogAccess());

		// Retrieve actual records of userGroupAccessRightsList
		ArrayList<UserGroupAccessRightsList> oInitialList = genericLoadAll(oUserGroup.getID(), UserGroupAccessRightsList.class);
		ArrayList<UserGroupAccessRightsList> oActualList = oUserGroup.getGeneralAccessRightsList();
		// A null list leaves the stored group access rights and the user-level rights as they are.
		// An empty list instead removes every stored entry.
		if (oActualList == null) {
			return;
		}
		// Both copies are taken as the wider UserAccessRightsList type that pdUserAccessRightsList
		// accepts. oToDeleteList holds what the group had before this save, and oToInserList holds
		// what it has now.
		ArrayList<UserAccessRightsList> oToDeleteList = new ArrayList<UserAccessRightsList>(oInitialList);
		ArrayList<UserAccessRightsList> oToInserList = new ArrayList<UserAccessRightsList>(oActualList);
		// first remove what was store before
		genericRemoveAll(oUserGroup.getID(), UserGroupAccessRightsList.class);
		// then store given list of UserGroupAccessRightsList
		genericStoreAll(oUserGroup.getID(), oActualList);
		// delete records from user group access rights list
		pdUserAccessRightsList.deleteRecordsFromUserGroup(oUserGroup.getID(), oToDeleteList);
		// insert records into user group access rights list
		pdUserAccessRightsList.storeRecordsFromUserGroup(oUserGroup.getID(), oToInserList);
	}

	/**
	 * Binds the 28 SET values, then the ID as parameter 29, and runs the update. It fails if no
	 * row matched, and it clears contact manager rights for the group's users when the feature is
	 * off.
	 */
	@Override
	public void store(PreparedStatement stmt, UserGroup oUserGroup, long sysUserID) throws Exception {

		int index = 1;
		stmt.setString(index++, oUserGroup.getGroupName());
		stmt.setString(index++, oUserGroup.getDescription());
		stmt.setString(index++, (oUserGroup.isActive()) ? "Y" : "N");

		stmt.setString(index++, oUserGroup.getRemark());
		stmt.setString(index++, (oUserGroup.isContactManagerActive()) ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, ts);

		stmt.setString(index++, (oUserGroup.isSingleTask()) ? "Y" : "N");
		stmt.setString(index++, (oUserGroup.isEnableLeaseBuyBack()) ? "Y" : "N");
		stmt.setString(index++, (oUserGroup.isAllowChngCustPaymentTerm()) ? "Y" : "N");
		stmt.setByte(index++, oUserGroup.getDashboard());

		stmt.setString(index++, (oUserGroup.isAuthRightsContract()) ? "Y" : "N");
		stmt.setString(index++, (oUserGroup.isAuthRightsPricelist()) ? "Y" : "N");
		stmt.setInt(index++, (oUserGroup.isPasswordRequired()) ? 1 : 0);
		stmt.setInt(index++, (oUserGroup.isMultipleLoginAllowed()) ? 1 : 0);
		stmt.setInt(index++, (oUserGroup.isPasswordChangeAllowed()) ? 1 : 0);
		stmt.setInt(index++, oUserGroup.getPasswordComplexity());
		stmt.setInt(index++, oUserGroup.getMinPasswordLength());
		stmt.setInt(index++, (oUserGroup.isInvoicedTillDate()) ? 1 : 0);
		stmt.setByte(index++, oUserGroup.getDashboardWearer());
		stmt.setByte(index++, oUserGroup.getDashboardClient());
		stmt.setByte(index++, oUserGroup.getDashboardDepartment());
		stmt.setString(index++, (oUserGroup.isDisablePrintTable()) ? "Y" : "N");
		stmt.setString(index++, (oUserGroup.isDisableExportTable()) ? "Y" : "N");
		stmt.setString(index++, (oUserGroup.isSettlementAdjustments()) ? "Y" : "N");
		stmt.setString(index++, (oUserGroup.isFullAccessSterilizationRuns()) ? "Y" : "N");
		stmt.setString(index++, (oUserGroup.isAllowInvoicePeriodCloseDate()) ? "Y" : "N");
		stmt.setString(index++, (oUserGroup.isAllowContractCoefficient()) ? "Y" : "N");

		// index is 29 here, the WHERE placeholder of STORE.
		stmt.setLong(index++, oUserGroup.getID());
		int rows = stmt.executeUpdate();

		// Zero updated rows means no group with this ID exists. This becomes an SQLException
		// carrying NO_DATA_FOUND as its vendor code, so ExceptionHandlerServer can recognise it.
		if (rows == 0) {
			throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		// Runs on every save where the flag is off, not only when it changes, and only after the
		// group row was found and updated.
		if (!oUserGroup.isContactManagerActive()) {
			inactivateSystemUserContactMgr(obvatia.dal.Transaction.getConnection(), oUserGroup);
		}
	}

	/**
	 * Sets contactmgrfullrights to 'N' for every systemuser row whose usergroup_id is this group's
	 * ID, using the caller's connection so the change joins the same transaction. Errors go to
	 * ExceptionHandlerServer, and the statement is closed either way.
	 */
	private void inactivateSystemUserContactMgr(Connection conn, PersistentObject po) throws ServerArchipelException {
		UserGroup oUserGroup = (UserGroup) po;
		PreparedStatement stmt = null;
		try {
			StringBuilder SQLStatement = new StringBuilder();
			SQLStatement.append("update systemuser s").append("\n").append("   set s.contactmgrfullrights = 'N'").append("\n").append(" where s.usergroup_id = ? ");

			stmt = conn.prepareStatement(SQLStatement.toString());
			stmt.setLong(1, oUserGroup.getID());

			stmt.executeUpdate();

		} catch (Exception se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	protected void actionsAfterStorePO(UserGroup po) throws ServerArchipelException {
		actionsAfterCreatePO(po);
	}

	/**
	 * Fills an existing UserGroup from the LOAD query, keyed on the ID the object already holds,
	 * and throws an SQLException with NO_DATA_FOUND when no row matches.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UserGroup oUserGroup) throws Exception {

		stmt.setLong(1, oUserGroup.getID());

		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();

			if (!rs.next()) {
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			oUserGroup.setGroupName(rs.getString(2));
			oUserGroup.setDescription(rs.getString(3));
			// Only the exact string "Y" gives true. "y", "N" and SQL NULL (null from getString)
			// all give false.
			oUserGroup.setActive("Y".equals(rs.getString(4)) ? true : false);

			oUserGroup.setRemark(rs.getString(5));
			oUserGroup.setContactManagerActive("Y".equals(rs.getString(6)) ? true : false);
			oUserGroup.setSystemUserID(rs.getLong(7));
			oUserGroup.setTimestamp(rs.getTimestamp(8));

			oUserGroup.setSingleTask("Y".equals(rs.getString(9)) ? true : false);
			oUserGroup.setEnableLeaseBuyBack("Y".equals(rs.getString(10)) ? true : false);

			oUserGroup.setAllowChngCustPaymentTerm("Y".equals(rs.getString(11)) ? true : false);
			oUserGroup.setDashboard(rs.getByte(12));

			oUserGroup.setAuthRightsContract("Y".equals(rs.getString(13)) ? true : false);
			oUserGroup.setAuthRightsPricelist("Y".equals(rs.getString(14)) ? true : false);
			// Only the integer 1 gives true. A stored 2 reads as false, and so does NULL, because
			// getInt returns 0 for it.
			oUserGroup.setPasswordRequired(rs.getInt(15) == 1 ? true : false);

			oUserGroup.setMultipleLoginAllowed(rs.getInt(16) == 1 ? true : false);
			oUserGroup.setPasswordChangeAllowed(rs.getInt(17) == 1 ? true : false);
			// The int is narrowed to byte, so values outside -128..127 wrap; for example, a stored
			// 200 is read as -56. The same holds for minPasswordLength.
			oUserGroup.setPasswordComplexity((byte) rs.getInt(18));

			oUserGroup.setMinPasswordLength((byte) rs.getInt(19));
			oUserGroup.setInvoicedTillDate(rs.getInt(20) == 1 ? true : false);

			oUserGroup.setDashboardWearer(rs.getByte(21));
			oUserGroup.setDashboardClient(rs.getByte(22));
			oUserGroup.setDashboardDepartment(rs.getByte(23));
			oUserGroup.setDisablePrintTable("Y".equals(rs.getString(24)) ? true : false);
			oUserGroup.setDisableExportTable("Y".equals(rs.getString(25)) ? true : false);
			oUserGroup.setSettlementAdjustments("Y".equals(rs.getString(26)) ? true : false);
			oUserGroup.setFullAccessSterilizationRuns("Y".equals(rs.getString(27)) ? true : false);
			oUserGroup.setAllowInvoicePeriodCloseDate("Y".equals(rs.getString(28)) ? true : false);
			oUserGroup.setAllowContractCoefficient("Y".equals(rs.getString(29)) ? true : false);

		} finally {
			DbUtils.close(rs);
		}

	}

	/**
	 * Loads everything the group owns beyond its own row: the menu flag, business units, dialog
	 * access and general access rights, each keyed on the group's ID.
	 */
	@Override
	public void loadDetails(UserGroup oUserGroup) throws ServerArchipelException {
		// The flag is only ever set to true here. A group with no menus keeps whatever menuDefined
		// value the object already had.
		if (hasMenuDefined(oUserGroup.getID())) {
			oUserGroup.setMenuDefined(true);
		}
		oUserGroup.setAllBusinessUnits(genericLoadAll(oUserGroup.getID(), BusinessUnitPerUserGroup.class));
		oUserGroup.setAllUserGroupDialogAccess(pdUserGroupDialogAccess.loadAll(oUserGroup.getID(), true));
		oUserGroup.setGeneralAccessRightsList(genericLoadAll(oUserGroup.getID(), UserGroupAccessRightsList.class));
	}

	/**
	 * Lists groups matching the criteria, ordered by group name, and builds each row into a new
	 * UserGroup.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;

		UserGroup oUserGroup = new UserGroup();
		try {
			StringBuilder SQLStatement = new StringBuilder();
			// This select list leaves out disableprinttable, disableexporttable and
			// settlementadjustments, so those flags are not set on the listed objects. The last
			// three columns are therefore at positions 24 to 26.
			SQLStatement.append("SELECT USERGROUP_ID, GROUPNAME, DESCRIPTION, ACTIVE, ").append(" REMARK,").append("        CONTACTMANAGERACTIVE, SYSTEMUSER_ID, ")
					.append("TIMESTAMP, SINGLETASK, ENABLELEASEBUYBACK, ").append("                           allowchngcustpaymentterm, dashboard, authrightscontract, ")
					.append("authrightspricelist, passwordrequired, multipleloginallowed, ").append("                           passwordchangeallowed, passwordcomplexity, minpasswordlength, ")
					.append("invoicedtilldate, switchboardwearers, switchboardclients, ").append("                           switchboarddepartments, fullaccesssterilizationruns, allowinvoiceperiodclosedate, ")
					.append("allowcontractcoefficient ").append(" FROM USERGROUP ");

			// WHERE
			String sqlWhere = getSQLWhere(sc);
			// A null WHERE from getSQLWhere means no filter. Variables are then not bound either,
			// since the SQL has no placeholders from the criteria.
			if (sqlWhere != null) {
				SQLStatement.append("WHERE ").append(sqlWhere);
			}

			// ORDER BY
			SQLStatement.append(" ORDER BY USERGROUP.GROUPNAME");
			stmt = con.prepareStatement(SQLStatement.toString());
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			// The fetch size only sets the starting capacity, which can be 0, and the list grows
			// as rows are added.
			al = new ArrayList<UserGroup>(rs.getFetchSize());

			while (rs.next()) {
				oUserGroup = new UserGroup();
				long id = rs.getLong(1);
				// setOID
				oUserGroup.setID(id);
				oUserGroup.setGroupName(rs.getString(2));
				oUserGroup.setDescription(rs.getString(3));
				oUserGroup.setActive("Y".equals(rs.getString(4)) ? true : false);

				oUserGroup.setRemark(rs.getString(5));
				oUserGroup.setContactManagerActive("Y".equals(rs.getString(6)) ? true : false);
				oUserGroup.setSystemUserID(rs.getLong(7));
				oUserGroup.setTimestamp(rs.getTimestamp(8));
				oUserGroup.setSingleTask("Y".equals(rs.getString(9)) ? true : false);
				oUserGroup.setEnableLeaseBuyBack("Y".equals(rs.getString(10)) ? true : false);
				oUserGroup.setAllowChngCustPaymentTerm("Y".equals(rs.getString(11)) ? true : false);
				oUserGroup.setDashboard(rs.getByte(12));
				oUserGroup.setAuthRightsContract("Y".equals(rs.getString(13)) ? true : false);
				oUserGroup.setAuthRightsPricelist("Y".equals(rs.getString(14)) ? true : false);
				oUserGroup.setPasswordRequired(rs.getInt(15) == 1 ? true : false);
				oUserGroup.setMultipleLoginAllowed(rs.getInt(16) == 1 ? true : false);
				oUserGroup.setPasswordChangeAllowed(rs.getInt(17) == 1 ? true : false);
				oUserGroup.setPasswordComplexity((byte) rs.getInt(18));
				oUserGroup.setMinPasswordLength((byte) rs.getInt(19));
				oUserGroup.setInvoicedTillDate(rs.getInt(20) == 1 ? true : false);
				oUserGroup.setDashboardWearer(rs.getByte(21));
				oUserGroup.setDashboardClient(rs.getByte(22));
				oUserGroup.setDashboardDepartment(rs.getByte(23));
				// Position 24 is fullaccesssterilizationruns in this query, unlike column 24 in
				// LOAD, which is disableprinttable.
				oUserGroup.setFullAccessSterilizationRuns("Y".equals(rs.getString(24)) ? true : false);
				oUserGroup.setAllowInvoicePeriodCloseDate("Y".equals(rs.getString(25)) ? true : false);
				oUserGroup.setAllowContractCoefficient("Y".equals(rs.getString(26)) ? true : false);

				al.add(oUserGroup);
			}

			return al;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Maps a criteria property name to a qualified USERGROUP column. Matching is exact and
	 * case-sensitive: "description" works, but "DESCRIPTION" or "active" throw
	 * IllegalArgumentException.
	 */
	public static String getDBColumnByPropertyName(String property) {

		if (property.equals("USERGROUP_ID"))
			return "USERGROUP.USERGROUP_ID";

		else if (property.equals("description"))
			return "USERGROUP.DESCRIPTION";
		else if (property.equals("ACTIVE"))
			return "USERGROUP.ACTIVE";
		else if (property.equals("AUTHRIGHTSCONTRACT"))
			return "USERGROUP.AUTHRIGHTSCONTRACT";

		else
			throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}

	/**
	 * Returns the distinct active groups linked through businessunitsperusergroup to any business
	 * unit of the given plant. It fills only the columns this query selects.
	 */
	@Override
	public ArrayList<UserGroup> getUserGroupsForPlant(long plantID) throws ServerArchipelException {
		ArrayList<UserGroup> dataArray = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// This column order differs from LOAD: systemuser_id is 6, timestamp is 7 and
		// contactmanageractive is 8.
		String sqlStatement = new StringBuilder().append("select distinct u.usergroup_id, u.groupname, u.description, u.active, ").append("u.remark, u.systemuser_id, u.timestamp, ")
				.append("u.contactmanageractive, u.singletask, u.enableleasebuyback, ").append("u.disableprinttable, u.disableexporttable ").append("from usergroup u,")
				.append(" businessunitsperusergroup g, businessunit b ").append("where b.plant_id = ? and b.businessunit_id = g.businessunit_id and ").append("g.usergroup_id = u.usergroup_id ")
				.append("and u.active='Y'").toString();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID); // bind plant variable
			rs = stmt.executeQuery();
			while (rs.next()) {
				UserGroup ug = new UserGroup();
				ug.setID(rs.getLong(1));
				ug.setGroupName(rs.getString(2));
				ug.setDescription(rs.getString(3));
				ug.setActive("Y".equals(rs.getString(4)) ? true : false);
				ug.setRemark(rs.getString(5));
				ug.setSystemUserID(rs.getLong(6));
				ug.setTimestamp(rs.getTimestamp(7));
				ug.setContactManagerActive("Y".equals(rs.getString(8)) ? true : false);
				ug.setSingleTask("Y".equals(rs.getString(9)) ? true : false);
				ug.setEnableLeaseBuyBack("Y".equals(rs.getString(10)) ? true : false);
				ug.setDisablePrintTable("Y".equals(rs.getString(11)) ? true : false);
				ug.setDisableExportTable("Y".equals(rs.getString(12)) ? true : false);

				// The list is created only on the first row, so a plant with no matching groups
				// yields null rather than an empty list.
				if (dataArray == null) {
					dataArray = new ArrayList<UserGroup>();
				}
				dataArray.add(ug);
			}
			return dataArray;
		} catch (Exception se) {
			ExceptionHandlerServer.handle(se);
			return dataArray;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Reports whether menusperusergroup has at least one row for the group. For example, a count
	 * of 3 gives true and a count of 0 gives false.
	 */
	public boolean hasMenuDefined(long userGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {

			String SQLStatement = "select count(*) from menusperusergroup where usergroup_id = ?";
			stmt = con.prepareStatement(SQLStatement);
			stmt.setLong(1, userGroupID);

			rs = stmt.executeQuery();

			// count(*) always returns one row, so the else branch is reached only if the result
			// set is unexpectedly empty. That exception is caught below, handed to the handler,
			// and the method then returns false.
			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					result = true;
				}
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

		} catch (Exception se) {
			ExceptionHandlerServer.handle(se);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public boolean isUserGroupAllowInvoicedTill(long systemUserID) throws ServerArchipelException {
		boolean result = false;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select u.invoicedtilldate\n" + "                      from usergroup u, systemuser su\n" + "                      where u.usergroup_id = su.usergroup_id\n"
				+ "                      and su.systemuser_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, systemUserID); // bind system user
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = (rs.getInt(1) == 1 ? true : false);
			}
		} catch (Exception se) {
			ExceptionHandlerServer.handle(se);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void updateUserGroupToInactive(long userGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			StringBuilder SQLStatement = new StringBuilder();
			SQLStatement.append(" update usergroup ").append("\n")
					.append("    set active = 'N',").append("     timestamp = ?, systemuser_id = ?").append("    where usergroup_id = ? ");
			stmt = con.prepareStatement(SQLStatement.toString());

			int idx = 1;
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx++, userGroupID);
			stmt.executeUpdate();

		} catch (Exception se) {
			ExceptionHandlerServer.handle(se);

		} finally {
			DbUtils.close(stmt);
		}

	}

	@Override
	public ArrayList<UserGroup> getUserGroupsForWorkflow() throws ServerArchipelException {
		ArrayList<UserGroup> dataArray = new ArrayList<UserGroup>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select UG.USERGROUP_ID, UG.GROUPNAME, UG.DESCRIPTION, UG.SYSTEMUSER_ID, UG.TIMESTAMP\r\n" + " from USERGROUP UG\r\n" + " where UG.ACTIVE = ?\r\n"
				+ "   and UG.SINGLETASK = ?\r\n" + "\t\tand UG.GROUPNAME <> ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "Y");
			stmt.setString(2, "N");
			stmt.setString(3, "ABSADM");
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				// The ID is passed to the constructor here rather than through setID, and the
				// index counter then moves on to column 2.
				UserGroup ug = new UserGroup(rs.getLong(index++));
				ug.setGroupName(rs.getString(index++));
				ug.setDescription(rs.getString(index++));
				ug.setSystemUserID(rs.getLong(index++));
				ug.setTimestamp(rs.getTimestamp(index++));
				dataArray.add(ug);
			}
			return dataArray;
		} catch (Exception se) {
			ExceptionHandlerServer.handle(se);
			return dataArray;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public long getUserGroupIDForWearerServices() throws ServerArchipelException {
		long userGroupID = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select UG.USERGROUP_ID from USERGROUP UG where UG.GROUPNAME = ?";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "WEARERSERVICES");

			rs = stmt.executeQuery();

			if (rs.next()) {
				userGroupID = rs.getLong(1);
			}

		} catch (Exception se) {
			ExceptionHandlerServer.handle(se);
			return userGroupID;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return userGroupID;
	}
}
