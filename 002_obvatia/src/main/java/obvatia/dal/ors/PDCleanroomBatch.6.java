package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> implements IPDCleanroomBatch {

	@Override
	public String getCustomerContainerForOutscan(UniqueItemScanInfo uisi, long cbId, long customerNumber) throws ServerArchipelException {
		// Looks up the container by product, finishing method and size in the counted content,
		// rather than by the unique item id used in getCustomerContainerForOutscanFromContent.
		String sqlStatement = "SELECT CRBCC.CUSTOMERCONTAINER\n" +
				"  FROM CLEANROOMBATCHCOUNTCONTENT CRBCC\n" +
				"  JOIN CLEANROOMBATCHCUSTOMER CRBCUST\n" +
				"    ON CRBCUST.CLEANROOMBATCHCUSTOMER_ID = CRBCC.CLEANROOMBATCHCUSTOMER_ID\n" +
				"  JOIN CLEANROOMBATCH CB\n" +
				"    ON CB.CLEANROOMBATCH_ID = CRBCUST.CLEANROOMBATCH_ID\n" +
				"  JOIN DISTRIBUTIONPOINT_LINK DP\n" +
				"    ON CRBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID\n" +
				"  JOIN DEPARTMENT_LINK D\n" +
				"    ON DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID\n" +
				"    JOIN CUSTOMER_LINK CUST\n" +
				"    ON CUST.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID\n" +
				" WHERE CB.CLEANROOMBATCH_ID = ?\n" +
				" AND CUST.CUSTOMERNUMBER = ?\n" +
				" AND CRBCC.PRODUCT_LINK_ID = ?\n" +
				" AND CRBCC.FINISHINGMETHOD_ID = ?\n" +
				" AND CRBCC.SIZEDEFINITION_LINK_ID = ?";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cbId);
			stmt.setLong(2, customerNumber);
			stmt.setLong(3, uisi.getProductID());
			stmt.setLong(4, uisi.getFinishingMethodID());
			stmt.setLong(5, uisi.getSizeID());
			rs = stmt.executeQuery();
			// Only the first matching row is read; if several counted lines match, which container
			// is returned depends on the database's row order.
			if (!rs.next())
				return "";
			return (rs.getString(1) == null ? "" : rs.getString(1));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return "";
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public String getCustomerContainerForOutscanFromContent(UniqueItemScanInfo uisi, long cbId, long customerNumber) throws ServerArchipelException {
		String sqlStatement = "select CRBC.CUSTOMERCONTAINER from CLEANROOMBATCHCONTENT CRBC \n" +
				"join CLEANROOMBATCHCUSTOMER CRBCUST on CRBC.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID\n" +
				" join DISTRIBUTIONPOINT_LINK DPL\n" +
				"    on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID\n" +
				"  join DEPARTMENT_LINK DEPL\n" +
				"    on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID\n" +
				"  join CUSTOMER_LINK CUSTL\n" +
				"    on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID\n" +
				"where CRBC.CLEANROOMBATCH_ID = ?  and CUSTL.CUSTOMERNUMBER = ? \n" +
				"and  CRBC.UNIQUEITEM_ID = ?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cbId);
			stmt.setLong(2, customerNumber);
			stmt.setLong(3, uisi.getId());
			rs = stmt.executeQuery();
			if (!rs.next())
				return "";
			return (rs.getString(1) == null ? "" : rs.getString(1));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return "";
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public String getCustomerContainerForCleanroombatch(long cleanroomBatchId, long customerNo) throws ServerArchipelException {
		// Rows are ordered newest first by timestamp, so only the most recently recorded container
		// for this batch and customer is returned.
		String sqlStatement = "SELECT CRBC.CUSTOMERCONTAINER FROM CLEANROOMBATCHCONTENT CRBC \n" +
				"JOIN CLEANROOMBATCHCUSTOMER CRBCUST ON CRBC.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID\n" +
				" JOIN DISTRIBUTIONPOINT_LINK DPL\n" +
				"    ON DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID\n" +
				"  JOIN DEPARTMENT_LINK DEPL\n" +
				"    ON DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID\n" +
				"  JOIN CUSTOMER_LINK CUSTL\n" +
				"    ON CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID\n" +
				"WHERE CRBC.CLEANROOMBATCH_ID = ?  AND CUSTL.CUSTOMERNUMBER = ? \n" +
				"ORDER BY CRBC.TIMESTAMP DESC";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchId);
			stmt.setLong(2, customerNo);
			rs = stmt.executeQuery();
			// Returns an empty string when no row matches, when the column is null, or when the
			// query fails, so callers cannot tell these cases apart.
			if (!rs.next())
				return "";
			return (rs.getString(1) == null ? "" : rs.getString(1));
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return "";
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public long getCleanroomBatchID(long cleanroomBatchNo, long businessunitID) throws ServerArchipelException {
		// A negative businessunitID drops the business-unit filter, so the number is matched
		// across all units and the first row found wins. The clause and the second bind in the try
		// block must use the same test, or the parameter count will not match the SQL.
		String sqlStatement = new StringBuilder("	SELECT CRB.CLEANROOMBATCH_ID FROM CLEANROOMBATCH CRB WHERE CRB.CLEANROOMBATCHNUMBER = ? ")
		.append((businessunitID > -1 ? " AND CRB.BUSINESSUNIT_ID= ? " : ""))
		.toString();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, cleanroomBatchNo);
			if (businessunitID > -1){
				stmt.setLong(2, businessunitID);
			}
			rs = stmt.executeQuery();
			// Returns -1 both when no batch has this number and when the query fails.
			if (!rs.next())
				return -1;
			return rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}	
	
	@Override
	public boolean existItemsInBatchWithSterilizationDate(long cleanroomBatchId) throws ServerArchipelException {
		// The batch id is bound twice because the UNION checks both the scanned content and the
		// counted content tables; any non-null required sterilization date in either makes the
		// result true.
		String sqlStatement = "	select CBC.REQUIREDSTERILIZATIONDATE\n" +
				"  from CLEANROOMBATCHCONTENT CBC\n" +
				" where CBC.CLEANROOMBATCH_ID = ?\n" +
				"   and CBC.REQUIREDSTERILIZATIONDATE is not null\n" +
				"union\n" +
				"select CBCC.REQUIREDSTERILIZATIONDATE\n" +
				"  from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCUST\n" +
				" where CBCUST.CLEANROOMBATCH_ID = ?\n" +
				"   and CBCC.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID\n" +
				"   and CBCC.REQUIREDSTERILIZATIONDATE is not null";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, cleanroomBatchId);
			stmt.setLong(2, cleanroomBatchId);
			rs = stmt.executeQuery();
			// A SQL error is handled and reported as false, the same as finding no dated item.
			if (!rs.next())
				return false;
			return true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public boolean validateScanInGarmentInCleanroomBatchScanned(UniqueItemScanInfo uisi, CleanroomBatch cb)
	throws SQLException {
		// True only if this unique item was already scanned into this batch; errors are handled
		// and reported as false.
		String sqlStatement = "select 1 " +
		"  from CLEANROOMBATCHCONTENT CBCONT " +
		" where CBCONT.CLEANROOMBATCH_ID = ? " +
		"   and CBCONT.UNIQUEITEM_ID = ? ";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cb.getID());
			stmt.setLong(2, uisi.getId());
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		} catch (SQLException e) {
			ExceptionHandler.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean validateScanInGarmentInCleanroomBatchCounted(UniqueItemScanInfo uisi, long cleanroomBatchID, long distributionPointID ,	boolean fromFlagScanPool) throws SQLException {

		// With fromFlagScanPool the extra tables are added as a comma join and linked through
		// WHERE conditions, matching on the other-customer id instead of the batch customer's
		// distribution point.
		String sqlStatement =  new StringBuilder("select 1 " +
				"  from CLEANROOMBATCHCOUNTCONTENT CBCOUNT " +
				"			join CLEANROOMBATCHCUSTOMER CRBC " +
				"				on CRBC.CLEANROOMBATCHCUSTOMER_ID = CBCOUNT.CLEANROOMBATCHCUSTOMER_ID ")
				.append((fromFlagScanPool ? ", DISTRIBUTIONPOINT DIP, DEPARTMENT D, CUSTOMER C " : ""))
				.append(" 	where CBCOUNT.PRODUCT_LINK_ID = ? ")
				.append("   	and CBCOUNT.FINISHINGMETHOD_ID = ? ")
				.append("  	 	and CBCOUNT.SIZEDEFINITION_LINK_ID = ? ")
				.append("			and CRBC.CLEANROOMBATCH_ID = ?")
				.append((fromFlagScanPool ? 
						" and CRBC.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " + 
								" and DIP.DEPARTMENT_ID = D.DEPARTMENT_ID " +
								" and D.CUSTOMER_ID = C.CUSTOMER_ID " +
								" and C.OTHERCUSTOMER_ID =  ? "
								: " and CRBC.DISTRIBUTIONPOINT_LINK_ID = ? "))
								.toString();	 

		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, uisi.getProductID());
			stmt.setLong(index++, uisi.getFinishingMethodID());
			stmt.setLong(index++, uisi.getSizeID());
			stmt.setLong(index++, cleanroomBatchID);
			// The bind order must follow the SQL built above: product, finishing method, size and
			// batch first, then either the related customer for the scan-pool join or the
			// distribution point.
			if (fromFlagScanPool){
				stmt.setLong(index++, uisi.getRelatedCustomerID());	
			}else{
				// A distributionPointID of zero or less falls back to the distribution point
				// carried by the scan info, so callers pass 0 when they have no explicit point.
				stmt.setLong(index++, (distributionPointID>0 ? distributionPointID : uisi.getDistributionPointID()));
			}
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		} catch (SQLException e) {
			ExceptionHandler.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Uses the caller's connection and lets SQLException propagate; only the statement and result
	 * set are closed here.
	 */
	private void loadCustomerContainerNumber(Connection con, DTOCleanroomBatch dto) throws SQLException {
		// UNION merges containers from scanned and counted content and removes duplicates across
		// both; null containers are excluded so the list holds only real values.
		String sqlStatement =  "select distinct CBC.CUSTOMERCONTAINER\n" +
		"  from CLEANROOMBATCHCONTENT CBC\n" +
		" where CBC.CLEANROOMBATCH_ID = ? \n and CBC.CUSTOMERCONTAINER IS NOT NULL \n" +
		" union select distinct CBC.CUSTOMERCONTAINER\n" +
		"  from CLEANROOMBATCHCOUNTCONTENT CBC, CLEANROOMBATCHCUSTOMER C\n" +
		" where CBC.CLEANROOMBATCHCUSTOMER_ID = C.CLEANROOMBATCHCUSTOMER_ID\n" +
		"   and C.CLEANROOMBATCH_ID = ?   " +
		" and CBC.CUSTOMERCONTAINER IS NOT NULL";
		
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;  
		try {
			stmt2 = con.prepareStatement(sqlStatement);
			stmt2.setLong(1, dto.getID());
			stmt2.setLong(2, dto.getID());
			rs2 = stmt2.executeQuery();
			List<String> customerContainerNumberList = new ArrayList<String>();
			while (rs2.next()) {
				String customerContainerNumber = rs2.getString(1);
				customerContainerNumberList.add(customerContainerNumber);
			}
			dto.setCustomerContainerNumberList(customerContainerNumberList);
		} finally {
			DbUtils.close(rs2, stmt2);
		}
	}

	private void loadDeliveryDate(Connection con, DTOCleanroomBatch dto) throws SQLException {
		// One entry per distinct delivery date among the batch's customers; a null date may appear
		// in the list as a null entry.
		String sqlStatement =  "select distinct C.DELIVERYDATE\n" +
		"  from CLEANROOMBATCHCUSTOMER C\n" +
		" where C.CLEANROOMBATCH_ID = ?\n";
		
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;  
		try {
			stmt2 = con.prepareStatement(sqlStatement);
			stmt2.setLong(1, dto.getID());
			rs2 = stmt2.executeQuery();
			List<Date> deliveryDateList = new ArrayList<Date>();
			Date deliveryDate = null;
			while (rs2.next()) {
				deliveryDate = rs2.getDate(1);
				deliveryDateList.add(deliveryDate);
			}
			dto.setDeliveryDateList(deliveryDateList);
		} finally {
			DbUtils.close(rs2, stmt2);
		}
	}
	
	private void loadRoute(Connection con, DTOCleanroomBatch dto) throws SQLException {
		String sqlStatement =  "select distinct R.ROUTENUMBER\n" +
		"  from CLEANROOMBATCHCUSTOMER C, ROUTE R\n" +
		" where C.CLEANROOMBATCH_ID = ?\n" +
		"   and C.DELIVERYROUTE_ID = R.ROUTE_ID ";
		
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;  
		try {
			stmt2 = con.prepareStatement(sqlStatement);
			stmt2.setLong(1, dto.getID());
			rs2 = stmt2.executeQuery();
			List<Integer> routeNumberList = new ArrayList<Integer>();
			int routeNumber = 0;
			while (rs2.next()) {
				// getInt returns 0 for a null route number, but the join on the route table only
				// yields rows that have a route.
				routeNumber = rs2.getInt(1);
				routeNumberList.add(routeNumber);
			}
			dto.setRouteNumberList(routeNumberList);
		} finally {
			DbUtils.close(rs2, stmt2);
		}
	}
	
	private void loadMachineCompartmentInfo(Connection con, DTOCleanroomBatch dto, long machineCompartmentID) throws SQLException {
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;  
		String sqlStatement =  "select M.CODE, MC.CODE\n" +
		"  from MACHINE M, MACHINECOMPARTMENT MC\n" +
		" where M.MACHINE_ID = MC.MACHINE_ID\n" +
		"   and MC.MACHINECOMPARTMENT_ID = ? ";
		try {
			stmt2 = con.prepareStatement(sqlStatement);
			stmt2.setLong(1, machineCompartmentID);
			rs2 = stmt2.executeQuery();
			// When the compartment id does not match any row, the machine and compartment codes on
			// the dto stay as they were.
			if (rs2.next()) {
				dto.setMachineCode(rs2.getString(1));
				dto.setMachineCompartmentCode(rs2.getString(2));
			}
		} finally {
			DbUtils.close(rs2, stmt2);
		}
	}
	
	@Override
	public void updateCleanroomBatch(DTOCleanroomBatch cleanroomBatchDto) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Stamps the current time and the session user on every update; any SQL error is
			// handled and not rethrown.
			String sqlStatement = " UPDATE CLEANROOMBATCH CB SET MACHINECOMPARTMENT_ID = ?, CB.REMARK = ?,  CB.INTERNALCART_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ?  WHERE  CB.CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, cleanroomBatchDto.getMachineCompartmentID());
			stmt.setString(index++, cleanroomBatchDto.getRemark());
			stmt.setLong(index++, cleanroomBatchDto.getInternalBatchCardID());
			// Server clock time is used rather than the database time.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatchDto.getID());
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}


	@Override
	public void updateCleanroomBatchWorkstation(long cleanroomBatchid, long workstationId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Only the last-updated workstation is changed; timestamp and user are left as they
			// are.
			String sqlStatement = " UPDATE CLEANROOMBATCH CB\n" + 
					"   SET CB.LASTUPDATEDWORKSTATION_ID = ?\n" + 
					" WHERE CB.CLEANROOMBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, workstationId);
			stmt.setLong(index++, cleanroomBatchid);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public void updateRejectedCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Rejection also clears the internal cart and records the rejecting employee, reason
			// code and rejection time.
			String sqlStatement = " UPDATE CLEANROOMBATCH CB SET CB.BATCHSTATUS = ?, CB.REJECTEDEMPLOYEE_ID = ?,  CB.REJECTEDDATE = ?, CB.REJECTIONREASONCODE_ID = ?, CB.INTERNALCART_ID = NULL ,  CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ?  WHERE  CB.CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// batch status code for a rejected batch
			stmt.setInt(index++, 3);
			// The rejected employee and rejection reason code must be set on the batch before this
			// call, since their ids are read directly.
			stmt.setLong(index++, cleanroomBatch.getRejectedEmployee().getID());
			// The rejection date and the row timestamp are taken from two separate clock reads, so
			// they can differ by a few milliseconds.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, cleanroomBatch.getRejectionReasonCode().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatch.getID());
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
}
