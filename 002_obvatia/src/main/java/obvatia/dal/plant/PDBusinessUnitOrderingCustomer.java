/*
 * Maps the rows that let a customer order from a business unit, in table
 * BUSINESSUNITORDERINGCUSTOMER. create, store and loadInfo get statements prepared from the SQL
 * set in the constructor. fill reads the five shared columns and returns the next column index.
 * The collection query then continues from that index to read the customer number and name joined
 * from CUSTOMER. getCollection hands its work entirely to that query, so criteria there may filter
 * on customer columns through the alias c.
 */
package obvatia.dal.plant;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitOrderingCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the customers that may order from a business unit (table
 * BUSINESSUNITORDERINGCUSTOMER).
 */
@Repository
public class PDBusinessUnitOrderingCustomer extends PersistenceDelegate<BusinessUnitOrderingCustomer> implements IPDBusinessUnitOrderingCustomer
{
  /** Columns read by {@link #fill}; aliases o (BUSINESSUNITORDERINGCUSTOMER) and c (CUSTOMER). */
  private static final String FIELDS = "o.BUSINESSUNITORDERINGCUSTOMER_ID, o.BUSINESSUNIT_ID, o.CUSTOMER_ID, o.SYSTEMUSER_ID, o.TIMESTAMP ";

  /**
   * LOAD selects FIELDS under the alias o, so fill reads the same columns as the joined query.
   * STORE binds the id last, for its where clause.
   */
  public PDBusinessUnitOrderingCustomer()
  {
    CREATE = "insert into BUSINESSUNITORDERINGCUSTOMER (BUSINESSUNITORDERINGCUSTOMER_ID, BUSINESSUNIT_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) "
        + "values (?, ?, ?, ?, ?)";
    STORE = "update BUSINESSUNITORDERINGCUSTOMER set BUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
        + "where BUSINESSUNITORDERINGCUSTOMER_ID = ?";
    LOAD = "select " + FIELDS + " from BUSINESSUNITORDERINGCUSTOMER o where o.BUSINESSUNITORDERINGCUSTOMER_ID = ?";
    REMOVE = "delete from BUSINESSUNITORDERINGCUSTOMER where BUSINESSUNITORDERINGCUSTOMER_ID = ?";
  }

  /**
   * Reads columns 1 to 5 in order and returns 6, the first column after them. The collection query
   * uses it to find CUSTOMERNUMBER at 6 and NAME at 7.
   */
  private static int fill(ResultSet rs, BusinessUnitOrderingCustomer obj) throws SQLException
  {
    int index = 1;
    obj.setID(rs.getLong(index++));
    obj.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
    obj.setCustomer(new Customer(rs.getLong(index++)));
    obj.setSystemUserID(rs.getLong(index++));
    obj.setTimestamp(rs.getTimestamp(index++));
    return index;
  }

  @Override
  public long create(PreparedStatement stmt, BusinessUnitOrderingCustomer obj, long sysUserID) throws Exception
  {
    long id = getTableNextID(Transaction.getConnection(), "BUSINESSUNITORDERINGCUSTOMER");
    Timestamp now = new Timestamp(System.currentTimeMillis());
    stmt.setLong(1, id);
    // Both the business unit and the customer must be set; a missing one raises
    // NullPointerException before anything is inserted.
    stmt.setLong(2, obj.getBusinessUnit().getID());
    stmt.setLong(3, obj.getCustomer().getID());
    stmt.setLong(4, sysUserID);
    stmt.setTimestamp(5, now);
    stmt.executeUpdate();
    // The user and timestamp are set only after the insert, so the object matches the stored row.
    obj.setSystemUserID(sysUserID);
    obj.setTimestamp(now);
    return id;
  }

  @Override
  public void store(PreparedStatement stmt, BusinessUnitOrderingCustomer obj, long sysUserID) throws Exception
  {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    stmt.setLong(1, obj.getBusinessUnit().getID());
    stmt.setLong(2, obj.getCustomer().getID());
    stmt.setLong(3, sysUserID);
    stmt.setTimestamp(4, now);
    stmt.setLong(5, obj.getID());
    // No updated row means no row with this id. The object's user and timestamp are then left
    // unchanged.
    if (stmt.executeUpdate() == 0)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    obj.setSystemUserID(sysUserID);
    obj.setTimestamp(now);
  }

  @Override
  public void loadInfo(PreparedStatement stmt, BusinessUnitOrderingCustomer obj) throws Exception
  {
    stmt.setLong(1, obj.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      fill(rs, obj);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Columns of the filter properties: businessUnit (or BUSINESSUNIT_ID), customer (or CUSTOMER_ID)
   * and customer.number / customer.name.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    // The property name is matched exactly and the column name in any case. customer.number and
    // customer.name name columns of the join, which only the collection query has.
    if (property.equals("businessUnit") || property.equalsIgnoreCase("BUSINESSUNIT_ID"))
      return "o.BUSINESSUNIT_ID";
    else if (property.equals("customer") || property.equalsIgnoreCase("CUSTOMER_ID"))
      return "o.CUSTOMER_ID";
    else if (property.equals("customer.number"))
      return "c.CUSTOMERNUMBER";
    else if (property.equals("customer.name"))
      return "c.NAME";
    else
      throw new IllegalArgumentException("Wrong property : " + property);
  }

  @Override
  public ArrayList<BusinessUnitOrderingCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    return getCollectionForBUOrderingCustomersTable(sc);
  }

  /**
   * The ordering customers matching the criteria with the number and name of the customer, by
   * business unit and customer number.
   */
  @Override
  public ArrayList getCollectionForBUOrderingCustomersTable(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnitOrderingCustomer> al = new ArrayList<BusinessUnitOrderingCustomer>();
    try
    {
      String sqlWhere = getSQLWhere(sc);
      // "where 0=0" lets the criteria always be appended with " and ". The left outer join keeps
      // rows whose customer has no CUSTOMER row; their number then reads as 0 and their name as
      // null.
      String sql = "select " + FIELDS + ", c.CUSTOMERNUMBER, c.NAME from BUSINESSUNITORDERINGCUSTOMER o "
          + "left outer join CUSTOMER c on c.CUSTOMER_ID = o.CUSTOMER_ID where 0=0 "
          + (sqlWhere != null ? " and " + sqlWhere : "") + " order by o.BUSINESSUNIT_ID, c.CUSTOMERNUMBER";
      stmt = con.prepareStatement(sql);
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        BusinessUnitOrderingCustomer obj = new BusinessUnitOrderingCustomer();
        int index = fill(rs, obj);
        // The customer from fill is replaced by one built from its id and its number in column 6.
        // The name in column 7 is then set on it.
        obj.setCustomer(new Customer(obj.getCustomer().getID(), rs.getLong(index++)));
        obj.getCustomer().setName(rs.getString(index++));
        al.add(obj);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }
}
