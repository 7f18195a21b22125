package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop{

	@Override
	public ArrayList getStopsForASCIIOrderForm(long routeControlID, long langaugeID, int sort, ArrayList stopIDs) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		ArrayList al = null;
		try{
			String inClause = "";
			// A null or empty list adds no filter, so every matching stop of the route control is
			// returned.
			if(stopIDs != null){
				if(stopIDs.size() > 0){
					inClause = " and s.stop_id in ( ";
					StringBuilder sb = new StringBuilder("");
					for(int i=0; i < stopIDs.size(); i++){
						// Each element must be a Long, or the cast throws and the exception
						// handler takes over. The IDs are written straight into the SQL text, so
						// [5, 7] gives " and s.stop_id in ( 5, 7  ) ".
						sb.append(((Long)stopIDs.get(i)).longValue() + ((i == stopIDs.size() - 1) ? " " : ", "));
					}
					inClause += sb.toString() + " ) ";
				}
			}
			String sqlStatement = "SELECT s.stop_id, RC.ROUTECONTROL_ID, RC.DRIVINGDATE,         s.stopnumber, s.routelistinstructions, s.deliverypoint_id,        R1.ROUTE_ID, R1.ROUTENUMBER, R1.DESCRIPTION,        r1.driver_id, drv.employeenumber, drv.name,        r1.depot_id, dpt.code, dpt.description,        cust.customer_id, cust.customernumber, cust.name, cust.visitaddress_id, cust.LEGACYCUSTOMERNUMBER,        RS.ROUTESTOP_ID, rs.stopnumber, rs.routelistinstructions        , rs.deliverypoint_id, dp.code, dp.description, dp.deliveryaddress_id        , RR.ROUTE_ID, RR.PLANT_ID, RR.DRIVINGDAY_ID, RR.ROUTENUMBER, RR.DESCRIPTION        , RDAY.DAYNUMBER, (SELECT RDAYDESC.CODE FROM DAY_DESC RDAYDESC                                   WHERE RDAYDESC.DAY_ID = RDAY.DAY_ID AND RDAYDESC.LANGUAGE_ID = ?) RDAY_CODE        , RR.DRIVER_ID, RDRV.EMPLOYEENUMBER, RDRV.NAME, \t\t\t\t" + getCFsDescriptionSubSelect("RR.PACKINGDAY_ID", "DAY") + ", RR.PACKINGDEADLINE " 
				+ "FROM ROUTECONTROL RC, CUSTOMER CUST, COMMUNICATIONMETHOD CM, "
				+ "     ROUTE R1 left outer join employee drv on drv.employee_id = r1.driver_id"
				+ "              left outer join depot dpt on dpt.depot_id = R1.depot_id,  "
				+ "     STOP S  "
				+ "          LEFT OUTER JOIN (ROUTESTOP RS  "
				+ "               JOIN (ROUTE RR  "
				+ "                    JOIN DAY RDAY ON RDAY.DAY_ID = RR.DRIVINGDAY_ID "
				+ "                    left outer join employee rdrv on rdrv.employee_id = rr.driver_id) "
				+ "               ON RR.ROUTE_ID = RS.RETURNROUTE_ID ) ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID "
				+ "         left outer join deliverypoint dp  "
				+ "               on dp.deliverypoint_id = s.deliverypoint_id "
				+ "WHERE S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
				+ "      and s.status <> " + 1 + " and s.status <>  " + 2 + " "
				+ "      AND S.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID "
				+ "      AND CM.COMMUNICATIONMETHOD_ID = CUST.COMMUNICATIONMETHOD_ID AND CM.CODE = 'ORDER' "
				+ "      AND RC.ROUTECONTROL_ID = ? "
				+ "      AND RC.ROUTE_ID = R1.ROUTE_ID "
				+ " " + inClause + " "
				+ "ORDER BY S.STOPNUMBER ";
			// Any value other than 1 sorts by stop number in descending order.
			if(sort == 1){
				sqlStatement += " asc ";
			}
			else{
				sqlStatement += " desc ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The first placeholder is the language of the RDAY_CODE sub-select. The second sits
			// in the packing day sub-select, which comes before the route control filter, so the
			// language ID must be bound twice and in this order.
			stmt.setLong(idx++, langaugeID);
			stmt.setLong(idx++, langaugeID);
			stmt.setLong(idx++, routeControlID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			int index = 1;
			// Columns are read by position, so every branch must move index past exactly the
			// columns it does not read. Any change to the select list has to be matched here.
			while(rs.next()){
				index = 1;
				Stop stop = new Stop(rs.getLong(index++));
				stop.setRouteControl(new RouteControl(rs.getLong(index++)));
				stop.getRouteControl().setDrivingDate(rs.getDate(index++));
				stop.setStopNumber(rs.getInt(index++));
				stop.setRouteListInstructions(this.getStrFromReader(rs.getCharacterStream(index++)));
				long id = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
				// delivery point from ID 0.
				if(!rs.wasNull()){
					stop.setDeliveryPoint(new DeliveryPoint(id));
				}
				stop.getRouteControl().setRoute(new Route(rs.getLong(index++)));
				stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(index++));
				stop.getRouteControl().getRoute().setDescription(rs.getString(index++));
				id = rs.getLong(index++);
				if(!rs.wasNull()){	
					stop.getRouteControl().getRoute().setDriver(new Employee(id));
					stop.getRouteControl().getRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
					stop.getRouteControl().getRoute().getDriver().setName(rs.getString(index++));
				}
				else{
					// Employee number and name are skipped together with the missing driver.
					stop.getRouteControl().getRoute().setDriver(null);
					index++;
					index++;
				}
				id = rs.getLong(index++);
				if(!rs.wasNull()){
					stop.getRouteControl().getRoute().setDepot(new Depot(id));
					stop.getRouteControl().getRoute().getDepot().setCode(rs.getString(index++));
					stop.getRouteControl().getRoute().getDepot().setDescription(rs.getString(index++));
				}
				else{
					// Depot code and description are skipped together with the missing depot.
					stop.getRouteControl().getRoute().setDepot(null);
					index++;
					index++;
				}
				stop.setCustomer(new Customer(rs.getLong(index++)));
				stop.getCustomer().setNumber(rs.getLong(index++));
				stop.getCustomer().setName(rs.getString(index++));
				stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
				stop.getCustomer().setLegacyCustomerNumber(rs.getString(index++));
				id = rs.getLong(index++);
				if(!rs.wasNull()){
					stop.setRouteStop(new RouteStop(id));
					stop.getRouteStop().setStopNumber(rs.getInt(index++));
					stop.getRouteStop().setRoutListInstructions(this.getStrFromReader(rs.getCharacterStream(index++)));
					id = rs.getLong(index++);
					if(!rs.wasNull()){
						stop.getRouteStop().setDeliveryPoint(new DeliveryPoint(id));
					}
					else{
						stop.getRouteStop().setDeliveryPoint(null);
					}
					// The dp columns are joined on the stop's own delivery point, not the route
					// stop's, so they fill the stop's delivery point.
					if(stop.getDeliveryPoint() != null){
						stop.getDeliveryPoint().setCode(rs.getString(index++));
						stop.getDeliveryPoint().setDescription(rs.getString(index++));
						stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(index++)));
					}
					else{
						index++;
						index++;
						index++;
					}
					id = rs.getLong(index++);
					if(!rs.wasNull()){
						stop.getRouteStop().setReturnRoute(new Route(id));
						stop.getRouteStop().getReturnRoute().setPlant(new Plant(rs.getLong(index++)));
						stop.getRouteStop().getReturnRoute().setDrivingDay(new Day(rs.getLong(index++)));
						stop.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(index++));
						stop.getRouteStop().getReturnRoute().setDescription(rs.getString(index++));
						stop.getRouteStop().getReturnRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
						stop.getRouteStop().getReturnRoute().getDrivingDay().addCode(new DescriptionObject('X', new Language(langaugeID), rs.getString(index++)));
						id = rs.getLong(index++);
						if(!rs.wasNull()){
							stop.getRouteStop().getReturnRoute().setDriver(new Employee(id));
							stop.getRouteStop().getReturnRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
							stop.getRouteStop().getReturnRoute().getDriver().setName(rs.getString(index++));
						}
						else{
							stop.getRouteStop().getReturnRoute().setDriver(null);
							index++;
							index++;
						}
					}
					else{
						// Skips plant, driving day, route number, description, day number, day
						// code, driver ID, employee number and driver name.
						stop.getRouteStop().setReturnRoute(null);
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
					}
				}
				else{
					stop.setRouteStop(null);
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
				}
				// The packing day columns are only read when a return route was built. Otherwise
				// their two columns are skipped.
				if(stop.getRouteStop() != null && stop.getRouteStop().getReturnRoute() != null){
					stop.getRouteStop().getReturnRoute().setPackingDay(new Day());
					stop.getRouteStop().getReturnRoute().getPackingDay().addDescription(new DescriptionObject('X', new Language(langaugeID), rs.getString(index++)));
					stop.getRouteStop().getReturnRoute().setPackingDeadLine(rs.getTime(index++));
				}
				else{
					index++;
					index++;
				}
				al.add(stop);
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList getStopsForCustomer(long customerID, int deliveryFee, Date fromDate, Date toDate) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		ArrayList al = null;
		try{
			String sqlStatement = 
				"SELECT STOP.STOP_ID, RC.ROUTECONTROL_ID, RC.DRIVINGDATE \n" +
				"  FROM ROUTECONTROL RC, STOP \n" +
				" WHERE RC.DRIVINGDATE BETWEEN ? AND ? " +
				"   AND RC.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n" +
				"   AND STOP.STATUS IN (?, ?) AND STOP.CUSTOMER_LINK_ID = ? AND STOP.CHARGEDELIVERYFEE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, fromDate);
			stmt.setDate(idx++, toDate);
			// Status values 0 and 3 fill the two placeholders of the IN list.
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 3);
			stmt.setLong(idx++, customerID);
			stmt.setInt(idx++, deliveryFee);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			int index = 1;
			while(rs.next()){
				index = 1;
				Stop stop = new Stop(rs.getLong(index++));
				stop.setRouteControl(new RouteControl(rs.getLong(index++)));
				stop.getRouteControl().setDrivingDate(rs.getDate(index++));
				al.add(stop);
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<Stop> getStopsForCustomerInRouteControl(long customerID, long routeControlID, boolean firstRecordOnly) throws ServerArchipelException{
		//if firstRecordOnly ==  true, send only the one with the lowest stopnumber to the client
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		ArrayList<Stop> stops = new ArrayList<Stop>();
		String sqlStatement = "";
		try{
			sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME" +
					"        , CUSTOMER.visitaddress_id, visitaddress.street, visitaddress.city, visitaddress.street2, CUSTOMER.EXTRANAME1 " +
					"FROM STOP, CUSTOMER, address visitaddress " +
					"WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and " +
					"CUSTOMER.CUSTOMER_ID = ? AND " +
					"      STOP.ROUTECONTROL_ID = ? AND " +
					"      CUSTOMER.visitaddress_id = visitaddress.address_id AND " +
					"     ((STOP.STATUS = 0) or " +
					"     (STOP.STATUS = 3)) " +
					"ORDER BY STOP.STOPNUMBER " +
					" ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			while(rs.next()){
				Stop stop = new Stop(rs.getLong(1));
				long routeStopID = rs.getLong(2);
				// A stop without a route stop keeps a null route stop instead of one with ID 0.
				if(!rs.wasNull()){
					stop.setRouteStop(new RouteStop(routeStopID));
				}
				stop.setStopNumber(rs.getInt(3));
				stop.setCustomer(new Customer(customerID));
				stop.getCustomer().setNumber(rs.getLong(4));
				stop.getCustomer().setName(rs.getString(5));
				stop.getCustomer().setVisitAddress(new Address(rs.getLong(6)));
				stop.getCustomer().getVisitAddress().setStreet(rs.getString(7));
				stop.getCustomer().getVisitAddress().setCity(rs.getString(8));
				stop.getCustomer().getVisitAddress().setStreet2(rs.getString(9));
				stop.getCustomer().setExtraname1(rs.getString(10));
				stops.add(stop);
				// The ORDER BY makes this first row the one with the lowest stop number.
				if(firstRecordOnly == true){
					break;
				}
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return stops;
	}

	@Override
	public Stop getFirstStopForDeliveryPoint(long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		String sqlStatement = "";
		try{
			sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME" +
					"        , CUSTOMER.visitaddress_id, visitaddress.street, visitaddress.city, visitaddress.street2, CUSTOMER.EXTRANAME1 " +
					"FROM STOP, address visitaddress,CUSTOMER " +
					"WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and " +
					"CUSTOMER.CUSTOMER_ID = ? AND " +
					"      STOP.ROUTECONTROL_ID = ? AND " +
					"      CUSTOMER.visitaddress_id = visitaddress.address_id AND " +
					"     STOP.DELIVERYPOINT_ID = ? AND " +
					"     ((STOP.STATUS = 0) or " +
					"     (STOP.STATUS = 3)) " +
					"ORDER BY STOP.STOPNUMBER " +
					" ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeControlID);
			stmt.setLong(3, deliveryPointID);
			rs = stmt.executeQuery();
			if(rs.next()){
				Stop stop = new Stop(rs.getLong(1));
				long routeStopID = rs.getLong(2);
				if(!rs.wasNull()){
					stop.setRouteStop(new RouteStop(routeStopID));
				}
				stop.setStopNumber(rs.getInt(3));
				stop.setCustomer(new Customer(customerID));
				stop.getCustomer().setNumber(rs.getLong(4));
				stop.getCustomer().setName(rs.getString(5));
				stop.getCustomer().setVisitAddress(new Address(rs.getLong(6)));
				stop.getCustomer().getVisitAddress().setStreet(rs.getString(7));
				stop.getCustomer().getVisitAddress().setCity(rs.getString(8));
				stop.getCustomer().getVisitAddress().setStreet2(rs.getString(9));
				stop.getCustomer().setExtraname1(rs.getString(10));
				return stop;
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public void setStopsInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate) throws SQLException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		// One timestamp and one user are captured before the update, so every row changed by this
		// call gets the same values.
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		long sysUserID = getSession().getSysUserProfile().getID();
		try{
			// Updates go through an inline view of stop joined to routecontrol, so only stop
			// columns are changed.
			stmt = con.prepareStatement(
						"update (select s.status, s.systemuser_id, s.timestamp\n" +
						"\t\t\t\tfrom stop s, routecontrol rc\n" +
						"      \twhere s.routecontrol_id = rc.routecontrol_id and\n" +
						"      \t\t\t\ts.customer_link_id = ? and\n" +
						"      \t\t\t\ts.status = ? and\n" +
						"      \t\t\t\trc.drivingdate > ? and\n" +
						"\t     \t\t\t\trc.packingstatus in (?, ?))\n" +
						"set status = ?, systemuser_id = ?, timestamp = ?");
			int i = 1;
			stmt.setLong(i++, customer.getID());
			stmt.setInt(i++, 0);
			stmt.setDate(i++, inactiveDate);
			stmt.setInt(i++, 1);
			stmt.setInt(i++, 2);
			stmt.setInt(i++, 4);
			stmt.setLong(i++, sysUserID);
			stmt.setTimestamp(i++, timeStamp);
			stmt.execute();
			// The progress bar advances once per call and only after the update succeeds.
			proxyPL.incrementBar();
		}
		finally{
			DbUtils.close(stmt);
		}
	}

}
