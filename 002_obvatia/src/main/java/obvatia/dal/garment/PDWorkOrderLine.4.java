package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.Modification;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine
{

	
	private final static String ADD_MODIFICATION 	= "insert into WORKORDERLINEMODIFICATION( WORKORDERLINE_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ") ";


	/**
	 * Binds every column of a work order line in a fixed order that must match the placeholders of
	 * the statement passed in. Adding or moving a column means changing both in step. Returns the
	 * new ID on create and 0 on store.
	 */
	@Override
	public long createOrStore(PreparedStatement stmt,
	                             long parentID,
	                             PersistentObject po,
	                             long sysUserID,
	                             boolean createOperation) throws SQLException
	{

		long id = 0;
		int index=1;
		WorkOrderLine workorderline = (WorkOrderLine) po;

		// The ID is taken from the table's sequence before any binding and written back to the
		// object, so the caller sees the key even if the insert later fails.
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(),"WORKORDERLINE");
			} catch (Exception ex) {
			  // Any failure while fetching the next ID is turned into an SQLException so callers
			  // only deal with SQL errors here.
			  throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			stmt.setLong(index++, id);
			po.setID(id);
		}

		stmt.setLong(index++, parentID);
		stmt.setLong(index++, workorderline.getProduct().getID());
		stmt.setLong(index++, workorderline.getSizeDefinition().getID());
		stmt.setLong(index++, workorderline.getFinishingMethod().getID());
		stmt.setLong(index++, workorderline.getRequestedGrade().getID());

		// Optional references are written as NUMERIC NULL when absent; the same pattern repeats
		// for each nullable foreign key below.
		if (workorderline.getReasonCode() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getReasonCode().getID());
		}

		stmt.setInt(index++, workorderline.getQuantityOrdered());
		stmt.setDate(index++, workorderline.getCompletionDate());
		// Booleans are stored as the single characters "Y" and "N".
		stmt.setString(index++, (workorderline.isCodeUniquely()) ? "Y" : "N");
		stmt.setString(index++, workorderline.getInstructions());
		stmt.setInt(index++, workorderline.getQuantityFilled());
		stmt.setInt(index++, workorderline.getQuantityPendingOrder());
		stmt.setInt(index++, workorderline.getQuantityCancelled());
		stmt.setLong(index++, sysUserID);
		// Each save stamps the current server time together with the caller's user ID.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (workorderline.getPurchaseOrderLine() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getPurchaseOrderLine().getID());
		}

		if (workorderline.getEmblemTemplate() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getEmblemTemplate().getID());
		}

		stmt.setInt(index++, workorderline.getQuantityPicked());
		stmt.setDate(index++, workorderline.getExpectedDate());
		stmt.setInt(index++, workorderline.getQuantitySubstitute());
		stmt.setDouble(index++, workorderline.getSalesPrice());
		stmt.setInt(index++, workorderline.getQuantityToBeCredited());
		stmt.setInt(index++, workorderline.getQuantityReturned());
		stmt.setDate(index++, workorderline.getSLADeliveryDate());
		stmt.setInt(index++, workorderline.getWearerGarmentBudgetValue());
		stmt.setDouble(index++, workorderline.getDiscount());
		stmt.setString(index++, (workorderline.isSalesItem()) ? "Y" : "N");
		stmt.setString(index++, (workorderline.isStartService()) ? "Y" : "N");
		stmt.setString(index++, (workorderline.isToBeMounted()) ? "Y" : "N");
		stmt.setInt(index++, workorderline.getQtyFirstDelivery());
		stmt.setInt(index++, workorderline.getQtyMounted());

		if (workorderline.getRentalQuantityAdjustment() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getRentalQuantityAdjustment().getID());
		}

		if (workorderline.getSalesEmployee1() != null) {
			stmt.setLong(index++, workorderline.getSalesEmployee1().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (workorderline.getSalesEmployee2() != null) {
			stmt.setLong(index++, workorderline.getSalesEmployee2().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}


		stmt.setLong(index++, workorderline.getReplaceOption());


		if (workorderline.getOldWearerInventory() != null) {
			stmt.setLong(index++, workorderline.getOldWearerInventory().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, workorderline.getAvailability());
		stmt.setInt(index++, workorderline.getSalesPriceOrigin());
		stmt.setInt(index++, workorderline.getManualPriceChange());
		stmt.setInt(index++, workorderline.getQuantityPhaseIn());

		if (workorderline.getPhaseInWearerInventory() != null) {
			stmt.setLong(index++, workorderline.getPhaseInWearerInventory().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, workorderline.getExecutedBy());

		if (workorderline.getDefaultSupplier() != null) {
			stmt.setLong(index++, workorderline.getDefaultSupplier().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, workorderline.getInitialIssued());
		stmt.setInt(index++, workorderline.getPrewash());
		stmt.setDate(index++, workorderline.getInternalShippingDate());

		// Zero or negative sequence numbers are stored as NULL, so 0 never reaches the column; a
		// value of 3 is stored as 3.
		if(workorderline.getReplenishmentSequenceNumber() > 0) {
			stmt.setInt(index++,workorderline.getReplenishmentSequenceNumber());
		} else {
			stmt.setNull(index++,Types.NUMERIC);
		}

		if(workorderline.getPolSequenceNumber() > 0) {
			stmt.setInt(index++,workorderline.getPolSequenceNumber());
		} else {
			stmt.setNull(index++,Types.NUMERIC);
		}
		
		stmt.setDate(index++, workorderline.getStartRentDate());

		stmt.setInt(index++, workorderline.getApprovalStatus());

		// On update the line's own ID is bound last, after all column values, to fill the WHERE
		// placeholder; on create it was bound first as the new key.
		if(!createOperation) {
			stmt.setLong(index++,po.getID());
		}
		// An update that matched no row is reported as NO_DATA_FOUND so a stale or deleted line is
		// not treated as saved; a create never checks the row count.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
		  throw new  SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return id;
	}

	@Override
	public long create(PreparedStatement stmt,
	                      long parentID,
	                      WorkOrderLine po,
	                      long sysUserID) throws SQLException
	{
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt,
	                     long parentID,
	                     WorkOrderLine po,
	                     long sysUserID) throws SQLException
	{
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	/**
	 * The parent key of a line is the ID of its work order; the line must have a work order set.
	 */
	@Override
	public long getParentID(PersistentObject po)
	{
		WorkOrderLine workorderline = (WorkOrderLine) po;
		return workorderline.getWorkOrder().getID();
	}

	@Override
	public String getErrorMessage(PersistentObject po)
	{
		WorkOrderLine workorderline = (WorkOrderLine) po;
		return workorderline.toString();

	}


	/**
	 * Loads the modifications of one line joined with their modification code and executor.
	 * Returns an empty list when there are none and null when loading failed, so callers must
	 * handle both.
	 */
	@Override
	public ArrayList loadAllModifications(long workOrderLineID)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList all;
		try {
			stmtLoadAll = con.prepareStatement(
			        "select W.WORKORDERLINE_ID, W.MODIFICATION_ID, W.SEQUENCENUMBER, W.SYSTEMUSER_ID, W.TIMESTAMP, M.EXECUTEDBY, M.CODE " +
			                "from WORKORDERLINEMODIFICATION W, MODIFICATION M " +
			                "where W.WORKORDERLINE_ID = ? " +
			                        "AND W.MODIFICATION_ID = M.MODIFICATION_ID");
			stmtLoadAll.setLong(1, workOrderLineID);
			rs = stmtLoadAll.executeQuery();
			all = new ArrayList();

			WorkOrderLineModification pmg;
			while (rs.next()) {
				pmg = new WorkOrderLineModification(rs.getLong(2));
				genericLoadInfo(pmg, Modification.class);
				pmg.setSequenceNumber(rs.getShort(3));
				pmg.setSystemUserID(rs.getLong(4));
				pmg.setTimestamp(rs.getTimestamp(5));
				pmg.setExecutedBy(rs.getInt(6));
				pmg.setCode(rs.getString(7));
				all.add(pmg);
			}
		} catch (Exception sqle) {

				ExceptionHandlerServer.handle(sqle);
            // Null here, after the handler, signals failure as distinct from an empty result.
            return null;
		} finally {
			try
			{
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (SQLException sqle)
			{
				ExceptionHandlerServer.handleWithLogOnly(sqle,"");
			}
		}
		return all;
	}

	/**
	 * Inserts one modification row for a line, stamped with the current user and time.
	 */
	@Override
	public void createWorkOrderLineModification(long workOrderLineId, short sequenceNumber,
	                                            long modificationId) throws ServerArchipelException
	{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = ADD_MODIFICATION;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderLineId);
			stmt.setLong(idx++, modificationId);
			stmt.setShort(idx++, sequenceNumber);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

			stmt.execute();

		} catch (Exception sqle)
		{

  			ExceptionHandlerServer.handle(sqle);
			return;
		} finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Rewrites the modification at a given sequence number of a line. If no row has that line and
	 * sequence number nothing is changed and no error is raised.
	 */
	@Override
	public void updateWorkOrderLineModification(long workOrderLineId, short sequenceNumber,
	                                            long modificationId) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "UPDATE workorderlinemodification wolm \n" +
			                              "SET wolm.modification_id = ?, wolm.systemuser_id = ?, wolm.timestamp = ?\n" +
			                              "WHERE wolm.workorderline_id = ? AND wolm.sequencenumber = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, modificationId);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

			stmt.setLong(idx++, workOrderLineId);
			stmt.setShort(idx++, sequenceNumber);

			stmt.executeUpdate();

		} catch (Exception sqle)
		{

				ExceptionHandlerServer.handle(sqle);

			return;
		} finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Looks up one modification by line and sequence number. Returns null when no row matches or
	 * when the query fails.
	 */
	@Override
	public WorkOrderLineModification getUniqueWorkOrderLineModification(long workOrderLineId,
	                                                                    short sequenceNumber)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLineModification workOrderLineModification = null;
		try {
			String sqlStatement = "SELECT wolm.modification_id, wolm.systemuser_id, wolm.timestamp \n" +
			                         	"FROM Workorderlinemodification wolm \n" +
			                        	"WHERE wolm.workorderline_id = ? \n" +
				                        "      AND wolm.sequencenumber = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderLineId);
			stmt.setShort(idx++, sequenceNumber);

			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				workOrderLineModification = new WorkOrderLineModification(rs.getLong(idx++));
				workOrderLineModification.setSequenceNumber(sequenceNumber);
				workOrderLineModification.setSystemUserID(rs.getLong(idx++));
				workOrderLineModification.setTimestamp(rs.getTimestamp(idx++));
				// The flag is set only on objects actually read from the database.
				workOrderLineModification.setDbFlag('X');
			}
		} catch (Exception sqle)
		{
				ExceptionHandlerServer.handle(sqle);
		} finally
		{
			DbUtils.close(rs,stmt);
		}

		return workOrderLineModification;
	}

	/**
	 * Replaces the modification set of a line: every existing row is deleted first, then the list
	 * is inserted again. A null or empty list therefore leaves the line with no modifications at
	 * all.
	 */
	@Override
	public void storeAllModifications(long workOrderLineID, ArrayList allModifications) throws ServerArchipelException
	{
		Timestamp sysDate;
		Connection con;
		long sysUserID;
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtRemove = null;
		sysDate = new Timestamp(System.currentTimeMillis());
		con = Transaction.getConnection();
		sysUserID = getSysUserID();
		try
		{
			stmtCreate = con.prepareStatement(ADD_MODIFICATION);
			stmtRemove = con.prepareStatement(
			        "delete from WORKORDERLINEMODIFICATION where WORKORDERLINE_ID = ?");

			stmtRemove.setLong(1, workOrderLineID);
			stmtRemove.execute();

			// This return happens after the delete, so an empty list still clears the existing
			// rows.
			if (allModifications == null || allModifications.size()<1) return;

				WorkOrderLineModification pmg;
				Iterator it = allModifications.iterator();
				while (it.hasNext()) {
					pmg = (WorkOrderLineModification) it.next();

					// Null entries in the list are skipped instead of failing the whole save.
					if (pmg!=null){
						stmtCreate.setLong(1, workOrderLineID);
						stmtCreate.setLong(2, pmg.getID());
						stmtCreate.setShort(3, pmg.getSequenceNumber());
						stmtCreate.setLong(4, sysUserID);
						// All rows inserted in one call share the same timestamp and user, taken
						// once before the loop.
						stmtCreate.setTimestamp(5, sysDate);
						stmtCreate.execute();
					}
				}


		} catch (Exception sqle)
		{
				ExceptionHandlerServer.handle(sqle);
		} finally
		{
			DbUtils.close(stmtCreate);
			DbUtils.close(stmtRemove);
		}
	}


	/**
	 * Adds the given amount to QUANTITYFILLED instead of overwriting it, so a negative value
	 * reduces the filled quantity, e.g. 10 plus -3 gives 7.
	 */
	@Override
	public void updateQuantity(long workOrderLineID, int quantity)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE WORKORDERLINE SET WORKORDERLINE.QUANTITYFILLED = WORKORDERLINE.QUANTITYFILLED + ?, " +
			                            " WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ? " +
			                            " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, quantity);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			// stamp with the session's user (the clerk), not the system user
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, workOrderLineID);
			stmt.execute();

		} catch (Exception e)
		{
				ExceptionHandlerServer.handle(e);

		} finally
		{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Delegates with purchase order ID -1, false and 0 as the remaining arguments.
	 */
	public ArrayList loadAllForIssue(long parentID, long purchaseOrderLineID)
        throws ServerArchipelException {
		return loadAllForIssue(parentID,purchaseOrderLineID,-1L,false,0);
	}

	@Override
	public ArrayList loadAllForIssue(long parentID, long purchaseOrderLineID, long purchaseOrderID) 
	throws ServerArchipelException{
		// Same as above but with an explicit purchase order ID.
		return loadAllForIssue(parentID,purchaseOrderLineID,purchaseOrderID,false,0);
	}


}
