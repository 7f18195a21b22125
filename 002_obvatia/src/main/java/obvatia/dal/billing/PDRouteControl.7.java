package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

  /**
   * This method returns the status of a Route at a certain moment
   * expressed as a percentage value.
   *
   * @param routeControlID routeControlID
   * @return the percentage value
   * @throws ServerArchipelException in case of any problem
   */
  public int getPercentage(long routeControlID) throws ServerArchipelException {
    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int nos = 0;
    int sip = 0;
    int result = 0;

    try {
      // Counts the stops of the route control in status 0, 3 or 4, leaving out route stops of stop
      // type 1; stops without a route stop always count.
      sqlStatement =
          "select count(*)" +
          "from stop st " +
          "     left outer join routestop rs on st.routestop_id = rs.routestop_id " +
          "where st.RouteControl_ID = ? " +
          "and st.status in (0, 3, 4) " +
          "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      rs = stmt.executeQuery();
      rs.next();
      nos = rs.getInt(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // Counts the same stops as the first query, narrowed to those whose soil count or inscan has
    // started; both filters must stay identical or the ratio can exceed 100.
    try {
      sqlStatement =
          "(select count(*) " +
          "from stop st " +
          "left outer join routestop rs on st.routestop_id = rs.routestop_id " +
          "where st.RouteControl_ID = ? " +
          "and st.status in (0, 3, 4) " +
          "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) " +
          "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) " +
          ") ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      rs = stmt.executeQuery();
      rs.next();
      sip = rs.getInt(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // A route control without counted stops reports 0 percent instead of dividing by zero.
    if (nos == 0) {
      result = 0;
    } else {
      // Integer division truncates: 2 started stops out of 3 gives 200 / 3 = 66.
      result = (100 * sip) / nos;
    }
    return result;
  }

  /**
   * This method returns the routecontrol transferred to the given mobile device
  * of the given Plant.
   *
   * @param plantCode plantCode
   * @param mobileCode mobileCode
   * @return routecontrol routecontrol
   * @throws ServerArchipelException in case of any problem.
   */
  @Override
  public RouteControl getRouteControlforPDA(
      String plantCode,
      String mobileCode) throws ServerArchipelException {
    return getRouteControlforPDA(plantCode, mobileCode, -1);
  }

  /**
   * This method returns the routecontrol transferred to the given mobile device
  * of the given Plant (the last one by driving date). It also loads its Route.
   *
   * @param plantCode plantCode
   * @param mobileCode mobileCode
   * @param soilCountLineID soilCountLineID, -1 for none
   * @return routecontrol routecontrol
   * @throws ServerArchipelException in case of any error
   */
  @Override
  public RouteControl getRouteControlforPDA(
      String plantCode,
      String mobileCode,
      long soilCountLineID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;

    try {
      stmt = con.prepareStatement(
          "  select rc.routecontrol_id \n" +
              "                 from routecontrol rc, plant p,\n" +
              "                      mobiledevice md, employee e \n" +
              (soilCountLineID != -1 ? " , soilcount sc, soilcountline scl " : "") +
              "                 where \n" +
              "                      md.plant_id = p.plant_id and\n" +
              "                      e.plant_id = p.plant_id and\n" +
              "                      e.mobiledevice_id = md.mobiledevice_id and\n" +
              "                      p.code = ? and \n" +
              "                      md.code = ? and\n" +
              "                      rc.pocketpcstatus = " + 1 + " and\n" +
              "                      e.employeenumber = rc.drivernumber  \n" +

              (soilCountLineID != -1 ?
                  " and rc.drivingdate = sc.countdate and \n" +
                  "                sc.soilcount_id = scl.soilcount_id and \n" +
                  "                scl.soilcountline_id = ?  " : "") +
              "                 order by rc.drivingdate ");
      stmt.setString(1, plantCode);
      stmt.setString(2, mobileCode);
      // Parameter 3 exists only in the soil count variant of the query.
      if (soilCountLineID != -1) {
        stmt.setLong(3, soilCountLineID);
      }
      rs = stmt.executeQuery();
      // Rows are ordered by driving date ascending and each one overwrites rc, so the last, most
      // recent route control wins; every row is still loaded.
      while (rs.next()) {
        rc = new RouteControl(rs.getLong(1));
        loadInfo(rc);
        this.genericLoadInfo(rc.getRoute());
      }
    } catch (Exception e) {
      // On any error no partially loaded route control is returned.
      rc = null;
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return rc;

  }

  /**
   * This method gets the stock room per route of the given RouteControls.
  *
   * @param routeControlIds routeControlIds
   * @return collection of VStockRoomPerRoute
   * @throws ServerArchipelException in case of any error
   */
  @Override
  public ArrayList getCollectionFromVStockRoomPerRoute(ArrayList routeControlIds) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      String sqlString = " SELECT ROUTECONTROL_ID, ROUTE_ID, ROUTENUMBER,  " +
        "PRINTPICKLISTRSC, TRUCKCODE, TRUCK_ID,   STOCKROOM_ID, " +
        "STOCKROOMLOCATION_ID, MANAGEDBYBU_ID, STOCKROOM_CODE, STOCKROOM_NAME  FROM V_STOCKROOMPERROUTE  ";

      // With an empty id list no WHERE clause is added and the whole view is returned.
      if ( routeControlIds.size() > 0 ) {
        sqlString += " WHERE " + ABSUtil.prepareConditionsForOptimizedSqlIn("ROUTECONTROL_ID", routeControlIds);
      }

      stmt = con.prepareStatement(sqlString);

      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        int idx = 1;
        VStockRoomPerRoute vStockRoomPerRoute = new VStockRoomPerRoute();
        vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
        vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
        vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
        vStockRoomPerRoute.getRoute().setPrintPickListRSC("Y".equals(rs.getString(idx++)));
        vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
        vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));

        long idStockRoom = rs.getLong(idx++);
        // wasNull must be checked right after getLong, since getLong returns 0 for SQL NULL and 0
        // cannot be told apart from a real id.
        if (!rs.wasNull()) {
          vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
        } else {
          vStockRoomPerRoute.getTruck().setStockRoom(null);
        }

        long idStockRoomLocation = rs.getLong(idx++);
        if (!rs.wasNull()) {
          vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
        } else {
          vStockRoomPerRoute.getTruck().setStockRoomLocation(null);
        }
        // Managed-by BU, code and name are only read when a stock room id was present; a null
        // STOCKROOM_ID leaves the truck's stock room null.
        if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
          vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
          vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
          vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
        } else {
          // Skip the three stock room columns so the index stays aligned with the select list when
          // the truck has no stock room.
          idx++;
          idx++;
          idx++;
        }
        al.add(vStockRoomPerRoute);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * This method updates the sorting status of RouteControl.
   *
   * @param routes collection of RouteControl ids
   * @param action action
   * @throws ServerArchipelException in case of any problem
   */
  @Override
  public void updateRouteControlSortingStatus(ArrayList routes, int action) throws ServerArchipelException {
    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    // Null or empty input does nothing, which also keeps the IN list below from being empty.
    if ((routes == null) || (routes.size() == 0)) {
      return;
    }
    Iterator it = routes.iterator();
    StringBuilder result = new StringBuilder("");
    while (it.hasNext()) {
      ABSUtil.concatenateStringsToStringBuilder(result,
          new String[] {String.valueOf(((Long) it.next()).longValue()) + ", "});
    }
    String routeControlIDs = result.toString();
    // Drops the trailing ", " left by the loop, e.g. "5, 7, " becomes "5, 7".
    routeControlIDs = routeControlIDs.substring(0, routeControlIDs.length() - 2);

    try {
      sqlStatement = "UPDATE ROUTECONTROL " +
          "SET SORTINGSTATUS = ?, " +
          " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
          " WHERE SORTINGSTATUS = ? AND  ROUTECONTROL_ID in (" + routeControlIDs + ")";

      stmt = con.prepareStatement(sqlStatement);

      // Action 0 moves status 0 to 1, action 1 moves 1 to 0, action 2 moves 2 to 1.
      switch (action) {
      case 0:
        stmt.setLong(1, 1);
        stmt.setLong(4, 0);
        break;
      case 1:
        stmt.setLong(1, 0);
        stmt.setLong(4, 1);
        break;
      case 2:
        stmt.setLong(1, 1);
        stmt.setLong(4, 2);
        break;
      // Parameters 1 and 4 stay unbound for any other action, so executing the statement fails and
      // goes to the catch block.
      default:
          // do nothing
      }

      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.executeUpdate();
    } catch (Exception ex) {
      // The update is rolled back before the error is handled.
      Transaction.rollback();
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * This method returns the RouteControl(first record) to which a move invoice
   * can be assigned to by using plantID, drivingDate and routeNumber.
   *
   * It will only return routeControl objects with SETTLEMENTSTATUS 1,
   * POCKETPCSTATUS 0 or 3 and a driving date after the given one.
   *
   * @param plantID plantID
   * @param drivingDate drivingDate
   * @param routeNumber routeNumber
   * @return route control
   * @throws ServerArchipelException in case of any problem
   */
  @Override
  public RouteControl getRouteForMoveInvoice(long plantID, Date drivingDate, long routeNumber) throws ServerArchipelException {
    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;

    try {
      sqlStatement = "select rc.ROUTECONTROL_ID " +
          "from ROUTECONTROL rc, ROUTE r " +
          "where r.ROUTE_ID=rc.ROUTE_ID " +
          "and rc.SETTLEMENTSTATUS = 1 " +
          "and rc.PLANT_ID = ? " +
          "and rc.DRIVINGDATE > ? " +
          "and r.ROUTENUMBER = ? " +
          "and (rc.POCKETPCSTATUS = 0 or rc.POCKETPCSTATUS = 3) " +
          "order by rc.DRIVINGDATE asc";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      stmt.setDate(2, drivingDate);
      stmt.setLong(3, routeNumber);
      rs = stmt.executeQuery();
      // Only the earliest matching route control after the given driving date is taken.
      if (rs.next()) {
        rc = new RouteControl(rs.getLong(1));
        this.loadInfo(rc);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return rc;
  }

  /**
   * Returns the RouteControl ids that match the given selection criteria.
   *
   * @param sc sc
   * @return collection of RouteControl ids
   * @throws ServerArchipelException in case of any error
   */
  @Override
  public ArrayList getCollectionForSettleWebCatalogRoutes(SelectionCriteria sc) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      String sqlStatement =
          " SELECT A.ROUTECONTROL_ID  FROM ROUTECONTROL A, ROUTE " +
          " WHERE ROUTE.ROUTE_ID = A.ROUTE_ID ";

      String sqlWhere = getSQLWhere(sc);

      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);

      // Bind variables are only set when getSQLWhere produced a clause, as only then does the
      // statement contain their placeholders.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      Long id = null;
      while (rs.next()) {
        id = Long.valueOf(rs.getLong(1));
        al.add(id);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
       * Gets all the route controls without a stop of the given customer in status 1, 2 or 4
       * that belong to the same plant as the current businessunit.
   * Several route controls can be found
   *
   * @param sc the selection criteria
       * @param cust_id the customer
       * @param route_id route_id
       * @return ArrayList with the route controls, can be empty
   * @throws ServerArchipelException in case of an error
   */
  @Override
  public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc,
      long cust_id, long route_id) throws ServerArchipelException {
    return getAllRouteControlsForSpecialOrders(sc, cust_id, route_id, false, false);
  }

  /**
   * Gets all the Route controls that belong to the same plant as the current businessunit.
   * Unless assignRoute is set, route controls with a stop of the customer in status 1, 2 or 4
   * are left out; with manualInvoice only route controls with a stop of the customer
   * in status 0, 3 or 4 are returned.
   * Several route controls can be found
   *
   * @param sc the selection criteria
   * @param cust_id the customer
   * @param route_id route_id
   * @param assignRoute assignRoute
   * @param manualInvoice manualInvoice
   * @return ArrayList with the route controls, can be empty
   * @throws ServerArchipelException in case of an error
   */
  @Override
  public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc,
      long cust_id, long route_id, boolean assignRoute, boolean manualInvoice)
    throws ServerArchipelException {

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<RouteControl> al = null;
    try {
      con = Transaction.getConnection();
      // DISTINCT keeps one row per route and route control.
      String sqlStatement =
        " SELECT DISTINCT R.ROUTE_ID,\n                R.ROUTENUMBER,\n                R.DESCRIPTION,\n                A.Routecontrol_Id,\n                A.Drivingdate\n  FROM ROUTE R, ROUTECONTROL A \n" +
        " WHERE A.ROUTE_ID = R.ROUTE_ID\n" +
        (!assignRoute?
         "   AND NOT EXISTS (SELECT 1\n" +
         "          FROM STOP S\n" +
         "         WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" +
         "           AND S.Customer_Link_Id = ?\n" +
         "           AND S.Status in (?, ?, ?)) " : "") +
        (manualInvoice?
         " AND EXISTS (SELECT 1\n" +
         "          FROM STOP S\n" +
         "         WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" +
         "           AND S.Customer_Link_Id = ?\n" +
         "           AND S.Status in (?, ?, ?)) " : "") +
        "   AND A.PLANT_ID = ? \n" +
        "   AND A.SETTLEMENTSTATUS = ? \n" +
        "   AND A.POCKETPCSTATUS <> ? \n ";

     if (route_id > -1) {
       sqlStatement += " AND R.ROUTE_ID = ? ";
     }
     String sqlWhere = getSQLWhere(sc);

     if (sqlWhere != null) {
       sqlStatement += " AND " + sqlWhere;
     }

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      // Binding order must follow the order of the placeholders in the text: the NOT EXISTS block,
      // the EXISTS block, plant, settlement and pocket PC status, the optional route id, then the
      // criteria.
      if (!assignRoute) {
        // Leaves out route controls that already have a stop of this customer in status 1, 2 or 4.
        stmt.setLong(index++, cust_id);
        stmt.setInt(index++, 1);
        stmt.setInt(index++, 2);
        stmt.setInt(index++, 4);
      }
      if (manualInvoice) {
        // Keeps only route controls that have a stop of this customer in status 0, 3 or 4.
        stmt.setLong(index++, cust_id);
        stmt.setInt(index++, 0);
        stmt.setInt(index++, 3);
        stmt.setInt(index++, 4);
      }

      stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
      // Settlement status must be 1 and pocket PC status must not be 1.
      stmt.setInt(index++, 1);
      stmt.setInt(index++, 1);

      // A negative route id means no route filter.
      if (route_id > -1) {
        stmt.setLong(index++, route_id);
      }
      if (sqlWhere != null) {
        // The criteria placeholders start after the ones bound above, so the running index is
        // passed on.
        doBindVariables(index, stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList<RouteControl>(rs.getFetchSize());
      while (rs.next()) {
        index = 1;
        Route r = new Route(rs.getLong(index++));
        r.setRouteNumber(rs.getInt(index++));
        r.setDescription(rs.getString(index++));
        RouteControl rc = new RouteControl(rs.getLong(index++));
        rc.setDrivingDate(rs.getDate(index++));
        rc.setRoute(r);
        al.add(rc);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Gets the route control and stock room of the given route on the given delivery date.
  * @param routeID routeID
  * @param deliveryDate deliveryDate
  * @return routecontrol and stockroom
  * @throws ServerArchipelException in case of any problem
  */
  @Override
  public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(
      long routeID,
      Date deliveryDate) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    VStockRoomPerRoute vStockRoomPerRoute = null;
    try {
      String sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER,  V.TRUCKCODE, V.TRUCK_ID,   " +
        "V.STOCKROOM_ID, V.STOCKROOMLOCATION_ID, V.MANAGEDBYBU_ID, V.STOCKROOM_CODE, V.STOCKROOM_NAME  " +
          "FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC " +
          "  WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID " +
          " AND RC.ROUTE_ID = ? " +
          " AND RC.DRIVINGDATE = ? ";
      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, routeID);
      stmt.setDate(2, deliveryDate);
      rs = stmt.executeQuery();
      // Only the first matching row is used when the route has several matches on that date.
      if (rs.next()) {
        int idx = 1;
        vStockRoomPerRoute = new VStockRoomPerRoute();
        vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
        vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
        vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
        vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
        vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));

        long idStockRoom = rs.getLong(idx++);
        if (!rs.wasNull()) {
          vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
        } else {
          vStockRoomPerRoute.getTruck().setStockRoom(null);
        }

        long idStockRoomLocation = rs.getLong(idx++);
        if (!rs.wasNull()) {
          vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
        } else {
          vStockRoomPerRoute.getTruck().setStockRoomLocation(null);
        }
        // There is no skip of the remaining columns here; nothing is read after them, so the index
        // does not need to stay aligned.
        if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
          vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
          vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
          vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return vStockRoomPerRoute;
  }

  /**
   * Looks up the stock room code of the given RouteControl.
   *
   * @param routeControlId routeControlId
   * @return the VStockRoomPerRoute, or null if none is found
   * @throws ServerArchipelException in case of any problem
   */
  @Override
  public VStockRoomPerRoute getRouteFromVStockRoomPerRouteControl(long routeControlId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    VStockRoomPerRoute vStockRoomPerRoute = null;
    try {
      String sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER,  V.TRUCKCODE, V.TRUCK_ID,   " +
        "V.STOCKROOM_ID, V.STOCKROOM_CODE  " +
          "FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC " +
          "  WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID " +
          " AND RC.ROUTECONTROL_ID = ? ";
      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, routeControlId);
      rs = stmt.executeQuery();
      if (rs.next()) {
        int idx = 1;
        vStockRoomPerRoute = new VStockRoomPerRoute();
        vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
        vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
        vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
        vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
        vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));

        long idStockRoom = rs.getLong(idx++);
        if (!rs.wasNull()) {
          vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
        } else {
          vStockRoomPerRoute.getTruck().setStockRoom(null);
        }

        // STOCKROOM_CODE is only read when a stock room id was present.
        if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
          vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return vStockRoomPerRoute;
  }

}
