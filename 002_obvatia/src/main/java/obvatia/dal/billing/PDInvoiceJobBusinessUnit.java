/*
 * Maps the links between invoice jobs and business units to and from the INVOICEJOBBUSINESSUNIT
 * table with JDBC, as a child repository whose parent is the invoice job. The constructor hands
 * the insert, update and delete SQL to PDPOChild, and the create and store callbacks bind their
 * parameters in the order those statements list their placeholders. Reads come three ways: load
 * fills one object by its ID, loadAll lists the rows of one invoice job, and getCollection runs a
 * filtered join whose extra conditions come from a SelectionCriteria, with property names turned
 * into columns by getDBColumnByProperty. All statements run on the connection from
 * Transaction.getConnection, and the Y/N text columns become booleans on read and turn back into
 * Y/N on write.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * <p>Description: 
 *   A normal class (Data Access Class) that contains all methods to create, load 
 *   and update persistent data. The methods exectute SQL statements by using 
 *   JDBC (java.sql.PreparedStatements, java.sql.ResultSet, etc.)
 *   This classes know the details of the table attributes. 
 */
@Repository
public final class PDInvoiceJobBusinessUnit
        extends PDPOChild<InvoiceJobBusinessUnit>
    implements IPDInvoiceJobBusinessUnit
{
    /**
     * Joins each link row to its business unit so that the unit's code and description come back
     * in the same query, and the single placeholder is the invoice job ID. The column order here
     * is ID, job, unit ID, unit code, unit description, email, two flags, user and timestamp. That
     * order differs from the collection query, and loadAll reads these columns by position.
     */
    private final static String loadAll = 
        "select INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, ijBU.BUSINESSUNIT_ID, bu.code, bu.description, "
        + "EMAILADDRESS, SIMULATIONRUN, GENERATIONRUN, ijBU.SYSTEMUSER_ID, ijBU.TIMESTAMP from "
        + "INVOICEJOBBUSINESSUNIT ijBU, businessunit bu "
        + "where ijBU.INVOICEJOB_ID = ? and ijBU.businessunit_id = bu.businessunit_id ";
        
                
    /**
     * Constructor
     */
    public PDInvoiceJobBusinessUnit()
    {
        // The insert takes eight placeholders in the order create binds them, with the new ID
        // first. The update takes seven values and then the row ID last for its where clause,
        // which matches store. The delete is keyed by the row ID alone.
        super("insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID,"
                + " EMAILADDRESS, SIMULATIONRUN, GENERATIONRUN, SYSTEMUSER_ID, TIMESTAMP ) "
                + "values  (?, ?, ?, ?, ?, ?, ? , ?) ",
            "update INVOICEJOBBUSINESSUNIT set INVOICEJOB_ID = ?, BUSINESSUNIT_ID =?, EMAILADDRESS = ?, "
                  + "SIMULATIONRUN = ?, GENERATIONRUN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                  + " where INVOICEJOBBUSINESSUNIT_ID = ? ",
            "delete from INVOICEJOBBUSINESSUNIT where INVOICEJOBBUSINESSUNIT_ID = ? ");
            
        // Set loading statement(s)
        REMOVE_ALL = "delete from INVOICEJOBBUSINESSUNIT where INVOICEJOB_ID = ? ";
        // REMOVE_ALL clears every link of one invoice job at once. LOAD fetches one row by its ID
        // but leaves the ID out of the select list, so load reads the job ID at column 1 and the
        // timestamp at column 7.
        LOAD = " select INVOICEJOB_ID, BUSINESSUNIT_ID, "
                + "EMAILADDRESS, SIMULATIONRUN, GENERATIONRUN, SYSTEMUSER_ID, TIMESTAMP from "
                + "INVOICEJOBBUSINESSUNIT "
                + "     where INVOICEJOBBUSINESSUNIT_ID = ? ";
    }
    
    /**
     * Get the POCollection.
     * @return ArrayList
     * @throws ServerArchipelException 
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        // Returns the links that match the criteria, each with its business unit's code and
        // description and its plant's ID, code and name filled in from the join.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try 
        {
            // The base query already has a where clause for the two joins, so any criteria
            // condition is appended with AND. Columns 1 to 8 belong to the link, 9 and 10 to the
            // unit and 11 to 13 to the plant, and the reading loop below depends on that order.
            String sqlStatement = "SELECT  ijbu.INVOICEJOBBUSINESSUNIT_ID, "
                    + "ijbu.INVOICEJOB_ID, "
                    + "ijbu.BUSINESSUNIT_ID, "
                    + "ijbu.EMAILADDRESS, "
                    + "ijbu.SIMULATIONRUN, "
                    + "ijbu.GENERATIONRUN, "
                    + "ijbu.SYSTEMUSER_ID, "
                    + "ijbu.TIMESTAMP, "
                    + "bu.code, "
                    + "bu.description, "
                    + "p.plant_id, "
                    + " p.code, "
                    + " p.name "
                    + "FROM INVOICEJOBBUSINESSUNIT ijbu, Businessunit bu, plant p "
                    + "  where ijbu.businessunit_id = bu.businessunit_id and bu.plant_id = p.plant_id "
                    ;
            
            // Get sql statement
            String sqlWhere = getSQLWhere(sc);
            // A null from getSQLWhere means no filter, so nothing is appended here and nothing is
            // bound below. The two null checks must agree, otherwise the number of placeholders
            // would not match the number of bound values.
            if(sqlWhere != null)
            {
                sqlStatement = sqlStatement.concat(" AND ").concat(sqlWhere);
            }
            
            // Prepare the statement
            stmt = con.prepareStatement(sqlStatement);
            
            // Bind the variables
            if(sqlWhere != null)
            {
                // Binds the criteria values into the placeholders that getSQLWhere wrote, after
                // prepareStatement and before executeQuery.
                doBindVariables(stmt, sc);
            }
            
            // Execute the sql statement
            rs = stmt.executeQuery();            
            
            // Convert the result into an ArrayList
            al = new ArrayList<InvoiceJobBusinessUnit>(rs.getFetchSize());
            
            while(rs.next())
            {
                // ii is not advanced when the ID is read; the separate increment below moves it
                // past column 1, so the job ID is read from column 2.
                int ii = 1;     
                                
                // Get the key
                long id = rs.getLong(ii);
                
                // Create the POInvoiceJobBusinessUnit
                InvoiceJobBusinessUnit invoicejobbusinessunit = new InvoiceJobBusinessUnit(id);
                
                invoicejobbusinessunit.setID(id);
                
                // The next colunm
                ii++;
                
                // Add invoice job
                long invoiceJobID = rs.getLong(ii++);
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing job apart
                // from a stored ID of 0.
                if(rs.wasNull())
                {
                    invoicejobbusinessunit.setInvoiceJob(null);
                }
                else
                {
                    invoicejobbusinessunit.setInvoiceJob(new InvoiceJob(invoiceJobID));
                }    
                                
                // Add businessUnit
                long businessUnitID = rs.getLong(ii++);
                if(rs.wasNull())
                {
                    invoicejobbusinessunit.setBusinessUnit(null);
                }
                else
                {
                    invoicejobbusinessunit.setBusinessUnit(new BusinessUnit(businessUnitID));
                }                
                
                invoicejobbusinessunit.setEmailAddress(rs.getString(ii++));
                // Only the exact text Y gives true; N, a lower-case y or any other text gives
                // false.
                invoicejobbusinessunit.setSimulationRun(
                        (rs.getString(ii++).equals("Y")) ? true : false);
                invoicejobbusinessunit.setGenerationRun(
                        (rs.getString(ii++).equals("Y")) ? true : false);
                
                invoicejobbusinessunit.setSystemUserID(rs.getLong(ii++));
                invoicejobbusinessunit.setTimestamp(rs.getTimestamp(ii++));
                
                // Set the bu code
                if(invoicejobbusinessunit.getBusinessUnit() != null)
                {
                    // Columns 9 to 13 are read only when a unit was set. When the unit ID was NULL
                    // they are skipped, and since they are the last columns of the row no later
                    // read is shifted.
                    invoicejobbusinessunit.getBusinessUnit().setCode(rs.getString(ii++));
                    invoicejobbusinessunit.getBusinessUnit().setDescription(rs.getString(ii++));
                    // A new Plant is built from the ID in column 11 and then given the code and
                    // name from columns 12 and 13.
                    invoicejobbusinessunit.getBusinessUnit().setPlant(new Plant(rs.getLong(ii++)));
                    invoicejobbusinessunit.getBusinessUnit().getPlant().setCode(rs.getString(ii++));
                    invoicejobbusinessunit.getBusinessUnit().getPlant().setName(rs.getString(ii++));
                }
                
                al.add(invoicejobbusinessunit);
            }
        }
        catch (Exception e)
        {
            // If handle returns rather than throws, the method returns null when the failure came
            // before the list was built, or the rows read so far.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // close all database resources
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Load InvoiceJobBusinessUnit.
     * @param obj, not null
     * @throws ServerArchipelException 
     */
    @Override
    public void load(InvoiceJobBusinessUnit obj) throws ServerArchipelException
    {
        // Fills the given object in place from the row that has its current ID, and the ID itself
        // is not changed.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try 
        {
            InvoiceJobBusinessUnit invoicejobbusinessunit = obj;            
            Connection con = Transaction.getConnection();
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, invoicejobbusinessunit.getID());
            rs = stmt.executeQuery(); 
       
            if(!rs.next())
            {
                // An ID with no row is reported as an SQLException carrying the NO_DATA_FOUND
                // code, which goes to the same handler as any other failure below.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            
            int ii = 1;
                        
            // Add invoice job
            invoicejobbusinessunit.setInvoiceJob(new InvoiceJob(rs.getLong(ii++)));
                
            // Add businessUnit, not null
            invoicejobbusinessunit.setBusinessUnit(new BusinessUnit(rs.getLong(ii++)));
            
            String strEmail = rs.getString(ii++);
            if (rs.wasNull())
            {
                invoicejobbusinessunit.setEmailAddress(null);
            }
            else
            {
                invoicejobbusinessunit.setEmailAddress(strEmail);
            }
                
            invoicejobbusinessunit.setSimulationRun(
                    (rs.getString(ii++).equals("Y")) ? true : false);
            invoicejobbusinessunit.setGenerationRun(
                    (rs.getString(ii++).equals("Y")) ? true : false);
                
            invoicejobbusinessunit.setSystemUserID(rs.getLong(ii++));
            invoicejobbusinessunit.setTimestamp(rs.getTimestamp(ii++));

            // Load some additional information
            loadDetails(invoicejobbusinessunit);                       
        }
        catch (Exception sqle)
        {
            // Exceptions thrown by loadDetails also end up here, because that call sits inside the
            // try block.
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }        
    }

    /**
     * Load Details: the info of the invoice job, the business unit and its plant.
     * @param po, not null
     * @throws ServerArchipelException 
     */
    @Override
    public void loadDetails(InvoiceJobBusinessUnit po) throws ServerArchipelException
    {
        // Each reference is loaded only when it is present, so a link that has no job or no unit
        // keeps that reference as null.
        InvoiceJobBusinessUnit invoiceJobBusinessUnit = po; 
        
        if(invoiceJobBusinessUnit.getInvoiceJob() != null)
        {
            genericLoadInfo(invoiceJobBusinessUnit.getInvoiceJob());
        }
        
        if(invoiceJobBusinessUnit.getBusinessUnit() != null)
        {
            genericLoadInfo(invoiceJobBusinessUnit.getBusinessUnit());
            // The plant is taken from the business unit after the unit's info has been loaded, so
            // this line depends on that order.
            genericLoadInfo(invoiceJobBusinessUnit.getBusinessUnit().getPlant()); 
        }
        
    }
    
    /**
     * Create callback. Inserts the invoice job business unit with a new ID.
     * @param stmt,
     * @param parentID, , > 0
     * @param po
     * @param sysUserID, the system user
     * @return numberOfRows
     * @throws ServerArchipelException 
     * @throws SQLException
     */
    @Override
    protected long create(PreparedStatement stmt,
                    long parentID, 
                    InvoiceJobBusinessUnit po,
                    long sysUserID) throws ServerArchipelException, SQLException
    {
        // Called by PDPOChild with the prepared insert statement. The job ID that gets bound comes
        // from the object rather than from parentID, so getInvoiceJob must not return null.
        InvoiceJobBusinessUnit invoicejobbusinessunit = po;
        
        long id = 0;
        int ii = 1;      
        
        // get next ID
        try
        {
            // A failure to get the next ID from the table is rethrown as an SQLException with a
            // message from the resource bundle.
            id = getTableNextID(Transaction.getConnection(), "INVOICEJOBBUSINESSUNIT");
        }
        catch (Exception ex)
        {
            throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"));
        }
        
        // The new ID is set on the object before the insert runs, so the object keeps that ID even
        // if the insert fails.
        invoicejobbusinessunit.setID(id);        
        stmt.setLong(ii++, invoicejobbusinessunit.getID());
        stmt.setLong(ii++, invoicejobbusinessunit.getInvoiceJob().getID());
        
        // ii stays at 3 in both branches and is advanced once afterward, so a missing unit binds a
        // NUMERIC NULL at the same position as the unit ID.
        if(invoicejobbusinessunit.getBusinessUnit() == null)
        {
            stmt.setNull(ii, Types.NUMERIC);
        }
        else
        {
            stmt.setLong(ii, invoicejobbusinessunit.getBusinessUnit().getID());
        }
        ii++;
        
        stmt.setString(ii++, invoicejobbusinessunit.getEmailAddress());
        stmt.setString(ii++, (invoicejobbusinessunit.isSimulationRun()) ? "Y" : "N");
        stmt.setString(ii++, (invoicejobbusinessunit.isGenerationRun()) ? "Y" : "N");
        stmt.setLong(ii++, sysUserID);
        // The stored timestamp is always the server's current time rather than the object's
        // timestamp, and the user likewise comes from sysUserID rather than from the object.
        stmt.setTimestamp(ii++, new Timestamp(System.currentTimeMillis()));  
                
        int rows = 0; 
        
        try
        {
            rows = stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        
        // Returns the insert's row count, which is normally 1. If handle returns instead of
        // throwing, 0 is returned.
        return rows;        
    }    

    /**
     * Method to store the invoice job business unit
     * @param stmt
     * @param workstationID
     * @param obj
     * @param sysUserID
     * @throws SQLException 
     */
    @Override
    public void store(PreparedStatement stmt, long workstationID, 
                    InvoiceJobBusinessUnit obj, long sysUserID) throws SQLException
    {
        // Binds the update in the order of the update SQL: job, unit, email, two flags, user and
        // timestamp, and finally the row ID at position 8 for the where clause.
        int ii = 1;
        InvoiceJobBusinessUnit invoicejobbusinessunit = obj;   
        
        stmt.setLong(ii++, invoicejobbusinessunit.getInvoiceJob().getID());
        if(invoicejobbusinessunit.getBusinessUnit() == null)
        {
            stmt.setNull(ii, Types.NUMERIC);
        }
        else
        {
            stmt.setLong(ii, invoicejobbusinessunit.getBusinessUnit().getID());
        }        
        ii++;
        
        stmt.setString(ii++, invoicejobbusinessunit.getEmailAddress());
        stmt.setString(ii++, (invoicejobbusinessunit.isSimulationRun()) ? "Y" : "N");
        stmt.setString(ii++, (invoicejobbusinessunit.isGenerationRun()) ? "Y" : "N");
        stmt.setLong(ii++, sysUserID);
        stmt.setTimestamp(ii++, new Timestamp(System.currentTimeMillis())); 
        
        stmt.setLong(ii++, invoicejobbusinessunit.getID());
        // If object does not exist in database, throw sqlexception.
        int rows = stmt.executeUpdate();
            
        // An update that touches no row means no row has this ID, and this is raised as
        // NO_DATA_FOUND in the same way load reports it.
        if(rows == 0)
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }        
    }
    
    /**
     * Load all invoice job business units of the given invoice job.
     * @param parentID, the invoice job id
     * @return ArrayList, null on a database error
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList loadAll(long parentID) 
        throws ServerArchipelException
    {
        // Returns every link of the given invoice job, each completed by loadDetails, or null
        // after a database error.
        Connection con = Transaction.getConnection();
        
        // Declared here so the finally block can close them.
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList objectList = null;
        
        // The statement to load the list
        final String sqlStatement = loadAll; 
                        
        try 
        {
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1, parentID);
            
            rs = stmtLoadAll.executeQuery();
            
            objectList = new ArrayList<InvoiceJobBusinessUnit>();
            
            while(rs.next())
            {            
                int ii = 1;      
                
                // Here the ID is read and advanced in one step. The unit code and description then
                // come at columns 4 and 5, before the email, unlike in the collection query.
                InvoiceJobBusinessUnit invoicejobbusinessunit = new InvoiceJobBusinessUnit(rs.getLong(ii++));
                long invoiceJobID = rs.getLong(ii++);
                if(rs.wasNull())
                {
                    invoicejobbusinessunit.setInvoiceJob(null);
                }
                else
                {
                    invoicejobbusinessunit.setInvoiceJob(new InvoiceJob(invoiceJobID));
                }    
                long businessUnitID = rs.getLong(ii++);
                // The unit is created without a wasNull check. This works because the join
                // condition in the query never matches a NULL unit ID, so every returned row has a
                // unit.
                invoicejobbusinessunit.setBusinessUnit(new BusinessUnit(businessUnitID));
                invoicejobbusinessunit.getBusinessUnit().setCode(rs.getString(ii++));
                invoicejobbusinessunit.getBusinessUnit().setDescription(rs.getString(ii++));
                
                invoicejobbusinessunit.setEmailAddress(rs.getString(ii++));
                invoicejobbusinessunit.setSimulationRun(
                        (rs.getString(ii++).equals("Y")) ? true : false);
                invoicejobbusinessunit.setGenerationRun(
                        (rs.getString(ii++).equals("Y")) ? true : false);
                invoicejobbusinessunit.setSystemUserID(rs.getLong(ii++));
                invoicejobbusinessunit.setTimestamp(rs.getTimestamp(ii++));
                
                // Load some additional information
                loadDetails(invoicejobbusinessunit);
                         
                objectList.add(invoicejobbusinessunit);
            }           
        }
        catch (SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
            // Only SQLException is caught here. A ServerArchipelException from loadDetails passes
            // straight to the caller, and the finally block still closes the result set and the
            // statement.
            return null;
        }
        finally
        {
            try
            {
                // The result set is closed before its statement. An SQLException while closing is
                // passed to the handler and does not change the returned list.
                DbUtils.close(rs);
                if (stmtLoadAll != null) 
                {
                  stmtLoadAll.close();
                }
            }
            catch (SQLException sqle)
            {
                ExceptionHandlerServer.handle(sqle);
            }
        }
        return objectList;
    }    

    /**
     * This method must return the value of the parent ID
     * @param po
     * @return long, > 0
     */
    @Override
    protected long getParentID(PersistentObject po)
    {
        InvoiceJobBusinessUnit invoicejobbusinessunit = (InvoiceJobBusinessUnit) po;
        // The invoice job is the parent, so the link must have its job set before this is called.
        return invoicejobbusinessunit.getInvoiceJob().getID();
    }
    
    /**
     * This method must return the error message
     * @param po
     * @return String, not null
     */
    @Override
    protected String getErrorMessage(PersistentObject po)
    {
        InvoiceJobBusinessUnit invoicejobbusinessunit = (InvoiceJobBusinessUnit) po;
    
        // Prefixes the object's toString with the class name, so the message reads
        // "InvoiceJobBusinessUnit " followed by whatever toString gives.
        return new StringBuilder("InvoiceJobBusinessUnit ").append( invoicejobbusinessunit.toString() ).toString();
    }
    
    /**
     * Get original/real columnname in database for given object property.
     * @param property, not null
     * @return String, not null
     */
    @Override
    public String getDBColumnByProperty( String property )
    {
        // Returns columns qualified with the aliases of the getCollection query (ijbu, bu and p),
        // so the result only fits that query. Matching is case-sensitive: buCode gives bu.CODE,
        // while BuCode falls through to the exception.
        if (property.equals("invoiceJob"))
        {
            return "ijbu.INVOICEJOB_ID";
        }
        if (property.equals("buCode"))
        {
            return "bu.CODE";
        }
        if (property.equals("buDescription"))
        {
            return "bu.DESCRIPTION";
        }
        if (property.equals("emailAddress"))
        {
            return "ijbu.EMAILADDRESS";
        }
        if (property.equals("generationRun"))
        {
            return "ijbu.GENERATIONRUN";
        }
        if (property.equals("simulationRun"))
        {
            return "ijbu.SIMULATIONRUN";
        }
        if (property.equals("plantCode"))
        {
            return "p.CODE";
        }
        if (property.equals("plantDescription"))
        {
            return "p.DESCRIPTION";
        }
        if(property.equals("systemUser")) 
        {
            return "ijbu.SYSTEMUSER_ID";
        }
        
        // Any name not listed throws instead of reaching the SQL. A null property breaks the
        // not-null precondition and throws NullPointerException at the first equals call.
        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
}
