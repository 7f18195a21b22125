/*
 * Maps FinanceCharge objects to and from the FINANCECHARGE table through JDBC, using the
 * connection from Transaction. The constructor sets the inherited CREATE, STORE, LOAD and REMOVE
 * statements, and loadInfo and createOrStore bind and read by index positions that must match
 * them. The other methods run their own queries: filtered listing, latest cut-off dates,
 * outstanding charges per customer or debtor, bulk marking of charges as processed, and deletion
 * or oldest-date lookup of outstanding charges limited to the current user's business units in the
 * session plant. A charge is treated as outstanding while its dateprocessed equals
 * ABSUtil.getABSMaxDate().
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.FinanceCharge;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for FinanceCharge objects; keeps the knowledge about the
 * underlying FINANCECHARGE table.
 */
@Repository
public final class PDFinanceCharge extends PersistenceDelegate<FinanceCharge> implements IPDFinanceCharge {
  // -------------------------------------------------------------------------

  /**
   * Constructor for the PersistenceDelegate object
   */
  public PDFinanceCharge() {
    // The key is the first parameter here, so createOrStore binds it at index 1 and the seven data
    // columns at 2 to 8.
    CREATE =
        "insert into FINANCECHARGE " +
        "(financecharge_id, cutoffdate, amountdue, percentage, dateprocessed, customer_link_id " +
        "	, systemuser_id, timestamp) " +
        "values (?, ?, ?, ?, ?, ?, ?, ?)";
    // Unlike CREATE, the key is the last parameter (8), after the seven data columns at 1 to 7.
    STORE =
        "update FINANCECHARGE set " +
        "cutoffdate = ?, amountdue = ?, percentage = ?, dateprocessed = ?, " +
        " " +
        "	customer_link_id = ?, systemuser_id = ?, timestamp = ? " +
        "  " +
        "where financecharge_id = ?";
    // financecharge_id is selected first only so the row layout matches, which is why loadInfo
    // starts reading at column 2.
    LOAD =
        "select financecharge_id, cutoffdate, amountdue, percentage, dateprocessed, customer_link_id " +
        "	, systemuser_id, timestamp " +
        "from FINANCECHARGE " +
        "where financecharge_id = ? ";
    // Takes the key as its single parameter.
    REMOVE = "delete from FINANCECHARGE where financecharge_id = ?";
  }

  // -------------------------------------------------------------------------

  /**
   * Gets the finance charges matching the selection criteria
   * @param sc the selection criteria
   * @return The collection value
   * @throws ServerArchipelException
   */
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
    // Statements and result sets are closed in finally, but the connection is not, since it
    // belongs to the surrounding transaction.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      // WHERE 0=0 lets the optional criteria be appended with a plain AND whether or not any are
      // present.
      String sqlStatement = "SELECT * FROM FINANCECHARGE " + "WHERE 0=0 ";

      // A null result means no filter, so every row of the table is returned.
      String sqlWhere = getSQLWhere(sc);

      if (sqlWhere != null) {
        sqlStatement += " AND " + sqlWhere;
      }

      stmt = con.prepareStatement(sqlStatement);

      // Bind variables are set only when a WHERE fragment exists, because without it the statement
      // has no placeholders to fill.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();
      // The fetch size is only an initial capacity here; it may be 0 and the list still grows as
      // rows are added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        // index
        int index = 1;

        // primitives
        long id = rs.getLong(index++);

        // SELECT * is read by position, so this relies on the table's column order being id,
        // cutoffdate, amountdue, percentage, dateprocessed, customer_link_id, systemuser_id,
        // timestamp.
        FinanceCharge financecharge = new FinanceCharge(id);

        financecharge.setCutOffDate(rs.getDate(index++));
        financecharge.setAmountDue(rs.getDouble(index++));
        financecharge.setPercentage(rs.getDouble(index++));
        financecharge.setDateProcessed(rs.getDate(index++));

        // associations
        financecharge.setCustomerLink(new CustomerLink(rs.getLong(index++)));

        // system and audit info
        financecharge.setSystemUserID(rs.getLong(index++));
        financecharge.setTimestamp(rs.getTimestamp(index++));

