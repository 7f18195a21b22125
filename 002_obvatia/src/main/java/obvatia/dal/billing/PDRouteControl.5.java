package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence for route control records. Every method runs on the connection of the current
 * Transaction, so locks and updates share that transaction's commit and rollback.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	@Override
	public RouteControl getRouteControlForRouteAndDate(long moID, Date actualDate) throws ServerArchipelException {
		return getRouteControlForRouteAndDate(moID, actualDate, false);
	}


	@Override
	public RouteControl getRouteControlForRouteAndDate(long moID, Date actualDate, boolean excludeCompletedRouteControl) throws ServerArchipelException {
		return getRouteControlForRouteAndDate(moID, actualDate, excludeCompletedRouteControl, false);
	}

	@Override
	public RouteControl getRouteControlForRouteAndDate(long moID, Date actualDate, boolean excludeCompletedRouteControl, boolean excludeInvoicedRouteControl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long routecontrolID = 0;
		RouteControl prp = null;
		Plant plant = null;
		try {
			String sqlStatement = "SELECT RC.ROUTECONTROL_ID, RC.ROUTE_ID, RC.ROUTELISTPRINTED, RC.SOILTICKETSPRINTED, " + 
					"RC.INVOICESGENERATED, RC.SOILCOUNTSTATUS, RC.SETTLEMENTSTATUS, " + 
					"RC.PACKINGSTATUS, RC.ORIGINALDRIVINGDATE, RC.DRIVINGDATE, RC.PACKINGDAY_ID, " + 
					"1, RC.OVERAGEAMOUNT, RC.VOUCHERAMOUNT, RC.TOTALCASHCOLLECTED, " + 
			        "RC.TOTALCODDELAYED, RC.TOTALCODPAYTHISAMNT,RC.TOTALCODUNDELIVERED,RC.TOTALCODPLUSADJ, RC.TOTALCODMINUSADJ," + 
			        "RC.TOTALCODPREBILLED,RC.TOTALCHARGECOLLECTIONS,RC.TOTALCHARGEPAYTHISAMNT,RC.TOTALCHARGEUNDELIVERED," + 
			        "RC.TOTALCHARGEPLUSADJ,RC.TOTALCHARGEMINUSADJ,RC.TOTALCHARGEPREBILLED," + 
			        "RC.RETURNTIME,RC.RETURNDATE, RC.STARTTIME,RC.LOADINGDOCK," + 
			        "RC.PACKINGDEADLINE, RC.SYSTEMUSER_ID, RC.TIMESTAMP, RC.PLANT_ID, CURRENCY.DECIMALS, " + 
			        "ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, DEPOT.DEPOT_ID, DEPOT.CODE, DEPOT.DESCRIPTION, " + 
			        "CURRENCY.INVOICEAMOUNTDECIMALS, RC.STRAIGHTEVENRETURNSTATUS, RC.POCKETPCSTATUS " +
			        ", EMPLOYEE.EMPLOYEENUMBER " +
			        " FROM ROUTECONTROL RC, PLANT, COUNTRY, CURRENCY     , ROUTE left outer join DEPOT on DEPOT.DEPOT_ID = ROUTE.DEPOT_ID \t           " +
			        "left outer join EMPLOYEE on ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID " +
			        "   where RC.ROUTE_ID = ? " +
			        "and ROUTE.ROUTE_ID = RC.ROUTE_ID and " +
			        " RC.DRIVINGDATE = ? and " +
			        "RC.PLANT_ID = PLANT.PLANT_ID AND " +
			        (excludeInvoicedRouteControl ? " RC.INVOICESGENERATED != 3 AND " : "") +
			        (excludeCompletedRouteControl ? " RC.SETTLEMENTSTATUS != 3 AND " : "") + 			        
			        " PLANT.COUNTRY_ID = COUNTRY.COUNTRY_ID AND COUNTRY.DEFAULTCURRENCY_ID = CURRENCY.CURRENCY_ID ";

			//Execute Query
			stmt = con.prepareStatement(sqlStatement);
			// The parameter order must match the two placeholders, route then driving date.
			stmt.setLong(1, moID);
			stmt.setDate(2, actualDate);
			rs = stmt.executeQuery();
			
			// Only the first row is used. The query has no ORDER BY, so if several rows match
			// route and date, which one is returned is not fixed.
			if (rs.next()) {
			
				routecontrolID = rs.getLong(1);
				prp = new RouteControl(routecontrolID);
				prp.setRoute(new Route(rs.getLong(2))); 
				// Only the exact string "Y" counts as printed. Null or any other value gives
				// false.
				prp.setRouteListPrinted("Y".equals(rs.getString(3)));
				prp.setSoilTicketPrinted("Y".equals(rs.getString(4)));
				prp.setInvoicesGenStatus(rs.getInt(5));
				prp.setSoilcountstatus(rs.getInt(6));
				prp.setSettlementstatus(rs.getInt(7));
				prp.setPackingstatus(rs.getInt(8));
				prp.setOriginalDrivingDate(rs.getDate(9)); 			
				prp.setDrivingDate(rs.getDate(10));
				
				long ud = rs.getLong(11);
				// wasNull is needed because getLong returns 0 for SQL NULL, which would otherwise
				// become a Day with ID 0.
				if (rs.wasNull()) {
					prp.setPackingDay(null);
				} else {
					prp.setPackingDay(new Day(ud));
				}
				// column 12 is the constant 1 selected by the query
				long dayID = rs.getLong(12);
				if (rs.wasNull()) {
					prp.setPackingDay(null);
				} else {
					prp.setPackingDay(new Day(dayID));
				}
				prp.setOverageAmount(rs.getDouble(13));
				prp.setVoucherAmount(rs.getDouble(14));
				prp.setTotalCashCollected(rs.getDouble(15));
				prp.setTotalCodDelayed(rs.getDouble(16));
				prp.setTotalCodPayThisAmnt(rs.getDouble(17));
				prp.setTotalCodUndelivered(rs.getDouble(18));
				prp.setTotalCodPlusAdj(rs.getDouble(19));
				prp.setTotalCodMinusAdj(rs.getDouble(20));
				prp.setTotalCodPreBilled(rs.getDouble(21));
				prp.setTotalChargeCollections(rs.getDouble(22));
				prp.setTotalChargePayThisAmnt(rs.getDouble(23));
				prp.setTotalChargeUndelivered(rs.getDouble(24));
				prp.setTotalChargePlusAdj(rs.getDouble(25));
				prp.setTotalChargeMinusAdj(rs.getDouble(26));
				prp.setTotalChargePreBilled(rs.getDouble(27));
				
				Time timex = rs.getTime(28);
				// wasNull is checked right after each getTime, since it reports only the last
				// column read.
				if(rs.wasNull()){
					prp.setReturnTime(null);
				}else{
					prp.setReturnTime(timex);
				}

				prp.setReturnDate(rs.getDate(29));		
				
				timex = rs.getTime(30);
				if(rs.wasNull()){
					prp.setStartTime(null);
				}else{
					prp.setStartTime(timex);
				}

				prp.setLoadingDock(rs.getString(31));
				
				Time packingDate = rs.getTime(32);
				if(rs.wasNull()){
					prp.setPackingDeadline(null);
				}else{
					prp.setPackingDeadline(packingDate);
				}
		
				prp.setSystemUserID(rs.getLong(33));
				prp.setTimestamp(rs.getTimestamp(34));	
				
				plant = new Plant(rs.getLong(35));
				Country country = new Country();
				Currency currency = new Currency();
				currency.setDecimals(rs.getInt(36));
				// Column 42 is read here, out of order, because both currency values come from the
				// CURRENCY row joined through plant and country.
				currency.setInvoiceAmountDecimals(rs.getInt(42));
				country.setDefaultCurrency(currency);
				plant.setCountry(country);
				prp.setPlant(plant); 
				
				prp.getRoute().setRouteNumber(rs.getInt(37));
				prp.getRoute().setDescription(rs.getString(38));
				long depotID = rs.getLong(39);
				// DEPOT is outer joined, so a route without a depot gets a null depot ID and no
				// Depot object is attached.
				if(!rs.wasNull()) {
					prp.getRoute().setDepot(new Depot(depotID));
					prp.getRoute().getDepot().setCode(rs.getString(40));
					prp.getRoute().getDepot().setDescription(rs.getString(41));
				}
				prp.setStraightEvenReturnStatus(rs.getInt(43));
				prp.setPocketPCStatus(rs.getInt(44));
			}	

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is null when no row matches or when the handler returns from an exception without
		// throwing.
		return prp;

	}
	
	@Override
	public void lockRouteControl(long routecontrolID)  throws ServerArchipelException {
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			// FOR UPDATE holds a row lock on this route control until the surrounding transaction
			// ends. The result set is never read; only the lock matters, so closing it in finally
			// does not release the lock.
			String sqlStatement = "select ROUTECONTROL_ID from ROUTECONTROL where ROUTECONTROL_ID = ? for update";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routecontrolID);
			rs = stmt.executeQuery();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public boolean hasRouteControlPackingNotes(long routecontrol_id, long packingnote_id, boolean packingnote_delivery, boolean packingnote_newInProgress) throws ServerArchipelException {
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long pn_id = 0;

		try {
			String sqlStatement =   "select distinct p.packingnote_id from packingnote p, routecontrol r, status s ";
			// The delivery flag wins over the new-or-in-progress flag. With both false, status
			// codes 10 and 20 are matched together.
			if(packingnote_delivery) {
				sqlStatement = sqlStatement + "where s.statustype = 'PN' and s.code='30' and ";
			} else if(packingnote_newInProgress){
				sqlStatement = sqlStatement + "where s.statustype = 'PN' and s.code='10' and ";
			} else {
				sqlStatement = sqlStatement + "where s.statustype = 'PN' and (s.code='10' or s.code = '20') and ";				
			}
			sqlStatement = sqlStatement +   "p.status_id = s.status_id and ";
			sqlStatement = sqlStatement +   "p.routecontrol_id = r.routecontrol_id and ";
			sqlStatement = sqlStatement +   "r.routecontrol_id = ?";
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routecontrol_id); 
			rs = stmt.executeQuery();
			while(rs.next()){
				pn_id = rs.getLong(1);
				// The note passed in is ignored, so the answer is whether any other note on this
				// route control matches. Returning on the first such row means an empty result, or
				// one holding only that note, gives false.
				if(pn_id != packingnote_id){
					return true;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;		
	}	

	@Override
	public void updateStatusOfRouteControlAfterProcessingNote(PackingNote pn)  throws ServerArchipelException {
		if(pn.getRouteControl() != null){
			RouteControl rc = pn.getRouteControl();
			// The record is reloaded before the status changes so that store writes current values
			// for all other columns.
			load(rc);
			
			//check if packing status needs updating
			if(!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), true, false) ){
				rc.setPackingstatus(3);
			}
			
			//check if packing status can be set to invoiced
			int updatePackingStatusSS = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "UPDATEPACKINGSTATUS");
			boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			// && binds tighter than ||, so the isAMM check only applies together with invoice
			// status 3. In every case the whole group also requires no other note with status code
			// 10 or 20.
			if((pn.getRouteControl().getInvoicesGenStatus() > 1 || 
				updatePackingStatusSS == 0 || isAMM && pn.getRouteControl().getInvoicesGenStatus() == 3) &&				
				 (!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), false, false))){
				// This runs after the status 3 step, so when both conditions hold the stored value
				// is 4.
				rc.setPackingstatus(4);
			}	
			store(rc);
		}
	}	
	
	@Override
	public void updateRouteControlAfterCancelInvoice(long rcKey) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			
			sqlStatement = "UPDATE ROUTECONTROL SET  " 
			    + "ROUTELISTPRINTED =  ?, " 
			    + "SOILTICKETSPRINTED = ?, "
				+ "INVOICESGENERATED = ?,  "
				+ "SYSTEMUSER_ID = ?, "
			    + "TIMESTAMP = ?  WHERE ROUTECONTROL_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
					
			// Cancelling an invoice resets both print flags to "N" and invoice status to 1. It
			// also stamps the current user and time.
			stmt.setString(1, "N");	
			stmt.setString(2, "N");
			stmt.setInt(3, 1);					
			stmt.setLong(4, getSysUserID());
			// The timestamp comes from the application server clock, not the database.
			stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(6, rcKey);
			stmt.execute();
			
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}	
	
	@Override
	public void updateRouteControlPackingStatus(long routecontrolID, int packingStatus)  throws ServerArchipelException {
		String sqlStatement = null;
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
		    sqlStatement =  
		      "UPDATE ROUTECONTROL SET PACKINGSTATUS = ?, "
     		+ " SYSTEMUSER_ID = ?, "
     		+ "TIMESTAMP = ?  WHERE ROUTECONTROL_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);		
			stmt.setInt(1, packingStatus);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, routecontrolID);
			stmt.executeUpdate(); 

		}  catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}	

	@Override
	public ArrayList getOutstandingRecords(long customerID, long plantID, long buID)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			// The status IDs are looked up through AppServer for the session locale instead of
			// joining STATUS on its code.
			long statusPNNew = AppServer.getInstance().getStatusID(
					"PN",
					"10",
					getSession().getLocale());
			long statusPNInProgress = AppServer.getInstance().getStatusID(
					"PN",
					"20",
					getSession().getLocale());
			
				// DISTINCT removes the duplicates created when a route control has several stops
				// or packing notes for the customer.
				sqlStatement = 
					"SELECT DISTINCT ROUTECONTROL.ROUTECONTROL_ID, ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE " +
					"FROM ROUTE, STOP, ROUTECONTROL, PACKINGNOTE PN " +
					"WHERE STOP.CUSTOMER_LINK_ID = ? AND " +
					"STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND " +
					"ROUTECONTROL.PACKINGSTATUS <> ? AND " +
					"PN.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND " +
					"PN.STATUS_ID in (?, ?) AND " +
					"PN.PROCESSBUSINESSUNIT_ID = ? AND " +
					"ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID AND " +
					"ROUTE.PLANT_ID = ? " +
					"ORDER BY  ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

			stmt = con.prepareStatement(sqlStatement);
				
			stmt.setLong(1, customerID);
			// Route controls with packing status 4 are left out, the same value
			// updateStatusOfRouteControlAfterProcessingNote sets.
			stmt.setInt(2, 4);						
			stmt.setLong(3, statusPNNew);
			stmt.setLong(4, statusPNInProgress);			
			stmt.setLong(5, buID);
			stmt.setLong(6, plantID);			
			rs = stmt.executeQuery();
			
			while (rs.next()) {			
					RouteControl rc = new RouteControl(rs.getLong(1));
					rc.setRoute(new Route());
					rc.getRoute().setRouteNumber(rs.getInt(2));
					rc.setDrivingDate(rs.getDate(3));
					al.add(rc);
			}
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// A close failure is handled separately, so it cannot replace an exception from the
			// query.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		// On failure this still returns the list, which may be empty or partly filled if the
		// handler does not throw.
		return al;
	}

	@Override
	public ArrayList getOutstandingNotInvoicedRecords(long customerID, long buID)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			long statusPNNew = AppServer.getInstance().getStatusID(
					"PN",
					"10",
					getSession().getLocale());
			long statusPNInProgress = AppServer.getInstance().getStatusID(
					"PN",
					"20",
					getSession().getLocale());
			// All three codes, 10, 20 and 30, count, so processed but uninvoiced notes are
			// included.
			long statusPNProcessed = AppServer.getInstance().getStatusID(
					"PN",
					"30",
					getSession().getLocale());
			
				sqlStatement = 
					"SELECT ROUTECONTROL.ROUTECONTROL_ID, ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE, ROUTE.DESCRIPTION " +
					"FROM ROUTE, ROUTECONTROL " +
					"WHERE ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID AND " +
					"ROUTECONTROL.PACKINGSTATUS > 0 AND " +
					"ROUTECONTROL.ROUTECONTROL_ID in (select PACKINGNOTE.ROUTECONTROL_ID " +
					"FROM PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT, PACKINGNOTELINE " +
					"WHERE INVOICEBUSINESSUNIT_ID = ? and nvl(INVOICEHEADER_ID, 0) = 0 AND " + 
					" PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID AND " +
					" DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID AND " +
					" DEPARTMENT.CUSTOMER_ID = ? and PACKINGNOTE.STATUS_ID in (?, ?, ?) AND " +
					"PACKINGNOTELINE.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID) "+
					"  order by ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, statusPNProcessed);						
			stmt.setLong(4, statusPNNew);
			stmt.setLong(5, statusPNInProgress);			
			rs = stmt.executeQuery();
			
			while (rs.next()) {			
				RouteControl rc = new RouteControl(rs.getLong(1));
				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(2));
				rc.setDrivingDate(rs.getDate(3));
				rc.getRoute().setDescription(rs.getString(4));
				al.add(rc);
			}
			
		} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
		}
		return al;
	}
		


}
