package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {



	@Override
	public ArrayList changeFinishingMethod(long dipID, long customerID, long productID, long sizeID, long sourceFinMethID,
			long destinationFinMethID, long sizeStarID) throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		int countUpdated = 0;
		int countNotUpdated = 0;
		ArrayList result = null;

		try {
			// Load the Workorderlines
			stmt = conn.prepareStatement(
					"select wl.workorderline_id " +
					"	from workorder w, workorderline wl, weareremployment we " +
					"	where w.workorder_id = wl.workorder_id and " +
							"			w.weareremployment_link_id = we.weareremployment_id and " +
							"			we.distributionpoint_id = ? and " +
							"			wl.product_link_id = ? and " +
							(sizeID != sizeStarID ? "			wl.sizedefinition_link_id = ? and " : "") +
							"			wl.finishingmethod_id = ? and " +
									"			w.status_id in (?, ?) " +
											"union all " +
											"select wl.workorderline_id " +
											"	from workorder w, workorderline wl " +
											"	where w.workorder_id = wl.workorder_id and " +
													"			nvl(w.weareremployment_link_id, 0) = 0 and " +
													"			w.customer_link_id = ? and " +
													"			wl.product_link_id = ? and " +
													(sizeID != sizeStarID ? "			wl.sizedefinition_link_id = ? and " : "") +
													"			wl.finishingmethod_id = ? and " +
															"			w.status_id in (?, ?)"
					);

			// Prepared once outside the loop and reused for every selected line, so only the bound
			// values change per row.
			stmtUpd = conn.prepareStatement(
					"update workorderline " +
					"	set finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
					"	where workorderline_id = ?"
					);

			int i = 1;
			stmt.setLong(i++, dipID);
			stmt.setLong(i++, productID);
			// The size filter is only added when sizeID differs from sizeStarID, so the
			// placeholder count shifts by one per branch; with the star size all sizes of the
			// product are moved and each branch has 5 parameters instead of 6.
			if (sizeID != sizeStarID)
				stmt.setLong(i++, sizeID);
			stmt.setLong(i++, sourceFinMethID);
			stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
			stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale()));

			stmt.setLong(i++, customerID);
			stmt.setLong(i++, productID);
			if (sizeID != sizeStarID)
				stmt.setLong(i++, sizeID);
			stmt.setLong(i++, sourceFinMethID);
			// The second branch of the union binds its own copies of the product, size, finishing
			// method and both status IDs, so placeholders are filled in the same order as they
			// appear in the SQL text; adding a condition to one branch means adding a bind here
			// too.
			stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
			stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale()));

			rs = stmt.executeQuery();

			while (rs.next()) {
				try {
					stmtUpd.setLong(1, destinationFinMethID);
					stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
					stmtUpd.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
					stmtUpd.setLong(4, rs.getLong(1));
					stmtUpd.executeUpdate();
					countUpdated++;
				}
				catch (Exception e) {
					// A duplicate-key error means the line cannot take the destination finishing
					// method; it is counted as not updated and the loop goes on with the next line
					// instead of failing the whole run.
					if (e instanceof SQLException &&
							((SQLException)e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ) {
						countNotUpdated++;
					}
					else {
						// Any other error closes the cursors before rethrowing so the outer
						// handler sees the original exception; the finally block closes them
						// again.
						DbUtils.close(rs, stmt);
						if (stmtUpd != null) stmtUpd.close();
						throw e;
					}
				}
			}

			// The result always holds two Integers in this order: index 0 is the number of lines
			// updated, index 1 the number skipped on a duplicate key. It stays null when the outer
			// handler does not throw.
			result = new ArrayList(2);
			result.add(countUpdated);
			result.add(countNotUpdated);

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtUpd);
		}

		return result;
	}
	
	
	
    
	@Override
	public void updateSubstituteQuantity(long workOrderLineID, int quantity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
            String sqlStatement = " UPDATE WORKORDERLINE " +
                                  " SET WORKORDERLINE.QUANTITYSUBSTITUTE = " +
                                  " (case when WORKORDERLINE.QUANTITYSUBSTITUTE < ? then 0 else WORKORDERLINE.QUANTITYSUBSTITUTE - ? end), " +
                                  " WORKORDERLINE.TIMESTAMP          = ?, " +
                                  " WORKORDERLINE.SYSTEMUSER_ID      = ? " +
                                  " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, quantity);
            stmt.setInt(2, quantity);
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, getSession().getSysUserProfile().getID());
            stmt.setLong(5, workOrderLineID);
			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}//updateSubstituteQuantity()
		


	@Override
	public WorkOrderLine getWorkOrderLineForReplacement(long workOrderID,
													    long productID,
													    long sizeID,
													    long finishingMethodID,
													    long reasonCodeID) throws ServerArchipelException {

		Connection con = Transaction.getConnection(); 	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
            String sqlStatement = "select a.workorderline_id " +
            					  "from workorderline a " +
            					  "where a.workorder_id = ? and " +
            					  "a.product_link_id = ? and " +
            					  "a.sizedefinition_link_id = ? and " +
            					  "a.finishingmethod_id = ? and " +
            					  "a.reasoncode_id = ? " ;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingMethodID);
            stmt.setLong(5, reasonCodeID);
			rs = stmt.executeQuery();
			// Only the first matching line is returned, so when several lines match all five keys
			// the one chosen depends on the row order returned by the database.
			if (rs.next() == false)
				return null;
			WorkOrderLine line = new WorkOrderLine(rs.getLong(1));
			load(line);
			return line;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}

	}//getWorkOrderLineForReplacement

	
	
	/**
	 * True when at least one active product list entry for the work order's customer covers the
	 * line's product, size and finishing method; false when none matches or the query fails.
	 */
	public boolean isWorkOrderLineFromPLPC(long workOrderLineID) throws ServerArchipelException {

		Connection con = Transaction.getConnection(); 	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
            String sqlStatement = "select a.productlistpercustomer_id " +
            					  "from productlistpercustomer a, workorderline b, sizedefinition c, workorder d " +
            					  "where b.workorderline_id = ? and " +
            					  "b.workorder_id = d.workorder_id and " +
            					  "d.customer_link_id = a.customer_id and " +
            					  "a.sizedefinition_id = c.sizedefinition_id and " +
            					  "b.product_link_id = a.product_id and " +
            					  "((b.sizedefinition_link_id = a.sizedefinition_id) or " +
            					  "(c.code = '*')) and " +
            					  "b.finishingmethod_id = a.finishingmethod_id and " +
            					  "a.dateactive <= ? and " +
            					  "a.dateinactive >= ? " ;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            // The same current date is bound as both bounds, so only entries active today count;
            // both ends of the range are inclusive.
            stmt.setDate(2, new Date(System.currentTimeMillis()));
            stmt.setDate(3, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			if (rs.next() == false)
				return false;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return true;

	}//isWorkOrderLineFromPLPC



	@Override
	public ArrayList getLinesToInvoiceForSalesCreditNotes(
			BusinessUnit invoiceBU,
			Customer customer,
			Date startDate,
			Date endDate,
			boolean tgForecastGen,
			ArrayList customerActivities,
			boolean loadWOLE) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A null or empty activity list drops the activity join and filter entirely, so lines of
		// every activity are returned.
		boolean isInvoicedPerActivity = (customerActivities != null && customerActivities.size() > 0);
		try {
			String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, " +
					"WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, " +
					"WOL.SALESPRICE, " +
					" WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, WO.COMPLETIONDATE, " +
					"WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID " +
					(loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "") +
					"from WORKORDER WO " +
					", DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL " +
	                (loadWOLE ? 
	                 "left outer join WORKORDERLINEEMBLEM WOLE " +
	                 "on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND " +
	                 "WOLE.PRODUCT_ID is not null AND " +
	                 "WOLE.SIZEDEFINITION_ID is not null) " : "") +
					 (isInvoicedPerActivity ? ", PRODUCTGROUP PG, PRODUCT PR " : " ") +
					 " where " +
					 (isInvoicedPerActivity ?  " PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID and " + 
					                           " PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
		                                       " PG.ACTIVITY_ID in  " + ABSUtil.addMarksInSQLStatement(customerActivities.size()) +
		                                       " and "
		                                       : " ") + 
					    (invoiceBU != null ? " (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?) and " : "") +
					    " WO.CUSTOMER_LINK_ID = ? and " +
					    " ((WO.SALESNOTEREADYFORINVOICING = ? and TRUNC(WO.COMPLETIONDATE) >= ?) or " +
					    "(WO.SALESNOTEREADYFORINVOICING = ? and WO.NEEDEDDATE <= ?)) and  " +
					    " TRUNC(WO.COMPLETIONDATE) <= ? and " ;

			// Without the forecast flag only work orders not yet on an invoice are selected, and
			// they are locked with for update so another session cannot invoice them at the same
			// time.
			if (!tgForecastGen)
                sqlStatement = sqlStatement + "nvl(WO.INVOICEHEADER_ID, 0) = 0 and ";
			sqlStatement =
	                sqlStatement +
	                "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND " +
	    			"WO.STATUS_ID = ? AND WO.DIRECTINVOICE <> 'Y' AND " +
	                "WO.WORKORDER_ID = WOL.WORKORDER_ID AND " +
	                "WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
			        "order by WO.ORIGIN, WO.WORKORDERNUMBER, " +
	                "WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID ";
			if (!tgForecastGen)
				sqlStatement += "for update of WO.WORKORDER_ID ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (isInvoicedPerActivity) {
                // Activity IDs must be bound first because their placeholders come first in the
                // where clause, before the business unit and customer.
                for (Iterator cua = customerActivities.iterator(); cua.hasNext();) {
                	stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
			} 
			// The same business unit is bound three times, matching the invoice, owning and
			// internal processing business unit columns, so a work order matches when any of them
			// is this unit.
			if (invoiceBU != null) {
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
			}
			stmt.setLong(index++, customer.getID());
			// Bound values 0 and 1 pair with the two SALESNOTEREADYFORINVOICING tests: not-ready
			// orders need a completion date from startDate on, ready orders need a needed date up
			// to endDate. Both also need a completion date up to endDate.
			stmt.setLong(index++, 0);
			stmt.setDate(index++, startDate);
			stmt.setLong(index++, 1);
			stmt.setDate(index++, endDate);
			stmt.setDate(index++, endDate);
			// The origins 6 and 7 pair with the two quantity tests: origin 6 lines need a filled
			// quantity, origin 7 lines need a returned quantity.
			stmt.setInt(index++, 6);
			stmt.setInt(index++, 7);
			stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));

			rs = stmt.executeQuery();

			return getWOLinesFromRS(rs, customer, invoiceBU, false, loadWOLE);

		}
		catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
		finally {
			DbUtils.close(rs, stmt);
		}

	}//getLinesToInvoiceForSalesCreditNotes()



	@Override
	public ArrayList getLinesToInvoiceForSalesCreditNotes(
			BusinessUnit invoiceBU,
			Customer customer,
			long routeID,
			boolean tgForecastGen,
			boolean loadWOLE) throws ServerArchipelException {

		// Defaults to checking the route.
		return getLinesToInvoiceForSalesCreditNotes(invoiceBU, customer, routeID, tgForecastGen, loadWOLE, true);
	}
	
	@Override
	public ArrayList getLinesToInvoiceForSalesCreditNotes(
				BusinessUnit invoiceBU,
				Customer customer,
				long routeID,
				boolean tgForecastGen,
				boolean loadWOLE, 
				boolean shouldCheckRoute) throws ServerArchipelException {

			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, " +
						"WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, " +
						"WOL.SALESPRICE, " +
						" WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, WO.COMPLETIONDATE, " +
						"WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID " +
						(loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "") +
						"from WORKORDER WO " +
						", DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL " +
		                (loadWOLE ? 
		                 "left outer join WORKORDERLINEEMBLEM WOLE    " +
		                 "on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND " +
		                 "WOLE.PRODUCT_ID is not null AND " +
		                 "WOLE.SIZEDEFINITION_ID is not null) " : "") +
		                "where WO.INVOICEBUSINESSUNIT_ID = ? and " +
		                "WO.CUSTOMER_LINK_ID = ? and ";
				// With route checking, work orders without a route are included as well as those
				// on the given route; the route placeholder then sits between the customer and the
				// origin binds.
				if (shouldCheckRoute) {
					sqlStatement = sqlStatement + "(nvl(WO.ROUTE_ID, 0) = 0 OR ROUTE_ID = ?) and ";
				}
				if (!tgForecastGen)
	                sqlStatement = sqlStatement + "nvl(WO.INVOICEHEADER_ID, 0) = 0 and ";
				sqlStatement =
		                sqlStatement +
		                "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND " +
		    			"WO.STATUS_ID = ? AND WO.DIRECTINVOICE <> 'Y' AND " +
		                "WO.WORKORDER_ID = WOL.WORKORDER_ID AND " +
		                "WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
		                "order by WO.ORIGIN, WO.WORKORDERNUMBER, " +
		                "WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID ";
				if (!tgForecastGen)
					sqlStatement += "for update of WO.WORKORDER_ID ";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// invoiceBU is read without a null check here, unlike the date-range variant.
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, customer.getID());
				if (shouldCheckRoute) {
					stmt.setLong(index++, routeID);
				}
				stmt.setInt(index++, 6);
				stmt.setInt(index++, 7);
				stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", 
						"30", getSession().getLocale()));

				rs = stmt.executeQuery();

				return getWOLinesFromRS(rs, customer, invoiceBU, false, loadWOLE);

			}
			catch (SQLException e) {
	            ExceptionHandlerServer.handle(e);
	            return null;
	        }
			finally {
				DbUtils.close(rs, stmt);
			}

		}//getLinesToInvoiceForSalesCreditNotes()

	@Override
	public ArrayList getLinesToInvoiceForSalesCreditNotes(BusinessUnit invoiceBU,
			Customer customer,
			ArrayList workOrders,
			boolean loadWOLE) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, " +
					"WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, " +
					"WOL.SALESPRICE, " +
					" WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, WO.COMPLETIONDATE, " +
					"WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, WO.ROUTECONTROL_ID, " +
					"WO.MOUNTINGORDER_ID, WO.PROCESSINGSTOCKROOM_ID, WOL.REQUESTEDGRADE_ID, WOL.CODEUNIQUELY, " +
					"WOL.REASONCODE_ID, WO.NEEDEDDATE, WO.DRIVERSALES, WO.WORKORDERPICKED, " +
					"P.DELIVERFROMONPICKLISTRSC_SN, WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID " +
					(loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "") +
					"from WORKORDER WO, DISTRIBUTIONPOINT DIP, " +
					"WORKORDERLINE WOL" +
	                (loadWOLE ? " left outer join WORKORDERLINEEMBLEM WOLE " +
	                 "on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND " +
	                 "WOLE.PRODUCT_ID is not null AND " +
	                 "WOLE.SIZEDEFINITION_ID is not null)" : "") +
					", PRODUCT P " +
					"where WO.CUSTOMER_LINK_ID = ? and " + getEquivalentINStatement("WO.WORKORDER_ID", workOrders, false)
	                + " AND " +
	                "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND " +
	                "WO.WORKORDER_ID = WOL.WORKORDER_ID AND " +
	                "WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
	                "AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID " +
	                "order by WO.ORIGIN, WO.WORKORDERNUMBER, " +
			        "WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID " +
			        " for update of WO.WORKORDER_ID nowait ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customer.getID());
			stmt.setInt(index++, 6);
			stmt.setInt(index++, 7);

			rs = stmt.executeQuery();

			// The true flag tells the row mapper that the extra columns from route control to
			// picklist delivery are present in this select.
			return getWOLinesFromRS(rs, customer, invoiceBU, true, loadWOLE);
		}
		catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
		finally {
			DbUtils.close(rs, stmt);
		}
	}
}//PDWorkOrderLine
