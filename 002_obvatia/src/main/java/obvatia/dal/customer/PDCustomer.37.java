package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

  @Override
  public ArrayList getCustomerInfoForAspect4(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          "select c.active, c.dateactive, c.dateinactive,       "
              + "(select max(glr.description)         "
              + "from   contractspercustomer cc         "
              + "join   gainlostreason_desc glr         "
              + "on     glr.gainlostreason_id = cc.gainreason_id         "
              + "where  sysdate between cc.dateactive and cc.dateinactive         "
              + "and    cc.customer_id = c.customer_id         "
              + "and    glr.language_id = ?) gainreasondesc,       "
              + "(select max(lcp.name)         "
              + "from   contractspercustomer cc         "
              + "join   competitor lcp         "
              + "on     lcp.competitor_id = cc.lostcompetitor_id         "
              + "where  sysdate between cc.dateactive and cc.dateinactive         "
              + "and    cc.customer_id = c.customer_id) lostcompetitorname,       "
              + "(select max(glr.description)         "
              + "from   contractspercustomer cc         "
              + "join   gainlostreason_desc glr         "
              + "on     glr.gainlostreason_id = cc.lostreason_id         "
              + "where  sysdate between cc.dateactive and cc.dateinactive         "
              + "and    cc.customer_id = c.customer_id         "
              + "and    glr.language_id = ?) lostreasondesc,       "
              + "c.masteraccount masteraccount,       "
              + "se.employeenumber salesemployeenumber, coalesce(scc.code, c.siccode) siccode,       "
              + "scc.description siccodedesc,       "
              + "decode(c.paymenttype, 0, 'Cash', 1, 'Check', 2, 'Credit Card', 3, 'EFT', 4, 'EDI',               "
              + "5, 'Accept Giro', 6, 'Automatic Collection', '7', 'Via Pay by Customer',               "
              + "'Unknown') paymenttype, c.ilnnumber, cedi.requisitionnumber,       "
              + "cedi.accountingstring, c.customernumber, c.name customername,       "
              + "(select ac.employeenumber         "
              + "from   employee ac         "
              + "where  ac.employee_id = x.accountmanager_id) accountmanagernumber,       "
              + "(select ac.name from employee ac where ac.employee_id = x.accountmanager_id)"
              + " accountmanagername,       "
              + "se.name salesemployeename,       "
              + "c.legacycustomernumber from customer c left outer join customerediinfo cedi"
              + " on cedi.customer_id = c.customer_id left outer join (select max(cc"
              + ".accountmanager_id) accountmanager_id, cc.customer_id                  from   "
              + "contractspercustomer cc                  where  sysdate between cc.dateactive and "
              + "cc.dateinactive                  group  by cc.customer_id) x on x.customer_id ="
              + " c.customer_id left outer join siccode scc on to_char(scc.siccode_id) = c"
              + ".siccode left outer join employee se on se.employee_id = c.salesemployee1_id where c"
              + ".customer_id = ?";

      stmt = con.prepareStatement(sqlStatement);

      // Both language parameters filter the gain-reason and lost-reason descriptions to the
      // session language.
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      stmt.setLong(3, customerID);

      rs = stmt.executeQuery();
      ArrayList row = new ArrayList();
      int idx = 1;

      // If no customer matches, an empty list is returned rather than null. Null is returned only
      // after a handled exception.
      if (rs.next()) {
        // The list follows the select-column order exactly. Adding or moving a column in the SQL
        // shifts every later index. The 20 reads match the 20 selected columns.
        row.add(rs.getString(idx++));
        row.add(rs.getDate(idx++));
        row.add(rs.getDate(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        // getLong returns 0 for a SQL NULL, so a missing master account, SIC code or account
        // manager number shows up as 0L.
        row.add(Long.valueOf(rs.getLong(idx++)));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(Long.valueOf(rs.getLong(idx++)));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(Long.valueOf(rs.getLong(idx++)));
        row.add(rs.getString(idx++));
        row.add(Long.valueOf(rs.getLong(idx++)));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
      }

      return row;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return null;
  }

  @Override
  public Customer getCustomerInfo(long id) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          "select SCANSONDELIVERYNOTE, chargerestockingfee from CUSTOMER where CUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, id);
      rs = stmt.executeQuery();
      // A customer with no row still gets a Customer object with default values. A missing
      // restocking flag or any value other than "Y" reads as false.
      Customer cust = new Customer(id);
      if (rs.next()) {
        cust.setScansOnDeliveryNote(rs.getInt(1));
        cust.setChargeRestockingFee("Y".equals(rs.getString(2)));
      }

      return cust;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return null;
  }

  /**
   * Returns <code>true</code> if a parent customer has child customers, <code>
   * false</code> otherwise.
   *
   * @param customerID
   * @return boolean
   */
  @Override
  public boolean existsCustomersForLockerMainCustomer(long customerID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = null;

    try {
      sqlStatement =
          "SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID <> SORTCUSTOMER_ID "
              + "AND SORTCUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();

      if (rs.next()) return true;
      else return false;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }

  /**
   * Returns <code>true</code> if a parent customer has the selected child customers, <code>false
   * </code> otherwise.
   *
   * @param mainCustomerID
   * @param subCustomerID
   * @return boolean
   */
  @Override
  public boolean existsCustomersForLockerSubCustomer(long mainCustomerID, long subCustomerID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = null;

    try {
      sqlStatement =
          "select dp.deliverypoint_id from deliverypoint dp\n"
              + "where dp.customer_id = ?\n"
              + "and dp.maincustomerdeliverypoint_id in (\n"
              + "    select dpl.deliverypoint_id from deliverypoint_link dpl where dpl.customer_link_id = ?\n"
              + ") ";

      stmt = con.prepareStatement(sqlStatement);

      // The child's delivery points are bound first. The second parameter selects the linked
      // delivery points whose customer_link_id is the parent.
      stmt.setLong(1, subCustomerID);
      stmt.setLong(2, mainCustomerID);

      rs = stmt.executeQuery();

      if (rs.next()) return true;
      else return false;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }

  /**
   * Returns the routes of the child customer's linked delivery points that its parent customer
   * does not have.
   *
   * @param subCustomerID
   * @return list of DTORoute
   */
  @Override
  public ArrayList existsRoutesForLockerSubCustomer(long subCustomerID)
      throws ServerArchipelException {
    return existsRoutesForLockerSubCustomer(subCustomerID, -1);
  }

  /**
   * Returns the routes of the child customer's linked delivery points that its parent customer
   * does not have, limited to the given route when <code>routeID</code> is positive.
   *
   * @param subCustomerID
   * @param routeID
   * @return list of DTORoute
   */
  @Override
  public ArrayList existsRoutesForLockerSubCustomer(long subCustomerID, long routeID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = null;
    ArrayList routes = new ArrayList();

    try {
      // routes of the child customer's delivery points that are linked to a delivery point
      // of the parent customer, where the parent customer has no stop on that route

      sqlStatement  = "select dynamicsql.*, rownum rnum\n" +
                     "          from (\n" +
                     "\n" +
                     "select  x.route_id, x.dpcode, r.routenumber, r.description, mc.customernumber, mc.name, x.maindp \n" +
                     "        from (select c.sortcustomer_id maincustomer_id, dp.code dpcode, rs.route_id ,maindp.code maindp\n" +
                     "                from customer c, deliverypoint dp, routestop rs , customer mainc, deliverypoint maindp\n" +
                     "               where dp.customer_id = c.customer_id \n" +
                     "                 and dp.deliverypoint_id = rs.deliverypoint_id \n" +
                     "                 and c.customer_id = ?\n" +
                     "                 and c.maincustomertype = ?\n" +
                     "                 and c.sortcustomer_id=mainc.customer_id\n" +
                     "                 and mainc.maincustomertype=?\n" +
                     "                 and dp.maincustomerdeliverypoint_id=maindp.deliverypoint_id\n" +
                     "                 and maindp.customer_id=mainc.customer_id \n" +
                     "               group by c.sortcustomer_id, rs.route_id,dp.code,maindp.code) x, \n" +
                     "             route r, \n" +
                     "             customer mc \n" +
                     "       where r.route_id = x.route_id \n" +
                     "         and mc.customer_id = x.maincustomer_id \n" +
                     "         and not exists \n" +
                     "       (select 1 \n" +
                     "                from customer c2, deliverypoint dp2, routestop rs2 \n" +
                     "               where dp2.customer_id = c2.customer_id \n" +
                     "                 and rs2.deliverypoint_id = dp2.deliverypoint_id \n" +
                     "                 and c2.customer_id = x.maincustomer_id \n" +
                     "                 and rs2.route_id = x.route_id) \n" +
                     (routeID > 0 ? "         and x.route_id=?\n" : "") +
                     "               \n" +
                     "       order by 1)dynamicsql\n" +
                     "         where rownum <= ?";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, subCustomerID);
      // Type 3 binds c.maincustomertype, the child customer; type 2 binds mainc.maincustomertype,
      // the parent customer. The main-customer query below binds them the other way round.
      stmt.setLong(idx++, 3L);
      stmt.setLong(idx++, 2L);

      // The route filter is bound only when routeID is positive, matching the conditional SQL
      // fragment. The default overload passes -1, so no route filter is applied.
      if (routeID > 0){
        stmt.setLong(idx++, routeID);
      }

      // The outer rownum filter keeps at most 15 rows. The inner "order by 1" sorts by route_id
      // before rownum is applied, so the first 15 routes by id are returned.
      stmt.setLong(idx++, 15L);

      rs = stmt.executeQuery();

      DTORoute route = null;

      while (rs.next()){

            // Columns are read by position: route_id, child delivery point code, route number,
            // route description, parent customer number, parent name, parent delivery point code.
            // The trailing rnum column is never read.
            idx = 1;

            route = new DTORoute(rs.getLong(idx++));

            route.setDeliveryScheme(new DeliveryScheme());

            route.getDeliveryScheme().setCode(rs.getString(idx++));
            route.setNumber(rs.getInt(idx++));
            route.setDescription(rs.getString(idx++));
            // The driving-day slot holds the parent customer's number and name, not a day. Callers
            // read the parent customer from it.
            route.setDrivingDay(new DTOCodeDesc(rs.getLong(idx++), rs.getString(idx++)));

            // The scheme's user-language description holds the parent customer's delivery point
            // code. The scheme code holds the child's own delivery point code.
            route.getDeliveryScheme().setDescriptionUserLang(rs.getString(idx++));

            routes.add(route);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return routes;
  }

  /**
   * Returns the given route if the parent customer of the child customer has it, at the given
   * delivery point when <code>deliveryPointID</code> is positive, or <code>null</code> otherwise.
   *
   * @return DTORoute
   */
  @Override
  public DTORoute findRouteAtMainCustomer(long subCustomerID, long routeID, long deliveryPointID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = null;
    DTORoute route = null;

    try {
      sqlStatement =
          "select r.route_id,\n"
              + "       r.routenumber,\n"
              + "       r.description, \n"
              + "       c.customernumber, \n"
              + "       c.name\n"
              + "  from customer c, deliverypoint dp,  routestop rs ,  route r\n"
              + " where dp.customer_id = c.customer_id\n"
              + "   and rs.deliverypoint_id = dp.deliverypoint_id\n"
              + "   and c.customer_id = ( select c2.sortcustomer_id from customer c2 where c2.customer_id = ? )\n"
              + "   and r.route_id = rs.route_id\n"
              + "   and rs.route_id = ?\n";

      // The extra filter is appended only for a positive id. Without it, the route matches at any
      // of the parent's delivery points.
      if (deliveryPointID > 0) {
        sqlStatement = sqlStatement + "and rs.deliverypoint_id = ?";
      }

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, subCustomerID);
      stmt.setLong(2, routeID);

      if (deliveryPointID > 0) {
        stmt.setLong(3, deliveryPointID);
      }

      rs = stmt.executeQuery();

      if (rs.next()) {
        // Only the first matching row is used. Column 4 and column 5 are the parent customer's
        // number and name, stored in the driving-day slot.
        route = new DTORoute(rs.getLong(1));
        route.setNumber(rs.getInt(2));
        route.setDescription(rs.getString(3));
        route.setDrivingDay(new DTOCodeDesc(rs.getLong(4), rs.getString(5)));
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return route;
  }

  /**
   * Returns the routes of the parent customer's linked delivery points that its child customers
   * do not have.
   *
   * @return list of DTORoute
   */
  @Override
  public ArrayList existsRoutesForLockerMainCustomer(long mainCustomerID)
          throws ServerArchipelException {
    return existsRoutesForLockerMainCustomer(mainCustomerID, -1);
  }

    /**
     * Returns the routes of the parent customer's linked delivery points that its child customers
     * do not have, limited to the given route when <code>routeID</code> is positive.
     *
     * @return list of DTORoute
     */
    @Override
    public ArrayList existsRoutesForLockerMainCustomer(long mainCustomerID, long routeID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        ArrayList routes = new ArrayList();

        try {
        sqlStatement = "select dynamicsql.*, rownum rnum\n"
                + "          from (\n"
                + "          select   x.route_id, x.code, r.routenumber, r.description, mc.customernumber, mc.name,x.subdpcode\n"
                + "  from (select rs.route_id, dp.code,subdp.code subdpcode\n"
                + "          from customer c, deliverypoint dp, routestop rs, customer subc, deliverypoint subdp\n"
                + "         where dp.customer_id = c.customer_id\n"
                + "           and dp.deliverypoint_id = rs.deliverypoint_id\n"
                + "           and c.customer_id = ? \n"
                + "           and c.maincustomertype = ?\n"
                + "           and subc.sortcustomer_id=c.customer_id\n"
                + "            and subc.maincustomertype = ?\n"
                + "           and subdp.maincustomerdeliverypoint_id=dp.deliverypoint_id\n"
                + "           and subdp.customer_id=subc.customer_id\n"
                + "         group by c.sortcustomer_id, rs.route_id,dp.code,subdp.code) x,\n"
                + "       route r,\n"
                + "       customer mc\n"
                + " where r.route_id = x.route_id\n"
                + "   and mc.sortcustomer_id = ? \n"
                + "   and mc.maincustomertype = ?\n"
                + "   and not exists\n"
                + " (select 1\n"
                + "          from deliverypoint dp2, routestop rs2\n"
                + "         where dp2.customer_id = mc.customer_id\n"
                + "           and rs2.deliverypoint_id = dp2.deliverypoint_id\n"
                + "           and rs2.route_id = x.route_id)\n"
                + (routeID>0 ? "and x.route_id=?\n":"")
                + "          order by 1 )dynamicsql\n"
                + "         where rownum <= ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, mainCustomerID);
            // Type 2 binds the parent customer c and type 3 binds the child customers subc. Type 3
            // is bound again for mc.
            stmt.setLong(idx++, 2L);
            stmt.setLong(idx++, 3L);
            // mc ranges over all type-3 customers that have this parent as sortcustomer. A route
            // is kept only for the children that have no stop on it. The same route can therefore
            // appear once per such child.
            stmt.setLong(idx++, mainCustomerID);
            stmt.setLong(idx++, 3L);

            if (routeID > 0)
            stmt.setLong(idx++, routeID);

            // The row cap is the same 15 as in the child-side query.
            stmt.setLong(idx++, 15L);

            rs = stmt.executeQuery();

            DTORoute route = null;

            while (rs.next()) {
                idx = 1;
                route = new DTORoute(rs.getLong(idx++));

                route.setDeliveryScheme(new DeliveryScheme());

                // The scheme code holds the parent's delivery point code, and the user-language
                // description holds the child's linked delivery point code. This is the mirror of
                // the child-side query.
                route.getDeliveryScheme().setCode(rs.getString(idx++));
                route.setNumber(rs.getInt(idx++));
                route.setDescription(rs.getString(idx++));
                // The driving-day slot holds the child customer's number and name.
                route.setDrivingDay(
                        new DTOCodeDesc(
                                rs.getLong(idx++),
                                rs.getString(idx++)));

                route.getDeliveryScheme().setDescriptionUserLang(rs.getString(idx++));

                routes.add(route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return routes;
    }

  /**
   * Checks if any locker is linked to a child customer and returns <code>true</code> if they are,
   * <code>
   * false</code> otherwise.
   *
   * @return boolean
   */
  @Override
  public boolean areLockersLinkedToSubCustomer(long subCustomerID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = null;

    boolean exists = false;

    try {
      sqlStatement =
          "SELECT MIN(dp.deliverypoint_id) FROM deliverypoint dp WHERE dp.customer_id = ? AND "
              + "dp.maincustomerdeliverypoint_id IS NOT NULL";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, subCustomerID);

      // MIN over an empty set still returns one row, holding NULL, so wasNull is what detects "no
      // linked delivery point".
      rs = stmt.executeQuery();

      if(rs.next()) {
        long id = rs.getLong(1);

        exists = (!rs.wasNull() && (id > 0));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return exists;
  }

  /**
   * Unlinks locker for a customer, from a CUSTOMER/WEARER/WEARERREMPLOYMENT/DELIVERYPOINT table and
   * updates the LOCKERSTATUS FIELD of type <code>long</code> to '1'. It also sets the
   * SORTCUSTOMER_ID of the customer to null.
   *
   * @param subCustomerID ID of the customer to be updated.
   * @param customerType type the customer is given.
   */
  @Override
  public void unlinkLockersForSubCustomer(long subCustomerID, int customerType)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    String sqlStatement = null;

    // One timestamp is shared by all five updates, so every touched row carries the same change
    // time.
    Timestamp today = new Timestamp(System.currentTimeMillis());

    try {
      // unlink lockers from WEARERS in LOCKER table.
      sqlStatement  = "update locker l\n" +
                 "   set l.lockerstatus = 1   ,l.timestamp=?,l.systemuser_id=?\n" +
                 " where l.locker_id in (select we.locker_id\n" +
                 "                         from wearer w, weareremployment we\n" +
                 "                        where w.customer_id = ?\n" +
                 "                          and we.wearer_id = w.wearer_id" +
                 "                          and we.externallocker_id is not null )";


      stmt = con.prepareStatement(sqlStatement);

      stmt.setTimestamp(1, today);
      stmt.setLong(2, getSession().getSysUserProfile().getID());
      stmt.setLong(3, subCustomerID);
      stmt.executeUpdate();
      stmt.close();

      // unlink external lockers of WEARERSREMPLOYMENT in LOCKER table.
      sqlStatement  = "update locker l\n" +
                      "   set l.lockerstatus = 1   ,l.timestamp=?,l.systemuser_id=?\n" +
                      " where l.locker_id in (select we.externallocker_id\n" +
                      "                         from wearer w, weareremployment we\n" +
                      "                        where w.customer_id = ?\n" +
                      "                          and we.wearer_id = w.wearer_id)";


            stmt = con.prepareStatement(sqlStatement);

            stmt.setTimestamp(1, today);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, subCustomerID);
            stmt.executeUpdate();
            stmt.close();

            // unlink lockers from WEARERSREMPLOYMENT.
            sqlStatement  = "update weareremployment we\n" +
                       "   set we.externallocker_id = null, we.timestamp = ?, we.systemuser_id = ?,   we.deliverypoint_id =\n" +
                       "       (select l.deliverypoint_id\n" +
                       "          from locker l\n" +
                       "         where l.locker_id = we.locker_id), we.locker_id = null \n" +
                       " where we.wearer_id in (select w.wearer_id from wearer w where w.customer_id = ? ) and we.externallocker_id is not null";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setTimestamp(1, today);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, subCustomerID);
            stmt.executeUpdate();
            stmt.close();

            // remove the link from the child customer's delivery points
            // to the parent customer's delivery points.

            sqlStatement  = " update deliverypoint dp\n" +
                       "    set dp.maincustomerdeliverypoint_id = null,dp.timestamp=?,dp.systemuser_id=?\n" +
                       "    where dp.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setTimestamp(1, today);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, subCustomerID);
            stmt.executeUpdate();
            stmt.close();

            // set the given customer type and remove the link to the parent customer.

            sqlStatement  = "update customer c set c.maincustomertype=?,c.timestamp=?,c.systemuser_id=?,c.sortcustomer_id = null\n" +
                       "where c.customer_id=?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, customerType);
            stmt.setTimestamp(2, today);
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, subCustomerID);
            stmt.executeUpdate();

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
            // Only the last statement is left open here, since each earlier one is closed right
            // after it executes.
            DbUtils.close(stmt);
    }
  }

  /**
   * Returns the parent customer's delivery point, the linked delivery point of the child customer
   * and the parent customer, in that order, or an empty list if there is no link.
   *
   * @param subCustomerID
   * @return list of DTOCodeDesc
   */
  @Override
  public ArrayList<DTOCodeDesc> existsConnectedDeliveryPointsForSubCustomer(long subCustomerID)
          throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = null;

    ArrayList<DTOCodeDesc> list = null;

    try {
        sqlStatement = "select *\n" +
                "  from (select sc.customer_id,\n" +
            "               sc.maincustomertype,\n" +
            "               sc.sortcustomer_id,\n" +
            "               sc.customernumber   sc_customerno,\n" +
            "               sc.name             sc_customername,\n" +
            "               dp.code             sc_depcode,\n" +
            "               dp.description      sc_depdesc,\n" +
            "               mc.customernumber   mc_customerno,\n" +
            "               mc.name             mc_customername,\n" +
            "               mcdp.code           mc_depcode,\n" +
            "               mcdp.description    mc_depdesc\n" +
            "          from customer      sc,\n" +
            "               deliverypoint dp,\n" +
            "               deliverypoint mcdp,\n" +
            "               customer      mc\n" +
            "         where dp.customer_id = sc.customer_id\n" +
            "           and sc.lockermanagement = 'Y'\n" +
            "           and sc.maincustomertype = 3\n" +
            "           and dp.maincustomerdeliverypoint_id is not null\n" +
            "           and sc.sortcustomer_id is not null\n" +
            "           and sc.customer_id = ?\n" +
            "           and mcdp.customer_id = sc.sortcustomer_id\n" +
            "           and mcdp.deliverypoint_id = dp.maincustomerdeliverypoint_id\n" +
            "           and mc.customer_id = sc.sortcustomer_id\n" +
            "         order by dp.code) x\n" +
            " where rownum = 1";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, subCustomerID);
      rs = stmt.executeQuery();

      // The list is created only after the query runs, so a handled exception before that point
      // returns null. No match returns an empty list.
      list = new ArrayList<>();

      if (rs.next()) {
          // The child's delivery point has no id, so -1 marks it. Its code and description are
          // columns 6 and 7.
          DTOCodeDesc scDep = new DTOCodeDesc(-1L, rs.getString(6), rs.getString(7));
          DTOCodeDesc mcCust = new DTOCodeDesc(rs.getLong(8), rs.getString(9));
          DTOCodeDesc mcDep = new DTOCodeDesc(-1L, rs.getString(10), rs.getString(11));

          // The add order is the contract: parent delivery point, then child delivery point, then
          // parent customer.
          list.add(mcDep);
          list.add(scDep);
          list.add(mcCust);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return list;
  }
}
