package obvatia.dal.pwb;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClient
    extends PersistenceDelegate<Client>
    implements IPDClient {

  @Override
  public Date getLastClientRentdate (long pId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    CallableStatement stmt = null;
    Date rc = null;
    try {
      // Stored function returns the last rent date of the client
      String sqlLastClientRentdate = "{? = call getLastClientRentdate(?)} ";
      stmt = con.prepareCall(sqlLastClientRentdate);
      stmt.registerOutParameter(1, Types.DATE);
      stmt.setLong(2, pId);
      stmt.execute();
      rc = stmt.getDate(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // The connection comes from Transaction and is left open. Only the statement is closed here.
      try { if (stmt != null) stmt.close(); }
      catch(Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return rc;
  }

  @Override
  public ClientResident getClientByName (long pCustID, String pName) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ClientResident client = null;
    try {
      String sqlStatement =
          "SELECT c.client_id, c.clientnumber, c.name, dr.departmentroom_id, dr.roomnumber \n" +
          "FROM client c, clientresident cr, departmentroom dr \n" +
          "WHERE c.customer_id = ? \n" +
          "      AND c.client_id = cr.client_id \n" +
          "      AND cr.departmentroom_id = dr.departmentroom_id \n" +
          "      AND LOWER(c.name) LIKE LOWER(?) ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, pCustID);
      stmt.setString(idx++, pName);
      rs = stmt.executeQuery();
      if (rs.next()) {
        idx = 1;
        // The read order must follow the SELECT column order because idx walks the columns in
        // sequence.
        client = new ClientResident(rs.getLong(idx++));
        client.setClientNumber(rs.getLong(idx++));
        client.setName(rs.getString(idx++));
        client.setDepartmentRoom(new DepartmentRoom(rs.getLong(idx++)));
        client.getDepartmentRoom().setRoomNumber(rs.getString(idx++));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return client;
  }


  @Override
  public long getClientDepartmentID(long pCustID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DeliveryPoint dp = null;
    try {
      // Both branches filter on the same id, so pCustID is bound twice and is used as a client_id,
      // not a customer id. UNION collapses equal department ids. When the client appears in both
      // tables with different departments, only the first row returned is used.
      String sqlStatement =
          "select dip.department_id \n" +
          "  from clientprivateperson cp, distributionpoint dip \n" +
          " where cp.client_id = ? " +
          "   and cp.distributionpoint_id = dip.distributionpoint_id \n" +
          "union \n" +
          "select dr.department_id \n" +
          "  from clientresident cr, departmentroom dr \n" +
          " where cr.client_id = ? " +
          "   and cr.departmentroom_id = dr.departmentroom_id \n" +
          "";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, pCustID);
      stmt.setLong(2, pCustID);
      rs = stmt.executeQuery();
      // -1 means the client has neither a distribution point nor a department room.
      if (!rs.next()) {
        return -1;
      }
      else {
        return rs.getLong(1);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    // Reached only when the handler swallows an exception. The caller cannot tell this from the
    // no-row case.
    return -1;
  }


  @Override
  public boolean clientsHaveSameDepartment (ArrayList<Long> cdnIDs) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DeliveryPoint dp = null;
    try {
      // Returns true only when the delivery notes in cdnIDs resolve to exactly one department
      // across both resident and private-person clients. It returns false on no rows or on an
      // exception that the handler does not rethrow.
      StringBuilder sqlStatement =
          new StringBuilder("SELECT SUM(cnt)\n" +
          "  FROM (SELECT COUNT(DISTINCT(de.department_id)) cnt\n" +
          "          FROM clientresident     cr,\n" +
          "               departmentroom     de,\n" +
          "               distributionpoint  dp,\n" +
          "               clientdeliverynote cdn\n" +
          "         WHERE cr.departmentroom_id = de.departmentroom_id\n" +
          "           AND de.distributionpoint_id = dp.distributionpoint_id\n" +
          "           AND cdn.client_link_id = cr.client_id\n" +
          "           AND cdn.clientdeliverynote_id IN (");

      for (int i=0; i<cdnIDs.size(); i++) {
        sqlStatement.append("?,");
      }
      sqlStatement.append("-1) ");
      sqlStatement.append("UNION\n" +
          "\n" +
          "        SELECT COUNT(DISTINCT(dp.department_id)) cnt\n" +
          "          FROM clientprivateperson cp,\n" +
          "               distributionpoint   dp,\n" +
          "               clientdeliverynote  cdn\n" +
          "         WHERE cp.distributionpoint_id = dp.distributionpoint_id\n" +
          "           AND cdn.client_link_id = cp.client_id\n" +
          "           AND cdn.clientdeliverynote_id IN (");
      for (int i=0; i<cdnIDs.size(); i++) {
        sqlStatement.append("?,");
      }
      // Each IN list ends with -1, which absorbs the trailing comma left by the "?," loop and
      // keeps the list valid when cdnIDs is empty. With no ids the lists become IN (-1), and the
      // count is never exactly 1 for them.
      sqlStatement.append("-1)) ");

      stmt = con.prepareStatement(sqlStatement.toString());
      Iterator<Long> it = cdnIDs.iterator();
      int idx = 1;
      // each id is bound once in the first and once in the second IN list
      while (it.hasNext()) {
        long id = it.next();
        stmt.setLong(idx, id);
        // The second IN list starts right after the first, so for 3 ids the first list uses
        // parameters 1 to 3 and the second uses 4 to 6. The two loops that append "?," must stay
        // the same length, or the indices shift.
        stmt.setLong(idx + cdnIDs.size(), id);
        idx++;
      }
      rs = stmt.executeQuery();
      if (rs.next()){
        // UNION removes duplicate rows, so two branches that each count one department give a
        // single row of 1, and the sum is 1. A resident and a private-person note in different
        // departments give a sum of 2, and the result is false. No matching notes sum to 0, also
        // false.
        return rs.getLong(1) == 1;
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }


  /**
   * Any failure while asking the app server counts as the module being absent.
   */
  private boolean hasFlexFields() {
    boolean hasFlexFields = false;

    try {
      hasFlexFields = AppServer.getInstance().hasModule("FLEXFIELDS");
    }
    catch (Exception ex) {
      hasFlexFields = false;
    }

    return hasFlexFields;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Client getPoolClient (CustomerResidentialSettings pSettings, Client pClient) throws ServerArchipelException {
    ArrayList<Client> allClients = new ArrayList<Client>();
    Client poolClient = null;

    if (pSettings.getAllowPoolClients() == 2) {
      try {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("customer", 1,
                        Long.valueOf(pClient.getCustomer().getID()), 9);
        sc.addCondition("clientType", 1, Integer.valueOf(2), 9);
        sc.addCondition("client_ID", 2, Long.valueOf(pClient.getID()), 9);
        sc.addCondition("departmentroom_id", 1, Integer.valueOf(-1), 9);
        allClients = (ArrayList<Client>) getCollectionResidents(sc, true);
      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }


    if (allClients.isEmpty()) {
      try {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("customer", 1,
                        Long.valueOf(pClient.getCustomer().getID()), 9);
        sc.addCondition("clientType", 1, Integer.valueOf(3), 9);
        allClients = (ArrayList<Client>) getCollectionForCombo(sc);
      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }


    if (!allClients.isEmpty())
      poolClient = allClients.get(0);

    return poolClient;
  }

  @SuppressWarnings("unchecked")
  @Override
  public ArrayList<Client> getAllClientsForCustomer (long cust_id) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Client> clients = new ArrayList<Client>();
    try {
      String sql = "SELECT c.client_id, c.clientnumber, c.name FROM client c WHERE c.customer_id = ?";

      stmt = con.prepareStatement(sql);
      stmt.setLong(1, cust_id);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int idx = 1;
        Client c = new Client(rs.getLong(idx++));
        // The client number is read as int here, while getClientByName reads it as long.
        c.setClientNumber(rs.getInt(idx++));
        c.setName(rs.getString(idx++));
        clients.add(c);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return clients;
  }

  @Override
  public boolean existsClientByNumber (long customerID, long clientNumber) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    boolean result = false;
    try {
      String sqlStatement =
          " select 1 from CLIENT C " +
          "where C.CUSTOMER_ID = ? and C.CLIENTNUMBER = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, clientNumber);
      rs = stmt.executeQuery();
      result = rs.next();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return result;
  }

  @Override
  public boolean existsClientNoForCustomer (long customerId, long clientNo) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sql =
          "select 1\n" +
          "  from CLIENT CL\n" +
          " where CL.CUSTOMER_ID = ?\n" +
          "   and CL.CLIENTNUMBER = ?";
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, customerId);
      stmt.setLong(2, clientNo);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return true;
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }

}
