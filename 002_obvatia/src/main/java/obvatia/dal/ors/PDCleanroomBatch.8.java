package obvatia.dal.ors;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> implements IPDCleanroomBatch {

	private IPDSizeDefinition pdSizeDefinition;

	@Override
	public void updateCleanroomBatchStatusBackToDried (List<Long> cleanroomBatchIDList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
				return;
			}
			String list = argumentsListForStatusUpdate(cleanroomBatchIDList);
			// The IN list is built from the size of the ID list, so the statement text differs per
			// list length; the placeholders after the four fixed ones are bound by
			// setParametersforPreviousStatus in list order.
			String sqlStatement = new StringBuilder()
										.append(" UPDATE CLEANROOMBATCH CB")
										.append("   SET CB.FOLDEDDATE = NULL, CB.BATCHSTATUS = ?, CB.FOLDEDUSER_ID = NULL, ")
										.append(" CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
										.append(" WHERE ")
										.append(" CB.CLEANROOMBATCH_ID in ( ")
										.append(list).append(" )").toString();
			stmt = con.prepareStatement(sqlStatement);
			// status 5: dried
			setParametersforPreviousStatus(cleanroomBatchIDList, stmt, 5);
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateCleanroomBatchStatusBackToOpen (List<Long> cleanroomBatchIDList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
				return;
			}
			String list = argumentsListForStatusUpdate(cleanroomBatchIDList);
			String sqlStatement = new StringBuilder()
										.append(" UPDATE CLEANROOMBATCH CB")
										.append("   SET CB.CLOSINGDATE = NULL, CB.BATCHSTATUS = ?, CB.CLOSINGUSER_ID = NULL, ")
										.append(" CB.CLOSINGEMPLOYEE_ID = NULL, ")
										.append(" CB.CLOSINGWORKSTATION_ID = NULL, ")
										.append(" CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
										.append(" WHERE ")
										.append(" CB.CLEANROOMBATCH_ID in ( ")
										.append(list).append(" )").toString();
			stmt = con.prepareStatement(sqlStatement);
			// status 0: open
			setParametersforPreviousStatus(cleanroomBatchIDList, stmt, 0);
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Binds the four SET placeholders shared by both status rollbacks (status, workstation,
	 * timestamp, user) and then one ID per list element, in the same order as the IN list. The
	 * statement must have exactly 4 + list size placeholders or binding fails.
	 */
	private void setParametersforPreviousStatus(List<Long> cleanroomBatchIDList, PreparedStatement stmt,
						    int status) throws SQLException {

		// JDBC parameters are 1-based, so the first bound value is the batch status at index 1.
		int index = 1;
		stmt.setInt(index++, status);
		stmt.setLong(index++, getSession().getWorkstationID());
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, getSession().getSysUserProfile().getID());
		for (Long cleanroomBatchID : cleanroomBatchIDList) {
			stmt.setLong(index++, cleanroomBatchID);
		}
	}

	@Override
	public void updateRepairBatch (long cleanroomBatchID, boolean isRepairBatch) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE CLEANROOMBATCH CB"
										+ "   SET CB.REPAIRBATCH = ?, "
										+ " CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? "
										+ " WHERE  CB.CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// REPAIRBATCH holds "Y" or "N"; the soil count date query leaves out batches marked
			// "Y".
			stmt.setString(index++, (isRepairBatch == true) ? "Y" : "N");
			stmt.setLong(index++, getSession().getWorkstationID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatchID);
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateBatchWhenReopen (long cleanroomBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " update CLEANROOMBATCH CB " + "   set " + "CB.BATCHSTATUS               = ?, "
								  + "       CB.CLOSINGUSER_ID            = ?, "
								  + "       CB.CLOSINGWORKSTATION_ID     = ?, "
								  + "       CB.CLOSINGEMPLOYEE_ID        = ?, "
								  + "       CB.LASTUPDATEDWORKSTATION_ID = ?, "
								  + "\t\t\t\tCB.TIMESTAMP                 = ?, "
								  + "\t\t\t\tCB.SYSTEMUSER_ID             = ? "
								  + " where CB.CLEANROOMBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Status 0 reopens the batch, and the closing user, workstation and employee are
			// cleared with typed NULLs.
			stmt.setLong(index++, 0L);
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setLong(index++, getSession().getWorkstationID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatchID);
			stmt.executeUpdate();
		} catch (SQLException e) {

			ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(stmt);

		}
	}

	/**
	 * Returns false as soon as any batch item or any soil count line has a washing process that is
	 * neither the given one nor an accepted alternative of it. A washingProcessID of zero or less
	 * compares against the batch's own washing process instead of a bound value.
	 */
	@Override
	public boolean validateWashingProcessForBatchItems (long cleanroomBatchID, long washingProcessID)
																									throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// check items first
			String sqlStatement = new StringBuilder()
										  .append("select CBC.UNIQUEITEM_ID ")
										  .append(" from ")
										  .append(" CLEANROOMBATCHCONTENT  CBC, ")
										  .append("\t\t\tUNIQUEITEM             UI, ")
										  .append("\t\t\tPRODUCTLISTPERCUSTOMER PLPC, ")
										  .append("\t\t\tPRODUCT                P, ")
										  .append("\t\t\tCLEANROOMBATCHCUSTOMER CBCUST, ")
										  .append("\t\t\tDISTRIBUTIONPOINT DP, ")
										  .append("\t\t\t\tDEPARTMENT        D,  ")
										  .append("\t\t\tCLEANROOMBATCH    CB ")
										  .append(" where CBC.CLEANROOMBATCH_ID = ?  ")
										  .append("\tand CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ")
										  .append("\tand CBC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID")
										  .append("\t\tand UI.PRODUCT_ID = PLPC.PRODUCT_ID ")
										  .append("\tand P.PRODUCT_ID = PLPC.PRODUCT_ID  ")
										  .append(" and CBCUST.CLEANROOMBATCHCUSTOMER_ID = CBC.CLEANROOMBATCHCUSTOMER_ID ")
										  .append("\t\tand CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID ")
										  .append("\t\tand DP.DEPARTMENT_ID = D.DEPARTMENT_ID ")
										  .append("\t\tand D.CUSTOMER_ID= PLPC.CUSTOMER_ID ")
										  .append(" \tand (UI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID ")
										  .append("or PLPC.SIZEDEFINITION_ID = ?) ")
										  .append("\tand UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID ")
										  .append(" \tand ((NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) != ")
										  .append((washingProcessID > 0) ? "?)" : "CB.WASHINGPROCESS_ID)")
										  .append(" ")
										  .append("\tand ").append((washingProcessID > 0) ? "?"
																											: "CB.WASHINGPROCESS_ID")
										  .append(" not in")
										  .append(" \t(select WPA.WASHINGPROCESS_ID")
										  .append("   \tfrom WASHINGPROCESSALTERNATIVE WPA")
										  .append("  \t\twhere WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)))")
										  .toString();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, cleanroomBatchID);
			// A product list row whose size definition equals this ID matches every size, so it
			// covers items of any size.
			stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
			// With a positive washingProcessID there are two extra placeholders: the inequality
			// and the NOT IN operand, bound in that order.
			if (washingProcessID > 0) {
				stmt.setLong(index++, washingProcessID);
				stmt.setLong(index++, washingProcessID);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return false;
			}
			// check soil counts then
			DbUtils.close(rs, stmt);
			sqlStatement = new StringBuilder()
								 .append("select CBC.CLEANROOMBATCHCOUNTCONTENT_ID ")
								 .append(" from ")
								 .append(" CLEANROOMBATCHCOUNTCONTENT  CBC, ")
								 .append("\t\t\tPRODUCTLISTPERCUSTOMER PLPC, ")
								 .append("\t\t\tPRODUCT                P, ")
								 .append("\t\t\tCLEANROOMBATCHCUSTOMER CBCUST, ")
								 .append("\t\t\tDISTRIBUTIONPOINT DP, ")
								 .append("\t\t\t\tDEPARTMENT        D,  ")
								 .append("\t\t\tCLEANROOMBATCH    CB ")
								 .append(" where CB.CLEANROOMBATCH_ID = ?")
								 .append("\t\tand CBC.PRODUCT_LINK_ID = PLPC.PRODUCT_ID ")
								 .append("\tand P.PRODUCT_ID = PLPC.PRODUCT_ID  ")
								 .append(" and CBCUST.CLEANROOMBATCHCUSTOMER_ID = CBC.CLEANROOMBATCHCUSTOMER_ID ")
								 .append("  \tand CBCUST.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID")
								 .append("\t\tand CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID ")
								 .append("\t\tand DP.DEPARTMENT_ID = D.DEPARTMENT_ID ")
								 .append("\t\tand D.CUSTOMER_ID= PLPC.CUSTOMER_ID ")
								 .append(" \tand (CBC.SIZEDEFINITION_LINK_ID = PLPC.SIZEDEFINITION_ID ")
								 .append("or PLPC.SIZEDEFINITION_ID = ?) ")
								 .append("\tand CBC.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID ")
								 .append(" \tand ((NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) != ")
								 .append((washingProcessID > 0) ? "?)" : "CB.WASHINGPROCESS_ID)")
								 .append(" ")
								 .append("\tand ").append((washingProcessID > 0) ? "?" : "CB.WASHINGPROCESS_ID")
								 .append(" not in")
								 .append(" \t(select WPA.WASHINGPROCESS_ID")
								 .append("   \tfrom WASHINGPROCESSALTERNATIVE WPA")
								 .append("  \t\twhere WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)))")
								 .toString();
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, cleanroomBatchID);
			stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
			if (washingProcessID > 0) {
				stmt.setLong(index++, washingProcessID);
				stmt.setLong(index++, washingProcessID);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return false;
			}
			// Both checks returned no rows, so every item and count fits the washing process.
			return true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Only reached when a SQLException was passed to the handler and it did not rethrow; the
		// result is then true.
		return true;
	}

	@Override
	public long getNumber (long cleanroomBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long number = 0;
		try {
			String sqlStatement = "select CLEANROOMBATCHNUMBER  "
										  + " from CLEANROOMBATCH "
										  + " where CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				number = rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return number;
	}

	public void deleteDeliveryVariations (long cleanroomBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " DELETE FROM DELIVERYVARIATIONS DV "
										+ " where DV.CLEANROOMBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the number of another batch in which the item was already outscanned, or -1 when
	 * there is none. Batches with status 2 or 3 are ignored, and the batch given as
	 * cleanroomBatchID is excluded.
	 */
	@Override
	public long isItemOutscanedInOtherBatch (long uisiId, long cleanroomBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CB.CLEANROOMBATCHNUMBER  "
										  + " from CLEANROOMBATCHCONTENT CRBC, CLEANROOMBATCH CB "
										  + " where CRBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID  "
										  + "  and CRBC.CLEANROOMBATCH_ID <> ?  "
										  + "  and CRBC.UNIQUEITEM_ID = ?  "
										  + "  and CB.BATCHSTATUS <> ?  "
										  + "  and CB.BATCHSTATUS <> ? "
										  + "\t  and CRBC.OUTSCANRECORD_ID IS NOT NULL";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			stmt.setLong(2, uisiId);
			stmt.setLong(3, 2L);
			stmt.setLong(4, 3L);
			rs = stmt.executeQuery();
			// Only the first matching row is used; if the item was outscanned in several batches,
			// the one returned depends on the database row order.
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Returns one entry per content row, so a batch that holds the item more than once shows up
	 * more than once; the list is empty when no rows match.
	 */
	@Override
	public List<CleanroomBatch> getCleanroomBatchForUniqueItem (long uisiId)
			                                                                        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatch> cleanroomBatchList = new ArrayList<CleanroomBatch>();
		try {
			String sqlStatement = "select CB.CLEANROOMBATCH_ID, CB.BATCHSTATUS  "
										  + " from CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC "
										  + " where  "
										  + "  CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID  "
										  + "  and CBC.UNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uisiId);
			rs = stmt.executeQuery();
			// The index is reset for every row because each row's columns are read from 1 again.
			int index = 1;
			while (rs.next()) {
				index = 1;
				CleanroomBatch cleanroomBatch = new CleanroomBatch(rs.getLong(index++));
				cleanroomBatch.setBatchStatus(rs.getInt(index++));
				cleanroomBatchList.add(cleanroomBatch);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cleanroomBatchList;
	}

	@Override
	public List<CleanroomBatch> getCleanroomBatchForRaggedItem (long raggedItemID)
																																						 throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatch> cleanroomBatchList = new ArrayList<CleanroomBatch>();
		try {
			String sqlStatement = "select CB.CLEANROOMBATCH_ID, CB.BATCHSTATUS  "
										  + " from CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC "
										  + " where  "
										  + "  CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID  "
										  + "  and CBC.RAGGEDITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, raggedItemID);
			rs = stmt.executeQuery();
			int index = 1;
			while (rs.next()) {
				index = 1;
				CleanroomBatch cleanroomBatch = new CleanroomBatch(rs.getLong(index++));
				cleanroomBatch.setBatchStatus(rs.getInt(index++));
				cleanroomBatchList.add(cleanroomBatch);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cleanroomBatchList;
	}

	@Override
	public CleanroomBatch getCleanroomBatchIDAndStatusByNumber (long cleanroomBatchNumber, long buID)
			                                                                                              throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CleanroomBatch cb = null;
		String sqlStatement = null;
		try {
			sqlStatement = "\tSELECT CRB.CLEANROOMBATCH_ID, CRB.BATCHSTATUS "
						+ "\tFROM CLEANROOMBATCH CRB  "
										+ "WHERE CRB.CLEANROOMBATCHNUMBER = ? and CRB.BUSINESSUNIT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchNumber);
			stmt.setLong(2, buID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				cb = new CleanroomBatch(rs.getLong(1));
				cb.setBatchStatus(rs.getInt(2));
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cb;
	}

	/**
	 * Returns the latest soil count date for the distribution point among this business unit's
	 * non-repair batches created today, or null when there is none. The NOT EXISTS subquery keeps
	 * only counts with no later count date, so several rows can share that latest date and only
	 * the first is read.
	 */
	@Override
	public Date getMaxSoilCountDateForCleanRoomBatch (long businessUnitID, long dpID)
			                                                                                 throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date countDate = null;
		try {
			String sqlStatement = "select sc.countdate\n"
										  + "  FROM CLEANROOMBATCHCOUNTCONTENT CBCC,\n"
										  + "       cleanroombatchcustomer     cbc,\n"
										  + "       cleanroombatch             cb,\n"
										  + "       soilcount                  sc\n"
										  + " where cbcc.cleanroombatchcustomer_id = cbc.cleanroombatchcustomer_id\n"
										  + "   and cb.cleanroombatch_id = cbc.cleanroombatch_id\n"
										  + "   and cb.businessunit_id = ?\n"
										  + "   and trunc(cb.creationdate) = trunc(sysdate)\n"
										  + "   and cbcc.soilcount_id = sc.soilcount_id\n"
										  + "   and sc.distributionpoint_link_id = ?\n"
										  + "   and cb.repairbatch <> 'Y'\n"
										  + "   and not exists\n"
										  + " (select 1\n"
										  + "          from CLEANROOMBATCHCOUNTCONTENT CBCC2,\n"
										  + "               cleanroombatchcustomer     cbc2,\n"
										  + "               cleanroombatch             cb2,\n"
										  + "               soilcount                  sc2\n"
										  + "         where cbcc2.cleanroombatchcustomer_id =\n"
										  + "               cbc2.cleanroombatchcustomer_id\n"
										  + "           and cb2.cleanroombatch_id = cbc2.cleanroombatch_id\n"
										  + "           and cb2.businessunit_id = cb.businessunit_id\n"
										  + "           and trunc(cb2.creationdate) = trunc(sysdate)\n"
										  + "           and cbcc2.soilcount_id = sc2.soilcount_id\n"
										  + "           and sc2.distributionpoint_link_id = sc.distributionpoint_link_id\n"
										  + "           and cb2.repairbatch <> 'Y'\n"
										  + "           and sc2.countdate > sc.countdate)";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index++, dpID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				countDate = rs.getDate(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return countDate;
	}
}