        //OK, add in the list
        al.add(financecharge);
      }
    } catch (Exception e) {
      // If the handler returns instead of throwing, the method returns whatever was built so far:
      // null if the failure came before the list existed, otherwise a partial list.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  // -------------------------------------------------------------------------

  /**
   * Loads the info of financecharge object
   * @param stmt
   * @param po
   * @throws Exception
   */
  public void loadInfo(PreparedStatement stmt, FinanceCharge po) throws Exception {
    ResultSet rs = null;
    try {
      FinanceCharge financecharge = po;

      // The LOAD statement has one placeholder, the key of the object being filled in.
      stmt.setLong(1, financecharge.getID());
      rs = stmt.executeQuery();

      // index
      int index;

      // check if record exist
      if (rs.next()) {
        // Column 1 is the key already held by the object, so reading starts at cutoffdate in
        // column 2.
        index = 2;
      } else {
        // A missing row is reported as an SQLException whose vendor code is
        // ExceptionHandlerServer.NO_DATA_FOUND, so callers can tell it apart from other SQL
        // failures.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }

      // primitives
      financecharge.setCutOffDate(rs.getDate(index++));
      financecharge.setAmountDue(rs.getDouble(index++));
      financecharge.setPercentage(rs.getDouble(index++));
      financecharge.setDateProcessed(rs.getDate(index++));

      // associations
      financecharge.setCustomerLink(new CustomerLink(rs.getLong(index++)));

      // system and audit info
      financecharge.setSystemUserID(rs.getLong(index++));
      financecharge.setTimestamp(rs.getTimestamp(index++));
    } finally {
      DbUtils.close(rs);
    }
  }

  // -------------------------------------------------------------------------

  /**
   * Loads the details of the finance charge; there are none to load.
   * @param po Description of the Parameter
   * @throws ServerArchipelException
   */
  public void loadDetails(FinanceCharge po) throws ServerArchipelException {
    // A finance charge has no detail rows, so nothing is loaded here.
    FinanceCharge financecharge = po;
  }

  // -------------------------------------------------------------------------

  /**
   * create or store finance charge
   * @param stmt
   * @param po
   * @param sysUserID
   * @param createOperation
   * @throws Exception
   * @return
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    // Stays 0 on an update, so store effectively gets 0 back while create gets the new key.
    long id = 0;

    // The charge must have a non-null customer link, because its id is bound below.
    FinanceCharge financecharge = (FinanceCharge) po;

    int index = 1;

    // Example for create: id=1, cutoffdate=2, amountdue=3, percentage=4, dateprocessed=5,
    // customer=6, user=7, timestamp=8. For store the same fields shift down to 1..7 and the key
    // goes at 8, matching the STORE text.
    if (createOperation) {
      // The new key comes from getTableNextID for this table and is also written back into the
      // object, so the caller sees it after create.
      id = getTableNextID(Transaction.getConnection(), "FINANCECHARGE");
      stmt.setLong(index++, id);

      //set the object pk with what was assigned
      po.setID(id);
    }

    // primitives
    stmt.setDate(index++, financecharge.getCutOffDate());
    // Doubles are bound as they are; a primitive getter cannot supply a SQL NULL.
    stmt.setDouble(index++, financecharge.getAmountDue());
    stmt.setDouble(index++, financecharge.getPercentage());
    stmt.setDate(index++, financecharge.getDateProcessed());

    // associations
    stmt.setLong(index++, financecharge.getCustomerLink().getID());

    // system and audit info
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is the time of this call, not the object's own timestamp field, and the
    // object is not updated with it.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    // the PK
    if (!createOperation) {
      // Only updates bind the key, as the ninth bound value would overflow CREATE's eight
      // placeholders.
      stmt.setLong(index++, po.getID());
    }

    // execute and check
    int rows = stmt.executeUpdate();

    // An update that hits no row means the charge no longer exists and raises NO_DATA_FOUND;
    // insert row counts are not checked.
    if (!createOperation && rows == 0) {
      throw (new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
    }

    // return the primary key
    return id;
  }

  // -------------------------------------------------------------------------

  /**
   * create finance charge
   * @param stmt
   * @param po
   * @param sysUserID
   * @throws Exception
   * @return
   */
  public long create(PreparedStatement stmt, FinanceCharge po, long sysUserID) throws Exception {
    // Delegates with createOperation true, so a fresh key is assigned and returned.
    return createOrStore(stmt, po, sysUserID, true);
  }

  // -------------------------------------------------------------------------

  /**
   * store finance charge
   * @param stmt
   * @param po
   * @param sysUserID
   * @throws Exception
   */
  public void store(PreparedStatement stmt, FinanceCharge po, long sysUserID) throws Exception {
    // Delegates with createOperation false; the 0 returned for updates is discarded.
    createOrStore(stmt, po, sysUserID, false);
  }

  // -------------------------------------------------------------------------

  /**
   * get max cut off date
   * @throws ServerArchipelException
   * @return
   */
  public java.sql.Date getMaxCutOffDate() throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          "select max(cutoffdate) from financecharge ";

      stmt = con.prepareStatement(sqlStatement);

      rs = stmt.executeQuery();
      // An aggregate query returns one row even on an empty table, and MAX over no rows is SQL
      // NULL, so getDate returns null in that case.
      if (rs.next()) {
        return rs.getDate(1);
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // Null is also returned when the handler does not rethrow, so callers cannot tell a failure
      // from an empty table.
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  // -------------------------------------------------------------------------

  /**
   * get max cut off date for customer
   * @param customerID
   * @throws ServerArchipelException
   * @return
   */
  public java.sql.Date getMaxCutOffDateForCustomer(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          "select max(cutoffdate) from financecharge where customer_link_id = ? ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getDate(1);
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  // -------------------------------------------------------------------------

  /**
   * get outstanding finance charges for customer
   * @param customerID
   * @param isStatementPerCustomer
   * @throws ServerArchipelException
   * @return
   */
  public ArrayList getOutstandingFinanceChargesForCustomer(long customerID, boolean isStatementPerCustomer) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList charges = null;
    try {
      // The column order differs from LOAD: customer_link_id comes last, so the reads below use
      // positions 6 to 8 differently than loadInfo does.
      String sqlStatement =
          "select f.financecharge_id, f.cutoffdate, f.amountdue, f.percentage, " +
          "f.dateprocessed, f.systemuser_id, f.timestamp, f.customer_link_id " +
          "from financecharge f " +
          "where f.customer_link_id " +
          (isStatementPerCustomer ? " in (select c.customer_id from customer c where c.debtor_id = ?)" : "= ?") + //in case of statement per debtor
          " and f.dateprocessed = ? ";

      stmt = con.prepareStatement(sqlStatement);

      // With isStatementPerCustomer, customerID is matched against customer.debtor_id, so charges
      // of every customer under that debtor are returned; otherwise only that customer's own
      // charges.
      stmt.setLong(1, customerID);
      // Charges whose dateprocessed still equals the ABS maximum date are the ones treated as
      // outstanding.
      stmt.setDate(2, ABSUtil.getABSMaxDate());

      rs = stmt.executeQuery();
      charges = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        FinanceCharge fc = new FinanceCharge(rs.getLong(1));
        fc.setCutOffDate(rs.getDate(2));
        fc.setAmountDue(rs.getDouble(3));
        fc.setPercentage(rs.getDouble(4));
        fc.setDateProcessed(rs.getDate(5));
        fc.setSystemUserID(rs.getLong(6));
        fc.setTimestamp(rs.getTimestamp(7));
        fc.setCustomerLink(new CustomerLink(rs.getLong(8)));
        charges.add(fc);
      }
      return charges;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // If the handler returns, this gives null or the rows read before the failure.
      return charges;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  // -------------------------------------------------------------------------

  /**
   * set date processed for financecharges
   * @param financeCharges
   * @param date
   * @throws ServerArchipelException
   */
  public void setDateProcessed(ArrayList financeCharges, java.sql.Date date) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    // A single timestamp is taken once so every charge updated in this call carries the same audit
    // time.
    java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

    try {
      // A null or empty list does nothing, and no statement is prepared.
      if (financeCharges != null && financeCharges.size() != 0) {
        String sqlStatement = "update FINANCECHARGE set DATEPROCESSED = ?, " +
            "SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
            "where FINANCECHARGE_ID = ? ";

        stmt = con.prepareStatement(sqlStatement);

        // Each charge is updated separately with the same prepared statement; a charge whose row
        // does not exist updates nothing and is not reported.
        for (Iterator it = financeCharges.iterator(); it.hasNext(); ) {
          FinanceCharge fc = (FinanceCharge) it.next();

          stmt.setDate(1, date);
          // The audit user is taken from the delegate's context, not from the charges.
          stmt.setLong(2, getSysUserID());
          stmt.setTimestamp(3, timestamp);
          stmt.setLong(4, fc.getID());

          stmt.executeUpdate();
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }

  }

  // -------------------------------------------------------------------------

 /**
  * removes the unprocessed finance charges of the active debtors, with finance charge
  * put on onset, that belong to the current plant of the user's business units
  */
  public void removeFinanceChargesForCustomer() throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
      // Only the debtor row itself (customer_id = debtor_id) qualifies, and it must be active with
      // financechargeputon = 2. It must also be reachable from a business unit through its default
      // unit or an invoice unit in customeractivities, and that business unit must belong to the
      // user's group and the given plant.
      String sqlStatement = "delete financecharge f " +
          "where f.dateprocessed = ? "+
          "  and exists (select c.customer_id " +
          "  from customer c, customerbillinginfo cbi, businessunit b, businessunitsperusergroup bb, systemuser s " +
          "  where f.customer_link_id = c.customer_id " +
          "  and c.customer_id = c.debtor_id " +
          "  and c.customer_id = cbi.customer_id " +
          "  and cbi.financechargeputon = 2 " + //onsetfincharge
          "  and c.active = 'Y' " +
          "  and (c.defaultbusinessunit_id = b.businessunit_id or "+
          "       c.customer_id in "+
          "      (select customer_id "+
          "       from customeractivities ca "+
          "       where ca.invoicebusinessunit_id = b.businessunit_id)) "+
          "  and s.systemuser_id = ? "+
          "  and s.usergroup_id = bb.usergroup_id "+
          "  and bb.businessunit_id = b.businessunit_id " +
          "  and b.plant_id = ?)";

      stmt = con.prepareStatement(sqlStatement);

      // Parameter order follows the SQL text: 1 the outstanding marker date, 2 the user, 3 the
      // plant.
      stmt.setDate(1, ABSUtil.getABSMaxDate());
      stmt.setLong(2, getSysUserID());
      // Requires a session with a current business unit that has a plant.
      stmt.setLong(3, getSession().getCurrentBusinessUnit().getPlant().getID());

      stmt.executeUpdate();

    } catch (Exception e) {
      // The transaction is rolled back before the error is handled, so a failed delete leaves no
      // partial work pending.
      Transaction.rollback();
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  // -------------------------------------------------------------------------
  /**
   * get oldest cutoffdate for eligible outstanding finance charges
   * @return
   * @throws ServerArchipelException
   */
  public java.sql.Date existOutstandingFinanceChargesForCustomer() throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    java.sql.Date minCutOffDate = null;
    try {
      // Uses the same debtor, business unit and plant filter as removeFinanceChargesForCustomer,
      // but returns the earliest cut-off date instead of deleting.
      String sqlStatement =
          "select min(f.cutoffdate) " +
          "from financecharge f, customer c, customerbillinginfo cbi, businessunit b, businessunitsperusergroup bb, systemuser s " +
          "where f.dateprocessed = ? "+
          "  and f.customer_link_id = c.customer_id "+
          "  and c.customer_id = c.debtor_id "+
          "  and c.customer_id = cbi.customer_id "+
          "  and cbi.financechargeputon = 2 " + //onsetfincharge
          "  and c.active = 'Y'  "+
          "  and (c.defaultbusinessunit_id = b.businessunit_id or c.customer_id in "+
          "     (select customer_id from customeractivities ca where ca.invoicebusinessunit_id = b.businessunit_id)) "+
          "  and s.systemuser_id = ? "+
          "  and s.usergroup_id = bb.usergroup_id "+
          "  and bb.businessunit_id = b.businessunit_id " +
          "  and b.plant_id = ?";

      stmt = con.prepareStatement(sqlStatement);

      // Bound in the same order as the delete: marker date, user, plant of the session's current
      // business unit.
      stmt.setDate(1, ABSUtil.getABSMaxDate());
      stmt.setLong(2, getSysUserID());
      stmt.setLong(3, getSession().getCurrentBusinessUnit().getPlant().getID());

      rs = stmt.executeQuery();
      // MIN over no matching rows gives SQL NULL, so null here means there are no eligible
      // outstanding charges.
      if (rs.next()) {
        minCutOffDate = rs.getDate(1);
      }
      return minCutOffDate;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return minCutOffDate;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

}
