/*
 * Reads and writes CUSTOMERSTMTHANDLINGPRICE rows, which hold dated prices per customer, each with
 * its own ID taken from getTableNextID on create. The insert, update and delete SQL goes to
 * PDPOChild in the constructor, and createOrStore binds it by position, taking the customer from
 * parentID. loadAll lists a customer's prices, load refreshes one price by ID, getActualPrice
 * finds the price in force on a date, and deleteAllPrices drops all of a customer's rows at once.
 * The read methods use the Transaction connection and pass exceptions to ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerStmtHandlingPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerStmtHandlingPrice extends PDPOChild<CustomerStmtHandlingPrice> implements IPDCustomerStmtHandlingPrice
{
    /**
     * Selects one price by ID; load reads its columns from column 2 on.
     */
    private static final String LOAD = getSQLSelectOneRecord();

   /** Create new PDCustomerStmtHandlingPrice : Constructor */
    public PDCustomerStmtHandlingPrice()
    {
      super(getSQLInsert(),getSQLUpdate(),getSQLDelete());
    }
    
    /**
     * Returns every price row of one customer, in no order fixed by the SQL. Columns are read by a
     * running index in the order of getSQLSelectAll.
     */
    public ArrayList loadAll(long parentID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null; ResultSet rs = null;
        ArrayList al = null;
        try
        {
            stmtLoadAll = con.prepareStatement(getSQLSelectAll());
            stmtLoadAll.setLong(1,parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();
            long id;
            int index;
            while (rs.next())
            {
                index = 1;
                id = rs.getLong(index++);
                CustomerStmtHandlingPrice customerStmtHandlingPrice = new CustomerStmtHandlingPrice(id);
                
                customerStmtHandlingPrice.setCustomer(new Customer(rs.getLong(index++)));
                customerStmtHandlingPrice.setStartDate(rs.getDate(index++));
                customerStmtHandlingPrice.setPrice(rs.getDouble(index++));
                customerStmtHandlingPrice.setSystemUserID(rs.getLong(index++));
                customerStmtHandlingPrice.setTimestamp(rs.getTimestamp(index++));
                al.add(customerStmtHandlingPrice);
            }
        }
        catch (Exception e) {ExceptionHandlerServer.handle(e);}
        finally
        {
            DbUtils.close(rs, stmtLoadAll);
        }
        return al;
    }

    /**
     * Fills the object from the row with its ID. If there is no match, NO_DATA_FOUND is raised and
     * passed to the handler.
     */
    public void load(CustomerStmtHandlingPrice po)
        throws ServerArchipelException
    {
        int index = 1;
        
        CustomerStmtHandlingPrice customerStmtHandlingPrice = po;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null; 
        ResultSet rs = null; 
        try
        {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1,customerStmtHandlingPrice.getID());
            // This has no effect on binding, since LOAD has a single placeholder; index is reset
            // to 2 below anyway.
            index++;

            rs = stmt.executeQuery();
            if(!rs.next())
                throw new SQLException("","",
                                           ExceptionHandlerServer.NO_DATA_FOUND);
            // Column 1 is the ID, which the object already holds.
            index = 2;

            customerStmtHandlingPrice.setCustomer(new Customer(rs.getLong(index++)));
            customerStmtHandlingPrice.setStartDate(rs.getDate(index++));
            customerStmtHandlingPrice.setPrice(rs.getDouble(index++));
            customerStmtHandlingPrice.setSystemUserID(rs.getLong(index++));
            customerStmtHandlingPrice.setTimestamp(rs.getTimestamp(index++));
        }
        catch (Exception e) {ExceptionHandlerServer.handle(e);}
        finally
        {
           DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * On create, fetches the next ID for the table, stores it in the object and binds it first.
     * Both statements then take customer, start date, price, user and timestamp, and an update
     * binds the ID last for its where clause. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(java.sql.PreparedStatement stmt,long parentID,PersistentObject po,long sysUserID,boolean createOperation)
    	throws SQLException{
    	long id = 0;
    	CustomerStmtHandlingPrice customerStmtHandlingPrice = (CustomerStmtHandlingPrice) po;
        int index=1,rows;
        if(createOperation)
        {
        	try
            {
            	id = getTableNextID(stmt.getConnection(),"CUSTOMERSTMTHANDLINGPRICE");
            }
            catch (Exception ex)
            {
            	// Any failure to obtain an ID becomes an SQLException with a localized message, so
            	// the insert never runs.
            	throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            
            customerStmtHandlingPrice.setID(id);
            stmt.setLong(index++,customerStmtHandlingPrice.getID());
        } 
        // The customer column takes parentID, not the object's customer, on both insert and
        // update.
        stmt.setLong(index++,parentID);
        stmt.setDate(index++,customerStmtHandlingPrice.getStartDate());
        stmt.setDouble(index++,customerStmtHandlingPrice.getPrice());
        stmt.setLong(index++,sysUserID);
        stmt.setTimestamp(index++,new java.sql.Timestamp(System.currentTimeMillis()));
        
        if(!createOperation)
            stmt.setLong(index++,po.getID());
        
        rows = stmt.executeUpdate();
        // Zero updated rows means no row has this ID any more.
        if(!createOperation && rows==0)
            throw new SQLException("","",
                                   ExceptionHandlerServer.NO_DATA_FOUND);

        return id;
    }
    public long create(java.sql.PreparedStatement stmt,long parentID,CustomerStmtHandlingPrice po,long sysUserID)
        throws SQLException{
    	return createOrStore(stmt,parentID ,po ,sysUserID,true);
	}

	public void store(java.sql.PreparedStatement stmt,long parentID,CustomerStmtHandlingPrice po,long sysUserID)
        throws SQLException{
		createOrStore(stmt,parentID ,po ,sysUserID,false);
	}

    public long getParentID(PersistentObject po)
    {
        CustomerStmtHandlingPrice customerStmtHandlingPrice =
            (CustomerStmtHandlingPrice) po;
        // Prices are children of their customer.
        return customerStmtHandlingPrice.getCustomer().getID();
    }

    public String getErrorMessage(PersistentObject po)
    {
        CustomerStmtHandlingPrice customerStmtHandlingPrice = (CustomerStmtHandlingPrice) po;
        return customerStmtHandlingPrice.toString();
    }

  private static String getSQLSelectAll()
  {

       return "select CUSTOMERSTMTHANDLINGPRICE_ID, CUSTOMER_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP  from CUSTOMERSTMTHANDLINGPRICE where CUSTOMER_ID = ? ";

  }

  private static String getSQLSelectOneRecord()
  {

       return new StringBuilder("select CUSTOMERSTMTHANDLINGPRICE_ID, CUSTOMER_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP  from CUSTOMERSTMTHANDLINGPRICE where CUSTOMERSTMTHANDLINGPRICE_ID = ?").toString();

  }

  private static String getSQLInsert()
  {

       // Six values, in the order createOrStore binds them on create.
       return new StringBuilder("insert into CUSTOMERSTMTHANDLINGPRICE (CUSTOMERSTMTHANDLINGPRICE_ID, CUSTOMER_ID, STARTDATE, PRICE,  SYSTEMUSER_ID, TIMESTAMP) values (").append(getParams(6)).append(")").toString();

  }

  private static String getSQLUpdate()
  {

       // CUSTOMER_ID is rewritten from parentID on every store, and the ID in the where clause is
       // bound last.
       return "update CUSTOMERSTMTHANDLINGPRICE set CUSTOMER_ID = ?, STARTDATE = ?, PRICE = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERSTMTHANDLINGPRICE_ID = ? ";

  }

  private static String getSQLDelete()
  {

       return "delete from CUSTOMERSTMTHANDLINGPRICE where CUSTOMERSTMTHANDLINGPRICE_ID = ? ";

  }
	
	/**
	 * Finds the price in force on date by taking rows that start on or before it, newest first,
	 * and reading only the first. With start dates d1 before d2 and a date between them, the d1
	 * row is returned. A date before every start date gives null. The customer is set from
	 * parentID rather than read from the row.
	 */
	public IPOPrice getActualPrice(long parentID, Date date) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {


			con = Transaction.getConnection();
			stmt = null;
			rs = null;
			String sqlStatement = "select CUSTOMERSTMTHANDLINGPRICE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSTMTHANDLINGPRICE  where CUSTOMER_ID = ? and STARTDATE <= ? order by STARTDATE desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parentID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (!rs.next()) return null;
			CustomerStmtHandlingPrice price = new CustomerStmtHandlingPrice();
			price.setID(rs.getLong(1));
			price.setCustomer(new Customer(parentID));
			price.setStartDate(rs.getDate(2));
			price.setPrice(rs.getDouble(3));
			price.setSystemUserID(rs.getLong(4));
			price.setTimestamp(rs.getTimestamp(5));
			return price;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only if the handler returns after an exception.
		return null;
	}
	
	/**
	 * Deletes every price of the customer in one statement. No row count is checked, so a customer
	 * without prices causes no error.
	 */
	public void deleteAllPrices(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null; 
        try
        {
            String sqlStatement = "delete from CUSTOMERSTMTHANDLINGPRICE where CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerID);
            stmt.executeUpdate();
        }
        catch (Exception e) {ExceptionHandlerServer.handle(e);}
        finally
        {
        	DbUtils.close(stmt);
        }
	}
}
