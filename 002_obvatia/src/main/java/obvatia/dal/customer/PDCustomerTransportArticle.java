/*
 * Reads and writes the links between customers and transport articles in the
 * CUSTOMERTRANSPORTARTICLE table. The constructor hands insert, update and delete SQL to the
 * parent class, and create and store both go through createOrStore, which binds values in the
 * column order of those statements. loadAll lists a customer's links with article code and
 * description in the session language, and loadInfo fills one link from the one-record select. Two
 * extra queries check whether articles are used by the customer's standard deliveries and choose a
 * customer's default transport article through a three-step fallback. Failing queries are passed
 * to ExceptionHandlerServer, and the method then returns what it holds at that point.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerTransportArticle;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

@org.springframework.stereotype.Repository
public final class PDCustomerTransportArticle
    extends obvatia.dal.PDPOChild<obvatia.bl.customer.CustomerTransportArticle>
    implements obvatia.dal.customer.IPDCustomerTransportArticle {

  /* SQL statements for standard operations. See PersistenceDelegate */
  private static final String LOAD = getSQLSelectOneRecord();

  public PDCustomerTransportArticle() {
    // The three statements are built once per instance. Their placeholder order has to match the
    // order in which createOrStore binds values.
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
  }

  /* Load all TransportArticle for a given Customer */
  @Override
  public ArrayList loadAll(long parentID) throws ServerArchipelException {
    Connection con = obvatia.dal.Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    // The language is read before the query because its ID goes into the outer join condition, not
    // the where clause.
    long languageID = getSession().getCurrentLanguage().getID();
    try {
      // Because the language filter sits in the join condition, a transport article with no
      // description row in that language is still listed, with a null description.
      String sqlStatement =
          "select cta.customertransportarticle_id,\n" +
          "       cta.customer_id,\n" +
          "       cta.transportarticle_id,\n" +
          "       cta.defaulttransportarticle,\n" +
          "       ta.code,\n" +
          "       d.description,\n" +
          "       cta.systemuser_id,\n" +
          "       cta.timestamp\n" +
          "  from customertransportarticle cta, transportarticle ta\n" +
          "  left outer join transportarticle_desc d\n" +
          "    on d.transportarticle_id = ta.transportarticle_id AND D.LANGUAGE_ID = ? \n" +
          " where cta.transportarticle_id = ta.transportarticle_id and cta.customer_id = ? "
          ;

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // Placeholders are bound in text order: the language from the join comes first, then the
      // customer.
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, parentID);

      rs = stmt.executeQuery();
      // The fetch size is only used as the starting capacity, which may be 0; the list still grows
      // as rows are added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        index = 1;
        index++; //We already have the ID
        CustomerTransportArticle transportArticle = new CustomerTransportArticle(id);
        transportArticle.setCustomer(new Customer(rs.getLong(index++)));
        transportArticle.setTransportArticle(new TransportArticle(rs.getLong(index++)));
        // The flag is stored as "Y" or "N"; any other value, null included, reads as false.
        transportArticle.setDefaultTransportArticle("Y".equals(rs.getString(index++)));
        transportArticle.getTransportArticle().setCode(rs.getString(index++));
        // Column 6 is read twice: first as a 'U' description object in the current language, then
        // for the user-language description. Only the second read advances the index.
        transportArticle.getTransportArticle().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index)));
        transportArticle.getTransportArticle().setDescriptionUserLang(rs.getString(index++));
        transportArticle.setSystemUserID(rs.getLong(index++));
        transportArticle.setTimestamp(rs.getTimestamp(index++));
        al.add(transportArticle);
      }
      return al;
    }
    catch (Exception e) {
      // If the failure comes before the list exists, al is still null and null is returned;
      // otherwise the caller gets the rows read so far.
      ExceptionHandlerServer.handle(e);
      return al;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void loadInfo(PreparedStatement stmt, CustomerTransportArticle po) throws Exception {
    ResultSet rs = null;
    try {
      int index = 1;
      CustomerTransportArticle transportArticle = po;
      // The one-record select has a single placeholder, which receives the ID already set on the
      // object.
      stmt.setLong(1, transportArticle.getID());
      rs = stmt.executeQuery();
      // A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND.
      if (!rs.next()) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      // The columns after the ID are, in order: customer, transport article, default flag, system
      // user and timestamp.
      index = 2; //We already have the ID
      transportArticle.setCustomer(new Customer(rs.getLong(index++)));
      transportArticle.setTransportArticle(new TransportArticle(rs.getLong(index++)));
      transportArticle.setDefaultTransportArticle("Y".equals(rs.getString(index++)));
      transportArticle.setSystemUserID(rs.getLong(index++));
      transportArticle.setTimestamp(rs.getTimestamp(index++));
    }
    finally {
      // Only the result set is closed here; the statement belongs to the caller.
      if (rs != null) rs.close();
    }
  }

  /* Load the details of a CustomerTransportArticle, that is get the TransportArticle for this object */
  @Override
  public void loadDetails(CustomerTransportArticle po) throws ServerArchipelException {
    CustomerTransportArticle transportArticle = po;
    // loadInfo sets only the ID on the nested TransportArticle, so genericLoadInfo fills in the
    // rest. This is skipped when there is no article.
    if (transportArticle.getTransportArticle() != null)
      genericLoadInfo(transportArticle.getTransportArticle());
  }

  public long createOrStore(PreparedStatement stmt, long parentID, obvatia.bl.PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
    long id = 0;
    int index = 1;
    CustomerTransportArticle transportArticle = (CustomerTransportArticle) po;
    if (createOperation) {
      try {
        // Any failure to get the next ID becomes an SQLException with a localized message, and the
        // original cause is dropped.
        id = getTableNextID(obvatia.dal.Transaction.getConnection(), "CUSTOMERTRANSPORTARTICLE");
      }
      catch (Exception ex) {
        throw new java.sql.SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      transportArticle.setID(id);
      // On insert the ID takes position 1, which shifts everything else by one: ID 1, customer 2,
      // article 3, flag 4, user 5, timestamp 6. On update the customer starts at 1 and the ID goes
      // last, at 6, for the where clause.
      stmt.setLong(1, transportArticle.getID());
      index++;
    }
    stmt.setLong(index++, parentID);
    stmt.setLong(index++, transportArticle.getTransportArticle().getID());
    stmt.setString(index++,transportArticle.isDefaultTransportArticle()?"Y":"N");
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is the server's current time, not the timestamp held on the object.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    if (!createOperation) stmt.setLong(index++, po.getID());
    int rows = stmt.executeUpdate();
    // An update that touches no rows is treated as a missing record. An insert returns the new ID,
    // while an update returns 0.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, long parentID, CustomerTransportArticle po, long sysUserID) throws SQLException {
    return createOrStore(stmt, parentID, (obvatia.bl.PersistentObject) po, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, long parentID, CustomerTransportArticle po, long sysUserID) throws SQLException {
    createOrStore(stmt, parentID, (obvatia.bl.PersistentObject) po, sysUserID, false);
  }

  /* Statements for standard operations. See PersistentDelegate */
  private static String getSQLSelectOneRecord() {
    return "select CUSTOMERTRANSPORTARTICLE_ID, CUSTOMER_ID, TRANSPORTARTICLE_ID, DEFAULTTRANSPORTARTICLE, SYSTEMUSER_ID, TIMESTAMP from " +
        "CUSTOMERTRANSPORTARTICLE" + " where " +
        "CUSTOMERTRANSPORTARTICLE_ID" + " = ?";
  }

  private static String getSQLInsert() {
    // The six values are bound by createOrStore in the order the columns are listed here.
    return new StringBuilder().append("insert into CUSTOMERTRANSPORTARTICLE").append(" (").append("CUSTOMERTRANSPORTARTICLE_ID").append(", ").append(
        "CUSTOMER_ID").append(", ") .append("TRANSPORTARTICLE_ID").append(",").append("DEFAULTTRANSPORTARTICLE").append(", ").append(
        "SYSTEMUSER_ID").append(", ").append("TIMESTAMP").append(" ) values ( ").
        append(getParams(6)).append(" )")
        .toString();
  }

  private static String getSQLUpdate() {
    return "update CUSTOMERTRANSPORTARTICLE set CUSTOMER_ID = ?, TRANSPORTARTICLE_ID = ?, DEFAULTTRANSPORTARTICLE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
        + " where CUSTOMERTRANSPORTARTICLE_ID" + " = ? ";
  }

  private static String getSQLDelete() {
    return "delete from CUSTOMERTRANSPORTARTICLE where CUSTOMERTRANSPORTARTICLE_ID" + " = ? ";
  }

  @Override
  public String getDBColumnByProperty(String property) {
    // Only CUSTOMER_ID is mapped, and it maps to the cta alias used in loadAll's query; any other
    // property throws.
    if (property.equals("CUSTOMER_ID"))
      return "cta.customer_id";
    throw new IllegalArgumentException("Wrong property : " + property);
  }

  @Override
  public long getParentID(obvatia.bl.PersistentObject po) {
    CustomerTransportArticle cta = (CustomerTransportArticle) po;
    // Returns -1 when there is no object or it has no customer.
    if (cta != null && cta.getCustomer() != null)
      return cta.getCustomer().getID();
    return -1l;
  }

  @Override
  protected String getErrorMessage(PersistentObject po) {
    return null;
  }

  @Override
  public boolean existsTransportArticleForConsumptionPoint(long customerID, ArrayList articles) throws ServerArchipelException {
    java.sql.Connection con = obvatia.dal.Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The IN list has one placeholder per article. The customer is bound at 1, so article i is
      // bound at position i+2.
      String sqlStatement =
          "select count(1)\n" +
          "  from department d, distributionpoint cp, standarddelivery std\n" +
          " where cp.department_id = d.department_id\n" +
          "   and std.distributionpoint_id = cp.distributionpoint_id\n" +
          "   and d.customer_id = ? \n" +
          "   and std.transportarticle_id in (" + getParams(articles.size()) + ") "
          ;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      for (int i = 0; i < articles.size(); i++) {
        // Every element of articles must be a CustomerTransportArticle with its transport article
        // set.
        stmt.setLong(i + 2, ((CustomerTransportArticle)articles.get(i)).getTransportArticle().getID());
      }

      rs = stmt.executeQuery();
      if (!rs.next())
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));

      // True when at least one standard delivery, on any distribution point of the customer's
      // departments, uses one of the given articles.
      return rs.getInt(1) == 0 ? false : true;

    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      // Any error is reported and the method answers false.
      return false;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Database implementation for finding the default transport article of a corresponding customer.
   * If the customer does not have one, or the customer could not be found, the system's default article will be returned.
   *
   * @param custID The ID of the customer
   * @param defaultTransportArticleID
   * @return The transport article. If the customer does not have one, or the customer could not be found, the system's default article
   * will be returned.
   * @throws ServerArchipelException
   */
  @Override
  public TransportArticle getDefaultCustomerTransportArticle(long custID, long defaultTransportArticleID) throws ServerArchipelException {
    java.sql.Connection con = obvatia.dal.Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    TransportArticle transportArticle = null;
    boolean hasCustomerTransportArticle = false;
    try {
      String sqlStatement =
        "select cta.transportarticle_id\n" +
        "from customertransportarticle cta\n" +
        "where cta.defaulttransportarticle = ? \n" +
        "and cta.customer_id = ? "
      ;
      String sqlStatement2 =
        "select cta.transportarticle_id, ta.code\n" +
        "from customertransportarticle cta, transportarticle ta\n" +
        "where cta.customer_id =  ? \n" +
        "and ta.transportarticle_id = cta.transportarticle_id\n" +
        "order by ta.code";
      String sqlStatement3 =
          "select 1\n" +
          "from customertransportarticle cta\n" +
          "where cta.transportarticle_id = ?\n" +
          "and cta.customer_id =  ?";
      ;

      // Step 1: if a link is flagged "Y", the article from the first returned row is used straight
      // away.
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setString(index++, "Y");
      stmt.setLong(index++, custID);

      rs = stmt.executeQuery();
      index = 1;
      //If only the first, named as default, is found, we return it
      if (rs.next()) {
        transportArticle = new TransportArticle(rs.getLong(index++));
        return transportArticle;
      }
      // The result set and statement are closed before the variables are reused, because the
      // finally block closes only the last pair.
      rs.close();
      stmt.close();

      //Look to see whether the customer is using a special Transport Article (the first found)
      stmt = con.prepareStatement(sqlStatement2);
      index = 1;
      stmt.setLong(index++, custID);

      rs = stmt.executeQuery();
      index = 1;
      //If not found, just return a new default transport article
      if (!rs.next()) {
        hasCustomerTransportArticle = false;        
        // If the customer has no linked articles at all, a new TransportArticle carrying the
        // system default ID is returned.
        return new TransportArticle(defaultTransportArticleID);
      }
      // The linked article with the lowest code is kept as the fallback.
      transportArticle = new TransportArticle(rs.getLong(index++));
      hasCustomerTransportArticle = true;
      if (!hasCustomerTransportArticle) {
        return transportArticle;
      }
      rs.close();
      stmt.close();

      //In case the default article is related to the customer we return the default article
      stmt = con.prepareStatement(sqlStatement3);
      index = 1;
      stmt.setLong(index++, defaultTransportArticleID);
      stmt.setLong(index++, custID);

      rs = stmt.executeQuery();
      //If not found, just return the transportArticle previously found
      if (!rs.next()) {
        return transportArticle;
      } else {
        return new TransportArticle(defaultTransportArticleID);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // On error, whatever article was found before the failure is returned, which may be null.
      return transportArticle;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
}
