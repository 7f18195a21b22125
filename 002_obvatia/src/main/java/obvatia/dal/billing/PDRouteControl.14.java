package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Persistence for RouteControl rows, with queries that tie route controls to stops, invoices,
 * packing notes and picked-up containers.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

  private IPDEmployee pdEmployee;
  private IPDStop pdStop;

  /**
   * Links invoices that have no stop yet to the given stop and route control. It then adds their
   * amounts to the route control's totals. The route control is updated in memory here but not
   * stored.
   */
  @Override
  public void assignManualInvoicesToRouteControl(RouteControl routeControl, RouteStop routeStop) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean found = false;
    // route control amounts
    double totalCodPreBilled = 0;
    double totalCodPayThisAmnt = 0;
    double totalCodPlusAdj = 0;
    double totalCodMinusAdj = 0;
    double totalChargePreBilled = 0;
    double totalChargePayThisAmnt = 0;
    double totalChargePlusAdj = 0;
    double totalChargeMinusAdj = 0;
    try {
      String sqlStatement =
              "SELECT IH.INVOICEHEADER_ID\n"
              + "  FROM INVOICEHEADER IH\n"
              + " WHERE IH.DELTOCUSTOMER_LINK_ID = ?\n"
              + "   AND IH.DOCUMENTTYPE = ?\n"
              + "   AND IH.INVOICETYPE = ?\n"
              + "   AND IH.INVOICEDATE <= ?\n"
              + "   AND IH.ROUTE_ID = ?\n"
              + "   AND IH.STOP_ID IS NULL\n"
              + "   AND IH.STATUS_ID IN (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE = ?)";
      con = Transaction.getConnection();
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, routeStop.getCustomer().getID());
      // Document type 1 and invoice type 2, with status code "1" bound as a string for the STATUS
      // lookup.
      stmt.setInt(idx++, 1);
      stmt.setInt(idx++, 2);
      // Invoices dated up to and including the driving date qualify, so older invoices that were
      // never assigned are caught as well.
      stmt.setDate(idx++, routeControl.getDrivingDate());
      stmt.setLong(idx++, routeControl.getRoute().getID());
      stmt.setString(idx++, "1");
      rs = stmt.executeQuery();

      while (rs.next()) {
        found = true;
        InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));
        genericLoad(ih);
        // attach the stop to the unassigned invoice
        Stop stop = new Stop(routeStop.getSystemUserID());
        genericLoad(stop);
        ih.setStop(stop);
        // assign routeControl
        ih.setRouteControl(routeControl);
        genericStore(ih);
        // Payment method 1 feeds only the Cod totals and 2 feeds only the Charge totals. A
        // customer with any other method still gets the invoices linked, but no totals change.
        if (routeStop.getCustomer().getPaymentMethod() == 1) {
          totalCodPreBilled += ih.getPreBilledAmount();
          // The pay-this amount starts out equal to the pre-billed amount. For example, two
          // invoices of 40 and 60 add 100 to both totals.
          totalCodPayThisAmnt += ih.getPreBilledAmount();
          totalCodPlusAdj += ih.getTotalPlusAdjustment();
          totalCodMinusAdj += ih.getTotalMinusAdjustment();
        }
        if (routeStop.getCustomer().getPaymentMethod() == 2) {
          totalChargePreBilled += ih.getPreBilledAmount();
          totalChargePayThisAmnt += ih.getPreBilledAmount();
          totalChargePlusAdj += ih.getTotalPlusAdjustment();
          totalChargeMinusAdj += ih.getTotalMinusAdjustment();
        }
      }
      // With no matching invoice, the route control is left untouched and is not reloaded.
      if (found) {
        // add amounts to the one of the routeControl
        load(routeControl);
        routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + totalCodPreBilled);
        routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + totalCodPayThisAmnt);
        routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj() + totalCodPlusAdj);
        routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj() + totalCodMinusAdj);
        routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + totalChargePreBilled);
        routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + totalChargePayThisAmnt);
        routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj() + totalChargePlusAdj);
        routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj() + totalChargeMinusAdj);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void updateRouteControlPocketPcStatus(String routeControlIDs, int pocketPCStatus) throws ServerArchipelException {

    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // bind each comma separated id instead of pasting the list into the SQL
      String[] ids = routeControlIDs.split(",");
      StringBuilder placeholders = new StringBuilder();
      for (int i = 0; i < ids.length; i++) {
        placeholders.append(i == 0 ? "?" : ", ?");
      }
      sqlStatement = new StringBuilder()
              .append("UPDATE ROUTECONTROL ")
              .append("SET POCKETPCSTATUS = ?, ")
              .append(" SYSTEMUSER_ID = ?, ")
              .append("TIMESTAMP = ? ")
              .append(" WHERE ROUTECONTROL_ID in (").append(placeholders).append(")").toString();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, pocketPCStatus);
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
      for (int i = 0; i < ids.length; i++) {
        // The ID placeholders follow the three SET parameters, so the first ID goes to index 4.
        stmt.setLong(i + 4, Long.parseLong(ids[i].trim()));
      }
      stmt.executeUpdate();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /*
   * drivingDate is optional; when it is null, any driving date of the route matches.
   */
  @Override
  public long getBusinessUnitIDForRouteControl(long routeID, long customerID, Date drivingDate) throws ServerArchipelException {
    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;
    try {

      sqlStatement = new StringBuilder().append("select distinct bu.businessunit_id \n")
              .append("from routecontrol rc, customer c, businessunit bu, plant p \n")
              .append("where rc.route_id = ? \n")
              .append("and rc.plant_id = p.plant_id \n")
              .append("and bu.plant_id = p.plant_id \n")
              .append("and c.customer_id = ? \n")
              .append(drivingDate != null ? "and rc.drivingdate = ? \n" : "")
              .toString();

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeID);
      stmt.setLong(2, customerID);
      if (drivingDate != null) {
        // Index 3 exists only when the date clause was appended, so this bind must stay guarded by
        // the same null check.
        stmt.setDate(3, drivingDate);
      }
      rs = stmt.executeQuery();

      if (rs.next()) {
        return rs.getLong(1);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return -1L;
  }

  @Override
  public void updateRouteControlEmailCNTUsageRpt(long routeControlID, int value) throws ServerArchipelException {
    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      sqlStatement = "UPDATE routecontrol rc\n"
              + "   set rc.emailstatuscntusagerpt = ?, \n"
              + "       rc.systemuser_id = ?, \n"
              + "       rc.timestamp =?  \n"
              + " WHERE rc.routecontrol_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, value);
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, routeControlID);
      stmt.executeUpdate();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  private boolean hasBDE() {
    return "BDE".equals(AppServer.getInstance().getDatabaseCode());
  }

  @Override
  public void updateEmailCNTUsageRpt(long routeControlID, boolean checkForStatusNotApplicable) throws ServerArchipelException {

    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      sqlStatement =
              new StringBuilder()
              .append("UPDATE routecontrol rc\r\n")
              .append("   SET rc.emailstatuscntusagerpt =\r\n")
              .append(checkForStatusNotApplicable
                      ? "       (case when\r\n"
                      + "        ? = (select sum(s.emailstatuscntusagerpt)\r\n"
                      + "               from stop s\r\n"
                      + "              where s.routecontrol_id = rc.routecontrol_id) then ? \r\n"
                      + "        else\r\n"
                      : "")
              .append("        (select min(s.emailstatuscntusagerpt)\r\n")
              .append("           from stop s\r\n")
              .append("          where s.routecontrol_id = rc.routecontrol_id\r\n")
              .append("            and s.emailstatuscntusagerpt > ?) ")
              .append(checkForStatusNotApplicable
                      ? " end ), "
                      : ", ")
              .append("       rc.systemuser_id = ?,\r\n")
              .append("       rc.timestamp =? \r\n")
              .append(" WHERE rc.routecontrol_id = ?")
              .toString();

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The two CASE parameters come first in the SQL text, so they are bound before the MIN
      // threshold. This shifts every later index by two.
      if (checkForStatusNotApplicable) {
        stmt.setInt(idx++, 0);
        stmt.setInt(idx++, 0);
      }
      stmt.setInt(idx++, 0);
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx++, routeControlID);
      stmt.executeUpdate();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  protected void actionsBeforeCreatePO(RouteControl obj) throws ServerArchipelException {
    Employee driver = obj.getDriver();
    if (driver == null) {
      // fall back to the driver of the route
      Employee routeDriver = pdEmployee.getDriverForRoute(obj.getRoute().getID());
      if (routeDriver != null) {
        obj.setDriver(routeDriver);
      }
    }
  }

  @Override
  public boolean existsPickUpContainersForThisDateAndCustomer(Date collectionDate, long distrPointID) throws ServerArchipelException {

    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;
    try {
      sqlStatement = "SELECT COUNT(1)\r\n"
              + "  FROM PICKEDUPCONTAINERS PC\r\n"
              + "  JOIN STOP S\r\n"
              + "    ON PC.STOP_ID = S.STOP_ID\r\n"
              + "  JOIN ROUTECONTROL RC\r\n"
              + "    ON RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n"
              + " WHERE PC.DISTRIBUTIONPOINT_LINK_ID = ?\r\n"
              + "   AND RC.DRIVINGDATE = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, distrPointID);
      stmt.setDate(2, collectionDate);

      rs = stmt.executeQuery();

      if (rs.next()) {
        return rs.getLong(1) > 0L;
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  @Override
  public void updatePackingStatusAfterPNReduce(ArrayList pnIDs) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {

      String sqlStatement = new StringBuilder()
              .append("update routecontrol a ")
              .append("set a.packingstatus= ?, a.systemuser_id = ?, a.timestamp = ?  ")
              .append("where a.routecontrol_id in (select distinct pn.routecontrol_id from packingnote pn where ")
              .append(ABSUtil.prepareConditionsForSqlInSplitted("pn.packingnote_id", pnIDs.size())).append(")")
              .toString();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, 2L);
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
      for (int i = 0; i < pnIDs.size(); i++) {
        // Packing-note IDs start at index 4, after the three SET parameters, in the order the
        // condition builder lays out its placeholders for pnIDs.size() items.
        stmt.setLong(i + 4, ((Long) pnIDs.get(i)).longValue());
      }

      long rows = stmt.executeUpdate();
      logger.debug("updatePackingStatusAfterPNReduce, rows updated=" + rows);
    } catch (Exception e) {
      // Failures go to the log-only handler.
      ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNReduce: " + e.getMessage());
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public ArrayList<RouteControl> getCollectionForSampleInvoices(long minCustomerNumber, long maxCustomerNumber, long chainID,
          long masterAccountID, Date deliveryDateDate) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Set<RouteControl> al = new HashSet<>();
    long customerID = -1, previousCustomerID = -1;

    try {
      // The ABS max date means no delivery date was chosen. In that case the driving date is
      // matched from today onward instead of exactly.
      boolean selectionByDeliveryDate = ABSUtil.compareSQLDates(deliveryDateDate, ABSUtil.getABSMaxDate()) != 0;
      String sqlStatement = " select C.CUSTOMER_ID, RC.ROUTECONTROL_ID \n"
              + "  from ROUTECONTROL RC, STOP S, ROUTE R, CUSTOMER C \n"
              + " where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID \n"
              + "   and RC.ROUTE_ID = R.ROUTE_ID \n"
              + "   and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n";
      // The customer-number range applies only when both bounds are positive. If only one is set,
      // no range filter is used.
      if (minCustomerNumber > 0 && maxCustomerNumber > 0) {
        sqlStatement += "   and C.CUSTOMERNUMBER <= ? \n"
                + "   and C.CUSTOMERNUMBER >= ? \n";
      }
      if (chainID > 0) {
        sqlStatement += "   and C.CHAIN_ID = ? \n";
      }
      if (masterAccountID > 0) {
        sqlStatement += "   and C.MASTERACCOUNT_ID = ? \n";
      }

      sqlStatement += "   and S.STATUS not in (?, ?) \n"
              + "   and RC.ORIGINALDRIVINGDATE  " + (selectionByDeliveryDate ? "= ?" : ">= ?") + " \n"
              + "   and RC.INVOICESGENERATED = ? \n"
              + " order by C.CUSTOMER_ID, RC.ORIGINALDRIVINGDATE ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      if (minCustomerNumber > 0 && maxCustomerNumber > 0) {
        // Max is bound before min because the SQL lists the "<=" condition first.
        stmt.setLong(index++, maxCustomerNumber);
        stmt.setLong(index++, minCustomerNumber);
      }
      if (chainID > 0) {
        stmt.setLong(index++, chainID);
      }
      if (masterAccountID > 0) {
        stmt.setLong(index++, masterAccountID);
      }
      // Stops with status 1 or 2 are left out.
      stmt.setInt(index++, 1);
      stmt.setInt(index++, 2);
      if (selectionByDeliveryDate) {
        stmt.setDate(index++, deliveryDateDate);
      } else {
        stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
      }
      stmt.setInt(index++, 1);
      rs = stmt.executeQuery();

      RouteControl rc;
      while (rs.next()) {
        index = 1;
        customerID = rs.getLong(index++);
        // Will generate only one runsheet per customer in one execution
        if (previousCustomerID != -1 && customerID == previousCustomerID) {
          continue;
        }
        rc = new RouteControl(rs.getLong(index++));
        load(rc);
        rc.setHasOnlyPickStops(pdStop.routeControlHasOnlyPickUpStops(rc.getID()));

        al.add(rc);
        previousCustomerID = customerID;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // The set is unordered, so the list comes back in no particular order rather than the query's
    // order.
    return (ArrayList<RouteControl>) al.stream().collect(Collectors.toList());
  }

  @Override
  public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int result = 0;

    try {
      stmt = con.prepareStatement("select RC.POCKETPCSTATUS "
              + "  from ROUTECONTROL RC, STOP S "
              + " where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
              + "   and S.STOP_ID = ? ");

      stmt.setLong(1, stopID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  @Override
  public Date getRouteControlDateFromMovedStop(long stopID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = "select rc.drivingdate\r\n"
            + "  from routecontrol rc\r\n"
            + " where rc.routecontrol_id =\r\n"
            + "       (select st.routecontrol_id from stop st where st.movedtostop_id = ?)";
    try {
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, stopID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getDate(1);
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  @Override
  public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = "select count(*)\r\n"
            + "  from ROUTECONTROL RC\r\n"
            + " where RC.ROUTECONTROL_ID = ?\r\n"
            + "   and RC.SETTLEMENTSTATUS = ?\r\n";
    try {
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, routeControlID);
      stmt.setInt(2, 3);

      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getInt(1) > 0;
      } else {
        return false;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

}
