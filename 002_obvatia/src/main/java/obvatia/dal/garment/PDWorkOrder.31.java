package obvatia.dal.garment;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.VCreatePickList;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access methods for work orders, among them exporting to PDF archiving, status and picking
 * updates, and lookups of needed dates, pick state and shipment information.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder{


	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#exportToSaperionPDFArchiving(obvatia.util.SendReportsFromServer, long, obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving)
	 */
	@Override
	public void exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select wo.workorder_id," +
				"\n       wo.workordernumber," +
				"\n       coalesce((select b3.code" +
				"\n                  from stockroom s2, businessunit b3" +
				"\n                 where wo.processingstockroom_id = s2.stockroom_id" +
				"\n                   and s2.managedbybu_id = b3.businessunit_id)," +
				"\n                (select b4.code" +
				"\n                   from businessunit b4" +
				"\n                  where wo.businessunit_id = b4.businessunit_id))," +
				"\n       ibu.code," +
				"\n       distp.distributionpointnumber," +
				"\n       dep.departmentnumber," +
				"\n       c.customernumber," +
				"\n       wo.entrydate," +
				"\n       wo.completiondate" +
				"\n  from workorder         wo," +
				"\n       businessunit      ibu," +
				"\n       distributionpoint distp," +
				"\n       department        dep," +
				"\n       customer        c" +
				"\n where wo.invoicebusinessunit_id = ibu.businessunit_id" +
				"\n   and wo.distributionpoint_link_id = distp.distributionpoint_id" +
				"\n   and distp.department_id = dep.department_id" +
				"\n   and dep.customer_id = c.customer_id" +
				"\n   and ((wo.processingstockroom_id is not null and exists" +
				"\n        (select 1" +
				"\n            from stockroom s, businessunit b" +
				"\n           where s.managedbybu_id = b.businessunit_id" +
				"\n             and b.plant_id = ?" +
				"\n             and s.stockroom_id = wo.processingstockroom_id)) or" +
				"\n       (wo.processingstockroom_id is null and exists" +
				"\n        (select 1" +
				"\n            from businessunit b2" +
				"\n           where wo.businessunit_id = b2.businessunit_id" +
				"\n             and b2.plant_id = ?)))" +
				"\n   and wo.status_id = (select s.status_id" +
				"\n                         from status s" +
				"\n                        where s.statustype = ?" +
				"\n                          and s.code = ?)" +
				"\n   and (wo.origin = ? or wo.origin = ?)" +
				"\n   and wo.pdfarchived = ?" +
				"\n";

		try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Bound twice because the plant filter appears in both branches: via the processing
            // stockroom's managing unit when one is set, else via the order's own business unit.
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, plantID);
            stmt.setString(index++, "WO");
            stmt.setString(index++, "30");
            // Only work orders with origin 6 or 7, in status WO/30 and not yet archived ('N') are
            // exported.
            stmt.setLong(index++, 6);
            stmt.setLong(index++, 7);
            stmt.setString(index++, "N");
            rs = stmt.executeQuery();

            WorkOrder order = null;
            while (rs.next()) {
                index = 1;
                // Reads columns strictly in select order; the third column is the stockroom's
                // managing unit code, falling back to the order's business unit code through
                // coalesce.
                order = new WorkOrder(rs.getLong(index++));
                order.setWorkOrderNumber(rs.getLong(index++));
                BusinessUnit businessUnit = new BusinessUnit();
                businessUnit.setCode(rs.getString(index++));
                order.setBusinessUnit(businessUnit);
                BusinessUnit invoiceBusinessUnit = new BusinessUnit();
                invoiceBusinessUnit.setCode(rs.getString(index++));
                order.setInvoiceBusinessUnit(invoiceBusinessUnit);
                DistributionPoint distributionPoint = new DistributionPoint();
                distributionPoint.setDistributionPointNumber(rs.getLong(index++));
                Department department = new Department();
                department.setNumber(rs.getLong(index++));
                Customer customer = new Customer();
                customer.setNumber(rs.getLong(index++));
                department.setCustomer(customer);
                distributionPoint.setDepartment(department);
                order.setDistributionPoint(distributionPoint);
                order.setRequestDate(rs.getDate(index++));
                order.setConfirmationDate(rs.getDate(index++));
                process.exportSalesNote(sendReportsFromServer, order);
                // Marking the order as archived and committing per row means orders already
                // exported stay flagged if a later row fails, so a rerun picks up only the rest.
                updateColumn("workorder", "pdfarchived", order.getID(), "Y");
                Transaction.commit();
            }

		} catch (Exception e) {
			// Errors go to the central handler; this method does not rethrow, so rows committed
			// before a failure stay committed.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#updateWorkOrderStatus(obvatia.bl.garment.WorkOrder)
	 */
	@Override
	public void updateWorkOrderStatus(WorkOrder wo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = " UPDATE WORKORDER SET status_id  = ? , TIMESTAMP = ?, SYSTEMUSER_ID = ?"
			                      + " "
			                      + " WHERE WORKORDER_ID = ?  ";

			// stmt is still null here, so this close does nothing before the statement is
			// prepared.
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1,wo.getStatus().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3,getSession().getSysUserProfile().getID());
			stmt.setLong(4, wo.getID());

			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#updateWorkOrderForAC(java.util.ArrayList)
	 */
	@Override
	public void updateWorkOrderForAC(ArrayList woACIDs) throws ServerArchipelException {

		if (woACIDs == null || woACIDs.isEmpty())  return ;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String woACIDsList;
		try {

			woACIDsList = "(";
			StringBuffer sbuf = new StringBuffer(woACIDsList);
			for (Iterator it = woACIDs.iterator(); it.hasNext(); ) {
				WorkOrder wo = (WorkOrder) it.next();
				sbuf.append(String.valueOf(wo.getID())).append(",");
			}

			// Drops the trailing comma, so for IDs 12 and 15 the list becomes "(12,15)". The empty
			// case returns early above, since "()" would be invalid SQL.
			woACIDsList = sbuf.substring(0,sbuf.toString().length()-1) + ")";

			// The IDs are concatenated into the statement rather than bound, so only the timestamp
			// and user are parameters 1 and 2.
			String sqlStatement = new StringBuilder(" UPDATE WORKORDER WO \n"
											        ) .append(" SET WO.ORDERED = 'Y', WO.DELIVERFROM = 1,  TIMESTAMP = ?, SYSTEMUSER_ID = ? \n")
											          .append(" WHERE WO.WORKORDER_ID IN ").append(woACIDsList).toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(2,getSession().getSysUserProfile().getID());
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * True when the connected Oracle version is 11.2 or later.
	 */
	protected boolean isOracle112Compatible() {
		return (AppServer.getInstance().isOracleVersionGreaterOrEqualWith(11, 2));
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#updateOpportunity(java.util.List, java.lang.String)
	 */
	@Override
	public void updateOpportunity(List<WorkOrder> result,String opportunity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "UPDATE WORKORDER WO SET WO.OPPORTUNITY = ?, WO.TIMESTAMP = ?, WO.SYSTEMUSER_ID = ? "+
							  "WHERE WO.WORKORDER_ID IN ",coditionStr=null;
		try {
			if ((result != null) && (result.size() > 0)){
				// One placeholder per order is appended after IN; the loop below binds the IDs in
				// list order after the three SET values. A null or empty list performs no update.
				coditionStr = ABSUtil.addMarksInSQLStatement(result.size());
				sqlStatement += coditionStr;

				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setString(idx++, opportunity);
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				for (int i=0;i<result.size();i++){
					stmt.setLong(idx++, result.get(i).getID());
				}

				stmt.executeUpdate();

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#getWorkOrderNeededDate(long)
	 */
	@Override
	public Date getWorkOrderNeededDate(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date woNeededDate = null;

		String sqlStatement="select wo.neededdate \n  from workorder wo, workorderline wol \n"
							+ " where wo.workorder_id = wol.workorder_id\n"
							+ "    and wol.workorderline_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			// With no matching work order line the date stays null.
			if (rs.next()) {
				woNeededDate = rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}

		return woNeededDate;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#getFirstNeededDateForSlowMovers(long)
	 */
	@Override
	public Date getFirstNeededDateForSlowMovers(long stockReservationPerGradeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Status IDs are resolved before the query so the SQL can compare status_id directly.
		long statusIDPOCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
		long statusIDPOCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
		long statusIDWONew 		 = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
		long statusIDWOInProgress= AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
		long statusIDWOInProgressPrio= AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale());


		try {
			//SLOW MOVERS
			String sqlStatement="select min(wo.neededdate) "+
				  "  from workorder wo, workorderline wol " +
				  "  left outer join purchaseorderline pol " +
				  "  left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id " +
				  "       on (pol.purchaseorderline_id = wol.purchaseorderline_id or pol.purchaseorderline_id in " +
				  "          (select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id)), " +
				  " workorderlinereservation wolr" +
				  "  where wo.workorder_id = wol.workorder_id " +
				  "   and wol.workorderline_id = wolr.workorderline_id " +
				  "   and wolr.stockreservationpergrade_id = ? " +
				  "   and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled "+
				  "   and wo.deliverfrom = 2 " +
				  "   and wo.status_id in (?, ?, ?) " +
				  "   and ((nvl(wol.PURCHASEORDERLINE_ID, 0) = 0 and " +
				  "(select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0) " +
				  "       or po.status_id in (?, ?) " +
				  "       or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived) " +
				  "       or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0)" +
				  ") ";

		    stmt = con.prepareStatement(sqlStatement);
		    int idx = 1;
		    stmt.setLong(idx++, stockReservationPerGradeID);
		    stmt.setLong(idx++, statusIDWONew);
		    stmt.setLong(idx++, statusIDWOInProgress);
		    stmt.setLong(idx++, statusIDWOInProgressPrio);
		    stmt.setLong(idx++, statusIDPOCompleted);
		    stmt.setLong(idx++, statusIDPOCancelled);

			rs = stmt.executeQuery();
			// min() always yields one row, so an empty match still returns null through getDate.
			if (!rs.next()){
				return (null);
			}
			return rs.getDate(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return (null);
	}



	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#isWorkOrderCompletelyPicked(long)
	 */
	@Override
	public boolean isWorkOrderCompletelyPicked(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = true;
		// Sums, over the order's lines in v_createpicklist, the quantity still open on each line
		// minus the quantity still to pick on picklists whose status is not PL/40 or PL/60. A
		// total of 0 counts as completely picked.
		String sqlStatement="select sum(nvl((select wol.quantityordered - wol.quantityfilled -  wol.quantitycancelled " +
				  "          from workorderline wol where wol.workorderline_id = t.workorderline_id) - " +
				  "       (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0) " +
				  "          from picklist pl, picklistline pll, picklistlineorigin plo " +
				  "         where pll.picklist_id = pl.picklist_id " +
				  "           and plo.picklistline_id = pll.picklistline_id " +
				  "           and plo.baselinetype = t.origin " +
				  "           and plo.baselinetable = ? " +
				  "           and plo.baselinetable_link_id = t.workorderline_id " +
				  "           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?))), 0))  " +
				  " from v_createpicklist t " +
				  " where t.workorder_id = ? ";

		try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString (index++, "WORKORDERLINE");
            stmt.setString (index++, "PL");
            stmt.setString (index++, "40");
            stmt.setString (index++, "60");
            stmt.setLong   (index++, workOrderID);
            rs = stmt.executeQuery();
            // With no row returned the result stays true.
            if (rs.next()) {
            	// getInt reads a SQL null sum as 0, so an order with no lines in the view also
            	// counts as completely picked.
            	ret = (rs.getInt(1) == 0);
            }
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#canPartiallyPickWO(obvatia.bl.garment.VCreatePickList)
	 */
	@Override
	public boolean canPartiallyPickWO(VCreatePickList vcpl) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;
		// Counts lines for this stock type and reservation with origins in the listed set and
		// phased delivery disallowed that still have quantity left after open picklists; partial
		// picking is allowed only when that count is 0.
		String sqlStatement ="select count(1) " +
				"  from v_createpicklist t " +
				" where t.STOCKTYPE = ? " +
				" and t.STOCKRESERVATIONPERGRADE_ID = ? " +
				" and t.ORIGIN in (1, 2, 3, 4, 5, 6, 8, 9) " +
				" and t.ALLOWPHASEDELIVERY = 'N' " +
				" and nvl((select wol.quantityordered - wol.quantityfilled -  wol.quantitycancelled " +
				"          from workorderline wol where wol.workorderline_id = t.workorderline_id) - " +
				"       (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0) " +
				"          from picklist pl, picklistline pll, picklistlineorigin plo " +
				"         where pll.picklist_id = pl.picklist_id " +
				"           and plo.picklistline_id = pll.picklistline_id " +
				"           and plo.baselinetype = t.origin " +
				"           and plo.baselinetable = ? " +
				"           and plo.baselinetable_link_id = t.workorderline_id " +
				"           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?))), 0) > 0 ";
		try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt   (index++, vcpl.getStockType());
            stmt.setLong  (index++, vcpl.getStockReservationPerGrade().getID());
            stmt.setString(index++, "WORKORDERLINE");
            stmt.setString(index++, "PL");
            stmt.setString(index++, "40");
            stmt.setString(index++, "60");
            rs = stmt.executeQuery();
            if (rs.next()) {
            	ret = (rs.getInt(1) == 0);
            }
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return ret;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#updateWOPicked(long)
	 */
	@Override
	public void updateWOPicked(long woId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "";

		try {

			//reset workorder.workorderpicked to 'N' when the work order is on a picklist but not completely picked
			if (isWorkOrderOnPicklist(woId) && !isWorkOrderCompletelyPicked(woId)) {
				sqlStatement = "update workorder wo" +
						"    set wo.workorderpicked = 'N', wo.timestamp = ?, wo.systemuser_id = ? " +
						" where wo.workorder_id = ? " +
						"   and wo.status_id in (select s.status_id from status s where s.statustype = ? and s.code in (?, ?)) "+
						"   and (select count(1) " +
						"          from workorderline      wol, " +
						"               picklistlineorigin plo, " +
						"               picklistline       pll, " +
						"               picklist           pl " +
						"         where wo.workorder_id = wol.workorder_id " +
						"           and wol.workorderline_id = plo.baselinetable_link_id " +
						"           and plo.baselinetype = wo.origin " +
						"           and plo.baselinetable = ? " +
						"           and plo.picklistline_id = pll.picklistline_id " +
						"           and pll.picklist_id = pl.picklist_id " +
						"           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code in (?, ?))) = 0";
		        stmt = con.prepareStatement(sqlStatement);
		        int idx = 1;
		        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		        stmt.setLong(idx++, getSession().getSysUserProfile().getID());
		        stmt.setLong (idx++, woId);
		        stmt.setString(idx++, "WO");
		        stmt.setString(idx++, "20");
		        stmt.setString(idx++, "25");
		        stmt.setString(idx++, "WORKORDERLINE");
		        stmt.setString(idx++, "PL");
		        stmt.setString(idx++, "30");
		        stmt.setString(idx++, "50");
		        stmt.executeUpdate();
		    }

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	@Override
	public int getStockMoveItemsIntoTransit(long workorder_id) throws ServerArchipelException {
		int ret = -1;

		String sqlString = " select s.moveitemsintotransit from workorder wo, stockroom s where wo.processingstockroom_id=s.stockroom_id ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("wo.workorder_id",1,workorder_id,9);

		// Falls back to -1 when there is no row or the value is not an integer.
		ret = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(),sqlString,sc),-1);

		return ret;
	}

	@Override
	public WorkOrder getWOForShipmentList(long woNumber, long businessUnitId, long stockRoomId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder wo = null;


		try {
			// Used only when businessUnitId is -2: column 3 becomes 'Y' when the order's business
			// unit is serviced by the given stockroom, so the match test below can accept it.
			String supplementaryCheckOnBU = "       CASE\n         WHEN WO.BUSINESSUNIT_ID IN\n              (SELECT SRBU.BUSINESSUNIT_ID\n                 FROM STOCKROOMSSERVICINGBU SRBU\n                WHERE SRBU.STOCKROOM_ID = ?) THEN\n          'Y'\n         ELSE\n          'N'\n       END CASE,";
			String sqlString = "SELECT WO.WORKORDER_ID,\n" +
								"       WO.BUSINESSUNIT_ID,\n" +
								(businessUnitId == -2?supplementaryCheckOnBU :"'Y', ") +
								"       (SELECT BU.CODE\n" +
								"          FROM BUSINESSUNIT BU\n" +
								"         WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID),\n" +
								"       WO.ALLOWPHASEDELIVERY,\n" +
								"       WO.ORIGIN,\n" +
								"       WO.STATUS_ID\n" +
								"  FROM WORKORDER WO\n" +
								" WHERE WO.WORKORDERNUMBER = ? ";

	        stmt = con.prepareStatement(sqlString);
	        int idx = 1;
	        // The stockroom parameter exists in the SQL only in the -2 case, so it must be bound
	        // first and only then; otherwise the work order number would shift to the wrong
	        // placeholder.
	        if (businessUnitId == -2){
	        	stmt.setLong(idx++,stockRoomId);
	        }
	        stmt.setLong(idx++,woNumber);

	        rs = stmt.executeQuery();

	        String wrongBUCode =null;
	        while (rs.next()){
	        	// A row matches when its business unit equals businessUnitId, or, for -2, when
	        	// column 3 says the stockroom services that unit; the first match is returned at
	        	// once.
	        	if (!(businessUnitId == -2 && "Y".equals(rs.getString(3)))  && rs.getLong(2) != businessUnitId ){//not matching
	        		wrongBUCode = rs.getString(4);
	        	}else{//performing the matching
		        	wo = new WorkOrder(rs.getLong(1));
		        	wo.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
		        	// Column 3 is only the match flag, so reading resumes at the business unit
		        	// code in column 4.
		        	idx = 4;
					wo.getBusinessUnit().setCode(rs.getString(idx++));
					wo.setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
					wo.setOrigin(rs.getInt(idx++));
					wo.setStatus(new Status(rs.getLong(idx++)));
					this.genericLoadInfo(wo.getStatus());
					return wo;
	        	}
	        }

	        // Rows were found for the number but none matched the business unit, so a marker order
	        // with ID -1 carries the code of the last non-matching unit back to the caller; null
	        // means no row at all.
	        if (wrongBUCode != null){
	        	wo = new WorkOrder(-1);
	        	wo.setBusinessUnit(new BusinessUnit());
				wo.getBusinessUnit().setCode(wrongBUCode);
	        	return wo;
	        }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return null;
	}

}
