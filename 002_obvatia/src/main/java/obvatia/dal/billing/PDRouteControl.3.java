package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Reads and loads route control rows for billing. Every loader here reads result columns by
 * position, so select lists and reads must change together.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	/**
	 * Lists the driver's route controls for departure in the current plant. Only settlement status
	 * 1 qualifies. A regular route also needs invoice status 3. A spare route instead needs at
	 * least one invoice line on a stop whose status is neither 1 nor 2.
	 */
	@Override
	public ArrayList getCollectionForDriverDeparture(long employeeNumber, boolean onlyExported) throws ServerArchipelException {
		// The connection belongs to the current transaction, so only the statement and result set
		// are closed here.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = new StringBuilder("select distinct RC.ROUTECONTROL_ID, ").append("RC.DRIVINGDATE, ").append("RC.ROUTE_ID, ").append("RT.ROUTENUMBER, ").append("RT.DEPOT_ID, ").append("DEP.CODE, ").append("RT.DESCRIPTION, ").append("RT.DRIVINGDAY_ID, ").append("DAY.DAYNUMBER, ").append(getCFsDescriptionSubSelect("RT.DRIVINGDAY_ID", "DAY")).append(", ").append("TR.TRUCK_ID, ").append("TR.CODE, ").append("TR.DESCRIPTION, ").append("RC.POCKETPCSTATUS ").append("  ").append("from ROUTECONTROL RC ").append("        left outer join TRUCK TR on RC.TRUCKCODE = TR.CODE and rc.plant_id =  TR.PLANT_ID ").append(", ROUTE RT ").append("        left outer join DEPOT DEP on RT.DEPOT_ID = DEP.DEPOT_ID ").append(", DAY ").append("where RC.DRIVERNUMBER = ? and ").append("RC.PLANT_ID = ? and ").append("RC.SETTLEMENTSTATUS = ").append(1).append(" and ").append(" ((RC.INVOICESGENERATED = ").append(3).append(" and RT.SPAREROUTE = 'N' )").append(" OR (  RT.SPAREROUTE = 'Y'  and ")
		.append("\n    exists (select il.invoiceline_id from stop s , invoiceheader h , invoiceline il where").append(	"\n                   s.routecontrol_id  = rc.routecontrol_id and ")
		.append("\n                   s.routecontrol_id = h.routecontrol_id and").append(	"\n                   s.stopnumber = h.stopnumber and ")
		.append("\n                   h.INVOICEHEADER_ID =il.invoiceheader_id and").append("\n                   s.status != ").append(1).append("                   and s.status !=  ").append(2).append(" ) \n")
		.append("           )  )    and ").append(" RC.ROUTE_ID = RT.ROUTE_ID and ").append(" RT.DRIVINGDAY_ID = DAY.DAY_ID ")
		.toString();
            // When onlyExported is true, only handheld status 0 is returned. Otherwise statuses 0
            // and 1 are returned, since the filter is "below 2".
            if (onlyExported) {
            	sqlStatement += " and RC.POCKETPCSTATUS = " + 0;
            } else {
            	sqlStatement += " and RC.POCKETPCSTATUS < " + 2;
            }
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are numbered in SQL text order. The description subselect sits in the
            // select list, before the WHERE clause, so the language id is bound first. The driver
            // and plant ids follow.
            stmt.setLong(1,  super.getSession().getCurrentLanguage().getID());
            stmt.setLong(2,  employeeNumber);
            stmt.setLong(3,  super.getSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint. The list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            // The column cursor advances once per column read. It must also skip the unread
            // columns in each null branch so that later reads stay aligned.
            int i = 1;
            while (rs.next()) {
            	RouteControl rc = new RouteControl(rs.getLong(i++));
                rc.setDrivingDate(rs.getDate(i++));
                rc.setRoute(new Route(rs.getLong(i++)));
                rc.getRoute().setRouteNumber(rs.getInt(i++));
                long id = rs.getLong(i++);
                // When there is no depot, the outer join also leaves the depot code empty. Bumping
                // the cursor skips that code column.
                if (rs.wasNull()) {
                	rc.getRoute().setDepot(null);
                	i++;
                } else {
                	rc.getRoute().setDepot(new Depot(id));
                	rc.getRoute().getDepot().setCode(rs.getString(i++));
                }
                rc.getRoute().setDescription(rs.getString(i++));
                rc.getRoute().setDrivingDay(new Day(rs.getLong(i++)));
                rc.getRoute().getDrivingDay().setDayNumber(rs.getByte(i++));
                // The day description comes from the subselect in the current session language.
                rc.getRoute().getDrivingDay().addDescription(new DescriptionObject('X', super.getSession().getCurrentLanguage(), rs.getString(i++)));
                id = rs.getLong(i++);
                // When no truck matched the join, the truck code and description columns are
                // skipped together, hence the step of 2.
                if (rs.wasNull()) {
                	rc.getRoute().setTruck(null);
                	i += 2;
                } else {
                	rc.setTruck(new Truck(id));
                	rc.getTruck().setCode(rs.getString(i++));
                	rc.getTruck().setDescription(rs.getString(i++));
                }
                rc.setPocketPCStatus(rs.getInt(i++));
                al.add(rc);
                // Resets the cursor to the first column for the next row.
                i = 1;
            }
        } catch (Exception e) {
            // Errors are passed to the server handler. If that handler returns, the method returns
            // whatever list was built so far, or null if the failure came before the list was
            // created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return al;
	}

	/**
	 * Fills the route control from one row selected by its id. When bag tags are enabled, eight
	 * computed columns are appended after the standard field list, and they are read only in that
	 * case.
	 */
	@Override
	public void loadInfo(PreparedStatement stmtPD, RouteControl routecontrol) throws Exception {
        ResultSet rs = null;
        PreparedStatement  stmt=null;
        boolean hasBagTag = hasBagTag();
        try {
            if (hasBagTag){
            
                // Each case expression summarises the route's stops. It yields 1 when every stop
                // has status 1 and 3 when every stop has status 3; otherwise it yields 2. A route
                // with no stops yields 1, because the first count is already zero.
                String LOAD_BAGTAG = new StringBuilder("select ").append(TABLE_FIELDS)
                                                                  .append(",(select case\n" + 
                                                                          "         when (select count(*)\n" + 
                                                                          "                  from stop s\n" + 
                                                                          "                 where s.unloadingstatus <> 1\n" + 
                                                                          "                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n" + 
                                                                          "          1\n" + 
                                                                          "          when (select count(*)\n" + 
                                                                          "                  from stop s\n" + 
                                                                          "                 where s.unloadingstatus <> 3\n" + 
                                                                          "                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n" + 
                                                                          "          3\n" + 
                                                                          "          else\n" + 
                                                                          "          2\n" + 
                                                                          "       end from dual) ")
                                                                          
                                                                          .append(" ,(select case\n" + 
                                                                          "         when (select count(*)\n" + 
                                                                          "                  from stop s\n" + 
                                                                          "                 where s.sortingstatus <> 1\n" + 
                                                                          "                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n" + 
                                                                          "          1\n" + 
                                                                          "          when (select count(*)\n" + 
                                                                          "                  from stop s\n" + 
                                                                          "                 where s.sortingstatus <> 3\n" + 
                                                                          "                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n" + 
                                                                          "          3\n" + 
                                                                          "          else\n" + 
                                                                          "          2\n" + 
                                                                          "       end from dual) ")
                                                                          
                                                                          .append(" ,(select count(bt.bagtag_id)\n" + 
                                                                                  "  from bagtag bt, packingnote pn\n" + 
                                                                                  " where bt.packingnote_id = pn.packingnote_id\n" + 
                                                                                  "   and pn.routecontrol_id = ROUTECONTROL.routecontrol_id and bt.extrabag = 'N') ")
                                                                          
                                                                          .append(" ,(select count(bt.bagtag_id)\n" + 
                                                                                  "  from bagtag bt, packingnote pn\n" + 
                                                                                  " where bt.packingnote_id = pn.packingnote_id\n" + 
                                                                                  "   and pn.routecontrol_id = ROUTECONTROL.routecontrol_id\n" + 
                                                                                  "   and pn.status_id = (select status_id\n" + 
                                                                                  "                         from status\n" + 
                                                                                  "                        where statustype = 'PN'\n" + 
                                                                                  "                          and code = '30') and bt.extrabag = 'N') ")
                                                                          
                                                                          .append(" ,(select count(*)\n" + 
                                                                                  "  from bagtag bt, stop s\n" + 
                                                                                  " where bt.pickupstop_id = s.stop_id\n" + 
                                                                                  "   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) ")
                                                                          
                                                                          .append(" ,(select count(*)\n" + 
                                                                                  "  from bagtag bt, stop s\n" + 
                                                                                  " where bt.pickupstop_id = s.stop_id\n" + 
                                                                                  "   and s.routecontrol_id = ROUTECONTROL.routecontrol_id\n" + 
                                                                                  "   and bt.status = 1) ")
                                                                          
                                                                          .append(" ,(select count(*)\n" + 
                                                                                  "  from bagtag bt, stop s\n" + 
                                                                                  " where bt.stop_id = s.stop_id\n" + 
                                                                                  "   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) ")
                                                                          
                                                                          .append(" ,(select count(*)\n" + 
                                                                                  "  from bagtag bt, stop s\n" + 
                                                                                  " where bt.stop_id = s.stop_id\n" + 
                                                                                  "   and s.routecontrol_id = ROUTECONTROL.routecontrol_id\n" + 
                                                                                  "   and bt.status = 1) ")
                                                   .append("from ROUTECONTROL where routecontrol_id = ? ")
                                                   .toString();
                // The bag-tag form and the plain form both bind the route control id as their only
                // parameter.
                stmt = Transaction.getConnection().prepareStatement(LOAD_BAGTAG);
            }
            else
            {
                stmt = Transaction.getConnection().prepareStatement(LOAD);
            }
            stmt.setLong(1,  routecontrol.getID());
            rs = stmt.executeQuery();
            // When the id finds no row, the result set is closed and replaced by the one reload
            // returns. The reads below assume that result set is positioned on a row.
            if (!rs.next()) {
                rs.close();
                rs = reload(stmt, routecontrol);
            }
            // Read order must follow the field list exactly, from the route id through return
            // status, and then the bag-tag columns.
            int idx = 1;
            long l = rs.getLong(idx++);
            routecontrol.setRoute(new Route(l));
            routecontrol.setRouteListPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setInvoicesGenStatus(rs.getInt(idx++));
            routecontrol.setSoilcountstatus(rs.getInt(idx++));
            routecontrol.setSettlementstatus(rs.getInt(idx++));
            routecontrol.setPackingstatus(rs.getInt(idx++));
            routecontrol.setOriginalDrivingDate(rs.getDate(idx++));
            routecontrol.setDrivingDate(rs.getDate(idx++));
            Employee driver = new Employee();
            driver.setEmployeeNumber(rs.getLong(idx++));
            routecontrol.setDriver(driver);
            l = rs.getLong(idx++);
            // A null packing day column leaves the packing day unset rather than creating a day
            // with id 0.
            if (rs.wasNull()) {
                routecontrol.setPackingDay(null);
            } else {
                routecontrol.setPackingDay(new Day(l));
            }
            routecontrol.setOverageAmount(rs.getDouble(idx++));
            routecontrol.setVoucherAmount(rs.getDouble(idx++));
            routecontrol.setTotalCashCollected(rs.getDouble(idx++));
            routecontrol.setTotalCodDelayed(rs.getDouble(idx++));
            routecontrol.setTotalCodPayThisAmnt(rs.getDouble(idx++));
            routecontrol.setTotalCodUndelivered(rs.getDouble(idx++));
            routecontrol.setTotalCodPlusAdj(rs.getDouble(idx++));
            routecontrol.setTotalCodMinusAdj(rs.getDouble(idx++));
            routecontrol.setTotalCodPreBilled(rs.getDouble(idx++));
            routecontrol.setTotalChargeCollections(rs.getDouble(idx++));
            routecontrol.setTotalChargePayThisAmnt(rs.getDouble(idx++));
            routecontrol.setTotalChargeUndelivered(rs.getDouble(idx++));
            routecontrol.setTotalChargePlusAdj(rs.getDouble(idx++));
            routecontrol.setTotalChargeMinusAdj(rs.getDouble(idx++));
            routecontrol.setTotalChargePreBilled(rs.getDouble(idx++));
            routecontrol.setReturnTime(rs.getTime(idx++));
            routecontrol.setReturnDate(rs.getDate(idx++));
            routecontrol.setStartTime(rs.getTime(idx++));
            routecontrol.setLoadingDock(rs.getString(idx++));
            routecontrol.setPackingDeadline(rs.getTime(idx++));
            Truck truck = new Truck();
            truck.setCode(rs.getString(idx++));
            routecontrol.setTruck(truck);
            routecontrol.setPlant(new Plant(rs.getLong(idx++)));
            routecontrol.setSystemUserID(rs.getLong(idx++));
            routecontrol.setTimestamp(rs.getTimestamp(idx++));
            l = rs.getLong(idx++);
            if (rs.wasNull()) {
                routecontrol.setARBalance(null);
            } else {
                routecontrol.setARBalance(new ARBalance(l));
            }
            routecontrol.setPocketPCStatus(rs.getInt(idx++));
            routecontrol.setStartMileage(rs.getDouble(idx++));
            routecontrol.setEndMileage(rs.getDouble(idx++));
            routecontrol.setStraightEvenReturnStatus(rs.getInt(idx++));
            // These three flags are compared on the string itself, so each column is expected to
            // be non-null.
            routecontrol.setRouteSettlementPrinted(rs.getString(idx++).equals("Y"));
            routecontrol.setActiveStockCompleted(rs.getString(idx++).equals("Y"));
            routecontrol.setBulkPutUpRouteCompleted(rs.getString(idx++).equals("Y"));
            routecontrol.setSafetyRemarks(rs.getString(idx++));
            routecontrol.setOptimizingStatus(rs.getInt(idx++));
            // The date is checked with wasNull explicitly so that a missing export date stays
            // null.
            Date d = rs.getDate(idx++);
            routecontrol.setExportDate(rs.wasNull() ? null : d);
            routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(idx++)));
            routecontrol.setSortingStatus(rs.getInt(idx++));
            routecontrol.setDeliveryNotesPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setScrutinyStatus(rs.getInt(idx++));
            routecontrol.setPackingNoteGeneration(rs.getInt(idx++));
            routecontrol.setNoOfConnectedUsers(rs.getInt(idx++));
            l = rs.getLong(idx++);
            if (rs.wasNull()) {
                routecontrol.setCollectWorkstation(null);
            } else {
                routecontrol.setCollectWorkstation(new Workstation(l));
            }
            routecontrol.setExpenseparking(rs.getDouble(idx++));
            routecontrol.setExpensetolls(rs.getDouble(idx++));
            routecontrol.setExpensefuel(rs.getDouble(idx++));
            routecontrol.setExpenserepair(rs.getDouble(idx++));
            routecontrol.setExpensefood(rs.getDouble(idx++));
            routecontrol.setExpenselodging(rs.getDouble(idx++));
            routecontrol.setRaandroidversion(rs.getInt(idx++));
            routecontrol.setEmailStatusCNTUsageRPT(rs.getInt(idx++));
            routecontrol.setLockWorkstationID(rs.getLong(idx++));
            routecontrol.setLockTimestamp(rs.getTimestamp(idx++));
            routecontrol.setDnNotAssigned(rs.getBoolean(idx++));
            // The relief driver flag accepts "Y" in either case. The other flags here require an
            // upper-case "Y".
            routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));
            routecontrol.setReturnStatus(rs.getInt(idx++));
            if (hasBagTag){
                routecontrol.setUnloadingStatus(rs.getInt(idx++));
                routecontrol.setSortingStatusBag(rs.getInt(idx++));
                routecontrol.setNoOfBagsGenerated(rs.getInt(idx++));
                routecontrol.setNoOfBagsProcessed(rs.getInt(idx++));
                // Derived count: for example, 10 bags generated and 7 processed give 3 not
                // processed.
                routecontrol.setNoOfBagsNotProcessed(routecontrol.getNoOfBagsGenerated() - routecontrol.getNoOfBagsProcessed());
                routecontrol.setNoOfBagsReceived(rs.getInt(idx++));
                routecontrol.setNoOfBagsSorted(rs.getInt(idx++));
                // Derived count: for example, 12 pickup bags received and 9 sorted give 3 still to
                // sort.
                routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
                routecontrol.setNoOfBagsToBeReturned(rs.getInt(idx++));
                routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(idx++));
                // Derived count: for example, 5 bags to return and 5 sorted give 0 still to sort.
                routecontrol.setNoOfBagsToBeReturnedToSort(routecontrol.getNoOfBagsToBeReturned() - routecontrol.getNoOfBagsToBeReturnedSorted());
            }
            
            // This runs after all columns are read. It issues its own query, separate from the
            // result set above.
            routecontrol.setDnNotAssignedInteger(getDnNotAssignedForRouteControl(routecontrol.getID()));
            
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Completes the route control with its route, driver, truck, packing day and, when that option
     * is enabled, stop progress. It expects loadInfo to have set the driver number, truck and
     * plant already.
     */
    @Override
    public void loadDetails(RouteControl routecontrol) throws ServerArchipelException {
        genericLoad(routecontrol.getRoute());
        long idDriver=0L;
        try {
            try {
                // The driver is looked up by employee number within the route control's plant, not
                // by id.
                idDriver = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEE_ID", "EMPLOYEENUMBER", routecontrol.getDriver().getEmployeeNumber(), "PLANT_ID", routecontrol.getPlant().getID());
                routecontrol.getDriver().setID(idDriver);
                this.genericLoadInfo(routecontrol.getDriver());
                // The driver's mobile device is loaded only when one is linked.
                if(routecontrol.getDriver().getMobileDevice() != null)
                { 
                    this.genericLoadInfo(routecontrol.getDriver().getMobileDevice());
                }    
                        
            } catch (ExhaustedResultSetException erse) {
                // A driver missing from the lookup is only logged, so the rest of the details
                // still load.
                ExceptionHandlerServer.handleWithLogOnly(erse, "");
            }
            // When no truck code is present, the truck id stays 0.
            long idTruck = 0L;
            try {
                if (routecontrol.getTruck() != null && routecontrol.getTruck().getCode() != null) {
                	idTruck= HelperService.getIDByCode("TRUCK", "TRUCK_ID", "CODE", routecontrol.getTruck().getCode(), "PLANT_ID", routecontrol.getPlant().getID());
                    routecontrol.getTruck().setID(idTruck);
                }
                routecontrol.getTruck().setID(idTruck);
            } catch (ExhaustedResultSetException erse) {
                // A truck code with no matching truck is only logged, like the driver lookup.
                ExceptionHandlerServer.handleWithLogOnly(erse, "");
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        // The packing day is loaded only when the row had one, because loadInfo leaves it null
        // otherwise.
        if  (routecontrol.getPackingDay() != null){
            this.genericLoadInfo(routecontrol.getPackingDay());
        }
        if (hasBDE()){
          loadStopsInfoForBDE(routecontrol);
        }
    }
    
    /**
     * Counts the route's active stops and how many of them have started soil count or in-scan,
     * then stores a whole-number percentage.
     */
    private void loadStopsInfoForBDE(RouteControl rc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = 0L;
		try {
			// Both counts take stops with status 0, 3 or 4 that are either not tied to a route
			// stop or tied to one whose type is not 1. The outer join keeps stops that have no
			// route stop.
			String sqlStatement = 	
				    "SELECT " +
			        " (select count(1) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id " +
					"  where st.RouteControl_ID = ROUTECONTROL.routecontrol_id and st.status in (0, 3, 4) " + 
			        "        and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1)" + 
					" ) NumberOfStops," +  
					" (select count(1) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id" +
					" where st.RouteControl_ID = ROUTECONTROL.routecontrol_id and st.status in (0, 3, 4)" + 
					" and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null)" +  
					" ) StopsInProgress " + 
					" FROM ROUTECONTROL WHERE ROUTECONTROL.ROUTECONTROL_ID = ? ";  
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rc.getID());
			rs = stmt.executeQuery();

			// When no row matches, the counts and percentage are left untouched.
			if (rs.next()) {
				int numberOfStops =  rs.getInt(1);
				if (rs.wasNull()) numberOfStops = 0;
				int stopsInProgress = rs.getInt(2);
				if (rs.wasNull()) stopsInProgress = 0; 
				rc.setNumberOfStops(numberOfStops);
				rc.setStopsInProgress(stopsInProgress);
				
				// Zero stops, or none in progress, gives 0 and also avoids dividing by zero.
				if ((numberOfStops == 0) || (stopsInProgress == 0)) {
					rc.setPercentage(0);
				} else {
					// Integer division truncates the result. For example, 3 of 8 stops in progress
					// gives 300 / 8 = 37.
					rc.setPercentage((int)(100 * stopsInProgress / numberOfStops));
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// A failure while closing goes to the same handler as a query failure.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

}
