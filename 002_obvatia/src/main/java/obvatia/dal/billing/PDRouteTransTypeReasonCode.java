/*
 * Maps rows of ROUTETRANSTYPEREASONCODE, which links a route transaction type to a reason code, to
 * and from RouteTransTypeReasonCode objects, and answers reason-code lookups for route transaction
 * types. The insert, update and delete SQL texts go to the PDPOChild constructor, and create,
 * store and remove receive a PreparedStatement and bind parameters in the order those texts
 * expect. Read methods take their connection from Transaction, add a description subselect in the
 * session's current language where needed, and close the result set and statement in finally. A
 * link row is identified by the pair of route transaction type ID and reason code ID, which update
 * and delete both bind.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransTypeReasonCode;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.ra.TransactionTypeReasonDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransTypeReasonCode extends PDPOChild<RouteTransTypeReasonCode> implements IPDRouteTransTypeReasonCode {

	/**
	 * Built once when the class loads; it filters only on ROUTETRANSACTIONTYPE_ID, so a type with
	 * several reason codes yields several rows, and load reads just the first.
	 */
	private static final String LOAD = getSQLSelectOneRecord();

	public PDRouteTransTypeReasonCode() {
		// The placeholder order in these three texts must match the binding order in createOrStore
		// and remove.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/**
	 * Returns every link for one route transaction type, each carrying its reason code's code and
	 * one description. The constructor id comes from column 1, the route transaction type ID, so
	 * all objects in one list share that id and differ by reason code.
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		RouteTransTypeReasonCode routetranstypereasoncode;
		ArrayList list = null;
        String sqlStmt = null;

		try {
			// The column order is type ID, reason code ID, user, timestamp, code, then the
			// description subselect; the loop below reads the columns by position in this order.
			sqlStmt = " select rttrc.ROUTETRANSACTIONTYPE_ID,\n" + "       rttrc.REASONCODE_ID,\n"
					+ "       rttrc.SYSTEMUSER_ID,\n" + "       rttrc.TIMESTAMP,\n" + "       rc.code, \n"
					+ getCFsDescriptionSubSelect("RC.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage()
								.getID())) + "  from ROUTETRANSTYPEREASONCODE rttrc, REASONCODE rc\n"
							+ " where rttrc.ROUTETRANSACTIONTYPE_ID = ?\n"
                            + "   and rttrc.reasoncode_id = rc.reasoncode_id\n ";
			stmtLoadAll = con.prepareStatement( sqlStmt );
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			list = new ArrayList();
			while (rs.next()) {
				long id = rs.getLong(1);
				int index = 1;
				// skip the route transaction type id column
				index++;
				routetranstypereasoncode = new RouteTransTypeReasonCode(id);
				// Starting from index 2, reads advance as 2 reason code ID, 3 user, 4 timestamp, 5
				// code, 6 description.
				routetranstypereasoncode.setReasonCode(new ReasonCode(rs.getLong(index++)));
				routetranstypereasoncode.setSystemUserID(rs.getLong(index++));
				routetranstypereasoncode.setTimestamp(rs.getTimestamp(index++));
                // This relies on the ReasonCode object set just above, so setReasonCode must come
                // first.
                routetranstypereasoncode.getReasonCode().setCode(rs.getString(index++));
                /* description */
                ArrayList allDescriptions = new ArrayList();
                // Only one description, in the current language, is stored, and setAllDescriptions
                // replaces any list already on the reason code.
                allDescriptions.add(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                routetranstypereasoncode.getReasonCode().setAllDescriptions(allDescriptions);
				list.add(routetranstypereasoncode);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return list;
	}

	@Override
	public void load(RouteTransTypeReasonCode po) throws ServerArchipelException {
		int index = 1;
		RouteTransTypeReasonCode routetranstypereasoncode = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement( LOAD );
				stmt.setLong(1, routetranstypereasoncode.getID());
			index++;
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 2; // exclude route transaction type Id
				routetranstypereasoncode.setReasonCode(new ReasonCode(rs.getLong(index++)));
				routetranstypereasoncode.setSystemUserID(rs.getLong(index++));
				routetranstypereasoncode.setTimestamp(rs.getTimestamp(index++));
			} else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * creating a new RouteTransTypeReasonCode in data base in case of (createOperation == true) or
	 * store a RouteTransTypeReasonCode in the database in case of (createOperation == false)
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID,
			boolean createOperation) throws SQLException {
		long id = 0;
		RouteTransTypeReasonCode routetranstypereasoncode = (RouteTransTypeReasonCode) po;
		int rows = 0;

		// parameter indexing in SQL where columns have the same order as in DB
		int index = 1;
		// An insert binds values in the column order of getSQLInsert (type, reason code, user,
		// timestamp). An update binds the SET values first and then the two key columns, matching
		// getSQLUpdate. Both modes stamp the current time.
		if (createOperation) {
			stmt.setLong(index++, parentID);
			stmt.setLong(index++, routetranstypereasoncode.getReasonCode().getID());
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		} else {
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, parentID);
			stmt.setLong(index++, routetranstypereasoncode.getReasonCode().getID());
		}
		rows = stmt.executeUpdate();

		// Only an update that matches no row is reported as NO_DATA_FOUND; the row count of an
		// insert is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		// id stays 0 in both modes, so create returns 0.
		return id;
	}

	/**
	 * Delegates with createOperation true, so stmt must have been prepared from the insert text.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, RouteTransTypeReasonCode po, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	/**
	 * Delegates with createOperation false, so stmt must have been prepared from the update text,
	 * whose last two placeholders are the key.
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, RouteTransTypeReasonCode po, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	/**
	 * Returns -1 for any object; the cast has no other effect.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		RouteTransTypeReasonCode routetranstypereasoncode = (RouteTransTypeReasonCode) po;
		return -1;
	}

	@Override
	public String getErrorMessage(PersistentObject po) {
		RouteTransTypeReasonCode routetranstypereasoncode = (RouteTransTypeReasonCode) po;
		return routetranstypereasoncode.toString();
	}

	/**
	 * Binds the type ID from parentID and the reason code ID of po. If no row is deleted,
	 * NO_DATA_FOUND is raised, so removing a link that does not exist fails.
	 */
	@Override
	protected void remove(PreparedStatement stmt, long parentID, RouteTransTypeReasonCode po) throws SQLException {
		RouteTransTypeReasonCode routeTransTypeReasonCode = po;
		stmt.setLong(1, parentID);
		stmt.setLong(2, routeTransTypeReasonCode.getReasonCode().getID());
		// Execute the SQL that deletes the object	
		int result = stmt.executeUpdate();
		
		if (result < 1)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/* ********************************************************************* */
	/* *********************Privates SQL definitions ********* */

	private static String getSQLSelectAll() {
		// Uses the same join as loadAll but has no description column.
		return " select rttrc.ROUTETRANSACTIONTYPE_ID,\n" 
				+ "       rttrc.REASONCODE_ID,\n"
					+ "       rttrc.SYSTEMUSER_ID,\n" 
					+ "       rttrc.TIMESTAMP,\n"
					+ "       rc.code\n" 
					+ "  from ROUTETRANSTYPEREASONCODE rttrc, REASONCODE rc\n" 
					+ " where rttrc.ROUTETRANSACTIONTYPE_ID = ?\n" 
					+ "   and rttrc.reasoncode_id = rc.reasoncode_id\n ";
	}

	private static String getSQLSelectOneRecord() {
		/*ONLY ONE STATEMENT*/
		return " select ROUTETRANSACTIONTYPE_ID, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP "
				+ " from ROUTETRANSTYPEREASONCODE " + " where ROUTETRANSACTIONTYPE_ID = ? ";
	}

	/**
	 * The four values are bound by createOrStore in the listed column order.
	 */
	private static String getSQLInsert() {
		/* can be only one statement */
		return " insert into ROUTETRANSTYPEREASONCODE " + " (ROUTETRANSACTIONTYPE_ID, REASONCODE_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP )" + " values ( " + getParams(4) + " )";
	}

	/**
	 * The SET placeholders come before the key placeholders, which is why the update branch binds
	 * user and timestamp first.
	 */
	private static String getSQLUpdate() {
		/* can be only one statement */
		return " update ROUTETRANSTYPEREASONCODE " 
				+ " " + "set "
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where ROUTETRANSACTIONTYPE_ID = ? and REASONCODE_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from ROUTETRANSTYPEREASONCODE where Routetransactiontype_Id = ? and Reasoncode_Id = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP " + "from ROUTETRANSTYPEREASONCODE " + "where null "
				+ "for update ";
	}

	/**
	 * Picks a filter on REASONCODE by range of routeTransactionType_ID, then appends
	 * exporttohandheld = 'Y' in every case. For example, 305 falls in 300–307, so only garment
	 * reasons are returned, and 310 gives inventorytrigger 10. A type such as 803 matches no
	 * branch, keeps where 1 = 1, and gets only the export filter.
	 */
	@Override
	public ArrayList getAvailableReasonCodesForRouteTrans(long routeTransactionType_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ReasonCode reasonCodeObj;
		ArrayList list = null;
        String sqlStmt = null;
        // The default where 1 = 1 lets the export condition be appended with and even when no
        // branch matches.
        String sqlWhere = " where 1 = 1 ";
        String sqlReasonCodeTypeWhere = null;
		try {
			sqlStmt = " select rc.REASONCODE_ID, \n" + "       rc.code, \n"
					+ getCFsDescriptionSubSelect("RC.REASONCODE_ID", "REASONCODE", String.valueOf(getSession()
					.getCurrentLanguage().getID())) + "  from REASONCODE rc\n";

			/* adding different where depends on the routeTransactionType */
			if (routeTransactionType_ID >= 701L
					&& routeTransactionType_ID <= 702L) {
                sqlWhere = " where  rc.invoiceadjustment = 2 and rc.affectscurrentinvoice = 'Y' ";
			} else if (routeTransactionType_ID >= 300L
					&& routeTransactionType_ID <= 307L){
					sqlWhere = "  where ( rc.garmentreason = 'Y' )\n" ;
			}else if(routeTransactionType_ID >= 308L 
					&& routeTransactionType_ID <= 309L){
				sqlWhere = " where rc.inventorytrigger in (1,2,3,5) ";
			}
			else if (routeTransactionType_ID == 310L){
			    sqlWhere = " where rc.inventorytrigger = 10";
			}
			// Scan Garment
			else if (isRouteTransactionTypeScanGarment(routeTransactionType_ID)){
				 sqlWhere = " where rc.inventorytrigger = 6";
			}
			// This is added after the branch choice, whichever branch matched. The query has no
			// placeholders, so nothing is bound.
			sqlReasonCodeTypeWhere = " and rc.exporttohandheld = 'Y' ";
			sqlWhere = sqlWhere + sqlReasonCodeTypeWhere;
			sqlStmt = sqlStmt + sqlWhere;
			stmt = con.prepareStatement( sqlStmt );
			rs = stmt.executeQuery();
			list = new ArrayList();
			while (rs.next()) {
				int index = 1;
				reasonCodeObj = new ReasonCode(rs.getLong(index++));
				reasonCodeObj.setCode(rs.getString(index++));
				ArrayList allDescriptions = new ArrayList();
	            allDescriptions.add(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
	            reasonCodeObj.setAllDescriptions(allDescriptions);
				list.add(reasonCodeObj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return list;
	}
	/**
	 * True only for 801, 805, 806 and 807; other values in the 800s, such as 802, fall through to
	 * the default filter.
	 */
	private boolean isRouteTransactionTypeScanGarment(long routeTransactionType_ID) {
		if (routeTransactionType_ID == 801L) 	 
			return true;
		if (routeTransactionType_ID == 805L) 
			return true; 
		if (routeTransactionType_ID == 806L)
			return true;
		if (routeTransactionType_ID == 807L) 
			return true; 		
		return false;
	}
	/**
	 * A positive ID joins through the link table and binds one parameter. Zero or a negative ID
	 * selects all reason codes, and the bind is skipped so that the bound parameters match the
	 * text that has no placeholder.
	 */
	@Override
	public ArrayList getReasonCodesForSpecificRouteTransactionType(long routeTransactionType_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ReasonCode reasonCodeObj;
		ArrayList list = null;
		String sqlStmt = null;

		try {
		    if (routeTransactionType_ID > 0)
			    sqlStmt = "select rc.reasoncode_id, rc.code, "
			            + getCFsDescriptionSubSelect("RC.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())) 
			            + "  from routetranstypereasoncode rtr,\n"
						+ "       reasoncode               rc,\n"
						+ "       routetransactiontype     rtt\n"
						+ " where rtr.reasoncode_id = rc.reasoncode_id\n"
						+ "   and rtr.routetransactiontype_id = rtt.routetransactiontype_id\n"
						+ "   and rtt.routetransactiontype_id = ?\n";
		    else
		        sqlStmt = "select rc.reasoncode_id, rc.code, "
                    + getCFsDescriptionSubSelect("RC.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())) 
                    + " from reasoncode rc\n";
			
			stmt = con.prepareStatement( sqlStmt );			

		    if (routeTransactionType_ID > 0)
		        stmt.setLong(1, routeTransactionType_ID);

	        rs = stmt.executeQuery();
			list = new ArrayList();
			while (rs.next()) {
				int index = 1;
				reasonCodeObj = new ReasonCode(rs.getLong(index++));
				reasonCodeObj.setCode(rs.getString(index++));
				// addDescription adds to the reason code's descriptions rather than replacing the
				// list, which is how this method differs from the others.
				reasonCodeObj.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				list.add(reasonCodeObj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return list;
	}
	/* E-SERVICES RA */
	@Override
	public ArrayList<TransactionTypeReasonDTO> getAllTransTypeReasonCodesForRA()
			throws ServerArchipelException {
		// Returns every link row as a DTO holding only the type ID and reason code ID, with no
		// join and no language. Only SQLException is caught here; it is passed to the handler and
		// null is returned.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<TransactionTypeReasonDTO> list = null;
		String sqlStatement = null;
		try{
			sqlStatement = "select t.routetransactiontype_id, t.reasoncode_id\n" 
			                + "  from routetranstypereasoncode t";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			// The fetch size serves only as the initial capacity, and the list grows as rows are
			// added.
			list = new ArrayList<TransactionTypeReasonDTO>(rs.getFetchSize());
			while(rs.next()){
				TransactionTypeReasonDTO ttDTO = new TransactionTypeReasonDTO();
				ttDTO.setTransactionType_ID(rs.getLong(1));
				ttDTO.setReasonCode_id(rs.getLong(2));
				
				list.add(ttDTO);
			}
			
		}catch (SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
		return list;
		
	}
}
