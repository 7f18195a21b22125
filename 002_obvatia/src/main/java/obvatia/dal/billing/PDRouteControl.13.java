package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.CGPSortBox;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

  private IPDInvoiceHeader    pdInvoiceHeader;

  
  /**
   * A sort box is stored only when its delivery date is strictly after the earliest driving date
   * of its route. An equal or earlier date returns false. Errors return false after being handled.
   */
  @Override
  public boolean isStoreSortBox(final CGPSortBox cgpSortBox) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select min(rc.drivingdate) from routecontrol rc where rc.route_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, cgpSortBox.getRoute().getID());

      rs = stmt.executeQuery();

      // min() always returns one row, so this branch is reached only if the driver returns no row.
      // A route with no route controls yields a null date, which is passed to compareSQLDates as
      // it stands.
      if (!rs.next()) {
        return false;
      }

      // if the CGPSortBox is not after minDrivingDate for the Route than the CGPSortBox must not
      // be stored (return false).
      if (ABSUtil.compareSQLDates(rs.getDate(1), cgpSortBox.getDeliveryDate()) >= 0) {
        // the delivery date is not after the route driving date
        return false;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return true;
  }



  /**
   * Loads route controls for the check-in screen, ordered by route number. The optional
   * "drivingDate" condition is compared with the value passed through TRUNC.
   */
  @Override
  public ArrayList<RouteControl> getRoutesForCheckInScreen(final SelectionCriteria conditions) throws ServerArchipelException {
    ArrayList<RouteControl> ret = null;
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      // At least one condition is required because " and " plus the generated where clause is
      // always appended. This check throws IllegalArgumentException, which the RuntimeException
      // catch rethrows instead of passing to the handler.
      if (conditions == null || conditions.getConditions() == null || conditions.getConditions().size() == 0) {
        throw new IllegalArgumentException("Method should be called with at least on selection!!!");
      }

      con = Transaction.getConnection();

      String sqlStatement = "SELECT A.ROUTECONTROL_ID,\n" +
          "       A.drivingdate,\n" +
          "       A.originaldrivingdate,\n" +
          "       r.ROUTE_ID,\n" +
          "       r.routenumber,\n" +
          "       r.DESCRIPTION,\n" +
          "       emp.employee_id,\n" +
          "       emp.employeenumber driverNumber,\n" +
          "       emp.name driverName,\n" +
          "       A.pocketpcstatus,\n" +
          "       A.settlementstatus,\n" +
          "       A.starttime,\n" +
          "       A.returntime,\n" +
          "       A.endmileage,\n" +
          "       A.startmileage,\n" +
          "       A.totalcodprebilled,\n" +
          "       A.totalchargeprebilled,\n" +
          "       A.totalcodplusadj,\n" +
          "       A.totalcodminusadj,\n" +
          "       A.totalchargeplusadj,\n" +
          "       A.totalchargeminusadj,\n" +
          "       A.totalcodpaythisamnt,\n" +
          "       A.totalchargepaythisamnt,\n" +
          "(select sum(CASE\n" +
          "             WHEN il.adjustmentreason_id IS NULL THEN\n" +
          "              nvl(il.amount, 0)\n" +
          "             ELSE\n" +
          "              nvl(il.adjustedamount, 0)\n" +
          "           END) loss_ruin_amt\n" +
          "  from invoiceline il, invoiceheader ih\n" +
          " where il.invoiceheader_id = ih.invoiceheader_id\n" +
          "   and il.extend = 'Y'\n" +
          "   and il.invoicelinetype_id in (7, 9, 10)\n" +
          "   and ih.routecontrol_id =  A.ROUTECONTROL_ID) loss_ruin_amt, \n" +
          "       A.totalcashcollected,\n" +
          "       A.totalchargecollections,\n" +
          "       A.totalcodundelivered,\n" +
          "       A.totalchargeundelivered,\n" +
          "       A.totalcoddelayed,\n" +
          "       A.voucheramount,\n" +
          "       A.safetyremarks,\n" +
          "       r.depot_id,\n" +
          "       DEPOT.Code,\n" +
          "       DEPOT.DESCRIPTION,\n" +
          "       r.DISTRICT_ID,\n" +
          "       DI.CODE,\n" +
          "       DI.DESCRIPTION,\n" +
          "       DP.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME,\n" +
          "       r.Truck_Id,\n" +
          "       TRUCK.Code,\n" +
          "       TRUCK.Description,\n" +
          "       r.routemanager_id, rm.employeenumber, rm.name,\n" +
          "       (select count (s.stop_id) from stop s where s.routecontrol_id = A.routecontrol_id and s.reasoncode_id is not null) undeliveredStops,\n" +
          "       (select count(rt.routetransaction_id)\n" +
          "          from routetransaction rt, routetransactiontype rtt\n" +
          "         where rt.routecontrol_id = A.routecontrol_id\n" +
          "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
          "           and rtt.routetransactioncategory_id <> 0) totalTransactions,\n" +
          "       (select count(rt.routetransaction_id)\n" +
          "          from routetransaction rt\n" +
          "         where rt.routecontrol_id = A.routecontrol_id\n" +
          "           and rt.approvalstatus = 0 ) transactionsForApproval,\n" +
          "       (select count(rt.routetransaction_id)\n" +
          "          from routetransaction rt\n" +
          "         where rt.routecontrol_id = A.routecontrol_id\n" +
          "           and rt.approvalstatus = 2) rejectedTransactions,\n" +
          "       (select count(rt.routetransaction_id)\n" +
          "          from routetransaction rt, routetransactiontype rtt\n" +
          "         where rt.routecontrol_id = A.routecontrol_id\n" +
          "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
          "           and rtt.routetransactioncategory_id = 1) invoiceLineAdjTransactions,\n" +
          "       (select count(rt.routetransaction_id)\n" +
          "          from routetransaction rt, routetransactiontype rtt\n" +
          "         where rt.routecontrol_id = A.routecontrol_id\n" +
          "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
          "           and rtt.routetransactioncategory_id = 2) ordersTransactions,\n" +
          "     A.expenseparking , A.expensetolls, A.expensefuel, A.expenserepair, A.expensefood, A.expenselodging, A.SOILCOUNTSTATUS,\n" +
          "     A.systemuser_id, A.timestamp\n" +
          "  FROM ROUTECONTROL A\n" +
          "       left outer join (select A2.routecontrol_ID,\n" +
          "              coalesce((select e.employee_id from employee e where e.plant_id = A2.plant_id and e.employeenumber=A2.drivernumber),\n" +
          "                       (select min(e.employee_id) from employee e where e.employeenumber=A2.drivernumber),\n" +
          "                       (select r.driver_id from route r where r.route_id=A2.route_id)) emp_id\n" +
          "                      from routecontrol A2 ) x left outer join employee emp on x.emp_id = emp.employee_id \n" +
          "           on A.routecontrol_id = x.routecontrol_ID\n" +
          "     left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID, \n" +
          "    DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, \n" +
          "    ROUTE r\n" +
          "      left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID\n" +
          "      left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n" +
          "      left outer join EMPLOYEE RM on r.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n" +
          " WHERE A.ROUTE_ID = r.ROUTE_ID\n" +
          "   AND r.DISTRICT_ID = DI.DISTRICT_ID\n" +
          "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n" +
          "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n" +
          "   and DP.Plant_Id = A.Plant_Id  \n";

      //
      // First we try to get the condition for drivingDate
      //
      SelectionCriteria.ConditionObject co = conditions.getConditionForField("drivingDate");
      Date drivingDate = null;
      if (co != null) {
        // if we have condition on drivingDate
        drivingDate = (Date) co.value; // get the condition value
        // This placeholder sits before the ones added by getSQLWhere, so its date must be bound
        // first at index 1.
        sqlStatement += " and A.DRIVINGDATE = TRUNC( ? ) ";
        // remove this condition from all conditions of the SelectionCriteria object
        conditions.removeCondition(co);
      }

      // The drivingDate condition was removed above so it is not bound twice. The caller's
      // SelectionCriteria is changed by that removal.
      sqlStatement = sqlStatement.concat(" and " + getSQLWhere(conditions));

      sqlStatement = sqlStatement.concat(" ORDER BY r.ROUTENUMBER ");

      stmt = con.prepareStatement(sqlStatement);
      // Bind positions start after the optional date parameter: 1 without a date, 2 with one.
      int startIndex = 1;
      if (co != null) {
        stmt.setDate(startIndex++, drivingDate);
      }

      doBindVariables(startIndex, stmt, conditions);

      rs = stmt.executeQuery();
      // Columns are read strictly by position, so this reading order must match the SELECT list
      // exactly. Adding, removing or moving a select column shifts every later index.
      int idx = 1;
      RouteControl rc = null;
      ret = new ArrayList<RouteControl>();
      long id = -1l;
      while (rs.next()) {
        idx = 1;
        rc = new RouteControl(rs.getLong(idx++)); // ROUTECONTROL_ID
        rc.setDrivingDate(rs.getDate(idx++));
        rc.setOriginalDrivingDate(rs.getDate(idx++));
        rc.setRoute(new Route(rs.getLong(idx++)));  // ROUTE_ID
        rc.getRoute().setRouteNumber(rs.getInt(idx++));
        rc.getRoute().setDescription(rs.getString(idx++));

        // The driver, depot, truck and route manager each take three columns. When the id is SQL
        // NULL, the code skips the other two columns with idx++ so that later columns stay
        // aligned.
        id = rs.getLong(idx++); // employee_id
        if (!rs.wasNull()){
          rc.setDriver(new Employee(id));
          rc.getDriver().setEmployeeNumber(rs.getLong(idx++)); // driverNumber
          rc.getDriver().setName(rs.getString(idx++));
        }else{
          rc.setDriver(null);
          idx++;
          idx++;
        }
        rc.setPocketPCStatus(rs.getInt(idx++));
        rc.setSettlementstatus(rs.getInt(idx++));

        rc.setStartTime(rs.getTime(idx++));
        rc.setReturnTime(rs.getTime(idx++));
        rc.setEndMileage(rs.getDouble(idx++));
        rc.setStartMileage(rs.getDouble(idx++));

        rc.setTotalCodPreBilled(rs.getDouble(idx++));
        rc.setTotalChargePreBilled(rs.getDouble(idx++));
        rc.setTotalCodPlusAdj(rs.getDouble(idx++));
        rc.setTotalCodMinusAdj(rs.getDouble(idx++));

        rc.setTotalChargePlusAdj(rs.getDouble(idx++));
        rc.setTotalChargeMinusAdj(rs.getDouble(idx++));
        rc.setTotalCodPayThisAmnt(rs.getDouble(idx++));
        rc.setTotalChargePayThisAmnt(rs.getDouble(idx++));

        //loss and ruin amnt
        rc.setLossAndRuinAmnt(rs.getDouble(idx++));
        rc.setTotalCashCollected(rs.getDouble(idx++));
        rc.setTotalChargeCollections(rs.getDouble(idx++));

        rc.setTotalCodUndelivered(rs.getDouble(idx++));
        rc.setTotalChargeUndelivered(rs.getDouble(idx++));
        rc.setTotalCodDelayed(rs.getDouble(idx++));
        rc.setVoucherAmount(rs.getDouble(idx++));

        rc.setSafetyRemarks(rs.getString(idx++));
        id = rs.getLong(idx++);
        if (!rs.wasNull()){
          rc.getRoute().setDepot(new Depot(id));
          rc.getRoute().getDepot().setCode(rs.getString(idx++));
          rc.getRoute().getDepot().setDescription(rs.getString(idx++));
        }else{
          rc.getRoute().setDepot(null);
          idx++;
          idx++;          
        }

        // DISTRICT, DISTRICTPLANT and EMPLOYEE E are inner joins, so these ids are never null. A
        // route with no district plant for the row's plant drops out of the result instead.
        rc.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
        rc.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
        rc.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));

        rc.getRoute().getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));
        rc.getRoute().getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
        rc.getRoute().getDistrictPlant().getEmployee().setName(rs.getString(idx++));
        
        id = rs.getLong(idx++);
        if(!rs.wasNull()){
          // Java evaluates arguments left to right, so code is read before description here.
          rc.setDTOTruck(new DTOCodeDesc(id, rs.getString(idx++), rs.getString(idx++)));
        }else{
          rc.setDTOTruck(null);
          idx++;
          idx++;
        }
        
        id = rs.getLong(idx++);
        if(!rs.wasNull()){
          rc.getRoute().setRouteManager(new Employee(id));
          rc.getRoute().getRouteManager().setEmployeeNumber(rs.getLong(idx++));
          rc.getRoute().getRouteManager().setName(rs.getString(idx++));
        }else{
          rc.getRoute().setRouteManager(null);
          idx++;
          idx++;
        }
        

        rc.setNoOfUndeliveredStops(rs.getInt(idx++));
        rc.setNoOfTotalTransactions(rs.getInt(idx++));
        rc.setNoOfTransactionsForApproval(rs.getInt(idx++));
        rc.setNoOfRejectedTransactions(rs.getInt(idx++));
        rc.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
        rc.setNoOfOrderTransactions(rs.getInt(idx++));
        
        rc.setExpenseparking(rs.getDouble(idx++));
        rc.setExpensetolls(rs.getDouble(idx++));
        rc.setExpensefuel(rs.getDouble(idx++));
        rc.setExpenserepair(rs.getDouble(idx++));
        rc.setExpensefood(rs.getDouble(idx++));
        rc.setExpenselodging(rs.getDouble(idx++));

        rc.setSoilcountstatus(rs.getInt(idx++));

        rc.setSystemUserID(rs.getLong(idx++));
        rc.setTimestamp(rs.getTimestamp(idx++));

        // fill route control amounts
        pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(rc);
        rc.setTotalCodPlusAdj(rc.getSumInvoicesTotalCODPlusAdj());
        rc.setTotalCodMinusAdj(rc.getSumInvoicesTotalCODMinusAdj());
        rc.setTotalChargePlusAdj(rc.getSumInvoicesTotalChargePlusAdj());
        rc.setTotalChargeMinusAdj(rc.getSumInvoicesTotalChargeMinusAdj());
        rc.setTotalCodPayThisAmnt(rc.getSumInvoicesCODPayThisAmnt());
        rc.setTotalChargePayThisAmnt(rc.getSumInvoicesChargePayThisAmnt());
        rc.setTotalChargeCollections(rc.getSumInvoicesTotalChargeCollections());
        rc.setTotalCodUndelivered(rc.getSumInvoicesTotalCODUndelivered());
        rc.setTotalChargeUndelivered(rc.getSumInvoicesTotalChargeUndelivered());
        rc.setTotalCodDelayed(rc.getSumInvoicesTotalCODDelayed());

        ret.add(rc);
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return ret;
  }



  /**
   * Returns the distinct route managers (filter 1) or district managers (filter 2) seen on route
   * controls. The filter condition is removed from sc before the where clause is built.
   */
  @SuppressWarnings("unchecked")
  @Override
  public ArrayList getCollectionForRouteDistrictManagerCombo(final SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    String sqlStatement = "";

    try {

      // get the condition object for field routeCheckInFilter
      SelectionCriteria.ConditionObject co = null;
      int routeCheckInFilter = 0;

      co = sc.getConditionForField("routeCheckInFilter");
      if (co != null) {
        // if we have condition on routeCheckInFilter
        routeCheckInFilter = ((Integer) co.value).intValue(); // get the condition value
        // remove this condition from all conditions of the SelectionCriteria object
        sc.removeCondition(co);
      }

      // Any filter value other than 1 or 2, including a missing filter (0), leaves the statement
      // empty. In that case only the appended where text would be prepared.
      if (routeCheckInFilter == 1) {
        // route managers
        sqlStatement =
            "select distinct(RM.Employee_Id), RM.Employeenumber, RM.Name\n" +
            "  from ROUTECONTROL A, ROUTE R, EMPLOYEE RM \n" +
            " where A.ROUTE_ID = R.ROUTE_ID\n" +
            "  and  R.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n";
      
      } else if (routeCheckInFilter == 2) {
        // district managers
        sqlStatement =
            "select distinct(E.employee_id),  E.employeenumber, E.name\n" +
            "  from ROUTECONTROL A, DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, ROUTE R\n" +
            " where A.ROUTE_ID = R.ROUTE_ID \n" +
            "   and R.DISTRICT_ID = DI.DISTRICT_ID\n" +
            "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n" +
            "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n" +
            "   and DP.Plant_Id = A.Plant_Id\n" ;
      }

      String sqlWhere = getSQLWhere(sc);

      // The bind call is made only when a where clause was produced, keeping placeholder count and
      // bound values in step.
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();

      al = new ArrayList();
      int idx = 1;
      Employee emp = null;
      while (rs.next()) {
        idx = 1;

        emp = new Employee(rs.getLong(idx++));
        emp.setEmployeeNumber(rs.getLong(idx++));
        emp.setName(rs.getString(idx++));
        al.add(emp);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return al;
  }



  @Override
  public ArrayList<Customer> getAllCustomerForRC(final List<RouteControl> routeControlList) throws ServerArchipelException {
    return getAllCustomerForRC(routeControlList, false);
  }



  /**
   * Returns one Customer per stop whose status is not 2, limited to the given route controls. With
   * distinct=true, duplicate customer links collapse into one entry. A null or empty list returns
   * null.
   */
  @Override
  public ArrayList<Customer> getAllCustomerForRC(final List<RouteControl> routeControlList, final boolean distinct) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Customer> list = null;
    String sqlStatement = null;

    try {
      if (routeControlList == null || routeControlList.size() < 1) {
        return null;
      }

      if (distinct) {
        sqlStatement = "select distinct s.customer_link_id from stop s where s.status <> ? and s.routecontrol_id in \n";        
      } else {
        sqlStatement = "select s.customer_link_id from stop s where s.status <> ? and s.routecontrol_id in \n";
        
      }

      // Builds a literal id list from the route control ids, for example ids 5 and 8 give "(5,
      // 8)". The closing parenthesis is written only after the last element, so the size must not
      // change during iteration.
      StringBuilder rcIDs = new StringBuilder("(");
      Iterator<RouteControl> it = routeControlList.iterator();
      RouteControl rc;
      int index = 1;
      while (it.hasNext()) {
        rc = it.next();
        ABSUtil.concatenateStringsToStringBuilder(rcIDs, new String[]{rc.getID() + (index == routeControlList.size() ? ")" : ", ")});
        index++;
      }
      sqlStatement += rcIDs.toString();
      stmt = con.prepareStatement(sqlStatement);
      // Parameter 1 is the excluded stop status, which is 2.
      stmt.setInt(1, 2);

      rs = stmt.executeQuery();
      // The fetch size is only a capacity hint and does not limit the result.
      list = new ArrayList<Customer>(rs.getFetchSize());
      while (rs.next()) {
        Customer cust = new Customer();
        cust.setID(rs.getLong(1));
        list.add(cust);
      }
    } catch (SQLException sqle) {
      // Only SQLException is handled here and results in null. Runtime exceptions propagate.
      ExceptionHandlerServer.handle(sqle);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return list;
  }



  /**
   * Get All Customer for NON MOVED out or cancelled Stops 
   * for the RouteControl passed
   */
  @Override
  public List<Customer> getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(final RouteControl routeControl)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Customer> list = null;
    String sqlStatement = null;

    try {
      
      // Only stops with status 0 or 3 are included, and each customer link appears once.
      sqlStatement =
        "SELECT DISTINCT S.CUSTOMER_LINK_ID FROM STOP S WHERE S.ROUTECONTROL_ID = ? AND S.STATUS IN (0,3) ";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,routeControl.getID());
      
      rs = stmt.executeQuery();
      list = new ArrayList<Customer>();
      while (rs.next()) {
        Customer cust = new Customer();
        cust.setID(rs.getLong(1));
        list.add(cust);
      }

      return list;
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // This point is reached only after a handled SQLException, so callers get an empty list rather
    // than null.
    return Collections.emptyList();
  }



  /**
   * With unlock, both lock columns are set to NULL. Otherwise the current session's workstation
   * and the current time are stored. The update affects zero rows if the id does not exist, and
   * that case is not reported.
   */
  @Override
  public void updateRouteControlWorkstationLock(final long routeControlID, final boolean unlock) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;

    try {
      con = Transaction.getConnection();

      String sqlStatement = "update routecontrol set    LOCKWORKSTATION_ID = ?, locktimestamp = ? where routecontrol_id = ?";

      stmt = con.prepareStatement(sqlStatement);

      if (unlock) {
        stmt.setNull(1, Types.NUMERIC);
        stmt.setNull(2, Types.TIMESTAMP);
      } else {
        stmt.setLong(1, this.getSession().getWorkstation().getID());
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      }

      stmt.setLong(3, routeControlID);

      stmt.executeUpdate();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

}
