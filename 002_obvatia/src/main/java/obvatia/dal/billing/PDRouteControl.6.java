package obvatia.dal.billing;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	private IPDStop pdStop;

	/**
	 * Fills the packing-note counters of the DTO for one route control. Errors are passed to the
	 * server exception handler.
	 */
	private void loadRouteControlPackingNoteStatus(long routeControlID, DTORouteControlPackingStatus dtoRouteControlPackingStatus) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try	{
			// The counters are read from the database only once. Once the DTO reports they are
			// updated, the call does nothing.
			if(!dtoRouteControlPackingStatus.isCounterUpdated()) {
				// Four scalar subqueries count packing notes with status codes 10, 20, 30 and 40
				// in one round trip. All four bind the same route control id.
				String sqlStatement = "select " +
						"(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 10),"+
						"(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 20)," +
						"(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 30)," +
						"(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 40) " +
						"from dual";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, routeControlID);
				stmt.setLong(2, routeControlID);
				stmt.setLong(3, routeControlID);
				stmt.setLong(4, routeControlID);
				rs = stmt.executeQuery();
				if(rs.next()) {
					dtoRouteControlPackingStatus.updateCounters(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4) );
				}
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
	}

	@Override
	public boolean canInvoiceForBU(long routeControlID, long buID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = 0;

		try	{
		
			String sqlStatement = "select count(*) from INVOICEHEADER where Routecontrol_Id = ? and Invoicebusinessunit_Id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, buID);
			rs = stmt.executeQuery();
			// A business unit may invoice if it already has invoices on this route control, or if
			// the route control has no invoices at all. Any other unit gets false.
			if (rs.next() && rs.getInt(1) > 0 ) {
				return true;
			}
			// The first query's resources are closed here, because the variables are reused for
			// the second query and only the last pair is closed in finally.
			rs.close();
			stmt.close();
			
			sqlStatement = "select count(*) from INVOICEHEADER where Routecontrol_Id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if(rs.next() && rs.getInt(1) == 0 ) {
				return true;
			}
	        return false;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure, false is returned whenever the handler does not throw.
			return false;
		}
		finally {
			DbUtils.close(rs,stmt);
		}

	}


	@Override
	public boolean isRouteControlNotImportedFromPocketPC(long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		
		try	{

			stmt = con.prepareStatement("select count(rc.routecontrol_id) " +
			"\tfrom routecontrol rc " +
			"\twhere ((exists (select e.employee_id from employee e                    where rc.drivernumber = e.employeenumber and (e.pdanumber != 0 or e.mobiledevice_id is not null)) and " +
			"\t\t\t\t  rc.pocketpcstatus = 0) or " +
			"\t\t\t\trc.pocketpcstatus = 1 or       rc.pocketpcstatus = 3) and " +
			"\t\t\t\trc.routecontrol_id = ?");
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// The count query always returns one row. The result is true only when the route
			// control exists and matches one of the status conditions, because the id filter caps
			// the count at 1.
			rs.next();
	        result = rs.getInt(1) == 1;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
        return result;
	}

	
	@Override
	public void updateRouteControlSettlementStatusInProgress(long routeControlID) throws ServerArchipelException {
		
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
										
		try
		{		 
			// This moves SETTLEMENTSTATUS from 1 to 2 only. Any other current value leaves the row
			// untouched without error.
			sqlStatement = "UPDATE ROUTECONTROL SET SETTLEMENTSTATUS = ?, " +
						   " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
						   " WHERE ROUTECONTROL_ID = ? AND SETTLEMENTSTATUS = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 2);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, routeControlID);
			stmt.setInt(5, 1);

			stmt.executeUpdate();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}

	}

	@Override
	public ArrayList getRouteControlforPDA(long employeeNr, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		ArrayList routeControls = null;
		RouteControl rc = null;

		try	{

			stmt = con.prepareStatement("select rc.routecontrol_id, e.name, t.description " + 
										" from routecontrol rc   \n" +  
										" left outer join truck t on rc.truckcode = t.code and t.plant_id = ? " + 
										" , employee e  " +
										" where rc.drivernumber = ? and rc.pocketpcstatus = 3 " +  
										"  and e.employeenumber = rc.drivernumber " + 
										" and  e.plant_id = ? " + 
										" and rc.plant_id = ? " + 
										" order by rc.drivingdate ");
			stmt.setLong(1, plantID);
			stmt.setLong(2, employeeNr);
			stmt.setLong(3, plantID);
			stmt.setLong(4, plantID);
			rs = stmt.executeQuery();
			// The list is sized from the fetch size, which is only a hint and may be 0.
			routeControls = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				// loadInfo fills the driver and truck. Name and description from this row are set
				// only when those objects exist. The left outer join gives a null description when
				// no truck matches the plant.
				loadInfo(rc);
				genericLoadInfo(rc.getRoute());
				if(rc.getDriver() != null) {
					rc.getDriver().setName(rs.getString(2));
				}
				if(rc.getTruck() != null) {
					rc.getTruck().setDescription(rs.getString(3));
				}

			   routeControls.add(rc);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
        return routeControls;
		
	}


	@Override
	public void updateMarkTransfer(long routeControlID, int option, boolean packingNoteObligated, boolean hasOnlyPickStops) throws ServerArchipelException
	{
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			if(option == 1) {
				// The stop pruning runs before the status update. Its query needs POCKETPCSTATUS
				// 0, and the update below sets it to 3.
				if (hasBDE()) {
					updateMarkTransferForBDE(routeControlID);
				}
				// Each branch moves POCKETPCSTATUS only from one expected prior value: 0 to 3, 3
				// to 0, or 1 to 3. If the row is in another state, zero rows change and no error
				// is raised. The packing-status condition applies only when packing notes are
				// obligated and the route has stops other than pick stops.
				sqlStatement = "UPDATE ROUTECONTROL SET POCKETPCSTATUS = 3, " +
							   " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
							   " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 0 " + (!hasOnlyPickStops && packingNoteObligated ?
								                     ("and PACKINGSTATUS" + " >=2 ") : "" );
			}
			else if (option == 2){ // STATUS BEFORE MARK AS TRANSFER == 3
				sqlStatement = "UPDATE ROUTECONTROL SET POCKETPCSTATUS = 0, " +
						       " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
						       " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 3";
			}
			else { // STATUS BEFORE MARK AS TRANSFER == 1
				sqlStatement = "UPDATE ROUTECONTROL SET POCKETPCSTATUS = 3, " +
				   " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				   " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 1";

			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, routeControlID);
			stmt.executeUpdate();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}

	}
	
	/**
	 * Deletes this route control's stops that are not yet visited or billed when the customer has
	 * no delivery due on the driving date. Deletion happens only when the plant setting
	 * DELETENOTVISITEDSTOPS is non-zero.
	 */
	public void updateMarkTransferForBDE(long routeControlID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmtRC = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtSDL = null;
		PreparedStatement stmtPLPC = null;

		ResultSet rsRC = null;
		ResultSet rs = null;
		ResultSet rsSDL = null;
		ResultSet rsPLPC = null;

		try
		{
			//get Route date
			int deleteNotVisitedStops = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DELETENOTVISITEDSTOPS");
            // -1 marks that no "*" size definition is present. A failed lookup also leaves -1,
            // which drops the wildcard size clause and its bind from the delivery-line query.
            long sizestar_id = -1;
			try {
                sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
            }
			catch (Exception e) {
    			sizestar_id = -1;
			}
			Date drivingDate = null;
			String sqlStatementRC = "SELECT  DRIVINGDATE " + 
								  " FROM ROUTECONTROL " + 
								  " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 0 and PACKINGSTATUS >=2 ";

			stmtRC = con.prepareStatement(sqlStatementRC);
			stmtRC.setLong(1, routeControlID);
			rsRC = stmtRC.executeQuery();
			if (rsRC.next()) {
				drivingDate = rsRC.getDate(1);
			}
			
			// A null driving date means the route control is not in POCKETPCSTATUS 0 with
			// PACKINGSTATUS at least 2, or does not exist. In that case no stop is examined or
			// deleted.
			if (drivingDate != null) { 
				//get all stops for which we have to look
				String sqlStatement =  " select stop_id from stop s  where s.routestop_id is not null and s.status <> 1 and s.routecontrol_id = ? and \n"+
									   " not exists (select pn.packingnote_id from packingnote pn where pn.routecontrol_id = ? and pn.stop_id = s.stop_id ) and \n"+
									   " not exists (select sr.straightevenreturn_id  from straightevenreturn sr  where sr.stop_id = s.stop_id ) " +
									   " and not exists (select ih.stop_id\n" +
									   " from invoiceheader ih\n" +
									   " where ih.stop_id = s.stop_id)";
					

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, routeControlID);
				stmt.setLong(2, routeControlID);
				rs = stmt.executeQuery();
			
				String sqlStatementPLPC = "select plpc.productlistpercustomer_id  from  \n" + 
									   "                 productlistpercustomer plpc, stop s  where \n" +
									   "                 s.stop_id = ? and plpc.customer_id = s.customer_link_id and\n" +
									   "                  plpc.delayedevenexchange <> 0 and plpc.soilcountmethod <>0 and\n" +
				                       "                  plpc.dateactive <= ? and plpc.dateinactive > ?   ";

				stmtPLPC = con.prepareStatement(sqlStatementPLPC);

			    String sqlStatementSDL =
									"select sdl.standarddeliveryline_id  from     productlistpercustomer plpc, productlistperdistribpoint plpd, \n" +
									"    standarddeliveryline sdl, stop s  where \n" +
						            "    s.stop_id = ? and plpc.customer_id = s.customer_link_id and plpc.delayedevenexchange <> 0 and \n" +
						            "    plpc.dateactive <= ? and plpc.dateinactive > ? and     plpc.soilcountmethod <> 0  and  plpc.product_id = plpd.product_id and \n" +
									"    plpc.finishingmethod_id = plpd.finishingmethod_id and \n" +
									(sizestar_id != -1 ? " (plpc.sizedefinition_id = plpd.sizedefinition_id or plpc.sizedefinition_id = ?) and \n" :
										                 "    (plpc.sizedefinition_id = plpd.sizedefinition_id ) and \n") +
									"    sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and \n" +
									"    sdl.productlistpercustomer_id = plpc.productlistpercustomer_id and \n" +
						            "    sdl.dateactive <= ? and sdl.dateinactive > ? ";
				stmtSDL = con.prepareStatement(sqlStatementSDL);


				while (rs.next()) {
			    	//1. stops with a Straightevenreturn are not selected -> do nothing
			    	//2. look in productlistpercustomer if an active contract is found for the customer
			    	//   selected by the stopid
			    	//3. if DELETENOTVISITEDSTOPS is set, delete the stop when no contract is found
			    	//   or when no standard delivery line is delivered on the drivingdate
			    	long stopid = rs.getLong(1);
					// Stops that come back with no active contract are deleted only when
					// DELETENOTVISITEDSTOPS is non-zero. Otherwise they fall through to the
					// delivery-line check below, which also deletes only when that setting is
					// non-zero.
					stmtPLPC.setLong(1, stopid);
					stmtPLPC.setDate(2, drivingDate);
					stmtPLPC.setDate(3, drivingDate);
					// The previous result set from the reused statement is closed before it runs
					// again. Only the last result set of each kind is left for the finally block.
					if (rsPLPC != null) {
						rsPLPC.close();
					}
					rsPLPC = stmtPLPC.executeQuery();
					if (!rsPLPC.next() && (deleteNotVisitedStops != 0)) {
						deleteStop(stopid);
					}
					else {
						boolean plpcValid;
						boolean deleteStop;
                        // The placeholder count depends on whether the "*" size id was found, so
                        // the index runs on from the stop id. With the wildcard the binds are
                        // stop, date, date, size, date, date (6); without it the size bind is
                        // skipped (5).
                        int idx = 1;
						stmtSDL.setLong(idx++, stopid);
						stmtSDL.setDate(idx++, drivingDate);
						stmtSDL.setDate(idx++, drivingDate);
						if (sizestar_id != -1) {
						  stmtSDL.setLong(idx++, sizestar_id);
						}
						stmtSDL.setDate(idx++, drivingDate);
						stmtSDL.setDate(idx++, drivingDate);
						if (rsSDL != null) {
						   rsSDL.close();
						}
						rsSDL = stmtSDL.executeQuery();
						plpcValid = true;
						deleteStop = true;
						// A stop is kept only when its first standard delivery line has no
						// temporary stop on the driving date. Once plpcValid turns false it never
						// turns back, so a later clean line cannot save the stop. If no line is
						// found at all, deleteStop stays true.
						while (rsSDL.next() && deleteStop) {
							StandardDeliveryLine sdl = new StandardDeliveryLine(rsSDL.getLong(1));
							sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));
						    if (sdl.hasYearWeekStop(drivingDate) || sdl.hasWeekStop(drivingDate) || sdl.hasDateStop(drivingDate)) {
						    	plpcValid = false;
						    }
							if (plpcValid) {
								deleteStop = false;
							}
						}
						if (deleteStop && (deleteNotVisitedStops !=0)) {
							deleteStop(stopid);
						}
					}
				}
					
			}
				
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally {
   			DbUtils.close(rsSDL,stmtSDL);
   			DbUtils.close(rsPLPC,stmtPLPC);
   			DbUtils.close(rs,stmt);
			DbUtils.close(rsRC, stmtRC);
		}
	}
    
	/**
	 * Failures are passed to the handler, so the caller's loop keeps going whenever the handler
	 * does not throw.
	 */
	public void deleteStop(long stopId) throws ServerArchipelException
	{
		try
		{
			pdStop.remove(stopId);
		}
		catch (Exception ex)
		{
				ExceptionHandlerServer.handle(ex);
		}
	}

	@Override
	public ArrayList getNotCompletePackingRouteControls(long routeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		RouteControl rc = null;
		try	{
			String sqlStmt = "select rc.routecontrol_id, rc.drivingdate from routecontrol rc where rc.route_id = ? and " +
					         "rc.packingstatus <> 4 " ;
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, routeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				rc.setDrivingDate(rs.getDate(2));
				// Null is returned, not an empty list, when no route control has packing status
				// other than 4.
				if(result == null){
					result = new ArrayList();
				}
				result.add(rc);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return result;
	}

	@Override
	public RouteControl getRCForOptimizingStatus(long routeID, Date minDrivingDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;
		try	{

			String sqlStmt = "select rc.routecontrol_id \n" +
							 " from routecontrol rc, route r \n" + 
					         " where rc.route_id = r.route_id \n" + 
							 "       and rc.drivingdate >= ? \n" +
					         "       and r.route_id = ? \n" +
							 " order by rc.drivingdate asc ";
			stmt = con.prepareStatement(sqlStmt);
			stmt.setDate(1, minDrivingDate);
			stmt.setLong(2, routeID);
			rs = stmt.executeQuery();
			// Only the earliest route control on or after minDrivingDate is loaded. The result is
			// null if none exists.
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				loadInfo(rc);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return rc;
	}

	@Override
	public void updateExportDate(long routeControlID) throws ServerArchipelException
	{
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			sqlStatement = "UPDATE ROUTECONTROL SET EXPORTDATE = ?, " +
						   " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
						   " WHERE ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, routeControlID);
			stmt.executeUpdate();
			// This method commits or rolls back the shared transaction itself, unlike the other
			// updates here. That also affects any work already pending on the connection.
			Transaction.commit();
		}
		catch(Exception ex)
		{
			Transaction.rollback();
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	public int getNumberOfStops(long routeControlID) throws ServerArchipelException
	{
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try
		{
			// Only stops with status 0, 3 or 4 are counted. Stops linked to a route stop of type 1
			// are left out. A null or 0 routestop_id is always counted.
			sqlStatement = "select count(*) from stop st " +
			"     left outer join routestop rs on st.routestop_id = rs.routestop_id" +
					    " where st.RouteControl_ID = ?" +
						" and st.status in (0, 3, 4) " +
					    "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			result = rs.getInt(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return result;
	}

	public int getStopsInProgress(long routeControlID) throws ServerArchipelException
	{
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try
		{
			// only stops whose soil count or inscan has started
			sqlStatement = "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = ?" +
						" and st.status in (0, 3, 4)" +
						" and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null)" +
        	            " ) ";
 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			result = rs.getInt(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return result;
	}

}
