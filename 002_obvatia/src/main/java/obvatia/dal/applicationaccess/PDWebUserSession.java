/*
 * Maps web sessions to the customer and web user they belong to, in the WEBUSERSESSION table; the
 * customer and user columns may be NULL. The constructor takes all four inherited statements from
 * private SQL builders. readRow is shared by getCollection and loadInfo, and createOrStore binds
 * the same three columns in the same order, so the SQL builders, readRow and createOrStore must
 * agree on the column order. The create overload taking a flag first checks for an existing row
 * with the same web session ID and skips the insert if one is found.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebUserSession;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWebUserSession extends PersistenceDelegate<WebUserSession> implements IPDWebUserSession {

    public PDWebUserSession() 
    {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc)throws ServerArchipelException 
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays null if the query fails before it runs, so getCollection can return null rather
        // than an empty list.
        ArrayList al = null;
        try
        {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if( sqlWhere != null ) 
            {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if( sqlWhere != null ) 
            {
                // Unlike some delegates, this one binds the criteria values as statement
                // parameters after preparing.
                doBindVariables(stmt, sc);				
            }
            rs = stmt.executeQuery();
            // The driver's fetch size only sets the starting capacity of the list; the list still
            // grows with every row.
            al = new ArrayList(rs.getFetchSize());
            while( rs.next() )
            {
                int idx = 1;
                WebUserSession webusersession = new WebUserSession(rs.getLong(idx++)); 
                // The ID is read from column 1, so readRow starts at column 2.
                readRow(rs, webusersession, idx);
                al.add(webusersession);					
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // Failures while closing go through the handler too, so they are treated like query
            // failures.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, WebUserSession po)throws Exception 
    {
        int index = 1;
        WebUserSession webusersession = po;
        ResultSet rs = null;
        try
        {
            // The ID is bound at parameter 1 and the counter moves to 2, which is also the first
            // column readRow reads, since LOAD selects the ID first.
            stmt.setLong(index++, webusersession.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "",
                        ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readRow(rs, webusersession, index);
        }
        finally
        {
            DbUtils.close(rs);
        }
    }

    /** Reads WEBSESSION_ID, CUSTOMER_ID and WEBUSER_ID from column index on. */
    private static void readRow(ResultSet rs, WebUserSession webusersession, int index) throws SQLException 
    {
        webusersession.setWebSessionID(rs.getString(index++));
//		test for null
        long id = rs.getLong(index++);
        if( rs.wasNull() ) 
        {
            webusersession.setCustomer(null);
        } 
        else 
        {
            webusersession.setCustomer(new Customer(id));
        }
//		test for null
        id = rs.getLong(index++);
        if( rs.wasNull() ) 
        {
            webusersession.setWebUser(null);
        } 
        else 
        {
            webusersession.setWebUser(new WEBUser(id));
        }
    }

    public long createOrStore(PreparedStatement stmt, PersistentObject po,long sysUserID, boolean createOperation)throws Exception 
    {
        long id = 0;
        int index = 1;
        WebUserSession webusersession = (WebUserSession)po;
        if(createOperation)
        {
            try 
            {
                // Any failure getting the next ID is replaced by an SQLException whose message
                // comes from the resource bundle, so the original exception is not passed on.
                id = getTableNextID(Transaction.getConnection(), "WEBUSERSESSION");
            } 
            catch (Exception ex) 
            {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            webusersession.setID(id); 

            // Setting parameter 1 directly and then advancing the counter leaves index at 2, where
            // WEBSESSION_ID goes in the insert.
            stmt.setLong(1, webusersession.getID()); 
            index ++;
        }	
        stmt.setString(index++, webusersession.getWebSessionID());
        if( webusersession.getCustomer()== null ) 
        {
            // A missing customer is written as SQL NULL, which readRow turns back into a null
            // customer.
            stmt.setNull(index++, Types.NUMERIC);
        } 
        else 
        {
            stmt.setLong(index++, webusersession.getCustomer().getID());
        }
        if( webusersession.getWebUser()== null ) 
        {
            stmt.setNull(index++, Types.NUMERIC);
        } 
        else 
        {
            stmt.setLong(index++, webusersession.getWebUser().getID());
        }

        if(!createOperation)
        {
                // On store the three data columns take parameters 1 to 3, so the ID lands at 4 to
                // match the WHERE clause.
                stmt.setLong(index++, po.getID()); 
        }
        int rows = stmt.executeUpdate();
        // Zero updated rows on store means the ID was not found, reported with vendor code
        // NO_DATA_FOUND.
        if(!createOperation && rows==0)
        {
            throw new SQLException("", "",
                    ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, WebUserSession po, long sysUserId)throws Exception 
    {
        return createOrStore(stmt, po, sysUserId, true);
    }

    @Override
    public void store(PreparedStatement stmt, WebUserSession po, long sysUserId)throws Exception 
    {
        createOrStore(stmt, po, sysUserId, false);
    }

    private static String getSQLSelectAll() 
    {
        // Ends with where 0=0 so getCollection can append its criteria with AND.
        return " select WEBUSERSESSION_ID, WEBSESSION_ID, CUSTOMER_ID, WEBUSER_ID " +
                " from WEBUSERSESSION " +
                " where 0=0";
    }
    
    private static String getSQLSelectOneRecord() 
    {
        return " select WEBUSERSESSION_ID, WEBSESSION_ID, CUSTOMER_ID, WEBUSER_ID " +
                " from WEBUSERSESSION " +
                " where WEBUSERSESSION_ID = ? ";
    }

    private static String getSQLInsert() 
    {
        // The VALUES list is built for four parameters, one for each column listed.
        return " insert into WEBUSERSESSION " +
                " (WEBUSERSESSION_ID, WEBSESSION_ID, CUSTOMER_ID, WEBUSER_ID ) " +
                " values ( " + getParams(4) + " )";
    }

    private static String getSQLUpdate() 
    {
        return " update WEBUSERSESSION " +
                " set  WEBSESSION_ID = ?, CUSTOMER_ID = ?, WEBUSER_ID = ? " +
                " where WEBUSERSESSION_ID = ? ";
    }

    private static String getSQLDelete() 
    {
        return " delete from WEBUSERSESSION where WEBUSERSESSION_ID = ? ";
    }

    @Override
    public WebUserSession getFirstWebuserSessionForCustomer(long custID) throws ServerArchipelException {
        WebUserSession webUserSession = null;
        long id = -1;
        String sqlString = " SELECT WUS.WEBUSERSESSION_ID FROM WEBUSERSESSION WUS WHERE 1 = 1  ";

        SelectionCriteria sc = new SelectionCriteria();
        // The customer ID is passed as a criteria value instead of being written into the SQL
        // text.
        sc.addCondition("WUS.CUSTOMER_ID", 1, Long.valueOf(custID), 9);
        // The result is converted with -1 as fallback, and only an ID above -1 is loaded, so a -1
        // result leaves the method returning null.
        id = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
        if (id > -1) {
            webUserSession = new WebUserSession(id);
            loadInfo(webUserSession);
        }

        return webUserSession;
    }

    @Override
    public long create(WebUserSession obj, boolean logUniqueConstrainedException) throws ServerArchipelException 
    {
        // An existing row for the same web session ID stops the insert, and -1 is returned in
        // place of a new ID.
        if (getFirstWebuserSessionForSession(obj.getWebSessionID())){
            return -1;
        }
        long id = -1;

        // The before and after hooks are skipped while the session is in conversion mode.
        if (!getSession().isConversion()) 
        {
            actionsBeforeCreatePO(obj);
        }
        // The caller's flag applies only to this createInfo call and is set back to true after it
        // returns.
        setLogUniqueConstrainedException(logUniqueConstrainedException);
        id =createInfo(obj);
        setLogUniqueConstrainedException(true);
        if (!getSession().isConversion()) 
        {
            actionsAfterCreatePO(obj);
        }
        return id;
    }

    /**
     * Despite the name, only reports whether any row has this web session ID; a failure that the
     * handler returns from leaves the answer false.
     */
    public boolean getFirstWebuserSessionForSession(String webSessionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existSession = false;
        String sqlString = " SELECT WUS.WEBUSERSESSION_ID FROM WEBUSERSESSION WUS WHERE WUS.WEBSESSION_ID =?";

        try {
                try {
                    stmt = con.prepareStatement(sqlString);
                    stmt.setString(1,webSessionID);
                    rs = stmt.executeQuery();
                    if (rs.next())
                         existSession = true;
                } 
                catch (Exception e) 
                {
                    ExceptionHandlerServer.handle(e);
                }
        }finally 
        {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) 
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return existSession;
    }
}
