/*
 * Reads and writes customer billing comments in the CUSTOMERBILLINGCOMMENT table, where each row
 * is keyed by customer id and a numeric type. The constructor passes insert, update and delete SQL
 * to PDPOChild and sets the LOAD query. The create, store and remove methods only bind
 * placeholders on a statement they are given, following the column order of those strings, and
 * createOrStore does the binding for both writes. The query methods each take a connection from
 * Transaction, bind their filters, map rows to CustomerBillingComment objects whose ID holds the
 * customer id, and close the result set and statement in finally. Every caught error is passed to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerBillingComment;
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
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerBillingComment
    extends PDPOChild<CustomerBillingComment>
    implements IPDCustomerBillingComment
{
    /****************************************************************
     * Constructor.
     ****************************************************************/
    public PDCustomerBillingComment()
    {
        // The placeholder order here is the contract for createOrStore and remove. Insert takes
        // customer_id and type first, then five data columns. Update takes the five data columns
        // first and the two key columns last. Delete takes only the two keys.
        super(
            "insert into CUSTOMERBILLINGCOMMENT (customer_id, type, enddate, startdate, description, systemuser_id " +
            "\t, timestamp) values (?, ?, ?, ?, ?, ?, ?)",
            
            "update CUSTOMERBILLINGCOMMENT set enddate = ?, startdate = ?, description = ?, " + 
            " \tsystemuser_id = ?, timestamp = ?  " +
            " where customer_id = ? and type = ? ",
            
            "delete from CUSTOMERBILLINGCOMMENT where customer_id = ? and type = ?"
        );
        
        // LOAD is assigned after the super call and binds the same two keys, customer id then
        // type, that load() sets.
        LOAD =
            "select customer_id, type, enddate, startdate, description, systemuser_id " +
            "\t, timestamp from CUSTOMERBILLINGCOMMENT where customer_id = ?  and type = ? ";
    } // PDCustomerBillingComment
    
    /*******************************************************************
     * Load the invoice comment for a given customer id.
     *******************************************************************/
    @Override
    public CustomerBillingComment loadInvoiceComment(long parentID)
        throws ServerArchipelException
    {
        // Type 1 is the comment kind this method, loadAll and getDescriptionForStralfors read.
        return loadComment(parentID, 1);
    } 
    
    /*******************************************************************
     * Load the statement comment for a given customer id.
     *******************************************************************/
    @Override
    public CustomerBillingComment loadStatementComment(long parentID)
        throws ServerArchipelException
    {
        // Type 2 is read only here among the fixed-type helpers; the other methods take the type
        // from the caller.
        return loadComment(parentID, 2);
    } 

    /*******************************************************************
     * Load one (invoice) comment for a given customer id.
     *******************************************************************/
    @Override
    public ArrayList loadAll(long parentID)
        throws ServerArchipelException
    {
        // The list always holds exactly one element, the type-1 comment. When none exists, that
        // element is null, so the list is not empty.
        ArrayList data = new ArrayList();
        data.add(loadComment(parentID, 1));
        
        return data;
    } 
    
    /****************************************************************
     * Load one comment for a given customer id, and a given type.
     ****************************************************************/
    @Override
    public CustomerBillingComment loadComment(long parentID, int type)
        throws ServerArchipelException
    {
        // Passing active as false skips the date window, so the date argument is irrelevant and
        // null is passed.
        return loadComment(parentID, type, false, null);
    } // loadComment

    /****************************************************************
     * Load a comment for a given customer id, and a given type, and an optional
     * date.
     ****************************************************************/
    @Override
    public CustomerBillingComment loadComment(long parentID, int type, boolean active, Date date)
        throws ServerArchipelException
    {
        // The connection belongs to the current Transaction and is not closed here; only the
        // result set and statement are closed in finally.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomerBillingComment customerbillingcomment = null;

        try
        {
            // With active set, a row matches only if startdate <= date < enddate, a half-open
            // window. A comment starting on day D and ending on day E matches a date of D but not
            // a date of E.
            String sqlStatement = new StringBuilder("select CUSTOMER_ID,TYPE,ENDDATE,STARTDATE,DESCRIPTION,SYSTEMUSER_ID,TIMESTAMP")
                .append(" FROM CUSTOMERBILLINGCOMMENT WHERE CUSTOMER_ID = ? AND TYPE = ? ")
                // Optional date check:
                .append((active) ? " and (STARTDATE <= ? and ENDDATE > ?) ": "")
                .toString();           

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, parentID);
            stmt.setInt(2, type);
            // The same date fills both window placeholders 3 and 4. When active is false, the SQL
            // has no such placeholders, so binding them would fail.
            if (active)
            {
                stmt.setDate(3, date);
                stmt.setDate(4, date);
            }

            rs = stmt.executeQuery();

            // Only the first row is read, even if several rows share the customer id and type.
            // When no row matches, null is returned.
            if(rs.next())
            {
                // Column 1 is CUSTOMER_ID, so the object's ID becomes the customer id rather than
                // a separate row id.
                long id = rs.getLong(1);
                customerbillingcomment  = new CustomerBillingComment();
                customerbillingcomment.setID(id);
                customerbillingcomment.setType(rs.getInt(2));
                customerbillingcomment.setEndDate(rs.getDate(3));
                customerbillingcomment.setStartDate(rs.getDate(4));
                customerbillingcomment.setDescription(rs.getString(5));
                customerbillingcomment.setSystemUserID(rs.getLong(6));
                customerbillingcomment.setTimestamp(rs.getTimestamp(7));
                // Every object built from a row in this class gets flag 'U', here and in
                // loadCommentOnDate and loadCommentsOnDate.
                customerbillingcomment.setDbFlag('U');
            }
        }
        catch (Exception e)
        {
            // If handle returns normally, the method falls through and returns whatever was built
            // so far, which is null if the failure came before the row was read.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return customerbillingcomment;
    } // loadComment
    
    /****************************************************************
     * Load the object into a PO
     ****************************************************************/
    @Override
    public void load(CustomerBillingComment po)
        throws ServerArchipelException  
    {
        // The PO must already carry its customer id (as ID) and type, because those two values are
        // the lookup key. The remaining fields are overwritten from the row.
        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0;
        ResultSet rs = null;
        
        try 
        {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);
            CustomerBillingComment customerbillingcomment = po;

            stmt.setLong(1, customerbillingcomment.getID());
            stmt.setInt(2, customerbillingcomment.getType());
        
            rs = stmt.executeQuery();
            if (rs.next())
            {
                // Columns 1 and 2 are skipped because they equal the key values already on the PO.
                customerbillingcomment.setEndDate(rs.getDate(3));
                customerbillingcomment.setStartDate(rs.getDate(4));
                customerbillingcomment.setDescription(rs.getString(5));
                customerbillingcomment.setSystemUserID(rs.getLong(6));
                customerbillingcomment.setTimestamp(rs.getTimestamp(7));
            } 
            else
            {
                // No row for the key is reported as an SQLException carrying the NO_DATA_FOUND
                // code. The catch below routes it to handle like any other failure.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } 
        catch(Exception ex) 
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            // Close errors are handled separately so that an exception while closing goes through
            // the same handler instead of escaping from finally.
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }
    } // load
    
    /****************************************************************
     * Create or store PO.
     ****************************************************************/
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation)
        throws SQLException     
    {
        // Shared by create and store. The flag decides whether the key columns are bound before
        // the data columns (insert) or after them (update), matching the constructor's SQL.
        CustomerBillingComment customerbillingcomment = (CustomerBillingComment)po;

        // Fill in data
        int index = 1;
        if (createOperation)
        {
            // Insert order: ID at 1 and type at 2. The data columns then follow at 3 to 7.
            stmt.setLong(index++, customerbillingcomment.getID());
            stmt.setInt(index++, customerbillingcomment.getType());
        }
        // Update order: enddate starts at 1. The running index lets both paths use the same five
        // data bindings.
        stmt.setDate(index++, customerbillingcomment.getEndDate());
        stmt.setDate(index++, customerbillingcomment.getStartDate());
        stmt.setString(index++, customerbillingcomment.getDescription());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the current server time, not the value held on the PO.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation)
        {
            // For update, the key goes last: ID at 6 and type at 7, matching the WHERE clause.
            stmt.setLong(index++, po.getID());
            stmt.setInt(index++, customerbillingcomment.getType());
        }

        // Execute the statement
        int rows = stmt.executeUpdate();
        // An update that touched no row means the key does not exist, reported as NO_DATA_FOUND.
        // Insert row counts are not checked.
        if (!createOperation && (rows == 0))
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
      
        // The result is 1 for every successful create or store.
        return 1;
    } // createOrStore
    
    /****************************************************************
     * Bind variables for createObject
     ****************************************************************/
    @Override
    public long create(PreparedStatement stmt, long parentID, CustomerBillingComment po, long sysUserID)
        throws SQLException     
    {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    } // create

    /****************************************************************
     * Bind variables for storeObject
     ****************************************************************/
    @Override
    public void store(PreparedStatement stmt, long parentID, CustomerBillingComment po, long sysUserID)
        throws SQLException     
    {
        createOrStore(stmt, parentID, po, sysUserID, false);
    } // store

    /****************************************************************
     * Bind variables for remove
     ****************************************************************/
    @Override
    protected void remove(PreparedStatement stmt, long parentID, CustomerBillingComment po)
        throws SQLException     
    {
    	CustomerBillingComment cbc = po;
        // Binds customer id and type into the delete statement from the constructor, in the same
        // order as its WHERE clause.
        stmt.setLong(1, cbc.getID());
        stmt.setLong(2, cbc.getType());
        stmt.execute();
    } // remove

    /****************************************************************
     * Remove a customerbillingcomment.
     ****************************************************************/
    @Override
    public void removeCustomerBillingComment(long customer_id, int type)
        throws ServerArchipelException
    {
        // Deletes by key directly using the inherited REMOVE SQL, without needing a PO.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try
        {
            stmt = con.prepareStatement(REMOVE);
            stmt.setLong(1, customer_id);
            stmt.setInt(2, type);

            int rows = stmt.executeUpdate();
            // Deleting a key that has no row counts as an error, raised as NO_DATA_FOUND and
            // passed to handle.
            if (rows == 0)
            {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);

        }
        finally
        {
            // Only the statement is closed, since no result set is opened for a delete.
            DbUtils.close(stmt);
        }
    } // removeCustomerBillingComment

    /****************************************************************
     * Actions after storeObject
     ****************************************************************/
    @Override
    public void actionsAfterStorePO(CustomerBillingComment po)
        throws ServerArchipelException
    {
        CustomerBillingComment customerbillingcomment = po;
    } // actionsAfterStoreObject

    /****************************************************************
     * ID of superior.
     ****************************************************************/
    @Override
    public long getParentID(PersistentObject po)
    {
        CustomerBillingComment customerbillingcomment = (CustomerBillingComment)po;
        // The parent is the customer, and the PO's ID already holds the customer id, so the ID is
        // returned as is.
        return customerbillingcomment.getID();
    } // getParentID

    /****************************************************************
     * Error message for exceptions
     ****************************************************************/
    @Override
    public String getErrorMessage(PersistentObject po)
    {
        CustomerBillingComment customerbillingcomment = (CustomerBillingComment)po;
        // Produces the bundle label followed by type and description. For example, type 2 with
        // description Late fee gives the label then " 2/Late fee".
        return getResourceBundle().getString("Customerbillingcomme") + " " + customerbillingcomment.getType() + "/" + customerbillingcomment.getDescription();
    } // getErrorMessage

		/****************************************************************
     * Get the description of the first active item of a customer
     ****************************************************************/	
    @Override
    public String getDescriptionForStralfors(long customerID)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The window is checked against today's date, built from the current time.
        Date currentdate = new Date(System.currentTimeMillis());

        try
        {
            String sqlStatement = "select t.description from customerbillingcomment t\n" +
                                  "                       where t.type = ? \n" +
                                  "                       and t.customer_id = ? \n" +
                                  "                       and t.startdate <= ? \n" +
                                  "                       and t.enddate > ? ";

            stmt = con.prepareStatement(sqlStatement);
            // The type is fixed at 1, the same kind loadInvoiceComment reads.
            stmt.setInt(1, 1);
            stmt.setLong(2, customerID);
            stmt.setDate(3, currentdate);
            stmt.setDate(4, currentdate);

            rs = stmt.executeQuery();

            // Only the first matching row's description is returned. If several comments are
            // active at once, which one comes first depends on the database.
            if(rs.next())
            {
                return rs.getString(1);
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
        // Reached when no comment is active today, or when handle returns after an error; both
        // give an empty string, never null.
        return "";
    }

    /**************************************************************************
     * Load comment on date
     **************************************************************************/
    @Override
    public CustomerBillingComment loadCommentOnDate(long custId, Date date, int type)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomerBillingComment customerbillingcomment = null;
        ArrayList ar = new ArrayList();
        
        try
        {
            // Unlike loadComment's window, the date here must equal STARTDATE exactly. A null date
            // drops that filter, so any row with the customer id and type can match.
            String sqlStatement = new StringBuilder("select CUSTOMER_ID,TYPE,ENDDATE,STARTDATE,DESCRIPTION,SYSTEMUSER_ID,TIMESTAMP")
                .append(" FROM CUSTOMERBILLINGCOMMENT WHERE CUSTOMER_ID = ? AND TYPE = ? ")
                .append((date != null)? "AND STARTDATE = ?" : " ")
                .toString();
                
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custId);           
            stmt.setInt(2, type);
            if (date != null)
            {
                stmt.setDate(3, date);  
            }
            rs = stmt.executeQuery();

            // At most one row is read, and the result is that object or null.
            if(rs.next())
            {
                long id = rs.getLong(1);
                customerbillingcomment  = new CustomerBillingComment();
                customerbillingcomment.setID(id);
                customerbillingcomment.setType(rs.getInt(2));
                customerbillingcomment.setEndDate(rs.getDate(3));
                customerbillingcomment.setStartDate(rs.getDate(4));
                customerbillingcomment.setDescription(rs.getString(5));
                customerbillingcomment.setSystemUserID(rs.getLong(6));
                customerbillingcomment.setTimestamp(rs.getTimestamp(7));
                customerbillingcomment.setDbFlag('U');
                
                ar.add(customerbillingcomment);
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

        return customerbillingcomment;
    } // loadCommentOnDate

    /**************************************************************************
     * Load comments on date
     **************************************************************************/
    @Override
    public ArrayList loadCommentsOnDate(long parentID, int type, Date date)
     throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomerBillingComment customerbillingcomment = null;
        ArrayList ar = new ArrayList(); 
        
        try
        {
            // A type of -1 means any type. A null date means any start date. Each filter adds its
            // placeholder only when active.
            String sqlStatement = new StringBuilder("select CUSTOMER_ID,TYPE,ENDDATE,STARTDATE,DESCRIPTION,SYSTEMUSER_ID,TIMESTAMP")
                .append(" FROM CUSTOMERBILLINGCOMMENT WHERE CUSTOMER_ID = ? ")
                .append((type != -1) ? "AND TYPE = ? ": "")
                .append((date != null)? "AND STARTDATE = ?" : " ")
                .toString();
                
            stmt = con.prepareStatement(sqlStatement);
            
            // The running index keeps placeholders aligned. With type -1 and a date, the date
            // binds at 2; with type 2 and a date, the type binds at 2 and the date at 3.
            int index = 1;
            stmt.setLong(index++, parentID);           
            if (type != -1)
            {
                stmt.setInt(index++, type);
            }
            if (date != null)
            {
                stmt.setDate(index++, date);
            }
            
            rs = stmt.executeQuery();

            // Every matching row becomes a separate object. With no match the list is empty, not
            // null.
            while(rs.next())
            {
                long id = rs.getLong(1);
                customerbillingcomment  = new CustomerBillingComment();
                customerbillingcomment.setID(id);
                customerbillingcomment.setType(rs.getInt(2));
                customerbillingcomment.setEndDate(rs.getDate(3));
                customerbillingcomment.setStartDate(rs.getDate(4));
                customerbillingcomment.setDescription(rs.getString(5));
                customerbillingcomment.setSystemUserID(rs.getLong(6));
                customerbillingcomment.setTimestamp(rs.getTimestamp(7));
                customerbillingcomment.setDbFlag('U');
                
                ar.add(customerbillingcomment);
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

        return ar;
    } // loadCommentsOnDate
    
    /****************************************************************
     * Check if there are any, no matter what date, customerbillingcomments for
     * a customer of the specified type.
     *
     * @param customerID long
     * @param type int
     * @return boolean
     * @throws ServerArchipelException
     ****************************************************************/
    @Override
    public boolean checkIfCustomerBillingCommentExists(long customerID, int type)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // Selecting the constant 1 avoids fetching column data, because only the presence of a
            // row matters.
            String sqlStatement = "select 1 from customerbillingcomment c "
                                 + "where c.customer_id = ?"
                                 + "and c.type = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            // The index is not incremented after the last bind, since type is the final
            // placeholder.
            stmt.setInt(index, type);

            
            rs = stmt.executeQuery();
            // Just check if a row was returned.
            if(!rs.next())
            {
                return false;
            }
        }
        catch(SQLException e)
        {
            // Only SQLException is caught here. After handle returns, the method reports false,
            // the same answer as for no rows.
            ExceptionHandlerServer.handle(e);
            return false;
            
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Reached only when at least one row exists for the customer id and type, whatever its
        // dates.
        return true;
    } // checkIfCustomerBillingCommentExists
} // PDCustomerBillingComment
