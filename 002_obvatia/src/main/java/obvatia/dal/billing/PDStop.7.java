package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.MarketSegment;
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
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop
{
  @Override
  public ArrayList getAllStopsForExternalRouteOptimization(Date drivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, long plantID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList stops = new ArrayList();
    try
    {
      // Bind parameters must follow the placeholder order in this text: plant, three packing
      // statuses, driving date, then the route number range only when allRoutes is false. Only
      // stops in status 0, 3 or 4 on routes with OptimizingStatus 0 are returned, ordered by route
      // number and then stop number.
      String sqlStatement = new StringBuilder().append("SELECT s.stop_id, rc.routecontrol_id, rc.drivingdate, rc.plant_id, pl.code, \n        A.ROUTE_ID, A.ROUTENUMBER, A.DESCRIPTION, A.DEPOT_ID, a.drivingday_id, \n        s.stopnumber, s.routelistinstructions, \n        s.customer_link_id, c.customernumber, c.name, c.extraname1, c.dateinactive, c.remark, c.phoneno, c.visitaddress_id, \n        c.debtor_id, d.name, d.extraname1, \n        c.marketsegment_id, m.code, \n        rs.routestop_id, rs.returnroute_id, rr.routenumber, \n        dp.deliverypoint_id, dp.code, dp.description, dp.deliveryaddress_id, \n        (select dep.departmentnumber from department dep \n         where dep.customer_id=c.customer_id and rownum<=1), \n         (select dep.description from department dep \n         where dep.customer_id=c.customer_id and rownum<=1), \n        e.employee_id,e.name,  \n         cp.contactperson_id, cp.name, cp.phone \nFROM ROUTE A, ROUTECONTROL rc, plant pl \n      , STOP s left outer join routestop rs \n                    join route rr \n                      on rs.returnroute_id = rr.route_id \n                on s.routestop_id = rs.routestop_id \n                left outer join deliverypoint dp \n                      on dp.deliverypoint_id = s.deliverypoint_id \n                         left outer join contactperson cp \n                           on s.contactperson_id = cp.contactperson_id \n      , customer c left outer join employee e on c.serviceemployee_id=e.employee_id, marketsegment m, customer d \n WHERE rc.plant_id = ? \n       and rc.plant_id = pl.plant_id \n       and rc.OptimizingStatus = 0 \n       and (rc.packingstatus = ? or rc.packingstatus = ? or rc.packingstatus = ?)\n       and rc.drivingdate = ? \n       and rc.ROUTE_ID = A.ROUTE_ID \n ").append(allRoutes ? " " : "      and a.routenumber >= ? and a.routenumber <= ? \n ").append("      and s.routecontrol_id = rc.routecontrol_id \n ").append("      and s.customer_link_id = c.customer_id \n ").append("      and s.status in (0, 3, 4) \n ").append("      and c.marketsegment_id = m.marketsegment_id \n ").append("      and c.debtor_id = d.customer_id \n ").append(" order by A.ROUTENUMBER, s.stopnumber ").toString();
      stmt = con.prepareStatement(sqlStatement);
      // The bind index advances by one per placeholder, so the route range lands in positions 6
      // and 7 only when allRoutes is false.
      int idx = 1;
      stmt.setLong(idx++, plantID);
      stmt.setLong(idx++, 2);
      stmt.setLong(idx++, 3);
      stmt.setLong(idx++, 4);
      stmt.setDate(idx++, drivingDate);
      // This branch must match the allRoutes choice made while building the text. Binding the
      // range without its placeholders, or leaving them unbound, makes the statement fail.
      if (!allRoutes)
      {
        stmt.setInt(idx++, minRouteNumber);
        stmt.setInt(idx++, maxRouteNumber);
      }
      Stop stop = null;
      long id = -1L;
      rs = stmt.executeQuery();
      // Each row is read by a running column index, so every read below must follow the
      // select-list order exactly. Adding, removing or reordering a selected column shifts every
      // later read.
      while (rs.next())
      {
        idx = 1;
        stop = new Stop(rs.getLong(idx++));
        stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
        stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
        stop.getRouteControl().setPlant(new Plant(rs.getLong(idx++)));
        stop.getRouteControl().getPlant().setCode(rs.getString(idx++));
        stop.getRouteControl().setDrivingDate(drivingDate);
        stop.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
        stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
        stop.getRouteControl().getRoute().setDescription(rs.getString(idx++));
        stop.getRouteControl().getRoute().setDepot(new Depot(rs.getLong(idx++)));
        stop.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
        stop.setStopNumber(rs.getInt(idx++));
        stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
        stop.setCustomer(new Customer(rs.getLong(idx++)));
        stop.getCustomer().setNumber(rs.getLong(idx++));
        stop.getCustomer().setName(rs.getString(idx++));
        stop.getCustomer().setExtraname1(rs.getString(idx++));
        stop.getCustomer().setDateInactive(rs.getDate(idx++));
        stop.getCustomer().setRemark(rs.getString(idx++));
        stop.getCustomer().setPhoneNo(rs.getString(idx++));
        stop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
        stop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
        stop.getCustomer().getDebtor().setName(rs.getString(idx++));
        stop.getCustomer().getDebtor().setExtraname1(rs.getString(idx++));
        stop.getCustomer().setMarketSegment(new MarketSegment(rs.getLong(idx++)));
        stop.getCustomer().getMarketSegment().setCode(rs.getString(idx++));
        // The route stop comes from an outer join, so wasNull tells an absent route stop apart
        // from a real id.
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          stop.setRouteStop(new RouteStop(id));
          stop.getRouteStop().setReturnRoute(new Route(rs.getLong(idx++)));
          stop.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(idx++));
        }
        else
        {
          // skip the return route columns
          stop.setRouteStop(null);
          // Both return-route columns are still stepped over so the delivery-point columns keep
          // their positions.
          idx++;
          idx++;
        }
        // The delivery point is outer-joined as well. When it is absent, its code, description and
        // address columns are skipped together.
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          stop.setDeliveryPoint(new DeliveryPoint(id));
          stop.getDeliveryPoint().setCode(rs.getString(idx++));
          stop.getDeliveryPoint().setDescription(rs.getString(idx++));
          stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(idx++)));
        }
        else
        {
          // Three skips match code, description and delivery address, keeping the following
          // department columns aligned.
          idx++;
          idx++;
          idx++;
        }
        stop.getCustomer().setAllocationMethod(rs.getInt(idx++));
        stop.getCustomer().setExtraname2(rs.getString(idx++));
        // The service employee comes from an outer join. When it is absent, the name column is
        // stepped over. The contact-person columns at the end of the select list are never read.
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          stop.getCustomer().setServiceEmployee(new Employee(id));
          stop.getCustomer().getServiceEmployee().setName(rs.getString(idx++));
        }
        else
          idx++;

        stops.add(stop);
      }
      return stops;
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      // Failures are passed to the handler and the stops read so far are returned, so callers may
      // get a partial or empty list instead of an exception.
      return stops;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Finds a stop by route control and stop number, leaving out statuses 1 and 2. If several rows
   * match, each is loaded in turn and the last one wins. Null is returned when nothing matches or
   * the query fails.
   */
  @Override
  public Stop getStopForOptimizingStatusImport(long routeControlID, int stopNr) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Stop s = null;
    try
    {
      String sqlStatement =  "select s.stop_id \n from stop s \n where s.routecontrol_id = ? \n       and s.stopnumber = ? \n       and s.status <> ? \n       and s.status <> ? ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, routeControlID);
      stmt.setInt(idx++, stopNr);
      stmt.setInt(idx++, 1);
      stmt.setInt(idx++, 2);

      rs = stmt.executeQuery();
      while (rs.next()) {
        idx = 1;
        s = new Stop(rs.getLong(idx++));
        // loadInfo runs for every matching row, not only for the one that is returned.
        loadInfo(s);
      }
      return s;
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return s;
  }

  /**
   * Stamps the current time as inscan start on this customer's stops in the route control that
   * have no inscan start yet. A null start date is treated like the 01/01/0001 sentinel, so both
   * count as not started.
   */
  @Override
  public void updateStopForInscan(long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    ArrayList<Stop> stops = new ArrayList();
    Stop stop = null;
    try {
      String sqlStatement = "select STOP.STOP_ID, "
          + "STOP.ROUTESTOP_ID, "
          + "STOP.STOPNUMBER, "
          + "CUSTOMER.CUSTOMERNUMBER, "
          + "CUSTOMER.NAME, "
          + "STOP.deliverypoint_id "
          + "FROM STOP, CUSTOMER WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CUSTOMER_ID = ? "
          + "AND       STOP.ROUTECONTROL_ID = ? "
          + "AND nvl(STOP.INSCANSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, routeControlID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        stop = new Stop(rs.getLong(1));
        long routeStopID = rs.getLong(2);
        if (!rs.wasNull()) {
          stop.setRouteStop(new RouteStop(routeStopID));
        }
        stop.setStopNumber(rs.getInt(3));
        stop.setCustomer(new Customer(customerID));
        stop.getCustomer().setNumber(rs.getLong(4));
        stop.getCustomer().setName(rs.getString(5));
        // stops with a delivery point are left out
        rs.getLong(6);
        if (!rs.wasNull()) {
          continue;
        }
        stops.add(stop);
      }
      if (stops != null) {
        Iterator i = stops.iterator();
        sqlStatement = "update stop set INSCANSTARTDATE = ? where STOP_ID = ?";
        stmt2 = con.prepareStatement(sqlStatement);
        while (i.hasNext()) {
          stop = (Stop)i.next();
          // A fresh timestamp is taken per row, so stops updated in one call can differ by a few
          // milliseconds.
          stmt2.setObject(1, new java.sql.Timestamp(System.currentTimeMillis()));
          stmt2.setLong(2, stop.getID());
          stmt2.executeUpdate();
        }
        // The update statement is also closed again in finally, which covers the path where an
        // update throws before this point.
        if (stmt2 != null)
          stmt2.close();
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      try
      {
        DbUtils.close(rs, stmt);
        if (stmt2 != null)
          stmt2.close();
      }
      catch (Exception sqle)
      {
        ExceptionHandlerServer.handle(sqle);
      }
    }
  }

  /**
   * Marks stops of the customer that owns the distribution point's department as soil-count
   * started. Only stops in status 0, 3 or 4 whose soil count start is still null or the 01/01/0001
   * sentinel are included.
   */
  @Override
  public void updateStopsForCompleteSoilCount(long distributionPointID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList stops = new ArrayList();
    Stop stop = null;
    try
    {
      String sqlStatement = "select dp.deliverypoint_id, s.stop_id, s.deliverypoint_id \n" +
              "from distributionpoint dp, department d, customer c, \n" +
              "     stop s where dp.distributionpoint_id = ? \n" +
              "      and dp.department_id = d.department_id \n" +
              "      and d.customer_id = c.customer_id \n" +
              "      and s.status in (0, 3, 4) \n" +
              "      and nvl(s.soilcountstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') \n" +
              "      and s.customer_link_id = c.customer_id ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, distributionPointID);
      rs = stmt.executeQuery();
      long delivPointID = -1L;
      while (rs.next())
      {
        delivPointID = rs.getLong(1);
        stop = new Stop(rs.getLong(2));
        long id = rs.getLong(3);
        // A stop tied to a delivery point other than the distribution point's is skipped. Stops
        // with no delivery point, or with the matching one, are kept. For example, a distribution
        // point on delivery point 7 keeps stops with delivery point 7 or none, and drops a stop on
        // delivery point 9.
        if ((!rs.wasNull()) && (delivPointID != id))
          continue;
        stops.add(stop);
      }
      if ((stops != null) && (stops.size() > 0))
      {
        // The select's result set and statement are closed before stmt is reused for the update.
        // The finally block closes whatever stmt refers to at the end.
        DbUtils.close(rs, stmt);
        Iterator i = stops.iterator();
        // All updated stops share the same soil count start date, while the audit timestamp is
        // taken again for each row.
        java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
        sqlStatement = "update stop set soilcountstartdate = ?, systemuser_id = ?, timestamp = ? where STOP_ID = ?";
        stmt = con.prepareStatement(sqlStatement);
        while (i.hasNext()) {
          stop = (Stop)i.next();
          stmt.setDate(1, date);
          stmt.setLong(2, getSysUserID());
          stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
          stmt.setLong(4, stop.getID());
          stmt.executeUpdate();
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }
}
