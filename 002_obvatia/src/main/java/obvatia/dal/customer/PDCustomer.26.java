package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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
public class PDCustomer
    extends PersistenceDelegate<Customer>
    implements IPDCustomer {
  
  @Override
  public boolean isCustomerActive(long customerID, Date date)
      throws
      ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      // A row exists only when the customer is marked 'Y' and the date lies within
      // DATEACTIVE..DATEINACTIVE, both inclusive. The same date is bound to both bounds.
      sqlStatement = "SELECT C.CUSTOMER_ID, C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE "
          + "FROM CUSTOMER C "
          + "WHERE C.CUSTOMER_ID = ? "
          + "      AND C.ACTIVE = 'Y' "
          + "      AND C.DATEACTIVE <= ? "
          + "      AND C.DATEINACTIVE >= ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setDate(2, date);
      stmt.setDate(3, date);

      rs = stmt.executeQuery();
      // Only existence matters; the selected columns are not read.
      if (rs.next()) {
        return true;
      }
      else {
        return false;
      }

    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // Any failure reports the customer as inactive when the handler does not rethrow.
      return false;
    }
    finally {
      // close all statements
      DbUtils.close(rs, stmt);
    }

  }

  /**
   * @param customerID long
   * @return Customer
   * @throws ServerArchipelException
   */
  @Override
  public Customer getCustomerInfoForActive(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Customer customer = null;

    try {
      stmt = con.prepareStatement(
          "SELECT C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE, C.PHASEDDELIVERYWO " +
          "FROM CUSTOMER C " +
          "WHERE C.CUSTOMER_ID = ? "
          );

      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();
      // CUSTOMER_ID is expected to be unique, so only the first row is mapped.
      if (rs.next()) {
        customer = new Customer(customerID);
        // A null ACTIVE value throws here, and the exception handler then leaves a partly filled
        // customer to be returned.
        customer.setActive(rs.getString(1).equals("Y"));
        customer.setDateActive(rs.getDate(2));
        customer.setDateInactive(rs.getDate(3));
        customer.setPhasedDeliveryWO(rs.getInt(4));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all statements
      DbUtils.close(rs, stmt);
    }
    // Returns null when no customer has this id.
    return customer;
  }

  @Override
  public long getMaxCustomerNumber() throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long number = 0;

    try {
      String sqlStatement = "select max(CUSTOMERNUMBER) " +
          "  from CUSTOMER  ";
      stmt = con.prepareStatement(sqlStatement);
      rs = stmt.executeQuery();
      if (rs.next()) {
        number = rs.getLong(1);
      }
      // The increment happens even when max returns null, because getLong then yields 0, so an
      // empty table gives 1.
      number++;
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally { // close all statements
      DbUtils.close(rs, stmt);
    }

    // On an exception before the increment, 0 is returned when the handler does not rethrow.
    return number;
  }

  @Override
  public long getFirstFreeCustomerNumber() throws ServerArchipelException {
    // -1 for both bounds means no range, so the search starts at 1.
    return getFirstFreeCustomerNumber( -1, -1);
  }

  /**
   * bij opgave van minnr en maxnr wordt alleen binnen dat bereik gezocht
   * @param custMin long
   * @param custMax long
   * @return long
   * @throws ServerArchipelException
   */
  @Override
  public long getFirstFreeCustomerNumber(long custMin, long custMax) throws
      ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long number = 0;
    long id = -1;

    try {
      String sqlStatement = " select CUSTOMERNUMBER " +
          "  from CUSTOMER ";

      // Both bounds must be given to restrict the search; passing -1 for either one searches all
      // customer numbers.
      if (custMin != -1 && custMax != -1) {
        sqlStatement += " where customernumber >= ? and customernumber <= ? ";
      }
      sqlStatement += " order by CUSTOMERNUMBER ";
      stmt = con.prepareStatement(sqlStatement);

      // Parameters are bound only when the range clause was appended, so these two checks must
      // stay identical.
      if (custMin != -1 && custMax != -1) {
        stmt.setLong(1, custMin);
        stmt.setLong(2, custMax);
      }
      rs = stmt.executeQuery();

      // Rows come in ascending order; the first gap above a seen number is returned. Example:
      // numbers 1,2,3,5 give 4.
      while (rs.next()) {
        number = rs.getLong(1);

        // id holds the previous customer number; -1 marks that no row has been read yet.
        if (id != -1) {
          if ( (number - id) > 1) {
            return id + 1;
          }
        }
        else {
          // First row only: a free slot exists below it when unbounded and the lowest number
          // exceeds 1, or when bounded and the lowest number exceeds custMin. Example: range
          // 100..200 whose lowest used number is 103 returns 100.
          if ( (number > 1 && custMin == -1) || (custMin != -1 && number > custMin)) {
            if (custMin == -1) {
              return 1;
            }
            else {
              return custMin;
            }
          }
        }

        id = number;

      }
      // A bounded range whose highest used number equals custMax has no gap left, so -1 signals
      // that the range is full.
      if (custMin != -1 && custMax != -1) {
        if (id == custMax) {
          return -1;
        }
      }

      if (id == -1) {
        if (custMin == -1) {
          return 1;
        }
        else {
          return custMin;
        }
      }
      else {
        return id + 1;
      }
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // close all statements
      DbUtils.close(rs, stmt);
    }

    // Reached only after an exception that the handler did not rethrow; it returns the last number
    // read, or 0 when no row was read.
    return number;

  }

  /**
   * Bij DEFAULTCUSTOMERNR = 2 wordt vanaf het hoogste klantnummer + 1 gezocht naar een nummer
   * dat niet in de customerinterface voorkomt.
   *
   * @return long
   * @throws ServerArchipelException
   */
  @Override
  public long getFirstFreeCustomerNumberCRM() throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long number = 0;

    try {
      int defaultCustNr = AppServer.getIntSettingValue("DEFAULTCUSTOMERNR");

      if (defaultCustNr == 2) {
        boolean found = false;
        // Starts from max(CUSTOMERNUMBER) + 1, as computed by getMaxCustomerNumber.
        number = getMaxCustomerNumber();
        stmt = con.prepareStatement("select absdeltocustomernr " +
            "      from  customerinterface  where absdeltocustomernr = ?");
        // Probes upward from the next free customer number until no interface row uses it. The
        // same prepared statement is reused and only the parameter is rebound each time.
        while (!found) {
          stmt.setLong(1, number);
          // Each iteration opens a new result set over the previous one; only the last is closed
          // in the finally block.
          rs = stmt.executeQuery();
          if (rs.next()) {
            number++;
          }
          else {
            found = true;
          }
        }

      }
      else {
        // Finds the lowest customer number whose successor is used neither as a customer number
        // nor as an interface number; only the first row is read.
        stmt = con.prepareStatement("select CUSTOMERNUMBER \n" +
            "      from CUSTOMER c \n" +
            "      where\n" +
            "       (c.customernumber + 1 )not in (select customernumber from customer ) and \n" +
            "       (c.customernumber + 1) not in (select absdeltocustomernr from customerinterface where absdeltocustomernr is not null)  \n" +
            "       order by CUSTOMERNUMBER ");
        rs = stmt.executeQuery();
        // With no customers at all no row is returned, and 0 is the result.
        if (rs.next()) {
          number = rs.getLong(1) + 1;
        }
      }
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // close all statements
      DbUtils.close(rs, stmt);
    }

    return number;
  }

  /**
   * verkrijg ID van alle klanten die een masteraccount hebben opgegeven die hebben id masteraccountID
   * @param masterAccountID long
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList existsCustomersForMasterAccount(long masterAccountID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    ArrayList ar = new ArrayList();

    try {
      sqlStatement = "SELECT CUSTOMER_ID " +
          "FROM CUSTOMER " +
          "WHERE CUSTOMER_ID <> MASTERACCOUNT_ID " +
          "AND MASTERACCOUNT_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, masterAccountID);

      rs = stmt.executeQuery();
      Customer c = null;
      while (rs.next()) {
        c = new Customer(rs.getLong(1));
        ar.add(c);
      }

      return ar;
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return ar;
    }
    finally { // close all statements
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Geeft aan of deze klant als 'payBy'-klant is opgegeven voor andere, actieve klanten.
   * @param customerID long
   * @return boolean
   * @throws ServerArchipelException
   */
  @Override
  public boolean isPayByCustomerForOthers(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      sqlStatement =
          "select 1 \n" +
          "from customer c, customerbillinginfo cbi\n" +
          "where cbi.customer_id = c.customer_id \n" +
          "and cbi.paybycustomer_link_id = ? \n" +
          "and cbi.customer_id <> ? \n" +
          "and c.active =  ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, customerID);
      stmt.setString(3, "Y");

      rs = stmt.executeQuery();
      // Any matching row is enough, so the query selects a constant.
      return rs.next();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * valideer aanwezigheid module
   * @return boolean
   */
  private boolean hasPWBBASSIS() {
    // A failed module lookup is only logged and treated as the module being absent.
    try {
      return AppServer.getInstance().hasModule("PWBBASIS");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  /**
   * valideer aanwezigheid module
   * @return boolean
   */
  private boolean hasResidentialFlatRate() {
    try {
      return AppServer.getInstance().hasModule("CLIENTCEILINGAMOUNT");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  /**
   * valideer aanwezigheid module
   * @return boolean
   */
  private boolean hasCappedClientInvoices() {
    try {
      return AppServer.getInstance().hasModule("CAPPEDCLIENTINVOICES");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  /**
   * is de BDE-module aanwezig
   * @return boolean
   */
  private boolean hasBDE() {
    try {
      return AppServer.getInstance().hasModule("BDE");
    }
    catch (Exception e) {
      // Logged with an empty message, unlike the lookups that pass the exception message.
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      return false;
    }
  }

  /**
   * is de INVOICEPERACTIVITY-module aanwezig
   * @return boolean
   */
  private boolean hasInvoicePerActivity() {
    try {
      return AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      return false;
    }
  }

  /**
   * is de EDIFAKTUS-module aanwezig
   * @return boolean
   */
  private boolean hasEDIFaktUS() {
    try {
      return AppServer.getInstance().hasModule("EDIFAKTUS");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  private boolean hasINTERTRADE() {
    try {
      return AppServer.getInstance().hasModule("INTERTRADE");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  private boolean hasContractPO() {
    try {
      return AppServer.getInstance().hasModule("CONTRACTPO");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  private boolean hasKNT() {
    try {
      return AppServer.getInstance().hasModule("KNT");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      return false;
    }
  }

  private boolean hasInvoiceCurrency() {
    try {
      return AppServer.getInstance().hasModule("INVOICECURRENCY");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      return false;
    }
  }

  /**
   * vullen laatste surveydatum.
   */
  @Override
  public void updateLastSurveyDate(long customerID, Date date) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    // The timestamp is taken before the update starts and is written together with the current
    // system user.
    Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

    try {
      sqlStatement =
          "update CUSTOMER set LASTSURVEYDATE = ?, " +
          "SYSTEMUSER_ID = ?, " +
          "TIMESTAMP = ? " +
          "where CUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, date);
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, timestamp);
      stmt.setLong(4, customerID);

      stmt.executeUpdate();
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // close all statements
      DbUtils.close(stmt);
    }
  }

  @Override
  public boolean isCustomerInscanBasedForecast(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      sqlStatement =
          "SELECT inscanbasedforecast " +
          "FROM CUSTOMER " +
          "WHERE CUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      else {
        // A null column value throws, and the catch block then returns false.
        return rs.getString(1).equals("Y");
      }

    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally { // close all statements
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public long getFirstDeliverToCustomerNumber(long debtorID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      sqlStatement =
          "SELECT c1.customer_id " +
          "FROM CUSTOMER c1 " +
          "WHERE c1.debtor_id = ? " +
          " and c1.customernumber = (select min(c2.customernumber) " +
          "                 from customer c2 where c2.debtor_id = c1.debtor_id) " +
          "";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, debtorID);

      rs = stmt.executeQuery();
      if (!rs.next()) {
        // -1 means the debtor has no customers.
        return -1;
      }
      else {
        return rs.getLong(1);
      }
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return -1;
    }
    finally { // close all statements
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public boolean isCustomerDefaultOrProcessedBusinessUnit(long customerID, long businessUnitID) throws
      ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      // count(*) always returns one row; the result is true when the business unit is the
      // customer's default one or processes any of its activities.
      String sqlStatement =
          "select count(*) from customer where customer_id = ? " +
          "and (defaultbusinessunit_id = ? or exists (select 1 from customeractivities where customer_id = ? and processbusinessunit_id = ?))";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, businessUnitID);
      stmt.setLong(3, customerID);
      stmt.setLong(4, businessUnitID);

      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      else {
        return rs.getInt(1) > 0;
      }
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return false;
    }
    finally { // close all statements
      // Errors from closing are handled here, so they do not replace the returned value.
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  @Override
  public boolean isCustomerChargeRestockingFee(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      sqlStatement =
          "SELECT chargerestockingfee " +
          "FROM CUSTOMER " +
          "WHERE CUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      else {
        // The flag counts only when its value is exactly "Y"; a null value goes to the catch block
        // and yields false.
        return rs.getString(1).equals("Y");
      }

    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally { // close all statements
      DbUtils.close(rs, stmt);
    }
  }

}
